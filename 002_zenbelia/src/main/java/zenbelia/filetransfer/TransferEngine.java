/*
 * Holds the settings and lifecycle of an HTTP file transfer and declares getProtocolName abstract
 * for subclasses. Proxy, error URL, transfer method, header and cookie setters take effect only
 * while the state is TRANSFER_NOT_ACTIVATED, as checked by canModify. start, pause, resume and
 * cancel move the state through setState, which wakes threads blocked in waitForState. When
 * setState reaches a final state, it either has the hosting applet show the error URL or calls
 * loadErrorPage to fetch that page into pageContent. writeHeaders and buildCookieHeader turn the
 * stored headers and cookies into request form, and hexToKey derives a 16-byte key from a
 * passphrase.
 */
package zenbelia.filetransfer;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import zenbelia.util.StringUtil;
import zenbelia.util.UrlUtil;

/**
 * Core file transfer engine.  This is a general-purpose class that defines all the basic methods used to perform file transfers over http.
 */

public abstract class TransferEngine {

    /**
     * Contents of the page loaded from the error URL, or a generated error page if it could not be loaded.
     */
    protected String pageContent = "";
    /**
     * Determines wether to use or not use http proxy servers.
     */
    protected boolean useProxy = false;

    /**
     * Stores the name and port of the http proxy server.
     */
    protected URL proxyUrl = null;

    /**
     * Address of the page that is loaded or shown when the transfer ends.
     */
    protected URL errorUrl = null;

    /**
     * Attributes of the transfer.
     */
    protected Hashtable attributes = new Hashtable();

    /**
     * Used to store a message that indicates the status or characteristics of the transfer.
     */
    protected String statusMessage = "The transfer was never started.";

    /**
     * Used to store the name of the file to be sent to the servlet.
     */
    protected String sourceName = null;

    /**
     * Used to determine if the transfer process will be logged on the standard error output.
     */
    protected boolean debugOutput = false;

    /**
     * Used to track the response code of a transfer.
     */
    protected int errorCode = -1;

    /**
     * This stores the type of file transfer process that will be used to send the file. It could be either "Sockets", "URLConnection" or "WinInet".
     */
    protected String transferMethod = "Sockets";

    /**
     * The address the engine last connected to.
     */
    protected URL connectedUrl = null;

    /**
     * This stores the value in milliseconds for the WinInet timeout value.
     */
    protected int winInetTimeout = -1;

    /**
     * Determines wether or not the connection with the servlet will remain alive or not.
     */
    protected boolean keepAlive = false;

    /**
     * This stores the http headers that are sent to the servlet.
     */
    private Hashtable headers = new Hashtable();

    /**
     * This stores the cookies that are sent to the servlet.
     */
    private Hashtable cookies = new Hashtable();

    /**
     * This stores the browser type.
     */
    protected int browserType = browserTypeUnknown;

    /**
     * Code passed along with the error URL; 100 when the transfer was canceled, 400 when the version has expired.
     */
    protected int responseCode = 0;

    /**
     * This stores the fully qualified path of the local file.
     */
    protected String localPath = "";

    /**
     * This stores the fully qualified path of the file as stated by the user.
     */
    protected String remotePath = "";

    /**
     * This stores the user agent of the transfer.
     */
    protected String userAgent = "";

    /**
     * The applet hosting this engine.
     */
    protected TransferApplet appletHost;

    /**
     * This stores the current transfer state depending on the transfers's progress.
     */
    protected int state = TRANSFER_NOT_ACTIVATED;

    /**
     * This stores the total amount of bytes that will be sent
     */
    protected long totalSize = -1;

    /**
     * This stores the amount of bytes already transferred.
     */
    protected long bytesTransferred = 0;

    /**
     * This stores the amount of bytes sent.
     */
    protected long bytesSent = 0;

    /**
     * This stores the content length of the transfer.
     */
    protected long contentLength = -1;

    /**
     * This stores the percentage of the file already transfered.
     */
    protected int progress = 0;

    // Browser Type Constants
    public static final int browserTypeUnknown = 1;
    /**
     * setBrowserType accepts only these three constants and browserTypeUnknown; any other value is
     * rejected and browserType is left as it was.
     */
    public static final int browserTypeNetscape = 2;
    public static final int browserTypeIexplorer = 4;

    /** 
     * This is the initial state for tranfers.  This is a static reference to 0.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_NOT_ACTIVATED = 0;

    /** 
     * A final state of the transfer.  This is a
     * static reference to 2.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_CANNOT_BE_MODIFIED = 2;

    /** 
     * A final state of the transfer.
     *  This is a static reference to 3.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_DONE = 3;

    /** 
     * This state is achieved while the transfer is in progress.
     * This is a static reference to 4.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_IN_PROCESS = 4;

    /** 
     * This state is achieved when the transfer is in the paused position.  This is a static reference to 5.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_IS_PAUSED = 5;

    /** 
     * This state is achieved if an interruption is forced by the cancel() 
     * method.  This is a static reference to 6.
     *
     * @see #getState getState() 
     */
    public static final int TRANSFER_CANCELED = 6;

    /**
     * Activates the file transfer process.  Any changes after activation will not have any effect on the transfer.
     */
    public void start() {

        // Only a transfer that has not been activated can start, so calling start again, or after
        // cancel, does nothing. Once the state leaves TRANSFER_NOT_ACTIVATED, canModify returns
        // false and every guarded setter is locked.
        if(this.getState()==TransferEngine.TRANSFER_NOT_ACTIVATED) {

            this.statusMessage = "The transfer is in progress.";

            if(debugOutput) {
                System.err.println(this.statusMessage);
            }

            // Goes through setState so that threads in waitForState are woken; TRANSFER_IN_PROCESS
            // is not a final state, so no error page is loaded here.
            this.setState(TransferEngine.TRANSFER_IN_PROCESS);
        }
    }

    /**
     * Returns the current progress of the file transfer process.
     * @return The percentage of the file sent so far.
     */
    public int getProgress() {
        return this.progress;
    }

    /**
     * Waits until the transfer reaches the given state or one of the final states.
     * @param code The state to wait for.
     * @return The state of the transfer when the wait ended.
     */
    public synchronized int waitForState(int code) {
        // Waiting also stops on any of the three final states, so a caller waiting for a state
        // that never comes still returns when the transfer ends. For example,
        // waitForState(TRANSFER_IS_PAUSED) returns 6 if cancel is called first. Wake-ups come from
        // notifyAll in setState, which holds the same monitor.
        while(this.state!=code && this.state!=TRANSFER_CANCELED && this.state!=TRANSFER_CANNOT_BE_MODIFIED && this.state!=TRANSFER_DONE) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on waiting, so interrupting the
                // thread does not end the wait.
                System.err.println("BasicEngine thread error "+e);
            }
        }
        return this.state;
    }

    /**
     * Specifies the URL of the page that is loaded or shown when the transfer ends.
     * @param url Full URL address of the page.
     * @return Whether the value could be changed.
     */
    public boolean setErrorUrl(URL url) {

        // The error URL is fixed once the transfer has started, because setState and loadErrorPage
        // read it when the transfer ends.
        if(!canModify()) {
            return false;
        }

        this.errorUrl = url;

        if(debugOutput) {
            System.err.println("Error URL is now \""+this.errorUrl+"\"");
        }

        return true;
    }

    /**
     * Returns the error URL.
     * @return The error URL.
     */
    public URL getErrorUrl() {
        return this.errorUrl;
    }

    /**
     * Loads the page at the error URL, or generates an error page if it cannot be loaded.
     */
    protected void loadErrorPage() {

        // When a proxy is requested but none was set, a generated page replaces the fetch and no
        // connection is attempted; statusMessage supplies the page text.
        if(useProxy && proxyUrl==null) {

            if(debugOutput) {
                System.err.println("No proxy server set.");
            }

            this.pageContent = this.wrapErrorPage(
             statusMessage+"(No proxy server set.\n)");
            pageContent = StringUtil.convertCharset(pageContent,"");
            return;
        }else if(this.errorUrl==null) {

            // With no error URL there is nothing to fetch, so the page is generated from
            // statusMessage in the same way.
            if(debugOutput) {
                System.err.println("No error URL set.");
            }
            this.pageContent = this.wrapErrorPage(
             statusMessage+" (No errorURL set.\n)");
            pageContent = StringUtil.convertCharset(pageContent,"");
            return;
        }

        try {
            // Class.forName checks that PolicyEngine is present before the file and network
            // permissions are asserted. Every Throwable is swallowed, whether the class is missing
            // or an assertion is refused, so the code then runs with whatever permissions the VM
            // already grants.
            Class.forName("com.ms.security.PolicyEngine");
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.NETIO);
        } catch (Throwable e) {}

        DataInputStream recvData = null;
        try {

            // The proxy is set through system properties, which apply to every connection in this
            // VM and not only to this one. The port comes from the proxy URL and defaults to 80: a
            // proxy URL with port 8080 sets proxyPort to "8080", and one with no port sets "80".
            if(useProxy) {
                System.getProperties().put("proxySet", "true");
                System.getProperties().put( "proxyHost",this.proxyUrl.getHost() );

                if( this.proxyUrl.getPort()!=-1 ) {
                    System.getProperties().put( "proxyPort",Integer.toString( 
                     this.proxyUrl.getPort() ));
                } else {
                    System.getProperties().put( "proxyPort","80");
                }
            }

            // rebuild errorURL for this connection
            this.errorUrl = UrlUtil.withErrorCode(errorUrl,responseCode);

            // Caching is turned off so the page is fetched from the server each time rather than
            // from a cached copy.
            URLConnection newConnection = this.errorUrl.openConnection();
            newConnection.setDoOutput(true);
            newConnection.setDoInput(true);
            newConnection.setAllowUserInteraction(true);
            newConnection.setUseCaches(false);

            newConnection.connect();
            // connectedUrl is recorded only after connect succeeds, so getConnectedUrl and getHost
            // report the error page server only for a successful connection.
            this.connectedUrl = this.errorUrl;

            // The body is read line by line and rejoined with CRLF whatever the original line
            // endings were, so the stored page always ends with CRLF when it has any content.
            recvData = new DataInputStream(newConnection.
             getInputStream());
            StringBuffer response = new StringBuffer();
            String line = null;
            line = recvData.readLine();

            while(line!=null) {
                response.append(line);
                response.append("\r\n");
                line = recvData.readLine();
            }
            this.pageContent = response.toString();
            pageContent = StringUtil.convertCharset(pageContent,"");
        } catch (Exception e) {

            // Any failure while connecting or reading produces a generated page. The message
            // depends on state and responseCode: a cancel with code 400 gives the expiry text, any
            // other cancel (cancel sets 100) gives the cancellation text, and any other state
            // gives the unsuccessful text. The exception's text is appended in each case.
            if(debugOutput) {

                if(this.getState()==TRANSFER_CANCELED) {

                    if(this.responseCode==400) {
                        System.err.println("This version has expired. "+
                         "errorURL can't be connected. ");
                    } else {
                        System.err.println("The transfer is cancelled. "+
                         "errorURL can't be connected. ");
                    }
                } else {
                    System.err.println("The transfer isn't successful. "+
                     "errorURL can't be connected. ");
                }
            }

            if(this.getState()==TRANSFER_CANCELED) {

                if(this.responseCode==400) {
                    this.pageContent = this.wrapErrorPage("This version has "+
                     "expired. \nerrorURL can't be connected. "+e);
                    pageContent = StringUtil.convertCharset(pageContent,"");
                } else {
                    this.pageContent = this.wrapErrorPage("The transfer is "+
                     "cancelled. \nerrorURL can't be connected. "+e);
                    pageContent = StringUtil.convertCharset(pageContent,"");
                }
            } else {
                this.pageContent = this.wrapErrorPage("The transfer isn't "+
                 "successful. \nerrorURL can't be connected. "+e);
                pageContent = StringUtil.convertCharset(pageContent,"");
            }
        } finally {
            if(recvData!=null) {
                try {
                    recvData.close();
                } catch (IOException ioe) {}
            }
        }
    }

    /**
     * This method will determines the length of the file. 
     * @param filePath The fully qualified path of the file to be determined.
     * @return The file length.
     */
    public synchronized long getFileLength(String filePath) {
        // java.io.File.length returns 0 for a file that does not exist, and a null path makes the
        // File constructor throw NullPointerException, which is caught here and also gives 0. The
        // two cases therefore cannot be told apart from the result.
        try {

            try {
                Class.forName("com.ms.security.PolicyEngine");
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
            } catch (Throwable e) {}

            File fileToSend = new File(filePath);

            return fileToSend.length();

        }catch(NullPointerException fnfe) {
            return 0;
        }
    }

    /**
     * Determines if the connection with the servlet will remain alive or not.
     * @param keepAlive If TRUE, the connection will remain alive.
     */
    public void setKeepAlive(boolean keepAlive) {
        // Not guarded by canModify, so this can be changed even after the transfer has started.
        this.keepAlive = keepAlive;
    }

    /**
     * Returns the name of the file to be sent to the servlet.
     * @return The name of the file to be sent to the servlet.
     */
    public String getSourceName() {
        return this.sourceName;
    }

    /**
     * Returns the address the engine last connected to.
     * @return The address the engine last connected to.
     */
    public URL getConnectedUrl() {
        return this.connectedUrl;
    }

    /**
     * Returns the host name of the address the engine last connected to.
     * @return The host name of the address the engine last connected to.
     */
    public String getHost() {
        // connectedUrl stays null until loadErrorPage has connected, so calling this earlier
        // throws NullPointerException.
        return connectedUrl.getHost();
    }

    /**
     * Tells the engine which browser is being used. By default, the value that this member maintains is browserTypeUnknown.
     * @param type	Type of browser.
     * @return Whether the browser type is valid or not.
     */
    public boolean setBrowserType(int type) {

        // Unlike the other setters, this is not guarded by canModify, so the browser type can be
        // changed after the transfer has started.
        if(type!=browserTypeNetscape && type!=browserTypeIexplorer && 
         type!=browserTypeUnknown) {

            if(debugOutput) {
                System.err.println("Browser type not valid.");
            }

            return false;
        }

        this.browserType = type;

        if(debugOutput) {
            System.err.println("Browser type successfully changed.");
        }

        return true;
    }

    /**
     * Returns an integer that represents the browser type. The value is a static constant from the TransferEngine class.
     * @return The browser type.
     */
    public int getBrowserType() {
        return this.browserType;
    }

    /**
     * Detects which browser is being used based on the java.vendor system property. The value is a static constant from the TransferEngine class.
     * @return The browser type.
     */
    public static int detectBrowserType() {
        // Matching is by prefix of the VM vendor string; any vendor that matches neither prefix
        // maps to browserTypeUnknown.
        String vendor = System.getProperty("java.vendor");

        if (vendor.startsWith("Netscape")) {
            return browserTypeNetscape;
        } else if (vendor.startsWith("Microsoft")) {
            return browserTypeIexplorer;
        } else {
            return browserTypeUnknown;
        }
    }

    /**
     * Wraps the given text in a simple HTML error page.
     * @param content Text of the page body.
     * @return The HTML error page.
     */
    private String wrapErrorPage(String content) {

        // The content is inserted as given, without escaping, so newlines in the message stay as
        // raw text inside the BODY element.
        return "<HTML><HEAD><TITLE>Error Page</TITLE></HEAD><BODY>"+content+
         "</BODY></HTML>\n";

    }

    /**
     * Returns wether the file exists in the filesystem.
     * @param fileName The fully qualified filename of the file to be verified.
     * @return TRUE if the file exists and is not a directory, FALSE otherwise or if an internal error occurred.
     */
    public synchronized boolean fileExists(String fileName) {
        // A null name makes the File constructor throw NullPointerException, which is caught below
        // and reported as false.
        try {

            try {
                Class.forName("com.ms.security.PolicyEngine");
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
            } catch (Throwable e) {}

            File thisFile = new File(fileName);

            // A directory counts as not existing, so true means an existing path that is not a
            // directory.
            if(thisFile.isDirectory()) {
                return false;
            }

            if (!thisFile.exists()) {
                return false;
            } 

        }catch(NullPointerException e) {
            return false;
        }
        return true;   
    }

    /**
     * Sets the windows level timeout value. Only valid if you are using the WinInet transfer method.
     * @see #setTransferMethod
     * @param timeout The timeout value specified by the user.
     */
    public void setWinInetTimeout(int timeout) {
        // The value is only stored and logged; nothing here checks the transfer method or whether
        // the transfer has started.
        this.winInetTimeout = timeout;

        if(debugOutput) {
            System.err.println("WinInet timeout set to: "+this.winInetTimeout +
             " millisec.");
        }
    }

    /**
     * Not supported.
     * @param fileName The fully qualified filename of the file.
     * @return Always FALSE.
     */
    public synchronized boolean deleteFile(String fileName) {
        return false;
    }

    /**
     * Allows the engine to report wether the transfer is done, canceled, etc.
     * @param newState New state the transfer will become.
     */
    protected synchronized void setState(int newState) {

        // The state is stored before the final-state handling runs, so loadErrorPage sees the new
        // value. For example, after cancel it finds TRANSFER_CANCELED and builds the cancellation
        // text.
        this.state = newState;

        // on a final state, show the error URL if there is no JavaScript support, otherwise load it
        if((newState==TransferEngine.TRANSFER_CANNOT_BE_MODIFIED ||
         newState==TransferEngine.TRANSFER_DONE || newState==TRANSFER_CANCELED)) {

            // Without JavaScript support, the applet context shows the error URL with responseCode
            // added, and the method returns without loading the page into pageContent.
            if(!appletHost.getJsSupported()) {
                this.appletHost.getAppletContext().showDocument(UrlUtil.withErrorCode(errorUrl,responseCode));
                return;
            }
            // loadErrorPage runs inside this synchronized method, so the network fetch holds the
            // monitor and calls to getState or waitForState block until it finishes.
            this.loadErrorPage();
        }
        // Wakes every thread in waitForState so each can re-check the state it is waiting for.
        notifyAll();
    }

    /**
     * Returns the current state of the transfer process.  The return value should equal one of the constants defined in this class.
     * @see #start
     * @return The current state of the transfer process.
     */
    public synchronized int getState() {
        return this.state;
    }

    /**
     * Continues the transfer if it has been paused.
     * @see #pause
     */
    public void resume() {
        // Only a paused transfer can be resumed; in any other state this does nothing.
        if(this.getState()==TransferEngine.TRANSFER_IS_PAUSED) {

            this.statusMessage = "The transfer is in progress.";
            if(debugOutput) {
                System.err.println("Transfer was resumed.");
            }

            this.setState(TransferEngine.TRANSFER_IN_PROCESS);
        }
    }

    /**
     * Specifies the http proxy server name and port number that will be used to perform the transfer.
     * @param proxy url of proxy server.
     * @return wether the proxy is valid or not.
     */
    public boolean setProxyUrl(URL proxy) {

        // Refused after the transfer has started. A null proxy is also refused, and any proxy set
        // earlier is kept.
        if(!canModify()) {
            return false;
        }

        if( proxy==null ) {

            if(debugOutput) {
                System.err.println("Proxy Server can not be null.");
            }

            return false;
        }

        this.proxyUrl = proxy;

        if(debugOutput) {
            System.err.println("Proxy server is now \""+this.proxyUrl+"\"");
        }

        return true;
    }

    /**
     * Returns the content length of the transfer.
     * @see #getFileLength
     * @return The content length of the transfer.
     */
    public long getContentLength() {
        return this.contentLength;
    }

    /**
     * Returns the attributes of the transfer.
     * @return The attributes of the transfer.
     */
    public Hashtable getAttributes() {
        return this.attributes;
    }

    /**
     * Returns the response code of the transfer, -1 if none was received.
     * @return The response code of the transfer.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Sets the fully qualified path of the local file.
     * @see #setRemotePath
     * @param path	The fully qualified path of the local file.
     */
    public synchronized void setLocalPath(String path) {
        this.localPath = path;
    }

    /**
     * Sets the fully qualified path of the file as stated by the user.
     * @see #setLocalPath
     * @param path	The fully qualified path of the file.
     */
    public synchronized void setRemotePath(String path) {
        this.remotePath = path;
    }

    /**
     * Sets the user agent of the transfer.
     * @param agent The user agent.
     */
    public synchronized void setUserAgent(String agent) {
        this.userAgent = agent;
    }

    /**
     * Determines if this engine should log debugging information to the standard error output.  This member should ONLY be used for debugging and not for normal operations.
     * @param debug	If TRUE, the engine will display the debug information.
     */
    public void setDebug(boolean debug) {
        this.debugOutput = debug;

        if(this.debugOutput) {
            System.err.println("Debugging output is now on.");
        }
    }

    /**
     * Returns whether debugging output is on.
     * @return TRUE if debugging output is on.
     */
    public boolean getDebug() {
        return this.debugOutput;
    }

    /**
     * Accepts only "Sockets", "URLConnection" or "WinInet", and only before the transfer starts.
     * writeHeaders chooses how to write the headers from this value.
     */
    public boolean setTransferMethod(String method) {

        if(!canModify()) {
            return false;
        }

        if(!method.equals("Sockets") && !method.equals("URLConnection") && 
         !method.equals("WinInet")) {

            if(debugOutput) {
                System.err.println("Transfer method \""+method+
                 "\" is not valid.");
            }

            return false;
        }

        this.transferMethod = method;

        if(debugOutput) {
            System.err.println("Transfer method now "+this.transferMethod);
        }
        return true;
    }

    public String getTransferMethod() {
        return this.transferMethod;
    }

    /**
     * Writes the http headers defined by the programmer, in the form required by the transfer method.
     * @see #addHeader
     * @param o	Stream or connection where the headers are written.
     */
    protected void writeHeaders(Object o) throws IOException {

        // headers maps each name to a Vector of values, and each value is written on its own, so a
        // header with several values is emitted once per value. Names come out in Hashtable order,
        // not in the order they were added. The caller must pass an object that matches
        // transferMethod: an OutputStream for Sockets, a URLConnection for URLConnection, or an
        // HttpPostOutputStream for WinInet. Otherwise the cast throws ClassCastException.
        Enumeration headerKeysEnum = this.headers.keys();
        while(headerKeysEnum.hasMoreElements()) {
            String headerKey = (String)headerKeysEnum.nextElement();
            Enumeration headerContentEnum = (( Vector )headers.get(headerKey))
             .elements();
            while(headerContentEnum.hasMoreElements()) {
                // Sockets writes raw "Name: value" lines ending in CRLF straight into the request
                // stream.
                if(transferMethod.equals("Sockets")) {
                    String header = headerKey+": "+
                     (String)headerContentEnum.nextElement()+"\r\n";
                    (( OutputStream )o).write(StringUtil.toBytes(header));
                } else if(transferMethod.equals("URLConnection")) {
                    (( URLConnection )o).setRequestProperty(headerKey, 
                     (String)headerContentEnum.nextElement());

                } else if(transferMethod.equals("WinInet")) {
                    // WinInet takes the header without a trailing CRLF.
                    String header = headerKey+": "+
                     (String)headerContentEnum.nextElement();

                    // A failure to add one WinInet header is only logged in debug mode, and the
                    // remaining headers are still written.
                    try {
                        (( HttpPostOutputStream )o).addRequestHeaders(header);
                    } catch (Exception e) {

                        if(this.debugOutput) {
                            System.err.println("Error while adding header: "+
                             header);
                        }

                    }
                }
            }
        }
    }


    /**
     * Detects the name of the system proxy (if any) and the port number.  This name will be used in the setProxyUrl method.
     * @see #setProxyUrl
     */
    public synchronized void detectSystemProxy() {
        // The SYSTEM permission is asserted so the proxy properties can be read; as elsewhere, a
        // missing PolicyEngine or a refusal is ignored.
        try {
            Class.forName("com.ms.security.PolicyEngine");
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Throwable e) {}

        String proxyHost = System.getProperties().getProperty("http.proxyHost");
        String proxyPort = System.getProperties().getProperty("http.proxyPort");

        if(proxyHost!=null && proxyPort!=null) {
            try {

                if( proxyHost.length()>0 && proxyPort.length()>0) {
                    String url = "http://"+proxyHost+":"+proxyPort;
                    // setProxyUrl and setUseProxy both go through canModify, so after the transfer
                    // has started this method changes nothing.
                    setProxyUrl(new URL(url));
                    setUseProxy(true);
                }

            } catch (MalformedURLException mue) {
                // This message is printed even when debug output is off.
                System.err.println("Detected Proxy Server is not valid: "+mue);
            }

        } else {
            if(debugOutput) {
                System.err.println("Valid proxy server name and port are not "+
                 "detected.");
            }
        }
    }

    /**
     * Returns the total amount of bytes to be sent.
     * @return The total amount of bytes to be sent.
     */
    public long getTotalSize() {
        return this.totalSize;
    }

    /**
     * Returns wether the file can be created in the filesystem.
     * @param fileName The fully qualified path of the file to be verified.
     * @return TRUE if the path is an existing directory, or does not exist, has a '*' or '?' after the last separator and its parent directory exists; FALSE otherwise or if an internal error occurred.
     */
    public synchronized boolean canCreateFile(String fileName) {
        // A null name makes the File constructor throw NullPointerException, which is caught below
        // and reported as false.
        try {

            try {
                Class.forName("com.ms.security.PolicyEngine");
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
            } catch (Throwable e) {}

            File thisFile = new File(fileName);

            // An existing directory is accepted and an existing file is refused.
            if (thisFile.exists()) {

                if(thisFile.isDirectory()) {
                    return true;
                }
                return false;
            } 
            // indexOf returns -1 when a character is absent, so an absent wildcard never counts as
            // coming after the last separator.
            int firstCharPos = fileName.indexOf('*');
            int secondCharPos = fileName.indexOf('?');
            int slashPos = fileName.lastIndexOf(File.separatorChar);

            // A name with no separator has no parent directory to check, so it is refused.
            if( slashPos<0 ) {
                return false;
            }

            // The name must contain '*' or '?' after its last separator. On a system that uses
            // backslash, "C:\out\*.txt" passes this test, while "C:\out\new.txt" returns false.
            if( !( firstCharPos>slashPos || secondCharPos>slashPos ) ) {
                return false;
            }

            // The parent is everything before the last separator, for example "C:\out" for
            // "C:\out\*.txt", and the result is whether that directory exists.
            File dir = new File(fileName.substring( 0,slashPos ) );

            return dir.exists(); 

        }catch(NullPointerException e) {
            return false;
        }
    }

    /**
     * Specifies a cookie name and value pair to be submitted during the transfer process.
     * @param cookie Name of the cookie to be submitted.
     * @param value Value of the cookie to be submitted.
     * @param multiValue If TRUE, all previous values for the specified cookie are discarded.
     * @return True, if the cookie was added successfully and false otherwise.
     */
    public boolean addCookie(String cookie,String value, boolean multiValue) {

        // Cookies are fixed once the transfer has started, and a null name or value is refused
        // without changing anything.
        if(!canModify()) {
            return false;
        }

        if(cookie==null || value==null) {

            if(debugOutput) {
                System.err.println("Neither cookie or value can be null.");
            }

            return false;
        }

        // With multiValue true the list is replaced with an empty one before the value is added;
        // with false the value is appended. For example, adding "1" then "2" to cookie "a" with
        // false gives [1, 2], and then adding "3" with true gives [3].
        if(multiValue || !this.cookies.containsKey(cookie))   {
            this.cookies.put(cookie,new Vector());
        }

        ((Vector)this.cookies.get(cookie)).addElement(value);

        if(debugOutput) {

            if(multiValue) {
                System.err.println("All previous cookies for \""+cookie+
                 "\" were removed.");
            }
            System.err.println("\""+value+"\" added to cookie \""+cookie+"\".");
        }

        return true;
    }

    /**
     * Returns whether the transfer is allowed modification of values.
     * @return true if modification of values is allowed.
     */
    protected boolean canModify() {
        // Every state other than TRANSFER_NOT_ACTIVATED locks the values, including paused, done
        // and canceled.
        if( this.state==TransferEngine.TRANSFER_NOT_ACTIVATED ) {
            return true;
        }

        if(this.debugOutput) {
            System.err.println("Transfer has started, values can not be "+
             "modified.");
        }

        return false;
    }

    /**
     * Pauses the transfer and returns the state of the transfer to "paused".
     */
    public void pause() {

        // Only a running transfer can be paused; in any other state this does nothing.
        if(this.getState()==TransferEngine.TRANSFER_IN_PROCESS) {
            this.statusMessage = "The transfer was paused.";
            if(this.debugOutput) {
                System.err.println(this.statusMessage);
            }
            this.setState(TransferEngine.TRANSFER_IS_PAUSED);
        }
    }

    /**
     * Cancels the transfer and sets the state of the transfer to "cancelled".
     */
    public void cancel() {
        // cancel has no state check, so it works before start and after a final state too. Each
        // call sets responseCode to 100, which setState and loadErrorPage add to the error URL,
        // and goes through setState again, so the error page handling runs again on every call.
        this.statusMessage = "The transfer was canceled.";
        this.responseCode = 100;

        if(this.debugOutput) {
            System.err.println(this.statusMessage);
        }
        this.setState(TransferEngine.TRANSFER_CANCELED);
    }

    /**
     * Adds an http header to be sent during the transfer.
     * @param header	A header that should be added to the http request.
     * @param value		The value of the header.
     * @param multiValue	If TRUE, all previous values of the header are deleted and the new value is used instead.
     * @return	True, if the header was added successfully and false otherwise.
     */
    public boolean addHeader(String header,String value, boolean multiValue) {
        // Headers are fixed once the transfer has started, and a null name or value is refused
        // without changing anything.
        if(!canModify()) {
            return false;
        }

        if(header==null || value==null) {

            if(debugOutput) {
                System.err.println("Neither header or value can be null.");
            }

            return false;
        }

        // Works like addCookie: multiValue true replaces all earlier values of this header with
        // the new one, and false appends it to the list.
        if(multiValue || !this.headers.containsKey(header))   {
            this.headers.put(header,new Vector());
        }

        ((Vector)this.headers.get(header)).addElement(value);

        if(debugOutput) {

            if(multiValue) {
                System.err.println("All previous headers for \""+header+
                 "\" were removed.");
            }
            System.err.println("\""+value+"\" added to header \""+header+"\".");
        }

        return true;
    }

    /**
     * Specifies that the transfer should get through a proxy server. The proxy server should be set before starting the transfer.
     * @see #setProxyUrl
     * @param doUseProxy	When is TRUE, the transfer will use a proxy server. When is FALSE, the transfer will not use a proxy server.
     * @return	True, if the value was set successfully and false otherwise.
     */
    public boolean setUseProxy(boolean doUseProxy) {
        // Only stores the flag. loadErrorPage later checks that a proxy URL exists and generates
        // an error page if it does not.
        if(!canModify()) {
            return false;
        }

        this.useProxy = doUseProxy;

        if(debugOutput) {

            if(this.useProxy) {
                System.err.println("The transfer is using proxies.");
            } else {
                System.err.println("The transfer is not using proxies.");
            }
        }

        return true;
    }

    /**
     * Returns the number of bytes transferred.
     * @return	The number of bytes transferred.
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * This method will determines the last modified date of the file.
     * @param filePath The fully qualified path of the file to be determined.
     * @return  The date this file was last modified.
     */
    public synchronized Date getFileDate(String filePath) {
        // A null path makes the File constructor throw NullPointerException, which is caught here
        // and gives null.
        try {

            try {
                Class.forName("com.ms.security.PolicyEngine");
                PolicyEngine.assertPermission(PermissionID.FILEIO);
                PolicyEngine.assertPermission(PermissionID.NETIO);
            } catch (Throwable e) {}

            File file = new File(filePath);
            // java.io.File.lastModified returns 0 for a file that does not exist, so a missing
            // file gives the Date at time zero rather than null.
            return(new Date(file.lastModified()));

        }catch(NullPointerException fnfe) {
            return(null);
        }
    }
    public long getBytesSent() {
        return this.bytesSent;
    }

    protected abstract String getProtocolName();

    /**
     * Authentication is not supported by this engine.
     * @param username The username used to authenticate the user.
     * @param password The password used to authenticate the user.
     * @return Always FALSE.
     */
    public synchronized boolean authenticate(String username, 
     String password) {

        return false;
    }

    /**
     * Joins every value of every cookie as name=value pairs separated by "; ". writeDelimiter
     * stays false until the first pair, so there is no leading separator. For a->[1, 2] and b->[x]
     * the result is "a=1; a=2; b=x", with names in Hashtable order. With no cookies it returns an
     * empty string. The capacity given is only an initial size, and the buffer grows as needed.
     */
    protected String buildCookieHeader() {
        StringBuffer returnCookies = new StringBuffer(this.cookies.size() * 10); //assume 10 chars per name/value pair 

        // Scan the Hash looking for all the names.
        Enumeration cookiesKeysEnum = this.cookies.keys();
        boolean writeDelimiter = false;

        while(cookiesKeysEnum.hasMoreElements()) {
            String cookieName = (String)cookiesKeysEnum.nextElement();
            Enumeration cookieValueEnum = (( Vector )cookies.get(cookieName)).elements();
            while(cookieValueEnum.hasMoreElements()) {
                if(writeDelimiter) {
                    returnCookies.append("; ");
                } else {
                    writeDelimiter=true;
                }
                returnCookies.append(cookieName);
                returnCookies.append("=");
                returnCookies.append((String)cookieValueEnum.nextElement());
            } 
        }
        return returnCookies.toString();
    }

    /**
     * Converts passphrase to encryption key.
     */
    protected static byte[] hexToKey( String passphrase ) {
        // The result is always 16 bytes, each between 0 and 15, whatever the passphrase length. A
        // null passphrase throws NullPointerException at length().
        byte[] keyStuff = new byte[16];

        if( passphrase.length()>0 ) {

            // The passphrase is cycled: i wraps to 0 when it reaches the length, so a short
            // passphrase repeats and only the first 16 characters of a long one are used. For
            // example, "ab" gives 10, 11, 10, 11 and so on.
            for( int i=0,j=0; j<16; ) {
                char temp = passphrase.charAt( i );
                // Lowercase hex digits map to their values; uppercase letters are not matched here
                // and fall through to the next branch.
                if( temp>='0' && temp<='9' ) {
                    keyStuff[ j ] = ( byte )( temp-'0' );
                } else if( temp>='a' && temp<='f' ) {
                    keyStuff[ j ] = ( byte )( temp-'a'+10 );
                } else {
                    // Any other character uses its code modulo 16. For example, 'A' (code 65)
                    // gives 1 and 'g' (code 103) gives 7.
                    int x = temp%16;

                    if( x<10 ) {
                        keyStuff[ j ] = ( byte ) x;
                    } else {
                        keyStuff[ j ] = ( byte ) ( x );
                    }
                }
                i++;

                if(i==passphrase.length()) {
                    i=0;
                }
                j++;
            }
        } else {
            // An empty passphrase gives a key with every byte set to 10.
            for( int i=0; i<16; i++ ) {
                keyStuff[ i ] = 10;
            }
        }
        return keyStuff;
    }
}
