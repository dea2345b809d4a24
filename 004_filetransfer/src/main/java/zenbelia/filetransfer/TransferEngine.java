package zenbelia.filetransfer;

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

import zenbelia.util.UrlUtil;
import zenbelia.util.ByteSizeFormat;

/**
 * Base class holding the settings, state and helpers shared by the transfer engines.
 */
public abstract class TransferEngine {
	/*
	 * Flag to set and reset debug output messages
	 */
	protected boolean debug;
	
	/*
	 * TransferMethod variable
	 */
	protected String transferMethod;
	
	/*
	* Number of milliseconds for timeout when using WinInet calls.
	*/
	protected int winInetTimeout;
	
	/*
	* Indicate whether to keep alive.
	*/
	protected boolean keepAlive;
	
	/*
	 * The errorURL to which the transfer should navigate if there is an error
	 */
	protected URL errorUrl;
	
	/*
	 * Flag indicating whether the transfer should attempt to use proxy servers
	 */
	protected boolean useProxies;
	
	/*
	 * The proxy server through which the transfer connects
	 */
	protected URL proxyUrl;
	
	/*
	 * Integer used to specify the state of the transfer.
	 * It should be one of the following values :
	 * 0 : The transfer has not started.
	 * 2, 3 : The transfer has finished.
	 * 4 : The transfer is in progress.
	 * 5 : The transfer was paused
	 * 6 : The transfer was cancelled
	 */
	protected int state;

	/* The content of the response. */
	protected String responseBody;
	
	/*
	 * Hashtable of custom data.
	 */
	protected Hashtable customData;
	
	/*
	 * A description of the state of the transfer.
	 */
	protected String statusMessage;
	
	/*
	 * Number of bytes that were transferred
	 */
	protected long bytesTransferred;
	
	/*
	* Total number of bytes for all the requests
	*/
	protected long totalBytes;
	protected long bytesSent;
	protected long contentLength2;
	/*
	 * The fileName (if any) currently being transferred
	 */
	protected String fileName;
	/*
	* Used to specify the exact result of the operation. 
	*/
	protected int resultCode;
	
	/*
	 * Status code returned for the last request.
	 */
	protected int lastStatusCode;
	
	/*
	 * The URL currently being requested
	 */
	protected URL currentUrl;
	
	/*
	 * The hash table of headers to be added to the request
	 * String key: Vector value
	 */
	private Hashtable headers = new Hashtable();
	
	/*
	 * The hash table of cookies to be added to the request
	 * String key: Vector value
	 */
	private Hashtable cookies = new Hashtable();
	
	/**
	 * Indicates what type of Browser the transfer should behave as (Netscape,
	 * Internet Explorer, etc)
	 */
	protected int browserType;
	
	/**
	 * The status code passed along with the error URL.
	 */
	
	protected int statusCode;
	
	protected String userName;
    
	protected String password;
	
	protected String referrer;
	
	protected abstract String buildRequest2();
	private String buildErrorPage(String _debuggingInfo)
	{
		StringBuffer _buf = new StringBuffer();
		_buf.append("<HTML><HEAD><TITLE>Error Page</TITLE></HEAD><BODY>"); 
		_buf.append(_debuggingInfo);
		_buf.append("</BODY></HTML>\n");
		return _buf.toString();

	}
	protected SelectableUploadClient appletBridge;	
	public TransferEngine()
	{
		this.statusCode = 0;
		this.debug = false;
		this.transferMethod = "Sockets";	
		this.winInetTimeout = -1; // By default, no timeout.
		this.keepAlive = false;
		this.errorUrl = null;
		this.useProxies = false;
		this.proxyUrl = null;
		this.state = 0;
		this.responseBody = "";
		this.customData = new Hashtable();
		this.statusMessage = "The transfer was never started.";
		this.bytesTransferred = 0;
		this.totalBytes = -1;
		this.bytesSent = 0;
		this.contentLength2 = -1;
		this.fileName = null;
		this.resultCode = 0;
		this.lastStatusCode = -1;
		this.currentUrl = null;
		this.headers = new Hashtable();
		this.cookies = new Hashtable();
		this.browserType  = 1;
		this.userName = "";
    		this.password = "";
		this.referrer = "";
	}	
	/**
	 * Starts the transfer.
	 */
	public void start() {
		if(getState() == 0)
		{
			this.statusMessage = "The transfer is in progress.";
			if(this.debug)
				System.err.println(this.statusMessage);
			this.setState(4);
		}
	}
	public int getResultCode2()
	{
		return resultCode;
	} 
	public synchronized int waitForState(int desiredState)
	{
		while(
			(this.state != desiredState) &&
			(this.state != 6) &&
			(this.state != 2) &&
			(this.state != 3))
		{
				try
				{
					this.wait();
				}catch(InterruptedException e)
				{
					System.err.println("BasicEngine thread error " + e);
					Thread.currentThread().interrupt();
					return this.state;
				}
		}
		return this.state;
    
	}

	/**
	 * Sets the URL that the client will navigate to if an error occurs.
	 * @param newErrorUrl
	 * 		The url the client will navigate to if an error occurs.
	 * @return A boolean indicating whether or not the url was set.
	 */
	public boolean setErrorUrl(URL newErrorUrl) 
	{
		if(!canChangeSettings())
			return false;
			
		this.errorUrl = newErrorUrl;
		if(this.debug)
				System.err.println("Error URL is now \"" + this.errorUrl + "\"");
		return true;
	}
	public URL getErrorUrl()
	{
		return this.errorUrl;
	}
	/**
	 * Loads the error page into responseBody, or builds one from the status
	 * message when it cannot be loaded.
	 */
	protected void loadErrorPage2()
	{
		// If no proxy server is provided, we cannot possibly connect.
		if (this.useProxies && this.proxyUrl == null)
		{
			if(this.debug)
				System.err.println("No proxy server set.");
			// build error page
			responseBody = buildErrorPage(statusMessage+"(No proxy server set.\n)");
			responseBody = ByteSizeFormat.format(responseBody,"");
			return;
		}	
		// If no errorURL is provided, build an error page from statusMessage.
		if(this.errorUrl == null)
		{
			if(this.debug)
				System.err.println("No error URL set.");
			responseBody =  buildErrorPage(statusMessage +" (No errorURL set.\n)");
			responseBody = ByteSizeFormat.format(responseBody,"");
			return;
		}
		try{
			Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				}catch(Throwable t){}
		try
		{
			
			// Modify System properties for HTTP proxies
			if(this.useProxies)
			{
				
					java.util.Properties _props = System.getProperties();
				
				_props.put("proxySet", "true");
				_props.put("proxyHost", this.proxyUrl.getHost());
				
				if(proxyUrl.getPort() != -1)
					_props.put("proxyPort", Integer.toString(this.proxyUrl.getPort()));
	
				else
					_props.put("proxyPort", "80");

				
			}
						
			this.errorUrl = UrlUtil.withStatusCode(this.errorUrl,statusCode);
				URLConnection _conn = this.errorUrl.openConnection();
			
                
			// Required settings
			_conn.setDoOutput(true);
			_conn.setDoInput(true);
			_conn.setAllowUserInteraction(true);
			_conn.setUseCaches(false);

			// connect to destination
			_conn.connect();
			
			this.currentUrl = this.errorUrl;
			DataInputStream _in = 
							new DataInputStream(_conn.getInputStream());
			try
			{
			StringBuffer _buf =  new StringBuffer();
			String _chunk = _in.readLine();
			// Read the rest of the file
			while(_chunk != null)
			{
				_buf.append(_chunk);
				_buf.append("\r\n");
				_chunk = _in.readLine();
			}
            responseBody = _buf.toString();
			}
			finally
			{
				try
				{
					_in.close();
				}catch(IOException _e){}
			}
			responseBody = ByteSizeFormat.format(responseBody, "");
		}
		catch(Exception e)
		{
			if(this.debug){
				if (this.getState() == 6)
				if(statusCode==400){
					System.err.println("This version has expired. "+"errorURL can't be connected. ");
				}else{
					System.err.println("The transfer is cancelled. "+"errorURL can't be connected. ");
				}
			
				else
				System.err.println("The transfer isn't successful. "+"errorURL can't be connected. ");
			}
			if (this.getState() == 6)
			if(statusCode==400){
			responseBody =  buildErrorPage("This version has expired. " +"\n"+	"errorURL can't be connected. " + e);
			responseBody = ByteSizeFormat.format(responseBody,"");
			}else{
			responseBody =  buildErrorPage("The transfer is cancelled. " +"\n"+ "errorURL can't be connected. " + e);
			responseBody = ByteSizeFormat.format(responseBody,"");
			}
				else{
					responseBody =  buildErrorPage("The transfer isn't successful. " +"\n"+ "errorURL can't be connected. " + e);
					responseBody = ByteSizeFormat.format(responseBody,"");
					}	
		}
			
	}
	public synchronized long getFileLength(String fileName)
	{
		try{

				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				}catch(Throwable t){}
		
		try
		{
			// get file
			File fp = new File(fileName);
			return fp.length();
		} 
		catch (NullPointerException n) 
		{ 
		} 
		return 0;
	}
	/**
	 * Sets whether the connection should be kept alive.
	 * @param val
	 * 		A boolean indicating whether to keep the connection alive
	 */
	public void setKeepAlive(boolean val) 
	{
		this.keepAlive = val; 
	}
	/**
	 * Returns the absolute path name of the transferred file.
	 * @return
	 * 		A String containing the path of the file that was transferred.
	 */
	public String getFileName(){ return fileName; }

	/**
	 * Returns the currentUrl.
	 * @return URL
	 */
	public URL getCurrentUrl()
	{
		return currentUrl;
	}
	
	public String getCurrentHost2()
	{
		return currentUrl.getHost();
	}
	/**
	 * Set the browser type that the transfer engine will behave as and send
	 * the server
	 */
	public boolean setBrowserType(int newBrowserType)
	{
		if(newBrowserType!=1 
			&& 
			newBrowserType!=2 
			&& 
			newBrowserType!=4)
		{
		
			if(this.debug)
				System.err.println("Browser type not valid.");
			return false;
		}
		this.browserType = newBrowserType;
		if(debug)System.err.println("Browser type successfully changed.");
		return true;    
	}
	/**
	 * Get the browser type that the transfer engine behave as and send
	 * the server
     */
	public int getBrowserType2()
	{
        return this.browserType;
    }
	
	/**
	 * Detects the browser type from the Java vendor: 2 for Netscape,
	 * 4 for Microsoft, 1 otherwise.
	 */
	public static int detectBrowser2()
	{
		String _vendor = System.getProperty("java.vendor");
		if(_vendor.startsWith("Netscape"))
			return 2;
		if(_vendor.startsWith("Microsoft"))
			return 4;
		return 1;
	}

	public void setWinInetTimeout(int timeout)
	{
		this.winInetTimeout = timeout;
		if(this.debug)
			System.err.println("WinInet timeout set to: " + this.winInetTimeout + " millisec.");
	}

	/**
	 * Changes the state of the transfer. When the transfer finishes or is
	 * cancelled, the browser navigates to the error URL or the error page is
	 * loaded into responseBody.
	 */
	protected synchronized void setState(int newState)
	{
		this.state = newState;
		if(newState == 2 || newState == 3 || newState == 6)
		{
			if(!appletBridge.capturesErrorPage())
			{
				appletBridge.getAppletContext().showDocument(UrlUtil.withStatusCode(this.errorUrl, statusCode));
				this.notifyAll();
				return;
			}
			loadErrorPage2();
		}
		this.notifyAll();
	}

	public synchronized int getState()
	{
		return this.state;
	}

	public long getContentLength2(){ return contentLength2; }

	public Hashtable getCustomData(){ return customData; }

	public int getLastStatusCode(){ return lastStatusCode; }

	public synchronized void setUserName(String newUserName)
	{
		userName = newUserName;
	}

	public synchronized void setPassword(String newPassword)
	{
		password = newPassword;
	}

	protected  String buildCookieHeader2()
	{
		StringBuffer cookieSb = new StringBuffer(cookies.size()*10);
		Enumeration cookiesE = cookies.keys();
		String key = null;
		boolean firstCall = true;
    
		while(cookiesE.hasMoreElements())
		{
			key = (String)cookiesE.nextElement();
			Enumeration hostEnum = ((Vector)cookies.get(key)).elements();
			while(hostEnum.hasMoreElements())
			{
				if(firstCall)
					firstCall = false;
				else
					cookieSb.append("; ");
			
				cookieSb.append(key);
				cookieSb.append("=");
				cookieSb.append((String)hostEnum.nextElement());
			}
		}
    
		return cookieSb.toString();    
	}	/**
	 * Sets the transfer method to be either WinInet, Sockets or URLConnection, depending on the
	 * first argument.
	 * @param transferMethod
	 * 		A String which is either the value WinInet, Sockets or URLConnection indicating what method the transfer
	 * 		should use to make HTTP requests.
	 * @return a boolean indicating whether the transfer method was set.
	 */
	public boolean setTransferMethod(String transferMethod)
	{
		if(!this.canChangeSettings())
			return false;
		if (transferMethod.equals("Sockets") || transferMethod.equals("URLConnection") || transferMethod.equals("WinInet")) 
			this.transferMethod = transferMethod;
		else
		{
			if(this.debug)
				System.err.println("Transfer method \""+transferMethod+"\" is not valid.");
			return false;
		}
		if(this.debug)
			System.err.println("Transfer method now " + this.transferMethod);
			return true;
	}
	/**
	 * @return
	 * 		The transfer method: Sockets, URLConnection or WinInet.
	 */
	public String getTransferMethod()
	{
		return this.transferMethod;
	}
	/**
	 * Maps the characters of a hex string, repeated as often as needed, to
	 * 16 nibble values.
	 * @ param hexString
	 *		The string to convert
	 * @return
	 * 		an array of 16 bytes; all 10 if hexString is empty
	*/
	protected static byte[] hexToBytes(String hexString) 
	{
		int i=0;
		byte[] bytes = new byte[16];
		if(hexString.length()>0)
		{
			int index = 0;
			while(i<16)
			{
				char c = hexString.charAt(index);
				if(c>='0' && c <= '9')
				{
					bytes[i] = (byte)(c-'0');
				}
				else if (c>='a' && c <= 'f')
				{
					bytes[i] = (byte)(10+c-'a');
				}
				else
				{
					if((c % 16) < 10)
						bytes[i] = (byte)(c%16);
                else
						bytes[i] = (byte)(c%16);
				}
				index++;
				if(index==hexString.length())
					index = 0;
				i++;
			}
		}
		else
		{
			while(i<16)
			{
				bytes[i]='\n';
				i++;
			}
		}
		return bytes;
	}

	/**
	 * Private method that is used to determine if values can be changed.  The values can only 
	 * be changed if the transfer hasn't started.
	 * @return
	 * 		True if settings can be modified, false otherwise
	 */
	protected boolean canChangeSettings()
	{
		if(this.state == 0)
			return true;
		else
		{
			if(this.debug)
				System.err.println("Transfer has started, values can not be modified.");
			return false;
		}
	}
	public void pause()
	{
		if(this.getState() == 4)
		{
			this.statusMessage = "The transfer was paused.";
			if(debug)System.err.println(this.statusMessage);
			this.setState(5);
		}
	}
	/**
	 * Resumes the transfer if it has been paused
	 */
	public void resume()
	{
		if(this.getState() == 5)
			{
			this.statusMessage = "The transfer is in progress.";
			if(debug)System.err.println("Transfer was resumed.");
			this.setState(4);
		}
}
	/**
	 * Sets the state of the transfer to be cancelled.  
	 */
	public void cancel2()
	{
		this.statusMessage = "The transfer was canceled.";
			this.statusCode = 100;
		if(debug)System.err.println(this.statusMessage);
				this.setState(6);
	}
	/**
	 * Sets the proxy server which will be used for the transfer.  
	 * This must be a URL of the proxy servers host and port. The protocol must
	 * be "http://". For example: http://proxy.example:8080
	 * @param proxyUrl
	 * 		The proxy server to use.
	 * @return
	 * 		A boolean indicating whether or not the Url was valid
	 */
	public boolean setProxyUrl(URL proxyUrl)
	{
		if(!this.canChangeSettings())
			return false;
			
		if(proxyUrl == null)
		{
			if(debug)System.err.println("Proxy Server can not be null.");
			return false;
		}	
		this.proxyUrl = proxyUrl;
		if(debug)System.err.println("Proxy server is now \"" + this.proxyUrl + "\"");
		return true;
	}
	public void setDebug(boolean val) 
	{
        this.debug = val;
		if(this.debug)
            System.err.println("Debugging output is now on.");
	}
	/**
	 * Writes the headers in the hash table to the connection in the correct
	 * format to be used in an HTTP request.
	 * @param conn
	 * 		Can be an OutputStream, an HttpPostStream, or a
	 * 		URLConnection, depending on the value of transferMethod.
	 * @exception IOException
	 * 		If there is a problem in writing to the outputStream
	 */
	protected void writeHeaders(Object conn) throws IOException
	{
		Enumeration keys = headers.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			Enumeration elements = ((Vector)headers.get(key)).elements();
			while(elements.hasMoreElements())
			{
				if(transferMethod.equals("Sockets"))
				{	
					String val = key + ": " + (String)elements.nextElement() + "\r\n";
					((OutputStream)conn).write(ByteSizeFormat.toBytes(val));
				}
				else if (transferMethod.equals("URLConnection"))
				{	
					((URLConnection)conn).setRequestProperty(key, (String)elements.nextElement());
				}
				else if (transferMethod.equals("WinInet"))
				{
					String val = key + ": " + (String)elements.nextElement();
					try
					{
						((HttpPostStream)conn).addHeaders(val);
					} catch (Exception e)
					{
						// We are not quiting just for a header not getting set.
						// It may not be big deal.
						if(debug)System.err.println("Error while adding header: "+ val);
					}
				}
			} // while
		} // while 
	}
	
	public synchronized void detectProxy()
	{
		String _proxyHost = null;
		String _proxyPort = null;
		java.util.Properties _props;

		try
		{
				Class.forName("com.ms.security.PolicyEngine");				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
				}catch(Throwable t){}
		_props = System.getProperties();
		_proxyHost = _props.getProperty("http.proxyHost");
		_proxyPort = _props.getProperty("http.proxyPort");
		if((_proxyHost == null) || (_proxyPort == null))
		{
			if(this.debug)System.err.println("Valid proxy server name and port are not detected.");
		}
		else
		{
			try
			{
			// Use the detected proxy server if both values are set
			if(_proxyHost.length() > 0 && _proxyPort.length() > 0)
			{
				this.setProxyUrl(new URL("http://" + _proxyHost + ":" + _proxyPort));
				this.setUseProxies(true);
			}
			}catch(MalformedURLException und)
			{
				System.err.println("Detected Proxy Server is not valid: " +		und );
			}
		}
	}

	public long getTotalBytes(){ return totalBytes; } 
	public synchronized boolean canCreateFile(String fileName)
{
	try{
	try{
				
		Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				}catch(Throwable t){}
		File fp = new File(fileName);
		
	// Path exists: only a directory counts
	if (fp.exists())
	{
		if (!fp.isDirectory())
			return false;
		else
			return true;
	}

	// Check to see if any wildcard characters were used which would indicate
	// we were processing a file mask
	int starLoc = fileName.indexOf(42);
	int qmLoc   = fileName.indexOf(63);
	int sepLoc  = fileName.lastIndexOf(File.separatorChar);

	// No directory separator found.
	if (sepLoc < 0) return false;

	// If we have some wildcard characters that are past the last
	// directory separator character, check the directory part
	if (starLoc > sepLoc || qmLoc > sepLoc)
	{
		// Make a directory specification that will match the string above.
		fp = new File(fileName.substring(0, sepLoc));

		// If directory exists, we should be able to create files there
		if (fp.exists())
			return true;
	}

	return false;
	}catch (NullPointerException n)
	{
		 return false;
	}
}
	/*
	 * This adds a new cookie to the cookie hash table,
	 * which is used to create the cookies header.
	 * Note that if clearValues is true, it clears all values currently
	 * being stored for this field.
	 */
	public boolean addCookie(String cookie, String value, boolean clearValues)
	{
		if(!this.canChangeSettings())
			return false;
		
		if(cookie == null || value == null)
		{
			if(debug)System.err.println("Neither cookie or value can be null.");
			return false;
		}	
		if(clearValues || !cookies.containsKey(cookie))
			cookies.put(cookie, new Vector());
		((Vector)(cookies.get(cookie))).addElement(value);
		if(debug)
		{
		if(clearValues)
			System.err.println("All previous cookies for \"" + cookie + "\" were removed.");
		System.err.println("\"" + value + "\" added to cookie \"" + cookie + "\".");
		}
		return true;
	}
	/*
	 * This adds a new header value to the header hash table.
	 * Note that if clearValues is true, it clears all values currently
	 * being stored for this field.
	 */
	public boolean addHeader(String header, String value, boolean clearValues)
	{
		if(!this.canChangeSettings())
			return false;
		
		if(header == null || value == null)
		{
			if(debug)System.err.println("Neither header or value can be null.");
			return false;
		}	
		if(clearValues || !headers.containsKey(header))
			headers.put(header, new Vector());
		((Vector)(headers.get(header))).addElement(value);
		if(debug)
		{
		if(clearValues)
			System.err.println("All previous headers for \"" + header + "\" were removed.");
		System.err.println("\"" + value + "\" added to header \"" + header + "\".");
		}
		return true;
	}
	/**
	 * Returns true if debugging is turned on.
	 */
	public boolean isDebug()
	{
		return this.debug;
	}
	
	public synchronized void setReferrer (String refURL)
	{
		referrer = refURL;
	}

	/*
	 * Renames a file.
	 */
	public synchronized boolean renameFile(String src, String dest)
{
try{
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				
		
	File srcF = new File(src);
	File destF = new File(dest);
	// Make sure the File exists
	if (srcF.exists())
	{
		return (srcF.renameTo(destF));
	}
	else
		return false;
}catch (NullPointerException n)
{
	return false;
}
}
	
	public synchronized boolean deleteFile(String fileName)
{
try{
				
	com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				
	File fp = new File(fileName);
	// Make sure the File exists
	if (fp.exists())
	{
		return (fp.delete());
	}
	else
		return false;
}catch (NullPointerException n)
{
	return false;
}
}
	/*
	 * Determines if a file (not a directory) exists at the path.
	 */
	public synchronized boolean fileExists(String fileName)
{
	try{
	try{
				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				}catch(Throwable t){}
		File fp = new File(fileName); 
		if (fp.isDirectory())
			return false;
		else
			return (fp.exists());
	}catch (NullPointerException n) { return false;}
}
	/*
	 * This is used to obtain the date that a file was last modified.
*/	
	public synchronized Date getFileModifiedDate2(String fileName)
{
	try{
	try{
				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				}catch(Throwable t){}
		File fp = new File(fileName); 
	long timeStamp = (fp.lastModified()); 
	Date _result = new Date(timeStamp);
	return _result;
	}catch(NullPointerException n){ return null; }
}
	/**
	 * Allows the transfer engine to use a proxy server.
	 * @param toUse
	 * 		A boolean indicating whether the Transfer Engine should use proxy
	 * 		servers.
	 * @return
	 * 		A boolean indicating whether the change was succesful
	 */
	public boolean setUseProxies(boolean toUse)
	{
		if(!this.canChangeSettings())
			return false;
			
		this.useProxies = toUse;
		if(debug)
		{
			if(this.useProxies)
				System.err.println("The transfer is using proxies.");
			else
				System.err.println("The transfer is not using proxies.");
		}
		return true;
	}
	public long getBytesSent(){ return bytesSent; } 
	public long getBytesTransferred(){ return bytesTransferred; }
}
