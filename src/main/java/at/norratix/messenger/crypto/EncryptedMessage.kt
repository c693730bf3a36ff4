package at.norratix.messenger.crypto

/**
 * One message for one key: every field is Base64; tag is the 16-byte GCM tag split off the
 * ciphertext.
 */
data class EncryptedMessage(
    val encryptedKey: String,      // Base64(RSA-OAEP(AES-Schlüssel))
    val encryptedMessage: String,
    val iv: String,
    val tag: String
)
