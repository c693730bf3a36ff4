/*
 * CryptoManager keeps one RSA key pair in the Android Keystore and seals each message or byte
 * array with a fresh AES-256-GCM key, which it then wraps with the RSA public key of one or more
 * recipients. Senders pass Base64 X.509 keys to encrypt, encryptBytes or the multi-recipient
 * variants. Receivers call decrypt or decryptToBytes, which unwrap the AES key with the stored
 * private key through rsaDecryptOaepWithFallback. GCM output is split into ciphertext and a
 * 16-byte tag, each Base64-encoded without line breaks, and decryption joins them again in that
 * order. The only shared state is the keystore entry under KEY_ALIAS, so generateKeyPairIfNeeded
 * must run before any call that reads the own key.
 */
package at.norratix.messenger.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Krypto-Verwaltung: Hybrid RSA-OAEP + AES-256-GCM.
 *
 * RSA-Schluesselpaar wird im Android Keystore gespeichert.
 * Der oeffentliche Schluessel wird als Base64 (X.509 DER) exportiert.
 */
object CryptoManager {

    /**
     * Provider name used both for loading the keystore and for generating the key pair, so the key
     * is created and later found in the same store.
     */
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Changing this alias makes the existing pair unreachable: generateKeyPairIfNeeded would
     * create a new pair, and messages wrapped for the old public key could no longer be decrypted.
     */
    private const val KEY_ALIAS = "messenger_rsa_key_v2"
    /**
     * GCM needs no padding, so the ciphertext is exactly as long as the input and only the tag is
     * added.
     */
    private const val AES_ALGORITHM = "AES/GCM/NoPadding"
    // OAEP-Padding mit SHA-1 fuer die Verschluesselung des AES-Schluessels
    private const val RSA_ALGORITHM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
    /**
     * Tag length in bits; 128 / 8 = 16 bytes are cut off the end of the GCM output below.
     */
    private const val GCM_TAG_LENGTH = 128

    /**
     * Generiert Android-Keystore-Schluesselpaar, falls noch nicht vorhanden.
     * Nutzt RSA-2048.
     */
    fun generateKeyPairIfNeeded() {
        // A KeyStore must be loaded before use; the Android keystore takes no input stream, hence
        // null.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
        // Early return keeps an existing pair, so repeated calls at every start never replace the
        // key.
        if (ks.containsAlias(KEY_ALIAS)) return

        // Listing both SHA-256 and SHA-1 lets the private key be used for OAEP with either digest,
        // which the fallback ladder in rsaDecryptOaepWithFallback relies on.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(2048)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .build()
        // The generated pair is stored under KEY_ALIAS as a side effect, so the returned KeyPair
        // is not needed.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
            .also { it.initialize(spec) }
            .generateKeyPair()
    }

    /**
     * Gibt den oeffentlichen Schluessel als Base64-kodierten X.509-DER-String zurueck.
     */
    fun getPublicKeyBase64(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
        val cert = ks.getCertificate(KEY_ALIAS)
        // The encoded form is DER SubjectPublicKeyInfo; NO_WRAP keeps the string free of newlines,
        // which matters because computeFingerprint hashes this exact text.
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * Verschluesselt Klartext fuer den Empfaenger anhand seines oeffentlichen RSA-Schluessels.
     * Verwendet hybride Verschluesselung: AES-256-GCM fuer die Payload,
     * RSA-OAEP fuer den AES-Schluessel.
     */
    fun encrypt(
        plaintext: String,
        recipientPublicKeyBase64: String
    ): EncryptedMessage {
        // 1. Zufälligen AES-256-Schluessel generieren
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

        // 2. Nachricht mit AES-GCM verschluesseln
        val aesCipher = Cipher.getInstance(AES_ALGORITHM).apply { init(Cipher.ENCRYPT_MODE, aesKey) }
        // Read after init, because the provider picks a random IV during encryption init.
        val iv = aesCipher.iv
        // The result is the ciphertext followed directly by the tag.
        val ciphertextWithTag = aesCipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // Example: the 5-byte plaintext "Hallo" gives 21 bytes; bytes 5 to 21 become the tag and
        // bytes 0 to 5 the ciphertext.
        val tagBytes = ciphertextWithTag.copyOfRange(
            ciphertextWithTag.size - (GCM_TAG_LENGTH / 8),
            ciphertextWithTag.size
        )
        val ciphertextBytes = ciphertextWithTag.copyOfRange(
            0,
            ciphertextWithTag.size - (GCM_TAG_LENGTH / 8)
        )

        // 3. AES-Schluessel mit Empfaenger-RSA-OAEP verschluesseln
        val recipientPublicKey = decodePublicKey(recipientPublicKeyBase64)
        // OAEP parameters are set explicitly so that both the label digest and MGF1 use SHA-1,
        // matching the third attempt in rsaDecryptOaepWithFallback.
        val rsaCipher = Cipher.getInstance(RSA_ALGORITHM).apply {
            init(
                Cipher.ENCRYPT_MODE, recipientPublicKey,
                OAEPParameterSpec(
                    "SHA-1", "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
        }
        // Wraps the 32 raw key bytes; for a 2048-bit recipient key the result is 256 bytes.
        val encryptedAesKey = rsaCipher.doFinal(aesKey.encoded)

        // Each field is decoded separately by decrypt, so all four must travel together.
        return EncryptedMessage(
            encryptedKey = Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP),
            encryptedMessage = Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            tag = Base64.encodeToString(tagBytes, Base64.NO_WRAP)
        )
    }

    /**
     * Entschluesselt eine empfangene verschluesselte Nachricht mit dem eigenen privaten Schluessel.
     */
    fun decrypt(encrypted: EncryptedMessage): String {
        // 1. AES-Schluessel mit RSA-OAEP entschluesseln
        val encryptedAesKeyBytes = Base64.decode(encrypted.encryptedKey, Base64.NO_WRAP)
        // Throws if none of the OAEP variants succeeds, before any AES work is done.
        val aesKeyBytes = rsaDecryptOaepWithFallback(encryptedAesKeyBytes)

        val iv = Base64.decode(encrypted.iv, Base64.NO_WRAP)
        val ciphertext = Base64.decode(encrypted.encryptedMessage, Base64.NO_WRAP)
        val tag = Base64.decode(encrypted.tag, Base64.NO_WRAP)

        // 2. Nachricht mit AES-GCM entschluesseln
        val aesKey = SecretKeySpec(aesKeyBytes, "AES")
        // The tag length here must match the 128 bits used when encrypting, otherwise the tag
        // check fails.
        val aesCipher = Cipher.getInstance(AES_ALGORITHM).apply {
            init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        }

        // Ciphertext + Tag vor der Entschluesselung zusammensetzen (GCM-Konvention)
        val ciphertextWithTag = ciphertext + tag
        // doFinal checks the tag first and throws if key, IV, ciphertext or tag were altered, so
        // no partial plaintext is ever returned.
        return aesCipher.doFinal(ciphertextWithTag).toString(Charsets.UTF_8)
    }

    /**
     * Verschluesselt Binärdaten (z. B. ein Bild) fuer den Empfaenger.
     */
    fun encryptBytes(
        data: ByteArray,
        recipientPublicKeyBase64: String
    ): EncryptedMessage {
        // Same steps as encrypt, but on raw bytes without the UTF-8 conversion.
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val aesCipher = Cipher.getInstance(AES_ALGORITHM).apply { init(Cipher.ENCRYPT_MODE, aesKey) }
        val iv = aesCipher.iv
        val ciphertextWithTag = aesCipher.doFinal(data)
        val tagBytes = ciphertextWithTag.copyOfRange(
            ciphertextWithTag.size - (GCM_TAG_LENGTH / 8),
            ciphertextWithTag.size
        )
        val ciphertextBytes = ciphertextWithTag.copyOfRange(
            0,
            ciphertextWithTag.size - (GCM_TAG_LENGTH / 8)
        )

        val recipientPublicKey = decodePublicKey(recipientPublicKeyBase64)
        // Same SHA-1 OAEP parameters as in encrypt, so decryptToBytes reaches the key through the
        // third attempt of the fallback.
        val rsaCipher = Cipher.getInstance(RSA_ALGORITHM).apply {
            init(
                Cipher.ENCRYPT_MODE, recipientPublicKey,
                OAEPParameterSpec(
                    "SHA-1", "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
        }
        val encryptedAesKey = rsaCipher.doFinal(aesKey.encoded)

        return EncryptedMessage(
            encryptedKey = Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP),
            encryptedMessage = Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            tag = Base64.encodeToString(tagBytes, Base64.NO_WRAP)
        )
    }

    /**
     * Entschluesselt eine empfangene verschluesselte Binärnachricht.
     */
    fun decryptToBytes(encrypted: EncryptedMessage): ByteArray {
        val encryptedAesKeyBytes = Base64.decode(encrypted.encryptedKey, Base64.NO_WRAP)
        val aesKeyBytes = rsaDecryptOaepWithFallback(encryptedAesKeyBytes)

        val iv = Base64.decode(encrypted.iv, Base64.NO_WRAP)
        val ciphertext = Base64.decode(encrypted.encryptedMessage, Base64.NO_WRAP)
        val tag = Base64.decode(encrypted.tag, Base64.NO_WRAP)

        val aesKey = SecretKeySpec(aesKeyBytes, "AES")
        val aesCipher = Cipher.getInstance(AES_ALGORITHM).apply {
            init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        }
        // Joins ciphertext and tag in the order the encrypt methods split them.
        return aesCipher.doFinal(ciphertext + tag)
    }

    /**
     * RSA-OAEP-Entschluesselung mit Fallback-Ladder.
     * Reihenfolge: SHA-256 -> SHA-256 mit SHA-1-MGF -> SHA-1.
     */
    private fun rsaDecryptOaepWithFallback(ciphertext: ByteArray): ByteArray {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).also { it.load(null) }
        // getEntry returns null when the alias is absent, and the cast then throws, so
        // generateKeyPairIfNeeded must have run first.
        val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        val privateKey = entry.privateKey

        // Tried in this order; the encrypt methods here produce the third variant, so their
        // messages succeed only after the first two attempts fail.
        val attempts = listOf(
            Triple("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SHA-256", MGF1ParameterSpec.SHA256),
            Triple("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SHA-256", MGF1ParameterSpec.SHA1),
            Triple("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "SHA-1", MGF1ParameterSpec.SHA1)
        )
        // Holds the failure of the latest attempt, which is rethrown when all three fail.
        var lastError: Exception? = null
        for ((transformation, oaepDigest, mgfSpec) in attempts) {
            try {
                val cipher = Cipher.getInstance(transformation).apply {
                    init(
                        Cipher.DECRYPT_MODE,
                        privateKey,
                        OAEPParameterSpec(oaepDigest, "MGF1", mgfSpec, PSource.PSpecified.DEFAULT)
                    )
                }
                // Returns on the first variant whose padding check passes; later attempts are not
                // tried.
                return cipher.doFinal(ciphertext)
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("RSA-OAEP-Entschluesselung fehlgeschlagen")
    }

    private fun decodePublicKey(base64Key: String): PublicKey {
        // Throws IllegalArgumentException on invalid Base64; KeyFactory then throws if the bytes
        // are not an X.509 RSA key as produced by getPublicKeyBase64.
        val keyBytes = Base64.decode(base64Key, Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(keyBytes)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    // -------------------------------------------------------------------------
    // Multi-Key-Verschlüsselung
    // -------------------------------------------------------------------------

    /** Berechnet SHA-256-Fingerprint eines Base64-kodierten X.509-Schlüssels (hex, lowercase). */
    fun computeFingerprint(publicKeyBase64: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the UTF-8 bytes of the Base64 text itself, not the decoded DER, so only keys
        // encoded the same way as getPublicKeyBase64 give matching fingerprints.
        val bytes = digest.digest(publicKeyBase64.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two hex digits, including negative bytes, for a
        // 64-character result.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Fingerprint des eigenen öffentlichen Schlüssels. */
    fun getPublicKeyFingerprint(): String = computeFingerprint(getPublicKeyBase64())

    /**
     * Verschlüsselt Klartext so, dass **jeder Empfänger** in [recipients] ihn
     * mit seinem privaten Schlüssel entschlüsseln kann (Multi-Recipient-Hybrid).
     *
     * [recipients] muss mindestens einen Eintrag enthalten.
     * Der eigene Schlüssel sollte immer mit in der Liste sein, damit man die
     * eigenen gesendeten Nachrichten lesen kann.
     */
    fun encryptMulti(plaintext: String, recipients: List<RecipientKey>): MultiKeyEncrypted =
        encryptMultiInternal(plaintext.toByteArray(Charsets.UTF_8), recipients)

    /**
     * Verschlüsselt Binärdaten so, dass jeder Empfänger in [recipients]
     * sie mit seinem privaten Schlüssel entschlüsseln kann.
     */
    fun encryptBytesMulti(data: ByteArray, recipients: List<RecipientKey>): MultiKeyEncrypted =
        encryptMultiInternal(data, recipients)

    private fun encryptMultiInternal(
        data: ByteArray,
        recipients: List<RecipientKey>
    ): MultiKeyEncrypted {
        // Fails with IllegalArgumentException before any key is generated or encryption is done.
        require(recipients.isNotEmpty()) { "Mindestens ein Empfaenger-Schluessel erforderlich" }

        // 1. Gemeinsamen AES-256-Schlüssel generieren
        val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

        // 2. Nachricht mit AES-GCM verschlüsseln
        val aesCipher = Cipher.getInstance(AES_ALGORITHM).apply { init(Cipher.ENCRYPT_MODE, aesKey) }
        val iv = aesCipher.iv
        // All recipients share this single ciphertext, IV and tag; only the wrapped key differs
        // per recipient.
        val ciphertextWithTag = aesCipher.doFinal(data)
        val tagBytes = ciphertextWithTag.copyOfRange(
            ciphertextWithTag.size - (GCM_TAG_LENGTH / 8), ciphertextWithTag.size
        )
        val ciphertextBytes = ciphertextWithTag.copyOfRange(
            0, ciphertextWithTag.size - (GCM_TAG_LENGTH / 8)
        )

        // 3. AES-Schlüssel mit jedem Empfänger-RSA-OAEP-Key verschlüsseln
        val keys = recipients.distinctBy { it.fingerprint }.map { recipient ->
            val publicKey = decodePublicKey(recipient.publicKey)
            // Runs once per distinct fingerprint; distinctBy keeps the first RecipientKey for each
            // fingerprint, so duplicates yield a single entry.
            val rsaCipher = Cipher.getInstance(RSA_ALGORITHM).apply {
                init(
                    Cipher.ENCRYPT_MODE, publicKey,
                    OAEPParameterSpec(
                        "SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
                        PSource.PSpecified.DEFAULT
                    )
                )
            }
            // Every recipient wraps the same 32 key bytes; a recipient key that fails to decode or
            // encrypt aborts the whole call with no partial result.
            val encryptedAesKey = rsaCipher.doFinal(aesKey.encoded)
            // The fingerprint is taken from RecipientKey as given, not recomputed from its
            // publicKey.
            EncryptedKeyEntry(
                fingerprint = recipient.fingerprint,
                encryptedKey = Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP)
            )
        }

        return MultiKeyEncrypted(
            encryptedKeys = keys,
            encryptedMessage = Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP),
            iv = Base64.encodeToString(iv, Base64.NO_WRAP),
            tag = Base64.encodeToString(tagBytes, Base64.NO_WRAP)
        )
    }
}
