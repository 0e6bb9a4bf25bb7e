package la;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public final class ChaCha20Util {
    /**
     * Four constant words, taken little-endian from the 16 bytes.
     */
    public static final int[] SIGMA = toIntArray(new byte[]{101, 120, 112, 97, 110, 100, 32, 51, 50, 45, 98, 121, 116, 101, 32, 107});
    public static final int KEY_SIZE_IN_INTS = 8;
    public static final int BLOCK_SIZE_IN_INTS = 16;
    public static final int KEY_SIZE_IN_BYTES = 32;
    public static final int BLOCK_SIZE_IN_BYTES = 64;

    // Derives a 32-byte subkey from a 32-byte key and a 16-byte nonce.
    public static byte[] hChaCha20(final byte[] key, final byte[] nonce) {
        // A 32-byte key gives 8 words and a 16-byte nonce 4; shorter inputs make setSigmaAndKey or
        // hChaCha20 throw.
        int[] keyWords = toIntArray(key);
        int[] nonceWords = toIntArray(nonce);

        int[] subkey = hChaCha20(keyWords, nonceWords);

        return toByteArray(subkey);
    }

    // Runs the rounds over constants, key and nonce and returns words 0-3 and 12-15.
    public static int[] hChaCha20(final int[] key, final int[] nonce) {
        int[] state = new int[BLOCK_SIZE_IN_INTS];
        setSigmaAndKey(state, key);

        // Words 12-15 hold the whole nonce; there is no counter word here.
        state[12] = nonce[0];
        state[13] = nonce[1];
        state[14] = nonce[2];
        state[15] = nonce[3];

        shuffleState(state);

        // Words 12-15 move next to 0-3 so the first eight words are the output; no input words are
        // added back after the rounds.
        state[4] = state[12];
        state[5] = state[13];
        state[6] = state[14];
        state[7] = state[15];

        return Arrays.copyOf(state, KEY_SIZE_IN_INTS);
    }

    // Quarter round on the state words at the given indices.
    public static void quarterRound(int[] state, int a, int b, int c, int d) {
        state[a] += state[b];
        state[d] = rotateLeft(state[d] ^ state[a], 16);
        state[c] += state[d];
        state[b] = rotateLeft(state[b] ^ state[c], 12);
        state[a] += state[b];
        state[d] = rotateLeft(state[d] ^ state[a], 8);
        state[c] += state[d];
        state[b] = rotateLeft(state[b] ^ state[c], 7);
    }

    // Rotates value left by count bits.
    public static int rotateLeft(int value, int count) {
        // Java uses only the low five bits of a shift count, so -count shifts by 32 - count.
        // Example: rotateLeft(0x80000001, 1) = 0x00000003.
        return value << count | value >>> -count;
    }

    // Writes the constant words followed by eight key words.
    public static void setSigmaAndKey(int[] state, final int[] key) {
        // Words 0-3 become the constants and 4-11 the key; the key must hold at least 8 words.
        System.arraycopy(
                SIGMA,
                0,
                state,
                0,
                SIGMA.length);
        System.arraycopy(
                key,
                0,
                state,
                SIGMA.length,
                KEY_SIZE_IN_INTS);
    }

    // Ten double rounds: four column rounds, then four diagonal rounds.
    public static void shuffleState(final int[] state) {
        // Ten iterations give 20 rounds.
        for (int i = 0; i < 10; ++i) {
            quarterRound(state, 0, 4, 8, 12);
            quarterRound(state, 1, 5, 9, 13);
            quarterRound(state, 2, 6, 10, 14);
            quarterRound(state, 3, 7, 11, 15);
            quarterRound(state, 0, 5, 10, 15);
            quarterRound(state, 1, 6, 11, 12);
            quarterRound(state, 2, 7, 8, 13);
            quarterRound(state, 3, 4, 9, 14);
        }
    }

    // Little-endian words to bytes.
    public static byte[] toByteArray(final int[] input) {
        ByteBuffer buf =
                ByteBuffer.allocate(input.length * 4)
                        .order(ByteOrder.LITTLE_ENDIAN);
        buf.asIntBuffer().put(input);
        return buf.array();
    }

    // Bytes to little-endian words; the length must be a multiple of 4.
    public static int[] toIntArray(final byte[] input) {
        // 16 bytes give 4 words; 15 bytes throw.
        if (input.length % 4 != 0) {
            throw new IllegalArgumentException("invalid input length");
        }
        ByteBuffer buf = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer ints = buf.asIntBuffer();
        int[] result = new int[ints.remaining()];
        ints.get(result);
        return result;
    }
}
