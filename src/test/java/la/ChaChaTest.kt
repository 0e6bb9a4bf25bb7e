/*
 * Tests HChaCha20 subkey derivation and the ChaCha20 initial state and block function against
 * fixed vectors. It also checks that a short key and a short nonce are refused.
 */
package la

import java.security.InvalidKeyException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 14: HChaCha20 subkeys and the ChaCha20 block state, against the published test vectors. */
class ChaChaTest {
    /**
     * Key bytes 0, 1, ..., 31; read little-endian they make the key words 0x03020100 through
     * 0x1f1e1d1c seen in the expected state.
     */
    private val key = ByteArray(32) { it.toByte() }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    @Test
    fun hChaCha20SubkeyMatchesVector() {
        val nonce = bytes("000000090000004a0000000031415927")
        assertEquals(
            "82413b4227b27bfed30e42508a877d73a0f9e4d58a74a853c12ec41326d3ecdc",
            hex(ChaCha20Util.hChaCha20(key, nonce))
        )
    }

    @Test
    fun chaCha20StateMatchesRfc8439Block() {
        val state = ChaCha20(key, 1).createInitialState(ChaCha20Util.toIntArray(bytes("000000090000004a00000000")), 1)
        assertArrayEquals(
            intArrayOf(
                0x61707865, 0x3320646e, 0x79622d32, 0x6b206574,
                0x03020100, 0x07060504, 0x0b0a0908, 0x0f0e0d0c,
                0x13121110, 0x17161514, 0x1b1a1918, 0x1f1e1d1c,
                0x00000001, 0x09000000, 0x4a000000, 0x00000000
            ),
            state
        )
        // shuffleState changes its array in place, so it runs on a copy and the untouched state is
        // added back word by word, wrapping modulo 2^32 as Kotlin Int addition does.
        val block = state.clone()
        ChaCha20Util.shuffleState(block)
        for (i in block.indices) block[i] += state[i]
        assertEquals(
            "10f1e7e4d13b5915500fdd1fa32071c4c7d1f4c733c068030422aa9ac3d46c4e" +
                "d2826446079faa0914c2d705d98b02a2b5129cd1de164eb9cbd083e8a2503c4e",
            hex(ChaCha20Util.toByteArray(block))
        )
    }

    @Test(expected = InvalidKeyException::class)
    fun shortKeyRefused() {
        ChaCha20(ByteArray(31), 0)
    }

    @Test(expected = IllegalArgumentException::class)
    fun eightByteNonceRefused() {
        // Eight bytes give two nonce words, where the expected state above holds three.
        ChaCha20(key, 0).createInitialState(ChaCha20Util.toIntArray(ByteArray(8)), 0)
    }
}
