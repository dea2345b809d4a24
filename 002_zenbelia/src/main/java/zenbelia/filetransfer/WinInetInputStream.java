/*
 * Reads an HTTP response body from a WinInet request handle opened elsewhere, as
 * HttpPostOutputStream does for the response it discards. Every read overload funnels into the
 * three-argument form, which issues one native read and reports zero bytes as end of stream.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class WinInetInputStream extends InputStream {

    public int handle;
    
    public WinInetInputStream(int handle) {
        this.handle = handle;
    }
    
    private static native boolean InternetReadFile( int requestHandle, byte[] buffer, int bytesToRead, int[] bytesRead);
    
    public int read() {
        byte[] buf = new byte[1];
        if (read(buf) < 1) {
            return -1;
        } else {
            // Masking turns a signed byte such as -1 into 255, so a data byte can't be mistaken
            // for the -1 end marker.
            return buf[0] & 0xff;
        }
    }
    
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }
    
    public int read(byte[] buffer, int offset, int length) {
        int[] bytesRead = new int[1];

        // A non-zero offset reads into a scratch array whose data is then copied to that index.
        byte[] target = buffer;
        if (!(offset==0)) {
            target = new byte[length];
        }

        bytesRead[0] = 0;
        if (!InternetReadFile(handle, target, length, bytesRead)) {
            throw new UncheckedIOException(new IOException("InternetReadFile failed"));
        }
        
        if (bytesRead[0] < 1) {
            return -1;
        } else {
            if (target != buffer) {
                System.arraycopy(target, 0, buffer, offset, bytesRead[0]);
            }
            return bytesRead[0];
        }
    }

}
