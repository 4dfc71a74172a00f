/*
 * Provides AES-256-GCM encryption with random master keys, PBKDF2-SHA256 wrapping keys, key
 * wrapping, and per-chunk IVs and associated data. Each decrypt must use the same key, 12-byte IV
 * and associated-data string as its encrypt, or GCM authentication fails in doFinal. wrapKey
 * returns the random IV it made alongside the ciphertext, and the caller must keep that IV for
 * unwrapKey.
 */
package com.allanex.android.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class AndroidCryptoService {
    private val random = SecureRandom()

    fun generateMasterKey(): SecretKey = ByteArray(32).also(random::nextBytes).let { SecretKeySpec(it, "AES") }

    fun deriveWrappingKey(
        secret: CharArray,
        salt: ByteArray,
        iterations: Int = 600_000
    ): SecretKey {
        // A salt under 16 bytes or an iteration count outside 600,000 to 2,000,000 throws
        // IllegalArgumentException before any hashing.
        require(salt.size >= 16 && iterations in 600_000..2_000_000)
        val spec = PBEKeySpec(secret, salt, iterations, 256)
        return try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
        } finally {
            // Clears the spec's password copy even when derivation throws.
            spec.clearPassword()
        }
    }

    fun encrypt(data: ByteArray, key: SecretKey, iv: ByteArray, associatedData: String): ByteArray {
        require(iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag makes the output 16 bytes longer than the plaintext.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(associatedData.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(data)
    }

    fun decrypt(data: ByteArray, key: SecretKey, iv: ByteArray, associatedData: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(associatedData.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(data)
    }

    fun wrapKey(key: SecretKey, wrappingKey: SecretKey, context: String, version: Int): Pair<ByteArray, ByteArray> {
        val iv = ByteArray(12).also(random::nextBytes)
        // Context and version are bound as associated data, so unwrapping with any other pair
        // fails authentication.
        return iv to encrypt(key.encoded, wrappingKey, iv, "ic:v2:wrap:$context:$version")
    }

    fun unwrapKey(data: ByteArray, iv: ByteArray, wrappingKey: SecretKey, context: String, version: Int): SecretKey {
        val bytes = decrypt(data, wrappingKey, iv, "ic:v2:wrap:$context:$version")
        return try {
            SecretKeySpec(bytes, "AES")
        } finally {
            bytes.fill(0)
        }
    }

    /** Builds a 12-byte GCM IV from an 8-byte prefix and a 32-bit chunk index. */
    fun chunkIv(prefix: ByteArray, index: Long): ByteArray {
        require(prefix.size == 8 && index in 0..UInt.MAX_VALUE.toLong())
        // Prefix P with index 1 gives P followed by 00 00 00 01, and indices above Int.MAX_VALUE
        // still write their low 32 bits.
        return ByteBuffer.allocate(12).put(prefix).putInt(index.toInt()).array()
    }

    fun chunkAssociatedData(fileId: String, index: Long, plainBytes: Int): String =
        "ic:v2:file:$fileId:$index:$plainBytes"

    companion object {
        const val CLIENT_ENCRYPTION_ENABLED = false
    }
}
