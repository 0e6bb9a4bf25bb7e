package la;

import java.security.InvalidKeyException;

public class ChaCha20 extends ChaCha20Base {
    public ChaCha20(final byte[] key, int counter) throws InvalidKeyException {
        super(key, counter);
    }

    @Override
    public int[] createInitialState(final int[] nonceWords, int counter) {
        // nonceSizeInBytes() / 4 is 3, so the nonce must be exactly three words (12 bytes).
        if (nonceWords.length != nonceSizeInBytes() / 4) {
            throw new IllegalArgumentException(
                    String.format(
                            "ChaCha20 uses 96-bit nonces, but got a %d-bit nonce",
                            nonceWords.length * 32));
        }

        // Layout: words 0-11 from ChaCha20Util.setSigmaAndKey, word 12 the counter, words 13-15
        // the nonce.
        int[] state = new int[ChaCha20Util.BLOCK_SIZE_IN_INTS];

        // the first four words are constants
        ChaCha20Util.setSigmaAndKey(state, key);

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
    public int nonceSizeInBytes() {
        return 12; // 96/8
    }
}
