/*
 * Computes MD5 incrementally. update appends bytes, keeping a partial block in buffer and running
 * transform on each full 64-byte block, while count tracks the total length in bits as a 64-bit
 * value split over two ints. digestHex pads the message, appends the length and prints the four
 * state words as 32 hex digits. transform and wordsToBytes both use little-endian word order.
 * digestHex alters state and count, so call it once, after the last update.
 */
package zenbelia.filetransfer;

/** MD5 implementation that returns the digest as an upper-case hex string. */

public class Md5Digest {
    /**
     * Chaining words a, b, c and d, carried from block to block; each transform adds into them.
     */
    int[] state = new int[4];
    /**
     * Bit length with the low word first. (count[0] >>> 3) & 0x3f also gives the byte position
     * inside the current block.
     */
    int[] count = new int[2];
    /**
     * Holds the bytes of an unfinished block until 64 have been gathered.
     */
    byte[] buffer = new byte[64];
    
    public Md5Digest() {
        // Fixed starting values; nothing resets them, so each message needs a new instance.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count[0] = 0;
        count[1] = 0;
    }

    /**
     * Splits each int into four bytes, lowest first; 0x12345678 becomes 78 56 34 12.
     */
    private byte[] wordsToBytes(int[] arr) {
        byte[] out = new byte[arr.length * 4];
        int a = 0;
        for (int z=0; z<arr.length * 4; z+=4) {
            out[z] = (byte) arr[a];
            out[z+1] = (byte) (arr[a] >>> 8);
            out[z+2] = (byte) (arr[a] >>> 16);
            out[z+3] = (byte) (arr[a] >>> 24);
            a++;
        }
        return out;
    } 

    public String digestHex() {
        // The length is captured before padding, because the update calls below advance count and
        // would otherwise count the padding too.
        byte[] bits = wordsToBytes(count);
        byte[] padding;
        int index = (count[0] >>> 3) & 0x3f;
        // Pads the block to byte 56, leaving room for the 8 length bytes. With 10 bytes buffered
        // the padding is 46, but 60 buffered bytes need 60 of padding and spill into a second
        // block (60 + 60 + 8 = 128).
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        padding = new byte[64];
        // The padding is one 1 bit followed by zeros; only the first padLen bytes are used.
        padding[0] = (byte) 0x80;
        
        for (int z=1; z<64; z++) padding[z] = 0;
        
        update(padding, padLen);
        update(bits, 8);

        byte[] bytes = wordsToBytes(state);
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        
        for (int z=0; z<bytes.length; z++) {
            // Bytes below 0x10 get a leading zero so each prints as two digits; 0x0a becomes "0A".
            if ((bytes[z] & 0xff) < 0x10) {
                sb.append("0");
            }
            sb.append(Long.toString(bytes[z] & 0xff, 16));
        }
        
        return sb.toString().toUpperCase();
    }

    /**
     * Hashes at most input.length bytes, always starting at input[0]; there is no offset argument.
     */
    public void update(byte[] input, int inputLen) {
        int i, index, partLen;
        if (inputLen > input.length) inputLen = input.length;
        index = (count[0] >>> 3) & 0x3f;
        
        // Adds the new bits to the low word and carries one into count[1] when the sum wraps below
        // the amount added. The next line adds inputLen >>> 29, the bits that the shift by 3
        // pushed out.
        if ((count[0] += (inputLen << 3)) + Integer.MIN_VALUE < (inputLen << 3) + Integer.MIN_VALUE) count[1]++;
        count[1] += (inputLen >>> 29);
        
        partLen = 64 - index;
        
        // With 60 bytes buffered and 10 new ones, partLen is 4. So input[0..3] complete the block,
        // no full 64-byte run remains, and input[4..9] go into buffer[0..5].
        if (inputLen >= partLen) {
            for (int z=0; z<partLen; z++) {
                buffer[z+index] = input[z];
            }

            transform(buffer, 0);
        
            // Whole blocks are hashed straight from input, without copying through buffer.
            for (i=partLen; i+63<inputLen; i+=64) {
                transform(input, i);
            }
            index = 0;
        } else i = 0;
        
        if (i < inputLen) {
            int start=i;
            for (int j=i; j<inputLen; j++) {
                buffer[index + j-start] = input[j];
            }
        }
    }

    /**
     * Rotates num left by bits and then adds add; every step of transform uses it.
     */
    private int rotateAdd(int num, int add, int bits) {
        int div32 = 32 - bits;
        int rotated = ((num << bits) | (num >>> div32)) + add;
        return rotated;
    }
    
    private void transform(byte buf[], int buffOffset) {
        int a, b, c, d;

        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        
        /* decode the 64-byte block into 16 little-endian ints */
        int[] x = new int[16];
        int j = 0, z = 0;
                
        for (z=0; z<64; z+=4) {
            // Builds each word from four bytes, least significant first, reading from buf at
            // buffOffset.
            x[j] = (buf[z+buffOffset] & 0xff) |
                (buf[z+1+buffOffset] & 0xff) << 8 |
                (buf[z+2+buffOffset] & 0xff) << 16 |
                (buf[z+3+buffOffset] & 0xff) << 24;
            j++;
        }
            
        /* the 64 MD5 steps, four rounds of sixteen */
        
        // f function/index
        a = rotateAdd(a + (((b) & (c)) | ((~b) & (d))) + x[0] - 680876936, b, 7);
        d = rotateAdd(d + (((a) & (b)) | ((~a) & (c))) + x[1] - 389564586, a, 12);
        c = rotateAdd(c + (((d) & (a)) | ((~d) & (b))) + x[2] + 606105819, d, 17);
        b = rotateAdd(b + (((c) & (d)) | ((~c) & (a))) + x[3] - 1044525330, c, 22);
        a = rotateAdd(a + (((b) & (c)) | ((~b) & (d))) + x[4] - 176418897, b, 7);
        d = rotateAdd(d + (((a) & (b)) | ((~a) & (c))) + x[5] + 1200080426, a, 12);
        c = rotateAdd(c + (((d) & (a)) | ((~d) & (b))) + x[6] - 1473231341, d, 17);
        b = rotateAdd(b + (((c) & (d)) | ((~c) & (a))) + x[7] - 45705983, c, 22);
        a = rotateAdd(a + (((b) & (c)) | ((~b) & (d))) + x[8] + 1770035416, b, 7);
        d = rotateAdd(d + (((a) & (b)) | ((~a) & (c))) + x[9] - 1958414417, a, 12);
        c = rotateAdd(c + (((d) & (a)) | ((~d) & (b))) + x[10] - 42063, d, 17);
        b = rotateAdd(b + (((c) & (d)) | ((~c) & (a))) + x[11] - 1990404162, c, 22);
        a = rotateAdd(a + (((b) & (c)) | ((~b) & (d))) + x[12] + 1804603682, b, 7);
        d = rotateAdd(d + (((a) & (b)) | ((~a) & (c))) + x[13] - 40341101, a, 12);
        c = rotateAdd(c + (((d) & (a)) | ((~d) & (b))) + x[14] - 1502002290, d, 17);
        b = rotateAdd(b + (((c) & (d)) | ((~c) & (a))) + x[15] + 1236535329, c, 22);
            
        // g function/index
        a = rotateAdd(a + (((b) & (d)) | ((c) & (~d))) + x[1] - 165796510, b, 5);
        d = rotateAdd(d + (((a) & (c)) | ((b) & (~c))) + x[6] - 1069501632, a, 9);
        c = rotateAdd(c + (((d) & (b)) | ((a) & (~b))) + x[11] + 643717713, d, 14);
        b = rotateAdd(b + (((c) & (a)) | ((d) & (~a))) + x[0] - 373897302, c, 20);
        a = rotateAdd(a + (((b) & (d)) | ((c) & (~d))) + x[5] - 701558691, b, 5);
        d = rotateAdd(d + (((a) & (c)) | ((b) & (~c))) + x[10] + 38016083, a, 9);
        c = rotateAdd(c + (((d) & (b)) | ((a) & (~b))) + x[15] - 660478335, d, 14);
        b = rotateAdd(b + (((c) & (a)) | ((d) & (~a))) + x[4] - 405537848, c, 20);
        a = rotateAdd(a + (((b) & (d)) | ((c) & (~d))) + x[9] + 568446438, b, 5);
        d = rotateAdd(d + (((a) & (c)) | ((b) & (~c))) + x[14] - 1019803690, a, 9);
        c = rotateAdd(c + (((d) & (b)) | ((a) & (~b))) + x[3] - 187363961, d, 14);
        b = rotateAdd(b + (((c) & (a)) | ((d) & (~a))) + x[8] + 1163531501, c, 20);
        a = rotateAdd(a + (((b) & (d)) | ((c) & (~d))) + x[13] - 1444681467, b, 5);
        d = rotateAdd(d + (((a) & (c)) | ((b) & (~c))) + x[2] - 51403784, a, 9);
        c = rotateAdd(c + (((d) & (b)) | ((a) & (~b))) + x[7] + 1735328473, d, 14);
        b = rotateAdd(b + (((c) & (a)) | ((d) & (~a))) + x[12] - 1926607734, c, 20);
            
        // h function/index
        a = rotateAdd(a + ((b^c^d)) + x[5] - 378558, b, 4);
        d = rotateAdd(d + ((a^b^c)) + x[8] - 2022574463, a, 11);
        c = rotateAdd(c + ((d^a^b)) + x[11] + 1839030562, d, 16);
        b = rotateAdd(b + ((c^d^a)) + x[14] - 35309556, c, 23);
        a = rotateAdd(a + ((b^c^d)) + x[1] - 1530992060, b, 4);
        d = rotateAdd(d + ((a^b^c)) + x[4] + 1272893353, a, 11);
        c = rotateAdd(c + ((d^a^b)) + x[7] - 155497632, d, 16);
        b = rotateAdd(b + ((c^d^a)) + x[10] - 1094730640, c, 23);
        a = rotateAdd(a + ((b^c^d)) + x[13] + 681279174, b, 4);
        d = rotateAdd(d + ((a^b^c)) + x[0] - 358537222, a, 11);
        c = rotateAdd(c + ((d^a^b)) + x[3] - 722521979, d, 16);
        b = rotateAdd(b + ((c^d^a)) + x[6] + 76029189, c, 23);
        a = rotateAdd(a + ((b^c^d)) + x[9] - 640364487, b, 4);
        d = rotateAdd(d + ((a^b^c)) + x[12] - 421815835, a, 11);
        c = rotateAdd(c + ((d^a^b)) + x[15] + 530742520, d, 16);
        b = rotateAdd(b + ((c^d^a)) + x[2] - 995338651, c, 23);
            
        // I Function/index
        a = rotateAdd(a + ((c^(b|~d))) + x[0] - 198630844, b, 6);
        d = rotateAdd(d + ((b^(a|~c))) + x[7] + 1126891415, a, 10);
        c = rotateAdd(c + ((a^(d|~b))) + x[14] - 1416354905, d, 15);
        b = rotateAdd(b + ((d^(c|~a))) + x[5] - 57434055, c, 21);
        a = rotateAdd(a + ((c^(b|~d))) + x[12] + 1700485571, b, 6);
        d = rotateAdd(d + ((b^(a|~c))) + x[3] - 1894986606, a, 10);
        c = rotateAdd(c + ((a^(d|~b))) + x[10] - 1051523, d, 15);
        b = rotateAdd(b + ((d^(c|~a))) + x[1] - 2054922799, c, 21);
        a = rotateAdd(a + ((c^(b|~d))) + x[8] + 1873313359, b, 6);
        d = rotateAdd(d + ((b^(a|~c))) + x[15] - 30611744, a, 10);
        c = rotateAdd(c + ((a^(d|~b))) + x[6] - 1560198380, d, 15);
        b = rotateAdd(b + ((d^(c|~a))) + x[13] + 1309151649, c, 21);
        a = rotateAdd(a + ((c^(b|~d))) + x[4] - 145523070, b, 6);
        d = rotateAdd(d + ((b^(a|~c))) + x[11] - 1120210379, a, 10);
        c = rotateAdd(c + ((a^(d|~b))) + x[2] + 718787259, d, 15);
        b = rotateAdd(b + ((d^(c|~a))) + x[9] - 343485551, c, 21);
            
        // Adds the block's result into the running state, so each block depends on every block
        // before it.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
   }
}
