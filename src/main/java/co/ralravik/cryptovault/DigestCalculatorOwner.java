package co.ralravik.cryptovault;

/** Tags the creator of a {@link Sha1DigestCalculator}; its creator passes null. */
class DigestCalculatorOwner {}
