/*
 * Builds and sends a multipart/form-data POST of queued form values and local files on its own
 * thread. Progress and errors are reported through fields and states inherited from
 * TransferEngine. Callers queue work with addFormElement, addFile (optionally in wildcard,
 * recursive or staging mode) and zipFilesToTemp, and set limits and the post URL while canModify
 * allows it. run enables privileges and calls performUpload, which waits for state 4 and has
 * canStartUpload validate the queue and compute the exact request length. It then opens a
 * URLConnection, a raw socket or an HttpPostStream according to transferMethod and writes form
 * fields, each file part (optionally Twofish-encrypted) and the closing boundary, then reads the
 * reply into result. The files table maps each path to "\\file", "\\dir" or a relative name, and
 * that value decides both the counted length and the headers sent.
 */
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

import zenbelia.util.MimeTypes;
import zenbelia.util.TextEncodingUtil;
import zenbelia.util.TwofishCipher;
import zenbelia.util.WildcardFilter;

public class FileUploader extends TransferEngine implements Runnable
{
    // When true, the temporary zip file is deleted after the upload.
    protected boolean   zipFiles = false;
    /**
     * Passed to ZipOutputStream.setMethod by zipFilesToTemp; because every entry gets its size and
     * CRC set before its data, ZipEntry.STORED works as well as the default DEFLATED.
     */
    protected int       compressionMethod = ZipEntry.DEFLATED;

    /**
     * When true, canStartUpload counts an extra header per file, and performUpload reads each file
     * one extra time before sending it to build that header.
     */
    protected boolean     includeMd5 = false;
    /**
     * Prefix of the per-file MD5 header line; its length plus 34 is what canStartUpload adds to
     * each file part.
     */
    private String      md5Header = "X-MD5: ";

    /**
     * Consulted only when the os.name property does not start with "win"; then zip entry names,
     * filename attributes and relative names pass through sanitizeFileName, which keeps their
     * character count, so the precomputed length still matches.
     */
    protected boolean   sanitizeFileNames = true;

    /**
     * Set only on the socket transport, when a response header line contains "302 Object moved".
     */
    protected boolean redirected = false;
    /**
     * Text following "Location: " on a response line, captured only after the redirect line has
     * been seen.
     */
    protected String redirectLocation;


    // Define constants.
    private String boundary                 = "9521E313-FF18-11D1-A048-00A024E2E77C";
    /**
     * Ends with an opening quote; every writer puts the part name right after it and then a
     * closing quote, which is why the size counts add 1 for the quote.
     */
    private String dispositionHeader        = "Content-Disposition: form-data; name=\"";
    /**
     * Written only for files whose table value is a real relative name, not one of the "\\file" or
     * "\\dir" markers.
     */
    private String relativeNameHeader       = "X-RelativeFileName: ";
    private String contentTypeHeader        = "Content-Type: ";
    /**
     * Used only when sendLastModified is true, followed by the file's modification time in GMT
     * string form.
     */
    private String lastModifiedHeader       = "X-Last-Modified: ";
    /**
     * Chunk size for reading file bodies and size of the Twofish ciphertext buffer; setBufferSize
     * allows 1024 to 1048576, and the WinInet transport overwrites it with 16384.
     */
    private int    bufferSize               = 1024; // Default buffer size = 1K.

    // Define internal variables.
    private URL                       postUrl;                 // The URL to post the data to.
    /**
     * Compared against each file's length in canStartUpload; -1 turns the check off.
     */
    private long                      maxFileSize        = -1; // The maximum filesize that can be uploaded.
    /**
     * Compared against the whole computed request length, form fields included; -1 turns the check
     * off.
     */
    private long                      maxTransferSize    = -1; // The maximum total size of the upload.
    /**
     * -1 turns the upper file-count check off; 0 rejects every upload that has files.
     */
    private int                       maxFiles           = -1; // The maximum number of files that can be uploaded.
    /**
     * Starts at 0, so by default no minimum applies; a negative value behaves the same because a
     * file count is never negative.
     */
    private int                       minFiles;                // The minimum number of files required.
    /**
     * Each name maps to a Vector of String values kept in add order; every value becomes its own
     * multipart part under the same name.
     */
    private Hashtable                 formFields         = new Hashtable(); // The Hashtable holding the FormElements.
    // Files to upload, mapped to "\\file", "\\dir" or their relative name.
    private Hashtable                 files              = new Hashtable();
    /**
     * Read by both canStartUpload and performUpload; it must not change between the two calls, or
     * the counted length and the sent headers differ.
     */
    private boolean                   sendLastModified   = false;

    // Wildcard mode variables.
    private String                    baseDirectory;                     // The 'base' directory of a scheme.
    /**
     * If true, will treat the provided filename as a wildcard matching
     * pattern. This is similar to Recursive matching, except
     * it will not look any deeper than the root directory.
     */
    private boolean           wildcardMode       = false;

    /**
     * If true, will treat the provided filename as a recursive
     * matching pattern.
     */
    private boolean           recursiveMode      = false;

    /**
     * If true, will automatically select the transport method best suited for the upload.
     */
    private boolean           autoSelectTransport= false;
    // Files added while staging is enabled.
    private Hashtable                 stagedFiles        = new Hashtable();
    /**
     * When true, addFile and the pattern methods put new paths in stagedFiles instead of files;
     * canStartUpload and performUpload read only files.
     */
    private boolean           stagingEnabled     = false;


    /**
     * Marks a rule violation found by canStartUpload, which performUpload turns into state 2; a
     * false return without it makes performUpload set state 0 and wait again.
     */
    private boolean   failed = false;

    /**
     * Held for setFinalUrl and getFinalUrl; starts empty rather than null.
     */
    private String    finalUrl = "";

    /**
     * Creates the uploader for the given client.
     */
    public FileUploader(UploadClient applet)
    {
        // The client goes into the applet field inherited from TransferEngine; nothing else is set
        // up, so limits, URL and files must be supplied before the upload starts.
        super.applet = applet;
    }

    //////////////////////////////////////
    //           Java Methods           //
    /////////////////////////////////////

    /**
     * Entry point of the upload thread. Enables the required
     * privileges and then performs the upload.
     */
    public void run()
    {
        // Both privileges are requested before any socket or file access; if either is refused,
        // error 303 and state 2 are recorded and performUpload is never called.
        try
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            super.statusMessage = "Enable permissions error: " + e;
            super.errorCode = 303;
            if(super.debug)
                System.err.println(super.statusMessage);
            setState(2); // send error
            return;
        }

        // Start the main loop.
        if (super.debug)
        {
            System.err.println("Starting main loop.");
        }

        // Runs the whole validation, send and receive sequence on this thread.
        performUpload();
    }

    public void start()
    {
        super.start();
    }

/* Pre-Upload Methods */

    /**
     * Determines whether or not the field information is set correctly,
     * and that an upload can take place. On success the total request
     * size is stored and true is returned; otherwise the status message
     * and error code are set and false is returned.
     */
    public boolean canStartUpload()
    {
        // Cleared first so a failure from an earlier attempt cannot make performUpload report an
        // error for this one.
        failed = false;
        // Returns false without setting failed, so performUpload answers with state 0 rather than
        // an error and waits to be started again.
        if(super.useProxy && super.proxyServer == null)
        {
            if (super.debug)
            {
                System.err.println("No proxy server set.");
            }
            return false;
        }

        long sendingSize = 0;
        // Two bytes per CRLF; every size below is built from the same pieces the writers emit, so
        // the total can be sent as Content-Length before any data goes out.
        int lineSize = "\r\n".length();
        // The extra 2 is the "--" written before the boundary on every delimiter line.
        int boundarySize = boundary.length() + 2;
        int dispositionSize = dispositionHeader.length();
        long fileSize = 0;
        long headerSize = 0;
        int ctHeaderSize = contentTypeHeader.length();
        String relativeName = null;
        long miscSize = 0;
        long filesSize = 0;
        int lastModifiedSize = lastModifiedHeader.length();

        // Preliminarily calculate formFields size.
        Enumeration elementEnum = formFields.keys();
        // A field's per-value header cost covers the delimiter line, the disposition line with
        // name and closing quote, the blank line and the CRLF after the value: four CRLFs in all.
        // For a field "a" with values "x" and "yz" and a header cost h, this loop adds (1 + h) +
        // (2 + h).
        while (elementEnum.hasMoreElements())
        {
            String element = (String)elementEnum.nextElement(); // Get the element name.
            Vector value = (Vector)formFields.get(element);     // Get the Vector of values.
            headerSize = boundarySize + lineSize +
                         dispositionSize +
                         (int)TextEncodingUtil.byteLength(element, super.encoding) + 1 + // +1 is for quote char.
                         lineSize + lineSize +
                         lineSize;
            Enumeration valueEnum = value.elements();
            while(valueEnum.hasMoreElements())
            {
                String valueString = (String)valueEnum.nextElement();   // Get the value.
                // Each value repeats the full header, matching writeFormFields, which writes the
                // header again for every value of the same name.
                sendingSize += (int)TextEncodingUtil.byteLength(valueString, super.encoding) + headerSize;
                
            }
        }

        // Preliminarily calculate files size.
        int numberFiles = files.size();
        // An empty list records error 302 and state 2, but execution goes on to the count checks
        // below, which decide the return value.
        if (files.size() == 0)
        {
            super.statusMessage = "File not found\n";
            super.errorCode = 302;
            if (super.debug)
            {
                System.err.println(super.statusMessage);
            }
            setState(2); // send error
        }

        // Check to see if number of files is acceptable.
        if (numberFiles < minFiles || (maxFiles != -1 && numberFiles > maxFiles))
        {
            // With the defaults (minFiles 0, maxFiles -1) any count passes; a count outside the
            // range sets failed so performUpload reports an error instead of retrying.
            if (numberFiles < minFiles)
            {
                super.statusMessage = "Total number of files less than minimum requirement.\n";
                super.errorCode = 310;
                if (super.debug)
                {
                    System.err.println(super.statusMessage);
                }
            }
            else                        // numberFiles > maxFiles
            {
                super.statusMessage = "Total number of files bigger than maximum requirement.\n";
                super.errorCode = 311;
                if (super.debug)
                {
                    System.err.println(super.statusMessage);
                }
            }
            failed = true;
            return false;
        }

        // The number of files is OK, go ahead and loop through them and check
        //    filesizes and calculate entire size...
        Enumeration fileListEnum = files.keys();
        // Part names are "file1", "file2" and so on; performUpload numbers them the same way from
        // currentFileNumber, so the summed name lengths agree even though each loop enumerates the
        // table separately.
        long fileIntPart = 1;
        while (fileListEnum.hasMoreElements())
        {
            // Get the file from the vector.
            String fileString = (String)fileListEnum.nextElement();
            File file = new File(fileString);
            // File.length returns 0 for a path that no longer exists, so a vanished file is
            // counted as empty here and fails only when performUpload opens it.
            fileSize = file.length();          // Get the file size.

            String lastModified = "";
            if (sendLastModified)
            {
                // performUpload formats the time with the same call, so the counted length equals
                // the sent one.
                lastModified = new Date(file.lastModified()).toGMTString();
            }

            // Verify that filesize is acceptable.
            if (maxFileSize != -1 && fileSize > maxFileSize)
            {
                // The first oversized file ends the check; files after it are not examined.
                super.statusMessage = "The file \"" + fileString + "\" exceeds the maximum file size.\n";
                super.errorCode = 313;
                if (super.debug)
                {
                    System.err.println(super.statusMessage);
                }
                failed = true;
                return false;
            }

            // The file size is OK, add sizes to running total...

            // Calculate headers.
            String fileIntString = "file" + fileIntPart;
            fileIntPart++;
            // Counts the delimiter line and the disposition line with part name and filename
            // attribute; the filename is the full path string, the same text performUpload writes,
            // and sanitizing keeps its character count.
            headerSize = boundarySize + lineSize +
                         dispositionSize +
                         fileIntString.length() + 13 +                                                                     // 13 is length of filename attribute.
                         TextEncodingUtil.byteLength(fileString, super.encoding) + 1 + lineSize;       // +1 is for quote char.
            if (includeMd5)
                headerSize += md5Header.length() + 34;

            // The value stored for the path decides whether an X-RelativeFileName line is counted;
            // performUpload applies the same test when writing, so both places must stay in step.
            relativeName = (String)files.get(fileString);
            if (!(relativeName.toString() == "\\file") && !(relativeName.toString() == "\\dir"))
            {
                headerSize += TextEncodingUtil.byteLength(relativeNameHeader, super.encoding) + TextEncodingUtil.byteLength(relativeName, super.encoding) + lineSize;
            }

            // The MIME type text comes from MimeTypes.getMimeType on the path, the same call
            // performUpload makes for the header.
            headerSize += ctHeaderSize +
                          MimeTypes.getMimeType(fileString).length() +  // MIME Type.
                          lineSize;                                     // Final header \r\n.

            if (sendLastModified)
            {
                headerSize += lastModifiedSize + lastModified.length() + lineSize;
            }

            // Calculate miscellaneous sizes that are accompanied with every file
            //    upload, i.e. preceding \r\n before each file's data...
            miscSize = headerSize + lineSize + (fileSize + lineSize);

            // Calculate total correct size regardless of if the maximum transfer
            //    size has been exceeded or not.
            filesSize += miscSize;

        }   // end while

        // Add the final boundary and \r\n.
        miscSize = boundarySize + 2 + lineSize;
        // Closing delimiter "--" + boundary + "--" and CRLF. Each file part before it costs its
        // headers, the CRLF ending them, the body and a trailing CRLF: a 100-byte file with 200
        // bytes of headers counts 200 + 2 + 100 + 2 = 304.
        filesSize = miscSize + filesSize;

        // The filesize is acceptable, now verify that the total transfer
        //    size (form elements and files) is acceptable.
        if(maxTransferSize != -1 && sendingSize + filesSize > maxTransferSize)
        {
            // Form values and file parts count together against the limit; on overflow
            // super.totalSize is not touched, so it keeps its previous value.
            super.statusMessage = "Transfer size larger than maximum transfer size.\n";
            super.errorCode = 312;
            if (super.debug)
            {
                System.err.println(super.statusMessage);
            }
            failed = true;
            return false;
        }

        // The entire transfer size is correct and acceptable, store it
        //    for the super class.
        super.totalSize = sendingSize + filesSize;

        // Check to see if we should automatically adjust the transport to be able to handle very large files.
        // >16MB and not explicitly set to WinINet is forced to Sockets.
        if(autoSelectTransport && super.totalSize > 16777216)
        {
            // The comparison is case-insensitive here; any method other than wininet,
            // URLConnection included, is replaced by Sockets once the computed length passes
            // 16777216 bytes.
            if(!super.transferMethod.toLowerCase().equals("wininet"))
            {
                super.transferMethod = "Sockets";
            }
        }
        // super.fileCount carries the number of files to upload at this point, before any
        // server reply exists.
        super.fileCount = numberFiles;
        return true;
    }

    /**
     * Writes the formFields to the PostStream.  This assumes
     * that canStartUpload() has been successfully called.
     * This is such because it may modify various variables.
     */
    private void writeFormFields(OutputStream out) throws IOException
    {
        // Delimiter line and disposition prefix are built once; only the field name differs from
        // part to part.
        String boundaryNameEndAndLine = "--" + boundary + "\r\n" + dispositionHeader;
        String nameEndAndLfCrLf = "\"\r\n\r\n";

        Enumeration elementEnum = formFields.keys();
        while (elementEnum.hasMoreElements())
        {
            String element = (String)elementEnum.nextElement(); // Get the element name.
            StringBuffer headerBuf = new StringBuffer();
            headerBuf.append(boundaryNameEndAndLine);
            headerBuf.append(element);
            headerBuf.append(nameEndAndLfCrLf);
            String header = headerBuf.toString();
            // The header's encoded length plus the value's trailing CRLF is added to bytesDone per
            // value, so progress moves by exactly what canStartUpload counted.
            int headerSize = (int)TextEncodingUtil.byteLength(header, super.encoding) + "\r\n".length();
            Vector value = (Vector)formFields.get(element);     // Get the Vector of values.
            Enumeration valueEnum = value.elements();
            while(valueEnum.hasMoreElements())
            {
                String valueString = (String)valueEnum.nextElement();   // Get the value.
                // A field with several values goes out as several parts with the same name, each
                // with its own delimiter; Hashtable enumeration decides which field comes first.
                out.write(TextEncodingUtil.getEncodedBytes(header, super.encoding));
                out.write(TextEncodingUtil.getEncodedBytes(valueString, super.encoding));
                out.write(TextEncodingUtil.toLatinBytes("\r\n"));
                super.bytesDone += headerSize + (int)TextEncodingUtil.byteLength(valueString, super.encoding); // Add values to bytesDone.
            }
        }
    }

    //Zip multiple files to temp
    public void zipFilesToTemp( )
    {
        // Enable permissions.
        try
        {
            // Without both privileges the method records error 303, sets state 2 and leaves the
            // file list as it was.
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            super.statusMessage = "Enable permissions error: " + e;
            super.errorCode = 303;
            if(super.debug)
                System.err.println(super.statusMessage);
            setState(2); // send error
            return;
        }

        FileOutputStream dest = null;
        try
        {
            if (super.debug)
                System.err.println("Creating "  + System.getProperty("user.home") + System.getProperty("file.separator") +"SAJFilesTemp.zip");
            // Always the same path in the user's home directory, so a second call overwrites the
            // previous archive; FileOutputStream truncates an existing file.
            File zipFile = new File(System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip");
            if (super.debug)
                System.err.println("File "  + System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip" + " created.");
            dest = new FileOutputStream(zipFile);
            ZipOutputStream zout = new ZipOutputStream(dest);
            // Any value other than the two ZipOutputStream methods makes setMethod throw, which
            // the catch at the end only logs.
            zout.setMethod(getCompressionMethod());
            Enumeration fileEnum = files.keys();
            // Reset here, and performUpload resets it again before numbering the file parts.
            super.currentFileNumber = 0;

            // baseDirectoriesCounter makes names of loose files unique, directories maps each
            // source base folder path to the folder name used inside the zip, and
            // directoriesCounter counts how many distinct base folders share one folder name.
            for (Hashtable baseDirectoriesCounter = new Hashtable(), directories = new Hashtable(), directoriesCounter = new Hashtable();
                 fileEnum.hasMoreElements(); )
            {
                String fileString = (String)fileEnum.nextElement();
                File file = new File(fileString);
                byte[] buffer = new byte[1024];
                CRC32 zipfileCrc = new CRC32();
                FileInputStream in = new FileInputStream(file);
                int bytesRead;

                // This first pass only computes the CRC: size and CRC are set on the entry before
                // its data, as a STORED entry requires, so the file must not change before the
                // copy below.
                try
                {
                    while ((bytesRead = in.read(buffer)) > -1)
                        zipfileCrc.update(buffer, 0, bytesRead);
                }
                finally
                {
                    in.close();
                }

                String decideName, _zipEntryName=null;

                // The table value decides the path inside the zip: "\\file" puts the file at the
                // root, "\\dir" under its parent folder's name, and a relative name under the
                // folder that the relative name hangs from.
                String relativeName = (String)files.get(fileString);

                if (!relativeName.equals("\\file"))
                {
                    String _fs = System.getProperty("file.separator");
                    String absPath= file.getAbsolutePath();
                    String baseFolderPath;
                    // For "\\dir" the base folder is the file's parent. For a relative name it is
                    // the absolute path cut just before the relative part: /home/u/docs/a/b.txt
                    // with relative name a/b.txt gives /home/u/docs and folder name docs.
                    if(relativeName.equals("\\dir"))
                        baseFolderPath= absPath.substring(0,absPath.lastIndexOf(_fs));
                    else
                        baseFolderPath = absPath.substring(0, absPath.indexOf(relativeName) - 1);

                    String currentBaseFolder = baseFolderPath.substring(baseFolderPath.lastIndexOf(_fs) + 1);
                    // A base folder seen before reuses the name it was given, so files from one
                    // folder stay together in the zip.
                    if(directories.containsKey(baseFolderPath))
                    {
                        String removeBaseFolder = (String)directories.get(baseFolderPath);
                        decideName=removeBaseFolder +_fs + relativeName;
                    }
                    else
                    {
                        // Hashtable.contains tests values, not keys, so this asks whether another
                        // base path already took this folder name. A first /x/docs keeps docs; a
                        // later /y/docs becomes docs_(1) and a third becomes docs_(2).
                        if(!directories.contains(currentBaseFolder))
                        {
                            directories.put(baseFolderPath,currentBaseFolder);
                            directoriesCounter.put(currentBaseFolder, new Integer(1));
                        }
                        else
                        {
                            Integer currentLoop = (Integer)directoriesCounter.get(currentBaseFolder);
                            directoriesCounter.put(currentBaseFolder, new Integer(1 + currentLoop.intValue()));
                            currentBaseFolder+="_(" + currentLoop + ")";
                            directories.put(baseFolderPath,currentBaseFolder);
                        }
                    }

                    // The final name is always rebuilt from the mapping; for "\\dir" entries only
                    // the file's own name follows the folder.
                    if(relativeName.equals("\\dir"))
                        decideName=(String)directories.get(baseFolderPath)+ _fs + file.getName();
                    else
                        decideName=(String)directories.get(baseFolderPath)+ _fs + relativeName;

                }
                else
                {
                    // Loose files keep their name the first time; repeats get a numeric suffix
                    // after the whole name, so two report.txt files become report.txt and
                    // report.txt_(1).
                    decideName=file.getName();
                    if(!baseDirectoriesCounter.containsKey(file.getName()))
                        baseDirectoriesCounter.put(decideName, new Integer(1));
                    else
                    {
                        Integer currentLoop = (Integer)baseDirectoriesCounter.get(file.getName());
                        decideName+="_(" + currentLoop + ")";
                        Integer newBaseLoop=new Integer(1 + currentLoop.intValue());
                        baseDirectoriesCounter.put(file.getName(), newBaseLoop);
                    }
                }
                ZipEntry entry ;
                // Windows hosts, or sanitizeFileNames set to false, keep the name as built;
                // elsewhere characters such as backslash and * become underscores.
                if(((System.getProperty("os.name")).toLowerCase()).startsWith("win") || !sanitizeFileNames)
                    entry = new ZipEntry(decideName);
                else
                    entry = new ZipEntry(sanitizeFileName(decideName));

                entry.setSize(file.length());
                entry.setTime(file.lastModified());
                entry.setCrc(zipfileCrc.getValue());
                zout.putNextEntry(entry);
                // Second pass copies the bytes into the entry through the same 1024-byte buffer.
                FileInputStream in2 = new FileInputStream(file);
                // Transfer bytes from in to out
                int len;
                try
                {
                    while ((len = in2.read(buffer)) > -1)
                        zout.write(buffer, 0, len);
                }
                finally
                {
                    in2.close();
                }
                zout.closeEntry();
            }
            // Closing the stream writes the zip's central directory; the archive is complete on
            // disk only after this.
            zout.close();

            if (super.debug)
                System.err.println("Files successfully zipped");

            // The original paths are dropped and the archive is queued in their place through
            // addFile, so canModify, wildcard or recursive mode and staging all apply to it; if
            // addFile refuses, the list stays empty.
            files.clear( );
            if (super.debug)
                System.err.println("Files cleared");
            if(addFile(zipFile))
            {
                if (super.debug)
                    System.err.println("Zipfile added successfully");
            }

            else
            {
                if (super.debug)
                    System.err.println("Zipfile NOT added successfully");
            }
        }

        catch(Throwable t)
        {
            // Any failure, an unreadable file included, is only printed in debug mode; no error
            // code or state is set, and a failure before the archive is closed leaves the file
            // list unchanged.
            if (super.debug)
                System.err.println("Exception : " + t.toString( ));
        }
        finally
        {
            if (dest != null)
            {
                try
                {
                    dest.close();
                }
                catch(IOException e)
                {
                }
            }
        }
    }

    protected void performUpload()
    {
        // Validation loop: it repeats until canStartUpload succeeds or reports a hard failure.
        boolean searching = true;

        // Loop until the upload can start or has failed.
        while(searching)
        {
            // After waitForState(4) the state is read again; state 6 skips validation and goes
            // round the loop once more.
            waitForState(4);

            if(getState() == 6)
                continue;

            if(canStartUpload())
            {
                searching = false;
            }
            else
            {
                if (super.debug)
                {
                    System.err.println("Can not start upload");
                }
                // A hard failure ends the loop in state 2; otherwise state 0 is set and the next
                // pass waits for state 4 again, which lets a caller supply a missing proxy server
                // and retry.
                if (failed == true)
                    {
                    setState(2); // send error
                    searching = false;
                    failed = false;
                }
                else
                {
                    setState(0);
                }

            }
        }

        // Declare streams.
        OutputStream postStream = null;
        Socket socket = null;
        FileInputStream in = null;
        // Stays true until the whole request is flushed; the final catch uses it to choose between
        // a send error (300, state 2) and a receive error (200, state 3).
        boolean sending = true;

        try
        {
            // After a hard failure the state is 2, so nothing is connected or sent.
            if (getState() == 4)
            {
                // Only the object for the chosen transport is created; the reply is later read
                // from that same object.
                URLConnection connection = null;

                if(super.debug)
                {
                    System.err.println("The transfer is using \"" + super.transferMethod + "\".");
                }

                // Set up connection with appropriate protocol.
                if(super.transferMethod.equals("URLConnection"))
                {
                    // Activate and establish connection.
                    connection = postUrl.openConnection();
                    // Output is needed for the POST body and input for the reply, both on this one
                    // connection.
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setAllowUserInteraction(false);
                    connection.setUseCaches(false);

                    // Add header info.
                    writeHeaders(connection);
                    String userAgent = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // The declared length is super.totalSize from canStartUpload; every byte
                    // written afterwards must add up to it exactly.
                    connection.setRequestProperty("Content-Length", Long.toString(super.totalSize));
                    connection.setRequestProperty("X-SAUser-Agent", userAgent);

                    if (super.debug)
                    {
                        System.err.println("Request headers set.");
                    }

                    // Get output stream.
                    postStream = connection.getOutputStream();  // Get PostStream.
                }
                else if(super.transferMethod.equals("Sockets"))
                {
                    // The socket transport writes a raw HTTP/1.0 request by hand, so request line,
                    // headers and blank line all come from this block.
                    String post = "POST ";
                    String version = " HTTP/1.0\r\n";
                    String host;
                    int port;
                    // Through a proxy, the socket goes to the proxy host and the request target is
                    // the full URL; directly, it goes to the URL's host and the target is the path
                    // with query and any fragment. A port of -1 means none was given, and 80 is
                    // used.
                    if(super.useProxy)
                    {
                        port = super.proxyServer.getPort();
                        if(port == -1)
                            port = 80;
                        socket = new Socket(super.proxyServer.getHost(), port);
                        host = postUrl.toString();
                    }
                    else
                    {
                        port = postUrl.getPort();
                        if(port == -1)
                            port = 80;
                        socket = new Socket(postUrl.getHost(), port);
                        host = postUrl.getFile();
                        if(postUrl.getRef() != null)
                            host += "#" + postUrl.getRef();
                    }
                    postStream = socket.getOutputStream();

                    if(super.debug)
                    {
                        System.err.println("Socket connection established.");
                    }

                    // Add header information.
                    postStream.write(TextEncodingUtil.toLatinBytes(post));
                    postStream.write(TextEncodingUtil.toLatinBytes(host));
                    postStream.write(TextEncodingUtil.toLatinBytes(version));

                    String userAgent = "User-Agent: " + System.getProperty("os.name");
                    postStream.write(TextEncodingUtil.toLatinBytes(userAgent + "\r\n"));
                    writeHeaders((Object)postStream);

                    // Finish up the headers.
                    StringBuffer headers = new StringBuffer();
                    // The Cookie line is sent only when buildCookieHeader returns text.
                    String cookieHeader = buildCookieHeader();
                    if(cookieHeader.length() > 0)
                    {
                        headers.append("Cookie: ");
                        headers.append(cookieHeader);
                        headers.append("\r\n");
                    }
                    headers.append("Content-Type: multipart/form-data; boundary=");
                    headers.append(boundary);
                    headers.append("\r\n");
                    headers.append("Content-Length: ");
                    headers.append(Long.toString(super.totalSize));
                    headers.append("\r\n");
                    // The empty line ends the header block; the multipart body follows directly.
                    headers.append("\r\n");
                    postStream.write(TextEncodingUtil.toLatinBytes(headers.toString()));

                    if(super.debug)
                    {
                        System.err.println("Request headers sent.");
                    }
                }
                else if(super.transferMethod.equals("WinInet"))
                {
                    // Change buffer size.
                    bufferSize = 16384;

                    // The bufferSize assignment just above outlasts this upload, so later uploads
                    // on any transport also read in 16384-byte chunks.
                    String userAgent = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");

                    // Connect to the specified URL.
                    if(super.debug)
                    {
                        System.err.println("Connecting to " + postUrl.toString() + " using WinInet");
                    }
                    // HttpPostStream receives the boundary and the length itself; writeHeaders
                    // runs before sendRequest, so extra headers are added before the request goes
                    // out.
                    postStream = new HttpPostStream(postUrl, userAgent, boundary, super.totalSize, super.timeout, super.keepAlive);


                    writeHeaders((Object)postStream);
                    ((HttpPostStream)postStream).sendRequest();
                    if(super.debug)
                    {
                        System.err.println("Request headers sent.");
                    }
                }

                super.currentUrl = postUrl;

                if (super.debug)
                {
                    System.err.println("Connection established.");
                }

                // Write the headers and form elements
                writeFormFields(postStream);

                // Form fields have been sent before any file part, the same order canStartUpload
                // counted.
                if (super.debug)
                {
                    System.err.println("Form elements sent.");
                }

                // Loop through all of the files, and upload one-at-a-time.
                boolean fileUploading = true;
                int totalBytesread;
                Enumeration fileEnum = files.keys();
                // Buffers are allocated after the WinInet branch, so they use its buffer size.
                if(super.encryptionType.equalsIgnoreCase("twofish"))
                    bufferSize -= bufferSize % 16;
                byte[] buffer = new byte[bufferSize];
                byte[] buffer2 = new byte[bufferSize];
                // Raised before each file's header, so parts are named file1, file2 and so on.
                super.currentFileNumber = 0;

                // Variable declarations for Twofish encryption.
                byte[] ciphertext = new byte[bufferSize];
                byte[] plaintext = new byte[16];
                byte[] plaintextSave = new byte[16];
                byte[] plaintextXOR = new byte[16];
                byte[] plaintextSaveXOR = new byte[16];
                byte[] feedback = new byte[16];
                // A key is made only when the encryption type equals "twofish", ignoring case, from
                // the encryption key passed through parseKey; otherwise bodies are sent as read.
                Object key = null;

                // Make the key if dealing with Twofish.
                if(super.encryptionType.equalsIgnoreCase("twofish"))
                    key = TwofishCipher.makeKey(parseKey(super.encryptionKey));

                while (fileUploading && fileEnum.hasMoreElements())
                {
                    boolean endLoop = true;
                    int downloadBuffer = 0;
                    String fileString = (String)fileEnum.nextElement();
                    File file = new File(fileString);
                    in = new FileInputStream(file); // Create input stream

                    // Reset file-specific variables.
                    super.currentFileNumber++;
                    // super.currentFileNumber now holds this file's number, super.currentFileName
                    // its name and super.currentFileSize its length, as per-file progress.
                    super.currentFileName = file.getName();
                    super.currentFileSize = file.length();

                    // Output the file headers.
                    if (super.debug)
                    {
                        System.err.println("Sending file number " + super.currentFileNumber + ".");
                    }
                    StringBuffer fileHeaders = new StringBuffer();

                    fileHeaders.append("--");
                    fileHeaders.append(boundary);
                    fileHeaders.append("\r\n");
                    fileHeaders.append(dispositionHeader);

                    // The part name must follow the numbering canStartUpload used when it counted
                    // header lengths.
                    fileHeaders.append("file" + super.currentFileNumber);
                    fileHeaders.append("\"; filename=\"");
                    // The filename attribute carries the full path as the File prints it, not just
                    // the file name.
                    if(((System.getProperty("os.name")).toLowerCase()).startsWith("win") || !sanitizeFileNames)
                        fileHeaders.append(file.toString());
                    else
                        fileHeaders.append(sanitizeFileName(file.toString()));
                    fileHeaders.append("\"");
                    fileHeaders.append("\r\n");

                    String relativeName = (String)files.get(fileString);
                    // Entries added by recursive matching carry their relative name; files added
                    // singly or by addWildcardFiles send no such line.
                    if (!(relativeName.toString() == "\\file") && !(relativeName.toString() == "\\dir"))
                    {
                        fileHeaders.append(relativeNameHeader);
                        if(((System.getProperty("os.name")).toLowerCase()).startsWith("win") || !sanitizeFileNames)
                            fileHeaders.append(relativeName.toString());
                        else
                            fileHeaders.append(sanitizeFileName(relativeName.toString()));
                        fileHeaders.append("\r\n");
                    }
                    fileHeaders.append(contentTypeHeader);
                    fileHeaders.append(MimeTypes.getMimeType(file.toString()));
                    fileHeaders.append("\r\n");

                    if (sendLastModified)
                    {
                        fileHeaders.append(lastModifiedHeader);
                        fileHeaders.append(new Date(file.lastModified()).toGMTString());
                        fileHeaders.append("\r\n");
                    }

                    // Include the MD5 checksum if necessary.
                    if(includeMd5)
                    {
                        // The whole file is read once more to build the digest before any of its
                        // body is sent; the appended text is whatever Md5Digest.digestHex returns.
                        FileInputStream md5Stream = new FileInputStream(file);
                        Md5Digest md5 = new Md5Digest();
                        byte[] digestBuffer = new byte[16384];
                        int read;
                        while((read = md5Stream.read(digestBuffer)) > -1)
                        {
                            md5.update(digestBuffer, read);
                        }
                        md5Stream.close();
                        fileHeaders.append(md5Header + md5.digestHex() + "\r\n");
                    }

                    // Final header \r\n.
                    fileHeaders.append("\r\n");
                    postStream.write(TextEncodingUtil.getEncodedBytes(fileHeaders.toString(), super.encoding));
                    // bytesDone grows by the encoded header length, the same measure
                    // canStartUpload used.
                    super.bytesDone += TextEncodingUtil.byteLength(fileHeaders.toString(), super.encoding);

                    // Reset the count of bytes sent for this file.
                    long bytes = 0;
                    // super.fileBytes counts the bytes of the current file sent so far and is
                    // reset for every file.
                    super.fileBytes = bytes;

                    // If encrypting with Twofish, prime the pump.
                    int bytesreadsave = -1;
                    int bytesreadtwo = -1;

                    // The first chunk is read before the state loop; blocks and remainder describe
                    // only this first read. An empty file yields -1, giving 0 blocks and a
                    // remainder of -1.
                    totalBytesread = in.read(buffer);
                    int blocks = totalBytesread / 16;
                    int remainder = totalBytesread % 16;

                    // The loop ends when the body is finished or when a state other than 4 or 5
                    // stops the upload.
                    while (endLoop && fileUploading)
                    {
                        if(getState() == 4)
                        {
                            // Write the file contents.
                            if(!super.encryptionType.equalsIgnoreCase("twofish"))
                            {
                                // When the state leaves 4, the chunk just read stays in buffer and
                                // is written first when this branch is entered again, so a pause
                                // skips no data.
                                do
                                {
                                     if (totalBytesread > 0)                            // -1 signifies EOF.
                                     {
                                         postStream.write(buffer, 0, totalBytesread);
                                         super.fileBytes += totalBytesread;
                                         super.bytesDone += totalBytesread;
                                     }
                                     totalBytesread = in.read(buffer);
                                } while(totalBytesread != -1 && getState() == 4);
                            }
                            else
                            {
                                // A full first buffer means more data may follow, so the next
                                // chunk is read ahead into buffer2 to learn whether the current
                                // one is the last.
                                if (totalBytesread == bufferSize)
                                {
                                    do
                                    {
                                        bytesreadtwo = in.read(buffer2);
                                        int blocks2 = bytesreadtwo/16;
                                        int remainder2 = bytesreadtwo%16;
                                        // A full look-ahead or end of file means the current
                                        // buffer goes out as whole blocks. Each 16-byte block is
                                        // encrypted on its own with the same key, with no chaining
                                        // between blocks.
                                        if (bytesreadtwo == bufferSize || bytesreadtwo == -1)
                                        {
                                            for (int i = 0; i < blocks; i++)
                                            {
                                                for (int x = 0; x < 16; x++)
                                                    plaintext[x] = buffer[i*16+x];
                                                byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                                for (int x = 0; x < 16; x++)
                                                    ciphertext[i*16+x] = encrypted[x];
                                            }
                                            postStream.write(ciphertext, 0, totalBytesread);
                                            // End of file right after a full buffer: count it and
                                            // finish this file.
                                            if (bytesreadtwo == -1)
                                            {
                                                super.fileBytes += totalBytesread;
                                                super.bytesDone += totalBytesread;
                                                endLoop = false;
                                                break;
                                            }
                                            // The look-ahead becomes the current buffer;
                                            // totalBytesread still equals bufferSize, so a whole
                                            // buffer is copied.
                                            System.arraycopy(buffer2, 0, buffer, 0, totalBytesread);
                                            super.fileBytes += totalBytesread;
                                            super.bytesDone += totalBytesread;
                                        }
                                        else
                                        {
                                            // A short look-ahead is the file's last chunk. The
                                            // current full buffer is sent first, then the tail is
                                            // encrypted so that its output length equals its input
                                            // length.
                                            if (bytesreadtwo >= 16)
                                            {
                                                for (int i = 0; i < blocks; i++)
                                                {
                                                    for (int x = 0; x < 16; x++)
                                                        plaintext[x] = buffer[i*16+x];
                                                    byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                                    for (int x = 0; x < 16; x++)
                                                        ciphertext[i*16+x] = encrypted[x];
                                                }
                                                postStream.write(ciphertext, 0, totalBytesread);
                                                super.fileBytes += totalBytesread;
                                                super.bytesDone += totalBytesread;
                                                // A tail that ends on a block boundary is encrypted
                                                // block by block with nothing left over.
                                                if (remainder2 == 0)
                                                {
                                                    for (int i = 0; i < blocks2; i++)
                                                    {
                                                        for (int x = 0; x < 16; x++)
                                                            plaintext[x] = buffer2[i*16+x];
                                                        byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                                        for (int x = 0; x < 16; x++)
                                                            ciphertext[i*16+x] = encrypted[x];
                                                    }
                                                }
                                                else
                                                {
                                                    for (int i = 0; i < blocks2; i++)
                                                    {
                                                        for (int x = 0; x < 16; x++)
                                                            plaintext[x] = buffer2[i*16+x];
                                                        byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                                        for (int x = 0; x < 16; x++)
                                                            ciphertext[i*16+x] = encrypted[x];
                                                    }
                                                    // The last partial block is merged with the last
                                                    // full ciphertext block. For a 40-byte tail, blocks
                                                    // 0 and 1 are encrypted, bytes 32 to 39 are XORed
                                                    // into the first eight bytes of block 1's
                                                    // ciphertext, that block is encrypted again in
                                                    // place, and the first eight bytes of block 1's
                                                    // original ciphertext become output bytes 32 to 39.
                                                    if (remainder2 > 0)
                                                    {
                                                        for (int i = 0; i < 16; i++)
                                                        {
                                                            if (i < remainder2)
                                                            {
                                                                plaintextXOR[i] = ciphertext[(blocks2-1)*16+i];
                                                                plaintextXOR[i] ^= buffer2[blocks2*16+i];
                                                                plaintextSaveXOR[i] = ciphertext[(blocks2-1)*16+i];
                                                            }
                                                            else
                                                            {
                                                                plaintextXOR[i] = ciphertext[(blocks2-1)*16+i];
                                                                plaintextXOR[i] ^= feedback[i];
                                                            }
                                                        }
                                                    }
                                                    byte[] encrypted = TwofishCipher.encryptBlock(plaintextXOR, 0, key);
                                                    for (int i = 0; i < 16; i++)
                                                    {
                                                        ciphertext[(blocks2-1)*16+i] = encrypted[i];
                                                        if (i < remainder2)
                                                            ciphertext[blocks2*16+i] = plaintextSaveXOR[i];
                                                    }
                                                }
                                                // Exactly bytesreadtwo bytes are written, so the
                                                // body length still matches the counted file size.
                                                postStream.write(ciphertext, 0, bytesreadtwo);
                                            }
                                            else
                                            {
                                                // A tail shorter than 16 bytes cannot form a block,
                                                // so it is merged with the last block of the current
                                                // buffer. With a 1024-byte buffer and a 5-byte tail,
                                                // 1008 bytes go out, then the re-encrypted last
                                                // block of 16, then 5 saved bytes: 1029 in all.
                                                for (int i = 0; i < blocks; i++)
                                                {
                                                    for (int x = 0; x < 16; x++)
                                                        plaintext[x] = buffer[i*16+x];
                                                    byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                                    for (int x = 0; x < 16; x++)
                                                        ciphertext[i*16+x] = encrypted[x];
                                                }
                                                postStream.write(ciphertext, 0, totalBytesread-16);
                                                for (int i = 0; i < 16; i++)
                                                {
                                                    if (i < remainder2)
                                                    {
                                                        plaintextXOR[i] = ciphertext[(blocks-1)*16+i];
                                                        plaintextXOR[i] ^= buffer2[i];
                                                        plaintextSaveXOR[i] = ciphertext[(blocks-1)*16+i];
                                                    }
                                                    else
                                                    {
                                                        plaintextXOR[i] = ciphertext[(blocks-1)*16+i];
                                                        plaintextXOR[i] ^= feedback[i];
                                                    }
                                                }
                                                byte[] encrypted = TwofishCipher.encryptBlock(plaintextXOR, 0, key);
                                                for (int i = 0; i < 16; i ++)
                                                {
                                                    ciphertext[(blocks-1)*16+i] = encrypted[i];
                                                    if (i < remainder2)
                                                        ciphertext[blocks2*16+i] = plaintextSaveXOR[i];
                                                }
                                                postStream.write(ciphertext, bufferSize-16, 16);
                                                super.fileBytes += totalBytesread;
                                                super.bytesDone += totalBytesread;
                                                postStream.write(plaintextSaveXOR, 0, remainder2);
                                            }
                                            // Any look-ahead shorter than a full buffer ends the
                                            // file once its bytes are counted.
                                            if (bytesreadtwo < bufferSize)
                                            {
                                                endLoop = false;
                                                super.fileBytes += bytesreadtwo;
                                                super.bytesDone += bytesreadtwo;
                                                break;
                                            }
                                        }
                                    } while(bytesreadtwo != -1 && getState() == 4);
                                }
                                else
                                {
                                    // A short first read holds the whole file and is encrypted in
                                    // one step, merging a trailing partial block as above; a file
                                    // of 1 to 15 bytes has no full block and is written as read.
                                    if (totalBytesread >= 16)
                                    {
                                        for (int i = 0; i < blocks; i++)
                                        {
                                            for (int x = 0; x < 16; x++)
                                                plaintext[x] = buffer[i*16+x];
                                            byte[] encrypted = TwofishCipher.encryptBlock(plaintext, 0, key);
                                            for (int x = 0; x < 16; x++)
                                                ciphertext[i*16+x] = encrypted[x];
                                        }
                                        if (remainder == 0)
                                      	   postStream.write(ciphertext, 0, totalBytesread);
                                        else
                                        {
                                            for (int i = 0; i < 16; i++)
                                            {
                                                if (i < remainder)
                                                {
                                                    plaintextXOR[i] = ciphertext[(blocks-1)*16+i];
                                                    plaintextXOR[i] ^= buffer[blocks*16+i];
                                                    plaintextSaveXOR[i] = ciphertext[(blocks-1)*16+i];
                                                }
                                                else
                                                {
                                                    plaintextXOR[i] = ciphertext[(blocks-1)*16+i];
                                                    plaintextXOR[i] ^= feedback[i];
                                                }
                                            }
                                            byte[] encrypted = TwofishCipher.encryptBlock(plaintextXOR, 0, key);
                                            for (int i = 0; i < 16; i ++)
                                            {
                                                ciphertext[(blocks-1)*16+i] = encrypted[i];
                                                if (i < remainder)
                                                    ciphertext[blocks*16+i] = plaintextSaveXOR[i];
                                            }
                                            postStream.write(ciphertext, 0, totalBytesread);
                                        }
                                    }
                                    else if(totalBytesread > 0)
                                       postStream.write(buffer, 0, totalBytesread);
                                    // The counters move by the first read's length.
                                    if (totalBytesread > 0)
                                    {
                                        super.fileBytes += totalBytesread;
                                        super.bytesDone += totalBytesread;
                                    }
                                    // A short first read finishes the file; break leaves the state
                                    // loop without looking at the state again.
                                    if (totalBytesread < bufferSize)
                                    {
                                        downloadBuffer = 0;
                                        break;
                                    }
                                }
                            }
                            // End of file on the plain path ends the loop (the Twofish path ends
                            // it itself); otherwise the state is examined again on the next pass.
                            if (totalBytesread == -1)
                            	   endLoop = false;
                        }
                        else if(getState() == 6)
                        {
                            // State 6 stops this file and all remaining ones; the current part
                            // still gets its trailing CRLF below.
                            fileUploading = false;
                        }
                        else if(getState() == 5)
                        {
                            // After waiting for state 4 the loop resumes the same file where it
                            // stopped.
                            waitForState(4);
                        }
                        else if (getState() == 2)
                        {
                            if (super.debug)
                            {
                                System.err.println("A send error occurred.");
                            }
                            fileUploading = false;
                        }
                        else if (getState() == 3)
                        {
                            if (super.debug)
                            {
                                System.err.println("A receive error occurred.");
                            }
                            fileUploading = false;
                        }
                    }   // end innner file while

                    // All of the data has been read, close the input file.
                    in.close();

                    // Add \r\n line before next boundary.
                    postStream.write(TextEncodingUtil.toLatinBytes("\r\n"));
                    // canStartUpload counted this CRLF as part of each file part.
                    super.bytesDone += "\r\n".length();
                }

                // See if we're still sending data or we should read from the server.
                if(waitForState(4) == 4)
                {
                    // Close the POST stream.
                    String boundaryEnd = "--" + boundary + "--" + "\r\n";
                    // The closing delimiter ends the multipart body; it goes out only if the state
                    // is still 4 after the last file.
                    postStream.write(TextEncodingUtil.toLatinBytes(boundaryEnd));
                    super.bytesDone += boundaryEnd.length();

                    // If using WinInet, signify we are done with the request.
                    if(super.transferMethod.equals("WinInet"))
                    {
                        ((HttpPostStream)postStream).endRequest();
                    }

                    // Flush the stream to ensure all data is written out.
                    postStream.flush();
                    if(super.debug)
                    {
                        System.err.println("Done sending data.");
                    }
                    // From here on, failures are reported as receive errors.
                    sending = false;

                    // Get the input stream depending on transfer method.
                    InputStream inStream = null;  // Create stream for response from server.
                    if(super.transferMethod.equals("URLConnection"))
                    {
                        // Each transport's reply is read from the object the request went through.
                        inStream = connection.getInputStream();
                    }
                    else if(super.transferMethod.equals("Sockets"))
                    {
                        inStream = socket.getInputStream();
                    }
                    else if(super.transferMethod.equals("WinInet"))
                    {
                        inStream = new HttpResponseStream(((HttpPostStream)postStream).getRequestHandle());
                    }
                    BufferedReader  inBuf = null;
                    // InputStreamReader without a charset decodes the reply with the platform
                    // default.
                    inBuf = new BufferedReader(new InputStreamReader(inStream));

                    // Read the response headers.
                    String line = inBuf.readLine();
                    // Only the socket transport sees the raw status line and headers, so they are
                    // consumed up to the blank line here; URLConnection hands over the body alone.
                    if(super.transferMethod.equals("Sockets"))
                    {
                        String cookie = "Set-Cookie:";
                        while(line != null && line.length() != 0)
                        {
                            // The text after the first colon, trimmed, is stored in
                            // super.receivedCookies as both key and value.
                            if(line.indexOf(cookie) != -1)
                            {
                                int colon = line.indexOf(":");
                                if(colon != -1)
                                {
                                    String cookieValue = line.substring(colon+1, line.length()).trim();
                                    super.receivedCookies.put(cookieValue, cookieValue);
                                }
                            }
                            // Redirect detection relies on this exact status text; a Location line
                            // counts only after it has been seen.
                            if(line.indexOf("302 Object moved") != -1)
                            {
                                redirected = true;
                                if (super.debug)
                                    System.out.println("Redirection received via sockets.");
                            }
                            if (redirected == true && line.indexOf("Location: ") != -1)
                            {
                                // 10 is the length of "Location: ", so the stored value starts at
                                // the target itself.
                                redirectLocation = line.substring(line.indexOf("Location: ") + 10);
                                if (super.debug)
                                    System.out.println("Redirection to: " + redirectLocation);
                            }

                            line = inBuf.readLine();
                        }
                        // After the blank line, the first body line is read so the loop below
                        // starts with it.
                        line = inBuf.readLine();
                    }

                    // Return the server response.
                    if (super.debug)
                    {
                        System.err.println("Retrieving response from server");
                    }
                    StringBuffer responseBuffer = new StringBuffer();
                    // Each body line goes into super.result with CRLF under this object's lock,
                    // which getResponseText also takes, so a caller can drain text while the
                    // reply arrives.
                    while(waitForState(4) == 4 && line != null)          // null signifies EOF.
                    {
                        synchronized(this)
                        {
                            super.result = super.result + line + "\r\n"; //  Add to result.
                        }
                        responseBuffer.append(line);
                        responseBuffer.append("\r\n");

                        line = inBuf.readLine();
                    }

                    // Change state if all is well.
                    if(waitForState(4) == 4)
                    {
                        // State 1 is set only when the state is still 4 after the whole reply has
                        // been read.
                        setState(1); // completed
                        super.statusMessage = "Transfer completed successfully";

                        // If WinInet, finish transfer.
                        if(super.transferMethod.equals("WinInet"))
                        {
                            ((HttpPostStream)postStream).closeHandles();
                        }
                    }
                }

                // The zip path is rebuilt the way zipFilesToTemp builds it; with zipFiles true the
                // delete is attempted even when no archive was made in this run.
                if (!zipFiles)
                    ;
                else
                {
                    File zipFile = new File(System.getProperty("user.home") + System.getProperty("file.separator") +"SAJFilesTemp.zip");
                    zipFile.delete();
                }
            }
        }

        // Catch any file exceptions.
        catch (FileNotFoundException e)
        {
            // Raised when a queued file cannot be opened, for example one removed after
            // validation.
            super.statusMessage = "File not found\n" + e.toString();
            super.errorCode = 302;
            if(super.debug)
            {
                System.err.println(super.statusMessage);
            }
            setState(2); // send error
        }
        catch (Exception e)
        {
            if(sending)
            {
                super.statusMessage = "Send error\n";
                super.errorCode = 300;
                setState(2); // send error
            }
            else
            {
                super.statusMessage = "Receive error\n";
                super.errorCode = 200;
                setState(3); // receive error
            }

            // The exception text follows the generic message set above.
            super.statusMessage += e.toString();
            if(super.debug)
            {
                System.err.println(super.statusMessage);
            }
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException ioe)
            {
            }
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (IOException ioe)
            {
            }
        }

    } // end performUpload()


    /**
     * Sets the size of the file buffer.
     * Override if required.
     *
     * @param size The size of the buffer in bytes.
     * @return true if the buffer size is valid.
     */
    public boolean setBufferSize(int size)
    {
        // Every setter here returns false at once when canModify refuses changes.
        if(!canModify()) return false;
        // Inclusive range; a WinInet upload replaces the value with 16384 regardless.
        if(size >= 1024 && size <= 1048576)
        {
            bufferSize = size;
            if(super.debug)
            {
                System.err.println("Buffer size is now " + bufferSize + ".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Buffer size is not within the 1k to 1MB limit.");
            }
            return false;
        }
    }

    /**
     * Sets the URL to post the files to.
     *
     * @param u The URL to post to.
     * @return true if successful, false if invalid.
     */
    public boolean setPostUrl(URL u)
    {
        if(!canModify()) return false;
        // performUpload opens postUrl without checking it, so a URL must be set before the upload
        // reaches state 4.
        if(u != null)
        {
            postUrl = u;
            if(super.debug)
            {
                System.err.println("Post URL is now \"" + postUrl + "\".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Post URL can not be null.");
            }
            return false;
        }
    }

    /**
     * Returns the current post URL.
     *
     * @return The URL that files are posted to.
     */
    public URL getPostUrl()
    {
        return postUrl;
    }

    /**
     * Sets the maximum file size allowed to be uploaded.
     * Setting to -1 disables the limitation and is permissible.
     * The maximum must be greater than or equal to zero.
     *
     * @param size The maximum file size.
     * @return true if the maximum file size was set, false otherwise.
     */
    public boolean setMaxFileSize(long size)
    {
        if(!canModify()) return false;
        // 0 allows only empty files; -1 is the value the checks treat as no limit.
        if(size >= -1)
        {
            maxFileSize = size;
            if(super.debug)
            {
                System.err.println("Maximum file size is now " + maxFileSize + ".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Maximum file size must be -1 to disable, or greater than or equal to 0.");
            }
            return false;
        }
    }

    /**
     * Sets the maximum transfer size allowed for the upload.
     * Setting to -1 disables the limitation and is permissible.
     * The maximum must be greater than or equal to zero.
     *
     * @param size The maximum transfer size.
     * @return true if the maximum transfer size was set, false otherwise.
     */
    public boolean setMaxTransferSize(long size)
    {
        if(!canModify()) return false;
        // The limit covers the whole computed request, form fields and multipart framing included,
        // not just file bytes.
        if(size >= -1)
        {
            maxTransferSize = size;
            if(super.debug)
            {
                System.err.println("Maximum transfer size is now " + maxTransferSize + ".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Maximum transfer size must be -1 to disable, or greater than or equal to 0.");
            }
            return false;
        }
    }

    /**
     * Sets the maximum number of files allowed for the upload.
     * Setting to -1 disables the limitation and is permissible.
     * The maximum must be greater than or equal to zero.
     *
     * @param number The maximum number of files.
     * @return true if the maximum number of files was set, false otherwise.
     */
    public boolean setMaxFiles(int number)
    {
        if(!canModify()) return false;
        // Applied when canStartUpload runs, not when files are added, so the list may grow past it
        // until then.
        if(number >= -1)
        {
            maxFiles = number;
            if(super.debug)
            {
                System.err.println("Maximum number of files is now " + maxFiles + ".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Maximum number of files size must be -1 to disable, or greater than or equal to 0.");
            }
            return false;
        }
    }

    /**
     * Sets the minimum number of files allowed for the upload.
     * Setting to -1 disables the limitation and is permissible.
     * The minimum must be greater than or equal to zero.
     *
     * @param number The minimum number of files.
     * @return true if the minimum number of files was set, false otherwise.
     */
    public boolean setMinFiles(int number)
    {
        if(!canModify()) return false;
        // Checked only in canStartUpload; -1 and 0 both mean no minimum.
        if(number >= -1)
        {
            minFiles = number;
            if(super.debug)
            {
                System.err.println("Minimum number of files is now " + minFiles + ".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Minimum number of files size must be -1 to disable, or greater than or equal to 0.");
            }
            return false;
        }
    }

    /**
     * Adds a form element of the given name and desired value.
     * If clear is set to true, all previous values of this element
     * are removed. If clear is false, a new form value will be added.
     * Please note that you can send multiple form elements of the
     * same name by simply calling addFormElement twice.
     *
     * @param name The name of the element.
     * @param value The value to send.
     * @param clear If true, all previous form values of this name will be removed.
     * @return true if the element was set.
     */
    public boolean addFormElement(String name, String value, boolean clear)
    {
        if(!canModify()) return false;
        if(name != null && value != null)
        {
            // With clear true a new Vector replaces earlier values, so the value added below
            // becomes the only one.
            if(clear || !formFields.containsKey(name))
            {
                formFields.put(name, new Vector());
            }

            Vector v = (Vector)formFields.get(name);
            // Values are appended in call order and sent in that order.
            v.addElement(value);

            if(super.debug)
            {
                if(clear)
                    System.err.println("All previous values for \"" + name + "\" were removed.");
                System.err.println("\"" + value + "\" added to form element \"" + name + "\".");
            }
            return true;
        }
        else
        {
            if(super.debug)
            {
                System.err.println("Neither element or value can be null.");
            }
            return false;
        }
    }

    /**
     * Adds the given file to the upload list.
     * Duplicates are not added. If the file exists, is
     * a file (not a directory), and can be read, then
     * the file will be added to the upload list,
     * otherwise it will not.
     *
     * @param f The file to upload.
     * @return true if the file was added to the list, false otherwise.
     */
    public boolean addFile(File f)
    {
        if(!canModify()) return false;
        try
        {
            // A privilege failure returns false before the null check, so no path is added.
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            if(super.debug)
            {
                System.err.println("Enable permissions error: " + e);
            }
            return false;
        }

        String canonPath;

        if(f == null)
        {
            if (super.debug)
            {
                System.err.println("Filename can not be null.");
            }
            return false;
        }

        // Check for wildcard mode.
        if(wildcardMode)
        {
            // Wildcard mode wins over recursive mode when both are set; either one hands the path
            // to pattern matching and skips the file checks below.
            return addWildcardFiles(f);
        }

        // Check for recursive mode.
        if(recursiveMode)
        {
            return addFilesMatching(f);
        }

        // Verify file existance and readability.
        if(f.isFile() == false)
        {
            if (super.debug)
            {
                System.err.println("The file is not a file.");
            }
            return false;
        }
        if(f.canRead() == false)
        {
            if (super.debug)
            {
                System.err.println("The file can not be read.");
            }
            return false;
        }
        // Keys are absolute paths, which zipFilesToTemp uses to look each entry up again.
        canonPath = f.getAbsolutePath();
        if(canonPath == null)
        {
            if (super.debug)
            {
                System.err.println("Unable to get the canonical path of \"" + f + "\".");
            }
            return false;
        }

        // Add the file, if it isn't already added.
        if (files.containsKey(canonPath))
        {
            // Duplicates are checked against files only; in staging mode a repeated path just
            // replaces its stagedFiles entry.
            if(super.debug)
            {
                System.err.println("The file " + f + " was already in the list.");
            }
            return false;
        }

        if(stagingEnabled)
        {
            // "\\file" marks a path added on its own: sent without a relative name and placed at
            // the zip root.
            stagedFiles.put(canonPath, "\\file");
        }
        else
        {
            files.put(canonPath, "\\file");
        }
        if (super.debug)
        {
            System.err.println("The file " + f + " was successfully added to the list.");
        }
        return true;
    }

    public void setSendLastModified(boolean value)
    {
        sendLastModified = value;
    }

    /**
     * Returns the response text collected so far and clears it.
     *
     * @return The collected response text.
     */
    public synchronized String getResponseText()
    {
        // Copies and clears under the same lock the reply loop uses, so each line is returned
        // once.
        String responseText = super.result;
        super.result = "";

        return responseText;
    }

    public boolean addFilesMatching(File f)
    {
        // A NullPointerException anywhere below, such as from a null argument, makes the method
        // return false.
        try
        {
        try
        {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            if(super.debug)
            {
                System.err.println("Enable permissions error: " + e);
            }
            return false;
        }
        String fileName = f.toString();
        String baseDir = null;
        String wildcardPattern = null;
        String recursiveDirectory = null;
        String recursivePattern = null;
        File rootDirectory;
        int asteriskBegin = fileName.indexOf('*');
        int questionBegin = fileName.indexOf('?');
        int lastSeparator = fileName.lastIndexOf(File.separatorChar);
        // A path that is not a directory must carry * or ? after its last separator; /da*ta/x.txt,
        // with its asterisk before the separator, is refused, and so is a plain /data/a.txt.
        if(!f.isDirectory())
        {
            // What sort of pattern did we get?
            if(lastSeparator >= 0 && (asteriskBegin >= lastSeparator || questionBegin >= lastSeparator))
            {
                // Pattern is in the filename.
                baseDir = fileName.substring(0, lastSeparator);
                wildcardPattern = fileName.substring(lastSeparator+1);
            }
            else
            {
                // Can't match files under the path, so just barf.
                return false;
            }

            // Make sure the baseDir exists.
            rootDirectory = new File(baseDir);
            // The part before the pattern must name an existing directory.
            if(!rootDirectory.isDirectory())
            {
                return false;
            }
        }
        else
        {
            // A directory argument leaves the pattern null, so every regular file at every depth
            // is added.
            baseDir = f.toString();
            rootDirectory = new File(baseDir);
        }

        // We now know the root directory and the pattern.
        // Call the recursive function.
        baseDirectory = baseDir;
        // baseDirectory is set first because addFilesRecursively cuts it from each path to form
        // the relative name.
        return addFilesRecursively(rootDirectory, wildcardPattern);
    }
    catch(NullPointerException e)
    {
        return false;
    }
    }

    /**
     * Walks dir depth first, adding the matches of each level before descending into its
     * subdirectories, with the same pattern at every depth.
     */
    private boolean addFilesRecursively(File dir, String wildcardPattern)
    {
        try
        {
        try
        {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            if(super.debug)
            {
                System.err.println("Enable permissions error: " + e);
            }
            return false;
        }
        // File.list returns null for a path it cannot list; the resulting NullPointerException
        // ends only this level.
        String[] allEntries = dir.list();
        String[] matchedEntries = null;

        // Determine matching files.
        if(wildcardPattern != null)
        {
            // With a pattern, only names accepted by WildcardFilter are taken from this level.
            matchedEntries = dir.list(new WildcardFilter(wildcardPattern, true));
            for(int i = 0; i < matchedEntries.length; ++i)
            {
            File entry = new File(dir, matchedEntries[i]);
            if(entry.isFile())
            {
                // Paths already in files are skipped; in staging mode stagedFiles is not
                // consulted.
                if(files.containsKey(entry.toString()))
                {
                    if(super.debug)
                    {
                        System.err.println("The file " + dir + " was already in the list.");
                    }
                    continue;
                }
                else if(stagingEnabled)
                {
                    String sfile  = entry.toString();
                    // The relative name is the path after baseDirectory and its separator: with
                    // baseDirectory /data, /data/sub/a.txt is stored with sub/a.txt.
                    stagedFiles.put(sfile.toString(), sfile.substring(baseDirectory.length() + 1));
                    continue;
                }
                else
                {
                    String sfile  = entry.toString();
                    files.put(sfile.toString(), sfile.substring(baseDirectory.length() + 1));
                    continue;
                }
            }
        }
        }
        else
        {
            // Without a pattern only regular files are taken; directories are left to the
            // recursion below.
            for(int i = 0; i < allEntries.length; ++i)
            {
            File entry = new File(dir, allEntries[i]);
            if(entry.isFile())
            {
                if(files.containsKey(entry.toString()))
                {
                    if(super.debug)
                    {
                        System.err.println("The file " + dir + " was already in the list.");
                    }
                    continue;
                }
                else if(stagingEnabled)
                {
                    String sfile  = entry.toString();
                    stagedFiles.put(sfile.toString(), sfile.substring(baseDirectory.length() + 1));
                    continue;
                }
                else
                {
                    String sfile  = entry.toString();
                    files.put(sfile.toString(), sfile.substring(baseDirectory.length() + 1));
                    continue;
                }
            }
        }
        }

        // Recurse to the next level.
        for(int i = 0; i < allEntries.length; ++i)
        {
            File entry = new File(dir, allEntries[i]);
            if(entry.isDirectory())
            {
                // The result of each nested call is ignored, so a subdirectory that cannot be
                // listed does not stop its siblings.
                addFilesRecursively(new File(dir, allEntries[i]), wildcardPattern);
            }
        }
        // Returns true even when nothing matched.
        return true;
    }
    catch(NullPointerException e)
    {
        return false;
    }
    }

    /**
     * Adds matching files from one directory level only, marked "\\dir" so they are sent without
     * relative names and zipped under their parent folder's name.
     */
    public boolean addWildcardFiles(File f)
    {
        try
        {
        try
        {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            if(super.debug)
            {
                System.err.println("Enable permissions error: " + e);
            }
            return false;
        }
        String fileName = f.toString();
        String dir = null;
        String canonPath;
        String wildcardPattern = null;
        File rootDirectory;
        int asteriskBegin = fileName.indexOf('*');
        int questionBegin = fileName.indexOf('?');
        int lastSeparator = fileName.lastIndexOf(File.separatorChar);

        if(!f.isDirectory())
        {
            // What sort of pattern did we get?
            if(lastSeparator >= 0 && (asteriskBegin >= 0 || questionBegin >= 0))
            {
                // Pattern is in the filename.
                dir = fileName.substring(0, lastSeparator);
                wildcardPattern = fileName.substring(lastSeparator+1);
            }
            else
            {
                // Can't match files under the path, so just barf.
                return false;
            }

            // Make sure the baseDir exists.
            rootDirectory = new File(dir);
            if(!rootDirectory.isDirectory())
            {
                return false;
            }
        }
        else
        {
            dir = f.toString();
            rootDirectory = new File(dir);
            // A directory argument matches every entry in it through the pattern *.
            wildcardPattern = "*";
        }

        // Retrieve the filenames and get all the filenames that matched the filter, i.e. only the lowest level.
        String[] matchedEntries = rootDirectory.list(new WildcardFilter(wildcardPattern, true));
        for (int i = 0; i < matchedEntries.length; ++i)
        {
            File entry = new File(rootDirectory, matchedEntries[i]);
            // Matched subdirectories are skipped; nothing below the directory is examined.
            if (entry.isFile())
            {
                // Need to check to see if the file has already been added to the collection.
                if (files.containsKey(entry.toString()))
                {
                    if(super.debug)
                    {
                        System.err.println("The file " + entry + " was already in the list.");
                    }
                    continue;
                }
                else
                {
                    canonPath = entry.toString();
                    if(stagingEnabled)
                    {
                        stagedFiles.put(entry.toString(), "\\dir");
                        continue;
                    }
                    else
                    {
                        files.put(entry.toString(), "\\dir");
                        continue;
                    }
                }
            }
        }

        return true;
    }
    catch(NullPointerException e)
    {
        return false;
    }
    }

    public void setWildcardMode(boolean mode)
    {
        wildcardMode = mode;
    }

    public void setRecursiveMode(boolean mode)
    {
        recursiveMode = mode;
    }

    public void setAutoSelectTransport(boolean mode)
    {
        // Read only by canStartUpload when it picks a transport for large requests.
        autoSelectTransport = mode;
    }

    public String[] getStagedFiles()
    {
        // Order follows Hashtable enumeration, not the order in which paths were added.
        String[] staged = new String[stagedFiles.size()];
        Enumeration e = stagedFiles.keys();
        for (int i = 0; i < staged.length; ++i)
        {
            staged[i] = (String)e.nextElement();
        }
        return staged;
    }

    public int getStagedFileCount()
    {
        return stagedFiles.size();
    }

    public void setStagingEnabled(boolean enabled)
    {
        // Enabling always starts an empty staging table and discards earlier staged paths;
        // disabling keeps them but sends new adds to files.
        if(enabled)
        {
            stagedFiles = new Hashtable();
        }
        stagingEnabled = enabled;
    }

    public long getStagedFilesSize()
    {
        long size = 0;
        try
        {
        try
        {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch(ForbiddenTargetException e)
        {
            if(super.debug)
            {
                System.err.println("Enable permissions error: " + e);
            }
            return 0;
        }
        // Sums File.length over the staged paths; a path that no longer exists adds 0, and a
        // privilege failure returns 0 as well.
        String[] staged = new String[stagedFiles.size()];
        Enumeration e = stagedFiles.keys();
        for (int i = 0; i < staged.length; ++i)
        {
            File f = new File( (String)e.nextElement() );
            size += f.length();
        }
        return size;
    }
    catch(NullPointerException e)
    {
        return 0;
    }
    }

    public boolean setFinalUrl(String url)
    {
        // Stored as given, null included; no check is made.
        finalUrl = url;
        return true;
    }

    public String getFinalUrl()
    {
        return finalUrl;
    }


    /**
     * Set to true to have temporary zip file deleted automatically
     */
    public void setZipFiles( boolean zipFiles )
    {
        this.zipFiles = zipFiles;
    }


    public void setCompressionMethod( int method )
    {
        // The value reaches ZipOutputStream.setMethod only in zipFilesToTemp, so an invalid one
        // fails there, not here.
        compressionMethod = method;
    }

    public int getCompressionMethod()
    {
        return compressionMethod;
    }

    /**
     * Sanitizes the filename to remove any red-flagged characters on other operating systems
     */
    private String sanitizeFileName(String suspect)
    {
        // Rewrites the name one character at a time and keeps its length: each lowercase "%2f"
        // becomes "_-_", and control characters below 32, backslash, <, >, |, double quote, * and
        // ? become _. For a?b%2fc the result is a_b_-_c.
        StringBuffer _name = new StringBuffer();
        char cur;
        int len = suspect.length();
        // i counts consumed characters while suspect shrinks from the front, so startsWith and
        // charAt(0) always look at the next unread character.
        int i = 0;
        while(i < len)
        {
                if (suspect.startsWith("%2f"))
                {
                        _name.append( "_-_" );
                        suspect = suspect.substring( 3 );
                        i+=3;
                }
                else
                {
                        cur = suspect.charAt( 0 );
                        if (cur < 32 || cur == '\\'|| cur == '<'|| cur == '>'|| cur == '|'|| cur == '\"'|| cur == '*'|| cur == '?')
                                cur = '_';
                        _name.append( cur );
                        suspect = suspect.substring(1);
                        ++i;
                }
        }
        return _name.toString();
    }

    /* Sets if MD5 checksums should be sent with uploads or not */
    protected void setIncludeMd5(boolean includeMd5)
    {
        this.includeMd5 = includeMd5;
    }

}
