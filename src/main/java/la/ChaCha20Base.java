package la;

import java.security.InvalidKeyException;

/**
 * Base of the ChaCha20 block state builders: holds a 32-byte key as little-endian words.
 */
public abstract class ChaCha20Base {
    /** The key as eight little-endian words. */
    public final int[] key;

    public ChaCha20Base(final byte[] key, int counter) throws InvalidKeyException {
        if (key.length != ChaCha20Util.KEY_SIZE_IN_BYTES) {
            throw new InvalidKeyException("The key length in bytes must be 32.");
        }
        this.key = ChaCha20Util.toIntArray(key);
    }

    /** The initial 16-word state for the nonce words and a block counter. */
    public abstract int[] createInitialState(int[] nonce, int counter);

    /** The nonce length in bytes. */
    public abstract int nonceSizeInBytes();
}
