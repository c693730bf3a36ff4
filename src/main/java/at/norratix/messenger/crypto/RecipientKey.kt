package at.norratix.messenger.crypto

/** A recipient's Base64 X.509 public key with its fingerprint (see CryptoManager.computeFingerprint). */
data class RecipientKey(
    val publicKey: String,
    val fingerprint: String
)
