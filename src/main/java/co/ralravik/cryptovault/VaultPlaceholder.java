package co.ralravik.cryptovault;

class VaultPlaceholder {}
