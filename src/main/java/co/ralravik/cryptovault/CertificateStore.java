package co.ralravik.cryptovault;

/**
 * The owner of a tree of {@link CertificateEntry} nodes.
 */
public class CertificateStore {
}
