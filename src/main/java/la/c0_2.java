package la;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public final class c0_2 {
    /**
     * Four constant words, taken little-endian from the 16 bytes.
     */
    public static final int[] e = h(new byte[]{101, 120, 112, 97, 110, 100, 32, 51, 50, 45, 98, 121, 116, 101, 32, 107});
    public static final int b = 8;
    public static final int a = 16;
    public static final int d = 32;
    public static final int c = 64;

    // Derives a 32-byte subkey from a 32-byte key and a 16-byte nonce.
    public static byte[] a(final byte[] key, final byte[] nonce) {
        // A 32-byte key gives 8 words and a 16-byte nonce 4; shorter inputs make e or b throw.
        int[] keyWords = h(key);
        int[] nonceWords = h(nonce);

        int[] subkey = b(keyWords, nonceWords);

        return g(subkey);
    }

    // Runs the rounds over constants, key and nonce and returns words 0-3 and 12-15.
    public static int[] b(final int[] key, final int[] nonce) {
        int[] state = new int[16];
        e(state, key);

        // Words 12-15 hold the whole nonce; there is no counter word here.
        state[12] = nonce[0];
        state[13] = nonce[1];
        state[14] = nonce[2];
        state[15] = nonce[3];

        f(state);

        // Words 12-15 move next to 0-3 so the first eight words are the output; no input words are
        // added back after the rounds.
        state[4] = state[12];
        state[5] = state[13];
        state[6] = state[14];
        state[7] = state[15];

        return Arrays.copyOf(state, 8);
    }

    // Quarter round on the state words at the given indices.
    public static void c(int[] state, int a, int b, int c, int d) {
        state[a] += state[b];
        state[d] = d(state[d] ^ state[a], 16);
        state[c] += state[d];
        state[b] = d(state[b] ^ state[c], 12);
        state[a] += state[b];
        state[d] = d(state[d] ^ state[a], 8);
        state[c] += state[d];
        state[b] = d(state[b] ^ state[c], 7);
    }

    // Rotates value left by count bits.
    public static int d(int value, int count) {
        // Java uses only the low five bits of a shift count, so -count shifts by 32 - count.
        // Example: d(0x80000001, 1) = 0x00000003.
        return value << count | value >>> -count;
    }

    // Writes the constant words followed by eight key words.
    public static void e(int[] state, final int[] key) {
        // Words 0-3 become the constants and 4-11 the key; the key must hold at least 8 words.
        System.arraycopy(
                e,
                0,
                state,
                0,
                e.length);
        System.arraycopy(
                key,
                0,
                state,
                e.length,
                8);
    }

    // Ten double rounds: four column rounds, then four diagonal rounds.
    public static void f(final int[] state) {
        // Ten iterations give 20 rounds.
        for (int i = 0; i < 10; ++i) {
            c(state, 0, 4, 8, 12);
            c(state, 1, 5, 9, 13);
            c(state, 2, 6, 10, 14);
            c(state, 3, 7, 11, 15);
            c(state, 0, 5, 10, 15);
            c(state, 1, 6, 11, 12);
            c(state, 2, 7, 8, 13);
            c(state, 3, 4, 9, 14);
        }
    }

    // Little-endian words to bytes.
    public static byte[] g(final int[] input) {
        ByteBuffer buf =
                ByteBuffer.allocate(input.length * 4)
                        .order(ByteOrder.LITTLE_ENDIAN);
        buf.asIntBuffer().put(input);
        return buf.array();
    }

    // Bytes to little-endian words; the length must be a multiple of 4.
    public static int[] h(final byte[] input) {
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
