/*
 * These tests check CryptoManager's hybrid scheme: one AES-GCM ciphertext with its IV and tag,
 * plus the AES key wrapped once for each recipient RSA key and tagged with that key's fingerprint.
 * Messages must decrypt with the device's private key, reject tampering and accept keys wrapped
 * with SHA-256 OAEP. An empty recipient list is refused.
 */
package at.norratix.messenger

import android.util.Base64
import at.norratix.messenger.api.ApiClient
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.crypto.EncryptedMessage
import at.norratix.messenger.crypto.RecipientKey
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest : AppTest() {

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * generateKeyPairIfNeeded keeps an existing pair, so repeated calls give the same fingerprint.
     */
    private fun ownKey(): RecipientKey {
        CryptoManager.generateKeyPairIfNeeded()
        return RecipientKey(CryptoManager.getPublicKeyBase64(), CryptoManager.getPublicKeyFingerprint())
    }

    @Test
    fun eachRecipientKeyGetsOneEntryAndTamperingIsDetected() {
        val own = ownKey()
        val otherPem = b64(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded)
        val other = RecipientKey(otherPem, CryptoManager.computeFingerprint(otherPem))
        // The own key appears twice, yet only two entries come back, in order of first appearance:
        // duplicates by fingerprint are dropped.
        val e = CryptoManager.encryptMulti("Grüße", listOf(own, other, own))
        assertEquals(listOf(own.fingerprint, other.fingerprint), e.encryptedKeys.map { it.fingerprint })

        val mine = e.encryptedKeys.first().encryptedKey
        assertEquals("Grüße", CryptoManager.decrypt(EncryptedMessage(mine, e.encryptedMessage, e.iv, e.tag)))
        // Changing the first ciphertext byte leaves the tag stale, so GCM verification throws
        // AEADBadTagException.
        val tampered = Base64.decode(e.encryptedMessage, Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) {
            CryptoManager.decrypt(EncryptedMessage(mine, b64(tampered), e.iv, e.tag))
        }
        // Only the own private key is on this device, so unwrapping the entry meant for the other
        // key must fail with some exception.
        assertThrows(Exception::class.java) {
            CryptoManager.decrypt(EncryptedMessage(e.encryptedKeys[1].encryptedKey, e.encryptedMessage, e.iv, e.tag))
        }
    }

    @Test
    fun keysWrappedWithSha256OaepStillDecrypt() {
        val own = ownKey()
        val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, aes) }
        val sealed = gcm.doFinal("Hallo".toByteArray())
        // SHA-256 is used for both the OAEP digest and MGF1, so decrypt has to unwrap keys made
        // with these parameters.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA")
            .generatePublic(java.security.spec.X509EncodedKeySpec(Base64.decode(own.publicKey, Base64.NO_WRAP))),
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val message = EncryptedMessage(
            b64(rsa.doFinal(aes.encoded)), b64(sealed.copyOfRange(0, sealed.size - 16)),
            b64(gcm.iv), b64(sealed.copyOfRange(sealed.size - 16, sealed.size))
        )
        assertEquals("Hallo", CryptoManager.decrypt(message))
    }

    @Test
    fun noKeysMeansNothingIsEncrypted() {
        login(newUser())
        // Int.MAX_VALUE is an id that no user has, so the key list comes back empty rather than
        // failing.
        assertTrue(runBlocking { ApiClient.fetchKeysForUser(Int.MAX_VALUE) }.isEmpty())
        assertThrows(IllegalArgumentException::class.java) { CryptoManager.encryptMulti("x", emptyList()) }
    }
}
