// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" that keeps its
// keys in memory for the life of the process. Key generation and all cipher work are done by the
// JDK's own algorithms (AES keys for AES-GCM, RSA pairs for RSA), so the app's cipher code runs
// unchanged. Installed by the test set-up (and the start command), never by the app.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Provider
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    /** Alias → secret key or key pair (the pair's public half is handed out through a certificate). */
    private val stored: MutableMap<String, Any> = ConcurrentHashMap()

    init {
        service("KeyStore", "AndroidKeyStore") { MemoryKeyStore() }
        service("KeyGenerator", "AES") { AesGenerator() }
        service("KeyPairGenerator", "RSA") { RsaGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, "stubs.AndroidKeyStoreProvider", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })
    }

    /**
     * Reads a getter of the app's KeyGenParameterSpec or KeyPairGeneratorSpec. By name, because the
     * provider outlives the test sandbox whose android classes it first saw.
     */
    private fun specValue(spec: AlgorithmParameterSpec?, getter: String): Any? =
        spec?.javaClass?.methods?.firstOrNull { it.name == getter && it.parameterCount == 0 }?.invoke(spec)
            ?: throw java.security.InvalidAlgorithmParameterException("Expected a Keystore key spec, got $spec")

    private fun aliasOf(spec: AlgorithmParameterSpec?): String = specValue(spec, "getKeystoreAlias") as String

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 128
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = aliasOf(params)
            (specValue(params, "getKeySize") as Int).takeIf { it > 0 }?.let { size = it }
        }
        override fun engineGenerateKey(): SecretKey {
            // Keys come from SunJCE, so getEncoded returns the raw key bytes, whereas keys of the
            // real Android Keystore return null there.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            stored[checkNotNull(alias)] = key
            return key
        }
    }

    private inner class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a key spec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = aliasOf(params)
        }
        override fun generateKeyPair(): KeyPair {
            // Always 2048 bits because the spec's key size is not read, unlike the Android
            // Keystore, which makes an RSA key of the size the spec asks for.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            stored[checkNotNull(alias)] = pair
            return pair
        }
    }

    /** Carries the public key of a stored pair, as the Keystore's self-signed certificate does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking a signature, unlike a real X.509 certificate, whose
         * verify throws when the signature does not match.
         */
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private inner class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = stored[alias]) {
            is KeyPair -> entry.private
            else -> entry as? Key
        }
        override fun engineGetCertificate(alias: String): Certificate? =
            (stored[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Returns the time of the call, not the time the key was made as the Android Keystore
         * does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in stored) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in stored
        override fun engineSize(): Int = stored.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in stored
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            stored.entries.firstOrNull { (it.value as? KeyPair)?.public == cert.publicKey }?.key
    }

    companion object {
        /** Adds the provider once per process; later calls keep the first one and its keys. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
