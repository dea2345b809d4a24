/*
 * Opens a GET request through the native WinInet functions and exposes the response body as an
 * InputStream. The constructor builds a chain of handles in a fixed order: a session, a connection
 * on that session, and a request on that connection. It then optionally sets timeouts, attaches a
 * Cookie header and sends the request. The read methods then pull body bytes from the request
 * handle, and close releases the three handles in reverse order.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WinInetInputStream extends InputStream {
 /**
  * Native handles for the session, connection and request; each counts as valid only once the
  * constructor has received a value of 1 or more for it, and close releases all three.
  */
 public int sessionHandle;
 public int connectHandle;
 public int requestHandle;

 /**
  * Handles travel as plain ints and a returned handle below 1 means failure; the constructor then
  * reads GetLastError and puts that code into its exception message.
  */
 private static native int InternetOpen(String agent, int accessType,
                                        String proxyName, String proxyBypass,
                                        int flags);
 private static native int InternetConnect(int sessionHandle, String server,
                                           int port, String username,
                                           String password, int service,
                                           int flags, int context);
 private static native int HttpOpenRequest(int connectHandle, String verb,
                                           String objectName, String version,
                                           String referrer, String acceptTypes,
                                           int flags, int context);
 private static native boolean HttpAddRequestHeaders(int requestHandle,
                                                     String headers,
                                                     int headersLength,
                                                     int modifiers);
 private static native boolean HttpSendRequest(int requestHandle,
                                               String headers,
                                               int headersLength,
                                               byte[] optional,
                                               int optionalLength);
 /**
  * bytesRead is a one-element out-parameter that receives the count the native call actually read.
  */
 private static native boolean InternetReadFile(int requestHandle, byte[] data,
                                                int bytesToRead,
                                                int[] bytesRead);
 private static native int InternetCloseHandle(int handle);
 private static native int InternetSetOption(int requestHandle, int option,
                                             int[] optionBuffer,
                                             int optionBufferLength);
 public static native int GetLastError();

 public WinInetInputStream(URL url, String userAgent, String cookie,
                           int receiveTimeout) throws Exception {
  String host = url.getHost();
  String urlFile = url.getFile();
  int port = url.getPort();
  if(port == -1) {
   String protocol = url.getProtocol();
   if(protocol.equals("https")) port = 443;
   else port = 80;
  }
  int INTERNET_FLAG_SECURE = 0x00800000;
  int secureFlag = url.getProtocol().equals("https") ? INTERNET_FLAG_SECURE : 0;
  int INTERNET_OPEN_TYPE_PRECONFIG = 0;
  // Each step needs the handle from the step before, so a failure throws at once and the later
  // steps never run.
  sessionHandle = InternetOpen(userAgent, INTERNET_OPEN_TYPE_PRECONFIG, null, null, 0);
  if(sessionHandle < 1) throw fail();
  int INTERNET_SERVICE_HTTP = 3;
  connectHandle = InternetConnect(sessionHandle, host, port, null, null, INTERNET_SERVICE_HTTP, 0, 0);
  if(connectHandle < 1) throw fail();
  // These flags ask for a fresh fetch rather than a cached copy, keep the response out of the
  // cache and keep the connection alive.
  int INTERNET_FLAG_RELOAD = 0x80000000;
  int INTERNET_FLAG_NO_CACHE_WRITE = 0x04000000;
  int INTERNET_FLAG_KEEP_CONNECTION = 0x00400000;
  requestHandle = HttpOpenRequest(connectHandle, "GET", urlFile, null, null, null, INTERNET_FLAG_RELOAD | INTERNET_FLAG_NO_CACHE_WRITE | INTERNET_FLAG_KEEP_CONNECTION | secureFlag, 0);
  if(requestHandle < 1) throw fail();
  // A value of -1 leaves the native timeouts unchanged; any other value is applied, in
  // milliseconds, to both sending and receiving.
  if(receiveTimeout != -1) {
   int INTERNET_OPTION_SEND_TIMEOUT = 5;
   int INTERNET_OPTION_RECEIVE_TIMEOUT = 6;
   // The option value is passed in a one-int array, so its length is given as 4 bytes.
   int[] buffer = new int[1];
   buffer[0] = receiveTimeout;
   InternetSetOption(requestHandle, INTERNET_OPTION_SEND_TIMEOUT, buffer, 4);
   InternetSetOption(requestHandle, INTERNET_OPTION_RECEIVE_TIMEOUT, buffer, 4);
  }
  // The header line ends with CRLF as HTTP requires, and its length in characters is passed
  // alongside the text.
  String headers = "Cookie: " + cookie + "\r\n";
  int HTTP_ADDREQ_FLAG_ADD = 0x20000000;
  if(!HttpAddRequestHeaders(requestHandle, headers, headers.length(), HTTP_ADDREQ_FLAG_ADD)) throw fail();
  // The headers are already attached to the request, so the send passes no extra headers and no
  // request body.
  if(!HttpSendRequest(requestHandle, null, 0, null, 0)) throw fail();
 }

 private Exception fail() {
  int error = GetLastError();
  if(requestHandle > 0) InternetCloseHandle(requestHandle);
  if(connectHandle > 0) InternetCloseHandle(connectHandle);
  if(sessionHandle > 0) InternetCloseHandle(sessionHandle);
  return new Exception("WinInet error: " + error);
 }

 public int read() throws IOException {
  byte[] buffer = new byte[1];
  // Masking with 0xFF maps the byte to 0..255, so a data byte of 0xFF is not mistaken for the
  // end-of-stream value -1.
  return read(buffer) < 1? -1: buffer[0] & 0xFF;
 }

 public int read(byte[] b) throws IOException {
  return read(b, 0, b.length);
 }

 /**
  * With a zero offset the native call writes straight into b; otherwise it reads into a temporary
  * array of len bytes, which is then copied into b starting at off.
  */
 public int read(byte[] b, int off, int len) throws IOException {
  int[] dummy = new int[1];
  if(off!=0) {
   byte[] data=new byte[len];
   if(!InternetReadFile(requestHandle, data, len, dummy)) throw new IOException("WinInet error " + GetLastError() + " while receiving.");
   for(int i=off; i< off+dummy[0]; i++) b[i]=data[i-off];
  }
  else {
   if(!InternetReadFile(requestHandle, b, len, dummy)) throw new IOException("WinInet error " + GetLastError() + " while receiving.");
  }
  // A native count of 0 is treated as end of data and returned as -1, as the InputStream contract
  // requires.
  return dummy[0] < 1? -1: dummy[0];
 }

 public void close() {
  // Handles are closed child first: the request, then the connection, then the session.
  InternetCloseHandle(requestHandle);
  InternetCloseHandle(connectHandle);
  InternetCloseHandle(sessionHandle);
 }

}
