/*
 * An OutputStream that sends an HTTP POST body through native WinInet calls. The constructor opens
 * the session, connection and request handles in that order, throwing with the last Windows error
 * if any fails. It applies the optional timeout to each handle and adds multipart Content-type and
 * Content-length headers. Callers may add more headers, then must call sendRequest before writing
 * the body and endRequest after it. closeHandles releases all three handles. The request handle
 * can be given to HttpResponseStream to read the reply.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class HttpPostStream extends OutputStream{
    
    /**
     * Native handle values. The constructor treats anything below 1 as a failed open.
     */
    public int requestHandle;
    public int connectHandle;
    public int sessionHandle;
    
    private static native int InternetOpen(String user_agent, int access_type, String proxy_info, String silent_proxy, int flags);
    private static native int InternetConnect(int origin, String host, int port, String user, String password, int service, int flags, int trash);
    private static native int HttpOpenRequest(int connect_handle, String verb, String path, String version, String referrer, String accepttypes, int flags, int trash);
    private static native boolean HttpAddRequestHeaders(int request_handle, String headers, int header_length, int flags);
    private static native boolean HttpSendRequestEx(int request_handle, String headers, Object void_val, int flags, int trash);
	private static native boolean HttpSendRequest(int request_handle, String headers, int header_length, byte[] r, int optlen);
    private static native boolean InternetWriteFile(int handle, byte[] bytes, int num, int[] howMany);
    private static native boolean HttpEndRequest(int request_handle, Object void_val, int flags, int trash);
    private static native int InternetCloseHandle(int in_handle);
    private static native int InternetSetOption(int h, int opt, int[] val, int len);
	public static native int GetLastError();

    public HttpPostStream(URL url, String user_agent, String boundary, long content_length, int timeout_val, boolean resolve_redirects)throws Exception{
        int service_type = 3;
        int port = url.getPort();
        // With no explicit port in the URL, https uses 443 and any other protocol uses 80.
        if(port == -1){
            if(url.getProtocol().equals("https")){
                port = 443;
            }
            else{
                port = 80;
            }
        }
	
        sessionHandle = InternetOpen(user_agent, 0, null, null, 0);
        if(sessionHandle < 1)
            throw fail();
		// A timeout of -1 leaves the library defaults. Any other value is passed in a one-element
		// int array, with its 4-byte length, to two options on each handle.
		if(timeout_val != -1){
			int temp_val[] = new int[1];
			temp_val[0] = timeout_val;
			InternetSetOption(sessionHandle, 5, temp_val, 4);
			InternetSetOption(sessionHandle, 6, temp_val, 4);
		}
        connectHandle = InternetConnect(sessionHandle, url.getHost(), port, null, null, service_type, 0, 0);
        if(connectHandle < 1)
            throw fail();
		if(timeout_val != -1){
			int temp_val[] = new int[1];
			temp_val[0] = timeout_val;
			InternetSetOption(connectHandle, 5, temp_val, 4);
			InternetSetOption(connectHandle, 6, temp_val, 4);
		}
        String verb = "POST";
        int flags = 0x84400000;
        // https requests add one extra bit to the base request flags.
        if(url.getProtocol().equals("https")){
            flags |= 0x00800000;
        }
        requestHandle = HttpOpenRequest(connectHandle, verb, url.getFile(), null, null, null, flags, 0);
        if(requestHandle < 1)
            throw fail();
		if(timeout_val != -1){
			int temp_val[] = new int[1];
			temp_val[0] = timeout_val;
			InternetSetOption(requestHandle, 5, temp_val, 4);
			InternetSetOption(requestHandle, 6, temp_val, 4);
		}

		// Send a throwaway request first and drain its response
		if(resolve_redirects){
	        // A second request handle on the same connection is sent with no body. Its response is
	        // read in 16 KB chunks until read returns -1, before the real request is started.
	        int redirectionHandle = HttpOpenRequest(connectHandle, verb, url.getFile(), null, null, null, flags, 0);
			HttpSendRequest(redirectionHandle, null, 0, null, 0);
	    	HttpResponseStream response = new HttpResponseStream(redirectionHandle);
		    byte[] b = new byte[16384];
			int num = response.read(b, 0, 16384);
		    while(num > 0){
				num = response.read(b, 0, 16384);
			}
			InternetCloseHandle(redirectionHandle);
		}

        // Each header is a CRLF-terminated line. content_length is sent as given, so it must equal
        // the total bytes later written.
        String headers = "";
        headers += "Content-type: multipart/form-data; boundary=" + boundary + "\r\n";
        headers += "Content-length: " + content_length + "\r\n";
        if(!HttpAddRequestHeaders(requestHandle, headers, headers.length(), 0x20000000))
            throw fail();
    }
    
    public void addHeaders(String headers)throws Exception{
        if(!HttpAddRequestHeaders(requestHandle, headers, headers.length(), 0x20000000))
            throw (new Exception("WinInet error: " + GetLastError()));
    }

    public void sendRequest()throws Exception{
        // Starts the request without inline body data, after which write streams the body in
        // pieces.
        if(!HttpSendRequestEx(requestHandle, null, null, 8, 0))
            throw (new Exception("WinInet error: " + GetLastError()));
    }
    
    public void write(int b)throws IOException{
        byte[] bytes = new byte[1];
        bytes[0] = (byte)b;
        write(bytes);
    }
    
    public void write(byte[] b)throws IOException{
        write(b, 0, b.length);
    }

    public void write(byte[] bytes, int start, int length)throws IOException{
        int[] howMany = new int[1];
        // The slice from start to start+length is copied into a new array, because the native call
        // reads from the array's beginning.
        byte[] toWrite = new byte[length];
        for(int i = start; i < (start + length); i++){
            toWrite[i - start] = bytes[i];
        }
        // The native write is repeated with the bytes not yet taken until the counts it reports
        // add up to length. A false return becomes an IOException carrying the Windows error code.
        while(true){
            if(!InternetWriteFile(requestHandle, toWrite, length, howMany))
                throw (new IOException("WinInet error " + GetLastError() + " while sending."));
            length -= howMany[0];
            if(length <= 0) break;
            System.arraycopy(toWrite, howMany[0], toWrite, 0, length);
        }
    }
    
    public void endRequest()throws IOException{
        // A false return becomes an IOException carrying the Windows error code, as in write.
        if(!HttpEndRequest(requestHandle, null, 0, 0))
            throw (new IOException("WinInet error " + GetLastError() + " while sending."));
    }
    
    public int getRequestHandle(){
        return requestHandle;
    }
    
    // Reads the error code before closeHandles can change it, then releases what the constructor
    // opened.
    private Exception fail(){
        int error = GetLastError();
        closeHandles();
        return new Exception("WinInet error: " + error);
    }

    public void closeHandles(){
        // Handles are closed innermost first: request, then connection, then session.
        InternetCloseHandle(requestHandle);
        InternetCloseHandle(connectHandle);
        InternetCloseHandle(sessionHandle);
    }
    
}
