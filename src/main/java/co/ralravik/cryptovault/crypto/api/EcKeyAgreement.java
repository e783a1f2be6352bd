package co.ralravik.cryptovault.crypto.api;

/** Tags the owner of an {@link EcPublicKeyEncoder}. */
class EcKeyAgreement {}
