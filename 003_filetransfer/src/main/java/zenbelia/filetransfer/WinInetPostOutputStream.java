/*
 * Streams the body of an HTTP POST through native WinInet calls, so bytes written here go straight
 * to the server. The constructor opens a session, then a connection, then a POST request handle.
 * It applies optional send and receive timeouts to each one, can first send and fully read an
 * empty POST, and attaches multipart Content-type and Content-length headers. A caller then calls
 * beginSend, writes the declared number of bytes, calls endRequest and finally closeHandles. The
 * three public handle fields are the state shared by all of these steps.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class WinInetPostOutputStream extends OutputStream
{
   /**
    * Thin native bindings; the constructor treats any handle value below 1 from the opening calls
    * as failure and reports the code from GetLastError.
    */
   private static native int InternetOpen(String agent,
      int preconfig, String proxy, String bypass, int asynch);
   private static native int InternetConnect(int session, String server,
      int port, String username, String password, int service, int flags, 
      int context);
   private static native int InternetCloseHandle(int handle);
   private static native int InternetSetOption(int handle, int option, 
      int[] buffer, int bufferLength);
   private static native int HttpOpenRequest(int connect, String method,
      String uri, String version, String referrer, String accept, int flags,
      int context);
   private static native boolean HttpAddRequestHeaders(int request, String headers, 
      int headersLength, int flags);
   private static native boolean HttpSendRequest(int request, String headers,
      int headersLength, byte[] optional, long optionalLength);
   private static native boolean HttpSendRequestEx(int request, String buffersIn, 
      Object buffersOut, int flags, int context);
   private static native boolean InternetWriteFile(int request, byte[] data,
      int dataSize, int[] bytesWritten);
   private static native boolean HttpEndRequest(int request, Object buffersOut,
      int flags, int context);
   public static native int GetLastError();

   /**
    * The handles are nested: the request lives on the connection, which lives on the session, and
    * closeHandles releases them in that order, innermost first.
    */
   public int requestHandle;
   public int connectHandle;
   public int sessionHandle;
   

   public WinInetPostOutputStream(URL url, String userAgent, String boundary, 
      long contentLength, int timeoutMs, boolean drainResponse)
      throws Exception
   {
      // getPort returns -1 when the URL names no port, so the scheme picks the default: https
      // gives 443 and anything else gives 80.
      int serverPort = url.getPort();
      if (serverPort == -1)
      {
         if (url.getProtocol().equals("https"))
            serverPort = 443;
         else
            serverPort = 80;
      }

    
      sessionHandle = InternetOpen(userAgent, 0, null, null, 0);  
      if (sessionHandle < 1)
         throw new Exception("WinInet error: " + GetLastError());

      // options 5 and 6 are the send and receive timeouts
      if (timeoutMs != -1)
      {
         // The native option call takes a buffer, so the timeout goes into a one-element array and
         // 4 is its length in bytes; a timeout of -1 skips these calls.
         int[] timeoutMsOpt = new int[1];
         timeoutMsOpt[0] = timeoutMs;
         InternetSetOption(sessionHandle, 5, timeoutMsOpt, 4);
         InternetSetOption(sessionHandle, 6, timeoutMsOpt, 4);
      }

      
      connectHandle = InternetConnect(sessionHandle, url.getHost(), 
         serverPort, null, null, 3, 0, 0);
      if (connectHandle < 1)
      {
         int error = GetLastError();
         InternetCloseHandle(sessionHandle);
         throw new Exception("WinInet error: " + error);
      }

      
      // The same timeouts are applied again to each new handle, so the session, the connection and
      // the request all carry them.
      if (timeoutMs != -1)
      {
         int[] timeoutMsOpt = new int[1];
         timeoutMsOpt[0] = timeoutMs;
         InternetSetOption(connectHandle, 5, timeoutMsOpt, 4);
         InternetSetOption(connectHandle, 6, timeoutMsOpt, 4);
      }

      
      int requestFlags = 0x84400000;
      // secure connection flag for https
      if (url.getProtocol().equals("https"))
         requestFlags |= 0x00800000;
      // url.getFile keeps the query string, so a URL ending in /upload?id=7 posts to /upload?id=7.
      requestHandle = HttpOpenRequest(connectHandle, "POST", 
         url.getFile(), null, null, null, requestFlags, 0);

      if (requestHandle < 1)
      {
         int error = GetLastError();
         InternetCloseHandle(connectHandle);
         InternetCloseHandle(sessionHandle);
         throw new Exception("WinInet error: " + error);
      }
      
      
      if (timeoutMs != -1)
      {
         int[] timeoutMsOpt = new int[1];
         timeoutMsOpt[0] = timeoutMs;
         InternetSetOption(requestHandle, 5, timeoutMsOpt, 4);
         InternetSetOption(requestHandle, 6, timeoutMsOpt, 4);
      }

      // send an empty POST first and read its response to the end
      if (drainResponse)
      {
         // The drain uses its own request handle on the same connection, so requestHandle stays
         // unsent; it reads 16384-byte chunks until a read returns 0 or less.
         int drainRequest = HttpOpenRequest(connectHandle, "POST",
            url.getFile(), null, null, null, requestFlags, 0);
         HttpSendRequest(drainRequest, null, 0, null, 0);
         WinInetResponseReader dis = new WinInetResponseReader(drainRequest);
         byte[] buf = new byte[0x4000];
         int read = dis.read(buf, 0, buf.length);
         while (read > 0)
            read = dis.read(buf, 0, buf.length);
         InternetCloseHandle(drainRequest);
      }

      
      String requestHeaders;
      requestHeaders = "";
      // For boundary XYZ and contentLength 1024 this builds Content-type: multipart/form-data;
      // boundary=XYZ and Content-length: 1024, each line ending in CRLF; the length passed below
      // is the character count of the whole string.
      requestHeaders += "Content-type: multipart/form-data; boundary=" + 
         boundary + "\r\n";
      requestHeaders += "Content-length: " +
         contentLength + "\r\n";
      
      if (!HttpAddRequestHeaders(requestHandle, requestHeaders,
         requestHeaders.length(), 0x20000000))
      {
         int error = GetLastError();
         closeHandles();
         throw new Exception("WinInet error: " + error);
      }
   }

   
   /**
    * Sends the request with the headers attached in the constructor or by addHeaders; it must run
    * before any write, and a false return becomes an exception carrying the error code.
    */
   public void beginSend() throws Exception
   {
      if (!HttpSendRequestEx(requestHandle, null, null, 8, 0))
         throw new Exception("WinInet error: " + GetLastError());
   }

   public void write(int b) throws IOException
   {
      byte[] buf = new byte[1];
      // The cast keeps only the low 8 bits, so an argument of 0x1FF is sent as the byte 0xFF.
      buf[0] = (byte) b;
      this.write(buf);
   }

   public void write(byte[]b) throws IOException
   {
      this.write(b, 0, b.length);
   }

   public void write(byte[]b, int off, int len) throws IOException
   {
      int[] bytesWritten = new int[1];
      // Copies b[off] through b[off+len-1] into a new array so the native call always reads from
      // index 0; with len 0 the loop below still makes one native call.
      byte[] segment = new byte[len];
      for (int it = off; it < off + len; it++)
         segment[it - off] = b[it];

      int remaining = len;
      // Repeats until the counts reported in bytesWritten add up to len; a false return stops with
      // an IOException carrying the error code.
      do
      {
         if(!InternetWriteFile(requestHandle, segment, remaining, 
            bytesWritten))
            throw new IOException("WinInet error " + GetLastError() +
               " while sending.");
         remaining -= bytesWritten[0];
         if (remaining > 0)
            segment = Arrays.copyOfRange(segment, bytesWritten[0], segment.length);
      } while (remaining > 0);
   }

   /**
    * Ends the request begun by beginSend, after the last write.
    */
   public void endRequest() throws IOException
   {
      if (!HttpEndRequest(requestHandle, null, 0, 0))
         throw new IOException("WinInet error " + GetLastError() +
            " while sending.");
   }

   /**
    * Adds further header lines in the same CRLF-terminated form and with the same flag value as
    * the constructor; a false return throws with the error code.
    */
   public void addHeaders(String headers) throws Exception
   {
      if (!HttpAddRequestHeaders(requestHandle, headers,
         headers.length(), 0x20000000))
         throw new Exception("WinInet error: " + GetLastError());
   }

   /**
    * Releases the request, connection and session handles in that order, innermost first; the
    * results of the close calls are not checked.
    */
   public void closeHandles()
   {
      InternetCloseHandle(requestHandle);
      InternetCloseHandle(connectHandle);
      InternetCloseHandle(sessionHandle);
   }

   public int getRequestHandle()
   {
      return requestHandle;
   }
}
