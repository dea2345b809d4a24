package zenbelia.filetransfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

import zenbelia.util.BlockCipher;
import zenbelia.util.ByteSizeFormatter;
import zenbelia.util.MimeTypes;
import zenbelia.util.WildcardFilter;

/**
 * This file uploader class uploads files per W3C specs.
 */
public class FileUploader extends TransferEngine implements Runnable {
  /**
   * Deletes the temporary zip file after the transfer.
   */
  protected boolean verbose = false;

  /**
   * The requested compression method.
   */
  protected int compressionMethod = 0x8;

  /**
   * Md5 checksum enabled.
   */
  protected boolean md5Enabled = false;

  /**
   * Md5 header prefix.
   */
  private String md5Header = "X-MD5: ";

  /**
   * Sanitizes file names when not running under windows.
   */
  protected boolean convertFileNames = true;

  /**
   * True if the current transfer was redirected.
   */
  protected boolean redirected = false;

  /**
   * Location of redirection target.
   */
  protected String redirectLocation;

  /**
   * The form's boundary string.
   */
  private String boundary = "9521E313-FF18-11D1-A048-00A024E2E77C";

  /**
   * Content-Disposition header.
   */
  private String contentDispositionPrefix = "Content-Disposition: form-data; name=\"";

  /**
   * X-RelativeFileName header.
   */
  private String relativeFileNameHeader = "X-RelativeFileName: ";

  /**
   * Content-Type header.
   */
  private String contentTypeHeader = "Content-Type: ";

  /**
   * X-Last-Modified header.
   */
  private String lastModifiedHeader = "X-Last-Modified: ";

  /**
   * Send and receive buffer size.
   */
  private int bufferSize = 1024;

  /**
   * The Post URL.
   */
  private URL postUrl;

  /**
   * Maximum file size.
   */
  private long maxFileSize = -1L;

  /**
   * Maximum transfer size.
   */
  private long maxTransferSize = -1L;

  /**
   * Maximum number of files allowed.
   */
  private int maxFileCount = -1;

  /**
   * Minimum number of files allowed.
   */
  private int minFileCount = 0;

  /**
   * Form element values.
   */
  private Hashtable formElements = new Hashtable();

  /**
   * List of files to send
   */
  private Hashtable files;

  /**
   * Produces X-Last-Modified header.
   */
  private boolean useLastModified = false;

  /**
   * Used to compute the relative file name.
   */
  private String baseDirectory;

  /**
   * Is directory wildcard mode enabled?
   */
  private boolean directoryWildcardMode = false;

  /**
   * Is wildcard mode enabled?
   */
  private boolean wildcardMode = false;

  /**
   * Switches large transfers to sockets unless WinInet is used.
   */
  private boolean allowSocketFallback = false;

  /**
   * Secondary list of files to send.
   */
  private Hashtable secondaryFiles = new Hashtable();

  /**
   * True if secondary file list mode is enabled.
   */
  private boolean secondaryListMode = false;

  /**
   * Set to true if validation fails.
   */
  private boolean validationFailed = false;

  /**
   * Cookie string.
   */
  private String cookieHeader = "";

  /**
   * Creates an uploader for the given client.
   */
  public FileUploader(UploadClient client) {
    files = new Hashtable();
    appletBridge = client;
  }

  /**
   * Executed when the thread is started.
   */
  public void run() {
    try {
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
    } catch (ForbiddenTargetException e) {
      statusMessage = "Enable permissions error: " + e;
      statusCode = 303; // Applet security exception
      if (debug) {
        System.err.println(statusMessage);
      }
      setState2(2);

      return;
    }

    if (debug) {
      System.err.println("Starting main loop.");
    }

    loadErrorPage2();
  }

  /**
   * Starts the transfer.
   */
  public void start() {
    super.start();
  }

  /**
   * Validate upload per W3C upload specs.
   *
   * @return true if upload is allowed
   */
  public boolean validateUpload() {
    validationFailed = false;

    if (useProxies && (proxyUrl == null)) {
      if (debug) {
        System.err.println("No proxy server set.");
      }

      return false;
    }

    StringBuffer tempString;

    // Get boundary sizes
    int boundarySize = boundary.length() + 2;

    int newLineSize = "\r\n".length();
    int contentDispositionSize = contentDispositionPrefix.length();
    int contentTypeSize = contentTypeHeader.length();
    int lastModifiedSize = lastModifiedHeader.length();
    long contentLength = 0;

    // Add form element's lengths, one part per value
    Enumeration e = formElements.keys();
    String currentFormElement;
    Enumeration elements;

    while (e.hasMoreElements()) {
      currentFormElement = (String) e.nextElement();

      // Boundary, disposition header with the name and closing quote,
      // blank line and the newline after the value
      int headerSize = boundarySize + newLineSize + contentDispositionSize
              + ((int) ByteSizeFormatter.byteLength(currentFormElement, referrer) + 1
              + newLineSize + newLineSize) + newLineSize;

      elements = ((Vector) formElements.get(currentFormElement)).elements();

      while (elements.hasMoreElements()) {
        String element = (String) (elements.nextElement());
        int elementSize = (int) ByteSizeFormatter.byteLength(element, referrer);

        contentLength += elementSize + headerSize;
      }
    }

    int totalFiles = 0;
    File currentFile;
    long fileLength;

    if ((totalFiles = files.size()) == 0) {
      statusMessage = "File not found\n";
      statusCode = 302; // File not found
      if (debug) {
        System.err.println(statusMessage);
      }
      setState2(2);
    }

    if ((totalFiles < minFileCount)
            || ((maxFileCount != -1) && (totalFiles > maxFileCount))) {
      if (totalFiles < minFileCount) {
        statusMessage =
                "Total number of files less than minimum requirement.\n";
        statusCode = 310;
        if (debug) {
          System.err.println(statusMessage);
        }
      } else {
        statusMessage =
                "Total number of files bigger than maximum requirement.\n";
        statusCode = 311;
        if (debug) {
          System.err.println(statusMessage);
        }
      }

      validationFailed = true;

      return false;
    }

    String lastModifiedGMTDate;
    int count = 1;

    // Add file's lengths
    Enumeration f = files.keys();

    while (f.hasMoreElements()) {
      currentFormElement = (String) f.nextElement();
      currentFile = new File(currentFormElement);

      fileLength = currentFile.length();
      lastModifiedGMTDate = "";

      if (useLastModified) {
        lastModifiedGMTDate =
                new Date(currentFile.lastModified()).toGMTString();
      }

      // Verify file size
      if ((maxFileSize != -1) && (fileLength > maxFileSize)) {
        statusMessage =
                "The file \"" + currentFormElement
                + "\" exceeds the maximum file size.\n";
        statusCode = 313;
        if (debug) {
          System.err.println(statusMessage);
        }
        validationFailed = true;

        return false;
      }

      tempString = new StringBuffer("file");
      tempString.append(count++);

      String s = tempString.toString();

      contentLength += (boundarySize + newLineSize + contentDispositionSize
              + s.length() + 13 + ByteSizeFormatter
            .byteLength(currentFormElement, referrer) + 1L + newLineSize);

      if (md5Enabled) {
        contentLength += md5Header.length() + 34;
      }

      String relativeFile = (String) files.get(currentFormElement);
      if ((relativeFile.toString() != "\\file") && (relativeFile.toString() != "\\dir")) {
        contentLength += ByteSizeFormatter.byteLength(relativeFileNameHeader, referrer);
        contentLength += (ByteSizeFormatter
                .byteLength(relativeFile, referrer) + newLineSize);
      }

      contentLength += (contentTypeSize
              + MimeTypes
            .getMimeType(currentFormElement).length() + newLineSize);

      if (useLastModified) {
        contentLength += (lastModifiedSize + lastModifiedGMTDate.length()
                + newLineSize);
      }

      contentLength += (newLineSize + fileLength + newLineSize);
    }

    // Add the final boundary's length
    contentLength += (boundarySize + 2 + newLineSize);

    if ((maxTransferSize != -1) && (contentLength > maxTransferSize)) {
      statusMessage = "Transfer size larger than maximum transfer size.\n";
      statusCode = 312;

      if (debug) {
        System.err.println(statusMessage);
      }

      validationFailed = true;

      return false;
    }

    this.contentLength = contentLength;

    if (allowSocketFallback && (this.contentLength > 16777216L)
            && !transferMethod.toLowerCase().equals("wininet")) {
      transferMethod = "Sockets";
    }

    lastStatusCode = totalFiles;

    return true;
  }

  /**
   * Writes form elements as specified in the W3C specs.
   *
   * @param os an OutputStream object
   *
   * @throws IOException when IO errors occur
   */
  private void writeFormElements(OutputStream os) throws IOException {
    String element;
    String footer = "\"\r\n\r\n";
    StringBuffer tempString;
    String header = "--" + boundary + "\r\n" + contentDispositionPrefix;
    String newLine = "\r\n";

    int newLineSize = newLine.length();

    String elementName;

    Enumeration e = formElements.keys();

    while (e.hasMoreElements()) {

      elementName = (String) e.nextElement();

      tempString = new StringBuffer();
      tempString.append(header);
      tempString.append(elementName);
      tempString.append(footer);
      String elementHeader = tempString.toString();

      // Get header size plus ending newline
      int headerSize =
              (int) ByteSizeFormatter
                      .byteLength(elementHeader, referrer) + newLineSize;

      Enumeration elements = ((Vector) formElements.get(elementName))
              .elements();

      while (elements.hasMoreElements()) {
        element = (String) elements.nextElement();

        int elementSize = (int) ByteSizeFormatter.byteLength(element, referrer);

        os.write(ByteSizeFormatter.encode(elementHeader, referrer));
        os.write(ByteSizeFormatter.encode(element, referrer));
        os.write(ByteSizeFormatter.toBytes(newLine));
        bytesSent += (headerSize + elementSize);
      }
    }
  }

  /**
   * Zips all listed files into a temporary archive and adds the archive as
   * the file to send.
   */
  public void getErrorUrl() {
    try {
      PrivilegeManager.enablePrivilege("UniversalConnect");
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
    } catch (ForbiddenTargetException e) {
      statusMessage = "Enable permissions error: " + e;
      statusCode = 303; // Applet security exception
      if (debug) {
        System.err.println(statusMessage);
      }
      setState2(2);

      return;
    }

    FileOutputStream out = null;
    ZipOutputStream zipout = null;

    try {
      File f;
      File g;

      if (debug) {
        System.err.println(new StringBuffer("Creating ")
                .append(System.getProperty("user.home"))
                .append(System.getProperty("file.separator"))
                .append("SAJFilesTemp.zip").toString());
      }

      f = new File(System.getProperty("user.home")
              + System.getProperty("file.separator") + "SAJFilesTemp.zip");

      if (debug) {
        System.err.println(new StringBuffer("File ")
                .append(System.getProperty("user.home"))
                .append(System.getProperty("file.separator"))
                .append("SAJFilesTemp.zip").append(" created.").toString());
      }

      out = new FileOutputStream(f);

      zipout = new ZipOutputStream(out);

      zipout.setMethod(getContentLength());

      Hashtable map = files;
      Enumeration keys = map.keys(); // Files in map

      resultCode = 0;

      Hashtable fileNameCounter = new Hashtable();
      Hashtable dirNameCounter = new Hashtable();
      Hashtable dirNames = new Hashtable();
      Integer counter;

      while (keys.hasMoreElements()) {
        String key = (String) (keys.nextElement());

        g = new File(key);

        byte data[] = new byte[1024];
        int count;
        CRC32 crc = new CRC32();
        FileInputStream fi = new FileInputStream(g);

        try {
          while ((count = fi.read(data)) > -1) {
            crc.update(data, 0, count);
          }
        } finally {
          fi.close();
        }

        String newName = (String) map.get(g.getAbsolutePath());
        String temp = null;

        if (!newName.equals("\\file")) {
          String name;
          String fname;

          String tempPath =
                  g.getAbsolutePath();

          String fs = System.getProperty("file.separator");

          if (newName.equals("\\dir")) { // Was a wildcard expression
            fname =
                    tempPath.substring(0,
                    tempPath.lastIndexOf(fs));
          } else {
            fname =
                    tempPath.substring(0,
                    tempPath.indexOf(newName) - 1);
          }

          name = fname.substring(fname.lastIndexOf(fs) + 1);
          if (dirNames.containsKey(fname)) {
            temp = (String) dirNames.get(fname);
            temp += fs + newName;
          } else if (!dirNames.contains(name)) {
            dirNames.put(fname, name);

            int num = 1;

            dirNameCounter.put(name, new Integer(num));
          } else {
            counter = (Integer) dirNameCounter.get(name);
            dirNameCounter.put(name, new Integer(1 + counter.intValue()));
            name += "_(" + counter + ")";
            dirNames.put(fname, name);
          }

          if (newName.equals("\\dir")) {
            newName = (String) dirNames.get(fname);
            newName += fs + g.getName();
          } else {
            newName = (String) dirNames.get(fname) + fs + newName;
          }
        } else {
          newName = g.getName();
          if (!fileNameCounter.containsKey(g.getName())) {
            fileNameCounter.put(newName, new Integer(1));
          } else {
            counter = (Integer) fileNameCounter.get(g.getName());
            newName += "_(" + counter + ")";
            counter = new Integer(1 + counter.intValue());
            fileNameCounter.put(g.getName(), counter);
          }
        }

        ZipEntry entry;

        if (System.getProperty("os.name").toLowerCase().startsWith("win")
                || !convertFileNames) {
          entry = new ZipEntry(newName);
        } else {
          entry = new ZipEntry(sanitizeFileName(newName));
        }

        entry.setSize(g.length());
        entry.setTime(g.lastModified());
        entry.setCrc(crc.getValue());
        zipout.putNextEntry(entry);

        FileInputStream in = new FileInputStream(g);

        try {
          while ((count = in.read(data)) > -1) {
            zipout.write(data, 0, count);
          }
        } finally {
          in.close();
        }

        zipout.closeEntry();
      }

      zipout.close();

      if (debug) {
        System.err.println("Files successfully zipped");
      }

      files.clear();

      if (debug) {
        System.err.println("Files cleared");
      }

      if (addFile(f)) {
        if (debug) {
          System.err.println("Zipfile added successfully");
        }
      } else if (debug) {
        System.err.println("Zipfile NOT added successfully");
      }
    } // end try
    catch (Throwable th) {
      if (debug) {
        System.err.println(new StringBuffer("Exception : ").append(th.toString()).toString());
      }

      try {
        if (zipout != null) {
          zipout.close();
        }
      } catch (IOException e) {
        // the archive is incomplete, nothing more to do
      }

      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        // nothing more to do
      }
    }
  }

  /**
   * Load data, send data, then receive data.
   */
  protected void loadErrorPage2() {

    //
    // Verify max file and transfer sizes
    //
    boolean fileAvailable = true;

    while (fileAvailable) {
      waitForState2(4);

      if (getState2() != 6) {
        if (validateUpload()) {
          fileAvailable = false;
        } else {
          if (debug) {
            System.err.println("Can not start upload");
          }

          if (validationFailed) {
            setState2(2);
            fileAvailable = false;
            validationFailed = false;
          } else {
            setState2(0);
          }
        }
      }
    }

    boolean sendPhase = true;
    Socket s = null;
    FileInputStream inputStream = null;

    try {

      //
      // Open socket, send headers, then start sending files to server one
      // at a time.
      //
      if ((getState2() == 4)) { // Don't send a file
        // if there is an error
        String url;
        OutputStream os = null;
        URLConnection con = null;

        if (debug) {
          System.err.println("The transfer is using \""
                  + transferMethod + "\".");
        }

        if (transferMethod.equals("URLConnection")) { // Use
          // URLConnection

          con = postUrl.openConnection();

          // Set Request Headers for Response
          con.setDoOutput(true);
          con.setDoInput(true);
          con.setAllowUserInteraction(false);
          con.setUseCaches(false);

          // Set user defined headers
          writeHeaders(con);

          String x = System.getProperty("os.name");

          x += " ";
          x += System.getProperty("os.arch");
          x += " ";
          x += System.getProperty("os.version");
          con.setRequestProperty("Content-Type",
                  "multipart/form-data; boundary=" + boundary);
          con.setRequestProperty("Content-Length",
                  Long.toString(contentLength));
          con.setRequestProperty("X-SAUser-Agent", x);

          if (debug) {
            System.err.println("Request headers set.");
          }

          os = con.getOutputStream();
        } else if (transferMethod.equals("Sockets")) { // Use
          // sockets

          // Request
          String method = "POST ";
          String headers = "";
          String version = " HTTP/1.0\r\n";
          int port;

          if (useProxies) {
            port = proxyUrl.getPort();
            if (port == -1) {
              port = 80;
            }

            s = new Socket(proxyUrl.getHost(), port
                            );
            url = postUrl.toString();
          } else {
            port = postUrl.getPort();
            if (port == -1) {
              port = 80;
            }

            s = new Socket(postUrl.getHost(), port
                            );

            // Request the file portion of the url, keeping any '#'
            // reference.

            String f = postUrl.getFile();

            if (postUrl.getRef() != null) {
              f += "#" + postUrl.getRef();
            }

            url = f;
          }

          os = s.getOutputStream();

          if (debug) {
            System.err.println("Socket connection established.");
          }

          os.write(ByteSizeFormatter.toBytes(method));
          os.write(ByteSizeFormatter.toBytes(url));
          os.write(ByteSizeFormatter.toBytes(version));

          // Headers
          String userAgent = "User-Agent: " + System.getProperty("os.name");

          os.write(ByteSizeFormatter.toBytes(userAgent + "\r\n"));

          writeHeaders(os);

          // Final headers
          StringBuffer postHeaders = new StringBuffer();
          String cookie = buildCookieHeader();

          if (cookie.length() > 0) {
            postHeaders.append("Cookie: ");
            postHeaders.append(cookie);
            postHeaders.append("\r\n");
          }

          postHeaders.append("Content-Type: multipart/form-data; boundary=");
          postHeaders.append(boundary);
          postHeaders.append("\r\n");
          postHeaders.append("Content-Length: ");
          postHeaders.append(Long.toString(contentLength));
          postHeaders.append("\r\n");
          postHeaders.append("\r\n");

          os.write(ByteSizeFormatter.toBytes(postHeaders.toString()));

          if (debug) {
            System.err.println("Request headers sent.");
          }
        } else if (transferMethod.equals("WinInet")) {
          bufferSize = 16384;

          String postHeaders = System.getProperty("os.name") + " ";

          postHeaders += System.getProperty("os.arch") + " ";
          postHeaders += System.getProperty("os.version");
          if (debug) {
            System.err.println("Connecting to " + postUrl.toString()
                    + " using WinInet");
          }
          os = new HttpPostStream(postUrl, postHeaders, boundary,
                  contentLength, winInetTimeout,
                  keepAlive);

          writeHeaders(os);
          ((HttpPostStream) os).sendRequest();

          if (debug) {
            System.err.println("Request headers sent.");
          }
        }

        currentUrl = postUrl;

        if (debug) {
          System.err.println("Connection established.");
        }

        writeFormElements(os);

        if (debug) {
          System.err.println("Form elements sent.");
        }

        //
        // Form elements sent
        //
        String elementName;
        Enumeration keys = files.keys(); // Files
        // in map
        boolean iterateMap = true;
        File currentFile;
        StringBuffer tempString;

        byte[] buffer = new byte[bufferSize];
        byte[] buffer2 = new byte[bufferSize];
        int bytesRead = 0;

        resultCode = 0;

        byte enc_plain[] = new byte[bufferSize];
        byte enc_plain_block[] = new byte[16];
        byte enc_plain_block2[] = new byte[16];
        byte enc_cipher_xor[] = new byte[16];
        byte enc_cipher_block[] = new byte[16];
        byte enc_plain_xor[] = new byte[16];

        Object subKeys = null;

        if (userName.equalsIgnoreCase("twofish")) {
          subKeys = BlockCipher.makeKey(hexToBytes(password));
        }

        while (iterateMap && keys.hasMoreElements()) {
          boolean sendFile = true;

          elementName = (String) keys.nextElement();
          currentFile = new File(elementName);
          inputStream = new FileInputStream(currentFile);
          resultCode++;
          currentFileName = currentFile.getName();
          totalBytes = currentFile.length();

          if (debug) {
            System.err.println(new StringBuffer("Sending file number ").append(resultCode).append(".").toString());
          }

          tempString = new StringBuffer();
          tempString.append("--");
          tempString.append(boundary);
          tempString.append("\r\n");
          tempString.append(contentDispositionPrefix);
          tempString.append(new StringBuffer("file").append(resultCode).toString());
          tempString.append("\"; filename=\"");

          if (System.getProperty("os.name").toLowerCase().startsWith("win")
                  || !convertFileNames) {
            tempString.append(currentFile.toString());
          } else {
            tempString.append(sanitizeFileName(currentFile.toString()));
          }

          tempString.append("\"");
          tempString.append("\r\n");

          String hash = (String) files.get(elementName);

          if ((hash.toString() != "\\file") && (hash.toString() != "\\dir")) {
            tempString.append(relativeFileNameHeader);

            if (System.getProperty("os.name").toLowerCase().startsWith("win")
                    || !convertFileNames) {
              tempString.append(hash.toString());
            } else {
              tempString.append(sanitizeFileName(hash.toString()));
            }

            tempString.append("\r\n");
          }

          tempString.append(contentTypeHeader);
          tempString.append(MimeTypes.getMimeType(currentFile.toString()));
          tempString.append("\r\n");

          if (useLastModified) {
            tempString.append(lastModifiedHeader);
            tempString.append(new Date(currentFile.lastModified()).toGMTString());
            tempString.append("\r\n");
          }

          if (md5Enabled) {
            FileInputStream md5Stream = new FileInputStream(currentFile);
            Md5Digest md5 = new Md5Digest();
            byte temp[] = new byte[16384];
            int count;

            while ((count = md5Stream.read(temp)) > -1) {
              md5.update(temp, count);
            }

            md5Stream.close();
            tempString.append(md5Header + md5.digestHex() + "\r\n");
          }

          tempString.append("\r\n");

          os.write(ByteSizeFormatter.encode(tempString.toString(), referrer));
          bytesSent += ByteSizeFormatter.byteLength(tempString.toString(), referrer);

          bytesTransferred = 0;

          int bytesRead2 = -1;

          bytesRead = inputStream.read(buffer);
          int number_of_blocks = bytesRead / 16;
          int bytes_to_encrypt = bytesRead % 16;

          while (sendFile && iterateMap) {

            //
            // State checking
            //
            if (getState2() == 4) {

              // Data sending loop
              if (!userName.equalsIgnoreCase("twofish")) {
                do // No encryption
                {
                  if (bytesRead > 0) { // Zero length files are sent too
                    os.write(buffer, 0, bytesRead);
                    bytesTransferred += bytesRead;
                    bytesSent += bytesRead;
                  }

                  bytesRead = inputStream.read(buffer);
                } while ((bytesRead != -1)
                        && (getState2() == 4));
              } else if (bytesRead == bufferSize) {
                // TwoFish encryption over more than one buffer: each
                // buffer is encrypted once the following read shows
                // whether the file ends, so that a trailing partial
                // block can be chained with the last full block.
                do {
                  bytesRead2 = inputStream.read(buffer2);
                  int number_of_blocks2 = bytesRead2 / 16;
                  int bytes_to_encrypt2 = bytesRead2 % 16;

                  if ((bytesRead2 == bufferSize)
                          || (bytesRead2 == -1)) {
                    for (int i = 0; i < number_of_blocks; i++) {
                      for (int j = 0; j < 16; j++) {
                        enc_plain_block[j] = buffer[i * 16 + j];
                      }

                      byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                      for (int j = 0; j < 16; j++) {
                        enc_plain[i * 16 + j] = enc_enc[j];
                      }
                    }

                    os.write(enc_plain, 0, bytesRead);

                    if (bytesRead2 == -1) {
                      bytesTransferred += bytesRead;
                      bytesSent += bytesRead;
                      sendFile = false;
                      break;
                    }

                    System.arraycopy(buffer2, 0, buffer, 0, bytesRead);
                    bytesTransferred += bytesRead;
                    bytesSent += bytesRead;
                  } else { // Last read of the file
                    if (bytesRead2 >= 16) { // At least one full block left
                      for (int i = 0; i < number_of_blocks; i++) {
                        for (int j = 0; j < 16; j++) {
                          enc_plain_block[j] = buffer[i * 16 + j];
                        }

                        byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                        for (int j = 0; j < 16; j++) {
                          enc_plain[i * 16 + j] = enc_enc[j];
                        }
                      }

                      os.write(enc_plain, 0, bytesRead);
                      bytesTransferred += bytesRead;
                      bytesSent += bytesRead;

                      if (bytes_to_encrypt2 == 0) { // Final block is full
                        for (int i = 0; i < number_of_blocks2; i++) {
                          for (int j = 0; j < 16; j++) {
                            enc_plain_block[j] = buffer2[i * 16 + j];
                          }

                          byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                          for (int j = 0; j < 16; j++) {
                            enc_plain[i * 16 + j] = enc_enc[j];
                          }
                        }
                      } else { // Partial block at end of file
                        for (int i = 0; i < number_of_blocks2; i++) {
                          for (int j = 0; j < 16; j++) {
                            enc_plain_block[j] = buffer2[i * 16 + j];
                          }

                          byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                          for (int j = 0; j < 16; j++) {
                            enc_plain[i * 16 + j] = enc_enc[j];
                          }
                        }

                        if (bytes_to_encrypt2 > 0) {
                          for (int l = 0; l < 16; l++) {
                            if (l < bytes_to_encrypt2) {
                              enc_cipher_xor[l] =
                                      enc_plain[(number_of_blocks2 - 1) * 16 + l];
                              enc_cipher_xor[l] ^=
                                      buffer2[number_of_blocks2 * 16 + l];
                              enc_cipher_block[l] =
                                      enc_plain[(number_of_blocks2 - 1) * 16 + l];
                            } else {
                              enc_cipher_xor[l] =
                                      enc_plain[(number_of_blocks2 - 1) * 16 + l];
                              enc_cipher_xor[l] ^= 0x00;
                            }
                          }
                        }

                        byte[] enc_chained = BlockCipher.encryptBlock(enc_cipher_xor, 0, subKeys);

                        for (int l = 0; l < 16; l++) {
                          enc_plain[(number_of_blocks2 - 1) * 16 + l] = enc_chained[l];

                          if (l < bytes_to_encrypt2) {
                            enc_plain[number_of_blocks2 * 16 + l] = enc_cipher_block[l];
                          }
                        }
                      }

                      os.write(enc_plain, 0, bytesRead2);
                    } else { // Only a partial block follows the full buffer
                      for (int i = 0; i < number_of_blocks; i++) {
                        for (int j = 0; j < 16; j++) {
                          enc_plain_block[j] = buffer[i * 16 + j];
                        }

                        byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                        for (int j = 0; j < 16; j++) {
                          enc_plain[i * 16 + j] = enc_enc[j];
                        }
                      }

                      os.write(enc_plain, 0, bytesRead - 16);

                      for (int l = 0; l < 16; l++) {
                        if (l < bytes_to_encrypt2) {
                          enc_cipher_xor[l] =
                                  enc_plain[(number_of_blocks - 1) * 16 + l];
                          enc_cipher_xor[l] ^= buffer2[l];
                          enc_cipher_block[l] =
                                  enc_plain[(number_of_blocks - 1) * 16 + l];
                        } else {
                          enc_cipher_xor[l] =
                                  enc_plain[(number_of_blocks - 1) * 16 + l];
                          enc_cipher_xor[l] ^= 0x00;
                        }
                      }

                      byte[] enc_chained = BlockCipher.encryptBlock(enc_cipher_xor, 0, subKeys);

                      for (int l = 0; l < 16; l++) {
                        enc_plain[(number_of_blocks - 1) * 16 + l] = enc_chained[l];

                        if (l < bytes_to_encrypt2) {
                          enc_plain[number_of_blocks2 * 16 + l] = enc_cipher_block[l];
                        }
                      }

                      // Write the last block only, the rest was written above
                      os.write(enc_plain, bufferSize - 16, 16);
                      bytesTransferred += bytesRead;
                      bytesSent += bytesRead;
                      os.write(enc_cipher_block, 0, bytes_to_encrypt2);
                    }

                    if (bytesRead2 < bufferSize) {
                      sendFile = false;
                      bytesTransferred += bytesRead2;
                      bytesSent += bytesRead2;
                      break;
                    }
                  }
                } while ((bytesRead2 != -1)
                        && (getState2() == 4));
              } else {
                // TwoFish encryption of a file that fits in a single read
                if (bytesRead >= 16) {
                  for (int i = 0; i < number_of_blocks; i++) {
                    for (int j = 0; j < 16; j++) {
                      enc_plain_block[j] = buffer[i * 16 + j];
                    }

                    byte[] enc_enc = BlockCipher.encryptBlock(enc_plain_block, 0, subKeys);

                    for (int j = 0; j < 16; j++) {
                      enc_plain[i * 16 + j] = enc_enc[j];
                    }
                  }

                  if (bytes_to_encrypt == 0) { // full block
                    os.write(enc_plain, 0, bytesRead);
                  } else {
                    for (int l = 0; l < 16; l++) {
                      if (l < bytes_to_encrypt) {
                        enc_cipher_xor[l] =
                                enc_plain[(number_of_blocks - 1) * 16 + l];
                        enc_cipher_xor[l] ^=
                                buffer[number_of_blocks * 16 + l];
                        enc_cipher_block[l] =
                                enc_plain[(number_of_blocks - 1) * 16 + l];
                      } else {
                        enc_cipher_xor[l] =
                                enc_plain[(number_of_blocks - 1) * 16 + l];
                        enc_cipher_xor[l] ^= 0x00;
                      }
                    }

                    byte[] enc_chained = BlockCipher.encryptBlock(enc_cipher_xor, 0, subKeys);

                    for (int l = 0; l < 16; l++) {
                      enc_plain[(number_of_blocks - 1) * 16 + l] = enc_chained[l];

                      if (l < bytes_to_encrypt) {
                        enc_plain[number_of_blocks * 16 + l] = enc_cipher_block[l];
                      }
                    }

                    os.write(enc_plain, 0, bytesRead);
                  } // end partial block
                } else if (bytesRead > 0) {
                  // Less than one block is sent verbatim
                  os.write(buffer, 0, bytesRead);
                }

                bytesTransferred += Math.max(bytesRead, 0);
                bytesSent += Math.max(bytesRead, 0);

                if (bytesRead < bufferSize) {
                  sendFile = false;
                  bytesRead = 0;

                  break;
                }
              }

              if ((bytesRead == -1) || (bytesRead2 == -1)) {
                sendFile = false;
              }
            } else if (getState2() == 6) {
              iterateMap = false;
              sendFile = false;
            } else if (getState2() == 5) {
              waitForState2(4);
            } else if (getState2() == 2) {
              if (debug) {
                System.err
                        .println("A send error occurred.");
              }

              iterateMap = false;
              sendFile = false;
            } else if (getState2() == 3) {
              if (debug) {
                System.err.println(
                        "A receive error occurred.");
              }

              iterateMap = false;
              sendFile = false;
            }
          }

          inputStream.close();
          os.write(ByteSizeFormatter.toBytes("\r\n"));
          bytesSent += "\r\n".length();
        }

        // Check for upload error
        if (waitForState2(4) == 4) {

          // End transfer by writing boundary string
          String lastBoundary = "--" + boundary + "--" + "\r\n";

          os.write(ByteSizeFormatter.toBytes(lastBoundary));

          bytesSent += lastBoundary.length();

          if (transferMethod.equals("WinInet")) {
            ((HttpPostStream) os).endRequest();
          }

          os.flush(); // Let's make double certain that the bits are sent

          if (debug) {
            System.err.println("Done sending data.");
          }

          sendPhase = false; // Sending phase done

          //
          // Send phase finished, receive phase starting
          //
          InputStream is = null; // Server response/reply

          if (transferMethod.equals("URLConnection")) {
            is = con.getInputStream();
          } else if (transferMethod.equals("Sockets")) {
            is = s.getInputStream();
          } else if (transferMethod.equals("WinInet")) {
            is = new InternetInputStream(
                    ((HttpPostStream) os).getRequestHandle());
          }

          BufferedReader stdin = new BufferedReader(
                  new InputStreamReader(is));

          String line;

          line = stdin.readLine();

          // Look for cookies on socket connections
          if (transferMethod.equals("Sockets")) {
            while ((line != null) && (line.length() != 0)) {
              if (line.indexOf("Set-Cookie:") != -1) {

                // Found a set-cookie string

                int offset = -1;

                offset = line.indexOf(':');

                if (offset != -1) {
                  String cookie = new String();

                  cookie = line.substring(offset + 1,
                    line.length()).trim();

                  customData.put(cookie, cookie);
                }
              }

              if (line.indexOf("302 Object moved") != -1) {
                redirected = true;

                if (debug) {
                  System.out.println(
                          "Redirection received via sockets.");
                }
              }

              if (redirected && (line.indexOf("Location: ") != -1)) {
                redirectLocation =
                        line.substring(line.indexOf("Location: ") + 10);

                if (debug) {
                  System.out.println("Redirection to: "
                          + redirectLocation);
                }
              }

              line = stdin.readLine();
            }

            line = stdin.readLine();
          }

          if (debug) {
            System.err.println(
                    "Retrieving response from server");
          }

          StringBuffer tmp = new StringBuffer();

          while ((waitForState2(4) == 4) && (line != null)) {
            synchronized (this) {
              responseBody += line + "\r\n";
            }

            tmp.append(line);
            tmp.append("\r\n");
            line = stdin.readLine();
          }

          // Receive successful. Done.
          if (waitForState2(4) == 4) {
            setState2(1);
            statusMessage = "Transfer completed successfully";

            // Delete connection if in WinInet mode
            if (transferMethod.equals("WinInet")) {
              ((HttpPostStream) os).closeConnection();
            }
          }
        }
      } else {
        return;
      }


      /* The following code kills the temp zipfile */
      if (verbose) {
        File verb = new File(System.getProperty("user.home")
                + System.getProperty("file.separator") + "SAJFilesTemp.zip");

        verb.delete();
      }
    } catch (FileNotFoundException fnfe) { // No file to send
      statusMessage = "File not found\n" + fnfe.toString();
      statusCode = 302; // File not found
      if (debug) {
        System.err.println(statusMessage);
      }
      setState2(2);

      return;
    } catch (Exception e) { // Connection refused, host not found, etc.
      if (sendPhase) {
        statusMessage = "Send error\n";
        statusCode = 300; // Send error
        setState2(2);
      } else {
        statusMessage = "Receive error\n";
        statusCode = 200; // Receive error
        setState2(3);
      }

      statusMessage += e.toString();
      if (debug) {
        System.err.println(statusMessage);
      }

      return;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ioe) {
          // nothing more to do
        }
      }

      if (s != null) {
        try {
          s.close();
        } catch (IOException ioe) {
          // nothing more to do
        }
      }
    }
  }

  /**
   * Sets the buffer size used for uploads and transfers.
   *
   * @param bufferSize the number of bytes
   *
   * @return true if set was successful
   */
  public boolean waitForState(int bufferSize) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (bufferSize >= 1024 && bufferSize <= 1024 * 1024) {
      this.bufferSize = bufferSize - bufferSize % 16;

      if (debug) {
        System.err.println("Buffer size is now " + this.bufferSize + ".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Buffer size is not within the 1k to 1MB limit.");
    }

    return false;
  }

  /**
   * Sets the form's Post URL.
   *
   * @param postUrl the url to post to
   *
   * @return true if set was successful
   */
  public boolean setErrorUrl(URL postUrl) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (postUrl != null) {
      this.postUrl = postUrl;

      if (debug) {
        System.err.println("Post URL is now \"" + this.postUrl + "\".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Post URL can not be null.");
    }

    return false;
  }

  public URL getFileName() {
    return postUrl;
  }

  /**
   * Sets the maximum file size. Files larger than this will not be sent.
   *
   * @param maxFileSize the maximum file size
   *
   * @return true if set was successful
   */
  public boolean setMaxFileSize(long maxFileSize) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (maxFileSize >= -1L) {
      this.maxFileSize = maxFileSize;

      if (debug) {
        System.err.println("Maximum file size is now " + this.maxFileSize
                + ".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Maximum file size must be -1 to disable, or greater than or equal to 0.");
    }

    return false;
  }

  /**
   * Sets the maximum transfer size. Larger transfers will not be sent.
   *
   * @param maxTransferSize the maximum transfer size
   *
   * @return true if set was successful
   */
  public boolean setMaxTransferSize(long maxTransferSize) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (maxTransferSize >= -1L) {
      this.maxTransferSize = maxTransferSize;

      if (debug) {
        System.err.println("Maximum transfer size is now "
                + this.maxTransferSize + ".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Maximum transfer size must be -1 to disable, or greater than or equal to 0.");
    }

    return false;
  }

  /**
   * Sets the maximum number of files allowed per transfer.
   *
   * @param maxFileCount the maximum number of files
   *
   * @return true if set was successful
   */
  public boolean setBrowserType(int maxFileCount) {
    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (maxFileCount >= -1) {
      this.maxFileCount = maxFileCount;

      if (debug) {
        System.err.println("Maximum number of files is now "
                + this.maxFileCount + ".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Maximum number of files size must be -1 to disable, or greater than or equal to 0.");
    }

    return false;
  }

  /**
   * Sets the minimum number of files required for transfer.
   *
   * @param minFileCount the minimum number of files
   *
   * @return true if set was successful
   */
  public boolean setWinInetTimeout(int minFileCount) {
    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if (minFileCount >= -1) {
      this.minFileCount = minFileCount;

      if (debug) {
        System.err.println("Minimum number of files is now "
                + this.minFileCount + ".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Minimum number of files size must be -1 to disable, or greater than or equal to 0.");
    }

    return false;
  }

  /**
   * Adds a value for a form element that is not associated with a file.
   *
   * @param name the form element name
   * @param value the form element value
   * @param clear true, if it is the only form element allowed for the specified
   * name
   *
   * @return true if the add was successful
   */
  public boolean addCookie(String name, String value, boolean clear) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    if ((name != null) && (value != null)) {

      // Clear duplicate form elements if clear is true, or if it's a new
      // form element
      if (clear || !formElements.containsKey(name)) {
        formElements.put(name, new Vector());
      }
      ((Vector) formElements.get(name)).addElement(value);

      if (debug) {
        if (clear) {
          System.err.println("All previous values for \"" + name
                  + "\" were removed.");
        }

        System.err.println("\"" + value + "\" added to form element \""
                + name + "\".");
      }

      return true;
    }

    if (debug) {
      System.err.println("Neither element or value can be null.");
    }

    return false;
  }

  /**
   * Adds a file to the list of files that will be sent to the server.
   *
   * @param filename the file to add
   *
   * @return true if the add was successful
   */
  public boolean addFile(File filename) {

    // Don't allow changes while an upload is in progress
    if (!getTotalBytes()) {
      return false;
    }

    try {
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
    } catch (ForbiddenTargetException e) {
      if (debug) {
        System.err.println("Enable permissions error: " + e);
      }

      return false;
    }

    if (filename == null) {
      if (debug) {
        System.err.println("Filename can not be null.");
      }

      return false;
    }

    // If wildcard mode is enabled, add multiple files
    if (directoryWildcardMode) {
      return addDirectoryWildcardFiles(filename);
    } else if (wildcardMode) {
      return addWildcardFiles(filename);
    }

    if (!filename.isFile()) {
      if (debug) {
        System.err.println("The file is not a file.");
      }

      return false;
    }

    if (!filename.canRead()) {
      if (debug) {
        System.err.println("The file can not be read.");
      }

      return false;
    }

    String canonicalPath = filename.getAbsolutePath();

    if (canonicalPath == null) {
      if (debug) {
        System.err.println("Unable to get the canonical path of \""
                + filename + "\".");
      }

      return false;
    }

    // Check if the file is already in the list
    if (files.containsKey(canonicalPath)) {
      if (debug) {
        System.err.println("The file " + filename
                + " was already in the list.");
      }

      return false;
    } else {
      // Add file to list
      if (secondaryListMode) {
        secondaryFiles.put(canonicalPath, "\\file");
      } else {
        files.put(canonicalPath, "\\file");
      }

      if (debug) {
        System.err.println("The file " + filename
                + " was successfully added to the list.");
      }

      return true;
    }
  }

  /**
   * Creates a X-Last-Modified header if lastModified is true.
   *
   * @param useLastModified boolean set to true if a X-Last-Modified header is to
   * be used.
   */
  public void setKeepAlive(boolean useLastModified) {
    this.useLastModified = useLastModified;
  }

  /**
   * Returns the Response body used by the uploader.
   *
   * @return the Response body
   */
  public synchronized String buildRequest() {
    String responseBody = new String(this.responseBody);

    this.responseBody = "";

    return responseBody;
  }

  /**
   * Adds multiple files with wildcards, including those in subdirectories.
   *
   * @param filename The wildcard expression with *.*, *.ext, or file.*
   *
   * @return true if the add was successful
   *
   */
  public boolean addWildcardFiles(File filename) {
    try {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      } catch (ForbiddenTargetException e) {
        if (debug) {
          System.err.println("Enable permissions error: " + e);
        }
        return false;
      }

      String fileName, startingDirectory, wildcard;

      fileName = filename.toString();
      startingDirectory = wildcard = null;

      int index, fwdSlashIndex, bkSlashIndex;

      fwdSlashIndex = fileName.indexOf('*');
      bkSlashIndex = fileName.indexOf('?');
      index = fileName.lastIndexOf(File.separatorChar);

      if (!filename.isDirectory()) {

        // No wildcard in the file name part
        if (fwdSlashIndex < index && bkSlashIndex < index) {
          return false;
        } else {
          startingDirectory = fileName.substring(0, index);
          wildcard = fileName.substring(index + 1);

          File dir = new File(startingDirectory);

          if (dir.isDirectory()) {
            baseDirectory = startingDirectory;
            return addFilesFromDirectory(dir,
                    wildcard);
          }

          return false;
        }

      } else {      // Is a directory
        startingDirectory = filename.toString();

        File dir = new File(startingDirectory);

        baseDirectory = startingDirectory;
        return addFilesFromDirectory(dir, null);
      }
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * Adds the matching files of a directory and its subdirectories.
   *
   * @return true if the add was successful
   *
   */
  private boolean addFilesFromDirectory(File filename, String wildcard) {
    try {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      } catch (ForbiddenTargetException e) {
        if (debug) {
          System.err.println("Enable permissions error: " + e);
        }

        return false;
      }

      String fileName, directories[], targets[];

      directories = filename.list();

      if (wildcard != null) { // Handle non-directory-only paths here
        targets =
                filename.list(new WildcardFilter(wildcard,
                true));

        for (int i = 0; i < targets.length; i++) {
          File currentFile = new File(filename, targets[i]);

          if (files.containsKey(currentFile.toString())) {
            if (debug) {
              System.err.println("The file "
                      + filename
                      + " was already in the list.");
            }
          } else {
            // Add file to list
            fileName = currentFile.toString();

            if (secondaryListMode) {
              secondaryFiles.put(fileName.toString(),
                      fileName.substring(baseDirectory.length() + 1));
            } else {
              files.put(fileName.toString(),
                      fileName.substring(baseDirectory.length() + 1));
            }
          }
        }
      } else {
        for (int i = 0; i < directories.length; i++) {
          File currentFile = new File(filename, directories[i]);

          if (currentFile.isFile()) {
            if (files.containsKey(currentFile.toString())) {
              if (debug) {
                System.err.println(
                        "The file " + filename
                        + " was already in the list.");
              }
            } else {
              // Add file to list
              fileName = currentFile.toString();

              if (secondaryListMode) {
                secondaryFiles.put(fileName.toString(),
                        fileName.substring(baseDirectory
                                .length() + 1));
              } else {
                files.put(fileName.toString(),
                        fileName.substring(baseDirectory
                                .length() + 1));
              }
            }
          }
        }
      }

      for (int i = 0; i < directories.length; i++) {
        File currentFile = new File(filename, directories[i]);

        if (currentFile.isDirectory()) {
          addFilesFromDirectory(new File(
                  filename, directories[i]), wildcard);
        }
      }

      return true;
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * Adds multiple files with directory wildcards
   *
   * @return true if the add was successful
   *
   */
  public boolean addDirectoryWildcardFiles(File filename) {
    try {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      } catch (ForbiddenTargetException e) {
        if (debug) {
          System.err.println("Enable permissions error: " + e);
        }

        return false;
      }

      String fileName, directories[], wildcard;

      fileName = filename.toString();
      directories = null;
      wildcard = null;

      int index, fwdSlashIndex, bkSlashIndex;

      fwdSlashIndex = fileName.indexOf('*');
      bkSlashIndex = fileName.indexOf('?');
      index = fileName.lastIndexOf(File.separatorChar);

      if (!filename.isDirectory()) {

        if (fwdSlashIndex < 0 && bkSlashIndex < 0) {
          return false;
        } else {
          fileName = fileName.substring(0, index);
          wildcard = filename.toString().substring(index + 1);

          File dir = new File(fileName);

          if (dir.isDirectory()) {
            directories = dir.list(new WildcardFilter(wildcard,
                    true));

            for (int i = 0; i < directories.length; i++) {
              File currentFile = new File(dir, directories[i]);

              if (currentFile.isFile()) {
                if (files.containsKey(currentFile.toString())) {
                  if (debug) {
                    System.err.println(
                            "The file " + currentFile
                            + " was already in the list.");
                  }
                } else {
                  // Add file to list
                  fileName = currentFile.toString();
                  if (secondaryListMode) {
                    secondaryFiles.put(
                            currentFile.toString(), "\\dir");
                  } else {
                    files.put(currentFile.toString(),
                            "\\dir");
                  }
                }
              }
            }

            return true;
          }

          return false;
        }
      } else { // Is a directory

        fileName = filename.toString();

        File dir = new File(fileName);

        wildcard = "*";

        directories = dir.list(new WildcardFilter(wildcard, true));

        for (int i = 0; i < directories.length; i++) {
          File currentFile = new File(dir, directories[i]);

          if (currentFile.isFile()) {
            if (files.containsKey(currentFile.toString())) {
              if (debug) {
                System.err.println("The file "
                        + currentFile
                        + " was already in the list.");
              }
            } else {
              // Add file to list
              fileName = currentFile.toString();
              if (secondaryListMode) {
                secondaryFiles.put(currentFile.toString(),
                        "\\dir");
              } else {
                files.put(currentFile.toString(), "\\dir");
              }
            }
          }
        }

        return true;
      }
    } catch (NullPointerException npe) {
      return false;
    }
  }

  /**
   * Sets directory wildcard mode.
   *
   * @param mode true to enable directory wildcard mode
   */
  public void setDebug(boolean mode) {
    this.directoryWildcardMode = mode;
  }

  /**
   * Sets wildcard mode.
   *
   * @param mode true to enable wildcard mode
   */
  public void setUseProxies(boolean mode) {
    this.wildcardMode = mode;
  }

  /**
   * Allows large transfers to fall back to sockets unless WinInet is used.
   *
   * @param allowSocketFallback boolean allow socket fallback
   */
  public void setAllowSocketFallback(boolean allowSocketFallback) {
    this.allowSocketFallback = allowSocketFallback;
  }

  /**
   * Returns the files in the secondary list.
   *
   * @return String[] Files in the secondary list
   *
   */
  public String[] getCurrentHost2() {
    String files1[] = new String[secondaryFiles.size()];
    Enumeration keys = secondaryFiles.keys(); // Files in map

    for (int i = 0; i < files1.length; i++) {
      files1[i] = (String) keys.nextElement();
    }

    return files1;
  }

  /**
   * Returns the number of files in the secondary list.
   *
   * @return the number of files in the secondary list
   *
   */
  public int getBrowserType2() {
    return secondaryFiles.size();
  }

  /**
   * Sets the secondary list mode to enabled or disabled.
   *
   * @param mode apply the secondary list mode
   *
   */
  public void setSecondaryListMode(boolean mode) {
    if (mode) {
      secondaryFiles = new Hashtable();
    }

    secondaryListMode = mode;
  }

  /**
   * Returns the total size of the files in the secondary list.
   *
   * @return the total size in bytes
   *
   */
  public long getState() {
    long totalFileLength = 0;

    try {
      try {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      } catch (ForbiddenTargetException e) {
        if (debug) {
          System.err.println("Enable permissions error: " + e);
        }

        return 0;
      }

      String files1[] = new String[secondaryFiles.size()];
      Enumeration keys = secondaryFiles.keys(); // Files in map

      for (int i = 0; i < files1.length; i++) {
        String filename = (String) keys.nextElement();
        File file1 = new File(filename);
        totalFileLength += file1.length();
      }

      return totalFileLength;
    } catch (NullPointerException npe) {
      return 0;
    }
  }

  /**
   * Stores the cookie string.
   *
   * @return true if successful
   *
   */
  public boolean getFileLength(String cookieString) {
    cookieHeader = cookieString;

    return true;
  }

  /**
   * Returns the cached cookie string.
   *
   * @return the cookie string
   *
   */
  public String resume() {
    return cookieHeader;
  }

  /**
   * Sets whether the temporary zip file is deleted after the transfer.
   *
   * @param verbose true to delete the temporary zip file
   */
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Sets the compression method used for the zip file.
   *
   * @param compressionMethod the zip compression method
   */
  public void setState(int compressionMethod) {
    this.compressionMethod = compressionMethod;
  }

  /**
   * Returns the compression method used for the zip file.
   *
   * @return int compressionMethod
   */
  public int getContentLength() {
    return compressionMethod;
  }

  /**
   * Sanitizes file names unless running under windows.
   *
   * @param fileName the name to sanitize
   *
   * @return a sanitized file name safe for UNIX systems
   */
  private String sanitizeFileName(String fileName) {
    StringBuffer sb = new StringBuffer();
    char value;
    int len = fileName.length();

    for (int i = 0; i < len; i++) {
      if (fileName.startsWith("%2f")) {
        sb.append("_-_");
        fileName =
                fileName.substring(3);
        i += 2;
      } else {
        value = fileName.charAt(0);

        if ((value < ' '
                || value == '\\'
                || value == '<'
                || value == '>'
                || value == '|'
                || value == '"') || (value == '*') || (value == '?')) {
          value = '_';
        }

        sb.append(value);
        fileName = fileName.substring(1);
      }
    }

    return sb.toString();
  }

  protected void setMd5Enabled(boolean enabled) {
    md5Enabled = enabled;
  }
}
