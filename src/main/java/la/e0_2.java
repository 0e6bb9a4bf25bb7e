package la;

import java.security.InvalidKeyException;

public class e0_2 extends f0_2 {
    public e0_2(final byte[] key, int counter) throws InvalidKeyException {
        super(key, counter);
    }

    @Override
    public int[] b(final int[] nonceWords, int counter) {
        // g() / 4 is 3, so the nonce must be exactly three words (12 bytes).
        if (nonceWords.length != g() / 4) {
            throw new IllegalArgumentException(
                    String.format(
                            "ChaCha20 uses 96-bit nonces, but got a %d-bit nonce",
                            nonceWords.length * 32));
        }

        // Layout: words 0-11 from c0_2.e, word 12 the counter, words 13-15 the nonce.
        int[] state = new int[16];

        // the first four words are constants
        c0_2.e(state, a);

        // counter
        state[12] = counter;

        // the next three words are the nonce
        System.arraycopy(
                nonceWords,
                0,
                state,
                13,
                nonceWords.length);

        return state;
    }

    @Override
    public int g() {
        return 12; // 96/8
    }
}
