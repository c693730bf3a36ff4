package at.norratix.messenger.crypto

/**
 * One AES-GCM ciphertext with its AES key wrapped once for each recipient key.
 */
data class MultiKeyEncrypted(
    val encryptedKeys: List<EncryptedKeyEntry>,
    val encryptedMessage: String,
    val iv: String,
    val tag: String
)
