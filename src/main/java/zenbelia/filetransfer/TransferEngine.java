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

public abstract class TransferEngine {
    protected boolean debug = false;
    protected String transferMethod = "Sockets";
    protected int timeout = -1;
    protected boolean keepAlive = false;
    protected URL errorUrl;
    protected boolean useProxy = false;
    protected URL proxyServer;
    protected int state = 0;
    protected String result = "";
    protected Hashtable receivedCookies = new Hashtable();
    protected String statusMessage = "The transfer was never started.";
    protected long fileBytes;
    protected long currentFileSize = -1;
    protected long bytesDone;
    protected long totalSize = -1;
    protected String currentFileName;
    protected int currentFileNumber;
    protected int fileCount = -1;
    protected URL currentUrl;
    private Hashtable headers = new Hashtable();
    private Hashtable cookies = new Hashtable();
    protected int browserType = 1;
    protected int errorCode;
    protected String encryptionType = "";
    protected String encryptionKey = "";
    protected String encoding = "";
    protected TransferApplet applet;

    protected abstract String getResponseText();

    public synchronized int waitForState(int n) {
        while (this.state != n && this.state != 6 && this.state != 2 && this.state != 3) {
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

    protected synchronized void setState(int n) {
        this.state = n;
        if (this.state == 2 || this.state == 3 || this.state == 6) {
            if (!this.applet.isJsAvailable()) {
                // Without script access the browser is sent to the error page directly
                this.applet.getAppletContext().showDocument(UrlUtils.appendErrorCode(this.errorUrl, this.errorCode));
                this.notifyAll();
                return;
            }
            this.loadErrorPage();
        }
        this.notifyAll();
    }

    public void start() {
        if (this.getState() == 0) {
            this.statusMessage = "The transfer is in progress.";
            if (this.debug) {
                System.err.println(this.statusMessage);
            }
            this.setState(4);
        }
    }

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

    public void cancel() {
        this.statusMessage = "The transfer was canceled.";
        this.errorCode = 100;
        if (this.debug) {
            System.err.println(this.statusMessage);
        }
        this.setState(6);
    }

    protected boolean canModify() {
        if (this.state == 0) {
            return true;
        }
        if (this.debug) {
            System.err.println("Transfer has started, values can not be modified.");
        }
        return false;
    }

    public void setDebug(boolean bl) {
        this.debug = bl;
        if (this.debug) {
            System.err.println("Debugging output is now on.");
        }
    }

    public boolean isDebug() {
        return this.debug;
    }

    public boolean setTransferMethod(String string) {
        if (!this.canModify()) {
            return false;
        }
        if (!(string.equals("Sockets") || string.equals("URLConnection") || string.equals("WinInet"))) {
            if (this.debug) {
                System.err.println(new StringBuffer().append("Transfer method \"").append(string).append("\" is not valid.").toString());
            }
            return false;
        }
        this.transferMethod = string;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Transfer method now ").append(this.transferMethod).toString());
        }
        return true;
    }

    public String getTransferMethod() {
        return this.transferMethod;
    }

    public void setTimeout(int n) {
        this.timeout = n;
        if (this.debug) {
            System.err.println(new StringBuffer().append("WinInet timeout set to: ").append(this.timeout).append(" millisec.").toString());
        }
    }

    public void setKeepAlive(boolean bl) {
        this.keepAlive = bl;
    }

    public boolean setErrorUrl(URL uRL) {
        if (!this.canModify()) {
            return false;
        }
        this.errorUrl = uRL;
        if (this.debug) {
            System.err.println(new StringBuffer().append("Error URL is now \"").append(this.errorUrl).append("\"").toString());
        }
        return true;
    }

    public URL getErrorUrl() {
        return this.errorUrl;
    }

    public boolean setUseProxy(boolean bl) {
        if (!this.canModify()) {
            return false;
        }
        this.useProxy = bl;
        if (this.debug) {
            if (this.useProxy) {
                System.err.println("The transfer is using proxies.");
            } else {
                System.err.println("The transfer is not using proxies.");
            }
        }
        return true;
    }

    public boolean setProxyServer(URL uRL) {
        if (!this.canModify()) {
            return false;
        }
        if (uRL == null) {
            if (this.debug) {
                System.err.println("Proxy Server can not be null.");
            }
            return false;
        }
        this.proxyServer = uRL;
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

    public String getCurrentHost() {
        return this.currentUrl.getHost();
    }

    public boolean addHeader(String string, String string2, boolean bl) {
        if (!this.canModify()) {
            return false;
        }
        if (string == null || string2 == null) {
            if (this.debug) {
                System.err.println("Neither header or value can be null.");
            }
            return false;
        }
        if (bl || !this.headers.containsKey(string)) {
            this.headers.put(string, new Vector());
        }
        ((Vector)this.headers.get(string)).addElement(string2);
        if (this.debug) {
            if (bl) {
                System.err.println(new StringBuffer().append("All previous headers for \"").append(string).append("\" were removed.").toString());
            }
            System.err.println(new StringBuffer().append("\"").append(string2).append("\" added to header \"").append(string).append("\".").toString());
        }
        return true;
    }

    public boolean addCookie(String string, String string2, boolean bl) {
        if (!this.canModify()) {
            return false;
        }
        if (string == null || string2 == null) {
            if (this.debug) {
                System.err.println("Neither cookie or value can be null.");
            }
            return false;
        }
        if (bl || !this.cookies.containsKey(string)) {
            this.cookies.put(string, new Vector());
        }
        ((Vector)this.cookies.get(string)).addElement(string2);
        if (this.debug) {
            if (bl) {
                System.err.println(new StringBuffer().append("All previous cookies for \"").append(string).append("\" were removed.").toString());
            }
            System.err.println(new StringBuffer().append("\"").append(string2).append("\" added to cookie \"").append(string).append("\".").toString());
        }
        return true;
    }

    public boolean setBrowserType(int n) {
        if (!(n == 1 || n == 2 || n == 4)) {
            if (this.debug) {
                System.err.println("Browser type not valid.");
            }
            return false;
        }
        this.browserType = n;
        if (this.debug) {
            System.err.println("Browser type successfully changed.");
        }
        return true;
    }

    public int getBrowserType() {
        return this.browserType;
    }

    public static int detectBrowserType() {
        String string = System.getProperty("java.vendor");
        if (string.startsWith("Netscape")) {
            return 2;
        }
        if (string.startsWith("Microsoft")) {
            return 4;
        }
        return 1;
    }

    protected void writeHeaders(Object object) throws IOException {
        Enumeration enumeration = this.headers.keys();
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            Enumeration enumeration2 = ((Vector)this.headers.get(string)).elements();
            while (enumeration2.hasMoreElements()) {
                String string2;
                if (this.transferMethod.equals("Sockets")) {
                    string2 = new StringBuffer().append(string).append(": ").append((String)enumeration2.nextElement()).append("\r\n").toString();
                    ((OutputStream)object).write(TextEncodingUtil.toLatinBytes(string2));
                    continue;
                }
                if (this.transferMethod.equals("URLConnection")) {
                    ((URLConnection)object).setRequestProperty(string, (String)enumeration2.nextElement());
                    continue;
                }
                if (!this.transferMethod.equals("WinInet")) continue;
                string2 = new StringBuffer().append(string).append(": ").append((String)enumeration2.nextElement()).toString();
                try {
                    ((HttpPostStream)object).addHeaders(string2);
                }
                catch (Exception exception) {
                    if (!this.debug) continue;
                    System.err.println(new StringBuffer().append("Error while adding header: ").append(string2).toString());
                }
            }
        }
    }

    protected String buildCookieHeader() {
        StringBuffer stringBuffer = new StringBuffer(this.cookies.size() * 10);
        Enumeration enumeration = this.cookies.keys();
        boolean bl = true;
        while (enumeration.hasMoreElements()) {
            String string = (String)enumeration.nextElement();
            Enumeration enumeration2 = ((Vector)this.cookies.get(string)).elements();
            while (enumeration2.hasMoreElements()) {
                if (bl) {
                    bl = false;
                } else {
                    stringBuffer.append("; ");
                }
                stringBuffer.append(string);
                stringBuffer.append("=");
                stringBuffer.append((String)enumeration2.nextElement());
            }
        }
        return stringBuffer.toString();
    }

    private String buildErrorPage(String string) {
        return new StringBuffer().append("<HTML><HEAD><TITLE>Error Page</TITLE></HEAD><BODY>").append(string).append("</BODY></HTML>\n").toString();
    }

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
                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", this.proxyServer.getHost());
                if (this.proxyServer.getPort() != -1) {
                    System.getProperties().put("proxyPort", Integer.toString(this.proxyServer.getPort()));
                } else {
                    System.getProperties().put("proxyPort", "80");
                }
            }
            this.errorUrl = UrlUtils.appendErrorCode(this.errorUrl, this.errorCode);
            URLConnection uRLConnection = this.errorUrl.openConnection();
            uRLConnection.setDoOutput(true);
            uRLConnection.setDoInput(false);
            uRLConnection.setAllowUserInteraction(true);
            uRLConnection.setUseCaches(false);
            uRLConnection.setDoInput(true);
            this.currentUrl = this.errorUrl;
            DataInputStream dataInputStream = new DataInputStream(uRLConnection.getInputStream());
            StringBuffer stringBuffer = new StringBuffer();
            try {
                String string = dataInputStream.readLine();
                while (string != null) {
                    stringBuffer.append(string);
                    stringBuffer.append("\r\n");
                    string = dataInputStream.readLine();
                }
            }
            finally {
                try {
                    dataInputStream.close();
                }
                catch (IOException iOException) {
                }
            }
            this.result = stringBuffer.toString();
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

    public synchronized boolean fileExists(String string) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                boolean bl = false;
                return bl;
            }
            File file = new File(string);
            if (file.isDirectory()) {
                return false;
            }
            return file.exists();
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    public synchronized long getFileSize(String string) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                long l = 0;
                return l;
            }
            return new File(string).length();
        }
        catch (NullPointerException nullPointerException) {
            return 0;
        }
    }

    public synchronized Date getFileDate(String string) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                Date date = null;
                return date;
            }
            File file = new File(string);
            return new Date(file.lastModified());
        }
        catch (NullPointerException nullPointerException) {
            return null;
        }
    }

    public synchronized boolean canCreateFile(String string) {
        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            catch (ForbiddenTargetException forbiddenTargetException) {
                if (this.debug) {
                    System.err.println(new StringBuffer().append("Enable permissions error: ").append(forbiddenTargetException).toString());
                }
                boolean bl = false;
                return bl;
            }
            File file = new File(string);
            if (file.exists()) {
                return file.isDirectory();
            }
            // Only a file name part containing '*' or '?' is checked against its parent directory
            int n = string.indexOf(42);
            int n2 = string.indexOf(63);
            int n3 = string.lastIndexOf(File.separatorChar);
            if (n3 < 0) {
                return false;
            }
            if (n <= n3 && n2 <= n3) {
                return false;
            }
            File file2 = new File(string.substring(0, n3));
            return file2.exists();
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    public synchronized boolean renameFile(String string, String string2) {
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
            File file = new File(string);
            if (file.exists()) {
                return file.renameTo(new File(string2));
            }
            return false;
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    public synchronized boolean deleteFile(String string) {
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
            File file = new File(string);
            if (file.exists()) {
                return file.delete();
            }
            return false;
        }
        catch (NullPointerException nullPointerException) {
            return false;
        }
    }

    public synchronized boolean isWritable(String string) {
        return false;
    }

    public synchronized boolean setCredentials(String string, String string2) {
        return false;
    }

    public synchronized void setEncryptionType(String string) {
        this.encryptionType = string;
    }

    public synchronized void setEncryptionKey(String string) {
        this.encryptionKey = string;
    }

    // Maps the characters of the string, repeated as needed, to 16 values in the range 0..15
    protected static byte[] parseKey(String string) {
        int n;
        byte[] byArray = new byte[16];
        if (string.length() > 0) {
            int n2 = 0;
            for (n = 0; n < 16; ++n) {
                char c = string.charAt(n2);
                if (c >= '0' && c <= '9') {
                    byArray[n] = (byte)(c - 48);
                } else if (c >= 'a' && c <= 'f') {
                    byArray[n] = (byte)(c - 97 + 10);
                } else {
                    int n3 = c % 16;
                    if (n3 < 10) {
                        byArray[n] = (byte)n3;
                    } else {
                        byArray[n] = (byte)n3;
                    }
                }
                ++n2;
                if (n2 != string.length()) continue;
                n2 = 0;
            }
        } else {
            for (n = 0; n < 16; ++n) {
                byArray[n] = 10;
            }
        }
        return byArray;
    }

    public synchronized void setEncoding(String string) {
        this.encoding = string;
    }
}
