package at.norratix.messenger.crypto

/**
 * One entry per distinct recipient fingerprint, all wrapping the same AES key.
 */
data class EncryptedKeyEntry(
    val fingerprint: String,   // SHA-256-Fingerprint des Empfänger-Schlüssels (hex)
    val encryptedKey: String   // Base64(RSA-OAEP(AES-Schlüssel))
)
