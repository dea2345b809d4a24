/*
 * Reads applet tag parameters and turns them into transfer settings, file filters, colors and
 * labels for a concrete subclass that implements init and dialogDone. readParameters pushes
 * cookies, headers, error URL, proxy, transfer method, encryption and encoding into a
 * TransferConfig, and keeps filters, the default directory and authentication values in this
 * object. readAppearanceParameters sets debug output, visibility flags, colors, frame offsets and
 * button texts, and then decides whether browser cookies can be read through JSObject.
 * importCookies reads the page's cookies into a TransferConfig only while that check has left
 * cookieImportEnabled true, so readAppearanceParameters is meant to run first. findParentFrame
 * stores the enclosing AWT Frame, or null.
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
 * Subclasses supply init and dialogDone; the fields below are protected so a subclass can read the
 * parsed values after the read methods have run.
 */
public abstract class FileTransferApplet extends java.applet.Applet
	implements AppletCallback {
	
	/**
	 * Set by readAppearanceParameters when a DebugInformation parameter is present with any value,
	 * even "0"; gates the extra System.err messages in this class.
	 */
	protected boolean debugInformation = false;
	
    protected String title = null;

    // for filtering files
    private Vector filterPatterns = new Vector();
    /**
     * addFilter appends to this vector right after appending to filterPatterns, so an index refers
     * to the same filter string in both.
     */
    private Vector filterDescriptions = new Vector();
    /**
     * Stays null unless a DefaultDirectory parameter is given; returned by getDefaultDirectory.
     */
    protected String defaultDirectory = null;
    /**
     * Cleared by readNoRemoveParameter when a NoRemove parameter is present, whatever its value.
     */
    protected boolean removable = true;
    protected boolean hideFileList = false;
    /**
     * Set by readParameters when HideRemainingTime is present and not exactly "0".
     */
    protected boolean hideRemainingTime = false;

    protected boolean flagI = false;
    protected boolean flagJ = false;
    protected boolean flagK = false;
    protected TransferDialog dialog = null;
    protected boolean hideTransferStatus = false;

    protected Hashtable parameters = new Hashtable();

    protected boolean flagO = false;
	
    protected java.awt.Frame frame = null;

    protected String status = "No status yet";
    //if true the applet will be seen when deployed in browser
    protected boolean useAppletInBrowser = false;
    /**
     * These defaults apply when no parameter names a color; readAppearanceParameters overwrites
     * them.
     */
    protected java.awt.Color appletBackgroundColor=java.awt.Color.white;
    /**
     * The offsets stay 0 unless FrameXOffset or FrameYOffset parse as a Double.
     */
    protected Double frameXOffset = new Double(0);
    protected Double frameYOffset = new Double(0);
    protected java.awt.Color appletButtonColor=java.awt.Color.lightGray;
    protected java.awt.Color appletStringColor=java.awt.Color.black;		
    protected java.awt.Color appletFileListColor = java.awt.Color.white;
    protected java.awt.Color appletFileListStringColor=java.awt.Color.black;
    protected String quitButtonText = "Quit";
    protected String removeAllButtonText = "Remove All";

    /**
     * Any AutoStart value, even "0", sets this.
     */
    protected boolean autoStart = false;

    /**
     * Empty strings unless the matching Authentication parameter is present; readParameters keeps
     * them here rather than in the TransferConfig.
     */
    protected String authenticationMethod = "";
    protected String authenticationUsername = "";
    protected String authenticationPassword = "";

    protected String encoding = "";

    // false when JSObject is not usable on this platform
    protected boolean cookieImportEnabled = true;
	
    /**
     * Reads transfer parameters in a fixed order: filters, cookies, directory, error URL, headers,
     * proxy detection and proxy server, transfer method, encryption, authentication and encoding.
     * Numbered parameters such as Cookie1, Cookie2 are read from 1 upward and stop at the first
     * missing number, so with Cookie1 and Cookie3 only Cookie1 is read.
     */
    protected void readParameters(TransferConfig setter) {

        String cookieStr; //temp variable for cookie reading operations

        // remove time estimate from GUI
        if ((getParameter("HideRemainingTime") != null) &&
            (!getParameter("HideRemainingTime").equals("0")))
            hideRemainingTime = true;

        //////////////////////////////////////////////////////
        // Filter Processing
        //////////////////////////////////////////////////////
        if (getParameter("Accept")!=null) {
            // Wrapping the value in parentheses makes addFilter use it as both pattern and
            // description: Accept "*.jpg" becomes "(*.jpg)" and yields pattern "*.jpg" and
            // description "*.jpg".
            addFilter("(" + getParameter("Accept") + ")");
        }

        for (int i = 1; getParameter("FileFilter" + i) != null; ++i) {
            addFilter(getParameter("FileFilter" + i));
        }

        // add all filter
        if (filterPatterns.isEmpty()) {
            // Ensures at least one filter entry when no Accept or FileFilter parameter produced
            // one, which getFirstFilterDescription relies on; here the pattern is the whole string
            // "All files(*)" and the description is "*".
            addFilter("All files(*)");
        }
		
        ///////////////////////////////////////////////////////
        // Transfer Parameters & Data
        // Cookies, Error URL, Headers, Proxy, Transfer method
        ///////////////////////////////////////////////////////
		
        //cookies setup
        for (int i = 1; getParameter("Cookie" + i) != null; ++i) {
            // The split is at the first '=', so Cookie1 "sid=a=b" adds cookie name "sid" with
            // value "a=b"; a value without '=' is skipped.
            cookieStr = getParameter("Cookie" + i);
            // assume the first '=' signifies cookie name
            // to '=' is cookie value.
            if (cookieStr.indexOf("=") != -1) {
                int ii = cookieStr.indexOf("=");
                setter.addCookie(cookieStr.substring(0, ii),
                                         cookieStr.substring(ii + 1),
                                         false);
            }
        }
		
        if (getParameter("DefaultDirectory") != null) {
            defaultDirectory = getParameter("DefaultDirectory");
        }
		
        // exception processing for invalid error URL
        if (getParameter("ErrorURL") != null) {
            try {
                // An absolute URL is tried first; if it is malformed the value is resolved against
                // the page's document base, so "err.html" becomes a URL beside the page. If both
                // fail, no error URL is set and both exceptions are printed.
                setter.setErrorUrl(new URL(getParameter("ErrorURL")));
            }
            catch(MalformedURLException e1) {
                try {
                    setter.setErrorUrl(new URL(getDocumentBase(), getParameter("ErrorURL")));
                }
                catch(MalformedURLException e2) {
                    // ignore any go with the default message.
                    System.err.println("Error URL is not valid: " + "E1: " + e1
                                       + " E2: " + e2);
                }
            }
        }

        //HTTP Headers parameters
        for (int i = 1; getParameter("Header" + i) != null; ++i) {
            // Header values are split like cookies, at the first '=': Header1 "X-Id=7" adds header
            // "X-Id" with value "7".
            cookieStr = getParameter("Header" + i);
            // assume the first '=' signifies the start of the value of the header
            if (cookieStr.indexOf("=") != -1) {
                int ii = cookieStr.indexOf("=");
                setter.addHeader(cookieStr.substring(0, ii),
                           cookieStr.substring(ii + 1),
                           false);
            }
        }
		
        //HTTP Proxy stuff
        //Setup proxy server detecion before server setup.
			
        String ProxySearch = "0";

        // Enable is read after Disable, so when both are present the Enable value wins; detection
        // runs unless the chosen value is "0" or "false" in any case, and stays off when neither
        // parameter is given.
        if (getParameter("DisableSocketProxyDetection") != null) {
            ProxySearch = getParameter("DisableSocketProxyDetection");
        }
        if (getParameter("EnableSocketProxyDetection") != null) {
            ProxySearch = getParameter("EnableSocketProxyDetection");
        }

        if (!(ProxySearch.equalsIgnoreCase("0") || ProxySearch.equalsIgnoreCase("false"))) {
            try {
                // Any Throwable from detection, including linkage errors, is caught so reading
                // continues with the configuration already built.
                setter.detectProxy();
            }
            catch(Throwable td1) {
                // ignore any go with the default setup
                System.err.println("Proxy Server is set correctly: " + td1);
            }
        }


        // exception processing for invalid transfer proxy URL
        if (getParameter("ProxyServer") != null) {
            try {
                // Unlike ErrorURL there is no fallback to the document base here, so a relative
                // value is printed and ignored.
                setter.setProxyServer(new URL(getParameter("ProxyServer")));
            }
            catch(MalformedURLException e1) {
                // ignore any go with the default message.
                System.err.println("Proxy Server is not valid: " + e1);
            }
        }
			
        //let site decide whether proxy is used
        if (getParameter("ProxyTransfer") != null) {
                // Presence alone turns proxy transfer on; the value is not read.
                setter.setProxyTransfer(true);
        }


        // On Mac OS, or on a VM whose vendor starts with "Sun", Sockets is set and the WinInet and
        // UseSockets parameters are never read.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac") ||
                                                    (System.getProperty("java.vendor").startsWith("Sun"))) {

            //always use sockets in this case
            setter.setTransferMethod("Sockets");

            if (debugInformation) {
                System.err.println("Mac OS or Sun VM detected, transfer method set to sockets.");
            }

        } else {
            // set up socket, WinInet or URLConnection use.
	
            if (System.getProperty("os.name").toLowerCase().startsWith("win") && setter.getTransferMethod() == 4) {
	
                // WinInet is considered on Windows only while the setter's current transfer method
                // is 4; it is then used unless DontUseWinInet is exactly "1", so absent, "0" or
                // "yes" all select WinInet.
                if (getParameter("DontUseWinInet") == null) {
                                        // if 'DontUseWinInet' parameter is not set, then use WinInet
                                        setter.setTransferMethod("WinInet");
                    if (getParameter("WinInetTimeout") != null) {
                        // A non-numeric WinInetTimeout is printed and ignored, so the parameters
                        // after it are still read.
                        try {
                            setter.setWinInetTimeout((Integer.parseInt(getParameter("WinInetTimeout"))));
                        } catch (NumberFormatException e4) {
                            System.err.println("WinInet timeout is not valid: " + e4);
                        }
                    }
                    if (getParameter("WinInetNTLM") != null) {
                        // Only the exact value "1" turns NTLM on; any other value leaves the
                        // setter unchanged.
                        if (getParameter("WinInetNTLM").equals("1")) {
                            setter.setWinInetNtlm(true);
                        }
                    }
                } else if (!getParameter("DontUseWinInet").equals("1")) {
                    // if 'DontUseWinInet' is not equal to 1, then use WinInet
                    setter.setTransferMethod("WinInet");
                    if (getParameter("WinInetTimeout") != null) {
                        try {
                            setter.setWinInetTimeout((Integer.parseInt(getParameter("WinInetTimeout"))));
                        } catch (NumberFormatException e4) {
                            System.err.println("WinInet timeout is not valid: " + e4);
                        }
                    }
                    if (getParameter("WinInetNTLM") != null) {
                        if (getParameter("WinInetNTLM").equals("1")) {
                            setter.setWinInetNtlm(true);
                        }
                    }
                } else {
                    // Check for use of UseSockets parameter
                    if (getParameter("UseSockets") != null) {
                        // With DontUseWinInet "1", UseSockets present and not "0" selects Sockets;
                        // otherwise URLConnection is chosen.
                        if (!getParameter("UseSockets").equals("0")) {
                            setter.setTransferMethod("Sockets");
                        } else {
                                                        setter.setTransferMethod("URLConnection");
                        }
                    } else {
                      setter.setTransferMethod("URLConnection");
                    }
                }
	    } else {
		// Check for transfer method parameter
		if (getParameter("UseSockets") != null) {
		    // Off Windows, or when the current method is not 4, the same UseSockets rule applies,
		    // so with no parameters the method becomes URLConnection.
		    if (!getParameter("UseSockets").equals("0")) {
			setter.setTransferMethod("Sockets");
		    } 
		    else {
			setter.setTransferMethod("URLConnection");
		    }
		}
		else {
			setter.setTransferMethod("URLConnection");
		}
	    }

	}	

	//Checking if the encryption type has been set
	if (getParameter("EncryptionType") != null) {
	    // Type and key are handed to the setter as the raw parameter strings.
	    setter.setEncryptionType(getParameter("EncryptionType"));
        }
			
	//Getting the key
	if (getParameter("EncryptionKey") != null) {
	    setter.setEncryptionKey(getParameter("EncryptionKey"));
        }

 	//Authentication support.
	if (getParameter("AuthenticationMethod") != null) {
            authenticationMethod = getParameter("AuthenticationMethod");
        }

        if (getParameter("AuthenticationUsername") != null) {
            authenticationUsername = getParameter("AuthenticationUsername");
        }

        if (getParameter("AuthenticationPassword") != null) {
            authenticationPassword = getParameter("AuthenticationPassword");
        }

        if(getParameter("Encoding") != null) {
            this.encoding = getParameter("Encoding");
            // The value is kept in this.encoding as well as passed on.
            setter.setEncoding(encoding);
        }
    }
		
	/**
	 * The Color(int) constructor uses the low 24 bits as red, green and blue and makes the color
	 * opaque; 0xFF0000 gives pure red.
	 */
	private Color colorFromRgb(int rgb){
            return new Color(rgb);
        }



	//Getting cookie information from Browser through JSObject.
	protected void importCookies(TransferConfig t){

        JSObject ubwindow;
        String ckstr;
        JSObject bwindDocument;
        Object Cookiebwd;
		
        try{

            // JSObject might be supported
            if (!this.cookieImportEnabled) return;

            // getWindow and every later JSObject call sit inside the try, so a missing JSObject
            // class or a scripting error only ends the import, with a message when debugging is
            // on.
            ubwindow = JSObject.getWindow(this);

            //get document
            bwindDocument=(JSObject)ubwindow.getMember("document");
            Cookiebwd= bwindDocument.getMember("cookie");

            // document.cookie is cast to String; another type throws ClassCastException, caught
            // below, and null means there is nothing to import.
            ckstr=(String)Cookiebwd;
				
            if(ckstr==null)return;
				
            // The default delimiters split on whitespace, so "a=1; b=2" gives the tokens "a=1;"
            // and "b=2".
            StringTokenizer ct=new StringTokenizer(ckstr);
				
            while(ct.hasMoreTokens()){
					
                String name;
                String value;
                String temp2;
					
                temp2=(String)ct.nextToken();
					
                // assume the first '=' signifies cookie name
                // to '=' is cookie value.
					
                int ii= temp2.indexOf("=");
                if (ii != -1) {
                    name = temp2.substring(0, ii);
                    if(ct.hasMoreTokens()){
                        // Every token except the last is taken to end with the ';' separator,
                        // which is cut off: "a=1;" gives value "1", while the last token "b=2"
                        // keeps its full value "2". A token without '=' is skipped.
                        value = temp2.substring(ii + 1, temp2.length() - 1); //drops the trailing separator
                    }
                    else{
                        value = temp2.substring(ii + 1, temp2.length());
                    }

                    t.addCookie(name, value, false);
                }
            }
        }catch(Throwable Ej2){
            //catch all exceptions from JSObject methods and deal with them gracefully
            if(debugInformation) System.err.println("Error occured. Source: importCookieInformation, Error:" + Ej2.getMessage());
        }
    }
	
        //returns if JSObject is supported in current platform
	public boolean isCookieImportEnabled(){
            // True at construction; readAppearanceParameters sets it false when getWindow throws
            // or the vendor starts with "Sun".
            return cookieImportEnabled;
        }
	
    public abstract void dialogDone(TransferDialog td);

    public String getDefaultDirectory() {
        return defaultDirectory;
    }
	
	
	
	/**
	 * Matches case-insensitively against a fixed list of AWT color names; an unknown name gives
	 * white, the same as "white".
	 */
	private Color colorByName(String cName){
          Color newColor=java.awt.Color.white;
          cName=cName.toLowerCase(); 

          if(cName.equals("black")) newColor=java.awt.Color.black;
          if(cName.equals("blue")) newColor=java.awt.Color.blue;
          if(cName.equals("cyan")) newColor=java.awt.Color.cyan;
          if(cName.equals("darkgray")) newColor=java.awt.Color.darkGray;
          if(cName.equals("gray")) newColor=java.awt.Color.gray;
          if(cName.equals("green")) newColor=java.awt.Color.green;
          if(cName.equals("lightgray")) newColor=java.awt.Color.lightGray;
          if(cName.equals("magenta")) newColor=java.awt.Color.magenta;
          if(cName.equals("orange")) newColor=java.awt.Color.orange;
          if(cName.equals("pink")) newColor=java.awt.Color.pink;
          if(cName.equals("red")) newColor=java.awt.Color.red;
          if(cName.equals("white")) newColor=java.awt.Color.white;
          if(cName.equals("yellow")) newColor=java.awt.Color.yellow;
		  
          //return instance of partcular color 
          return newColor;
  }
  
	
	/**
	 * Throws ArrayIndexOutOfBoundsException while no filter has been added; after readParameters
	 * there is always at least the all-files entry.
	 */
	public String getFirstFilterDescription() 
			{ return (String) filterDescriptions.elementAt(0); }
		
	/**
	 * Returns the field itself, so changes made by the caller show up in this object.
	 */
	protected Vector getFilterDescriptions() 
			{ return filterDescriptions; }


		
	/**
	 * Reads debug, visibility, color, offset and label parameters into fields, passing only the
	 * debug flag on to t, and last sets cookieImportEnabled. It should run before importCookies,
	 * and before readParameters for that method's debug message to appear.
	 */
	protected void readAppearanceParameters(TransferConfig t){
		
		//if debug information is switched on
		if(getParameter("DebugInformation")!=null) {
		    t.setDebugInformation(true);
		    debugInformation=true;
        }
	
		//   if hide filelist is true 
		if(getParameter("HideFileList")!=null) hideFileList=true;
		
		//hide the transfer status window during the transfer
		if(getParameter("HideTransferStatus")!=null) hideTransferStatus=true;
		
		//if autostart is set to true, auto start transfer when the applet is run
		if(getParameter("AutoStart")!=null) autoStart=true;
		
		//if applet needs to be seen
		if(getParameter("UseAppletInBrowser")!=null)if(!getParameter("UseAppletInBrowser").equals("0")) {
            // Unlike AutoStart and HideFileList, this flag needs a value other than "0".
            useAppletInBrowser=true;
        }
		
		//apple background color
		if(getParameter("AppletBackgroundColor")!=null) {
            //background color
            appletBackgroundColor=colorByName(getParameter("AppletBackgroundColor"));
        }
			
		//apple background color in RGB
		if(getParameter("AppletBackgroundColorRGB")!=null){
			try{
				// The RGB form is read after the name form, so when both are given the RGB value
				// wins. The value is plain hexadecimal: "00FF00" parses to 65280, green; a value
				// with "#" or "0x" fails to parse and the earlier color is kept.
				appletBackgroundColor=colorFromRgb((Integer.valueOf(getParameter("AppletBackgroundColorRGB"),16)).intValue());
			}catch(NumberFormatException e3) {
                            System.err.println("Applet BackgroundColor in RGB is not valid: " + e3);
                        }
		}

		//FrameXOffset
		if(getParameter("FrameXOffset")!=null){
			try{
				// Double.valueOf accepts values such as "12.5" or "-3"; an invalid value is
				// printed and the previous offset, initially 0, is kept.
				frameXOffset = Double.valueOf(getParameter("FrameXOffset"));
			}catch(NumberFormatException e3) {
                            System.err.println("Applet PositionX is not valid: " + e3);
                        }
		}

		//FrameYOffset
		if(getParameter("FrameYOffset")!=null){
			try{
				frameYOffset = Double.valueOf(getParameter("FrameYOffset"));
			}catch(NumberFormatException e3) {
                            System.err.println("Applet PositionX is not valid: " + e3);
                        }
		}
	

		//Apple button color
		if(getParameter("AppletButtonColor")!=null)
			appletButtonColor=colorByName(getParameter("AppletButtonColor"));
		
		//Apple button color RGB
		if(getParameter("AppletButtonColorRGB")!=null){
			try{
				// As with the background, the RGB parameter overrides the named button color.
				appletButtonColor=colorFromRgb((Integer.valueOf(getParameter("AppletButtonColorRGB"),16)).intValue());
			}catch(NumberFormatException e2) {
                            System.err.println("Applet Button Color in RGB is not valid: " + e2);
                        }
		}
		
		//Apple String color
		if(getParameter("AppletStringColor")!=null)
			appletStringColor=colorByName(getParameter("AppletStringColor"));
		
		//Apple String color RGB
		if(getParameter("AppletStringColorRGB")!=null){
			try{
				appletStringColor=colorFromRgb((Integer.valueOf(getParameter("AppletStringColorRGB"),16)).intValue());
			}catch(NumberFormatException e2) {
                            System.err.println("Applet String Color in RGB is not valid: " + e2);
                        }
		}
	
		//Apple fileList color
		if(getParameter("AppletFileListColor")!=null)
			appletFileListColor=colorByName(getParameter("AppletFileListColor"));
		
		//Apple fileList color RGB
		if(getParameter("AppletFileListColorRGB")!=null){
			try{
				appletFileListColor=colorFromRgb((Integer.valueOf(getParameter("AppletFileListColorRGB"),16)).intValue());
			}catch(NumberFormatException e1) {
                            System.err.println("Applet FileList Color in RGB is not valid: " + e1);
                        }
		}
		
		//Apple fileList string color
		if(getParameter("AppletFileListStringColor")!=null)
			appletFileListStringColor=colorByName(getParameter("AppletFileListStringColor"));
		
		//Apple fileList string color RGB
		if(getParameter("AppletFileListStringColorRGB")!=null){
			try{
				appletFileListStringColor=colorFromRgb((Integer.valueOf(getParameter("AppletFileListStringColorRGB"),16)).intValue());
			}catch(NumberFormatException e1) {
                            System.err.println("Applet FileListString Color in RGB is not valid: " + e1);
                        }
		}
		
		//Quit button text
		if(getParameter("ButtonQuitText")!=null)
			quitButtonText=getParameter("ButtonQuitText");
		
		//RemoveAll button text
		if(getParameter("ButtonRemoveAllText")!=null)
			removeAllButtonText=getParameter("ButtonRemoveAllText");
	
	      // check whether JSObject can be used on this platform
	      try {

                      // Called only to test that JSObject works here; the returned window is
                      // discarded, and a throw of any kind turns cookie import off.
                      JSObject.getWindow(this);

                      // Even when getWindow succeeds, a vendor starting with "Sun" turns cookie
                      // import off.
                      if((System.getProperty("java.vendor").startsWith("Sun"))) {
                          // in this case JSObject support is probably not possible
                          cookieImportEnabled = false;

                          if (debugInformation) {
                              System.err.println("JSObject output might not be supported in this platform: Netscape 6 with Sun VM.");
                          }
                     }
                     
              } catch (Throwable et4) {
			cookieImportEnabled = false;
			
			//debug information
			if (debugInformation) {
						System.err.println("JSObject might not be supported in this platform.");
		        }
	      }
	}
	
	protected Vector getFilterPatterns()
	{ return filterPatterns; }

	protected void readNoRemoveParameter(TransferConfig t) 	{
        if (getParameter("NoRemove") != null)
            removable = false;
	}

    /**
     * Text before the last '(' decides the pattern: "(*.txt)" has none, so the outer parentheses
     * are stripped and the pattern is "*.txt"; "Images(*.gif)" keeps the whole string as the
     * pattern. The description is the text between the last '(' and the final character, "*.gif"
     * here. A string without '(' throws inside the try, nothing is added and false is returned;
     * callers ignore the result.
     */
    private boolean addFilter(String p) {
        try {
            String pattern;
            if (p.substring(0, p.lastIndexOf("(")).equals(""))
                pattern = p.substring(1, p.length()-1);
            else
                pattern = p;
            filterPatterns.addElement(pattern);

            String filterDescription = p.substring(p.lastIndexOf("(")+1, p.length()-1);
            filterDescriptions.addElement(filterDescription);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public abstract void init();

    protected void findParentFrame() {
        Component parent = this;
        // Walks up the AWT container chain from the applet until a Frame is found or the top is
        // passed.
        while ((parent != null)&&(!(parent instanceof java.awt.Frame))) {
            parent = parent.getParent();
        }
        // With no Frame ancestor, frame is null, so any code that uses it must allow for null.
        if (parent == null) {
            System.err.println("Can't find frame to bid error windows to.");
            frame = null;
        } else {
            frame = (java.awt.Frame) parent;
        }
    }
}
