/*
 * Computes an MD5 hash incrementally and returns it as 32 uppercase hex characters. Callers feed
 * data through update, which buffers bytes until a 64-byte block is complete and passes each full
 * block to transform, which mixes it into the four-word state. digestHex appends the 0x80 padding
 * and the little-endian bit length through update itself, so it changes the state; calling it
 * again pads a second time.
 */
package zenbelia.filetransfer;

public class Md5Digest
{
   /**
    * Four chaining words; every transform adds its result into them, and digestHex emits them low
    * byte first.
    */
   int[] state = new int[4];
   /**
    * Total message length in bits, kept as a 64-bit count with the low word in [0] and the high
    * word in [1].
    */
   int[] bitCount = new int[2];
   /**
    * Partial block carried between update calls; its fill level is (bitCount[0] >>> 3) & 0x3F, so
    * no separate counter is kept.
    */
   byte[] buffer = new byte[64];

   public Md5Digest()
   {
      // initialize the state
	   state[0] = (int) 0x67452301L;
	   state[1] = (int) 0xEFCDAB89L;
	   state[2] = (int) 0x98BADCFEL;
	   state[3] = (int) 0x10325476L;

		// set bit count to 0
		bitCount[0] = 0;
		bitCount[1] = 0;
   }

   // rotates x left by numBits and adds y
   private int rotateLeftAdd(int x, int y, int numBits)
   {
      // Uses >>> so wrapped bits are not sign-filled; e.g. x = 0x80000000 with numBits 1 gives 1
      // before y is added.
      return ((x << numBits) | (x >>> (32 - numBits))) + y;
   }

   // processes one 64-byte block starting at offset
   private void transform(byte[] block, int offset)
   {
      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];

      int[] x = new int[16];

      // Packs each four bytes low byte first into one word: bytes 01 02 03 04 become 0x04030201.
      // Needs 64 readable bytes from offset.
      for(int i = 0, x_i = 0; i < 64; i += 4, x_i++)
          x[x_i] = (block[i+0+offset] & 0xff) |
                   (block[i+1+offset] & 0xff)<<8 |
                   (block[i+2+offset] & 0xff)<<16 |
                   (block[i+3+offset] & 0xff)<<24;

      // Round one; each step feeds on the word the previous step just updated, so the sixteen
      // lines must keep this order.
      a = rotateLeftAdd(a + ((b & c) | (~b & d)) + x[ 0] - 0x28955B88, b, 7);
      d = rotateLeftAdd(d + ((a & b) | (~a & c)) + x[ 1] - 0x173848AA, a, 12);
      c = rotateLeftAdd(c + ((d & a) | (~d & b)) + x[ 2] + 0x242070DB, d, 17);
      b = rotateLeftAdd(b + ((c & d) | (~c & a)) + x[ 3] - 0x3E423112, c, 22);
      a = rotateLeftAdd(a + ((b & c) | (~b & d)) + x[ 4] - 0x0A83F051, b, 7);
      d = rotateLeftAdd(d + ((a & b) | (~a & c)) + x[ 5] + 0x4787C62A, a, 12);
      c = rotateLeftAdd(c + ((d & a) | (~d & b)) + x[ 6] - 0x57CFB9ED, d, 17);
      b = rotateLeftAdd(b + ((c & d) | (~c & a)) + x[ 7] - 0x02B96AFF, c, 22);
      a = rotateLeftAdd(a + ((b & c) | (~b & d)) + x[ 8] + 0x698098D8, b, 7);
      d = rotateLeftAdd(d + ((a & b) | (~a & c)) + x[ 9] - 0x74BB0851, a, 12);
      c = rotateLeftAdd(c + ((d & a) | (~d & b)) + x[10] - 0x0000A44F, d, 17);
      b = rotateLeftAdd(b + ((c & d) | (~c & a)) + x[11] - 0x76A32842, c, 22);
      a = rotateLeftAdd(a + ((b & c) | (~b & d)) + x[12] + 0x6B901122, b, 7);
      d = rotateLeftAdd(d + ((a & b) | (~a & c)) + x[13] - 0x02678E6D, a, 12);
      c = rotateLeftAdd(c + ((d & a) | (~d & b)) + x[14] - 0x5986BC72, d, 17);
      b = rotateLeftAdd(b + ((c & d) | (~c & a)) + x[15] + 0x49B40821, c, 22);

      // Round two takes message words stepping by 5 mod 16, starting at 1.
      a = rotateLeftAdd(a + ((b & d) | (c & ~d)) + x[ 1] - 0x09E1DA9E, b, 5);
      d = rotateLeftAdd(d + ((a & c) | (b & ~c)) + x[ 6] - 0x3FBF4CC0, a, 9);
      c = rotateLeftAdd(c + ((d & b) | (a & ~b)) + x[11] + 0x265E5A51, d, 14);
      b = rotateLeftAdd(b + ((c & a) | (d & ~a)) + x[ 0] - 0x16493856, c, 20);
      a = rotateLeftAdd(a + ((b & d) | (c & ~d)) + x[ 5] - 0x29D0EFA3, b, 5);
      d = rotateLeftAdd(d + ((a & c) | (b & ~c)) + x[10] + 0x02441453, a, 9);
      c = rotateLeftAdd(c + ((d & b) | (a & ~b)) + x[15] - 0x275E197F, d, 14);
      b = rotateLeftAdd(b + ((c & a) | (d & ~a)) + x[ 4] - 0x182C0438, c, 20);
      a = rotateLeftAdd(a + ((b & d) | (c & ~d)) + x[ 9] + 0x21E1CDE6, b, 5);
      d = rotateLeftAdd(d + ((a & c) | (b & ~c)) + x[14] - 0x3CC8F82A, a, 9);
      c = rotateLeftAdd(c + ((d & b) | (a & ~b)) + x[ 3] - 0x0B2AF279, d, 14);
      b = rotateLeftAdd(b + ((c & a) | (d & ~a)) + x[ 8] + 0x455A14ED, c, 20);
      a = rotateLeftAdd(a + ((b & d) | (c & ~d)) + x[13] - 0x561C16FB, b, 5);
      d = rotateLeftAdd(d + ((a & c) | (b & ~c)) + x[ 2] - 0x03105C08, a, 9);
      c = rotateLeftAdd(c + ((d & b) | (a & ~b)) + x[ 7] + 0x676F02D9, d, 14);
      b = rotateLeftAdd(b + ((c & a) | (d & ~a)) + x[12] - 0x72D5B376, c, 20);

      // Round three takes message words stepping by 3 mod 16, starting at 5.
      a = rotateLeftAdd(a + (b ^ c ^ d) + x[ 5] - 0x0005C6BE, b, 4);
      d = rotateLeftAdd(d + (a ^ b ^ c) + x[ 8] - 0x788E097F, a, 11);
      c = rotateLeftAdd(c + (d ^ a ^ b) + x[11] + 0x6D9D6122, d, 16);
      b = rotateLeftAdd(b + (c ^ d ^ a) + x[14] - 0x021AC7F4, c, 23);
      a = rotateLeftAdd(a + (b ^ c ^ d) + x[ 1] - 0x5B4115BC, b, 4);
      d = rotateLeftAdd(d + (a ^ b ^ c) + x[ 4] + 0x4BDECFA9, a, 11);
      c = rotateLeftAdd(c + (d ^ a ^ b) + x[ 7] - 0x0944B4A0, d, 16);
      b = rotateLeftAdd(b + (c ^ d ^ a) + x[10] - 0x41404390, c, 23);
      a = rotateLeftAdd(a + (b ^ c ^ d) + x[13] + 0x289B7EC6, b, 4);
      d = rotateLeftAdd(d + (a ^ b ^ c) + x[ 0] - 0x155ED806, a, 11);
      c = rotateLeftAdd(c + (d ^ a ^ b) + x[ 3] - 0x2B10CF7B, d, 16);
      b = rotateLeftAdd(b + (c ^ d ^ a) + x[ 6] + 0x04881D05, c, 23);
      a = rotateLeftAdd(a + (b ^ c ^ d) + x[ 9] - 0x262B2FC7, b, 4);
      d = rotateLeftAdd(d + (a ^ b ^ c) + x[12] - 0x1924661B, a, 11);
      c = rotateLeftAdd(c + (d ^ a ^ b) + x[15] + 0x1FA27CF8, d, 16);
      b = rotateLeftAdd(b + (c ^ d ^ a) + x[ 2] - 0x3B53A99B, c, 23);

      // Round four takes message words stepping by 7 mod 16, starting at 0.
      a = rotateLeftAdd(a + (c ^ (b | ~d)) + x[ 0] - 0x0BD6DDBC, b, 6);
      d = rotateLeftAdd(d + (b ^ (a | ~c)) + x[ 7] + 0x432AFF97, a, 10);
      c = rotateLeftAdd(c + (a ^ (d | ~b)) + x[14] - 0x546BDC59, d, 15);
      b = rotateLeftAdd(b + (d ^ (c | ~a)) + x[ 5] - 0x036C5FC7, c, 21);
      a = rotateLeftAdd(a + (c ^ (b | ~d)) + x[12] + 0x655B59C3, b, 6);
      d = rotateLeftAdd(d + (b ^ (a | ~c)) + x[ 3] - 0x70F3336E, a, 10);
      c = rotateLeftAdd(c + (a ^ (d | ~b)) + x[10] - 0x00100B83, d, 15);
      b = rotateLeftAdd(b + (d ^ (c | ~a)) + x[ 1] - 0x7A7BA22F, c, 21);
      a = rotateLeftAdd(a + (c ^ (b | ~d)) + x[ 8] + 0x6FA87E4F, b, 6);
      d = rotateLeftAdd(d + (b ^ (a | ~c)) + x[15] - 0x01D31920, a, 10);
      c = rotateLeftAdd(c + (a ^ (d | ~b)) + x[ 6] - 0x5CFEBCEC, d, 15);
      b = rotateLeftAdd(b + (d ^ (c | ~a)) + x[13] + 0x4E0811A1, c, 21);
      a = rotateLeftAdd(a + (c ^ (b | ~d)) + x[ 4] - 0x08AC817E, b, 6);
      d = rotateLeftAdd(d + (b ^ (a | ~c)) + x[11] - 0x42C50DCB, a, 10);
      c = rotateLeftAdd(c + (a ^ (d | ~b)) + x[2]  + 0x2AD7D2BB, d, 15);
      b = rotateLeftAdd(b + (d ^ (c | ~a)) + x[9]  - 0x14792C6F, c, 21);

      // Adding the working words into the state, rather than replacing it, chains this block onto
      // everything hashed before it.
      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
   }

   public void update(byte[] block, int bytesToCalc)
   {
      // Clamps the count so reading never runs past block; data is always taken from index 0.
      if(bytesToCalc > block.length)
         bytesToCalc = block.length;

      // Bytes already waiting in buffer, read before the bit count grows.
      int oldByteCount = (bitCount[0] >>> 3) & 0x3F;

      if(((bitCount[0] += bytesToCalc<<3) & 0xFFFFFFFFL) < ((bytesToCalc<<3) & 0xFFFFFFFFL))
         bitCount[1]++;

      // The high word also receives the bits shifted out of bytesToCalc << 3, which are
      // bytesToCalc >>> 29.
      bitCount[1] += bytesToCalc>>>29;

      // Bytes needed to complete the buffered block. With 20 buffered and 100 arriving, 44 fill
      // the buffer and transform runs. The loop then starts at 44, but 44 + 63 < 100 fails, so 56
      // bytes are left to buffer.
      int blockSize = 64 - oldByteCount;
      int i = 0;

      if(bytesToCalc >= blockSize)
      {
         for(int j = 0; j < blockSize; j++)
            buffer[j + oldByteCount] = block[j];

         transform(buffer, 0);

         // Further complete 64-byte blocks are hashed directly from the caller's array without
         // copying.
         for(i = blockSize; i+63 < bytesToCalc; i+=64)
            transform(block, i);

         // The buffer has been consumed, so leftover bytes go to its start.
         oldByteCount = 0;
      }

      // Stores the tail for the next call; if the first branch was skipped, i is 0 and the bytes
      // append after those already buffered.
      if(i < bytesToCalc)
      {
         for(int j = i; j < bytesToCalc; j++)
            buffer[oldByteCount + j-i] = block[j];
      }
   }

   private byte[] intArrayToBytes(int[] x)
   {
      // Writes each int low byte first, the order used both for the length field and the final
      // digest.
      byte[] result = new byte[x.length * 4];

      for (int i = 0, x_i = 0; i < x.length * 4; i += 4, x_i++)
      {
          result[i+0] = (byte) x[x_i];
          result[i+1] = (byte) (x[x_i] >>> 8);
          result[i+2] = (byte) (x[x_i] >>> 16);
          result[i+3] = (byte) (x[x_i] >>> 24);
      }
      return result;
   }

   public String digestHex()
   {
	   // Captures the length before padding, because the update calls below increase bitCount.
	   byte []tempBitCount = intArrayToBytes(bitCount);

		int index = (int) ((bitCount[0] >>> 3) & 0x3f);
		// Pads to 56 mod 64 so the 8-byte length ends the block exactly; e.g. index 60 gives 60
		// bytes, reaching 120, which is 56 in the next block.
		int paddingSize = (index < 56) ? (56 - index) : (120 - index);

		byte []padding = new byte[64];

		// the first byte is 0x80 the remaining are 0x00
		padding[0] = (byte) 0x80;
		for(int i = 1; i < 64; i++)
			padding[i] = 0;

		update(padding, paddingSize);
		// The length completes the final block, so transform has run and the buffer is empty when
		// the state is read.
		update(tempBitCount, 8);

		byte []result = intArrayToBytes(state);

		StringBuffer sb = new StringBuffer(result.length << 1);

		for(int i = 0; i < result.length; i++)
		{
			// Long.toString drops leading zeros, so values under 16 get an explicit 0 to keep two
			// characters per byte.
			if((result[i] & 0xFF) < 16)
				sb.append("0");

			sb.append(Long.toString(result[i] & 0xFF, 16));
		}

		return sb.toString().toUpperCase();
   }
}
