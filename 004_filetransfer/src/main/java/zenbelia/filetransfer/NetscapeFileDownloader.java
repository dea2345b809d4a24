/*
 * Downloads a queued list of URLs to local files on its own thread, after asking the Netscape
 * privilege manager for network and file rights. addDownload and the setters fill the URL-to-File
 * table and the flags while canChangeSettings allows it. run then calls runTransfer, which waits
 * for the running state and opens each URL through openStream, using URLConnection, a raw socket
 * or WinInetInputStream. Each body is then either copied to its file or unpacked as a zip.
 * Counters and status fields inherited from TransferEngine are updated as it goes, and pause, stop
 * and error states set elsewhere are checked between reads.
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
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

import zenbelia.util.ByteSizeFormatter;

/**
 * This class extends TransferEngine and is used by DownloadClient
 * to perform a download operation.
 * It can use three types of connection: Java's URLConnection,
 * custom implemented sockets or WinInet.
 */
public class NetscapeFileDownloader extends TransferEngine
	implements Runnable
{
	/**
	 * When true, downloads whose file name ends in .zip (in any case) are unpacked next to their
	 * destination instead of being saved whole.
	 */
	private boolean verbose;
	private int bufferSize;
	private URL finalUrl;
	/**
	 * Maps each source URL to its destination File; keys are unique, so a URL is fetched at most
	 * once per run.
	 */
	private Hashtable fileMap;
	/**
	 * Cookie header value, rebuilt by runTransfer before the first request; an empty string means
	 * no cookie is sent.
	 */
	private String cookie;
	private Date lastModified;
	private long byteOffset; //not used for now

	/**
	 * Creates a downloader for the given client.
	 */
	public NetscapeFileDownloader (DownloadClient applet) 
	{
		verbose = false;
		bufferSize = 16384;
		finalUrl = null;
		fileMap = new Hashtable();
		cookie = new String();
		lastModified = null;
		byteOffset = -1;
		appletBridge = applet;
	}

	// Enables network and file access privileges and 
	// starts the transfer.
	public void run()
	{
		try
		{
			// Both privileges must be granted before any socket or file is opened; a refusal ends
			// the thread with status 300 and state 2, and no download starts.
			PrivilegeManager.enablePrivilege("UniversalConnect");
			PrivilegeManager.enablePrivilege("UniversalFileAccess");
		}
		catch (ForbiddenTargetException e)
		{
			statusMessage = "Enable permissions error: " + e;
			if (debug) System.err.println(statusMessage);
			statusCode = 300;
			setState2(2);
			return;
		}		
		if (debug) System.err.println("Starting main loop.");
		runTransfer();
	}

	public void start()
	{
		super.start();
	}
	
	// Opens the stream depending on the connection type.
	private InputStream openStream(URL url) throws Exception
	{
		InputStream stream = null;
		
		// Exactly one branch runs, chosen by an exact, case-sensitive match on transferMethod.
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
			// getInputStream sends the request, so headers and cookie must be set before this
			// call.
			stream = con.getInputStream();
			// totalBytes is this file's size from Content-Length, or -1 when the server gives
			// none.
			if (con.getContentLength() > 0)
				totalBytes = (long)con.getContentLength();
			else
				totalBytes = -1;
			// The overall size comes from X-TotalDownloadSize only while contentLength is still
			// negative, so a value from setTotalSize or an earlier file is kept; a missing header
			// makes parseLong(null) throw NumberFormatException, which is only logged.
			if (contentLength < 0)
			{
				try
				{
					if (Long.parseLong(con.getHeaderField("X-TotalDownloadSize")) > 0)
						contentLength = Long.parseLong(con.getHeaderField("X-TotalDownloadSize"));
				}
				catch (NumberFormatException nfe)
				{
					System.err.println("X-TotalDownloadSize is not valid: " + nfe);
				}
			}
			// getLastModified returns 0 when the header is absent, which gives a Date at the
			// epoch.
			lastModified = new Date(con.getLastModified());
		}
		else if (transferMethod.equals("Sockets"))
		{
			String method = "GET ";
			String phase2 = "";
			String httpVersion = " HTTP/1.0\r\n";
			Socket sock = null;
			// Through a proxy the socket goes to the proxy host and the request line carries the
			// full URL; otherwise it goes to the origin host with only the path, query and
			// fragment. A URL with no port (-1) uses 80.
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
			oStream.write(ByteSizeFormatter.toBytes(method));
			oStream.write(ByteSizeFormatter.toBytes(phase2));
			oStream.write(ByteSizeFormatter.toBytes(httpVersion));
			writeHeaders(oStream);
			StringBuffer buffer = new StringBuffer();
			if (cookie.length() > 0)
			{
				buffer.append("Cookie: ");
				buffer.append(cookie);
				buffer.append("\r\n");
			}
			buffer.append("\r\n");
			buffer.append("\r\n");
			oStream.write(ByteSizeFormatter.toBytes(buffer.toString()));
			oStream.flush();
			if (debug) System.err.println("Request headers sent.");
			stream = sock.getInputStream();
			// Skip the response headers up to the blank line
			char[] sep = new char[4];
			sep[0] = '\r';
			sep[1] = '\n';
			sep[2] = '\r';
			sep[3] = '\n';
			// sepNum counts how many bytes of CR LF CR LF have matched in a row, and a mismatch
			// resets it. For "...\r\n\r\nBODY" the fourth match ends the loop with B still unread,
			// so the caller gets only the body.
			int sepNum = 0;
			int nextChar = (int)stream.read();
			while (nextChar != -1 && sepNum != 4)
			{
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
		}
		else if (transferMethod.equals("WinInet"))
		{
			bufferSize = 16384;
			// WinInetInputStream gets a user agent made of os.name, os.arch and os.version
			// separated by spaces, plus the cookie and winInetTimeout.
			String agent = System.getProperty("os.name") + " ";
			agent += System.getProperty("os.arch") + " ";
			agent += System.getProperty("os.version");
			stream = new WinInetInputStream(url, agent, cookie, winInetTimeout);
		}
		return stream;
	}

	protected void runTransfer()
	{
		// State codes: 1 finished, 2 send error, 3 receive error, 4 running, 5 paused, 6 stopped.
		boolean ready = false;
		// Blocks until the state is 4. With proxies on but no proxyUrl it sets state 0 and waits
		// again, so the loop exits only once a proxy is present, proxies are off, or the wait
		// returns another state.
		while (!ready && (waitForState2(4) == 4))
		{
			if (useProxies && proxyUrl == null)
			{
				if (debug) System.err.println("Proxied trasnfer but no proxy set.");
				setState2(0);
			}
			else ready = true;
		}
		// Any state other than 4 here means the wait ended without running, and nothing is
		// downloaded.
		if (getState2() == 4)
		{
			// Set system properties...
			if (useProxies && transferMethod.equals("URLConnection"))
			{
				// These are JVM-wide properties, so they route every other URLConnection in the
				// process through the proxy too.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyUrl.getHost());
				if (proxyUrl.getPort() != -1)
					System.getProperties().put("proxyPort", Integer.toString(proxyUrl.getPort()));
				else
					System.getProperties().put("proxyPort","80");
			}

			// lastStatusCode holds the number of queued URLs, and resultCode the 1-based index of
			// the current one: with three entries it goes 1, 2, 3.
			lastStatusCode = fileMap.size();
			
			//rather than resultcode keep the number of urls total
			resultCode = 0;
			cookie = buildCookieHeader2();

			// Hashtable keys come back in no fixed order, so files are not fetched in the order
			// they were added.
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
						// path is reduced to a directory. One ending in a slash is kept, one
						// containing a dot is cut after its last slash ("C:\dl\pkg.zip" becomes
						// "C:\dl\"), and one with no dot gets the file separator appended.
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
						while ((inEntry = zipIn.getNextEntry()) != null)
						{
							gotFile = true;
							String name = inEntry.getName();
							// An entry whose canonical path falls outside that directory, such as
							// "../x", is skipped without writing anything.
							if (!isInsideFolder(path, new File(path + name)))
							{
								if (debug) System.err.println("\tSkipping entry outside destination " + name);
								zipIn.closeEntry();
								continue;
							}
							if (!inEntry.isDirectory())
							{
								// Entry data is copied in bufferSize chunks. A pause (state 5)
								// blocks after a chunk until running resumes. An exception closes
								// the file and the stream, removes the partial file and ends the run.
								byte[] buf = new byte[bufferSize];
								File dest = new File(path + name);
								BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
								if (debug) System.err.println("\tWriting file " + path + name);								
								try
								{
									int br = 0;								
									while ((br = zipIn.read(buf, 0, bufferSize)) != -1)
									{
										out.write(buf, 0, br);
										if (getState2() == 5)
											waitForState2(4);
									} //while data is ready
								}
								catch (Exception e)
								{
									out.close();
									dest.delete();
									zipIn.close();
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
							// Progress advances by each entry's compressed size, not by the
							// unpacked bytes written.
							bytesSent += inEntry.getCompressedSize();
							bytesTransferred += inEntry.getCompressedSize();															
							zipIn.closeEntry();
						} // for each zip entry
						// A body that yields no entries is counted as skipped, and the only trace
						// is a debug line.
						if (!gotFile && debug) System.out.println("File number " + resultCode + " has been skipped: it is not a valid zip file");						
						zipIn.close();
						iStream.close();
					}
					else
					{
						// The destination is created or truncated, and the first chunk read,
						// before the state loop starts.
						BufferedOutputStream fileOutputStream;
						try
						{
							fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
						}
						catch (IOException ioe)
						{
							iStream.close();
							throw ioe;
						}
						byte[] data = new byte[bufferSize];
						int br = iStream.read(data);
						bytesTransferred = 0;
						if (debug) System.err.println("Receiving file number " + resultCode);
						boolean fileTransferring = true;
						// writeData is cleared before each read and set again only after it
						// succeeds; a read that throws SocketException closes both streams
						// and ends the run.
						boolean writeData = true;
						while (fileTransferring && transferring)
						{
							// On state 4 data is copied until end of stream or a state change; 6
							// stops, 5 blocks until running resumes, and 2 or 3 ends the whole
							// run.
							if (getState2() == 4)
							{
								while (br != -1 && getState2() == 4)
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
										fileOutputStream.close();
										iStream.close();
										throw se;
									}
								}
								// Only end of stream finishes this file; leaving the inner loop
								// because of a state change returns to the checks above.
								if (br == -1) fileTransferring = false;
							}
							else if (getState2() == 6)
							{
								transferring = false;
							}
							else if (getState2() == 5)
							{
								waitForState2(4);
							}
							else if (getState2() == 2)
							{
								if (debug) System.err.println("A send error occurred.");
								transferring = false;
							}
							else if (getState2() == 3)
							{
								if (debug) System.err.println("A receive error occurred.");
								transferring = false;
							}
						}
						// The streams are flushed and closed here while the state is still 4, and
						// closed in any other state.
						if (getState2() == 4)
						{
							fileOutputStream.flush();							
							fileOutputStream.close();
							iStream.close();
						}
						else
						{
							fileOutputStream.close();
							iStream.close();
						}
					}
				}
				if (debug) System.err.println("Files transfered, getting final URL");				
				// A pause after the last file holds back state 1 until running resumes.
				if (waitForState2(4) == 4)
				{
					setState2(1);
					statusMessage = "Transfer completed successfully";
				}
			}
			catch (FileNotFoundException fnf)
			{
				// Raised when a destination cannot be opened or a URL reports it is missing; this
				// gives status 302 and state 2.
				statusMessage = "File not found\n" + fnf.toString();
				statusCode = 302;
				if (debug)
				{
					System.err.println(statusMessage);
				}
				setState2(2);
			}
			catch (Exception e)
			{
				// With sendError set this is status 300 and state 2; otherwise it is status 200
				// and state 3. In both cases the exception text is appended to statusMessage.
				if (sendError)
				{
					statusMessage = "Send error\n";
					statusCode = 300;
					setState2(2);					
				}
				else
				{
					statusMessage = "Receive error\n";
					statusCode = 200;
					setState2(3);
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
	 * Sets whether downloaded .zip files are unpacked
	 * into the destination directory.
	 *
	 * @param value Whether .zip files are unpacked.
	 */
	public void setKeepAlive(boolean value)
	{
		verbose = value;
	}

	/**
	 * Sets the final url.
	 *
	 * @param errUrl The final url.
	 * @return Whether the setting could be changed.
	 */
	public boolean setErrorUrl(URL errUrl)
	{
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
	public URL getErrorUrl()
	{
		return finalUrl;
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
		// Returns false with no change while canChangeSettings is false, or when either argument
		// is null.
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
	
	/**
	 * Returns responseBody and empties it under the lock, so each body is handed out once and a
	 * second call gives "".
	 */
	public synchronized String buildRequest()
	{
		String retVal;
		retVal = responseBody;
		responseBody = "";
		return retVal;
	}

	/**
	 * A non-negative value here stops openStream from replacing contentLength with
	 * X-TotalDownloadSize.
	 */
	public synchronized void setTotalSize(long size)
	{
		contentLength = size;
	}

	/**
	 * Sets the same count of queued URLs that runTransfer records before it starts.
	 */
	public synchronized void loadErrorPage2()
	{
		lastStatusCode = fileMap.size();
	}	

	// Whether the target lies within the given folder.
	private static boolean isInsideFolder(String folder, File target) throws IOException
	{
		// Both paths are made canonical so ".." and "." are resolved first: with folder "/dl/",
		// the target "/dl/../etc/x" becomes "/etc/x" and fails the test.
		String base = new File(folder).getCanonicalPath();
		String dest = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/dlx/a" from passing as inside "/dl".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.equals(base) || dest.startsWith(prefix);
	}
}
