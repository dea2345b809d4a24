/*
 * Sends an HTTP or HTTPS GET through native WinInet calls and exposes the response body as an
 * InputStream. The constructor opens a session, a connection and a request in that order, each
 * using the previous handle. It then sets optional timeouts, adds a Cookie header and sends the
 * request, throwing with the native error code on any failure. The read methods pull bytes from
 * the request handle, and close releases the three handles in reverse order of creation.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Similar to <tt>java.net.URL#openStream()</tt>, but uses the Microsoft
 * WinInet library through native calls.
 *
 */

public class WinInetInputStream2 extends InputStream
{
    /**
     * Native handles held as int; the constructor treats any value below 1 as failure, and close
     * passes all three back to the native layer.
     */
    public int sessionHandle, connectHandle, requestHandle;

    /**
     * Construct an object through which the object at the specified URL may be
     * read through its <tt>read()</tt> method.
     *
     * This works with any URL to which a web browser can go, including
     * HTTPS.  It supports GET only.
     *
     * @param url the URL of the object to retrieve.
     * @param defaultUserAgent <tt>User-Agent</tt> value to use, or
     *        <tt>null</tt> to use default.
     * @param cookie the value of the Cookie: header to send.
     * @param timeout timeout for sending and receiving data. Specify -1
     *        to indicate infinity
     */
    public WinInetInputStream2
    (
        URL url, String defaultUserAgent, String cookie, int timeout
    )
    throws Exception
    {
        String host = url.getHost(),file = url.getFile(),tmp;
        int port = url.getPort();

        // URL.getPort gives -1 when no port is written, so https maps to 443 and every other
        // protocol, including http, maps to 80.
        if (port == -1) 
        {
            String prot = url.getProtocol();
            if (prot.equals("https")) port = 443;
            else port = 80;
        }

        // open a WinInet session
        sessionHandle = InternetOpen(defaultUserAgent,0,null,null,0);

        // If the session handle is not valid, there's an error.
        if (sessionHandle < 1)
            throw new Exception("WinInet error: "+GetLastError());

        try
        {

        // create a connection to the server (we know it's HTTP)
        // Parameters:
        //  sessionHandle = session to use to connect
        //  server name,
        //  port number,
        //  user name or null,
        //  password or null,
        //  service (3 = HTTP),
        //  options (none),
        //  context (ignored)
        connectHandle = 
            InternetConnect
            (
                sessionHandle, host, port, null, null, 3, 0, 0
            );
        // If the connection handle is not valid, there's an error.
        if (connectHandle < 1)
            throw new Exception("WinInet error: "+GetLastError());
    

        // open the request for GET, retrieving the named object,
        // no version number (HTTP/1.0), no referrer, no accept types,
        // reload from the server without caching, keep the connection,
        // secure transfer for https (0x00800000);
        // certificate errors are not ignored
        requestHandle = 
            HttpOpenRequest
            (
                connectHandle, "GET",file,null,null,null,
                url.getProtocol().equals("https")
                    ? (-2076180480 | 0x00800000) : -2076180480,0
            );
        if (requestHandle < 1)
            throw new Exception("WinInet error: "+GetLastError());
    
        // ask for timeouts if desired
        if (timeout != -1)
        {
            // The timeout goes in as a one-element int array with size 4, the byte length of one
            // int.
            int[] data = new int[1];
            data[0] = timeout;
            InternetSetOption(requestHandle,5,data,4);
                // INTERNET_OPTION_SEND_TIMEOUT
            InternetSetOption(requestHandle,6,data,4);
                // INTERNET_OPTION_RECEIVE_TIMEOUT
        }
    
        // prepare header
        tmp = "Cookie: " + cookie + "\r\n";

        // add the cookie header to the request
        if (!HttpAddRequestHeaders(requestHandle,tmp,tmp.length(), 
            0x20000000))
            throw new Exception("WinInet error: "+GetLastError());
                
        // Sends no further headers and no body, since this is a GET; after it succeeds the
        // response can be read.
        if (!HttpSendRequest(requestHandle,null,0,null,0))
            throw new Exception("WinInet error: "+GetLastError());
        }
        catch (Exception e)
        {
            close();
            throw e;
        }

    }

    
    /**
     * Reads one byte through read(byte[]) and masks it to 0–255, so a data byte of 0xff returns
     * 255 instead of the end-of-stream value -1.
     */
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int result = read(b);
        if (result < 1) return -1;
        return b[0] & 0xff;
    }
    public int read(byte[] b) throws IOException
    {
        return read(b,0,b.length);
    }
    /**
     * With off 0, reads straight into b; otherwise it reads into a temporary buffer and copies len
     * bytes into b starting at off. A read of zero bytes returns -1, which is how the end of the
     * response shows up to callers.
     */
    public int read(byte[] b,int off, int len) throws IOException
    {
        int[] bytesRead = new int[1];

        if (off != 0)
        {
            byte[] b2 = new byte[len];
            if (!InternetReadFile(requestHandle,b2,len,bytesRead))
                throw(new IOException("WinInet error "+GetLastError()+
                    " while receiving."));

            for (int i = off; i < len + off; i++)
                b[i] = b2[i - off];
        }
        else
            if (!InternetReadFile(requestHandle,b,len,bytesRead))
                throw(new IOException("WinInet error "+GetLastError()+
                    " while receiving."));
        if (bytesRead[0] < 1) return -1;
        return bytesRead[0];
    }

    /**
     * Frees the handles in reverse order of creation: the request first, then the connection, then
     * the session.
     */
    public void close()
    {
        InternetCloseHandle(requestHandle);
        InternetCloseHandle(connectHandle);
        InternetCloseHandle(sessionHandle);
    }





    /**
     * Native bindings named after the WinInet functions. Handles are returned as int, and failures
     * are reported through GetLastError.
     */
    private static native int InternetOpen(String agent,int accessType,
        String proxyName,String proxyBypass, int flags);

    private static native int InternetConnect
    (
        int sessionHandle,
        String serverName,
        int serverPort,
        String userName,
        String password,
        int service,
        int flags,
        int context
    );

    private static native int HttpOpenRequest
    (
        int connectHandle,
        String verb,
        String objectName,
        String version,
        String referrer,
        String acceptTypes,
        int flags, int context
    ) ;

    private static native int InternetSetOption
    (
        int handle, int option, int[] buffer, int size
    );

    private static native boolean HttpAddRequestHeaders
    (
        int requestHandle, String headers, int headersLength, int modifiers
    );

    private static native boolean HttpSendRequest
    (
        int requestHandle,
        String headers,
        int headersLength,
        byte[] optional,
        int optionalLength
    );

    private static native boolean InternetReadFile
    (
        int requestHandle, byte[] buf, int len, int[] bytesRead
    );

    private static native int InternetCloseHandle(int handle);

    public static native int GetLastError();

};
