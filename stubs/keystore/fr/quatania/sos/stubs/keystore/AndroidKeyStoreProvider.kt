/*
 * Stand-in for the device's Android Keystore ("AndroidKeyStore" JCA provider), which a JVM host
 * such as Robolectric does not have. It holds software AES keys in memory for the life of the
 * process and offers only what androidx.security-crypto (MasterKey) and the Tink keyset manager
 * under EncryptedSharedPreferences ask of it: a KeyStore that is loaded with no stream, checks,
 * lists, reads and deletes aliases, and an AES KeyGenerator initialised with a
 * KeyGenParameterSpec whose alias names the stored key. Encryption itself is the JVM's own
 * AES/GCM cipher. Tests, and the app's start on a JVM, call AndroidKeyStoreProvider.install()
 * before the app opens its store.
 */
package fr.quatania.sos.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Software AES keys standing in for the Android Keystore") {
    init {
        putService(SpiService(this, "KeyStore", NAME) { SoftwareKeyStoreSpi() })
        putService(SpiService(this, "KeyGenerator", "AES") { SoftwareAesKeyGeneratorSpi() })
    }

    private class SpiService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Service(provider, type, algorithm, "${AndroidKeyStoreProvider::class.java.name}\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    /** One stored key with the time it was generated. */
    private class StoredKey(val key: SecretKey, val createdAt: Date)

    private class SoftwareKeyStoreSpi : KeyStoreSpi() {
        // Like the device's keystore, there is nothing to load or store: keys live outside the app.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$NAME is loaded without a stream" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME cannot be written to a stream")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.createdAt

        // Keys are only made by the key generator below, and no certificates are kept.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("$NAME keys are made by its KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("$NAME keys are made by its KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("$NAME keeps no certificates")
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class SoftwareAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            this.random = random
        }

        // As on a device, a key of the Android Keystore cannot be made without its spec.
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "$NAME KeyGenerator is not initialised" }
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            val size = spec.keySize.takeIf { it > 0 } ?: 128
            random?.let { generator.init(size, it) } ?: generator.init(size)
            return generator.generateKey().also { keys[spec.keystoreAlias] = StoredKey(it, Date()) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Keys of this process, by alias; they outlive store instances as on a device. */
        private val keys = ConcurrentHashMap<String, StoredKey>()

        /**
         * Registers the provider unless this class's own copy is already registered. Robolectric
         * may load this class again in another sandbox, whose Android classes differ, so a copy
         * left by another class loader is replaced.
         */
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreProvider::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
