package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.VaultStore;
import co.ralravik.cryptovault.model.api.token.TokenKeyManager;
import co.ralravik.cryptovault.util.CryptoVaultUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Key store whose key is held on a token; only the token id, the alias and the certificate are kept here.
 */
public class TokenKeyStore implements VaultStore {

    /** The certificate. */
    private KeyRecord certificate;

    /** The alias. */
    private String alias;

    /** The token id. */
    private String tokenId;

    /** The config. */
    private CryptoConfig config;

    @Override
    public KeyRecord getEntry(String alias) throws CryptoVaultException {
        return certificate;
    }

    @Override
    public NamedKeyMaterial getKey(String alias, char[] pin) throws CryptoVaultException {
        return new TokenKey(this.alias, tokenId);
    }

    @Override
    public void setKeyEntry(String alias, NamedKeyMaterial key, char[] pin, KeyRecord[] chain)
            throws CryptoVaultException {
    }

    @Override
    public String getSubjectName(String alias) throws CryptoVaultException {
        return null;
    }

    /**
     * Gets the tokenId attribute.
     *
     * @return the tokenId.
     */
    public String getTokenId() throws CryptoVaultException {
        return tokenId;
    }

    /**
     * Instantiates a new <code>TokenKeyStore</code> object from stored data.
     *
     * @param storedData
     *            the stored token id, alias and certificate
     * @param pin
     *            the token pin, may be null
     * @param config
     *            the crypto configuration
     */
    public TokenKeyStore(byte[] storedData, char[] pin, CryptoConfig config) throws CryptoVaultException {
        this.config = config;
        if (storedData != null) {
            String[] fields = new String(storedData).split("\n", -1);
            this.tokenId = fields[0];
            this.alias = fields[1];
            this.certificate = fields[2].isEmpty() ? null : CryptoVaultUtils.decodeKey(fields[2], config);
        }

        if (pin != null) {
            TokenKeyManager.getInstance().setPinProperty(tokenId, pin);
        }
    }

    /**
     * Instantiates a new <code>TokenKeyStore</code> object.
     *
     * @param config
     *            the crypto configuration
     */
    public TokenKeyStore(CryptoConfig config) {
        this.config = config;
        this.alias = defaultAlias;
        this.tokenId = "";
    }

    @Override
    public Enumeration<String> getAliases() throws CryptoVaultException {
        return null;
    }

    @Override
    public KeyRecord getCertificate(String alias) throws CryptoVaultException {

        return null;
    }

    @Override
    public void deleteEntry(String alias) throws CryptoVaultException {

    }

    /**
     * Writes the token id, the alias and the encoded certificate to the stream.
     *
     * @param output
     *            the output stream
     * @param passwd
     *            the password
     * @throws CryptoVaultException
     */
    @Override
    public void store(OutputStream output, char[] passwd) throws CryptoVaultException {
        try {
            StringBuffer data = new StringBuffer();
            if (tokenId != null) {
                data.append(tokenId);
            }
            data.append("\n");
            if (alias != null) {
                data.append(alias);
            }
            data.append("\n");
            if (certificate != null) {
                data.append(CryptoVaultUtils.encodeKey(certificate, config));
            }
            output.write(data.toString().getBytes());

        } catch (IOException e) {
            throw new CryptoVaultException(e, ErrorMessages.streamWriteError());
        }

    }

    /**
     * Writes the CSR generated on the token for the alias.
     *
     * @param alias
     *            the alias
     * @param output
     *            the output stream
     * @param passwd
     *            the passwd
     * @throws CryptoVaultException
     */
    @Override
    public void exportTo(String alias, OutputStream output, char[] passwd) throws CryptoVaultException {
        try {
            String csr = TokenKeyManager.getInstance().generateCsr(alias);
            output.write(csr.getBytes());
        } catch (IOException e) {
            throw new CryptoVaultException(e, ErrorMessages.streamWriteError());
        }
    }

    /**
     * Gets the cert chain.
     *
     * @param alias
     *            the alias
     * @return the cert chain
     */
    @Override
    public KeyRecord[] getChain(String alias) throws CryptoVaultException {
        return new KeyRecord[] { certificate };
    }

    @Override
    public void setCertificate(String alias, KeyRecord certificate) throws CryptoVaultException {
        this.alias = alias;
        this.certificate = certificate;
    }

    /**
     * Does nothing.
     *
     * @param filename
     *            the filename
     * @param password
     *            the password
     */
    @Override
    public void loadFile(String filename, char[] password) throws CryptoVaultException {
    }

    /**
     * Does not generate keys; always returns null.
     *
     * @param config
     *            the crypto configuration
     * @param alias
     *            the alias
     * @param subject
     *            the subject
     * @param passwd
     *            the passwd
     * @throws CryptoVaultException
     */
    @Override
    public NamedKeyMaterial generateKey(CryptoConfig config, String alias, String subject, char[] passwd)
            throws CryptoVaultException {
        return null;
    }

    /**
     * Does nothing.
     *
     * @param oldPass
     *            the old pass
     * @param newPass
     *            the new pass
     */
    @Override
    public void changePassword(char[] oldPass, char[] newPass) throws CryptoVaultException {
    }

    /** The default alias. */
    private static final String defaultAlias = "";

    /**
     * Sets the tokenId attribute.
     *
     * @param tokenId
     *            the tokenId to set.
     */
    public void setTokenId(String tokenId) throws CryptoVaultException {
        this.tokenId = tokenId;

    }
}
