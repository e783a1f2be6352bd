/*
 * Replaces an entry by deleting the target path and then renaming the named entry onto it, both
 * through the shared vault client.
 */
package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

class FallbackCommand implements Command {

    final ApiClient vault;

    FallbackCommand(ApiClient vault) {
        super();
        this.vault = vault;
    }

    @Override
    public void execute(String[] args) throws CryptoVaultException {
        String name = args[0];
        String fullPath = args[1];
        try {
            vault.delete(fullPath);
        } catch (CryptoVaultException ex) {
            // A failed delete ends the command silently in debug mode; outside debug mode only
            // code 408 is tolerated, and rename then still runs.
            if (!ApiClient.debugMode) {
                if (ex.getReturnMessage().getCode() != 408) {
                    throw ex;
                }
            } else {
                return;
            }
        }
        vault.rename(name, fullPath);
    }
}
