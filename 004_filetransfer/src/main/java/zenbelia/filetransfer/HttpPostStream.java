/*
 * Streams a multipart/form-data POST body through the native WinInet functions declared here,
 * presenting the request as an OutputStream. The constructor opens a session, a connection and a
 * request handle in that order, throwing with the WinInet error code if any of them fails, and
 * adds the content-type and content-length headers. Callers may then add more headers, call
 * sendRequest, write the body, call endRequest and finally closeHandles. The three handles are
 * public fields shared by every method.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class HttpPostStream extends OutputStream
{

    private static native int InternetOpen(String s, int i, String s1, String s2, int j);

    private static native int InternetConnect(int i, String s, int j, String s1, String s2, int k,
            int l, int i1);

    private static native int HttpOpenRequest(int i, String s, String s1, String s2, String s3, String s4,
            int j, int k);

    private static native boolean HttpAddRequestHeaders(int i, String s, int j, int k);

    private static native boolean HttpSendRequestEx(int i, String s, Object o, int j, int k);

    private static native boolean HttpSendRequest(int i, String s, int j, byte data[], int k);

    private static native boolean InternetWriteFile(int i, byte data[], int j, int written[]);

    private static native boolean HttpEndRequest(int i, Object o, int j, int k);

    private static native int InternetCloseHandle(int i);

    private static native int InternetSetOption(int i, int j, int value[], int k);

    public static native int GetLastError();

    /**
     * A port of -1 means the URL has none, so https gets 443 and anything else gets 80. A timeout
     * of -1 leaves WinInet's timeouts unchanged; any other value is applied to each of the three
     * handles. contentLength is sent as the Content-length header, so the bytes written later
     * should total exactly that.
     */
    public HttpPostStream(URL url, String agent, String boundary, long contentLength, int timeout, boolean warmUp)
        throws Exception
    {
        int port = url.getPort();
        if(port == -1)
            if(url.getProtocol().equals("https"))
                port = 443;
            else
                port = 80;
        sessionHandle = InternetOpen(agent, 0, null, null, 0);
        // A handle below 1 counts as failure, and GetLastError is read right away, before any
        // other native call.
        if(sessionHandle < 1)
            throw new Exception("WinInet error: " + GetLastError());
        // Options 5 and 6 are the send and receive timeouts
        if(timeout != -1)
        {
            int sessionTimeout[] = new int[1];
            sessionTimeout[0] = timeout;
            InternetSetOption(sessionHandle, 5, sessionTimeout, 4);
            InternetSetOption(sessionHandle, 6, sessionTimeout, 4);
        }
        // Service 3 is HTTP
        connectHandle = InternetConnect(sessionHandle, url.getHost(), port, null, null, 3, 0, 0);
        if(connectHandle < 1)
            throw fail();
        if(timeout != -1)
        {
            int connectTimeout[] = new int[1];
            connectTimeout[0] = timeout;
            InternetSetOption(connectHandle, 5, connectTimeout, 4);
            InternetSetOption(connectHandle, 6, connectTimeout, 4);
        }
        // Reload, no cache write and keep connection; 0x800000 adds the secure flag for https
        int flags = -2076180480;
        // url.getFile() supplies the path and query string of the request.
        requestHandle = HttpOpenRequest(connectHandle, "POST", url.getFile(), null, null, null, flags | (url.getProtocol().equals("https") ? 0x800000 : 0), 0);
        if(requestHandle < 1)
            throw fail();
        if(timeout != -1)
        {
            int requestTimeout[] = new int[1];
            requestTimeout[0] = timeout;
            InternetSetOption(requestHandle, 5, requestTimeout, 4);
            InternetSetOption(requestHandle, 6, requestTimeout, 4);
        }
        // Send an empty POST first and drain its response
        if(warmUp)
        {
            // The warm-up request reuses the same connection handle and is sent with no headers or
            // body; its response is then read in 16384-byte chunks until read returns zero or
            // less.
            int warmUpHandle = HttpOpenRequest(connectHandle, "POST", url.getFile(), null, null, null, flags | (url.getProtocol().equals("https") ? 0x800000 : 0), 0);
            HttpSendRequest(warmUpHandle, null, 0, null, 0);
            InternetInputStream internetinputstream = new InternetInputStream(warmUpHandle);
            byte buffer[] = new byte[16384];
            int read = 0;
            for(read = internetinputstream.read(buffer, 0, 16384); read > 0; read = internetinputstream.read(buffer, 0, 16384));
        }
        // The boundary given here must be the one that separates the parts written to the body
        // later.
        String headers = "";
        headers = headers + "Content-type: multipart/form-data; boundary=" + boundary + "\r\n";
        headers = headers + "Content-length: " + contentLength + "\r\n";
        // 0x20000000 adds the headers to the request
        if(!HttpAddRequestHeaders(requestHandle, headers, headers.length(), 0x20000000))
            throw fail();
    }

    private Exception fail()
    {
        int error = GetLastError();
        closeHandles();
        return new Exception("WinInet error: " + error);
    }

    /**
     * headers should be a CRLF-terminated block like the one the constructor builds, added before
     * sendRequest so it goes out with the request.
     */
    public void addHeaders(String headers)
        throws Exception
    {
        if(!HttpAddRequestHeaders(requestHandle, headers, headers.length(), 0x20000000))
            throw new Exception("WinInet error: " + GetLastError());
    }

    /**
     * Starts the request so body bytes can follow through write; call it only after all headers
     * have been added.
     */
    public void sendRequest()
        throws Exception
    {
        if(!HttpSendRequestEx(requestHandle, null, null, 8, 0))
            throw new Exception("WinInet error: " + GetLastError());
    }

    /**
     * Only the low 8 bits of i are sent, as OutputStream requires.
     */
    public void write(int i)
        throws IOException
    {
        byte single[] = new byte[1];
        single[0] = (byte)i;
        write(single);
    }

    public void write(byte data[])
        throws IOException
    {
        write(data, 0, data.length);
    }

    /**
     * Copies the slice into a new array of exactly length bytes, so the native call always starts
     * at index 0; a length of zero or less writes nothing.
     */
    public void write(byte data[], int offset, int length)
        throws IOException
    {
        if(length <= 0)
            return;
        int written[] = new int[1];
        byte chunk[] = new byte[length];
        for(int k = offset; k < offset + length; k++)
            chunk[k - offset] = data[k];

        // Repeats InternetWriteFile, subtracting the count it reports as written, until length
        // reaches zero; a false return raises IOException with the WinInet error code.
        do
        {
            if(!InternetWriteFile(requestHandle, chunk, length, written))
                throw new IOException("WinInet error " + GetLastError() + " while sending.");
            length -= written[0];
            if(length > 0)
                chunk = Arrays.copyOfRange(chunk, written[0], written[0] + length);
        } while(length > 0);
    }

    /**
     * Completes the request once the whole body has been written; a false return raises
     * IOException with the WinInet error code.
     */
    public void endRequest() throws IOException
    {
        if(!HttpEndRequest(requestHandle, null, 0, 0))
            throw new IOException("WinInet error " + GetLastError() + " while sending.");
    }

    public int getRequestHandle()
    {
        return requestHandle;
    }

    /**
     * Closes the request, then the connection, then the session, so each handle is closed before
     * the handle it was opened from.
     */
    public void closeHandles()
    {
        InternetCloseHandle(requestHandle);
        InternetCloseHandle(connectHandle);
        InternetCloseHandle(sessionHandle);
    }

    public int requestHandle;
    public int connectHandle;
    public int sessionHandle;
}
