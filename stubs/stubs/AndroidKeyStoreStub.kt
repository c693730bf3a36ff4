/*
 * STAND-IN for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have:
 * KeyStore and RSA KeyPairGenerator, just what CryptoManager calls, with the keys made by the
 * JDK and kept in memory. The start and the tests install it; the app's own code never does.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStub : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val pairs: MutableMap<String, KeyPair> = ConcurrentHashMap()

        /** Replaces a provider of that name from another class loader, so this one's keys are used. */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreStub::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }

    /** A self-describing certificate that only carries the public key, as getCertificate needs. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            pairs[alias]?.let { arrayOf(KeyCertificate(it.public)) }
        /** Keystore keys need no password: a null ProtectionParameter is fine. */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        /**
         * This stub reports the current time on each call, whereas the Android keystore returns
         * the date the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in pairs) Date() else null
        /**
         * All imports are refused here, while the Android keystore accepts imported key entries;
         * only pairs from the generator exist in this stub.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        /** Takes alias and size from the KeyGenParameterSpec, by reflection: it may come from another class loader. */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            keySize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("KeyGenParameterSpec with an alias required")
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(keySize) }.generateKeyPair()
            pairs[name] = pair
            return pair
        }
    }
}
