/*
 * Reads the body of an HTTP GET through native WinInet calls. The constructor does all of the
 * setup and sends the request: it opens a session, a connection and a GET request handle, sets
 * send and receive timeouts on the request handle only, adds a Cookie header and sends with no
 * body. The read methods then pull the response body from requestHandle until a read returns no
 * bytes, and close releases the three handles.
 */
package zenbelia.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WinInetGetInputStream extends InputStream
{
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
   private static native boolean InternetReadFile(int request, byte[] data,
      int dataSize, int[] bytesWritten);
   public static native int GetLastError();

   /**
    * Public handles shared by read and close; the request lives on the connection, which lives on
    * the session.
    */
   public int requestHandle;
   public int connectHandle;
   public int sessionHandle;
   

   public WinInetGetInputStream
   (URL url, String userAgent, String cookies, int timeoutMilliSeconds)
      throws Exception
   {
      String host = url.getHost();
      String uri = url.getFile();
      int requestFlags = 0x84400000;
      if (url.getProtocol().equals("https"))
         requestFlags |= 0x00800000;
      int connectFlags = 0;

      // A URL with no explicit port gives -1 here, so https falls back to 443 and any other scheme
      // to 80.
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

      
      connectHandle = InternetConnect(sessionHandle, host, serverPort,
         null, null, 3, connectFlags, 0);
      if (connectHandle < 1)
         throw closeOnError();

      
      requestHandle = HttpOpenRequest(connectHandle, "GET", uri,
         null, null, null, requestFlags, 0);
      if (requestHandle < 1)
         throw closeOnError();

      // options 5 and 6 are the send and receive timeouts
      if (timeoutMilliSeconds != -1)
      {
         // Timeouts are set on the request handle alone, after it is opened; -1 leaves the option
         // calls out.
         int[] timeoutms = new int[1];
         timeoutms[0] = timeoutMilliSeconds;
         InternetSetOption(requestHandle, 5, timeoutms, 4);
         InternetSetOption(requestHandle, 6, timeoutms, 4);
      }

      String requestHeaders;
      // For cookies a=1; b=2 the header line is Cookie: a=1; b=2 followed by CRLF.
      requestHeaders = "Cookie: " + cookies + "\r\n";
      
      if (!HttpAddRequestHeaders(requestHandle, requestHeaders,
         requestHeaders.length(), 0x20000000))
         throw closeOnError();


      
      // The request is sent before the constructor returns, so reading can start at once.
      if (!HttpSendRequest(requestHandle, null, 0, null, 0))
         throw closeOnError();
   }

   private Exception closeOnError()
   {
      int error = GetLastError();
      close();
      return new Exception("WinInet error: " + error);
   }

   public int read() throws IOException
   {
      byte buf[] = new byte[1];
      int bytes = this.read(buf);
      // The mask keeps a 0xFF byte as 255, leaving -1 free to mean end of stream.
      if (bytes < 1)
         return -1;
      else
         return buf[0] & 0xFF;
   }
   
   public int read(byte[]b) throws IOException
   {
      return this.read(b, 0, b.length);
   }

   public int read(byte[]b, int off, int len) throws IOException
   {
      int[] bytesRead = new int[1];

      // With off 0 the native call fills b directly; otherwise it reads into a temporary array and
      // copies len bytes into b starting at off.
      if (off == 0)
      {
         if(!InternetReadFile(requestHandle, b, len, bytesRead))
            throw new IOException("WinInet error " + GetLastError() +
               " while receiving.");
      }
      else
      {
         byte[] segment = new byte[len];
         if(!InternetReadFile(requestHandle, segment, len, bytesRead))
            throw new IOException("WinInet error " + GetLastError() +
               " while receiving.");
         for (int it = off; it < off + len; it++)
            b[it] = segment[it - off];
      }

      // Zero bytes from InternetReadFile is taken as end of stream and returned as -1, as
      // InputStream callers expect.
      if (bytesRead[0] < 1)
         return -1;
      else
         return bytesRead[0];
   }

   /**
    * Closes the request, connection and session handles in that order, innermost first.
    */
   public void close()
   {
      InternetCloseHandle(requestHandle);
      InternetCloseHandle(connectHandle);
      InternetCloseHandle(sessionHandle);
   }

}
