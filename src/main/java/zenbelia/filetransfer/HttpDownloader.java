/*
 * Downloads a set of registered URLs to local files on a background thread, and can unpack .zip
 * downloads into the target file's folder. Callers register URL and File pairs with addFile while
 * canModify() allows it, then start the thread. run asks the browser privilege manager for connect
 * and file access and then calls transferFiles, which waits for state 4. transferFiles opens each
 * URL through openStream using the transport named by transferMethod (URLConnection, Sockets or
 * WinInet), then streams the bytes to disk and updates the shared progress counters that status
 * windows poll. State 5 blocks the copy loops until state 4 returns, other states stop the batch,
 * and failures end in state 2 or 3 with errorCode and statusMessage set.
 */
package zenbelia.filetransfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

import zenbelia.util.TextEncodingUtil;

public class HttpDownloader extends TransferEngine implements Runnable
{
    /**
     * When true, a destination whose name ends in .zip in any letter case is extracted entry by
     * entry instead of being saved as one file.
     */
    private boolean unzipEnabled = false;
    /**
     * Size in bytes of the read buffer for both plain and zip copies; it also sets how many bytes
     * can be copied between two pause or cancel checks.
     */
    private int bufferSize = 16384;
    /**
     * Only stored and returned here; setFinalUrl refuses changes once canModify() is false.
     */
    private URL finalUrl;
    /**
     * Maps each source URL to its destination File, one entry per URL; Hashtable enumeration
     * order, not registration order, decides which file downloads first.
     */
    private Hashtable filesByUrl = new Hashtable();
    /**
     * Stays empty until transferFiles fills it from buildCookieHeader(); while it is empty,
     * neither the URLConnection nor the Sockets branch sends a Cookie header.
     */
    private String cookieHeader = "";
    /**
     * Set only in the URLConnection branch; with no Last-Modified header getLastModified returns
     * 0, which gives the epoch date.
     */
    private Date lastModified;
    private long resumeOffset = -1;

    public HttpDownloader(DownloadClient applet)
    {
        super.applet = applet;
    }

    /**
     * If the privilege manager refuses either privilege, the transfer ends at once in state 2 with
     * errorCode 300 and transferFiles never runs.
     */
    public void run()
    {
        try
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        } catch (ForbiddenTargetException e)
        {
            statusMessage = "Enable permissions error: "+e;
            if (super.debug) { System.err.println(statusMessage); }
            errorCode = 300;
            setState(2);
            return;
        }
        if (super.debug) { System.err.println("Starting main loop."); }
        transferFiles();
    }

    public void start()
    {
        super.start();
    }

    /**
     * Returns a stream positioned at the first body byte. Only the URLConnection branch updates
     * currentFileSize, totalSize and lastModified. The Sockets branch reads the response headers
     * by hand, and a transferMethod matching none of the three names returns null.
     */
    private InputStream openStream(URL url) throws Exception
    {
        InputStream input = null;

        if (super.transferMethod.equals("URLConnection"))
        {
            URLConnection urlConn = url.openConnection();
            urlConn.setDoOutput(false);
            urlConn.setDoInput(true);
            urlConn.setAllowUserInteraction(false);
            urlConn.setUseCaches(true);
            writeHeaders(urlConn);

            if (cookieHeader.length() > 0)
            {
                // The same cookie string is sent under both header names.
                urlConn.setRequestProperty("Cookie", cookieHeader);
                urlConn.setRequestProperty("HTTP_Cookie", cookieHeader);
            }

            if (super.debug) { System.err.println( "Request headers set."); }

            // Getting the input stream sends the request, so response headers such as
            // Content-Length can only be read after this call.
            input = urlConn.getInputStream();

            // We now know the total size to transfer, or not.
            if (urlConn.getContentLength() > 0)
            {
                currentFileSize = urlConn.getContentLength();
            }else
            {
                // Only positive lengths are kept, so an empty body also shows as -1, meaning
                // unknown.
                currentFileSize = -1;
            }
            // totalSize is taken from the server only while it is still negative, so a value from
            // setTotalSize wins. The header is checked again for each file until one gives a
            // positive number.
            if (totalSize < 0)
            {
                try
                {
                    // If the header is missing, getHeaderField returns null and
                    // Long.parseLong(null) throws NumberFormatException, so a missing header is
                    // only logged by the catch below and the download goes on.
                    if (Long.parseLong(urlConn.getHeaderField("X-TotalDownloadSize")) > 0)
                    {
                        totalSize = Long.parseLong(urlConn.getHeaderField("X-TotalDownloadSize"));
                    }
                } catch(NumberFormatException nfe)
                {
                    System.err.println("X-TotalDownloadSize is not valid: "+nfe);
                }
            }
            lastModified = new Date(urlConn.getLastModified());
        } else if (super.transferMethod.equals("Sockets"))
        {
            String GETReq = "GET ";
            String data = "";
            String end = " HTTP/1.0\r\n";
            Socket client = null;

            // Through a proxy, the full URL is sent as the request target. A direct connection
            // sends only the path and query from getFile(). Port -1 means the URL gave none, so 80
            // is used.
            if (super.useProxy)
            {
                if (super.proxyServer.getPort() == -1)
                {
                    client = new Socket(super.proxyServer.getHost(), 80);
                } else
                {
                    client = new Socket(super.proxyServer.getHost(), super.proxyServer.getPort());
                }
                data = url.toString();
            } else if (super.transferMethod.equals("Sockets"))
            {
                if (url.getPort() == -1)
                {
                    client = new Socket(url.getHost(), 80);
                } else
                {
                    client = new Socket(url.getHost(), url.getPort());
                }
                data = url.getFile();
            }
            OutputStream outStream = client.getOutputStream();
            if (super.debug) { System.err.println("Socket connection established."); }

            outStream.write(TextEncodingUtil.toLatinBytes(GETReq));
            outStream.write(TextEncodingUtil.toLatinBytes(data));
            outStream.write(TextEncodingUtil.toLatinBytes(end));
            writeHeaders(outStream);

            StringBuffer rest = new StringBuffer();
            if (cookieHeader.length() > 0)
            {
                rest.append("Cookie: ");
                rest.append(cookieHeader);
                rest.append("\r\n");
            }

            // Two CRLF pairs are appended. With no cookie, rest is just \r\n\r\n, which ends the
            // header block that writeHeaders began.
            rest.append("\r\n");
            rest.append("\r\n");

            outStream.write(TextEncodingUtil.toLatinBytes(rest.toString()));
            outStream.flush();

            if (super.debug) { System.err.println("Request headers sent."); }

            input = client.getInputStream();

            // Skip the response headers up to the empty line
            char[] endOfHeader = {'\r', '\n', '\r', '\n'};
            // The status line is read byte by byte up to the first LF, so its code can be checked
            // before any header or body byte is used.
            int readOut = input.read();
            int pos = 0;
            StringBuffer statusLine = new StringBuffer();
            while (readOut != -1 && readOut != '\n')
            {
                statusLine.append((char) readOut);
                readOut = input.read();
            }
            // A code of 400 or above closes the socket and throws, and transferFiles reports that
            // as a receive error. Codes below 400 go on as a normal download.
            if (isErrorStatus(statusLine.toString()))
            {
                client.close();
                throw new IOException("Server returned "+statusLine.toString().trim());
            }
            // Starting at pos 2 counts the LF that ended the status line as the first CRLF. So a
            // status line followed directly by \r\n reaches pos 4 after two more bytes.
            if (readOut != -1)
            {
                // The status line ended with the first line break
                pos = 2;
                readOut = input.read();
            }
            // pos counts how many bytes of CR LF CR LF have matched in a row. A CR that breaks a
            // run restarts at 1 instead of 0, so a new match can begin on that byte. Example:
            // after the status line, bytes H...\r\n\r\n take pos from 2 to 0, then to 1, 2, 3 and
            // 4.
            while (readOut != -1 && pos != 4)
            {
                if ((char) readOut == endOfHeader[pos])
                {
                    pos++;
                } else
                {
                    if ((char) readOut == endOfHeader[0])
                    {
                        pos = 1;
                    } else
                    {
                        pos = 0;
                    }
                }
                // No read follows the final LF, so the first body byte is left for the caller.
                if (pos != 4)
                {
                    readOut = input.read();
                }
            }
        } else if (super.transferMethod.equals("WinInet"))
        {
            bufferSize = 16384;

            // The WinInet branch builds a user agent from the OS name, architecture and version
            // properties, and passes it with the cookie string and timeout to WinInetInputStream.
            String agent = System.getProperty("os.name")+" ";
            agent += System.getProperty("os.arch")+" ";
            agent += System.getProperty("os.version");

            input = new WinInetInputStream(url, agent, cookieHeader,super.timeout);
        }
        return input;
    }

    /**
     * Success ends in state 1. A FileNotFoundException gives state 2 with errorCode 302, and other
     * exceptions are sorted by the sending flag in the last catch.
     */
    protected void transferFiles()
    {
        boolean noProxy = false;

        // Repeats until state 4 is reached with a usable proxy setup. If proxying is on but
        // proxyServer is null, the state drops back to 0 and the wait starts again. Any other
        // result of waitForState leaves the loop without downloading anything.
        while (!noProxy)
        {
            if (waitForState(4) != 4)
            {
                break;
            } else
            {
                if (super.useProxy && super.proxyServer == null)
                {
                    if (super.debug) { System.err.println("Proxied trasnfer but no proxy set."); }
                    setState(0);
                } else
                {
                    noProxy = true;
                }
            }
        }

        // Files are transferred only when the wait above ended in state 4.
        if (getState() == 4)
        {
            if (super.useProxy && super.transferMethod.equals("URLConnection"))
            {
                // The proxy is set through JVM-wide system properties, so everything in the
                // process can see it. A missing port (-1) is written as 80.
                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", super.proxyServer.getHost());
                if (super.proxyServer.getPort() != -1)
                {
                    System.getProperties().put("proxyPort", Integer.toString(super.proxyServer.getPort()));
                } else
                {
                    System.getProperties().put("proxyPort", "80");
                }
            }

            // currentFileNumber is raised before each file starts, so it counts from 1 while a
            // file is in progress.
            fileCount = filesByUrl.size();
            currentFileNumber = 0;
            // The cookie header is built once per batch and reused for every request.
            cookieHeader = buildCookieHeader();
            Enumeration urls = filesByUrl.keys();
            boolean running = true;
            boolean sending = false;
            URL url;
            File file;
            InputStream input = null;
            OutputStream output = null;

            try
            {
                // running becomes false when a copy loop sees the state leave 4, and then no
                // further file is started.
                while (running && urls.hasMoreElements())
                {
                    url = (URL) urls.nextElement();
                    file = (File) filesByUrl.get(url);
                    currentUrl = url;
                    currentFileNumber++;
                    currentFileName = file.getName();

                    input = openStream(url);

                    if (super.debug) { System.err.println("Connection established."); }

                    // The archive itself is never written to disk. Only its entries are written,
                    // under the folder derived below.
                    if (unzipEnabled && (file.getName().toLowerCase().endsWith(".zip")))
                    {
                        // The file to download is a zip file, so we unzip it on the fly
                        fileBytes = 0;
                        boolean validZipFile = false;

                        if (super.debug) { System.err.println("Receiving and unzipping file number "+currentFileNumber); }
                        // destPrefix becomes the extraction folder. A path ending in a separator
                        // is kept. A path containing a dot anywhere, parent folders included, is
                        // cut back after the last / (or else the last backslash). A path with no
                        // dot gets a separator appended. Examples: C:\dl\a.zip gives C:\dl\, and
                        // /tmp/pack gives /tmp/pack/.
                        String destPrefix = file.getAbsolutePath();
                        if (!(destPrefix.endsWith("\\") || destPrefix.endsWith("/")))
                        {
                            if (destPrefix.indexOf(".") != -1)
                            {
                                if (destPrefix.indexOf("/") != -1)
                                {
                                    destPrefix = destPrefix.substring(0,destPrefix.lastIndexOf("/")+1);
                                } else
                                {
                                    destPrefix = destPrefix.substring(0,destPrefix.lastIndexOf("\\")+1);
                                }
                            } else
                            {
                                destPrefix = destPrefix +System.getProperty("file.separator");
                            }
                        }
                        // input is replaced by the zip stream so that the catch blocks close the
                        // outer stream; closing a ZipInputStream also closes the network stream
                        // beneath it.
                        ZipInputStream zipInput = new ZipInputStream(input);
                        input = zipInput;
                        ZipEntry ze;
                        // getNextEntry returns null at the end of the archive, and also on the
                        // first call when the data does not start with a zip entry header, which
                        // leaves validZipFile false.
                        while (running && (ze = zipInput.getNextEntry()) != null)
                        {
                            // Each zip entry is processed separately
                            validZipFile = true;
                            String currentFileName = ze.getName();
                            // Both paths are made canonical before the compare, so an entry such
                            // as ../x.txt that resolves above destPrefix is not written. Its
                            // compressed size is still added to the progress counters below.
                            if (!isInsideFolder(new File(destPrefix), new File(destPrefix + currentFileName)))
                            {
                                // The entry would be extracted outside the destination folder
                                if (super.debug) { System.err.println("\tSkipping entry "+currentFileName+": outside of "+destPrefix); }
                            } else if (!(ze.isDirectory()))
                            {
                                byte[] data = new byte[bufferSize];
                                File theFile;

                                theFile = new File(destPrefix + currentFileName);
                                // Parent folders are created here, because the archive may list a
                                // file before its folder entry or have no folder entry at all.
                                theFile.getParentFile().mkdirs();
                                BufferedOutputStream fileWriter = new BufferedOutputStream(new FileOutputStream(theFile));
                                output = fileWriter;
                                if (super.debug) { System.err.println("\tWriting file "+destPrefix + currentFileName); }
                                try
                                {
                                    int b;
                                    // Each buffer is written before the state is checked, so a
                                    // stop takes effect within one buffer. In state 5 the thread
                                    // blocks in waitForState. If the state is anything but 4 after
                                    // that, the batch stops and the partly written entry stays on
                                    // disk.
                                    while ((b = zipInput.read(data, 0, bufferSize)) != -1)
                                    {
                                        fileWriter.write(data, 0 ,b);
                                        if (getState() == 5)
                                        {
                                            waitForState(4);
                                        }
                                        if (getState() != 4)
                                        {
                                            running = false;
                                            break;
                                        }
                                    }
                                } catch (Exception writeException)
                                {
                                    // A read or write failure closes and deletes the partial entry
                                    // file, then passes the exception on to the outer handlers.
                                    fileWriter.close();
                                    theFile.delete();
                                    throw writeException;
                                }

                                fileWriter.flush();
                                fileWriter.close();
                            } else
                            {
                                // It's a directory, we create it.
                                String dirName = destPrefix+currentFileName;
                                File newFile = new File(dirName);
                                if (super.debug) { System.err.println("\tCreating directory "+dirName); }
                                newFile.mkdirs();
                            }
                            // Progress grows by the compressed size ZipEntry reports, so bytesDone
                            // counts archive bytes, on the same scale as Content-Length, not
                            // extracted bytes.
                            bytesDone += ze.getCompressedSize();
                            fileBytes += ze.getCompressedSize();
                            // closeEntry skips any unread data of the entry, so the stream is
                            // positioned at the next entry.
                            zipInput.closeEntry();
                        }
                        if (!validZipFile)
                        {
                            // No zip entry was found, meaning the file to transfer is *not* a valid zip file.
                            if (super.debug) { System.out.println("File number "+currentFileNumber+" has been skipped: it is not a valid zip file"); }
                        }
                        // input is the same zip stream here, so this also releases the network
                        // stream before continue moves on to the next file.
                        zipInput.close();
                        input.close();
                        continue; // next file
                    }

                    // The file transfer is not zipped, we write it directly
                    BufferedOutputStream fileWriter = new BufferedOutputStream(new FileOutputStream(file));
                    output = fileWriter;
                    byte[] data = new byte[bufferSize];
                    // The first read happens before any state check, so one buffer is always
                    // fetched.
                    int available = input.read(data);
                    fileBytes = 0;
                    if (super.debug) { System.err.println("Receiving file number "+currentFileNumber); }
                    boolean transferring = true;

                    // In state 4 it copies until end of stream or a state change. State 5 blocks
                    // until 4 returns. States 6, 2 and 3 stop the whole batch. Any other state is
                    // checked again on the next pass.
                    while (transferring && running)
                    {

                        if (getState() == 4)
                        {
                            // The state is read again after every buffer. A short read still
                            // writes exactly the available bytes. Example: 1000 bytes read into a
                            // 16384-byte buffer adds 1000 to fileBytes and bytesDone.
                            while (available != -1 && getState() == 4)
                            {
                                fileWriter.write(data, 0 ,available);
                                fileBytes += available;
                                bytesDone += available;
                                // A read that fails ends the transfer as a receive error.
                                available = input.read(data);
                            }
                            // Only end of stream finishes the file. Leaving the inner loop because
                            // of a state change keeps transferring true, so the outer checks
                            // handle the new state.
                            if (available == -1)
                            {
                                // end of file, go to next one
                                transferring = false;
                            }
                        } else if (getState() == 6)
                        {
                            running = false;
                            break;
                        } else if (getState() == 5)
                        {
                            waitForState(4);
                        } else if (getState() == 2)
                        {
                            if (super.debug) { System.err.println("A send error occurred."); }
                            running = false;
                            break;
                        } else if (getState() == 3)
                        {
                            if (super.debug) { System.err.println("A receive error occurred."); }
                            running = false;
                            break;
                        }
                    }

                    // Streams are flushed and closed normally only while still in state 4. After a
                    // stop they are closed with errors ignored, and the partial file remains.
                    if (getState() == 4)
                    {
                        fileWriter.flush();
                        fileWriter.close();
                        input.close();
                    } else
                    {
                        closeQuietly(input, fileWriter);
                    }
                }

                if (super.debug) { System.err.println("Files transfered, getting final URL"); }
                // After the last file the batch waits for state 4 once more. State 1 and the
                // success message are set only when that wait returns 4; otherwise the stopping
                // state stays as it is.
                if (waitForState(4) == 4)
                {
                    setState(1);
                    statusMessage = "Transfer completed successfully";
                }
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException comes both from URLConnection on a 404 response and from
                // FileOutputStream when the destination cannot be opened, so both cases get
                // errorCode 302.
                closeQuietly(input, output);
                statusMessage = "File not found\n"+e.toString();
                errorCode = 302;
                if (super.debug) { System.err.println(statusMessage); }
                setState(2);
            }catch (Exception e)
            {
                closeQuietly(input, output);
                // Any other failure, such as an HTTP error status from the Sockets branch or an
                // I/O error while copying, gives state 2 with errorCode 300 when sending is true,
                // or else state 3 with errorCode 200.
                if (sending)
                {
                    statusMessage = "Send error\n";
                    errorCode = 300;
                    setState(2);
                } else
                {
                    statusMessage = "Receive error\n";
                    errorCode = 200;
                    setState(3);
                }
                statusMessage += e.toString();
                // The stack trace is printed even when debug is off.
                e.printStackTrace();
                if (super.debug) { System.err.println(statusMessage); }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments. The base gets a trailing separator so
     * /data/out does not accept /data/output/x. A target equal to the base folder returns false.
     * An IOException from making a path canonical propagates and fails the batch.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Takes the code between the first and second spaces. Example: HTTP/1.1 404 Not Found gives
     * 404, which is at least 400, so the result is true. A line not starting with HTTP/, with no
     * space, or with a non-numeric code returns false, so that response is treated as a success.
     */
    private static boolean isErrorStatus(String statusLine)
    {
        String line = statusLine.trim();
        int start = line.indexOf(' ');
        if (!line.startsWith("HTTP/") || start == -1)
        {
            return false;
        }
        String code = line.substring(start + 1).trim();
        if (code.indexOf(' ') != -1)
        {
            code = code.substring(0, code.indexOf(' '));
        }
        try
        {
            return Integer.parseInt(code) >= 400;
        } catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    /**
     * Closes the output before the input, and closing the buffered writer flushes its pending
     * bytes to the file. Either argument may be null, and close errors are ignored.
     */
    private static void closeQuietly(InputStream in, OutputStream out)
    {
        try
        {
            if (out != null) { out.close(); }
        } catch (IOException e)
        {
        }
        try
        {
            if (in != null) { in.close(); }
        } catch (IOException e)
        {
        }
    }

    public void setUnzipEnabled(boolean enable)
    {
        unzipEnabled = enable;
    }

    /**
     * Returns false and keeps the old value once canModify() is false.
     */
    public boolean setFinalUrl(URL url)
    {
        if (canModify())
        {
            finalUrl = url;
            if (super.debug) { System.err.println("Final URL is now \""+ finalUrl +"\".");}
            return true;
        } else
        {
            // Applet no longer in a modifiable state
            return false;
        }
    }

    public URL getFinalUrl()
    {
        return finalUrl;
    }

    /**
     * Returns true only when the pair was stored. Null arguments are refused. A URL already listed
     * is refused unless allowDuplicate is true, in which case the new File replaces the old one.
     * fileCount is not changed here; updateFileCount or transferFiles refresh it.
     */
    public boolean addFile(URL location, File filename, boolean allowDuplicate)
    {
        if (canModify())
        {
            if (location == null || filename == null)
            {
                if (super.debug) { System.err.println("Location and filename can not be null."); }
                return false;
            }

            if (allowDuplicate || !(filesByUrl.containsKey(location)))
            {
                filesByUrl.put(location, filename);
                if (super.debug) { System.err.println("URL \""+ location +"\" will be saved to \""+ filename +"\""); }
                return true;
            } else
            {
                if (super.debug) { System.err.println("URL \""+ location +"\"was already listed."); }
                return false;
            }
        } else
        {
            // Applet no longer in a modifiable state
            return false;
        }
    }

    /**
     * Returns the collected result text once and clears it, so each poll gets only the text
     * gathered since the previous call. Being synchronized, the read and the reset happen
     * together.
     */
    public synchronized String getResponseText()
    {
        String str = result;
        result = "";
        return str;
    }

    /**
     * A positive value set here stops openStream from using X-TotalDownloadSize, because that
     * header is read only while totalSize is negative.
     */
    public synchronized void setTotalSize(long size)
    {
        totalSize = size;
    }

    public synchronized void updateFileCount()
    {
       fileCount = filesByUrl.size();
    }


}
