/*
 * Adapts a native read over an integer request handle to the InputStream contract. The single-byte
 * and whole-array reads both funnel into the three-argument read. That read calls InternetReadFile
 * once and maps a zero-byte result to end of stream.
 */
package zenbelia.filetransfer;

import java.io.InputStream;

// java.io.InputStream implementation reading from a WinINet request handle
public class InternetInputStream extends InputStream
{

   // HINTERNET returned from Wininet layer
   public int handle;

   /**
    * Callers pass a one-element array and read the number of bytes received from bytesRead[0]; the
    * boolean result is ignored here.
    */
   static private native boolean InternetReadFile( int hRequest, byte[] buffer, int bytesToRead, int[] bytesRead );


   public InternetInputStream( int nHandle )
   {
      handle = nHandle;
   }

   public int read()
   {
      byte[] buffer = new byte[1];

      if ( read( buffer ) < 1 )
         return -1;

      // Masking turns a signed byte such as -1 into 255, so only end of stream produces -1.
      return buffer[0] & 0xff;
   }

   public int read( byte[] buffer )
   {
      return read( buffer, 0, buffer.length);
   }

   public int read( byte[] buffer, int offset, int bytesToRead )
   {
      int bytesRead[] = new int[1];

      // Execute a skip if needed
      if ( offset != 0 )
      {
         byte[] skipBuffer = new byte[offset];
         InternetReadFile( handle, skipBuffer, offset, bytesRead );
      }

      // Perform a read into callers buffer
      bytesRead[0] = 0;
      InternetReadFile( handle, buffer, bytesToRead, bytesRead );

      // A count of zero becomes -1, the InputStream end-of-stream value.
      if ( bytesRead[0] < 1 )
         return -1;

      return bytesRead[0];
   }

}
