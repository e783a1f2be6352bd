package co.ralravik.cryptovault.crypto.api;

/**
 * Marker interface for key handles.
 */
public interface KeyHandle extends KeyMaterial {

}
