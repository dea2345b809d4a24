/*
 * Base class for file-transfer applets that turns applet HTML parameters into settings, either
 * kept in protected fields for subclasses or passed into a TransferEngine. The apply methods and
 * importBrowserCookies read parameters with getParameter, so they only work once the applet has
 * its stub, such as during init. applyDisplayParameters sets m_debug and m_jsSupported, which
 * applyTransferParameters and importBrowserCookies read, so it has to run before them for those
 * settings to take effect. File filters are collected into two parallel vectors that subclasses
 * read through the accessors. findParentFrame locates the enclosing Frame for error windows, and
 * dialogDone from DialogListener is left to subclasses.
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

/**
 *  The abstract class TransferApplet is a Java AWT <code>Applet</code> which has been extended
 *  to provide important functions which are essential to applications, making it easier to handle such functions.
 */
public abstract class TransferApplet extends Applet implements DialogListener
{
    /**
     * Turned on only by applyDisplayParameters when DebugInformation is present; it gates the
     * extra System.err messages elsewhere in this class.
     */
    protected boolean m_debug = false;
    protected String m_text = null;

    /**
     *  List of file filters to be used.
     */
    private Vector m_fileFilters = new Vector();

    /**
     *  List of file filter descriptions to be used.
     */
    private Vector m_filterDescriptions = new Vector();

    /**
     * The default directory used for all subclasses.  It is NULL by
     * default, but may be set to a valid path string.
     */
    protected String m_defaultDirectory = null;

    /**
     * A boolean value indicating, when "true", that removing of files
     * using the "Remove All" button is allowed.
     */
    protected boolean m_removeEnabled = true;

    /**
     * A boolean value controlling whether the file list should be hidden.
     */
    protected boolean m_hideFileList = false;

    /**
     * A boolean value controlling whether the remaining (estimated)
     * time should appear.  If true, the estimated remaining time is not shown.
     */
    protected boolean m_hideRemainingTime = false;
    protected boolean m_reservedFlag = false;
    protected boolean m_spareFlag = false;
    protected boolean m_extraFlag = false;

    /**
     * The dialog to collect the options from the user.
     */
    protected ChoiceDialog m_choiceDialog = null;

    /**
     * A boolean value indicating when true that the transfer status window is not to be displayed.
     * If left false, the transfer status window will pop up and show the progress of the transfer.
     */
    protected boolean m_hideTransferStatus = false;

    /**
     * Table of the cookies.
     */
    protected Hashtable m_cookies = new Hashtable();

    protected boolean m_optionFlag = false;

    /**
     * The frame that error windows are bound to.
     */
    protected Frame m_parentFrame = null;

    /**
     * The status text for the transfer.
     */
    protected String m_status = "No status yet";

    /**
     * By default, applet is not used in a browser.
     */
    protected boolean m_useAppletInBrowser = false;

    /**
     * Control the applet background color
     */
    protected Color m_backgroundColor = Color.white;

    /**
     * Control the status window X position offset
     */
    protected Double m_frameXOffset = new Double(0);

    /**
     * Control the status window Y position offset
     */
    protected Double m_frameYOffset = new Double(0);

    /**
     * Control the applet button background color
     */
    protected Color m_buttonColor = Color.lightGray;

    /**
     * Control the applet string color
     */
    protected Color m_stringColor = Color.black;

    /**
     * Control the applet file list background color
     */
    protected Color m_fileListColor = Color.white;

    /**
     * Control the applet file list string color
     */
    protected Color m_fileListStringColor = Color.black;

    /**
     * Control the quit button string
     */
    protected String m_quitText = "Quit";

    /**
     * Control the remove all button string
     */
    protected String m_removeAllText = "Remove All";

    /**
     * Indicate if the applet needs to start uploading immediately
     */
    protected boolean m_autoStart = false;

    /**
     * Indicate the type of authentication.
     */
    protected String m_authMethod = "";

    /**
     * Indicate the authentication username. 
     */
    protected String m_authUsername = "";

    /**
     * Indicate the authentication password. 
     */
    protected String m_authPassword = "";

    /**
     * Indicate the encoding.
     */
    protected String m_encoding = "";

    /**
     * Whether JSObject output is supported on this platform.
     */
    protected boolean m_jsSupported = true;

    /**
     * Apply additional parameters to the transfer engine.
     */
    protected void applyTransferParameters(TransferEngine transferengine)
    {
        // Any value except "0" hides the remaining-time estimate; StatusWindow reads this field
        // both when building its layout and on every refresh, so it must be set before a
        // StatusWindow is constructed.
        if (getParameter("HideRemainingTime") != null && !getParameter("HideRemainingTime").equals("0"))
            m_hideRemainingTime = true;
        // Add the default file filter, which can be the file
        // extensions that this applet only accept.

        if (getParameter("Accept") != null) {
            // The Accept value is wrapped in parentheses, so Accept=*.gif becomes "(*.gif)" and
            // addFileFilter stores "*.gif" in both lists.
            String temp = getParameter("Accept");
            addFileFilter("(" + temp + ")");
        }

        // Add all of numbered file filters found in the HTML.
        for (int i = 1; getParameter("FileFilter" + i) != null; i++)
            addFileFilter(getParameter("FileFilter" + i));

        // if no filter has been called, we need to add one that allows
        // all files to be submitted.  it does NOT have the (...)
        // around the filter because that means it has no description.
        if (m_fileFilters.isEmpty())
            addFileFilter("All files(*)");

        // Add any cookies.
        String s;
        int j;
        // Numbered parameters are read from 1 upward and scanning stops at the first missing
        // number, so Cookie1 and Cookie3 without Cookie2 add only Cookie1; j is reused by the
        // Header loop below.
        for (j = 1; getParameter("Cookie" + j) != null; j++) {
            s = getParameter("Cookie" + j);
            if (s.indexOf("=") != -1) {
                // The split is at the first '=', so "id=a=b" sends name "id" and value "a=b"; an
                // entry with no '=' is skipped.
                int k = s.indexOf("=");
                transferengine.addCookie(s.substring(0, k), s.substring(k + 1), false);
            }
        }

        // Set the default directory
        if (getParameter("DefaultDirectory") != null)
            m_defaultDirectory = getParameter("DefaultDirectory");

        // Set the error URL
        if (getParameter("ErrorURL") != null) {
            // An absolute URL is tried first; if it is malformed the value is resolved against the
            // page's document base, so a relative path like "err.html" also works. If both fail
            // only a message is printed and no error URL is set.
            try {
                transferengine.setErrorUrl(new URL(getParameter("ErrorURL")));
            } catch (MalformedURLException e1) {
                try {
                    transferengine.setErrorUrl(new URL(getDocumentBase(), getParameter("ErrorURL")));
                } catch (MalformedURLException e2) {
                    System.err.println("Error URL is not valid: E1: " + e1 + " E2: " + e2);
                }
            }
        }

        // Add any additional HTTP headers.
        for (j = 1; getParameter("Header" + j) != null; j++) {
            s = getParameter("Header" + j);
            if (s.indexOf("=") != -1) {
                // Headers follow the same rule as cookies: split at the first '=', entries without
                // '=' ignored, scanning stopped at the first missing number.
                int l = s.indexOf("=");
                transferengine.addHeader(s.substring(0, l), s.substring(l + 1), false);
            }
        }

        // proxy
        String s1 = "0";
        // Both parameters feed the same value, and EnableSocketProxyDetection is read last so it
        // wins when both are given. Detection runs for any value other than "0" or "false" in any
        // case, whichever parameter supplied it; with neither parameter the default "0" skips it.
        if (getParameter("DisableSocketProxyDetection") != null)
            s1 = getParameter("DisableSocketProxyDetection");
        if (getParameter("EnableSocketProxyDetection") != null)
            s1 = getParameter("EnableSocketProxyDetection");

        if (!s1.equalsIgnoreCase("0") && !s1.equalsIgnoreCase("false")) {
            // try to see if system variables are set correctly
            try {
                // Any Throwable from detection is caught and printed, so a failed lookup does not
                // stop the rest of the setup.
                transferengine.detectSystemProxy();
            } catch (Throwable throwable) {
                System.err.println("Proxy Server is set correctly: " + throwable);
            }
        }

        // A malformed ProxyServer value is reported and ignored; unlike ErrorURL there is no
        // fallback to the document base.
        if (getParameter("ProxyServer") != null) {
            try {
                transferengine.setProxyUrl(new URL(getParameter("ProxyServer")));
            } catch (MalformedURLException malformedurlexception) {
                System.err.println("Proxy Server is not valid: " + malformedurlexception);
            }
        }
        // Presence alone turns proxy use on; the value is not read.
        if (getParameter("ProxyTransfer") != null)
            transferengine.setUseProxy(true);

        // Mac OS and the Sun VM always use sockets.  On Windows with
        // browser type 4, WinInet is used unless UseWinInet is "0";
        // otherwise UseSockets chooses between sockets and URLConnection.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac") || System.getProperty("java.vendor").startsWith("Sun")) {
            transferengine.setTransferMethod("Sockets");
            if (m_debug)
                System.err.println("Mac OS or Sun VM detected, transfer method set to sockets.");
        }
        else if (System.getProperty("os.name").toLowerCase().startsWith("win")
                && transferengine.getBrowserType() == 4) {
            // When UseWinInet is absent, or has any value but "0", the same WinInet setup runs;
            // only an explicit "0" falls through to the UseSockets check.
            if (getParameter("UseWinInet") == null) {
                // WinInetTimeout goes through Integer.parseInt with no catch here, so a
                // non-numeric value throws NumberFormatException out of this method.
                transferengine.setTransferMethod("WinInet");

                // Setup the WinInet TimeOut
                if (getParameter("WinInetTimeout") != null)
                    transferengine.setWinInetTimeout(Integer.parseInt(getParameter("WinInetTimeout")));

                // Checks if NTLM will be used.
                if (getParameter("WinInetNTLM") != null && getParameter("WinInetNTLM").equals("1")) {
                    // WinInetNTLM must be exactly "1" to turn keep-alive on.
                    transferengine.setKeepAlive(true);
                }
            } // Param is UseWinInet
            else if (!getParameter("UseWinInet").equals("0")) {
                transferengine.setTransferMethod("WinInet");

                // Setup the WinInet TimeOut
                if (getParameter("WinInetTimeout") != null)
                    transferengine.setWinInetTimeout(Integer.parseInt(getParameter("WinInetTimeout")));

                // Checks if NTLM will be used.
                if (getParameter("WinInetNTLM") != null && getParameter("WinInetNTLM").equals("1")) {
                    transferengine.setKeepAlive(true);
                }
            } // If not, see if we are using UseSockets
            else if (getParameter("UseSockets") != null) {
                // Only the exact value "0" selects URLConnection; any other value, including
                // "false", selects sockets.
                if (!getParameter("UseSockets").equals("0"))
                    transferengine.setTransferMethod("Sockets");
                else
                    transferengine.setTransferMethod("URLConnection");
            } // Otherwise, use URLConnection as default
            else
                transferengine.setTransferMethod("URLConnection");
        }
        else if (getParameter("UseSockets") != null) {
            // Same rule as above for every other platform; with no UseSockets parameter the engine
            // gets URLConnection.
            if (!getParameter("UseSockets").equals("0"))
                transferengine.setTransferMethod("Sockets");
            else
                transferengine.setTransferMethod("URLConnection");
        } // Otherwise, if UseSockets is null
        else
            transferengine.setTransferMethod("URLConnection");

        // Setup the encryption
        if (getParameter("EncryptionType") != null) {
            transferengine.setLocalPath(getParameter("EncryptionType"));
        }
        if (getParameter("EncryptionKey") != null) {
            transferengine.setRemotePath(getParameter("EncryptionKey"));
        }

        // Setup the authentication method, username and password
        if (getParameter("AuthenticationMethod") != null) {
            // Authentication settings are only stored in fields here and nothing in this method
            // passes them to the engine; missing parameters leave the empty-string defaults.
            m_authMethod = getParameter("AuthenticationMethod");
        }
        if (getParameter("AuthenticationUsername") != null) {
            m_authUsername = getParameter("AuthenticationUsername");
        }
        if (getParameter("AuthenticationPassword") != null) {
            m_authPassword = getParameter("AuthenticationPassword");
        }

         // Setup the encoding
        if (getParameter("Encoding") != null) {
	        m_encoding = getParameter("Encoding");
			transferengine.setUserAgent(m_encoding);
        }
    }

    /**
     * A function to turn a RGB code into a Color object.
     */
    private Color rgbToColor(int rgb)
    {
        // The int is read as 0xRRGGBB, so the hex parameter "FF8000" parsed by
        // applyDisplayParameters gives red 255, green 128, blue 0; bits above the low 24 are
        // ignored and the color is opaque.
        return new Color(rgb);
    }

    /**
     * Collect cookies from the browser.
     */
    protected void importBrowserCookies(TransferEngine transferengine)
    {
        // The whole body sits inside a catch of Throwable, so any JavaScript bridge failure just
        // ends the import, with a message only in debug mode; cookies added before the failure
        // stay added.
        try {
            // m_jsSupported is set by applyDisplayParameters; if that has not run the field is
            // still true and the lookup is attempted.
            if(!m_jsSupported)
                return;
            JSObject jsobject = JSObject.getWindow(this);
            JSObject jsobject1 = null;

            // Get the cookie string
            String s = (String) ((JSObject) jsobject.getMember("document")).getMember("cookie");
            if (s == null)
                return;

            // Break it up into individual cookies
            StringTokenizer stringtokenizer = new StringTokenizer(s);
            // The cookie string is split on whitespace, so "a=1; b=2" gives the tokens "a=1;" and
            // "b=2".
            while (stringtokenizer.hasMoreTokens()) {
                String s1 = stringtokenizer.nextToken();
                int i = s1.indexOf("=");

                // Tokens without '=' are ignored; the cookie name is everything before the first
                // '='.
                if (i != -1) {
                    String s2 = s1.substring(0, i);
                    String s3;

                    // Every token but the last is taken to end in ';' and loses its last
                    // character, so "a=1;" yields value "1", while the final "b=2" keeps its whole
                    // value "2".
                    if (stringtokenizer.hasMoreTokens()) {
                        // Take out the ';'
                        s3 = s1.substring(i + 1, s1.length() - 1);
                    } else {
                        s3 = s1.substring(i + 1, s1.length());
                    }

                    // Add the cookie to the transfer engine
                    transferengine.addCookie(s2, s3, false);
                }
            }
        } catch (Throwable throwable) {
            if (m_debug)
                System.err.println("Error occured. Source: importCookieInformation, Error:" + throwable.getMessage());
        }
    }

    /**
     *  Tells whether JSObject output is supported on this platform.
     */
    public boolean getJsSupported()
    {
        return m_jsSupported;
    }

    /**
     *  Initializes the applet.  It must be implemented by every class which extends TransferApplet.
     */
    public abstract void init();

    /**
     *  Responds to the event which occurs when a choice dialog box closes.  It must be implemented by
     *  every class which extends TransferApplet.
     */
    public abstract void dialogDone(ChoiceDialog choicedialog);

    /**
     *  Gets the default directory used by the applet.
     */
    public String getDefaultDirectory()
    {
        return m_defaultDirectory;
    }

    /**
     * A function to turn a string into a color.  Supports "black",
     * "blue", "cyan", "darkgray", "gray", "green", "lightgray",
     * "magenta", "orange", "pink", "red", "white" and "yellow".
     */
    private Color parseColor(String s)
    {
        // Lowercase everything
        String s1 = s.toLowerCase();

        // Do a whole mess of string comparisons
        if (s1.equals("black"))
            return Color.black;
        else if (s1.equals("blue"))
            return Color.blue;
        else if (s1.equals("cyan"))
            return Color.cyan;
        else if (s1.equals("darkgray"))
            return Color.darkGray;
        else if (s1.equals("gray"))
            return Color.gray;
        else if (s1.equals("green"))
            return Color.green;
        else if (s1.equals("lightgray"))
            return Color.lightGray;
        else if (s1.equals("magenta"))
            return Color.magenta;
        else if (s1.equals("orange"))
            return Color.orange;
        else if (s1.equals("pink"))
            return Color.pink;
        else if (s1.equals("red"))
            return Color.red;
        else if (s1.equals("white"))
            return Color.white;
        else if (s1.equals("yellow"))
            return Color.yellow;
        else
            // No match, we will just color it white instead.
            return Color.white;
    }

    /**
     * Accessor function for the first filter description.
     */
    public String getFirstFilterDescription()
    {
        // Throws ArrayIndexOutOfBoundsException when the list is empty; after
        // applyTransferParameters at least one entry exists because of the "All files(*)"
        // fallback. For a filter given as "Images(*.gif)" this returns "*.gif", the text inside
        // the last parentheses.
        return (String) m_filterDescriptions.elementAt(0);
    }

    /**
     * Accessor function for the filter description list.
     */
    protected Vector getFilterDescriptions()
    {
        // Returns the field itself, so callers that change the Vector change the applet's list.
        return m_filterDescriptions;
    }

    /**
     * Apply the display parameters to the transfer engine.
     */
    protected void applyDisplayParameters(TransferEngine transferengine)
    {
        // DebugInformation, HideFileList, HideTransferStatus and AutoStart are switched on by mere
        // presence, so even a value of "0" enables them; UseAppletInBrowser, by contrast, treats
        // "0" as off.
        if (getParameter("DebugInformation") != null) {
            transferengine.setDebug(true);
            m_debug = true;
        }
        if (getParameter("HideFileList") != null) {
            m_hideFileList = true;
        }
        if (getParameter("HideTransferStatus") != null) {
            m_hideTransferStatus = true;
        }
        if (getParameter("AutoStart") != null) {
            m_autoStart = true;
        }
        if (getParameter("UseAppletInBrowser") != null && !getParameter("UseAppletInBrowser").equals("0")) {
            m_useAppletInBrowser = true;
        }
        // Each color has a named form and a hex RGB form; the RGB form is read second and so
        // overrides the name when both are given. An unknown name falls back to white, and bad hex
        // only prints a message and keeps the earlier value.
        if (getParameter("AppletBackgroundColor") != null) {
            m_backgroundColor = parseColor(getParameter("AppletBackgroundColor"));
        }
        if (getParameter("AppletBackgroundColorRGB") != null) {
            try {
                m_backgroundColor = rgbToColor(Integer.valueOf(getParameter("AppletBackgroundColorRGB"), 16).intValue());
            } catch (NumberFormatException numberformatexception) {
                System.err.println("Applet BackgroundColor in RGB is not valid: " + numberformatexception);
            }

        }
        // Offsets are parsed as Double; an unparsable value keeps the default of 0.
        if (getParameter("FrameXOffset") != null) {
            try {
                m_frameXOffset = Double.valueOf(getParameter("FrameXOffset"));
            } catch (NumberFormatException numberformatexception1) {
                System.err.println("Applet PositionX is not valid: " + numberformatexception1);
            }
        }
        if (getParameter("FrameYOffset") != null) {
            try {
                m_frameYOffset = Double.valueOf(getParameter("FrameYOffset"));
            } catch (NumberFormatException numberformatexception2) {
                System.err.println("Applet PositionX is not valid: " + numberformatexception2);
            }
        }
        if (getParameter("AppletButtonColor") != null) {
            m_buttonColor = parseColor(getParameter("AppletButtonColor"));
        }
        if (getParameter("AppletButtonColorRGB") != null) {
            try {
                m_buttonColor = rgbToColor(Integer.valueOf(getParameter("AppletButtonColorRGB"), 16).intValue());
            } catch (NumberFormatException numberformatexception3) {
                System.err.println("Applet Button Color in RGB is not valid: " + numberformatexception3);
            }
        }
        if (getParameter("AppletStringColor") != null) {
            m_stringColor = parseColor(getParameter("AppletStringColor"));
        }
        if (getParameter("AppletStringColorRGB") != null) {
            try {
                m_stringColor = rgbToColor(Integer.valueOf(getParameter("AppletStringColorRGB"), 16).intValue());
            } catch (NumberFormatException numberformatexception4) {
                System.err.println("Applet String Color in RGB is not valid: " + numberformatexception4);
            }
        }
        if (getParameter("AppletFileListColor") != null) {
            m_fileListColor = parseColor(getParameter("AppletFileListColor"));
        }
        if (getParameter("AppletFileListColorRGB") != null) {
            try {
                m_fileListColor = rgbToColor(Integer.valueOf(getParameter("AppletFileListColorRGB"), 16).intValue());
            } catch (NumberFormatException numberformatexception5) {
                System.err.println("Applet FileList Color in RGB is not valid: " + numberformatexception5);
            }
        }
        if (getParameter("AppletFileListStringColor") != null) {
            m_fileListStringColor = parseColor(getParameter("AppletFileListStringColor"));
        }
        if (getParameter("AppletFileListStringColorRGB") != null) {
            try {
                m_fileListStringColor = rgbToColor(Integer.valueOf(getParameter("AppletFileListStringColorRGB"), 16).intValue());
            } catch (NumberFormatException numberformatexception6) {
                System.err.println("Applet FileListString Color in RGB is not valid: " + numberformatexception6);
            }
        }
        if (getParameter("ButtonQuitText") != null) {
            m_quitText = getParameter("ButtonQuitText");
        }
        if (getParameter("ButtonRemoveAllText") != null) {
            m_removeAllText = getParameter("ButtonRemoveAllText");
        }

        // Check whether JSObject is supported on this platform
        try {
            // getWindow is called only as a probe: any Throwable means no JavaScript bridge. Even
            // when it succeeds, a java.vendor starting with "Sun" turns JSObject output off, and
            // both importBrowserCookies and StatusWindow check the resulting flag.
            JSObject.getWindow(this);
            if (System.getProperty("java.vendor").startsWith("Sun")) {
                m_jsSupported = false;
                if(m_debug)
                    System.err.println("JSObject output might not be supported in this platform: Netscape 6 with Sun VM.");
            }
        } catch (Throwable t) {
            m_jsSupported = false;
            if(m_debug)
                System.err.println("JSObject might not be supported in this platform.");
        }
    }

    /**
     *  Accessor function for the file filter list.
     */
    protected Vector getFileFilters()
    {
        // Returns the field itself; index i here and index i of getFilterDescriptions come from
        // the same addFileFilter call.
        return m_fileFilters;
    }

    /**
     * Apply the remove parameters the the transfer engine and
     * event handlers.
     */
    protected void applyRemoveParameters(TransferEngine transferengine)
    {
        // Presence of NoRemove, with any value, clears the flag that allows the Remove All action.
        if (getParameter("NoRemove") != null) {
            m_removeEnabled = false;
        }
    }

    /**
     * Adds a file filter to the applet.  The filter is a description
     * followed by a pattern enclosed in parentheses, for example
     * "All files(*)".  A filter that is only "(pattern)" is added to
     * the filter list without its parentheses.
     */
    private boolean addFileFilter(String s)
    {
        // A string with no '(' makes lastIndexOf return -1, substring throws, and the catch
        // returns false with nothing added to either list.
        try {
            String s1;

            // Check to see if the filter is only the parenthesized part
            if (s.substring(0, s.lastIndexOf("(")).equals("")) {
                // chop off ( and ) to take the filter
                s1 = s.substring(1, s.length() - 1);
            } else {
                // A described filter such as "All files(*)" is stored whole in the filter list.
                s1 = s;
            }
            // Worked case "(*.txt)": the last '(' is at index 0, the prefix before it is empty, so
            // "*.txt" is stored here and again as the description below.
            m_fileFilters.addElement(s1);

            // Now get the part within the last parentheses
            s1 = s.substring(s.lastIndexOf("(") + 1, s.length() - 1);
            // The second list gets the text between the last '(' and the final character, which is
            // taken to be ')'; for "All files(*)" that is "*".
            m_filterDescriptions.addElement(s1);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

	/**
	 * Walks up the AWT parent chain from the applet to the first Frame and stores it in
	 * m_parentFrame; if no ancestor is a Frame the field is set to null and a message is printed.
	 */
	protected void findParentFrame()
	{
	    Component comp = this;
		while (comp != null && ! (comp instanceof Frame))
			comp = comp.getParent();
		if (comp == null)
		{
			System.err.println("Can't find frame to bid error windows to.");
			m_parentFrame = null;
		}
		else
			m_parentFrame = (java.awt.Frame) comp;
	}
}
