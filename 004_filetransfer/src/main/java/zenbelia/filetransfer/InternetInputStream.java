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
    * Callers pass a one-element array and read the number of bytes received from bytesRead[0]; a
    * false result is reported as a failure.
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

      // Use a temporary buffer if the data must land at an offset
      byte[] target = buffer;
      if ( offset != 0 )
      {
         target = new byte[bytesToRead];
      }

      // Perform a read into callers buffer
      bytesRead[0] = 0;
      if ( !InternetReadFile( handle, target, bytesToRead, bytesRead ) )
         throw new RuntimeException( "InternetReadFile failed" );

      // A count of zero becomes -1, the InputStream end-of-stream value.
      if ( bytesRead[0] < 1 )
         return -1;

      if ( target != buffer )
         System.arraycopy( target, 0, buffer, offset, bytesRead[0] );

      return bytesRead[0];
   }

}
