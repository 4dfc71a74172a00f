/*
 * Pins down AndroidCryptoService. A wrapped master key or an encrypted chunk opens only with the
 * exact key, account, version, chunk index and file id it was sealed with; anything else throws
 * AEADBadTagException. Salt, iteration count, IV length, prefix length and chunk index outside
 * their ranges throw IllegalArgumentException.
 */
package com.allanex.android.crypto

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AndroidCryptoServiceTest {
    private val crypto = AndroidCryptoService()
    /**
     * A 16-byte salt; 15 bytes is refused in theParametersAreChecked.
     */
    private val salt = ByteArray(16) { it.toByte() }
    /**
     * An 8-byte IV prefix. chunkIv appends four index bytes to it, making 12 bytes.
     */
    private val prefix = ByteArray(8) { 7 }

    @Test
    fun aWrappedMasterKeyUnwrapsOnlyWithItsPasswordContextAndVersion() {
        val master = crypto.generateMasterKey()
        val wrapping = crypto.deriveWrappingKey("correct horse".toCharArray(), salt)
        val (iv, wrapped) = crypto.wrapKey(master, wrapping, "account-1", 2)
        // A key derived again from the same password and salt must unwrap, so derivation gives the
        // same key each time.
        assertArrayEquals(master.encoded, crypto.unwrapKey(wrapped, iv, crypto.deriveWrappingKey("correct horse".toCharArray(), salt), "account-1", 2).encoded)
        assertThrows(AEADBadTagException::class.java) { crypto.unwrapKey(wrapped, iv, wrapping, "account-2", 2) }
        assertThrows(AEADBadTagException::class.java) { crypto.unwrapKey(wrapped, iv, wrapping, "account-1", 3) }
        val other = crypto.deriveWrappingKey("wrong horse".toCharArray(), salt)
        assertThrows(AEADBadTagException::class.java) { crypto.unwrapKey(wrapped, iv, other, "account-1", 2) }
    }

    @Test
    fun aChunkDecryptsOnlyAtItsIndexInItsFile() {
        val key = crypto.generateMasterKey()
        val chunk = "chunk three".toByteArray()
        // The index enters both the IV and the associated data. The wrong-index case changes both
        // together, so either one could cause its failure.
        val sealed = crypto.encrypt(chunk, key, crypto.chunkIv(prefix, 3), crypto.chunkAssociatedData("file-1", 3, chunk.size))
        assertArrayEquals(chunk, crypto.decrypt(sealed, key, crypto.chunkIv(prefix, 3), crypto.chunkAssociatedData("file-1", 3, chunk.size)))
        assertThrows(AEADBadTagException::class.java) {
            crypto.decrypt(sealed, key, crypto.chunkIv(prefix, 4), crypto.chunkAssociatedData("file-1", 4, chunk.size))
        }
        assertThrows(AEADBadTagException::class.java) {
            crypto.decrypt(sealed, key, crypto.chunkIv(prefix, 3), crypto.chunkAssociatedData("file-2", 3, chunk.size))
        }
    }

    @Test
    fun theLastChunkIndexEndsTheIvInFourFFBytes() {
        // 4,294,967,295 is 2^32 − 1, the largest index. It becomes four 0xFF bytes after the
        // prefix.
        val iv = crypto.chunkIv(prefix, 4_294_967_295)
        assertArrayEquals(prefix + byteArrayOf(-1, -1, -1, -1), iv)
    }

    @Test
    fun theParametersAreChecked() {
        val key = crypto.generateMasterKey()
        // 599,999 and 2,000,001 iterations lie just outside the accepted count. An 11-byte IV, a
        // 7-byte prefix, and indexes below 0 or above 2^32 − 1 are refused too.
        listOf(
            { crypto.deriveWrappingKey("p".toCharArray(), ByteArray(15)) },
            { crypto.deriveWrappingKey("p".toCharArray(), salt, 599_999) },
            { crypto.deriveWrappingKey("p".toCharArray(), salt, 2_000_001) },
            { crypto.encrypt(ByteArray(1), key, ByteArray(11), "") },
            { crypto.chunkIv(ByteArray(7), 0) },
            { crypto.chunkIv(prefix, -1) },
            { crypto.chunkIv(prefix, 4_294_967_296) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
