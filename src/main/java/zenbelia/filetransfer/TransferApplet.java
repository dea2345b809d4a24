/*
 * Reads the applet's HTML parameters into protected fields that concrete subclasses use, and
 * pushes transfer settings into a TransferEngine that the caller passes in. A subclass should call
 * readAppletParameters before readTransferParameters and importCookies. That first call sets debug
 * and may clear jsObjectAvailable, and both later methods check that flag before they touch
 * JSObject. File filters are kept in two parallel vectors, with each name at the same index as its
 * pattern, and are read back through getFilterNames, getFilterPatterns and getFirstFilterPattern.
 * findParentFrame separately fills frame by walking up the component tree.
 */
package zenbelia.filetransfer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * This abstract class represents the <code>TransferApplet</code> used
 * with File Transfer.  It contains the parameter handling shared by
 * its subclasses.
 */
public abstract class TransferApplet extends Applet implements DialogListener {
    /**
     * Boolean indicating whether debug information will be printed.
     */
    protected boolean debug;
    protected String formName;
    /**
     * The descriptions of the file filters.
     */
    private Vector filterNames;
    /**
     * The patterns of the file filters.
     */
    private Vector filterPatterns;
    /**
     * The default directory to use in the file browser.
     */
    protected String defaultDirectory;
    /**
     * Indicates whether remove is enabled.
     */
    protected boolean removeEnabled;
    /**
     * Indicates whether the list of files should be hidden.
     */
    protected boolean hideFileList;
    /**
     * Indicates whether the estimated time should be hidden.
     */
    protected boolean hideRemainingTime;
    protected boolean awaitingConfirmation;
    protected boolean confirmationShown;
    protected boolean transferConfirmed;
    /**
     * The dialog to use for the list of files.
     */
    protected ListDialog dialog;
    /**
     * Boolean indicating whether to hide the transfer status window.
     */
    protected boolean hideTransferStatus;
    protected Hashtable properties;
    protected boolean transferCanceled;
    /**
     * The parent frame.
     */
    protected Frame frame;
    /**
     * Status.
     */
    protected String status;
    /**
     * Initializes the applet.
     */
    abstract public void init();

    /**
     * The interface method described in
     * <code>DialogListener.java</code>.  This is what gets called
     * once the filelist dialog has come down.
     */
    abstract public void dialogDone(ListDialog d);

    /**
     * Whether the applet should be used in the browser window.
     */
    protected boolean useAppletInBrowser;
    /**
     * Background color specified by the user
     */
    protected Color backgroundColor;
    /**
     * Contains the x offset of the frame.
     */
    protected Double frameXOffset;
    /**
     * Contains the y offset of the frame.
     */
    protected Double frameYOffset;
    /**
     * Contains the button color specified by the user.
     */
    protected Color buttonColor;
    /**
     * Contains the foreground color specified by the user.
     */
    protected Color stringColor;
    /**
     * Contains the Filelist background color.
     */
    protected Color fileListColor;
    /**
     * Contains the Filelist Foreground color.
     */
    protected Color fileListStringColor;
    /**
     * Contains the quit button text.
     */
    protected String quitButtonText;
    /**
     * Contains the removeAll button text.
     */
    protected String removeAllButtonText;
    /**
     * Whether the transfer should start automatically.
     */
    protected boolean autoStart;
    /**
     * Authentication method.
     */
    protected String authenticationMethod;
    /**
     * Username to access a server, if necessary.
     */
    protected String authenticationUsername;
    /**
     * Password to access a server, if necessary.
     */
    protected String authenticationPassword;
    /**
     * File text encoding.
     */
    protected String encoding;

    /**
     * Whether JSObject may be used on this platform.
     */
    protected boolean jsObjectAvailable;

    /**
     * The constructor.  It sets the default values of the fields.
     */
    public TransferApplet() {
        // Both filter vectors start empty. readTransferParameters adds an all-files entry when no
        // parameter supplies a filter, so element 0 exists only after that call.
        filterNames = new Vector();
        filterPatterns = new Vector();
        removeEnabled = true;
        hideFileList = false;
        hideRemainingTime = false;
        awaitingConfirmation = false;
        confirmationShown = false;
        transferConfirmed = false;
        hideTransferStatus = false;
        properties = new Hashtable();
        transferCanceled = false;
        status = "No status yet";
        useAppletInBrowser = false;
        backgroundColor = Color.white;
        // Zero offsets stay in place unless FrameXOffset or FrameYOffset parses as a double; an
        // unparsable value also leaves these defaults.
        frameXOffset = new Double(0);
        frameYOffset = new Double(0);
        buttonColor = Color.lightGray;
        stringColor = Color.black;
        fileListColor = Color.white;
        fileListStringColor = Color.black;
        debug = false;
        quitButtonText = "Quit";
        removeAllButtonText = "Remove All";
        autoStart = false;
        // These stay empty strings unless the matching Authentication or Encoding parameter is
        // present, because readTransferParameters overwrites them only in that case.
        authenticationMethod = "";
        authenticationUsername = "";
        authenticationPassword = "";
        encoding = "";
        // Starts true and is cleared by readAppletParameters when the JSObject probe throws or the
        // vendor check matches; importCookies and the proxy detection both test it.
        jsObjectAvailable = true;
    }

    /**
     * called to find the ambient frame
     */
    protected void findParentFrame() {
        // Climbs from the applet through getParent and stops at the first ancestor that is a
        // Frame, or at null when the top of the tree is reached.
        Component parent = this;
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }
        // When no ancestor is a Frame, frame is left null, so any code that parents dialogs on
        // frame must cope with null.
        if (parent == null) {
            System.err.println("Can't find frame to bid error "
                               + "windows to.");
            frame = null;
        } else {
            frame = (Frame) parent;
        }
    }

    /**
     * Imports cookie information from the HTML page.
     * @param eng the engine receiving the cookies
     */
    protected void importCookies(TransferEngine eng) {
        JSObject jsh;
        // Import cookies
        try {
            // This relies on readAppletParameters having run first; otherwise the flag still holds
            // its default true and the JSObject calls below are attempted anyway.
            if (jsObjectAvailable == false) return;
            // Reads document.cookie of the hosting page. Any failure in this chain lands in the
            // Throwable catch below, and the engine then has no imported cookies.
            jsh = JSObject.getWindow(this);
            // Retrieves cookie information
            String cookies = (String) ((JSObject) jsh.getMember("document")).getMember("cookie");
            if (cookies == null) return;
            // Puts cookies into engine.
            String sub = "";
            StringTokenizer st;
            String name;
            String value;
            int pos;
            // Pairs are separated by whitespace; all but the last end with a separator character.
            st = new StringTokenizer(cookies);
            while (st.hasMoreTokens()) {
                sub = st.nextToken();
                pos = sub.indexOf("=");
                // A token without '=' is skipped entirely, so a stray word in the cookie string
                // adds nothing.
                if (pos == -1) continue;
                name = sub.substring(0, pos);
                if (st.hasMoreTokens()) {
                    // Every token except the last has its final character dropped as the
                    // separator. For "a=1; b=2" the tokens are "a=1;" and "b=2", giving name a
                    // with value 1, then b with value 2 kept whole.
                    value = sub.substring(pos + 1, sub.length() - 1);
                } else {
                    value = sub.substring(pos + 1, sub.length());
                }
                eng.addCookie(name, value, false);
            }
        } catch (Throwable e05) {
            // Failures are silent unless debug is set. Cookies added before the failing token stay
            // in the engine.
            if (debug) {
                System.err.println("Error occured. "
                                   + "Source: importCookieInformation, "
                                   + "Error:" + e05.getMessage());
            }
        }
    }

    /**
     * Read and set applet parameters.
     **/
    protected void readAppletParameters(TransferEngine eng) {
        //
        // Enable java console output
        //
        if (getParameter("DebugInformation") != null) {
            // Presence alone turns debugging on, so any value, even "0", enables it; the engine
            // and this class switch together.
            eng.setDebug(true);
            debug = true;
        }
        // Checks for HideFileList and HideTransferStatus parameters.
        //
        if (getParameter("HideFileList") != null) {
            hideFileList = true;
        }
        if (getParameter("HideTransferStatus") != null) {
            hideTransferStatus = true;
        }
        // AutoStart is also a presence flag, unlike UseAppletInBrowser just below, which treats
        // "0" as off.
        if (getParameter("AutoStart") != null) autoStart = true;
        if (getParameter("UseAppletInBrowser") != null) {
            // Only the exact value "0" keeps this off; "false" or an empty value still turn it on.
            if (!getParameter("UseAppletInBrowser").equals("0")) {
                useAppletInBrowser = true;
            }
        }
        // Reads color parameters.
        if (getParameter("AppletBackgroundColor") != null) {
            // A named color goes through parseColor, and an unknown name gives white rather than
            // keeping the default.
            backgroundColor = parseColor(getParameter("AppletBackgroundColor"));
        }
        if (getParameter("AppletBackgroundColorRGB") != null) {
            try {
                // The RGB form is read after the name form, so when both are given the hex value
                // wins. It is parsed base 16, so "FF8000" gives red 255, green 128, blue 0. An
                // invalid hex string only logs and keeps whatever the name form set.
                backgroundColor = rgbToColor(Integer.valueOf(getParameter("AppletBackgroundColorRGB"), 16).intValue());
            } catch (NumberFormatException e) {
                System.err.println("Applet BackgroundColor in RGB is not valid: " + e);
            }
        }
        // Reads position offset parameters.
        if (getParameter("FrameXOffset") != null) {
            try {
                // Double.valueOf accepts values such as "12.5" or "-3". On a NumberFormatException
                // the earlier value, 0 by default, is kept.
                frameXOffset = Double.valueOf(getParameter("FrameXOffset"));
            } catch (NumberFormatException e) {
                System.err.println("Applet PositionX is not valid: " + e);
            }
        }
        if (getParameter("FrameYOffset") != null) {
            try {
                frameYOffset = Double.valueOf(getParameter("FrameYOffset"));
            } catch (NumberFormatException e) {
                System.err.println("Applet PositionY is not valid: " + e);
            }
        }
        if (getParameter("AppletButtonColor") != null) {
            buttonColor = parseColor(getParameter("AppletButtonColor"));
        }
        // Each color pair below follows the same order as the background color: name first, then
        // the RGB form overriding it on success.
        if (getParameter("AppletButtonColorRGB") != null) {
            try {
                buttonColor = rgbToColor(Integer.valueOf(getParameter("AppletButtonColorRGB"), 16).intValue());
            } catch (NumberFormatException e) {
                System.err.println("Applet Button Color in RGB is not valid: " + e);
            }
        }
        if (getParameter("AppletStringColor") != null) {
            stringColor = parseColor(getParameter("AppletStringColor"));
        }
        if (getParameter("AppletStringColorRGB") != null) {
            try {
                stringColor = rgbToColor(Integer.valueOf(getParameter("AppletStringColorRGB"), 16).intValue());
            } catch (NumberFormatException e) {
                System.err.println("Applet String Color in RGB is not valid: " + e);
            }
        }
        if (getParameter("AppletFileListColor") != null) {
            fileListColor = parseColor(getParameter("AppletFileListColor"));
        }
        if (getParameter("AppletFileListColorRGB") != null) {
            try {
                fileListColor = rgbToColor(Integer.valueOf(getParameter("AppletFileListColorRGB"), 16).intValue());
            } catch (NumberFormatException e) {
                System.err.println("Applet FileList Color in RGB is not valid: " + e);
            }
        }
        if (getParameter("AppletFileListStringColor") != null) {
            fileListStringColor = parseColor(getParameter("AppletFileListStringColor"));
        }
        if (getParameter("AppletFileListStringColorRGB") != null) {
            try {
                fileListStringColor = rgbToColor(Integer.valueOf(getParameter("AppletFileListStringColorRGB"), 16).intValue());
            } catch (NumberFormatException e) {
                System.err.println("Applet FileListString Color in RGB is not valid: " + e);
            }
        }
        // Reads String (quit and removeall Button Text) parameters
        if (getParameter("ButtonQuitText") != null) {
            // The text is used verbatim, and an empty parameter value gives an empty button label.
            quitButtonText = getParameter("ButtonQuitText");
        }
        if (getParameter("ButtonRemoveAllText") != null) {
            removeAllButtonText = getParameter("ButtonRemoveAllText");
        }
        // Check if JSObject is usable together with the VM in use:
        try {
            // This probe throws when no JSObject bridge is reachable, and the catch below turns
            // that into jsObjectAvailable = false.
            JSObject.getWindow(this);
            // Even when the probe succeeds, a java.vendor starting with the checked prefix marks
            // JSObject unavailable.
            if (System.getProperty("java.vendor").startsWith("Sun")) {
                jsObjectAvailable = false;
                // This return only skips the debug message, because the try block is the last
                // statement of the method.
                if (!debug) return;
                System.err.println("JSObject output might not " +
                                   "be supported in this platform: " +
                                   "Netscape 6 with Sun VM.");
            }
        } catch (Throwable th) {
            jsObjectAvailable = false;
            if (debug) {
                System.err.println("JSObject might not be supported in " +
                                   "this platform.");
            }
        }
    }

    /**
     * Read and set transfer parameters.
     **/
    protected void readTransferParameters(TransferEngine eng) {
        // As with UseAppletInBrowser, only the value "0" leaves the remaining time shown.
        if (getParameter("HideRemainingTime") != null) {
            if (!getParameter("HideRemainingTime").equals("0")) {
                hideRemainingTime = true;
            }
        }
        //
        // Checks for the Accept parameter and file filter parameters.
        //
        if (getParameter("Accept") != null) {
            // Accept is wrapped in parentheses so addFilter sees nothing before the '(' and strips
            // them again: "*.txt" becomes "(*.txt)", stored with name "*.txt" and pattern "*.txt".
            addFilter("(" + getParameter("Accept") + ")");
        }
        int i = 1;
        // Reads FileFilter1, FileFilter2 and so on up to the first missing index, so if
        // FileFilter3 is absent, FileFilter4 is never read.
        while (getParameter("FileFilter" + i) != null) {
            addFilter(getParameter("FileFilter" + i));
            i++;
        }
        // Ensures getFirstFilterPattern has an element when no filter name was added. "All
        // files(*)" has text before its '(', so the name is the whole string and the pattern is
        // "*".
        if (filterNames.isEmpty()) {
            addFilter("All files(*)");
        }
        //
        // Checks for Cookie parameters.
        //
        i = 1;
        String cookie = "";
        int offset = 0;
        // Splits at the first '=', so "sid=a=b" gives name sid and value "a=b". An entry without
        // '=' is skipped, but the counter still advances to the next index.
        while (getParameter("Cookie" + i) != null) {
            cookie = getParameter("Cookie" + i);
            if (cookie.indexOf("=") != -1) {
                offset = cookie.indexOf("=");
                eng.addCookie(cookie.substring(0, offset),
                              cookie.substring(offset + 1), false);
            }
            i++;
        }
        //
        // Checks for DefaultDirectory.
        //
        if (getParameter("DefaultDirectory") != null) {
            defaultDirectory = getParameter("DefaultDirectory");
        }
        //
        // Sets the error URL, absolute or relative to the document base.
        //
        URL eurl = null;
        // A full URL is tried first. If it is malformed, the value is resolved against the
        // document base, so "error.html" points next to the page that holds the applet.
        if (getParameter("ErrorURL") != null) {
            try {
                eurl = new URL(getParameter("ErrorURL"));
                eng.setErrorUrl(eurl);
            } catch (MalformedURLException mue) {
                try {
                    eurl = new URL(getDocumentBase(), getParameter("ErrorURL"));
                    eng.setErrorUrl(eurl);
                } catch (MalformedURLException mue2) {
                    System.err.println("Error URL is not valid: "
                                       + "E1: " + mue + " E2: " + mue2);
                }
            }
        }
        //
        // Gather the user's custom headers and set them.
        // Format: Name=Value
        i = 1;
        String header = "";
        offset = 0;
        // Headers use the same Name=Value rule as cookies: split at the first '=', skip entries
        // without one, and stop at the first missing index.
        while (getParameter("Header" + i) != null) {
            header = getParameter("Header" + i);
            if (header.indexOf("=") != -1) {
                offset = header.indexOf("=");
                eng.addHeader(header.substring(0, offset),
                              header.substring(offset + 1), false);
            }
            i++;
        }
        //
        // Sets the HTTP proxy server.
        //
        String proxyDetection = "0";
        // Both parameter names set the same variable, and the Enable name is read last, so it
        // overrides. Detection runs for any value except "0" or "false" in any letter case, so
        // DisableSocketProxyDetection=1 also starts it.
        if (getParameter("DisableSocketProxyDetection") != null) {
            proxyDetection = getParameter("DisableSocketProxyDetection");
        }
        if (getParameter("EnableSocketProxyDetection") != null) {
            proxyDetection = getParameter("EnableSocketProxyDetection");
        }
        URL purl;
        if (!proxyDetection.equalsIgnoreCase("0") && !proxyDetection.equalsIgnoreCase("false")) {
            try {
                try {
                    // If the privilege request is refused, it throws ForbiddenTargetException,
                    // which is caught below, so no proxy is configured from preferences.
                    PrivilegeManager.enablePrivilege("Netcaster");
                    if (jsObjectAvailable) {
                        JSObject js = JSObject.getWindow(this);
                        Double dtype = (Double) js.eval("navigator."
                                                        + "preference"
                                                        + "(\"network"
                                                        + ".proxy.type\")");
                        // Only a preference value of 1 leads to reading the host and port; any
                        // other number leaves the engine's proxy as it was.
                        int type = dtype.intValue();
                        // Reads the proxy host and port from the browser preferences
                        if (type == 1) {
                            String httpProxy;
                            String httpPort;
                            String proxyConfig;
                            proxyConfig = js.eval("navigator."
                                                  + "preference"
                                                  + "(\"network"
                                                  + ".proxy."
                                                  + "autoconfig"
                                                  + "_url\")").
                                    toString();
                            httpProxy = js.eval("navigator."
                                                + "preference"
                                                + "(\"network"
                                                + ".proxy"
                                                + ".http\")").
                                    toString();
                            httpPort = js.eval("navigator."
                                               + "preference"
                                               + "(\"network"
                                               + ".proxy"
                                               + ".http_port\")").
                                    toString();
                            if (httpProxy != null && httpPort != null &&
                                    httpProxy.length() > 0 &&
                                    httpPort.length() > 0) {
                                purl = new URL("http://" +
                                               httpProxy + ":" +
                                               httpPort);
                                eng.setProxyServer(purl);
                                eng.setUseProxy(true);
                            }
                        }
                    }
                } catch (ForbiddenTargetException fte) {
                    String error = "Enable permissions error: " + fte;
                    if (debug) System.err.println(error);
                }
            } catch (Throwable t) {
                System.err.println("Proxy Server is not set correctly: " + t);
            }
        }
        // An explicit ProxyServer is applied after detection and replaces a detected proxy. It
        // does not call setUseProxy, so proxy use stays off unless detection or ProxyTransfer
        // turns it on.
        if (getParameter("ProxyServer") != null) {
            purl = null;
            try {
                purl = new URL(getParameter("ProxyServer"));
                eng.setProxyServer(purl);
            } catch (MalformedURLException murle) {
                System.err.println("Proxy Server is not valid: " + murle);
            }
        }
        // Presence alone enables proxy use, whatever the value.
        if (getParameter("ProxyTransfer") != null) {
            eng.setUseProxy(true);
        }
        //
        // Sets the transfer method: sockets on Mac OS or a Sun VM,
        // otherwise WinInet, Sockets or URLConnection as configured.
        //
        if (System.getProperty("os.name").toLowerCase().startsWith("mac") ||
                System.getProperty("java.vendor").startsWith("Sun")) {
            // This branch is checked first, so on these systems no UseWinInet or UseSockets
            // parameter can change the method.
            eng.setTransferMethod("Sockets");
            if (debug) {
                System.err.println("Mac OS or Sun VM detected, "
                                   + "transfer method set to sockets.");
            }
        } else if (System.getProperty("os.name").toLowerCase().startsWith("win") &&
                   eng.getBrowserType() == 4) {
            // On Windows with browser type 4 and no UseWinInet parameter, WinInet is chosen,
            // together with the optional timeout and keep-alive settings.
            if (getParameter("UseWinInet") == null) {
                eng.setTransferMethod("WinInet"); // Default method
                if (getParameter("WinInetTimeout") != null) {
                    // A non-numeric WinInetTimeout is printed and ignored, so the settings below
                    // are still applied.
                    try {
                        eng.setTimeout(Integer.parseInt(getParameter("WinInetTimeout")));
                    } catch (NumberFormatException e) {
                        System.err.println("WinInet timeout is not valid: " + e);
                    }
                }
                if (getParameter("WinInetNTLM") != null) {
                    if (getParameter("WinInetNTLM").equals("1")) {
                        // Only the exact value "1" turns keep-alive on; any other value leaves it
                        // unset.
                        eng.setKeepAlive(true);
                    }
                }
            } else {
                if (!getParameter("UseWinInet").equals("0")) {
                    // Any value other than "0" will set
                    // WinInet as the transfer method
                    eng.setTransferMethod("WinInet");
                    if (getParameter("WinInetTimeout") != null) {
                        try {
                            eng.setTimeout(Integer.parseInt(getParameter("WinInetTimeout")));
                        } catch (NumberFormatException e) {
                            System.err.println("WinInet timeout is not valid: " + e);
                        }
                    }
                    if (getParameter("WinInetNTLM") != null) {
                        if (getParameter("WinInetNTLM").equals("1")) {
                            eng.setKeepAlive(true);
                        }
                    }
                } else {
                    //
                    // WinInet is disabled here, fall back to sockets or URLConnection
                    //
                    if (getParameter("UseSockets") != null) {
                        // With WinInet turned off by "0", UseSockets picks Sockets for any value
                        // but "0"; otherwise URLConnection is used.
                        if (!getParameter("UseSockets").equals("0")) {
                            eng.setTransferMethod("Sockets");
                        } else {
                            eng.setTransferMethod("URLConnection");
                        }
                    } else {
                        eng.setTransferMethod("URLConnection");
                    }
                }
            }
        } else {
            // On every other platform, Sockets needs an explicit UseSockets value other than "0";
            // an absent parameter or "0" gives URLConnection.
            if (getParameter("UseSockets") != null) {
                if (!getParameter("UseSockets").equals("0")) {
                    eng.setTransferMethod("Sockets");
                } else {
                    eng.setTransferMethod("URLConnection");
                }
            } else {
                eng.setTransferMethod("URLConnection");
            }
        }
        //
        // To encrypt the files being posted to the server.
        //
        if (getParameter("EncryptionType") != null) {
            eng.setEncryptionType(getParameter("EncryptionType"));
        }
        if (getParameter("EncryptionKey") != null) {
            eng.setEncryptionKey(getParameter("EncryptionKey"));
        }
        // HTTP authorization
        if (getParameter("AuthenticationMethod") != null) {
            // These three values are stored only in fields for subclasses; nothing in this class
            // passes them to the engine.
            authenticationMethod = getParameter("AuthenticationMethod");
        }
        if (getParameter("AuthenticationUsername") != null) {
            authenticationUsername = getParameter("AuthenticationUsername");
        }
        if (getParameter("AuthenticationPassword") != null) {
            authenticationPassword = getParameter("AuthenticationPassword");
        }
        // Set encoding
        if (getParameter("Encoding") != null) {
            encoding = getParameter("Encoding");
            eng.setEncoding(encoding);
        }
    }

    /**
     * Read and set the remove parameter.
     **/
    protected void readRemoveParameter(TransferEngine eng) {
        //
        // Checks to see if the removal of files is allowed.
        //
        if (getParameter("NoRemove") != null) {
            // Presence alone disables removal, whatever the value.
            removeEnabled = false;
        }
    }

    /**
     * Accessor method for defaultDirectory.
     */
    public String getDefaultDirectory() {
        // Returns null unless the DefaultDirectory parameter was read, since the constructor never
        // sets it.
        return defaultDirectory;
    }

    /**
     * Returns the first file filter pattern.
     */
    public String getFirstFilterPattern() {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException if this is called before
        // readTransferParameters has added a filter.
        return (String) filterPatterns.elementAt(0);
    }

    /**
     * Private method to add a filter's description and its pattern
     * (the text inside the last parentheses) to the lists of file
     * filters.
     */
    private boolean addFilter(String filter) {
        String n;
        try {
            // When nothing comes before the last '(', the name is the text without its outer
            // parentheses. Otherwise the whole text, parentheses included, becomes the name.
            if (filter.substring(0, filter.lastIndexOf("(")).equals("")) {
                n = filter.substring(1, filter.length() - 1);
            } else {
                n = filter;
            }
            filterNames.addElement(n);
            // The pattern is the text after the last '(' minus the final character: "Images
            // (*.gif;*.jpg)" gives "*.gif;*.jpg".
            String s = filter.substring(filter.lastIndexOf("(") + 1,
                                        filter.length() - 1);
            filterPatterns.addElement(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accessor method for the list of filter names.
     */
    protected Vector getFilterNames() {
        // Returns the field itself, not a copy, so whatever a caller does to it changes this
        // applet's filter list.
        return filterNames;
    }

    /**
     * Accessor method for the list of filter patterns.
     */
    protected Vector getFilterPatterns() {
        return filterPatterns;
    }

    /**
     * Function used to parse a color name and return a color.
     * Unknown names give white.
     **/
    private Color parseColor(String c) {
        // Matching ignores case through toLowerCase, so "DarkGray" and "DARKGRAY" both give
        // Color.darkGray.
        String cl = c.toLowerCase();
        if (cl.equals("black")) {
            return Color.black;
        } else if (cl.equals("blue")) {
            return Color.blue;
        } else if (cl.equals("cyan")) {
            return Color.cyan;
        } else if (cl.equals("darkgray")) {
            return Color.darkGray;
        } else if (cl.equals("gray")) {
            return Color.gray;
        } else if (cl.equals("green")) {
            return Color.green;
        } else if (cl.equals("lightgray")) {
            return Color.lightGray;
        } else if (cl.equals("magenta")) {
            return Color.magenta;
        } else if (cl.equals("orange")) {
            return Color.orange;
        } else if (cl.equals("pink")) {
            return Color.pink;
        } else if (cl.equals("red")) {
            return Color.red;
        } else if (cl.equals("white")) {
            return Color.white;
        } else if (cl.equals("yellow")) {
            return Color.yellow;
        } else {
            // Unrecognized names, including spellings such as "grey", fall through to white.
            return Color.white;
        }
    }

    /**
     * Function used to return a color for an rgb value.
     **/
    private Color rgbToColor(int rgb) {
        // The Color(int) constructor takes red from bits 16–23, green from 8–15 and blue from 0–7,
        // ignores higher bits and makes the color opaque, so 0x123456 gives red 0x12, green 0x34,
        // blue 0x56.
        return new Color(rgb);
    }

    public boolean isJsAvailable() {
        // Reflects the probe in readAppletParameters; before that method runs it reports the
        // constructor's default of true.
        return jsObjectAvailable;
    }
}
