/*
 * Twofish block encryption for FileUploader. The cipher itself is BouncyCastle's TwofishEngine; a
 * key object made by makeKey is an engine set up to encrypt with that key.
 */
package zenbelia.util;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class TwofishCipher {
    public static Object makeKey(byte[] key) {
        TwofishEngine engine = new TwofishEngine();
        engine.init(true, new KeyParameter(key));
        return engine;
    }

    /** Encrypts the 16 bytes at offset and returns the 16 bytes of ciphertext. */
    public static byte[] encryptBlock(byte[] in, int offset, Object key) {
        byte[] out = new byte[16];
        ((TwofishEngine) key).processBlock(in, offset, out, 0);
        return out;
    }
}
