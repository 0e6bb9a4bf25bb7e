package la;

import java.security.InvalidKeyException;

/**
 * Base of the ChaCha20 block state builders: holds a 32-byte key as little-endian words.
 */
public abstract class f0_2 {
    /** The key as eight little-endian words. */
    public final int[] a;

    public f0_2(final byte[] key, int counter) throws InvalidKeyException {
        if (key.length != c0_2.d) {
            throw new InvalidKeyException("The key length in bytes must be 32.");
        }
        this.a = c0_2.h(key);
    }

    /** The initial 16-word state for the nonce words and a block counter. */
    public abstract int[] b(int[] nonce, int counter);

    /** The nonce length in bytes. */
    public abstract int g();
}
