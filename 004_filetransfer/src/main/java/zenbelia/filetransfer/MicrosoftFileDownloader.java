/*
 * Fetches every queued URL into its mapped local file on a worker thread, after asserting file and
 * network permissions through the Microsoft PolicyEngine where one exists. Callers queue pairs
 * with addDownload and set flags while canChangeSettings permits. run then hands off to
 * runTransfer, which waits for state 4, obtains each stream from openStream (URLConnection, raw
 * HTTP/1.0 socket or WinInetInputStream) and either writes it out or unpacks it as a zip archive.
 * Shared TransferEngine fields such as bytesSent, totalSize, statusCode and the state carry
 * progress and results back to other threads.
 */
package zenbelia.filetransfer;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import zenbelia.util.ByteSizeFormat;

public class MicrosoftFileDownloader extends TransferEngine
	implements Runnable
{
	/**
	 * Switched by setVerbose; when true, .zip downloads are unpacked rather than stored as one
	 * file.
	 */
	private boolean verbose = false;
	private int bufferSize = 16384;
	private URL finalUrl = null;
	/**
	 * Source URL to destination File; each URL appears once, and runTransfer visits them all.
	 */
	private Hashtable fileMap = new Hashtable();
	private String cookie = new String();
	private Date lastModified = null;
	private long byteOffset = -1;

	public void start()
	{
		super.start();
	}


	// Opens the stream depending on the connection type.
	private InputStream openStream(URL url) throws Exception
	{
		InputStream stream = null;
		// The branch is picked by an exact string match on transferMethod.
		if (transferMethod.equals("URLConnection"))
		{
			URLConnection con = url.openConnection();
			con.setDoOutput(false);
			con.setDoInput(true);
			con.setAllowUserInteraction(false);
			con.setUseCaches(true); // check to see if we need caches. now true.

			// Add request headers
			writeHeaders(con);

			// Add in a customized cookie
			if (cookie.length() > 0)
			{
				con.setRequestProperty("Cookie", cookie);
				con.setRequestProperty("HTTP_Cookie", cookie);
			}
	
			if (debug) System.err.println("Request headers set.");
			// The request goes out here, after all headers have been added.
			stream = con.getInputStream();
			if (con.getContentLength() > 0)
				totalBytes = (long)con.getContentLength();
			else
				totalBytes = -1;
			// totalSize is filled from X-TotalDownloadSize only while it is negative. An absent
			// header means parseLong(null) throws NumberFormatException, which is logged and
			// ignored.
			if (totalSize < 0)
			{
				try
				{
					if (Long.parseLong(con.getHeaderField("X-TotalDownloadSize")) > 0)
						totalSize = Long.parseLong(con.getHeaderField("X-TotalDownloadSize"));
				}
				catch (NumberFormatException nfe)
				{
					System.err.println("X-TotalDownloadSize is not valid: " + nfe);
				}
			}
			// An absent Last-Modified header yields 0, and so the epoch.
			lastModified = new Date(con.getLastModified());
		}
		else if (transferMethod.equals("Sockets"))
		{
			String method = "GET ";
			String phase2 = "";
			String httpVersion = new String(" HTTP/1.0" + "\r\n");
			Socket sock = null;
			// With proxies the connection is made to proxyUrl and the request names the absolute
			// URL; without them it targets the origin host with path, query and "#ref". A missing
			// port (-1) becomes 80.
			if (useProxies)
			{
				if (proxyUrl.getPort() == -1)
					sock = new Socket(proxyUrl.getHost(), 80);
				else	
					sock = new Socket(proxyUrl.getHost(), proxyUrl.getPort());
				phase2 = url.toString();
			}
			else if (transferMethod.equals("Sockets"))
			{
				if (url.getPort() == -1)
					sock = new Socket(url.getHost(), 80);
				else
					sock = new Socket(url.getHost(),url.getPort());
				phase2 = url.getFile();
				if (url.getRef() != null)
					phase2 += "#" + url.getRef();
			}
			OutputStream oStream = sock.getOutputStream();
			if (debug) System.err.println("Socket connection established.");
			oStream.write(ByteSizeFormat.toBytes(method));
			oStream.write(ByteSizeFormat.toBytes(phase2));
			// The finished line reads, for example, "GET /f.zip HTTP/1.0" then CRLF, and
			// writeHeaders adds further header lines after it.
			oStream.write(ByteSizeFormat.toBytes(httpVersion));
			writeHeaders(oStream);
			StringBuffer buffer = new StringBuffer();
			if (cookie.length() > 0)
			{
				buffer.append("Cookie: ");
				buffer.append(cookie);
				buffer.append("\r\n");
			}
			// Two CRLF pairs close the header section after the optional Cookie line.
			buffer.append("\r\n");
			buffer.append("\r\n");
			oStream.write(ByteSizeFormat.toBytes(buffer.toString()));
			oStream.flush();
			if (debug) System.err.println("Request headers sent.");
			stream = sock.getInputStream();
			// Skip the response headers up to the blank line
			char[] sep = new char[4];
			sep[0] = '\r';
			sep[1] = '\n';
			sep[2] = '\r';
			sep[3] = '\n';
			// Reads one byte at a time, counting consecutive matches of CR LF CR LF and starting
			// over on any mismatch. The stream is left at the first body byte, or at end of stream
			// if the sequence never appears.
			int sepNum = 0;
			StringBuffer statusLine = new StringBuffer();
			boolean inStatusLine = true;
			int nextChar = (int)stream.read();
			while (nextChar != -1 && sepNum != 4)
			{
				if (inStatusLine)
				{
					if ((char)nextChar == '\n')
						inStatusLine = false;
					else
						statusLine.append((char)nextChar);
				}
				if ((char)nextChar == sep[sepNum])
				{
					sepNum++;
				}
				else
				{
					sepNum = 0;
					if (sepNum > 0 && (char)nextChar == sep[0])
					{
						sepNum = 1;
					}
						
				}
				if (sepNum != 4)
					nextChar = stream.read();
			}
			// An error status from the server fails the request instead of saving its body.
			String status = statusLine.toString().trim();
			int codeStart = status.indexOf(' ');
			if (codeStart != -1)
			{
				int codeEnd = status.indexOf(' ', codeStart + 1);
				if (codeEnd == -1)
					codeEnd = status.length();
				int code = 0;
				try
				{
					code = Integer.parseInt(status.substring(codeStart + 1, codeEnd));
				}
				catch (NumberFormatException nfe)
				{
				}
				if (code >= 400)
				{
					sock.close();
					throw new IOException("Server returned " + status);
				}
			}
		}
		else if (transferMethod.equals("WinInet"))
		{
			bufferSize = 16384;
			// The agent string is os.name, os.arch and os.version joined by spaces.
			String agent = System.getProperty("os.name") + " ";
			agent += System.getProperty("os.arch") + " ";
			agent += System.getProperty("os.version");
			WinInetInputStream iStream= new WinInetInputStream(url, agent, cookie, winInetTimeout);
			stream = iStream;
		}
		return stream;
	}

	public MicrosoftFileDownloader(DownloadClient applet)
	{
		// Field initializers have already run, so only the client bridge is set here.
		appletBridge = applet;
	}
	
	protected void runTransfer()
	{
		// State codes: 1 finished, 2 send error, 3 receive error, 4 running, 5 paused, 6 stopped.
		boolean ready = false;
		// Waits for state 4. If proxies are required but proxyUrl is null, it sets state 0 and
		// waits again.
		while (!ready && (waitForState(4) == 4))
		{
			if (useProxies && proxyUrl == null)
			{
				if (debug) System.err.println("Proxied trasnfer but no proxy set.");
				setState(0);
			}
			else ready = true;
		}
		// Only state 4 leads to a transfer; any other result of the wait ends the method.
		if (getState() == 4)
		{
			// Set system properties...
			if (useProxies && transferMethod.equals("URLConnection"))
			{
				// Process-wide proxy settings for URLConnection, with port 80 when proxyUrl has
				// none.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyUrl.getHost());
				if (proxyUrl.getPort() != -1)
					System.getProperties().put("proxyPort", Integer.toString(proxyUrl.getPort()));
				else
					System.getProperties().put("proxyPort","80");
			}

			// resultCode counts up to lastStatusCode, which is the number of entries: for two URLs
			// it ends at 2.
			lastStatusCode = fileMap.size();
			
			//rather than resultcode keep the number of urls total
			resultCode = 0;
			cookie = buildCookieHeader();

			// Enumeration order of a Hashtable is unspecified, not insertion order.
			Enumeration urls = fileMap.keys();

			boolean transferring = true;
			boolean sendError = false;
			try
			{
				while (transferring && urls.hasMoreElements())
				{
					URL url = (URL)urls.nextElement();
					File file = (File)fileMap.get(url);
					currentUrl = url;
					resultCode++;
					fileName = file.getName();

					InputStream iStream = openStream(url);
					if (debug) System.err.println("Connection established.");					
					
					if (verbose && file.getName().toLowerCase().endsWith(".zip"))
					{
						bytesTransferred = 0;
						boolean gotFile = false;
						if (debug) System.err.println("Receiving and unzipping file number " + resultCode);
						// Turns the destination into a directory path: "/home/u/pkg.zip" contains
						// a dot and becomes "/home/u/", while "/home/u/out" gains a separator and
						// becomes "/home/u/out/".
						String path = file.getAbsolutePath();
						if (!path.endsWith("\\") && !path.endsWith("/"))
						{
							if (path.indexOf(".") != -1)
							{
								if (path.indexOf("/") != -1)
									path = path.substring(0,path.lastIndexOf("/")+1);
								else
									path = path.substring(0,path.lastIndexOf("\\")+1);
							}
							else
								path += System.getProperty("file.separator");
						}
						ZipInputStream zipIn = new ZipInputStream(iStream);
						ZipEntry inEntry;
						try
						{
						while ((inEntry = zipIn.getNextEntry()) != null)
						{
							gotFile = true;
							String name = inEntry.getName();
							// Entries that resolve outside path are closed and skipped, so nothing
							// is written for them.
							if (!isInsideFolder(path, new File(path + name)))
							{
								if (debug) System.err.println("\tSkipping entry outside destination " + name);
								zipIn.closeEntry();
								continue;
							}
							if (!inEntry.isDirectory())
							{
								// Copies in bufferSize chunks and blocks on a pause (state 5)
								// until state 4. An exception during the copy deletes the partial
								// file and is passed on, ending the transfer.
								byte[] buf = new byte[bufferSize];
								File dest = new File(path + name);
								File parent = dest.getParentFile();
								if (parent != null)
									parent.mkdirs();
								BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
								if (debug) System.err.println("\tWriting file " + path + name);								
								try
								{
									int br = 0;								
									while ((br = zipIn.read(buf, 0, bufferSize)) != -1)
									{
										out.write(buf, 0, br);
										if (getState() == 5)
											waitForState(4);
									} //while data is ready
								}
								catch (Exception e)
								{
									out.close();
									dest.delete();
									throw e;
								}
								out.flush();
								out.close();
							}
							else // Its a directory
							{
								String dir = path + name;
								File newDir = new File(dir);
								if (debug) System.err.println("\tCreating directory " + dir);
								newDir.mkdirs();
							}
							// Counters advance by the compressed size of each entry.
							bytesSent += inEntry.getCompressedSize();
							bytesTransferred += inEntry.getCompressedSize();															
							zipIn.closeEntry();
						} // for each zip entry
						if (!gotFile && debug) System.out.println("File number " + resultCode + " has been skipped: it is not a valid zip file");						
						}
						finally
						{
							zipIn.close();
							iStream.close();
						}
					}
					else
					{
						// Opening the output creates or truncates the file before any byte is
						// received.
						BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));						
						byte[] data = new byte[bufferSize];
						int br = iStream.read(data);
						bytesTransferred = 0;
						if (debug) System.err.println("Receiving file number " + resultCode);
						boolean fileTransferring = true;
						// Keeps the current buffer from being written twice when a read throws
						// SocketException; that exception then ends the transfer.
						boolean writeData = true;
						// Runs until end of stream, or until state 6, 2 or 3 clears transferring,
						// which also stops the remaining URLs.
						try
						{
						while (fileTransferring && transferring)
						{
							if (getState() == 4)
							{
								while (br != -1 && getState() == 4)
								{
									if (writeData)
									{
										fileOutputStream.write(data, 0, br);
										bytesTransferred += br;
										bytesSent += br;
									}
									writeData = false;
									try
									{
										br = iStream.read(data);
										writeData = true;
									}
									catch(SocketException se)
									{
										throw se;
									}
								}
								if (br == -1) fileTransferring = false;
							}
							else if (getState() == 6)
							{
								transferring = false;
							}
							else if (getState() == 5)
							{
								waitForState(4);
							}
							else if (getState() == 2)
							{
								if (debug) System.err.println("A send error occurred.");
								transferring = false;
							}
							else if (getState() == 3)
							{
								if (debug) System.err.println("A receive error occurred.");
								transferring = false;
							}
						}
						}
						// Streams are closed here whatever the state.
						finally
						{
							fileOutputStream.flush();							
							fileOutputStream.close();
							iStream.close();
						}
					}
				}
				if (debug) System.err.println("Files transfered, getting final URL");				
				// Finishing waits for state 4 one last time, then sets state 1.
				if (waitForState(4) == 4)
				{
					setState(1);
					statusMessage = "Transfer completed successfully";
				}
			}
			catch (FileNotFoundException fnf)
			{
				// Status 302 with state 2 for a FileNotFoundException from opening a URL or a
				// destination.
				statusMessage = "File not found\n" + fnf.toString();
				statusCode = 302;
				if (debug)
				{
					System.err.println(statusMessage);
				}
				setState(2);
			}
			catch (Exception e)
			{
				// Any other exception gives status 300 and state 2 if sendError is set, or status
				// 200 and state 3 if not.
				if (sendError)
				{
					statusMessage = "Send error\n";
					statusCode = 300;
					setState(2);					
				}
				else
				{
					statusMessage = "Receive error\n";
					statusCode = 200;
					setState(3);
				}
				statusMessage += e.toString();
				e.printStackTrace();
				if (debug)
				{
					System.err.println(statusMessage);
				}
			}
		} 	
	}

	/**
	 * Take-and-clear: returns responseBody and resets it to "", so repeated calls return "" until
	 * it is set again.
	 */
	public synchronized String buildRequest2()
	{
		String retVal = responseBody;		
		responseBody = "";
		return retVal;
	}

	/**
	 * Adds an actual url to the download list.
	 *
	 * @param source The url to download.
	 * @param destination The file to save it to.
	 * @param autoRename Whether an already listed url may be replaced.
	 */
	public boolean addDownload(URL source, File destination, boolean autoRename)
	{
		// False while settings are locked or when source or destination is null.
		if (canChangeSettings())
		{		
			if (source != null && destination != null)
			{
				if (autoRename || !fileMap.containsKey(source))
				{
					fileMap.put(source,destination);
					if (debug) System.err.println("URL \"" + source + "\" will be saved to \"" + destination + "\"");
					return true;
				}
				else
				{
					if (debug) System.err.println("URL \"" + source + "\"was already listed.");
					return false;
				}
			}
			else
			{
				if (debug) System.err.println("Location and filename can not be null.");
				return false;
			}
		}
		else return false;
	}
	
	public void setVerbose(boolean value)
	{
		verbose = value;
	}

	/**
	 * Sets the final url.
	 *
	 * @param errUrl The final url.
	 * @return Whether the setting could be changed.
	 */
	public boolean setProxyUrl(URL errUrl)
	{
		// Only finalUrl is stored; proxyUrl, which openStream and runTransfer read, is left
		// unchanged.
		if (canChangeSettings())
		{
			finalUrl = errUrl;
			if (debug) System.err.println("Final URL is now \"" + finalUrl + "\".");
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns the final url.
	 *
	 * @return The final url.
	 */
	public URL getResultCode()
	{
		// Returns finalUrl, not the resultCode counter that runTransfer advances.
		return finalUrl;
	}

 	public synchronized void setTotalSize(long size)
	{
		// A non-negative totalSize is kept by openStream instead of the X-TotalDownloadSize
		// header.
		totalSize = size;
	}

 	public synchronized void getLastStatusCode()
	{
		// Returns nothing; it sets lastStatusCode to the number of queued URLs.
		lastStatusCode = fileMap.size();
	}

	// Whether the target lies within the given folder.
	private static boolean isInsideFolder(String folder, File target) throws IOException
	{
		// Canonical paths remove ".." segments before the comparison, and the separator added to
		// base keeps "/dlx" from matching "/dl".
		String base = new File(folder).getCanonicalPath();
		String dest = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.equals(base) || dest.startsWith(prefix);
	}
	// Asserts file and network permissions and 
	// starts the transfer.
	public void run()
	{
		try
		{
			// Class.forName throws on a VM without PolicyEngine, and any Throwable is swallowed,
			// so runTransfer still starts with whatever permissions the VM already grants.
			Class.forName("com.ms.security.PolicyEngine");
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch(Throwable tH)
		{
		} //if you don't have ms vm
		if (debug) System.err.println("Starting main loop.");
		runTransfer();
	}	
}
