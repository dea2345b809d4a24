/*
 * Holds the configuration, progress counters and lifecycle state that a file transfer shares with
 * its subclasses, which supply the response text. Most request setters (method, error URL, proxy,
 * headers, cookies) only take effect while the state is still 0, so callers must configure the
 * transfer before start(). start, pause, resume and cancel change the state through setState.
 * setState wakes threads blocked in waitForState. On reaching state 2, 3 or 6 it either sends the
 * browser to the error URL or fetches that page into result. The file helpers that inspect, rename
 * or delete a path first request file access privileges and turn a refusal into a false, zero or
 * null result.
 */
package zenbelia.filetransfer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

import zenbelia.util.TextEncodingUtil;
import zenbelia.util.UrlUtils;

/**
 * The state field is guarded by this object's monitor in getState, setState and waitForState,
 * while the progress fields are plain protected fields for subclasses to update during the
 * transfer.
 */
public abstract class TransferEngine {
    protected boolean debug = false;
    protected String transferMethod = "Sockets";
    /**
     * Milliseconds, -1 until setTimeout is called; like setKeepAlive, setTimeout does not check
     * canModify, so it can still change after the transfer has started.
     */
    protected int timeout = -1;
    protected boolean keepAlive = false;
    protected URL errorUrl;
    protected boolean useProxy = false;
    protected URL proxyServer;
    /**
     * 0 before start, which is the only state in which canModify allows changes, 4 while running,
     * 5 while paused and 6 after cancel; waitForState and setState also treat 2 and 3 as final.
     */
    protected int state = 0;
    /**
     * Filled by loadErrorPage with the text of the error page, whether fetched or built locally.
     */
    protected String result = "";
    /**
     * Returned as is by getReceivedCookies, so callers see and can change the live table.
     */
    protected Hashtable receivedCookies = new Hashtable();
    /**
     * Also used as the body of locally built error pages, so it should describe the latest
     * outcome.
     */
    protected String statusMessage = "The transfer was never started.";
    protected long fileBytes;
    /**
     * Sizes and counts start at -1 to mean not known yet.
     */
    protected long currentFileSize = -1;
    protected long bytesDone;
    protected long totalSize = -1;
    protected String currentFileName;
    protected int currentFileNumber;
    protected int fileCount = -1;
    protected URL currentUrl;
    /**
     * Maps each header name to a Vector of values, so one name can be sent several times;
     * addHeader fills it and writeHeaders emits every value.
     */
    private Hashtable headers = new Hashtable();
    /**
     * Same name-to-Vector layout as headers; buildCookieHeader joins every stored value.
     */
    private Hashtable cookies = new Hashtable();
    /**
     * One of 1, 2 or 4, the same codes returned by detectBrowserType.
     */
    protected int browserType = 1;
    protected int errorCode;
    protected String encryptionType = "";
    protected String encryptionKey = "";
    protected String encoding = "";
    protected TransferApplet applet;

    protected abstract String getResponseText();

    /**
     * Returns once the state equals wanted or reaches a final state 2, 3 or 6, so a thread waiting
     * for 4 does not hang after a cancel. The returned value is the state actually reached, and
     * callers must compare it with wanted. An interrupt is only logged, and the loop keeps
     * waiting.
     */
    public synchronized int waitForState(int wanted) {
        while (this.state != wanted && this.state != 6 && this.state != 2 && this.state != 3) {
            try {
                this.wait();
                continue;
            }
            catch (InterruptedException interruptedException) {
                System.err.println(new StringBuffer().append("TransferEngine thread error ").append(interruptedException).toString());
            }
        }
        return this.state;
    }

    /**
     * Runs with the monitor held, so when loadErrorPage is entered the network fetch blocks
     * getState and every waiter until it ends. Both exits call notifyAll so that waitForState
     * rechecks the new state.
     */
    protected synchronized void setState(int newState) {
        this.state = newState;
        if (this.state == 2 || this.state == 3 || this.state == 6) {
            if (!this.applet.isJsAvailable()) {
                // Without script access the browser is sent to the error page directly
                this.applet.getAppletContext().showDocument(UrlUtils.appendErrorCode(this.errorUrl, this.errorCode));
                // Needed before the early return; without it, waiters would stay blocked after a
                // final state.
                this.notifyAll();
                return;
            }
            // loadErrorPage may itself set the state to 2 when privileges are refused; its
            // synchronized block succeeds because the monitor is reentrant.
            this.loadErrorPage();
        }
        this.notifyAll();
    }

    /**
     * Only moves from 0 to 4, so a second call does nothing; from then on canModify rejects
     * configuration changes.
     */
    public void start() {
        if (this.getState() == 0) {
            this.statusMessage = "The transfer is in progress.";
            if (this.debug) {
                System.err.println(this.statusMessage);
            }
            this.setState(4);
        }
    }

    /**
     * Only moves from 4 to 5; resume is the matching move from 5 back to 4.
     */
    public void pause() {
        if (this.getState() == 4) {
            this.statusMessage = "The transfer was paused.";
            if (this.debug) {
                System.err.println(this.statusMessage);
            }
            this.setState(5);
        }
    }

    public void resume() {
        if (this.getState() == 5) {
            this.statusMessage = "The transfer is in progress.";
            if (this.debug) {
                System.err.println("Transfer was resumed.");
            }
            this.setState(4);
        }
    }

    /**
     * Runs in any state, even before start or after another final state. It sets error code 100
     * and state 6, and setState then handles the error page.
     */
    public void cancel() {
        this.statusMessage = "The transfer was canceled.";
        this.errorCode = 100;
        if (this.debug) {
            System.err.println(this.statusMessage);
        }
        this.setState(6);
    }

    /**
     * Reads state without taking the monitor; returns true only in state 0.
     */
    protected boolean canModify() {
        if (this.state == 0) {
            return true;
        }
        if (this.debug) {
            System.err.println("Transfer has started, values can not be modified.");
        }
        return false;
    }

    public void setDebug(boolean enable) {
        this.debug = enable;
        if (this.debug) {
            System.err.println("Debugging output is now on.");
        }
    }

    public boolean isDebug() {
        return this.debug;
    }

    /**
     * Accepts exactly the three names that writeHeaders branches on, compared case-sensitively; a
     * null method throws NullPointerException from equals.
     */
    public boolean setTransferMethod(String method) {
        if (!this.canModify()) {
            return false;
        }
        if (!(method.equals("Sockets") || method.equals("URLConnection") || method.equals("WinInet"))) {
            if (this.debug) {
                System.err.println(new StringBuffer().append("Transfer method \"").append(method).append("\" is not valid.").toString());
            }
            return false;
        }
        this.transferMethod = method;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Transfer method now ").append(this.transferMethod).toString());
        }
        return true;
    }

    public String getTransferMethod() {
        return this.transferMethod;
    }

    public void setTimeout(int millis) {
        this.timeout = millis;
        if (this.debug) {
            System.err.println(new StringBuffer().append("WinInet timeout set to: ").append(this.timeout).append(" millisec.").toString());
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * A null URL is accepted here; loadErrorPage then builds a local page that reports the missing
     * errorURL.
     */
    public boolean setErrorUrl(URL url) {
        if (!this.canModify()) {
            return false;
        }
        this.errorUrl = url;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Error URL is now \"").append(this.errorUrl).append("\"").toString());
        }
        return true;
    }

    public URL getErrorUrl() {
        return this.errorUrl;
    }

    /**
     * Turning proxies on without calling setProxyServer makes loadErrorPage report that no proxy
     * server is set.
     */
    public boolean setUseProxy(boolean useProxy) {
        if (!this.canModify()) {
            return false;
        }
        this.useProxy = useProxy;
        if (this.debug) {
            if (this.useProxy) {
                System.err.println("The transfer is using proxies.");
            } else {
                System.err.println("The transfer is not using proxies.");
            }
        }
        return true;
    }

    /**
     * Rejects null, so the only way to have no proxy server is never to call this.
     */
    public boolean setProxyServer(URL url) {
        if (!this.canModify()) {
            return false;
        }
        if (url == null) {
            if (this.debug) {
                System.err.println("Proxy Server can not be null.");
            }
            return false;
        }
        this.proxyServer = url;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Proxy server is now \"").append(this.proxyServer).append("\"").toString());
        }
        return true;
    }

    public synchronized int getState() {
        return this.state;
    }

    public Hashtable getReceivedCookies() {
        return this.receivedCookies;
    }

    public long getFileBytes() {
        return this.fileBytes;
    }

    public long getCurrentFileSize() {
        return this.currentFileSize;
    }

    public long getBytesDone() {
        return this.bytesDone;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public String getCurrentFileName() {
        return this.currentFileName;
    }

    public int getCurrentFileNumber() {
        return this.currentFileNumber;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public URL getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * Needs currentUrl to be set; it starts as null, and this call then throws
     * NullPointerException.
     */
    public String getCurrentHost() {
        return this.currentUrl.getHost();
    }

    /**
     * With replace true, any earlier values for the name are dropped by storing a fresh Vector;
     * otherwise the value is appended. Example: adding "a" then "b" to Accept with replace false
     * gives two Accept lines, and a third call adding "c" with replace true leaves only c.
     */
    public boolean addHeader(String name, String value, boolean replace) {
        if (!this.canModify()) {
            return false;
        }
        if (name == null || value == null) {
            if (this.debug) {
                System.err.println("Neither header or value can be null.");
            }
            return false;
        }
        if (replace || !this.headers.containsKey(name)) {
            this.headers.put(name, new Vector());
        }
        ((Vector)this.headers.get(name)).addElement(value);
        if (this.debug) {
            if (replace) {
                System.err.println(new StringBuffer().append("All previous headers for \"").append(name).append("\" were removed.").toString());
            }
            System.err.println(new StringBuffer().append("\"").append(value).append("\" added to header \"").append(name).append("\".").toString());
        }
        return true;
    }

    /**
     * Follows the same replace-or-append rule as addHeader, but on the cookie table.
     */
    public boolean addCookie(String name, String value, boolean replace) {
        if (!this.canModify()) {
            return false;
        }
        if (name == null || value == null) {
            if (this.debug) {
                System.err.println("Neither cookie or value can be null.");
            }
            return false;
        }
        if (replace || !this.cookies.containsKey(name)) {
            this.cookies.put(name, new Vector());
        }
        ((Vector)this.cookies.get(name)).addElement(value);
        if (this.debug) {
            if (replace) {
                System.err.println(new StringBuffer().append("All previous cookies for \"").append(name).append("\" were removed.").toString());
            }
            System.err.println(new StringBuffer().append("\"").append(value).append("\" added to cookie \"").append(name).append("\".").toString());
        }
        return true;
    }

    /**
     * Does not check canModify, so the type can change after the transfer has started.
     */
    public boolean setBrowserType(int type) {
        if (!(type == 1 || type == 2 || type == 4)) {
            if (this.debug) {
                System.err.println("Browser type not valid.");
            }
            return false;
        }
        this.browserType = type;
        if (this.debug) {
            System.err.println("Browser type successfully changed.");
        }
        return true;
    }

    public int getBrowserType() {
        return this.browserType;
    }

    /**
     * Maps the java.vendor prefix to 2 or 4; any other vendor yields 1.
     */
    public static int detectBrowserType() {
        String vendor = System.getProperty("java.vendor");
        if (vendor.startsWith("Netscape")) {
            return 2;
        }
        if (vendor.startsWith("Microsoft")) {
            return 4;
        }
        return 1;
    }

    /**
     * The kind of target must match transferMethod: an OutputStream for Sockets, a URLConnection
     * for URLConnection and an HttpPostStream for WinInet. Any other kind of object throws
     * ClassCastException. The order of header names follows Hashtable enumeration, not insertion
     * order.
     */
    protected void writeHeaders(Object target) throws IOException {
        Enumeration names = this.headers.keys();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            Enumeration values = ((Vector)this.headers.get(name)).elements();
            while (values.hasMoreElements()) {
                String line;
                if (this.transferMethod.equals("Sockets")) {
                    // Socket requests get raw "Name: value" lines ending in CRLF, converted to
                    // bytes by TextEncodingUtil.toLatinBytes.
                    line = new StringBuffer().append(name).append(": ").append((String)values.nextElement()).append("\r\n").toString();
                    ((OutputStream)target).write(TextEncodingUtil.toLatinBytes(line));
                    continue;
                }
                if (this.transferMethod.equals("URLConnection")) {
                    ((URLConnection)target).setRequestProperty(name, (String)values.nextElement());
                    continue;
                }
                if (!this.transferMethod.equals("WinInet")) continue;
                // WinInet header lines carry no CRLF. A failure on one header is logged in debug
                // mode, and the loop goes on to the rest.
                line = new StringBuffer().append(name).append(": ").append((String)values.nextElement()).toString();
                try {
                    ((HttpPostStream)target).addHeaders(line);
                }
                catch (Exception exception) {
                    if (!this.debug) continue;
                    System.err.println(new StringBuffer().append("Error while adding header: ").append(line).toString());
                }
            }
        }
    }

    /**
     * Joins every name=value pair with "; " and repeats a name once per stored value. Example:
     * a→[1] and b→[2,3] give "a=1; b=2; b=3", with the order of names following the Hashtable. An
     * empty table yields an empty string, and the capacity argument is only a sizing hint.
     */
    protected String buildCookieHeader() {
        StringBuffer header = new StringBuffer(this.cookies.size() * 10);
        Enumeration names = this.cookies.keys();
        boolean first = true;
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            Enumeration values = ((Vector)this.cookies.get(name)).elements();
            while (values.hasMoreElements()) {
                if (first) {
                    first = false;
                } else {
                    header.append("; ");
                }
                header.append(name);
                header.append("=");
                header.append((String)values.nextElement());
            }
        }
        return header.toString();
    }

    /**
     * The message is inserted into a minimal HTML body as is.
     */
    private String buildErrorPage(String message) {
        return new StringBuffer().append("<HTML><HEAD><TITLE>Error Page</TITLE></HEAD><BODY>").append(message).append("</BODY></HTML>\n").toString();
    }

    /**
     * Checks run in a fixed order: missing proxy server, then missing error URL, then privileges,
     * then the fetch. Every path sets result except the privilege refusal, which instead ends the
     * transfer in state 2.
     */
    protected void loadErrorPage() {
        if (this.useProxy && this.proxyServer == null) {
            if (this.debug) {
                System.err.println("No proxy server set.");
            }
            this.result = this.buildErrorPage(new StringBuffer().append(this.statusMessage).append("(No proxy server set.\n)").toString());
            this.result = TextEncodingUtil.decodeText(this.result, "");
            return;
        }
        if (this.errorUrl == null) {
            if (this.debug) {
                System.err.println("No error URL set.");
            }
            this.result = this.buildErrorPage(new StringBuffer().append(this.statusMessage).append(" (No errorURL set.\n)").toString());
            this.result = TextEncodingUtil.decodeText(this.result, "");
            return;
        }
        try {
            // Both privileges must be granted. On refusal, state 2 is set directly, not through
            // setState, because setState would call loadErrorPage again.
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        catch (ForbiddenTargetException forbiddenTargetException) {
            this.statusMessage = new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString();
            this.errorCode = 303;
            if (this.debug) {
                System.err.println(this.statusMessage);
            }
            synchronized (this) {
                this.state = 2;
                this.notifyAll();
            }
            return;
        }
        try {
            if (this.useProxy) {
                // These are JVM-wide system properties, so they affect every later connection in
                // this VM. The port falls back to 80 when the proxy URL has none.
                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", this.proxyServer.getHost());
                if (this.proxyServer.getPort() != -1) {
                    System.getProperties().put("proxyPort", Integer.toString(this.proxyServer.getPort()));
                } else {
                    System.getProperties().put("proxyPort", "80");
                }
            }
            // The field itself is replaced, so getErrorUrl afterwards returns the URL with the
            // error code appended.
            this.errorUrl = UrlUtils.appendErrorCode(this.errorUrl, this.errorCode);
            URLConnection connection = this.errorUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(false);
            connection.setAllowUserInteraction(true);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            this.currentUrl = this.errorUrl;
            DataInputStream in = new DataInputStream(connection.getInputStream());
            StringBuffer page = new StringBuffer();
            try {
                // readLine strips line terminators, so CRLF is added back after each line and a
                // non-empty page always ends with CRLF.
                String line = in.readLine();
                while (line != null) {
                    page.append(line);
                    page.append("\r\n");
                    line = in.readLine();
                }
            }
            finally {
                // A failed close is ignored so that a page which was fully read does not turn into
                // the failure page.
                try {
                    in.close();
                }
                catch (IOException iOException) {
                }
            }
            this.result = page.toString();
            this.result = TextEncodingUtil.decodeText(this.result, "");
        }
        catch (Exception exception) {
            if (this.debug) {
                if (this.getState() == 6) {
                    if (this.errorCode == 400) {
                        System.err.println("This version has expired. errorURL can't be connected. ");
                    } else {
                        System.err.println("The transfer is cancelled. errorURL can't be connected. ");
                    }
                } else {
                    System.err.println("The transfer isn't successful. errorURL can't be connected. ");
                }
            }
            if (this.getState() == 6) {
                if (this.errorCode == 400) {
                    this.result = this.buildErrorPage(new StringBuffer().append("This version has expired. \nerrorURL can't be connected. ").append(exception).toString());
                    this.result = TextEncodingUtil.decodeText(this.result, "");
                } else {
                    this.result = this.buildErrorPage(new StringBuffer().append("The transfer is cancelled. \nerrorURL can't be connected. ").append(exception).toString());
                    this.result = TextEncodingUtil.decodeText(this.result, "");
                }
            } else {
                this.result = this.buildErrorPage(new StringBuffer().append("The transfer isn't successful. \nerrorURL can't be connected. ").append(exception).toString());
                this.result = TextEncodingUtil.decodeText(this.result, "");
            }
        }
    }

    /**
     * True only for an existing path that is not a directory. A refused privilege or a null path,
     * which makes the File constructor throw NullPointerException, yields false.
     */
    public synchronized boolean fileExists(String path) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return false;
            }
            File file = new File(path);
            if (file.isDirectory()) {
                return false;
            }
            return file.exists();
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    /**
     * File.length also gives 0 for a missing file, so a result of 0 can mean empty, missing,
     * refused or null.
     */
    public synchronized long getFileSize(String path) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return 0;
            }
            return new File(path).length();
        }
        catch (NullPointerException nullPointerException) {
            return 0;
        }
    }

    /**
     * lastModified returns 0 for a missing file, so that case yields a Date at the epoch, not
     * null; null comes only from a refused privilege or a null path.
     */
    public synchronized Date getFileDate(String path) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return null;
            }
            File file = new File(path);
            return new Date(file.lastModified());
        }
        catch (NullPointerException nullPointerException) {
            return null;
        }
    }

    /**
     * An existing path reports File.isDirectory. A missing path counts as a directory only when a
     * wildcard follows the last platform separator and the parent exists.
     */
    public synchronized boolean isDirectory(String path) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return false;
            }
            File file = new File(path);
            if (file.exists()) {
                return file.isDirectory();
            }
            // Only a file name part containing '*' or '?' is checked against its parent directory
            int asterisk = path.indexOf('*');
            int question = path.indexOf('?');
            int lastSeparator = path.lastIndexOf(File.separatorChar);
            if (lastSeparator < 0) {
                return false;
            }
            if (asterisk <= lastSeparator && question <= lastSeparator) {
                return false;
            }
            File parent = new File(path.substring(0, lastSeparator));
            return parent.exists();
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    /**
     * Returns false when oldPath does not exist; otherwise returns the File.renameTo result.
     */
    public synchronized boolean renameFile(String oldPath, String newPath) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return false;
            }
            File file = new File(oldPath);
            if (file.exists()) {
                return file.renameTo(new File(newPath));
            }
            return false;
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    /**
     * Returns false when the path does not exist; otherwise returns the File.delete result.
     */
    public synchronized boolean deleteFile(String path) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                return false;
            }
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
            return false;
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    /**
     * Returns false here without checking the path; setCredentials below likewise returns false
     * without using its arguments.
     */
    public synchronized boolean isWritable(String path) {
        return false;
    }

    public synchronized boolean setCredentials(String user, String password) {
        return false;
    }

    /**
     * The encryption type, key and encoding setters only store their strings; parseKey is how a
     * key string becomes bytes.
     */
    public synchronized void setEncryptionType(String type) {
        this.encryptionType = type;
    }

    public synchronized void setEncryptionKey(String key) {
        this.encryptionKey = key;
    }

    // Maps the characters of the string, repeated as needed, to 16 values in the range 0..15
    protected static byte[] parseKey(String text) {
        int i;
        byte[] key = new byte[16];
        if (text.length() > 0) {
            int pos = 0;
            for (i = 0; i < 16; ++i) {
                char c = text.charAt(pos);
                // Digits and lowercase a-f are read as hex digits; any other character gives its
                // code modulo 16. For example, 'A' (65) gives 1, not 10, and 'z' (122) gives 10.
                if (c >= '0' && c <= '9') {
                    key[i] = (byte)(c - '0');
                } else if (c >= 'a' && c <= 'f') {
                    key[i] = (byte)(c - 'a' + 10);
                } else {
                    int value = c % 16;
                    if (value < 10) {
                        key[i] = (byte)value;
                    } else {
                        key[i] = (byte)value;
                    }
                }
                ++pos;
                // pos wraps to 0 at the end of the text, so short text repeats: "ab" gives 10, 11,
                // 10, 11 and so on. Characters after the sixteenth are never read.
                if (pos != text.length()) continue;
                pos = 0;
            }
        } else {
            // Empty text fills all sixteen bytes with 10; null text throws NullPointerException at
            // length().
            for (i = 0; i < 16; ++i) {
                key[i] = 10;
            }
        }
        return key;
    }

    public synchronized void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
