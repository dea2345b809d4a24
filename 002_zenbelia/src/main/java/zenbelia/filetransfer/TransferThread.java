/*
 * Downloads every URL listed in urlToFile to its mapped local File, on a background thread started
 * through run(). The TransferEngine state decides the flow: transferFiles waits for state 4 before
 * it starts, and pauses while the state is 5. It stops on 6, 2 or 3, and ends by setting 1 on
 * success or an error state with statusMessage. openStream supplies each body stream by one of
 * three methods: URLConnection, a raw HTTP/1.0 socket, or WinInetInputStream. When unzip is set,
 * .zip targets are extracted into their directory; entries that resolve outside it are skipped.
 * Progress counters (progress, bytesSent, bytesTransferred, totalSize, contentLength) are written
 * here and polled by TransferStatusWindow.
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

import zenbelia.util.StringUtil;

/**************************************************************************************
* Class TransferThread
* This is the main engine for downloading the listed URLs to local files,
* optionally unzipping them.
**************************************************************************************/
public class TransferThread extends TransferEngine implements Runnable
{
	private boolean	unzip = false;			// should the transfered files be unzipped?
	private int		bufferSize = 16384;		// size of the read buffer

	public void start()
	{
		super.start();
	}



	////////////////////
	// Method openStream
	////////////////////
	// returns the inputStream to the specified URL.
	private InputStream openStream(URL filename) throws Exception
	{
		// Returns a stream positioned at the response body and sets totalSize, and possibly
		// contentLength and lastModified, as side effects. If transferMethod matches none of the
		// three names, the result is null and the caller fails on its first read.
		InputStream	newStream = null;
		if(transferMethod.equals("URLConnection"))
		{
			// open the connection
			URLConnection conn = filename.openConnection();		
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(true);
			// writeHeaders is also used by the Sockets branch, so both methods send the same
			// standard headers; cookies are added separately afterwards.
			writeHeaders(conn);
			
			// Now set any cookies.
			if(cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
				conn.setRequestProperty("HTTP_Cookie", cookie);
			}
			if(debugOutput)
				System.err.println("Request headers set.");

			// open the input stream to the URL
			newStream = conn.getInputStream();
			// totalSize is the size of this one file and drives the per-file percentage in the
			// status window; a missing or zero Content-Length becomes -1, which the window shows
			// as "Unknown Size".
			totalSize = (conn.getContentLength() > 0 ) ? conn.getContentLength() : -1;

			// use X-TotalDownloadSize header only if the total size is not known yet
			if(contentLength < 0) {
				// contentLength is the size of the whole download. A value already set through
				// setTotalSize is kept, and the header is read only while contentLength is still
				// negative. A missing header makes Long.parseLong(null) throw
				// NumberFormatException, so it takes the same logged path as a malformed one.
				try {
					if(Long.parseLong(conn.getHeaderField("X-TotalDownloadSize")) > 0) {
						contentLength = Long.parseLong(conn.getHeaderField("X-TotalDownloadSize"));
					}
				}
				catch(NumberFormatException ne) {
					System.err.println("X-TotalDownloadSize is not valid: " + ne);
				}
			}
	
			// getLastModified returns 0 when the header is absent, so lastModified then holds the
			// epoch rather than null.
			lastModified = new Date(conn.getLastModified());		
		}
		else if(transferMethod.equals("Sockets"))
		{
			// The request line is built as commandString + requestString + versionString, e.g.
			// "GET /dir/a.bin HTTP/1.0" followed by CRLF.
			String	commandString = "GET ",
					requestString = "",
					versionString = " HTTP/1.0"+"\r\n";
			Socket sock = null;
			
			// Through a proxy the socket goes to the proxy host, default port 80, and the request
			// target is the full URL; without one it goes straight to the URL's host and sends
			// only the path and query.
			if(useProxy)
			{
				if(proxyUrl.getPort() == -1)
					sock = new Socket(proxyUrl.getHost(),
								80);
				else
					sock = new Socket(proxyUrl.getHost(),
								proxyUrl.getPort());
				requestString = filename.toString();
			}
			else if(transferMethod.equals("Sockets"))
			{
				if(filename.getPort() == -1)
					sock = new Socket(filename.getHost(),
								80);
				else
					sock = new Socket(filename.getHost(),
								filename.getPort());
				requestString = filename.getFile();
			}
			OutputStream	sockOut = sock.getOutputStream();
			if(debugOutput)
				System.err.println("Socket connection established.");

			// The bytes go straight onto the socket and are not buffered; the flush below pushes
			// the request out before the response is read.
			sockOut.write(StringUtil.toBytes(commandString));
			sockOut.write(StringUtil.toBytes(requestString));
			sockOut.write(StringUtil.toBytes(versionString));

			// write the standard headers.
			writeHeaders(sockOut);
			// Now set any cookies.

			StringBuffer buf = new StringBuffer();
			if(cookie.length() > 0) {
				buf.append("Cookie: ");
				buf.append(cookie);
				buf.append("\r\n");
			}
			
			// Add proper padding to end Header section
			buf.append("\r\n");
			buf.append("\r\n");
			
			sockOut.write(StringUtil.toBytes(buf.toString()));
			sockOut.flush();
			if(debugOutput)
				System.err.println("Request headers sent.");

			// open the input stream to the URL
			newStream = sock.getInputStream();

			// we need to first strip off the header of the data...
			char headerSeq[] = {(char)0x0D,(char)0x0A,(char)0x0D,(char)0x0A};
			// HTTP/1.0 responses put the status line and headers ahead of the body, so this loop
			// consumes bytes up to and including the first CR LF CR LF; lastReallyMatched counts
			// how many terminator bytes have matched so far. If the stream ends first, the caller
			// receives an already-exhausted stream.
			int	curChar = newStream.read();
			int	lastReallyMatched = 0;
			while(curChar != -1 && lastReallyMatched != 4)
			{
				if((char)curChar == headerSeq[lastReallyMatched])
					lastReallyMatched++;
				else
				{
					if(lastReallyMatched > 0 && (char)curChar == headerSeq[0])
						lastReallyMatched = 1;
					else
						lastReallyMatched = 0;
				}
				if(lastReallyMatched != 4)
					curChar = newStream.read();
			}
		}//end Sockets
		else if(transferMethod.equals("WinInet"))
		{
			// The WinInet branch builds a user-agent from the os.name, os.arch and os.version
			// properties joined by spaces, and passes the cookie and winInetTimeout to
			// WinInetInputStream.
			bufferSize = 16*1024;
			
			String	userAgent = System.getProperty("os.name") + " ";
			userAgent += System.getProperty("os.arch") + " ";
			userAgent += System.getProperty("os.version");
			newStream = new WinInetInputStream(filename, userAgent, cookie, winInetTimeout);
		}
		return(newStream);
	}



	//////////////////////
	// Constructor for TransferThread
	//////////////////////
	public TransferThread(DownloadClient c)
	{
		// cookie starts as an empty string rather than null, so the cookie.length() checks in
		// openStream are valid even before buildCookieHeader replaces it.
		super();
		appletHost = c;
		cookie = new String();
		lastModified = null;
		totalSizeHint = -1;
	}


	///////////////////
	// Method transferFiles()
	///////////////////
	protected void transferFiles()
	{
		// first listen for some information
		boolean stateValidated = false;
		// Blocks until the engine enters state 4. A proxied transfer with no proxyUrl is sent back
		// to state 0, and the loop waits again for another start.
		while(!stateValidated && waitForState(4) == 4)
		{
			if(useProxy && proxyUrl == null)
			{
				// a proxy is required but none is known, so go back to idle
				// and wait again.
				if(debugOutput)
					System.err.println("Proxied trasnfer but no proxy set.");
				setState(0);
			}
			else
				stateValidated = true;
		}// end while

		// make sure there is no change of state
		if(getState() != 4)
			return;

		// we can start downloading.
		if(useProxy)
		{
			// Only the URLConnection method reads these JVM-wide proxy properties; the Sockets
			// method connects to proxyUrl itself, and WinInet ignores them.
			if(transferMethod.equals("URLConnection"))
			{
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyUrl.getHost());
				if(proxyUrl.getPort() != -1)
					System.getProperties().put("proxyPort", Integer.toString(proxyUrl.getPort()));
				else
					System.getProperties().put("proxyPort", "80");
			}
		}
		// errorCode is set to the number of listed files here; the status window shows it as the N
		// in "File n of N" and hides the overall line when it is 1.
		errorCode = urlToFile.size();
		progress = 0;
		cookie = buildCookieHeader();
		// Hashtable enumeration order is unspecified, so files are not fetched in the order
		// addFile received them.
		Enumeration	urls 		= urlToFile.keys();
		boolean		keepGoing = true;
		boolean		sending	= false;		// never set, so failures are reported as receive errors
		URL			curURL;
		File		curFile;
		try
		{
			while(keepGoing && urls.hasMoreElements())
			{
				// get the current URL
				curURL = (URL)urls.nextElement();
				curFile = (File)urlToFile.get(curURL);
				currentUrl = curURL;
				// progress is raised before the transfer starts, so it is 1-based; the status
				// window treats any change in it as the start of a new file.
				progress++;
				sourceName = curFile.getName();

				// establish connection and initialize transfer...
				InputStream	in = openStream(curURL);

				if(debugOutput)
					System.err.println("Connection established.");

				// unzip .zip files into the directory of the target file if requested
				if(unzip && (curFile.getName().toLowerCase().endsWith(".zip")))
				{
					// An entry's data is read in 16 KB chunks until zipin.read returns -1.
					int bytesInEntry;	// -1 marks the end of this entry
					ZipInputStream  zipin;
					ZipEntry	curEntry;
					// bytesSent is reset per file, but bytesTransferred keeps growing across all
					// files for the overall figure.
					bytesSent = 0;

					if(debugOutput)
						System.err.println("Receiving and unzipping file number " + progress);

					// work out the directory the entries are extracted into
					String curDirName = curFile.getAbsolutePath();
					// The extraction directory is the target's parent path with its trailing
					// separator kept. For example, "/home/u/pkg.zip" gives "/home/u/", and
					// "C:\dl\pkg.zip" gives "C:\dl\". The "/" separator is preferred whenever the
					// path contains one.
					if(!curDirName.endsWith("\\") && !curDirName.endsWith("/"))
					{
						if(curDirName.indexOf(".") != -1)
						{
							// we have a file, so strip it off and keep the directory name
							int lastSlashIndex = -1;
							if(curDirName.indexOf("/") != -1)
								lastSlashIndex = curDirName.lastIndexOf("/");
							else
								lastSlashIndex = curDirName.lastIndexOf("\\");
							curDirName = curDirName.substring(0, lastSlashIndex + 1);
						}
						else
							curDirName += System.getProperty("file.separator");
					}
					
					boolean	found = false;			// we will look for at least once zip entity, or this is not a real zip file.

					// read all the zip entries
					zipin = new ZipInputStream(in);
					while(keepGoing && (curEntry=zipin.getNextEntry())!=null)
					{
						found = true;
						String	FileName = curEntry.getName();		// filename is NOT path/filename!!

						// entries may only be extracted below the target directory
						if(!isInsideDirectory(new File(curDirName), new File(curDirName + FileName)))
						{
							if(debugOutput)
								System.err.println("\tSkipping entry outside target directory: " + FileName);
							// closeEntry discards the rest of the rejected entry's data so that
							// getNextEntry can move on to the next one.
							zipin.closeEntry();
							continue;
						}

						if(!curEntry.isDirectory())
						{
							byte[]	buffer = new byte[16*1024];

							// The entry's parent directories must already exist, normally from an
							// earlier directory entry. Otherwise FileOutputStream throws
							// FileNotFoundException, which aborts the whole transfer at the catch
							// below.
							File curEntryFile = new File(curDirName + FileName);

							// buffer the entry and write it out to disk
							BufferedOutputStream bufOutFile=new BufferedOutputStream(new FileOutputStream(curEntryFile));
							if(debugOutput)
								System.err.println("\tWriting file " + curDirName + FileName);

							// copy contents out to disk.
							try
							{
								while((bytesInEntry = zipin.read(buffer, 0, buffer.length))!= -1)
								{
									bufOutFile.write(buffer, 0, bytesInEntry);

									// A pause is checked after each chunk; the copy blocks here
									// until the state returns to 4.
									if(getState() == 5)
									{
										waitForState(4);
									}
									if(getState() != 4)
									{
										keepGoing = false;
										break;
									}
								}
							}//try
							catch(Exception eggs)
							{
								bufOutFile.close();
								curEntryFile.delete();
								throw eggs;
							}//catch
							
							// The output is flushed and closed once the copy loop above has
							// finished.
							bufOutFile.flush();
							bufOutFile.close();

						}
						else
						{
							if(debugOutput)
								System.err.println("\tCreating directory " + curDirName + FileName);
							File dirName = new File(curDirName + FileName);
							// mkdirs creates any missing parents as well, so nested directory
							// entries work in any order.
							dirName.mkdirs();
						}

						// keep track of the bytes we transfered.
						bytesTransferred += curEntry.getCompressedSize();
						// Progress for zipped files advances by each entry's compressed size,
						// which roughly matches the bytes that came over the network, rather than
						// by the extracted size.
						bytesSent += curEntry.getCompressedSize();
						zipin.closeEntry();
					}

					if(found == false && debugOutput)
					{
						System.out.println("File number " + progress + " has been skipped: it is not a valid zip file");
					}

					// Closing zipin also closes the underlying stream; continue then skips the
					// plain-copy path below.
					zipin.close();
					in.close();
					continue;		// while
				}// if we are unziping the files

				//*****************************************************
				// download the files, no unzip
				//*****************************************************
				int	r=0;
				// The target is created or truncated before any data arrives. The first read
				// happens before the loop, so the loop writes the previous chunk and then reads
				// the next one.
				BufferedOutputStream bufOutFile=new BufferedOutputStream(new FileOutputStream(curFile));
				try
				{
				byte[] buf = new byte[bufferSize];
				r = in.read(buf);
				bytesSent = 0;

				if(debugOutput)
					System.err.println("Receiving file number " + progress);

				boolean receiving = true;		// when true we are receiving data
				boolean readSucceeded = true;	// when true buf holds data still to be written
				// The outer loop reacts to state changes that interrupt the inner copy: 6, 2 or 3
				// stop all further files, and 5 blocks until 4.
				while(receiving && keepGoing)
				{
					if(getState() == 4)
					{
						while(r!= -1 && getState() == 4)
						{
							if(readSucceeded == true)
							{
								bufOutFile.write(buf,0,r);		// write them to the output
								bytesSent += r;
								bytesTransferred += r;
							}
							// readSucceeded is cleared before each read. A SocketException
							// ends the transfer as a receive error.
							readSucceeded = false;
							// a failed read is passed on to the receive error handling
							try
							{
								r = in.read(buf);
								// was successfull
								readSucceeded = true;
							}catch(SocketException se)	{ throw se; }
						}
						// Only end-of-stream finishes this file; leaving the inner loop because of
						// a state change keeps receiving true, so the outer loop checks the state
						// again.
						if(r == -1)
						{
							receiving = false;
						}
					}
					else if(getState() == 6)
					{
						// State 6 stops this file and the URL loop, and the method then waits in
						// waitForState(4) below.
						keepGoing = false;
					}
					else if(getState() == 5)
					{
						waitForState(4);
					}
					else if(getState() == 2)
					{
						if(debugOutput)
							System.err.println("A send error occurred.");
						keepGoing = false;
					}
					else if(getState() == 3)
					{
						if(debugOutput)
							System.err.println("A receive error occurred.");
						keepGoing = false;
					}
				}
				bufOutFile.flush();
				}
				finally
				{
					bufOutFile.close();
					in.close();
				}
			}
			// wait until this thread has been resumed
			// so that we do not finish with an io exception
			if(debugOutput)
				System.err.println("Files transfered, getting final URL");

			// State 1, set only here, is the success state; the status window then redirects to
			// getFinalUrl.
			if (waitForState(4) == 4)
			{
				setState(1);
				statusMessage = "Transfer completed successfully";
			}
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException can come from opening the local target or from a URLConnection
			// that reports the remote resource missing; both end in state 2.
			statusMessage	=	"File not found\n"+ e.toString();
			responseCode = 302;
			if(debugOutput)
			{
				System.err.println(statusMessage);
			}
			setState(2);
		}
		catch(Exception e)
		{
			if(sending)
			{
				statusMessage	= "Send error\n";
				responseCode	= 300;
				setState(2);
			}
			else
			{
				// An IOException from isInsideDirectory or from any read, write or open ends up
				// here and stops the remaining files.
				statusMessage	= "Receive error\n";
				responseCode	= 200;
				setState(3);
			}
			statusMessage += e.toString();
			e.printStackTrace();
			if(debugOutput)
			{
				System.err.println(statusMessage);
			}
		}
	}


	//////////////////////////
	// Method isInsideDirectory
	//////////////////////////
	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		// Both paths are canonicalised, so ".." and symbolic links are resolved before comparing;
		// this can throw IOException. For example, base "/tmp/out" and an entry "../x" resolve to
		// "/tmp/x", which is rejected.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if(targetPath.equals(basePath))
			return true;
		// The separator is appended so that a sibling such as "/tmp/outer" does not pass as being
		// inside "/tmp/out" by simple prefix matching.
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}


	//////////////////////////
	// Method getProtocolName
	//////////////////////////
	public synchronized String getProtocolName()
	{
		// Returns pageContent and resets it to an empty string, so each value is handed out once.
		String	retVal = pageContent;
		pageContent = "";
		return(retVal);
	}


	//////////////////////////
	// Method addFile
	/// returns: whether filelist could be modified
	//////////////////////////
	public boolean addFile(URL from, File to, boolean overwrite)
	{
		// Changes are refused when canModify() is false. For a URL that is already listed,
		// overwrite=true replaces its target file and overwrite=false leaves the existing mapping
		// in place.
		if(!canModify())
			return false;
		// no file or url to transfer to
		if(from == null || to == null)
		{
			if(debugOutput)
				System.err.println("Location and filename can not be null.");
			return false;
		}

		// check if location is taken already and if so, if it should be overwritten
		if(!overwrite && urlToFile.containsKey(from))
		{
			if(debugOutput)
				System.err.println("URL \"" + from + "\"was already listed.");
			return false;
		}
		// store new location to filename
		else
		{
			// Hashtable.put replaces any previous File for the same URL key.
			urlToFile.put(from, to);
			if(debugOutput)
				System.err.println("URL \"" + from + "\" will be saved to \"" + to + "\"");
			return true;
		}
	}

	////////////////////////////
	// Method setUnzip
	//	set if the transferer should unzip the downloaded files
	////////////////////////////
	public void setUnzip(boolean newUnzip)
	{
		// Only targets whose names end in ".zip", in any case, are extracted; other files are
		// always copied as is.
		unzip = newUnzip;
	}

	/////////////////////////
	// Method setFinalUrl
	//		set the URL to which the browser will finally be redirected (in case of success)
	/////////////////////////
	private URL finalUrl = null;
	/**
	 * Like addFile, this is refused once canModify() is false. A null location is accepted, but
	 * the status window dereferences the final URL on success.
	 */
	public boolean setFinalUrl(URL newLocation)
	{
		if(!canModify())
			return false;

		finalUrl = newLocation;
		if(debugOutput)
			System.err.println("Final URL is now \"" + finalUrl + "\".");
		return true;
	}

	/////////////////
	// getFinalUrl
	/////////////////
	public URL getFinalUrl()
	{
		return finalUrl;
	}

	//////////////////
	// Member urlToFile
	//////////////////
	private Hashtable urlToFile = new Hashtable();


	/////////////////
	// Member cookie
	/////////////////
	private String cookie;


	/////////////////
	// Member lastModified
	/////////////////
	private Date lastModified;


	private long totalSizeHint;


	//////////////////////
	// incoming setTotalSize
	//////////////////////
	synchronized public void setTotalSize(long size)
	{
		// Setting this before the transfer makes openStream ignore the X-TotalDownloadSize header,
		// because it only fills contentLength while it is negative.
		contentLength = size;	// store the whole download size
	}


	///////////////////
	// incoming updateFileCount
	///////////////////
	synchronized public void updateFileCount()
	{
		// Recomputes the file count from urlToFile, so that files added after transferFiles has
		// set errorCode still appear in "File n of N".
		errorCode = urlToFile.size();
	}


	//////////////////
	// run, as per Runnable
	//////////////////
	public void run()
	{
		try
		{
			// Class.forName throws on VMs without the com.ms.security classes; catching Throwable
			// means the permission asserts are simply skipped there and the transfer still runs.
			Class.forName("com.ms.security.PolicyEngine");
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch(Throwable se)
		{
		}

		if(debugOutput)
			System.err.println("Starting main loop.");
		// transferFiles blocks until the engine reaches state 4, so this thread may wait here
		// before any network activity begins.
		transferFiles();
	}

}//end class TransferThread
