/*
 * An InputStream that reads an HTTP response body from a WinInet request handle through a native
 * call. Every read ends in read(byte[],int,int), which returns -1 when the call reports no bytes
 * and throws IOException when the call fails.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponseStream extends InputStream{
    
    private static native boolean InternetReadFile(int handle, byte[] b, int numbytes, int[] numread);
    public int handle;
    
    public HttpResponseStream(int in_handle){
        handle = in_handle;
    }
    
    public int read() throws IOException{
        byte[] a = new byte[1];
        int numBytesRead = this.read(a);
        // Masking with 0xff yields 0 to 255, so a data byte never equals the -1 end marker.
        if(numBytesRead < 1)
            return -1;
        else
            return a[0] & 0xff;
    }

    public int read(byte[] b) throws IOException{
        return this.read(b, 0, b.length);
    }
    
    // With a non-zero offset the data is read into a scratch buffer and copied to b[off]
    public int read(byte[] b, int off, int len) throws IOException{
        int[] numWritten = new int[1];
		byte[] target = b;
		if(off != 0){
			target = new byte[len];
		}
        numWritten[0] = 0;
        if(!InternetReadFile(handle, target, len, numWritten)){
            throw new IOException("InternetReadFile failed");
        }
        if(numWritten[0] < 1){
            return -1;
        }
		if(off != 0){
			System.arraycopy(target, 0, b, off, numWritten[0]);
		}
        return numWritten[0];
    }
    
}
