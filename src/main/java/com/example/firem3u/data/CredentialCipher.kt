/*
 * Encrypts and decrypts single string fields of Xtream connections and playback items for storage,
 * tagging each ciphertext with an enc: prefix that names its scheme. The public protect and reveal
 * methods map each field through encryptValue or decryptValue, and needsMigration reports whether
 * any non-blank field still lacks the prefix. On API 23 and later, values are sealed with AES-GCM
 * under a key kept in the Android keystore. Below that, a random AES key made for each value is
 * wrapped with an RSA keystore key. Keys are created on first use.
 */
package com.example.firem3u.data

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Holds no state besides the context, which only RSA key generation uses; every key lookup reloads
 * the keystore.
 */
class CredentialCipher(private val context: Context) {
    fun protectPayload(value: String): String? = encryptValue(value)

    /**
     * Returns null when a prefixed value cannot be decoded or decrypted, so callers must handle
     * that case.
     */
    fun revealPayload(value: String): String? = decryptValue(value)

    fun protect(connection: IptvConnection): IptvConnection {
        // Only Xtream connections have their credentials encrypted; other types are returned
        // unchanged.
        if (connection.type != ConnectionType.XTREAM) return connection
        return connection.copy(
            username = connection.username?.let(::encryptValue),
            password = connection.password?.let(::encryptValue),
        )
    }

    fun reveal(connection: IptvConnection): IptvConnection {
        if (connection.type != ConnectionType.XTREAM) return connection
        // A failed decryption leaves username or password null rather than the prefixed text.
        return connection.copy(
            username = connection.username?.let(::decryptValue),
            password = connection.password?.let(::decryptValue),
        )
    }

    /**
     * For example, password "secret" gives true, while "enc:aes:..." or "" gives false.
     */
    fun needsMigration(connection: IptvConnection): Boolean {
        if (connection.type != ConnectionType.XTREAM) return false
        return listOf(connection.username, connection.password).any { value ->
            !value.isNullOrBlank() && !value.startsWith(ENCRYPTED_PREFIX)
        }
    }

    /**
     * The url, poster, backdrop and each header value are mapped; header keys stay in the clear.
     */
    fun protect(item: PlaybackItem): PlaybackItem {
        return item.copy(
            url = encryptValue(item.url),
            posterUrl = item.posterUrl?.let(::encryptValue),
            backdropUrl = item.backdropUrl?.let(::encryptValue),
            headers = item.headers.mapValues { (_, value) -> encryptValue(value) },
        )
    }

    /**
     * url and header values are non-null, so a failed decryption turns them into empty strings
     * through orEmpty, while poster and backdrop become null.
     */
    fun reveal(item: PlaybackItem): PlaybackItem {
        return item.copy(
            url = decryptValue(item.url).orEmpty(),
            posterUrl = item.posterUrl?.let(::decryptValue),
            backdropUrl = item.backdropUrl?.let(::decryptValue),
            headers = item.headers.mapValues { (_, value) -> decryptValue(value).orEmpty() },
        )
    }

    fun needsMigration(item: PlaybackItem): Boolean {
        // Blank values stay plain (encryptValue), so they never count as needing migration.
        return listOf(item.url, item.posterUrl, item.backdropUrl).any { value ->
            !value.isNullOrBlank() && !value.startsWith(ENCRYPTED_PREFIX)
        } || item.headers.values.any { value -> value.isNotBlank() && !value.startsWith(ENCRYPTED_PREFIX) }
    }

    private fun encryptValue(value: String): String {
        // Skipping values that already carry the prefix means a second protect call does not
        // encrypt twice.
        if (value.isBlank() || value.startsWith(ENCRYPTED_PREFIX)) return value
        // The scheme is chosen by the API level at write time, and the prefix records it so a
        // later read can pick the matching decryptor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AES_PREFIX + Base64.encodeToString(encryptAes(value.toByteArray()), Base64.NO_WRAP)
        } else {
            HYBRID_PREFIX + Base64.encodeToString(encryptHybrid(value.toByteArray()), Base64.NO_WRAP)
        }
    }

    // Plain values pass through; unknown or undecryptable payloads yield null.
    private fun decryptValue(value: String): String? {
        if (!value.startsWith(ENCRYPTED_PREFIX)) return value
        when {
            // AES payloads are attempted only on API 23 and later; on older devices such a value
            // matches no branch and falls through to null.
            value.startsWith(AES_PREFIX) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // runCatching catches Base64 errors and cipher exceptions, including the require
                // checks and GCM tag mismatches, and turns them into null.
                val payload = runCatching {
                    Base64.decode(value.removePrefix(AES_PREFIX), Base64.NO_WRAP)
                }.getOrNull() ?: return null
                return runCatching { String(decryptAes(payload)) }.getOrNull()
            }
            value.startsWith(HYBRID_PREFIX) -> {
                val payload = runCatching {
                    Base64.decode(value.removePrefix(HYBRID_PREFIX), Base64.NO_WRAP)
                }.getOrNull() ?: return null

                return runCatching { String(decryptHybrid(payload)) }.getOrNull()
            }

            // Plain RSA payloads are decrypted with the keystore private key directly;
            // encryptValue never writes this prefix itself.
            value.startsWith(RSA_PREFIX) -> {
                val payload = runCatching {
                    Base64.decode(value.removePrefix(RSA_PREFIX), Base64.NO_WRAP)
                }.getOrNull() ?: return null

                return runCatching { String(decryptRsa(payload)) }.getOrNull()
            }
        }
        // A value with the enc: prefix but no known scheme, such as enc:xyz:..., also yields null.
        return null
    }

    // Layout: IV length byte, IV, ciphertext.
    private fun encryptAes(plainText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        // Initialising without parameters lets the cipher pick a fresh IV, read back on the next
        // line, so the same input encrypts differently each time.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        val iv = cipher.iv
        // If the IV is 12 bytes, a 5-byte input gives 1 + 12 + 5 + 16 bytes, the last 16 being the
        // 128-bit GCM tag.
        return byteArrayOf(iv.size.toByte()) + iv + cipher.doFinal(plainText)
    }

    private fun decryptAes(payload: ByteArray): ByteArray {
        require(payload.isNotEmpty()) { "Missing encrypted credential payload" }
        val ivLength = payload.first().toInt()
        // The length byte is read as signed, so values above 127 become negative and are rejected
        // here.
        require(ivLength > 0 && payload.size > ivLength) { "Invalid encrypted credential payload" }
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            aesKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, payload.copyOfRange(1, 1 + ivLength)),
        )
        return cipher.doFinal(payload.copyOfRange(1 + ivLength, payload.size))
    }

    private fun aesKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // Runs only when the alias holds no secret key; GCM with no padding matches
        // AES_TRANSFORMATION.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    private fun encryptRsa(plainText: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
        // Encrypting needs only the public key from the stored certificate.
        cipher.init(
            Cipher.ENCRYPT_MODE,
            rsaKeyStore().getCertificate(KEY_ALIAS).publicKey,
        )
        return cipher.doFinal(plainText)
    }

    private fun decryptRsa(payload: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
        // PKCS#1 padding limits RSA input to one short block, which is why hybrid mode wraps only
        // the 16-byte AES key.
        cipher.init(
            Cipher.DECRYPT_MODE,
            rsaKeyStore().getKey(KEY_ALIAS, null),
        )
        return cipher.doFinal(payload)
    }

    // Layout: encrypted key length (2 bytes), RSA-encrypted AES key, IV length byte, IV, ciphertext.
    private fun encryptHybrid(plainText: ByteArray): ByteArray {
        // Each value gets its own 128-bit AES key, so no symmetric key has to be stored.
        val rawKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        aesCipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(rawKey, "AES"),
        )

        // Wrapping the key with RSA lets decryptHybrid recover it from the payload itself.
        val rsaEncryptedKey = encryptRsa(rawKey)
        val ciphertext = aesCipher.doFinal(plainText)
        // If the RSA key is 2048 bits and the IV 12 bytes, a 5-byte input gives 2 + 256 + 1 + 12 +
        // 21 = 292 bytes.
        return ByteBuffer.allocate(
            2 + rsaEncryptedKey.size + 1 + aesCipher.iv.size + ciphertext.size,
        )
            .putShort(rsaEncryptedKey.size.toShort())
            .put(rsaEncryptedKey)
            .put(aesCipher.iv.size.toByte())
            .put(aesCipher.iv)
            .put(ciphertext)
            .array()
    }

    private fun decryptHybrid(payload: ByteArray): ByteArray {
        val buffer = ByteBuffer.wrap(payload)

        // The length is read as an unsigned 16-bit value, mirroring putShort in encryptHybrid.
        val rsaKeySize = buffer.short.toInt() and 0xffff

        // These bounds checks turn a truncated or corrupted payload into an exception, which
        // decryptValue turns into null.
        require(rsaKeySize in 1..buffer.remaining()) {
            "Invalid encrypted key"
        }

        val rsaEncryptedKey = ByteArray(rsaKeySize)
        buffer.get(rsaEncryptedKey)

        val ivSize = buffer.get().toInt() and 0xff
        require(ivSize in 1..buffer.remaining()) {
            "Invalid encrypted IV"
        }

        val iv = ByteArray(ivSize)
        buffer.get(iv)

        // Everything after the IV is taken as ciphertext followed by the GCM tag.
        val ciphertext = ByteArray(buffer.remaining())
        buffer.get(ciphertext)

        // The RSA step runs only after all parsing checks have passed.
        val decryptedKey = decryptRsa(rsaEncryptedKey)

        val aesCipher = Cipher.getInstance(AES_TRANSFORMATION)
        aesCipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(decryptedKey, "AES"),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
        )

        return aesCipher.doFinal(ciphertext)
    }

    private fun rsaKeyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The pair is generated once; later calls find the alias and reuse it.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val validityStart = Calendar.getInstance()
            // The self-signed certificate is valid for 30 years from creation.
            val validityEnd = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            @Suppress("DEPRECATION")
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_ALIAS)
                .setSubject(X500Principal("CN=$KEY_ALIAS"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(validityStart.time)
                .setEndDate(validityEnd.time)
                .build()
            val generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE)
            generator.initialize(spec)
            generator.generateKeyPair()
        }
        return keyStore
    }

    private companion object {
        /**
         * Any value starting with this counts as encrypted in encryptValue, decryptValue and
         * needsMigration.
         */
        const val ENCRYPTED_PREFIX = "enc:"

        const val AES_PREFIX = "enc:aes:"

        const val RSA_PREFIX = "enc:rsa:"

        const val HYBRID_PREFIX = "enc:hybrid:"

        /**
         * Used by both aesKey and rsaKeyStore.
         */
        const val KEY_ALIAS =
            "firem3u_credentials_v1"

        const val ANDROID_KEYSTORE = "AndroidKeyStore"

        const val AES_TRANSFORMATION =
            "AES/GCM/NoPadding"

        const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

        /**
         * Applied when decrypting both AES and hybrid payloads; it must match the tag length
         * produced at encryption.
         */
        private const val GCM_TAG_LENGTH_BITS = 128
    }
}
