/*
 * Sends a multipart HTTP POST body through native WinInet calls, which the Java side reaches only
 * through integer handles. The constructor opens a session, then a connection and then a request,
 * each from the one before. It applies an optional send and receive timeout to each handle and
 * attaches content-type and content-length headers. A caller then runs sendRequest, writes exactly
 * the declared number of body bytes, calls endRequest, and finally calls closeHandles to release
 * all three handles. Native failures surface as exceptions that carry the GetLastError code.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class HttpPostOutputStream extends OutputStream {
  
    /**
     * Request handle from HttpOpenRequest; writes, header additions, sendRequest and endRequest
     * all act on it.
     */
    public int requestHandle;
    public int connectHandle;
    /**
     * Outermost handle. connectHandle is opened from it and requestHandle from connectHandle.
     */
    public int sessionHandle;
    
    /**
     * Handle-returning calls signal failure with a value below 1 and the boolean calls with false;
     * the cause is then read with GetLastError.
     */
    private static native int InternetOpen(String userAgent, int accessType, String proxyName, String proxyBypass, int flags);
    private static native int InternetConnect( int sessionHandle, String serverName, int serverPort, String userName, String password, int service, int flags, int context);
    private static native int HttpOpenRequest( int connectHandle, String verb, String objectName, String version, String referrer, String acceptTypes, int flags, int context );
    private static native boolean HttpAddRequestHeaders( int requestHandle, String headers, int headersLength, int addFlags );
    private static native boolean HttpSendRequestEx( int requestHandle, String headers, Object buffersIn, int flags, int context );
    private static native boolean HttpSendRequest( int requestHandle, String headers, int headersLength, byte[] optional, int optionalLength );
    private static native int InternetSetOption( int handle, int option, int[] buffer, int bufferLength );
    private static native boolean InternetWriteFile( int requestHandle, byte[] buffer, int bytesToWrite, int[] bytesWritten );
    private static native boolean HttpEndRequest(int requestHandle, Object buffersOut, int flags, int context);
    private static native int InternetCloseHandle(int handle);
    public static native int GetLastError();

    // The url, user agent, and content length are all required at initialization.
    public HttpPostOutputStream(URL url, String userAgent, String boundary, long contentLength, int timeout, boolean discardResponse) throws Exception {
        int internetFlags = 0;
    
        final int INTERNET_OPTION_SEND_TIMEOUT = 5;
        int tcpPort = url.getPort();
        
        if ( tcpPort == -1 ) {
            if ( url.getProtocol().equals("https") ) {
                tcpPort = 443;
            } else {
                tcpPort = 80;
            }
        }

        sessionHandle = InternetOpen( userAgent, 0, null, null, 0 );
        if (sessionHandle < 1) {
            throw new Exception("WinInet error: " + GetLastError());
        }

        // A timeout of -1 keeps WinInet's defaults. Any other value goes in a one-element int
        // array of 4 bytes, used as both the send and the receive timeout.
        if (timeout != -1) {
          int[] buffer = new int[1];
          buffer[0] = timeout;

          InternetSetOption( sessionHandle, INTERNET_OPTION_SEND_TIMEOUT, buffer, 4 );
          InternetSetOption( sessionHandle, 6, buffer, 4 );      // receive timeout
        }
        
        connectHandle = InternetConnect( sessionHandle, url.getHost(), tcpPort, null, null, 3, 0, 0 );
        if (connectHandle < 1) {
          int error = GetLastError();
          InternetCloseHandle(sessionHandle);
          throw new Exception("WinInet error: " + error);
        }

        // Repeated on the connection handle so it carries the same limits as the session.
        if (timeout != -1) {
          int[] buffer = new int[1];
          buffer[0] = timeout;

          InternetSetOption( connectHandle, INTERNET_OPTION_SEND_TIMEOUT, buffer, 4 );
          InternetSetOption( connectHandle, 6, buffer, 4 );      // receive timeout
        }

        // Reload, no cache write, keep connection; SSL for https.
        internetFlags = 0x84400000;
        if (url.getProtocol().equals("https")) {
            internetFlags |= 0x00800000;  // INTERNET_FLAG_SECURE;  
        }
        // url.getFile() returns the path plus any query, so "/up?id=7" goes into the request line
        // unchanged.
        requestHandle = HttpOpenRequest( connectHandle, "POST", url.getFile(), null, null, null, internetFlags, 0 );

        if (requestHandle < 1) {
          int error = GetLastError();
          InternetCloseHandle(connectHandle);
          InternetCloseHandle(sessionHandle);
          throw new Exception("WinInet error: " + error);
        }

        if (timeout != -1) {
          int[] buffer = new int[1];
          buffer[0] = timeout;
          InternetSetOption( requestHandle, INTERNET_OPTION_SEND_TIMEOUT, buffer, 4 );
          InternetSetOption( requestHandle, 6, buffer, 4 );      // receive timeout
        }

        // The throwaway request carries no body. Its response is read in 16384-byte chunks until a
        // read returns no bytes, all before the real request sends anything.
        if (discardResponse) {
          // Send an empty POST first and drain its response.
          int tmpRequestHandle = HttpOpenRequest( connectHandle, "POST", url.getFile(), null, null, null, internetFlags, 0 );
          HttpSendRequest(tmpRequestHandle, null, 0, null, 0);

          // Read the response
          WinInetInputStream in = new WinInetInputStream(tmpRequestHandle);
          byte[] discard = new byte[16384];
          int bytesRead = in.read(discard, 0, 16384);
          while (bytesRead > 0) {
            bytesRead = in.read(discard, 0, 16384);
          }
          InternetCloseHandle(tmpRequestHandle);
        }
        
        String hdrs = "";
        final int HTTP_ADDREQ_FLAG_ADD = 0x20000000;
        // Header lines end in CRLF. With boundary "XYZ" and length 1024, the block reads
        // "Content-type: multipart/form-data; boundary=XYZ\r\nContent-length: 1024\r\n".
        hdrs = hdrs + "Content-type: multipart/form-data; boundary=" + boundary + "\r\n";
        hdrs = hdrs + "Content-length: " + contentLength + "\r\n";

        // The length passed is hdrs.length(), a count of chars.
        if (! HttpAddRequestHeaders( requestHandle, hdrs, hdrs.length(), HTTP_ADDREQ_FLAG_ADD )) {
          int error = GetLastError();
          closeHandles();
          throw new Exception("WinInet error: " + error);
        }
    }
    
    
    /**
     * Starts the request with HSR_INITIATE and no body, so the body can follow through write.
     * Every header must therefore be added before this call.
     */
    public void sendRequest() throws Exception {
        final int HSR_INITIATE = 8;
        if (! HttpSendRequestEx( requestHandle, null, null, HSR_INITIATE, 0 )) {
            throw new Exception("WinInet error: " + GetLastError());
        }
    }
    
    /**
     * Only the low 8 bits of x are sent, as a one-byte native write; 0x141 sends 0x41.
     */
    public void write( int x ) throws IOException {
        byte[] b = new byte[1];
        b[0] = (byte)x;
        write( b );
    }
    
    public void write( byte[] b ) throws IOException {
        write( b, 0, b.length );
    }

    /**
     * Copies b[offset..offset+len) into a new array so the native call always starts at index 0;
     * with offset 5 and len 3, b[5..7] become toSend[0..2]. A false return raises IOException with
     * the WinInet error code.
     */
    public void write( byte[] b, int offset, int len ) throws IOException {
        byte[] toSend = new byte[len];
        int[] sent = new int[1];
        
        for ( int i=offset; i<offset+len; i++ ) {
            toSend[i-offset] = b[i];
        }

        do {
            if (! InternetWriteFile( requestHandle, toSend, len, sent )) {
                throw new IOException("WinInet error " + GetLastError() + " while sending.");
            }
            len -= sent[0];
            if (len > 0) {
                toSend = Arrays.copyOfRange(toSend, sent[0], toSend.length);
            }
        } while (len > 0 );
    }
    
    /**
     * Completes the request begun by sendRequest, after the last body write.
     */
    public void endRequest() throws IOException {
        if (! HttpEndRequest(requestHandle, null, 0, 0)) {
            throw new IOException("WinInet error " + GetLastError() + " while sending.");
        }
    }
    
    /**
     * Extra headers must be CRLF-terminated lines like the constructor's, and they must be added
     * before sendRequest.
     */
    public void addRequestHeaders(String headers) throws Exception {
        final int HTTP_ADDREQ_FLAG_ADD = 0x20000000;

        if (! HttpAddRequestHeaders( requestHandle, headers, headers.length(), HTTP_ADDREQ_FLAG_ADD )) {
            throw new Exception("WinInet error: " + GetLastError());
        }
    }
    
    /**
     * Closes the handles innermost first: request, then connection, then session.
     */
    public void closeHandles() {
        InternetCloseHandle(requestHandle);
        InternetCloseHandle(connectHandle);
        InternetCloseHandle(sessionHandle);
    }
    
    public int getRequestHandle() {
        return requestHandle;
    }

}
