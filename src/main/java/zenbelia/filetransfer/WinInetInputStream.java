/*
 * Reads the body of an HTTP or HTTPS GET response through native WinInet calls, exposed as an
 * InputStream. The constructor opens a session, a connection and a request in that order, applies
 * optional timeouts, adds a cookie header and sends the request, throwing with the native
 * last-error code if any step fails. The three handles stay in public fields, the read methods
 * pull bytes from the request handle, and close releases the handles from the innermost outward.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WinInetInputStream extends InputStream {
	/**
	 * Handles returned by the native calls; the constructor treats any value below 1 as a failure.
	 */
	public int requestHandle;
	public int connectHandle;
	public int sessionHandle;

	private native static int InternetOpen(	String agent, int accessType,
											String proxyName,
											String proxyBypass, int flags);
	private native static int InternetConnect(
											int sessionHandle, String serverName,
											int serverPort, String username,
											String password, int service,
											int flags, int context);
	private native static int HttpOpenRequest(
											int connectHandle, String verb,
											String url, String version,
											String referrer, String acceptTypes,
											int internetFlags, int context);
	private native static boolean HttpAddRequestHeaders(
											int requestHandle, String headers,
											int headersLength, int modifiers);
	private native static boolean HttpSendRequest(
											int requestHandle, String headers,
											int headersLength, byte[] optional,
											int optionalLength);
	private native static boolean InternetReadFile(
											int requestHandle,
											byte[] destination, int bytesToRead,
											int []bytesRead);
	private native static int InternetCloseHandle(
											int handle);
	private native static int InternetSetOption(int requestHandle, int option, int[] buffer,
											int bufferLength);
	/**
	 * Public so that callers can get the native error code after a failed call.
	 */
	public native static int GetLastError();

	/**
	 *  Create an input stream linked to an open conversation for the
	 *  specified URL.  Handles both HTTP and HTTPS.
	 *
	 *  @param  url  The URL to retrieve from.
	 *  @param  agentString  The agent string to send along with request.
	 *  @param  cookie  The cookie value to send along with request.
	 *  @param  timeout  The timeout value to use for the WinInet session.
	 *		If this is -1, use the default system value.
	 */
	public WinInetInputStream(	URL url, String agentString, String cookie,
								int timeout) throws Exception {

		String serverName = url.getHost();
		// getFile gives the path plus any query string, which is sent as the request target.
		String requestString = url.getFile();

		int port = url.getPort();
		// With no port in the URL, "https" uses 443 and every other protocol uses 80.
		if (port == -1) {
			if (url.getProtocol().equals("https"))
				port = 443;
			else
				port = 80;
		}

		//  Open an internet session.
		//  The agentString is the value to be used in the HTTP header
		//    "user-agent" field.
		//  INTERNET_OPEN_TYPE_PRECONFIG = 0 means use IE/system default or
		//    direct connection if none is found.
		sessionHandle =
		  InternetOpen(agentString, 0, null, null, 0);
	
		//  Make sure we now have a handle to our WinInet session.
		if (sessionHandle < 1)
			throw new Exception("WinInet error: " + GetLastError());

		//  Now get a handle to a connection with the server.
		//  Set service to INTERNET_SERVICE_HTTP=3 to use the HTTP or HTTPS
		//    service.
		connectHandle =
		  InternetConnect(sessionHandle, serverName, port,
		  null, null, 3, 0, 0);

		if (connectHandle < 1) {
			int error = GetLastError();
			close();
			throw new Exception("WinInet error: " + error);
		}

		//  Send request for the file.
		//  Skip parameters other than verb and url for no referrer; no 
		//    version number or accept types.
		//  Flags: reload from server, do not cache the response, keep the
		//    connection alive, and use a secure connection for https.
		requestHandle = HttpOpenRequest(connectHandle, "GET",
		  requestString, null, null, null,
		  url.getProtocol().equals("https") ? 0x84C00000 : 0x84400000, 0);

		if (requestHandle < 1) {
			int error = GetLastError();
			close();
			throw new Exception("WinInet error: " + error);
		}
	
		//  Set wininet option to use the desired timeout value in the API.
		//    Keep the system default if -1 was passed in.
		if (timeout != -1) {
			// A one-element int array passes the timeout by reference with a length of 4, the size
			// of an int; the same value serves as both the send and the receive timeout.
			int[] wininetTimeout = new int[1];
			wininetTimeout[0] = timeout;
			InternetSetOption(requestHandle,
			  5,	// Set send timeout in ms
			  wininetTimeout,
			  4);
			InternetSetOption(requestHandle,
			  6,	// Set receive timeout in ms
			  wininetTimeout,
			  4);
		}

		//  Add a header for the appropriate cookie.
		String cookieString = "Cookie: " + cookie + "\r\n";
		// The header ends with CRLF, and its character count is passed as the header length.
		if (!HttpAddRequestHeaders(requestHandle, cookieString,
		  cookieString.length(), 0x20000000)) {
			int error = GetLastError();
			close();
			throw new Exception("WinInet error: " + error);
		}
	
		//  And send the request.
		if (!HttpSendRequest(requestHandle, null, 0, null, 0)) {
			int error = GetLastError();
			close();
			throw new Exception("WinInet error: " + error);
		}

		//  And we're ready to start reading.
	}

	/**
	 *  Get the next byte from the internet input stream.
	 */
	public int read() throws IOException {
		// Reads through the array method; a result below 1 becomes -1, otherwise the byte is
		// masked to 0..255, so byte -1 is returned as 255.
		byte oneByte[] = new byte[1];
		int result = read(oneByte);
		if (result < 1)
			return -1;
		return oneByte[0] & 0xff;
	}

	/**
	 *  Get some more bytes from the internet into the specified target
	 *  array.
	 */
	public int read(byte[] target) throws IOException {
		// Fills from index 0 for the whole array length.
		return read(target, 0, target.length);
	}

	/**
	 *  Get some more bytes from the internet into the specified target
	 *  array, positioned at the specified offset, for the specified
	 *  length.
	 */
	public int read(byte[] target, int offset, int len)
	  throws IOException {
		// A one-element array lets the native call report how many bytes arrived.
		int bytesRead[] = new int[1];

		//  Read into a scratch buffer and copy to the right offset.
		if (offset != 0) {
			// With a non-zero offset the data goes into a temporary buffer of len bytes and is
			// then the bytes that arrived are copied to target[offset] onwards.
			byte[] shifted = new byte[len];
			if (!InternetReadFile(requestHandle, shifted, len, bytesRead))
				throw new IOException("WinInet error "
				  + GetLastError() + " while receiving.");
			for (int moveIndex = offset; moveIndex < (bytesRead[0] + offset);
			  moveIndex++) {
				target[moveIndex] = shifted[moveIndex - offset];
			}
		} else {
			if (!InternetReadFile(requestHandle, target, len, bytesRead))
				throw new IOException("WinInet error "
				  + GetLastError() + " while receiving.");
		}
		// Zero bytes read is reported as -1, the InputStream signal for end of stream.
		if (bytesRead[0] < 1)
			return -1;
		return bytesRead[0]; 
	}

	/**
	 * Handles are closed request first, then connection, then session, the reverse of the order in
	 * which they were opened.
	 */
	public void close() {	
		//  Close open handles.
		InternetCloseHandle(requestHandle);
		InternetCloseHandle(connectHandle);
		InternetCloseHandle(sessionHandle);
	}

}
