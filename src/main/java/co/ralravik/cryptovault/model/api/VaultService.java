/*
 * Declares the vault operations an implementation provides: lookups that return key records,
 * certificates, PGP secret key holders and public key rings; listings that return rows as String
 * arrays; and stream-based import and export. Many text arguments are char arrays rather than
 * Strings, so callers can clear them after a call. Every member except openStream and consume
 * declares CryptoVaultException.
 */
package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.KeyAndCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.PgpSecretKeyHolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKeyRing;

public interface VaultService {

    /**
     * Unlike the String-keyed lookups that follow, this one starts from an existing record and
     * returns an array of records.
     */
    KeyRecord[] getChildren(KeyRecord record) throws CryptoVaultException;

    KeyRecord getChild(String v) throws CryptoVaultException;

    KeyRecord getRoot(String n) throws CryptoVaultException;

    KeyAndCertificate getMetadata(String f) throws CryptoVaultException;

    PgpSecretKeyHolder getFolder(String f) throws CryptoVaultException;

    KeyRecord getItem(String f) throws CryptoVaultException;

    PGPPublicKeyRing getRecord(String tweaked) throws CryptoVaultException;

    List<String[]> listEntries(String key, String groupPath) throws CryptoVaultException;

    /**
     * updateEntry takes the same parameter types in the same order.
     */
    void createEntry(String key, char[] groupPath, char[] name, boolean input) throws CryptoVaultException;

    /**
     * importEntry and replaceEntry share one signature: a stream, a group path, a char array and a
     * flag.
     */
    void importEntry(InputStream key, String groupPath, char[] name, boolean secret) throws CryptoVaultException;

    void exportEntry(String key, OutputStream out) throws CryptoVaultException;

    void replaceEntry(InputStream key, String groupPath, char[] name, boolean secret) throws CryptoVaultException;

    /**
     * importWithKey takes these same parameters plus a trailing boolean.
     */
    void importWithPassword(InputStream certPath, InputStream keyPath, String name, char[] secret) throws CryptoVaultException;

    void exportAll(String key, OutputStream out) throws CryptoVaultException;

    /**
     * These are the only two members without a checked exception; openStream returns a stream and
     * consume takes one.
     */
    InputStream openStream();

    void consume(InputStream rnd);

    void store(InputStream plaintextStream) throws CryptoVaultException;

    void storeStream(InputStream key, String groupPath) throws CryptoVaultException;

    void importStreamTo(InputStream key, String groupPath) throws CryptoVaultException;

    void importFileWithDate(InputStream key, String groupPath, Date lastUpdateDate) throws CryptoVaultException;

    void importRaw(InputStream key, String groupPath) throws CryptoVaultException;

    /**
     * Takes a cutoff Date; importFileWithDate is the other member that pairs a stream and path
     * with a Date.
     */
    void purgeBefore(Date purgeDate) throws CryptoVaultException;

    void replaceStream(InputStream key, String groupPath, char[] secret) throws CryptoVaultException;

    void addStream(InputStream key, String groupPath, char[] secret) throws CryptoVaultException;

    void flush(String key) throws CryptoVaultException;

    void refresh(String key) throws CryptoVaultException;

    void sync(String remoteHost) throws CryptoVaultException;

    /**
     * Argument order differs between the export methods: writeEntry, readEntry, exportRaw and
     * exportPlain put the OutputStream first, while exportEntry, exportAll and exportStream put
     * the String first.
     */
    void writeEntry(OutputStream out, String key) throws CryptoVaultException;

    void readEntry(OutputStream key, String out) throws CryptoVaultException;

    void exportStream(String key, OutputStream out) throws CryptoVaultException;

    void exportRaw(OutputStream key, String out) throws CryptoVaultException;

    void exportPlain(OutputStream key, String out) throws CryptoVaultException;

    void createGroup(String key, String[] groupPath, char[] modificationDate, boolean name) throws CryptoVaultException;

    void createShare(String key, String sourcePath, char[] destPath, boolean path) throws CryptoVaultException;

    void createGroupWith(String key, String[] keys, char[] modificationDate) throws CryptoVaultException;

    void createItem(String key, String sourcePath, char[] name) throws CryptoVaultException;

    void updateEntry(String key, char[] groupPath, char[] name, boolean input) throws CryptoVaultException;

    void updateItem(String key, String sourcePath, char[] name, boolean path) throws CryptoVaultException;

    void copy(String key, String input) throws CryptoVaultException;

    void link(String key, String input) throws CryptoVaultException;

    void rename(String key, String sourcePath) throws CryptoVaultException;

    void archive(String id) throws CryptoVaultException;

    void delete(String id) throws CryptoVaultException;

    /**
     * Takes no arguments and returns rows as String arrays, like listRoots, listTrash, listEntries
     * and searchEntries.
     */
    List<String[]> listAll() throws CryptoVaultException;

    List<String[]> listRoots() throws CryptoVaultException;

    String[] getPathParts(String key) throws CryptoVaultException;

    /**
     * Takes a char array and bytes and returns a String, while unwrapSecret takes a String and
     * bytes and returns a char array, the same shapes as VaultCrypto's encrypt and decrypt pairs.
     */
    String wrapSecret(char[] key, byte[] path) throws CryptoVaultException;

    List<String[]> listTrash() throws CryptoVaultException;

    char[] unwrapSecret(String keyId, byte[] key) throws CryptoVaultException;

    void verify(String target) throws CryptoVaultException;

    List<String[]> searchEntries(String key, String groupPath) throws CryptoVaultException;

    void exportWithMetadata(OutputStream out, String ownerId, String groupPath, Date name, boolean password) throws CryptoVaultException;

    void importWithKey(InputStream certPath, InputStream keyPath, String name, char[] secret, boolean passphrase) throws CryptoVaultException;

    void exportVersioned(OutputStream out, String key, String groupPath, Date name, boolean password) throws CryptoVaultException;

    /**
     * This member has the most parameters: five Strings, a char array and a boolean.
     */
    void shareWithUser(String key, String dname, String certPath, String keyPath, String name, char[] password, boolean secret) throws CryptoVaultException;

    void createWithExpiry(String key, String input, char[] name, Date path, boolean value) throws CryptoVaultException;

    void grant(String key, String metadataPath, String name) throws CryptoVaultException;
}
