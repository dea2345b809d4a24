package zenbelia.filetransfer;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zenbelia.util.ByteSizeFormat;
import zenbelia.util.MimeTypes;
import zenbelia.util.Twofish;
import zenbelia.util.WildcardFilter;

public class FileUploader extends TransferEngine implements Runnable
{

	/**
	 * <p>Creates a new <code>FileUploader</code> object.</p>
	 *
	 * @param client The upload client that owns this uploader.
	 */
	public
	FileUploader(
		UploadClient client
	)
	{
		appletBridge = client;
	}

	/**
	 * <p>Adds a new form element for inclusion in the upload.</p>
	 *
	 * <p>One value will be added to the current value list for
	 * elementName.</p>
	 *
	 * @return <code>true</code> if the element has been added with no errors,
	 *         otherwise <code>false</code>.
	 *
	 * @param elementName The name of the form element.
	 *
	 * @param elementValue The value of the form element.
	 *
	 * @param clearBeforeAdd <code>true</code> to clear any existing value(s),
	 *                       <code>false</code> to add to the list.
	 */
	public
	boolean
	addFormElement(
		String elementName,
		String elementValue,
		boolean clearBeforeAdd
	)
	{
		if (!canChangeSettings())
			return false;

		if ((elementName != null) && (elementValue != null))
		{
			if (clearBeforeAdd ||
			    !formElements.containsKey(elementName))
			{
				formElements.put(elementName, new Vector());
			}

			((Vector)formElements.get(elementName)).addElement(elementValue);

			if (debug)
			{
				if (clearBeforeAdd)
				{
					System.err.println("All previous values for \"" + elementName + "\" were removed.");
				}

				System.err.println("\"" + elementValue + "\" added to form element \"" +
				                   elementName + "\".");
			}

			return true;
		}

		if (debug)
		{
			System.err.println("Neither element or value can be null.");
		}

		return false;
	}

	/**
	 * <p>Adds files using a wildcard pattern in the last part of the path,
	 * searching the directory before it and all of its subdirectories.  If the
	 * path is a directory, all files in it and its subdirectories are added.</p>
	 *
	 * @return <code>true</code> if the files were added, otherwise
	 *         <code>false</code>.
	 *
	 * @param file A <code>File</code> representing the pattern or directory.
	 *
	 */
	public
	boolean
	addFile(
		File file
	)
	{
		try
		{
			try
			{
				Class.forName("com.ms.security.PolicyEngine");
				PolicyEngine.assertPermission(PermissionID.FILEIO);
				PolicyEngine.assertPermission(PermissionID.NETIO);
			}
			catch (Throwable t)
			{
			}

			String name = file.toString();
			String baseDir, wildcard;
			File baseDirFile;

			//find wildcards
			int asteriskPos = name.indexOf('*');
			int questionPos = name.indexOf('?');

			//find the last separator in the name
			int lastBackslash = name.lastIndexOf(File.separatorChar);

			if (file.isDirectory() == false)
			{
				//a wildcard must appear after the last separator
				if ((asteriskPos < lastBackslash) &&
				    (questionPos < lastBackslash))
				{
					return false;
				}
				if (lastBackslash < 0)
					return false;
				//take out the directory part.
				baseDir = name.substring(0, lastBackslash);
				wildcard = name.substring(lastBackslash + 1);
				baseDirFile = new File(baseDir);
				if (baseDirFile.isDirectory() == false)
					return false;
			}
			else
			{
				baseDir = file.toString();
				baseDirFile = new File(baseDir);
				wildcard = null;
			}
			//relative names are built from this directory
			baseDirectory = baseDir;

			//now list the directory, and add files that match the wildcard.
			return addFilesFromDirectory(baseDirFile, wildcard);
		}
		catch (NullPointerException npe)
		{
			return false;
		}
	}

	/**
	 * <p>Adds a file to the list of files to upload.  If directory wildcard
	 * mode is enabled, the file name is handled by
	 * {@link #addDirectoryWildcardFiles(File)}; if wildcard mode is enabled,
	 * it is handled by {@link #addFile(File)}.  Otherwise the file must exist
	 * and be readable.</p>
	 *
	 * @param filename The file to add to the upload list.
	 *
	 * @return <code>true</code> if the file was added, otherwise
	 *         <code>false</code>.
	 */
	public
	boolean
	addWildcardFiles(
		File filename
	)
	{
		if (!canChangeSettings())
			return false;

		try
		{
			Class.forName("com.ms.security.PolicyEngine");
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch (Throwable t)
		{
		}
		if (filename == null)
		{
			if (debug)
				System.err.println("Filename can not be null.");
			return false;
		}

		if (directoryWildcardMode)
			return addDirectoryWildcardFiles(filename);

		else if (wildcardMode)
			return addFile(filename);

		else
		{
			if (!filename.isFile())
			{
				if (debug)
					System.err.println("The file is not a file.");
				return false;
			}

			if (!filename.canRead())
			{
				if (debug)
					System.err.println("The file can not be read.");
				return false;
			}

			String path = filename.getAbsolutePath();

			if (path == null)
			{
				if (debug)
				{
					System.err.println("Unable to get the canonical path of \"" + filename + "\".");
				}
				return false;
			}

			if (files.containsKey(path))
			{
				if (debug)
					System.err.println("The file " + filename + " was already in the list.");
				return false;
			}

			if (secondaryListMode)
			{
				secondaryFiles.put(path, "\\file");
			}
			else
			{
				files.put(path, "\\file");
			}
			if (debug)
				System.err.println("The file " + filename + " was successfully added to the list.");
			return true;
		}
	}

	/**
	 * <p>Adds the files of a directory, or the files matching a wildcard
	 * pattern in the last part of the path, to the list of files to upload.
	 * Subdirectories are not searched.</p>
	 *
	 * @return <code>true</code> if the files were added, otherwise
	 *         <code>false</code>.
	 *
	 * @param directory A <code>File</code> representing the directory or
	 *                  pattern.
	 */
	public
	boolean
	addDirectoryWildcardFiles(
		File directory
	)
	{
		try
		{
			try
			{
				Class.forName("com.ms.security.PolicyEngine");
				PolicyEngine.assertPermission(PermissionID.FILEIO);
				PolicyEngine.assertPermission(PermissionID.NETIO);
			}
			catch (Throwable t)
			{
			}
			String name = directory.toString();
			String baseDir, wildcard;
			File baseDirFile;

			//find wildcards
			int asteriskPos = name.indexOf('*');
			int questionPos = name.indexOf('?');

			//find the last separator in the name
			int lastBackslash = name.lastIndexOf(File.separatorChar);

			if (directory.isDirectory() == false)
			{
				//a name that is not a directory must contain a wildcard
				if ((asteriskPos < 0) && (questionPos < 0))
					return false;

				//take out the directory part.
				baseDir = name.substring(0, lastBackslash);
				wildcard = name.substring(lastBackslash + 1);
				baseDirFile = new File(baseDir);
				if (baseDirFile.isDirectory() == false)
					return false;
			}
			else
			{
				baseDir = directory.toString();
				baseDirFile = new File(baseDir);
				wildcard = "*";
			}

			WildcardFilter filter = new WildcardFilter(wildcard, true);
			String[] filteredFiles = baseDirFile.list(filter);
			for (int x = 0; x < filteredFiles.length; x++)
			{
				File tmp = new File(baseDirFile, filteredFiles[x]);
				if (tmp.isFile())
				{
					if (files.containsKey(tmp.toString()))
					{
						if (debug)
							System.err.println("The file " + tmp + " was already in the list.");
					}
					else
					{
						String path = tmp.toString();
						if (secondaryListMode)
						{
							secondaryFiles.put(tmp.toString(), "\\dir");
						}
						else
						{
							files.put(tmp.toString(), "\\dir");
						}
					}
				}
			}
		}
		catch (NullPointerException npe)
		{
			return false;
		}
		return true;
	}

	/**
	 * <p>Adds the files of a directory that match the wildcard, or all files if
	 * the wildcard is <code>null</code>, under their path relative to the base
	 * directory, then searches the subdirectories the same way.</p>
	 */
	private
	boolean
	addFilesFromDirectory(
		File directory,
		String wildcard
	)
	{
		try
		{
			try
			{
				Class.forName("com.ms.security.PolicyEngine");
				PolicyEngine.assertPermission(PermissionID.FILEIO);
				PolicyEngine.assertPermission(PermissionID.NETIO);
			}
			catch (Throwable t)
			{
			}
			String[] entries = directory.list();
			if (wildcard != null)
			{
				String[] matches = directory.list(new WildcardFilter(wildcard, true));
				for (int x = 0; x < matches.length; x++)
				{
					File tmp = new File(directory, matches[x]);
					if (files.containsKey(tmp.toString()))
					{
						if (debug)
							System.err.println("The file " + directory + " was already in the list.");
					}
					else
					{
						String path = tmp.toString();
						if (secondaryListMode)
						{
							secondaryFiles.put(path, path.substring(baseDirectory.length() + 1));
						}
						else
						{
							files.put(path, path.substring(baseDirectory.length() + 1));
						}
					}
				}
			}
			else
			{
				for (int x = 0; x < entries.length; x++)
				{
					File tmp = new File(directory, entries[x]);
					if (tmp.isFile())
					{
						if (files.containsKey(tmp.toString()))
						{
							if (debug)
								System.err.println("The file " + directory + " was already in the list.");
						}
						else
						{
							String path = tmp.toString();
							if (secondaryListMode)
							{
								secondaryFiles.put(path, path.substring(baseDirectory.length() + 1));
							}
							else
							{
								files.put(path, path.substring(baseDirectory.length() + 1));
							}
						}
					}
				}
			}
			for (int x = 0; x < entries.length; x++)
			{
				if (new File(directory, entries[x]).isDirectory())
					addFilesFromDirectory(new File(directory, entries[x]), wildcard);
			}
			return true;
		}
		catch (NullPointerException npe)
		{
			return false;
		}
	}

	/**
	 * <p>Sets whether the temporary SAJFilesTemp.zip file in the user's home
	 * directory is deleted after the transfer.</p>
	 *
	 */
	public
	void
	setVerbose(
		boolean mode
	)
	{
		verbose = mode;
	}

	/**
	 * <p>If enabled, uploads larger than 16 MB are sent over sockets unless
	 * WinInet is in use.</p>
	 *
	 */
	public
	void
	setAllowSocketFallback(
		boolean mode
	)
	{
		allowSocketFallback = mode;
	}

	/**
	 * <p>Sets the minimum number of files required for the upload.</p>
	 *
	 * @param min The minimum number of files that must be in the upload list.
	 *
	 * @return <code>true</code> if the minimum number of files was set,
	 *		otherwise <code>false</code>.
	 */
	public
	boolean
	setMinFileCount(
		int min
	)
	{
		if (!canChangeSettings())
			return false;
		if (min >= -1)
		{
			minFileCount = min;
			if (debug)
				System.err.println("Minimum number of files is now " + minFileCount + ".");
			return true;
		}
		if (debug)
			System.err.println("Minimum number of files size must be -1 to disable, or greater than or equal to 0.");
		return false;
	}

	/**
	 * <p>Sets the maximum number of files allowed in the upload.</p>
	 *
	 * @param max The maximum number of files that may be in the upload list.
	 *
	 * @return <code>true</code> if the maximum number of files was set,
	 *		otherwise <code>false</code>.
	 */
	public
	boolean
	setMaxFileCount(
		int max
	)
	{
		if (!canChangeSettings())
			return false;
		if (max >= -1)
		{
			maxFileCount = max;
			if (debug)
				System.err.println("Maximum number of files is now " + maxFileCount + ".");
			return true;
		}
		if (debug)
			System.err.println("Maximum number of files size must be -1 to disable, or greater than or equal to 0.");
		return false;
	}

	/**
	 * <p>Sets the number of bytes that will be allowed to be uploaded for each
	 * file in the file list.</p>
	 *
	 * @param max The max number of bytes for each individual file in the list.
	 *
	 * @return <code>true</code> if the maximum size was set, otherwise
	 *         <code>false</code>.
	 */
	public
	boolean
	setMaxFileSize(
		long max
	)
	{
		if (!canChangeSettings())
			return false;
		if (max >= -1)
		{
			maxFileSize = max;
			if (debug)
				System.err.println("Maximum file size is now " + maxFileSize + ".");
			return true;
		}
		if (debug)
			System.err.println("Maximum file size must be -1 to disable, or greater than or equal to 0.");
		return false;
	}

	/**
	 * <p>Sets the number of bytes that will be allowed to be uploaded for the
	 * entire request.</p>
	 *
	 * @param max The number of bytes in the entire request.
	 *
	 * @return true if the max size was set, otherwise false.
	 */
	public
	boolean
	setMaxTransferSize(
		long max
	)
	{
		if (!canChangeSettings())
			return false;
		if (max >= -1)
		{
			maxTransferSize = max;
			if (debug)
				System.err.println("Maximum transfer size is now " + maxTransferSize + ".");
			return true;
		}
		if (debug)
			System.err.println("Maximum transfer size must be -1 to disable, or greater than or equal to 0.");
		return false;
	}

	/**
	 * <p>Sets the compression method used by {@link #createZipFile()}.</p>
	 *
	 * @param compressionMethod ZipOutputStream's DEFLATED or STORED constant
	 */
	public
	void
	setCompressionMethod(
		int compressionMethod
	)
	{
		this.compressionMethod = compressionMethod;
	}

	/**
	 * <p>Returns the compression method used by {@link #createZipFile()}.</p>
	 *
	 * @return ZipOutputStream's DEFLATED or STORED constant
	 */
	public
	int
	getCompressionMethod()
	{
		return compressionMethod;
	}

	/**
	 * <p>Sets wildcard mode. If set to <code>true</code>, {@link
	 * #addWildcardFiles(File)} hands the file name to {@link #addFile(File)},
	 * which treats it as a wildcard pattern.</p>
	 *
	 * @param wildcardMode If <code>true</code>, wildcard mode will be enabled.
	 */
	public
	void
	setWildcardMode(
		boolean wildcardMode
	)
	{
		this.wildcardMode = wildcardMode;
	}

	/**
	 * <p>Sets directory wildcard mode. If set to <code>true</code>, {@link
	 * #addWildcardFiles(File)} hands the file name to {@link
	 * #addDirectoryWildcardFiles(File)}.</p>
	 *
	 * @param directoryWildcardMode If <code>true</code>, directory wildcard mode will be enabled.
	 */
	public
	void
	setDirectoryWildcardMode(
		boolean directoryWildcardMode
	)
	{
		this.directoryWildcardMode = directoryWildcardMode;
	}

	/**
	 * <p>Sets the maximum buffer size.</p>
	 *
	 * <p>The default is 1,024 bytes.</p>
	 *
	 * @param size The buffer size, in bytes.
	 *
	 * @return <code>true</code> if the new buffer size was set, otherwise
	 *         <code>false</code>.
	 */
	public
	boolean
	setBufferSize(
		int size
	)
	{
		if (!canChangeSettings())
		{
			return false;
		}

		if ((size >= MIN_BUFFER_SIZE) && (size <= MAX_BUFFER_SIZE))
		{
			bufferSize = size;

			if (debug)
			{
				System.err.println("Buffer size is now " + bufferSize + ".");
			}

			return true;
		}
		else
		{
			if (debug)
			{
				System.err.println("Buffer size is not within the 1k to 1MB limit.");
			}

			return false;
		}
	}

	/**
	* <p>Sets the destination URL of the upload request.</p>
	*
	* @param destination The URL of the server to receive the upload request.
	*
	* @return <code>true</code> if the URL was set successfully, otherwise
	* <code>false</code>.
	*/
	public
	boolean
	setPostUrl(
		URL destination
	)
	{
		if (!canChangeSettings())
		{
			return false;
		}

		if (destination != null)
		{
			postUrl = destination;

			if (debug)
			{
				System.err.println("Post URL is now \"" + postUrl + "\".");
			}

			return true;
		}
		else
		{
			if (debug)
			{
				System.err.println("Post URL can not be null.");
			}

			return false;
		}
	}

	/**
	* <p>Returns the destination URL of the upload request.</p>
	*
	* @return Returns the URL of the server that will receive the request.
	*/
	public
	URL
	getPostUrl()
	{
		return postUrl;
	}

	/**
	 * <p>Retrieves the names of the files in the secondary file list.</p>
	 *
	 * @return a string array containing the names of the secondary files.
	 */
	public
	String[]
	getSecondaryFileNames()
	{
		String[] nameList = new String[secondaryFiles.size()];
		Enumeration e = secondaryFiles.keys();

		for (int x = 0; x < nameList.length; x++)
			nameList[x] = (String)e.nextElement();
		return nameList;
	}

	/**
	 * <p>Retrieves the total number of chosen files in the
	 * secondary file list.</p>
	 *
	 * @return the total number of chosen files
	 */
	public
	int
	getSecondaryFileCount()
	{
		return secondaryFiles.size();
	}

	/**
	 * <p>Retrieves the total length of files in the secondary
	 * file list (in bytes)</p>
	 *
	 * @return the total length of the chosen files
	 */
	public
	long
	getSecondaryFilesLength()
	{
		try
		{
			try
			{
				Class.forName("com.ms.security.PolicyEngine");
				PolicyEngine.assertPermission(PermissionID.FILEIO);
				PolicyEngine.assertPermission(PermissionID.NETIO);
			}
			catch (Throwable t)
			{
			}
			String[] nameList = new String[secondaryFiles.size()];
			Enumeration e = secondaryFiles.keys();
			File tempFile;
			long total = 0;

			for (int x = 0; x < nameList.length; x++)
			{
				tempFile = new File((String)e.nextElement());
				total += tempFile.length();
			}
			return total;
		}
		catch (NullPointerException npe)
		{
			return 0;
		}
	}

	/**
	 * <p>Sets secondary list mode, in which added files go to a second list
	 * instead of the upload list.  Enabling it starts a new, empty second
	 * list.</p>
	 *
	 */
	public
	void
	setSecondaryMode(
		boolean mode
	)
	{
		if (mode)
		{
			secondaryFiles = new Hashtable();
		}
		secondaryListMode = mode;
	}

	/**
	 * <p>Creates a zip file from the files in the chosen list and replaces
	 * the file list with the zip file.
	 * <br><br>
	 * WARNING: This method clears the file list.</p>
	 *
	 */
	public
	void
	createZipFile()
	{
		try
		{
			Class.forName("com.ms.security.PolicyEngine");
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch (Throwable t)
		{
		}
		FileOutputStream fileStream = null;
		FileInputStream fileChecksum = null;
		FileInputStream ins = null;
		try
		{
			File curFile, zipFile;
			ZipOutputStream zipStream;
			if (debug)
				System.err.println("Creating " + System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip");
			zipFile = new File(System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip");
			if (debug)
				System.err.println("File " + System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip" + " created.");
			fileStream = new FileOutputStream(zipFile);
			zipStream = new ZipOutputStream(fileStream);
			zipStream.setMethod(getCompressionMethod());
			Enumeration e = files.keys();
			resultCode = 0;
			int readBytes;
			Hashtable fileNamesUsed = new Hashtable();
			Hashtable dirList = new Hashtable();
			Hashtable dirNamesUsed = new Hashtable();
			String dir = null;
			while (e.hasMoreElements())
			{
				curFile = new File((String)e.nextElement());
				byte[] buffer = new byte[1024];
				CRC32 crc32 = new CRC32();
				fileChecksum = new FileInputStream(curFile);

				while ((readBytes = fileChecksum.read(buffer)) > -1)
				{
					crc32.update(buffer, 0, readBytes);
				}

				fileChecksum.close();
				String curDirInTree = (String)files.get(curFile.getPath());

				if (!curDirInTree.equals("\\file"))
				{
					String dir2 = System.getProperty("file.separator");
					String pathName = curFile.getAbsolutePath();
					String attributedPath;
					String addedDir;
					if (curDirInTree.equals("\\dir"))
					{
						attributedPath = pathName.substring(0, pathName.lastIndexOf(dir2));
					}
					else
					{
						attributedPath = pathName.substring(0, pathName.indexOf(curDirInTree) - 1);
					}
					addedDir = attributedPath.substring(attributedPath.lastIndexOf(dir2) + 1);
					// directories with the same name get a numbered suffix
					if (dirList.containsKey(attributedPath))
					{
						dir = (String)dirList.get(attributedPath) + dir2 + curDirInTree;
					}
					else
					{
						if (!dirList.contains(addedDir))
						{
							dirList.put(attributedPath, addedDir);
							dirNamesUsed.put(addedDir, new Integer(1));
						}
						else
						{
							Integer x = (Integer)dirNamesUsed.get(addedDir);
							dirNamesUsed.put(addedDir, new Integer(x.intValue() + 1));
							dirList.put(attributedPath, addedDir + "_(" + x + ")");
						}
					}
					if (curDirInTree.equals("\\dir"))
					{
						dir = dirList.get(attributedPath) + dir2 + curFile.getName();
					}
					else
					{
						dir = dirList.get(attributedPath) + dir2 + curDirInTree;
					}
				}
				else
				{
					// files with the same name get a numbered suffix
					dir = curFile.getName();
					if (!fileNamesUsed.containsKey(curFile.getName()))
					{
						fileNamesUsed.put(dir, new Integer(1));
					}
					else
					{
						Integer x = (Integer)fileNamesUsed.get(curFile.getName());
						dir = dir + "_(" + x + ")";
						fileNamesUsed.put(curFile.getName(), new Integer(x.intValue() + 1));
					}
				}

				//the entry name carries the directory part built above

				ZipEntry addedFile;
				if (!System.getProperty("os.name").toLowerCase().startsWith("win") &&
				    this.convertFileNames)
					addedFile = new ZipEntry(sanitizeFileName(dir));
				else
					addedFile = new ZipEntry(dir);
				addedFile.setSize(curFile.length());
				addedFile.setTime(curFile.lastModified());
				addedFile.setCrc(crc32.getValue());
				zipStream.putNextEntry(addedFile);
				ins = new FileInputStream(curFile);
				while ((readBytes = ins.read(buffer)) > -1)
				{
					zipStream.write(buffer, 0, readBytes);
				}
				ins.close();
				zipStream.closeEntry();
			}  //end while
			zipStream.close();
			if (debug)
				System.err.println("Files successfully zipped");
			files.clear();
			if (debug)
				System.err.println("Files cleared");
			if (addWildcardFiles(zipFile))
			{
				if (debug)
					System.err.println("Zipfile added successfully");
			}
			else
			{
				if (debug)
					System.err.println("Zipfile NOT added successfully");
			}
		}  //end exception handling
		catch (Throwable t)
		{
			if (debug)
				System.err.println("Exception : " + t.toString());
		}
		finally
		{
			try
			{
				if (fileChecksum != null)
					fileChecksum.close();
				if (ins != null)
					ins.close();
				if (fileStream != null)
					fileStream.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}

	/**
	 * <p>Runs the transfer engine: waits until the upload is ready, validates
	 * it, then sends the files.</p>
	 */
	public
	void
	run()
	{
		try
		{
			Class.forName("com.ms.security.PolicyEngine");
			PolicyEngine.assertPermission(PermissionID.FILEIO);
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch (Throwable t)
		{
		}

		if (debug)
		{
			System.err.println("Starting main loop.");
		}

		runTransfer();
	}

	/**
	 * <p>Sets whether or not the last modified date is sent with each file upload.</p>
	 *
	 * <p>The default is false.</p>
	 *
	 * @param enabled <code>true</code> to enable last modified feature,
	 *                <code>false</code> to disable.
	 */
	public
	void
	setUseLastModified(
		boolean enabled
	)
	{
		useLastModified = enabled;
	}

	/**
	 * <p>Sets the cookie header value.</p>
	 *
	 * <p>The default is an empty string.</p>
	 *
	 * @param in a string containing a cookie header
	 *
	 * @see #getCookieHeader
	 */
	public
	boolean
	setCookieHeader(
		String in
	)
	{
		cookieHeader = in;
		return true;
	}

	/**
	 * <p>Returns the cookie header value.
	 *
	 * @return The cookie string
	 *
	 * @see #setCookieHeader
	 */
	public
	String
	getCookieHeader()
	{
		return cookieHeader;

	}

	/**
	 * <p>Returns the string representing the response sent from the server, and
	 * clears that value from memory.</p>
	 *
	 * @return A <code>string</code> representing the response
	 */
	public
	synchronized
	String
	takeResponseBody()
	{
		String response = new String(super.responseBody);
		super.responseBody = "";
		return response;
	}

	/**
	 * <p>Writes all of the form elements added via {@link
	 * #addFormElement(java.lang.String,java.lang.String,boolean) addFormElement} to
	 * the specified output stream</p>
	 *
	 * <p>Each element is written in the following format:</p>
	 * <pre>
	 *    --boundary<cr-lf>
	 *    contentDispositionHeader + elementName + "\"" + "\r\n\r\n
	 *    elementValue<cr-lf>
	 * </pre>
	 *
	 * @param outputStream The open socket or <code>URLConnection</code> stream.
	 *
	 */
	private
	void
	writeFormElements(
		OutputStream outputStream
	)
		throws IOException
	{
		String elementHeader = "--" + boundary + "\r\n" +
		                       contentDispositionPrefix;
		String elementTerminator = "\"" + "\r\n" +
		                           "\r\n";
		Enumeration e = formElements.keys();
		StringBuffer buffer;
		String elementName, elementValue, header;
		int headerLength;

		while (e.hasMoreElements())
		{
			elementName = (String)e.nextElement();
			buffer = new StringBuffer();
			buffer.append(elementHeader);
			buffer.append(elementName);
			buffer.append(elementTerminator);
			header = buffer.toString();
			headerLength = (int)ByteSizeFormat.encodedLength(header, referrer) +
			               "\r\n".length();
			Enumeration nameList = ((Vector)formElements.get(elementName)).elements();

			while (nameList.hasMoreElements())
			{
				elementValue = (String)nameList.nextElement();
				outputStream.write(ByteSizeFormat.encode(header, referrer));
				outputStream.write(ByteSizeFormat.encode(elementValue, referrer));
				outputStream.write(ByteSizeFormat.getBytes("\r\n"));
				bytesSent += headerLength +
				             (int)ByteSizeFormat.encodedLength(elementValue, referrer);
			}
		}
	}

	public
	void
	start()
	{
		super.start();
	}

	/**
	* <p>Validates and sets up for the data transfer, computing the length of
	* the request.  If a file count or size limit is exceeded, an informative
	* message is left in the status message and the validation failure flag is
	* set.</p>
	*
	* @return <code>true</code> if the data transfer can be started, otherwise
	*         <code>false</code>.
	*/
	public
	boolean
	validate()
	{
		validationFailed = false;

		long formLength = 0;
		int crlfLength = "\r\n".length();
		int boundaryLength = boundary.length() + 2;
		int contentDispositionLength = contentDispositionPrefix.length();
		int contentTypeLength = contentTypeHeader.length();
		int lastModifiedLength = lastModifiedHeader.length();
		int headerSize;

		if (useProxies &&
		    (proxyUrl == null))
		{
			if (debug)
			{
				System.err.println("No proxy server set.");
			}

			return false;
		}

		String elementName, elementValue;
		Enumeration e = formElements.keys();

		// walk through the form element names and values, calculating their
		// length
		while (e.hasMoreElements())
		{
			elementName = (String)e.nextElement();
			elementValue = null;

			// name, closing quote, blank line, and the CRLF after the value
			headerSize = boundaryLength + crlfLength +
			             contentDispositionLength +
			             ((int)ByteSizeFormat.encodedLength(elementName, referrer) + 1 +
			              crlfLength + crlfLength) +
			             crlfLength;

			Enumeration nameList = ((Vector)formElements.get(elementName)).elements();

			while (nameList.hasMoreElements())
			{
				elementValue = (String)nameList.nextElement();

				formLength += headerSize +
				              (int)ByteSizeFormat.encodedLength(elementValue, referrer);
			}
		}

		int numberOfFiles = files.size();

		//report an error if no files are in the list
		if (files.size() == 0)
		{
			statusMessage = "File not found\n";
			statusCode = 302;
			if (debug)
				System.err.println(statusMessage);
			setState(2);
		}

		// do a quick min/max test
		if ((numberOfFiles < minFileCount) ||
		    ((maxFileCount != -1) &&
		     (numberOfFiles > maxFileCount)))
		{
			if (numberOfFiles < minFileCount)
			{
				statusMessage = "Total number of files less than minimum requirement.\n";
				statusCode = 310;
				if (debug)
					System.err.println(statusMessage);
			}
			else
			{
				statusMessage = "Total number of files bigger than maximum requirement.\n";
				statusCode = 311;
				if (debug)
					System.err.println(statusMessage);
			}
			validationFailed = true;
			return false;
		}

		String fileName, entryName, lastModified;
		File fileInfo;
		long fileSize;
		long index = 1;

		Enumeration fileNames = files.keys();
		while (fileNames.hasMoreElements())
		{
			fileName = (String)fileNames.nextElement();
			fileInfo = new File(fileName);
			fileSize = fileInfo.length();
			lastModified = "";
			if (useLastModified)
			{
				lastModified = (new Date(fileInfo.lastModified())).toGMTString();
			}

			//do the max size test if necessary
			if ((maxFileSize != -1) &&
			    (fileSize > maxFileSize))
			{
				statusMessage = "The file \"" + fileName + "\" exceeds the maximum file size.\n";
				statusCode = 313;
				if (debug)
					System.err.println(statusMessage);
				validationFailed = true;
				return false;
			}
			entryName = "file" + index;
			index++;
			long entrySize = boundaryLength +
			                 crlfLength;
			// 13 is the length of "\"; filename=\""
			entrySize += contentDispositionLength +
			             (entryName.length() +
			              13 +
			              ByteSizeFormat.encodedLength(fileName, referrer) +
			              1 + // closing double quote
			              crlfLength);
			//if md5 digest is enabled, add the size of the header
			if (md5Enabled)
			{
				entrySize += md5Header.length() + 34;
			}
			String pathName = (String)files.get(fileName);
			//if we have a relative path name, add the size of the
			//relative file name header: header + pathname + CRLF
			if (pathName.toString() != "\\file" && pathName.toString() != "\\dir")
			{
				entrySize += ByteSizeFormat.encodedLength(relativeFileNameHeader, referrer);
				entrySize += ByteSizeFormat.encodedLength(pathName, referrer) +
				             crlfLength;
			}

			//add to content-type header length
			entrySize += contentTypeLength +
			             MimeTypes.getContentType(fileName).length() +
			             crlfLength;

			//if last modified date is in use, get the size of header
			if (useLastModified)
			{
				entrySize += lastModifiedLength +
				             lastModified.length() +
				             crlfLength;
			}

			//add the blank line ending the headers
			entrySize += crlfLength;

			//add the entry, the file contents and the CRLF after them
			formLength += entrySize + fileSize + crlfLength;
		}


		// calculate the final boundary separator
		formLength += boundaryLength + 2 +
		              crlfLength;
		if ((maxTransferSize != -1) &&
		    (formLength > maxTransferSize))
		{
			statusMessage = "Transfer size larger than maximum transfer size.\n";
			statusCode = 312;
			if (debug)
				System.err.println(statusMessage);
			validationFailed = true;
			return false;
		}

		contentLength = formLength;

		if (allowSocketFallback &&
		    (contentLength > 16777216L) &&
		    !transferMethod.toLowerCase().equals("wininet"))
		{
			transferMethod = "Sockets";
		}

		lastStatusCode = numberOfFiles;
		return true;
	}


	protected
	void
	runTransfer()
	{
		// loop while validation is failing
		boolean validateRetry = true;
		while (validateRetry)
		{
			// wait for user to choose files and click ok
			waitForState(4);
			if (getState() != 6)
			{
				// attempt to validate the requested file upload
				if (validate())
				{
					validateRetry = false;
				}
				else
				{
					if (debug)
					{
						System.err.println("Can not start upload");
					}

					// a failed count or size check ends the upload with an error,
					// anything else resets the state and waits again
					if (validationFailed)
					{
						setState(2);
						validateRetry = false;
						// clear the error for the next time around
						validationFailed = false;
					}
					else setState(0);
				}
			}
		}

		// set up the http connection
		boolean sending = true;
		Socket s = null;
		FileInputStream in = null;
		try
		{
			if (getState() == 4)
			{
				OutputStream out = null;
				URLConnection conn = null;
				if (debug)
				{
					System.err.println("The transfer is using \"" + transferMethod + "\".");
				}
				if (transferMethod.equals("URLConnection"))
				{
					conn = postUrl.openConnection();
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setAllowUserInteraction(false);
					conn.setUseCaches(false);

					writeHeaders(conn);
					String tmpVal;
					tmpVal = System.getProperty("os.name") + " " +
					         System.getProperty("os.arch") + " " +
					         System.getProperty("os.version");
					conn.setRequestProperty("Content-Type",
					                        "multipart/form-data; boundary=" + boundary);
					conn.setRequestProperty("Content-Length",
					                        Long.toString(contentLength));
					conn.setRequestProperty("X-SAUser-Agent",
					                        tmpVal);
					if (debug)
					{
						System.err.println("Request headers set.");
					}

					out = conn.getOutputStream();
				}
				else if (transferMethod.equals("Sockets"))
				{
					String method, httpVersion, url;
					int port;

					method = "POST ";
					httpVersion = " HTTP/1.0" +
					              "\r\n";

					if (useProxies)
					{
						// default to port 80 when the proxy URL has none
						port = proxyUrl.getPort();
						if (port == -1)
						{
							port = 80;
						}

						// create the socket
						s = new Socket(proxyUrl.getHost(),
						               port);

						url = postUrl.toString();
					}
					else
					{
						// default to port 80 when the URL has none
						port = postUrl.getPort();
						if (port == -1)
						{
							port = 80;
						}

						// create the socket
						s = new Socket(postUrl.getHost(),
						               port);

						url = postUrl.getFile();
						if (postUrl.getRef() != null)
						{
							url += "#" + postUrl.getRef();
						}
					}

					out = s.getOutputStream();

					if (debug)
					{
						System.err.println("Socket connection established.");
					}

					// build the request headers
					out.write(ByteSizeFormat.getBytes(method));
					out.write(ByteSizeFormat.getBytes(url));
					out.write(ByteSizeFormat.getBytes(httpVersion));
					String tmpVal = "User-Agent: " + System.getProperty("os.name");
					tmpVal += "\r\n";
					out.write(ByteSizeFormat.getBytes(tmpVal));

					writeHeaders((Object)out);

					StringBuffer headerBuffer = new StringBuffer();
					// append cookie headers if necessary
					String cookie = buildCookieHeader2();
					if (cookie.length() > 0)
					{
						headerBuffer.append("Cookie: ");
						headerBuffer.append(cookie);
						headerBuffer.append("\r\n");
					}

					headerBuffer.append("Content-Type: multipart/form-data; boundary=");
					headerBuffer.append(boundary);
					headerBuffer.append("\r\n");

					headerBuffer.append("Content-Length: ");
					headerBuffer.append(Long.toString(contentLength));
					headerBuffer.append("\r\n");

					headerBuffer.append("\r\n");
					out.write(ByteSizeFormat.getBytes(headerBuffer.toString()));
					if (debug)
					{
						System.err.println("Request headers sent.");
					}
				}
				else if (transferMethod.equals("WinInet"))
				{
					// WinInet uses a larger buffer
					bufferSize = 16384;

					String tmpVal = System.getProperty("os.name") + " " +
					                System.getProperty("os.arch") + " " +
					                System.getProperty("os.version");
					if (debug)
					{
						System.err.println("Connecting to " + postUrl.toString() + " using " +
						                   "WinInet");
					}

					out = new HttpPostStream(postUrl, tmpVal, boundary, contentLength,
					                         winInetTimeout, keepAlive);

					writeHeaders((Object)out);
					((HttpPostStream)out).sendRequest();

					if (debug)
					{
						System.err.println("Request headers sent.");
					}
				}

				currentUrl = postUrl;

				if (debug)
				{
					System.err.println("Connection established.");
				}

				writeFormElements(out);

				if (debug)
				{
					System.err.println("Form elements sent.");
				}
				boolean fileStatus = true;
				Enumeration fileNames = files.keys();
				String fieldName;

				int bytesRead;
				File file;

				byte[] buffer = new byte[bufferSize];       // input buffer
				byte[] buffer2 = new byte[bufferSize];      // look-ahead input buffer
				resultCode = 0;
				byte[] buffer3 = new byte[bufferSize];      // output buffer
				byte[] clearBytes = new byte[16];           // block to encrypt
				byte[] cryptBytes = new byte[16];
				byte[] decryptedBytes = new byte[16];
				byte[] tempBytes = new byte[16];            // last block xored with the remainder
				byte[] storedBytes = new byte[16];          // stored bytes
				byte[] undoBytes = new byte[16];
				Object returnedKey = null;                  // symmetric key

				if (userName.equalsIgnoreCase("twofish"))
				{
					returnedKey = Twofish.makeKey(TransferEngine.hexToBytes(password));
				}

				// send each file with its headers
				while ((fileStatus) &&
				       (fileNames.hasMoreElements()))
				{
					boolean sent = false;
					fieldName = (String)fileNames.nextElement();
					file = new File(fieldName);

					// create input stream to read from file
					in = new FileInputStream(file);

					resultCode++;

					currentFileName = file.getName();

					totalBytes = file.length();
					if (debug)
					{
						System.err.println("Sending file number " + resultCode + ".");
					}
					// build the "content-disposition" header
					StringBuffer headerBuffer = new StringBuffer();
					headerBuffer.append("--");
					headerBuffer.append(boundary);
					headerBuffer.append("\r\n");

					headerBuffer.append(contentDispositionPrefix);

					headerBuffer.append("file" + resultCode);
					headerBuffer.append("\"; filename=\"");
					//sanitize the file name when not running on Windows
					if (!System.getProperty("os.name").toLowerCase().startsWith("win") &&
					    this.convertFileNames)
						headerBuffer.append(sanitizeFileName(file.toString()));
					else
						headerBuffer.append(file.toString());
					headerBuffer.append("\"");
					headerBuffer.append("\r\n");

					String pathName = (String)files.get(fieldName);
					if (pathName.toString() != "\\file" && pathName.toString() != "\\dir")
					{
						headerBuffer.append(relativeFileNameHeader);
						//sanitize file name
						if (!System.getProperty("os.name").toLowerCase().startsWith("win") &&
						    this.convertFileNames)
							headerBuffer.append(sanitizeFileName(pathName.toString()));
						else
							headerBuffer.append(pathName.toString());
						headerBuffer.append("\r\n");
					}
					headerBuffer.append(contentTypeHeader);
					headerBuffer.append(MimeTypes.getContentType(file.toString()));
					headerBuffer.append("\r\n");

					if (useLastModified)
					{
						headerBuffer.append(lastModifiedHeader);
						headerBuffer.append((new Date(file.lastModified())).toGMTString());
						headerBuffer.append("\r\n");
					}
					if (md5Enabled)
					{
						FileInputStream md5Stream = new FileInputStream(file);
						Md5Digest digest = new Md5Digest();
						byte[] buff = new byte[16384];
						int read;
						while ((read = md5Stream.read(buff)) > -1)
						{
							digest.update(buff, read);
						}
						md5Stream.close();
						headerBuffer.append(md5Header + digest.digestHex() + "\r\n");
					}
					headerBuffer.append("\r\n");


					// send the "content-disposition" header
					out.write(ByteSizeFormat.encode(headerBuffer.toString(), referrer));
					bytesSent += ByteSizeFormat.encodedLength(headerBuffer.toString(), referrer);
					bytesTransferred = 0;

					int bytes2 = -1;                    // bytes in buffer2

					// get the first bytes read
					bytesRead = in.read(buffer);

					int encryptionFactor = bytesRead / 16;
					int remainderFactor = bytesRead % 16;

					// send the file while it is not finished and all status is good
					while ((fileStatus) &&
					       (sent == false))
					{
						// check current state every time around loop
						if (getState() == 4)
						{
							// no encryption
							if (!userName.equalsIgnoreCase("twofish"))
							{
								do
								{
									// write the data if there is data to write
									if (bytesRead > 0)
									{
										out.write(buffer, 0, bytesRead);

										bytesTransferred += bytesRead;
										bytesSent += bytesRead;
									}

									// read the next buffer
									bytesRead = in.read(buffer);

									// keep going until finished or state changes
								}
								while ((bytesRead != -1) &&
								       (getState() == 4));
							}
							// encryption with read buffer full
							else if (bytesRead == bufferSize)
							{
								do
								{
									// read ahead into the second buffer
									bytes2 = in.read(buffer2);
									int encryptionFactor2 = bytes2 / 16;
									int remainderFactor2 = bytes2 % 16;

									// if the next block of bytes is another full buffer or the end
									if ((bytes2 == bufferSize) ||
									    (bytes2 == -1))
									{
										// encrypt each 16 byte block
										for (int blockIndex = 0; blockIndex < encryptionFactor; blockIndex++)
										{
											for (int byteIndex = 0; byteIndex < 16; byteIndex++)
											{
												clearBytes[byteIndex] = buffer[(blockIndex * 16) + byteIndex];
											}

											byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

											for (int byteIndex = 0; byteIndex < 16; byteIndex++)
											{
												buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
											}
										}

										out.write(buffer3, 0, bytesRead);

										// no more data, this file is done
										if (bytes2 == -1)
										{
											bytesTransferred += bytesRead;
											bytesSent += bytesRead;
											sent = true;
											break;
										}

										// move the read-ahead bytes to the active buffer
										System.arraycopy(buffer2, 0, buffer, 0, bytesRead);

										bytesTransferred += bytesRead;
										bytesSent += bytesRead;
									}
									else
									{
										// the read-ahead buffer holds the last bytes of the file
										if (bytes2 >= 16)
										{
											for (int blockIndex = 0; blockIndex < encryptionFactor; blockIndex++)
											{
												for (int byteIndex = 0; byteIndex < 16; byteIndex++)
												{
													clearBytes[byteIndex] = buffer[(blockIndex * 16) + byteIndex];
												}

												byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

												for (int byteIndex = 0; byteIndex < 16; byteIndex++)
												{
													buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
												}
											}

											out.write(buffer3, 0, bytesRead);
											bytesTransferred += bytesRead;
											bytesSent += bytesRead;
											if (remainderFactor2 == 0)
											{
												for (int blockIndex = 0; blockIndex < encryptionFactor2; blockIndex++)
												{
													for (int byteIndex = 0; byteIndex < 16; byteIndex++)
													{
														clearBytes[byteIndex] = buffer2[(blockIndex * 16) + byteIndex];
													}

													byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

													for (int byteIndex = 0; byteIndex < 16; byteIndex++)
													{
														buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
													}
												}
											}
											else
											{
												for (int blockIndex = 0; blockIndex < encryptionFactor2; blockIndex++)
												{
													for (int byteIndex = 0; byteIndex < 16; byteIndex++)
													{
														clearBytes[byteIndex] = buffer2[(blockIndex * 16) + byteIndex];
													}

													byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

													for (int byteIndex = 0; byteIndex < 16; byteIndex++)
													{
														buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
													}
												}

												// xor the last encrypted block with the remaining bytes
												if (remainderFactor2 > 0)
												{
													for (int byteIndex = 0; byteIndex < 16; byteIndex++)
													{
														if (byteIndex < remainderFactor2)
														{
															tempBytes[byteIndex] = buffer3[((encryptionFactor2 - 1) * 16) + byteIndex];
															tempBytes[byteIndex] ^= buffer2[(encryptionFactor2 * 16) + byteIndex];
															// hold the last encrypted bytes
															storedBytes[byteIndex] = buffer3[((encryptionFactor2 - 1) * 16) + byteIndex];
														}
														else
														{
															tempBytes[byteIndex] = buffer3[((encryptionFactor2 - 1) * 16) + byteIndex];
															tempBytes[byteIndex] ^= (byte)0;
														}
													}
												}

												// encrypt the combined block again and place the
												// held bytes after it
												byte[] lastBlock = Twofish.blockEncrypt(tempBytes, 0, returnedKey);
												for (int byteIndex = 0; byteIndex < 16; byteIndex++)
												{
													buffer3[((encryptionFactor2 - 1) * 16) + byteIndex] = lastBlock[byteIndex];
													if (byteIndex < remainderFactor2)
													{
														buffer3[(encryptionFactor2 * 16) + byteIndex] = storedBytes[byteIndex];
													}
												}
											}

											out.write(buffer3, 0, bytes2);
										}
										else
										{
											// fewer than 16 bytes are left
											for (int blockIndex = 0; blockIndex < encryptionFactor; blockIndex++)
											{
												for (int byteIndex = 0; byteIndex < 16; byteIndex++)
												{
													clearBytes[byteIndex] = buffer[(blockIndex * 16) + byteIndex];
												}

												byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

												for (int byteIndex = 0; byteIndex < 16; byteIndex++)
												{
													buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
												}
											}

											// the last block is written after it is combined
											// with the remaining bytes
											out.write(buffer3, 0, (bytesRead - 16));
											for (int byteIndex = 0; byteIndex < 16; byteIndex++)
											{
												if (byteIndex < remainderFactor2)
												{
													tempBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
													tempBytes[byteIndex] ^= buffer2[byteIndex];
													// hold the encrypted bytes
													storedBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
												}
												else
												{
													tempBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
													tempBytes[byteIndex] ^= (byte)0;
												}
											}

											byte[] lastBlock = Twofish.blockEncrypt(tempBytes, 0, returnedKey);

											for (int byteIndex = 0; byteIndex < 16; byteIndex++)
											{
												buffer3[((encryptionFactor - 1) * 16) + byteIndex] = lastBlock[byteIndex];
												if (byteIndex < remainderFactor2)
												{
													buffer3[(encryptionFactor2 * 16) + byteIndex] = storedBytes[byteIndex];
												}
											}

											// write the final block and the stored bytes
											out.write(buffer3, bufferSize - 16, 16);
											bytesTransferred += bytesRead;
											bytesSent += bytesRead;
											out.write(storedBytes, 0, remainderFactor2);
										}

										// the file is done
										if (bytes2 < bufferSize)
										{
											sent = true;
											bytesTransferred += bytes2;
											bytesSent += bytes2;
											break;
										}
									}

									// keep transferring until finished or state changes
								}
								while ((bytes2 != -1) &&
								       (getState() == 4));
							}
							else
							{
								// the first read holds the whole file
								if (bytesRead >= 16)
								{
									for (int blockIndex = 0; blockIndex < encryptionFactor; blockIndex++)
									{
										for (int byteIndex = 0; byteIndex < 16; byteIndex++)
										{
											clearBytes[byteIndex] = buffer[(blockIndex * 16) + byteIndex];
										}

										byte[] encryptedBlock = Twofish.blockEncrypt(clearBytes, 0, returnedKey);

										for (int byteIndex = 0; byteIndex < 16; byteIndex++)
										{
											buffer3[(blockIndex * 16) + byteIndex] = encryptedBlock[byteIndex];
										}
									}

									if (remainderFactor == 0)
									{
										out.write(buffer3, 0, bytesRead);
									}
									else
									{
										// xor the last encrypted block with the remaining bytes
										for (int byteIndex = 0; byteIndex < 16; byteIndex++)
										{
											if (byteIndex < remainderFactor)
											{
												tempBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
												tempBytes[byteIndex] ^= buffer[(encryptionFactor * 16) + byteIndex];
												storedBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
											}
											else
											{
												tempBytes[byteIndex] = buffer3[((encryptionFactor - 1) * 16) + byteIndex];
												tempBytes[byteIndex] ^= (byte)0;
											}
										}

										byte[] lastBlock = Twofish.blockEncrypt(tempBytes, 0, returnedKey);

										for (int byteIndex = 0; byteIndex < 16; byteIndex++)
										{
											buffer3[((encryptionFactor - 1) * 16) + byteIndex] = lastBlock[byteIndex];
											if (byteIndex < remainderFactor)
											{
												buffer3[(encryptionFactor * 16) + byteIndex] = storedBytes[byteIndex];
											}
										}

										out.write(buffer3, 0, bytesRead);
									}
								}
								else if (bytesRead > 0)
								{
									// fewer than 16 bytes are sent unencrypted
									out.write(buffer, 0, bytesRead);
								}

								bytesTransferred += Math.max(bytesRead, 0);
								bytesSent += Math.max(bytesRead, 0);
								if (bytesRead < bufferSize)
								{
									break;
								}
							}

							// if either the last read was -1, this file is done
							if ((bytesRead == -1) || (bytes2 == -1))
							{
								sent = true;
							}
						}
						else if (getState() == 6)
						{
							fileStatus = false;
						}
						else if (getState() == 5)
						{
							// wait until the state is not paused
							waitForState(4);
						}
						else if (getState() == 2)
						{
							if (debug)
							{
								System.err.println("A send error occurred.");
							}

							fileStatus = false;
						}
						else if (getState() == 3)
						{
							if (debug)
							{
								System.err.println("A receive error occurred.");
							}

							fileStatus = false;
						}

					}

					// this file is done
					in.close();

					// write CRLF terminator
					out.write(ByteSizeFormat.getBytes("\r\n"));
					bytesSent += "\r\n".length();
				}

				// if no error occurred, finish the request
				if (waitForState(4) == 4)
				{
					// send final boundary
					String finalBoundary = "--" + boundary + "--" + "\r\n";
					out.write(ByteSizeFormat.getBytes(finalBoundary));
					bytesSent += finalBoundary.length();

					if (transferMethod.equals("WinInet"))
						((HttpPostStream)out).endRequest();

					out.flush();

					if (debug)
					{
						System.err.println("Done sending data.");
					}

					// from here on errors apply to receiving and not sending
					sending = false;

					// get the connection's input stream
					InputStream inputStream = null;
					if (transferMethod.equals("URLConnection"))
					{
						inputStream = conn.getInputStream();
					}
					else if (transferMethod.equals("Sockets"))
					{
						inputStream = s.getInputStream();
					}
					else if (transferMethod.equals("WinInet"))
					{
						inputStream = new InternetInputStream(((HttpPostStream)out).getRequestHandle());
					}

					// build readers to get the response from the server and read
					// the first line
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
					String line = inputReader.readLine();

					// read response headers
					if (transferMethod.equals("Sockets"))
					{
						while ((line != null) &&
						       (line.length() != 0))
						{
							if (line.indexOf("Set-Cookie:") != -1)
							{
								int colonLocation = line.indexOf(':');
								if (colonLocation != -1)
								{
									String key = new String();
									String cookieVal = line.substring(colonLocation + 1, line.length());
									cookieVal = cookieVal.trim();
									customData.put(cookieVal, cookieVal);
								}
							}
							if (line.indexOf("302 Object moved") != -1)
							{
								redirected = true;
								if (debug)
									System.out.println("Redirection received via sockets.");

							}
							if (redirected)
								if (line.indexOf("Location: ") != -1)
								{
									redirectLocation = line.substring(line.indexOf("Location: ") + 10);
									if (debug)
										System.out.println("Redirection to: " + redirectLocation);
								}
							line = inputReader.readLine();
						}
						line = inputReader.readLine();
					}
					// start reading the response body
					if (debug)
					{
						System.err.println("Retrieving response from server");
					}

					StringBuffer response = new StringBuffer();

					while ((waitForState(4) == 4) &&
					       (line != null))
					{
						// add the response body
						synchronized (this)
						{
							responseBody += line + "\r\n";
						}

						response.append(line);
						response.append("\r\n");

						// read the next line
						line = inputReader.readLine();
					}

					// if the upload was successful, set the final state
					if (waitForState(4) == 4)
					{
						setState(1);
						statusMessage = "Transfer completed successfully";

						if (transferMethod.equals("WinInet"))
							((HttpPostStream)out).closeRequest();
					}
				}

				// if the temporary zip file exists, delete it.
				if (verbose)
				{
					File zipFile;
					zipFile = new File(System.getProperty("user.home") + System.getProperty("file.separator") + "SAJFilesTemp.zip");
					zipFile.delete();
				}
			}
		}
		catch (FileNotFoundException f)
		{
			statusMessage = "File not found\n" + f.toString();
			statusCode = 302;
			if (debug)
				System.err.println(statusMessage);
			setState(2);
		}
		catch (Exception ex)
		{
			if (sending)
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

			statusMessage += ex.toString();
			if (debug)
			{
				System.err.println(statusMessage);
			}
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (s != null)
					s.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}


	/**
	 * <p>Replaces characters that are not allowed in file names with an underscore,
	 * and each "%2f" with "_-_".</p>
	 * @param s - file name parameter
	 * @return - String containing the processed file name
	 */
	private
	String
	sanitizeFileName(String s)
	{
		StringBuffer buffer = new StringBuffer();
		char c;
		int length = s.length();
		for (int x = 0; x < length; x++)
		{
			if (s.startsWith("%2f"))
			{
				buffer.append("_-_");
				s = s.substring(3);
				x += 2;
			}
			else
			{
				c = s.charAt(0);
				if (c < 32 || c == 92 || c == 60 || c == 62 || c == 124 || c == 34 || c == 42 || c == 63)
					c = 95;
				buffer.append(c);
				s = s.substring(1);
			}
		}
		return buffer.toString();
	}

	protected
	void
	setMd5Header(
		boolean val
	)
	{
		md5Enabled = val;
	}


	private static final int MIN_BUFFER_SIZE = 1024;
	private static final int MAX_BUFFER_SIZE = 1048576;
	protected boolean verbose = false;
	protected int compressionMethod = ZipOutputStream.DEFLATED;
	protected boolean md5Enabled = false;
	private String md5Header = "X-MD5: ";
	protected boolean convertFileNames = true;
	protected boolean redirected = false;
	protected String redirectLocation = null;
	private String boundary = "9521E313-FF18-11D1-A048-00A024E2E77C";
	private String contentDispositionPrefix =
				   "Content-Disposition: form-data; " +
				   "name=\"";
	private String relativeFileNameHeader =
				   "X-RelativeFileName: ";
	private String contentTypeHeader =
				   "Content-Type: ";
	private String lastModifiedHeader =
				   "X-Last-Modified: ";
	private int bufferSize = MIN_BUFFER_SIZE;
	private URL postUrl = null;
	private long maxFileSize = -1;
	private long maxTransferSize = -1;
	private int maxFileCount = -1;
	private int minFileCount = 0;
	private Hashtable formElements = new Hashtable();
	private Hashtable files = new Hashtable();
	private boolean useLastModified = false;
	private String baseDirectory = null;
	private boolean directoryWildcardMode = false;
	private boolean wildcardMode = false;
	private boolean allowSocketFallback = false;
	private Hashtable secondaryFiles = new Hashtable();
	private boolean secondaryListMode = false;
	private boolean validationFailed = false;
	private String cookieHeader = "";
}
