/*
 * A single operation that runs on string arguments and may throw CryptoVaultException.
 */
package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

interface Command {

    void execute(String[] args) throws CryptoVaultException;
}
