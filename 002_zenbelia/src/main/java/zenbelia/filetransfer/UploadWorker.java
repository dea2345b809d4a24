package zenbelia.filetransfer;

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

import zenbelia.util.MimeTypes;
import zenbelia.util.TwofishCipher;
import zenbelia.util.WildcardFilter;
import zenbelia.util.StringUtil;

public class UploadWorker
	extends TransferEngine
	implements Runnable
{

	// different from base class
	protected boolean verbose = false;

	protected int compressionMethod = ZipOutputStream.DEFLATED;
	protected boolean md5Enabled = false;
	
	// different from base class
	private String md5Header = "X-MD5: ";

	protected boolean sanitizeFileNames = true;
	protected boolean redirected = false;
	protected String redirectUrl = null;


	private String boundary = "9521E313-FF18-11D1-A048-00A024E2E77C";
	private String contentDispositionHeader = "Content-Disposition: form-data; name=\"";
	private String relativeFileNameHeader = "X-RelativeFileName: ";
	private String contentTypeHeader = "Content-Type: ";
	private String lastModifiedHeader = "X-Last-Modified: ";

	private int bufferSize = 1024;
	private URL postUrl = null;

	private long maxFileSize = -1L;
	private long maxTransferSize = -1L;

	private int maxFiles = -1;
	private int minFiles = 0;

	private Hashtable formElements = new Hashtable();
	private Hashtable selectedFiles = new Hashtable();

	private boolean sendLastModified = false;
	private String baseDirectory = null;

	private boolean wildcard = false;
	private boolean recursive = false;

	private boolean allowSocketFallback = false;

	private Hashtable altFileList = new Hashtable();
	// different from base class
	private boolean useAltFileList = false;

	private boolean limitExceeded = false;

	private String formName = "";

	/**
	 * setRecursive turns recursive get on. Once recursive get is on,
	 * all subfolder and files will be recursively scanned.
	 * If a wildcard is used with a master folder, then all subfolders will
	 * be scanned for matching files.
	 *
	 * @param recursive   true for recusive listing, false otherwise.
	 *
	 */
	public void setRecursive(boolean recursive) {
         this.recursive = recursive;
	}

	/**
	 * start begins the transfer.
	 *
	 */
	public void start() {
		super.start();
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	/**
	 * writeFormElements writes the form elements who's names and values have
	 * been set with the addFormElement method.
	 */
	private void writeFormElements(OutputStream os)
	throws IOException
	{
		String FORM_HEADER_TOP = "--" + boundary + "\r\n" + contentDispositionHeader;
		String FORM_HEADER_BOTTOM = "\"" + "\r\n" + "\r\n";
		String CRLF = "\r\n";
		String currentElement;
		String currentVal;
		StringBuffer header = null;
		int headerLength = 0;

		//Parse through the formElements Hashtable, and write the elements to the
		//output stream
		Enumeration elementList = formElements.keys();
		while (elementList.hasMoreElements()) {
			currentElement = (String)elementList.nextElement();
		  	header = new StringBuffer();
		  	header.append(FORM_HEADER_TOP);
		  	header.append(currentElement);
		  	header.append(FORM_HEADER_BOTTOM);

			headerLength = (int)StringUtil.byteLength(header.toString(),
													  userAgent) + CRLF.length();


		  	//There could be more than one value for an element name, so
		  	//we have to iterate through the valueVector
		  	Vector v = (Vector)formElements.get(currentElement);
		 	Enumeration elementValues = v.elements();

		  	while (elementValues.hasMoreElements()) {
				currentVal = (String)elementValues.nextElement();

		  		//Write the header and the form element value
		  		os.write(StringUtil.encodeBytes(header.toString(), userAgent));
		  		os.write(StringUtil.encodeBytes(currentVal, userAgent));
		  		os.write(StringUtil.toBytes(CRLF));

				bytesTransferred += (long)(headerLength +
                                           (int)StringUtil.byteLength(currentVal,
                                                                      userAgent));

			}
		}
	}

	/**
	 * setBufferSize sets the size of the blocks read from each file and
	 * written to the connection. This value must be between 1024 bytes
	 * and 1 MB. Default size is 1024.
	 *
	 * @param bufferSize  the size of a single block.
	 *
	 * @return boolean	 true if buffer size was successfully set, false otherwise.
	 *
	 */
	public boolean setBufferSize(int bufferSize) {
		if (!canModify()) {
			return (false);
		}

		if ((bufferSize < 1024) || (bufferSize > (1024 * 1024))) {
			if (super.debugOutput) {
				System.err.println("Buffer size is not within the 1k to 1MB limit.");
			}

			return (false);
		}

		this.bufferSize = bufferSize;

		if (super.debugOutput) {
			System.err.println("Buffer size is now " + this.bufferSize + ".");
		}

		return (true);
	}

	/**
	 * setMaxFileSize sets the maximum allowable file size (specified in bytes)
	 * for files to be uploaded. Setting the value to -1 disables the limit (default).
	 *
	 * @param fileSize  the maximum file size allowed to be sent to server.
	 *
	 * @return boolean   true if max file size was successfully set, false otherwise.
	 *
	 */
	public boolean setMaxFileSize(long fileSize) {
		if (!canModify()) {
			return (false);
		}

		if (fileSize < -1) {
			if (super.debugOutput) {
				System.err.println("Maximum file size must be -1 to disable, or " +
								   "greater than or equal to 0.");
			}

			return (false);
		}

		this.maxFileSize = fileSize;

		if (super.debugOutput) {
			System.err.println("Maximum file size is now " + this.maxFileSize + ".");
		}

		return (true);
	}

	/**
	 * setVerbose sets whether the temporary zip file SAJFilesTemp.zip in the
	 * user's home directory is deleted after the transfer. Default value is false.
	 *
	 * @param value   true to delete the temporary zip file, false otherwise.
	 *
	 */
	public void setVerbose(boolean value) {
		verbose = value;
	}

	/**
	 * detectBrowserType returns the compression method used for the zip file.
	 *
	 *
	 * @return int
	 *
	 */
	public int detectBrowserType() {
		return (this.compressionMethod);
	}

	/**
	 * validate checks for the correct information for sending the upload.
	 * validate checks for number of files, total size of files
	 * and header size, and computes the content length of the request.
	 */
	public boolean validate() {
		limitExceeded = false;

		if (super.useProxy && (super.proxyUrl == null)) {
			if (super.debugOutput) {
				System.err.println("No proxy server set.");
			}

			return (false);
		}

	    String CRLF = "\r\n";
		//"--" followed by the boundary
		int BOUNDARY_HEADER_SIZE = "--".length() + this.boundary.length();
		int CONTENT_DISPOSITION_HEADER_SIZE = contentDispositionHeader.length();
		int CONTENT_TYPE_HEADER_SIZE = contentTypeHeader.length();
		int LAST_MODIFIED_HEADER_SIZE = lastModifiedHeader.length();


		long totalSize = 0L;
		int formElementSize = 0;

		//Determine the total size of the form elements.
		Enumeration elementList = formElements.keys();
		while (elementList.hasMoreElements()) {
            String currentElement = (String)elementList.nextElement();

			//Size of the boundary, CRLF, content disposition header,
			//name of parameter and the CRLF after the value
			formElementSize = BOUNDARY_HEADER_SIZE +
							  CRLF.length() +
							  CONTENT_DISPOSITION_HEADER_SIZE +
							  ((int)StringUtil.byteLength(currentElement, userAgent) +
							  1 + //the " after the name
							  CRLF.length() +
							  CRLF.length()) +
							  CRLF.length();

			//Each value for the element name is sent with its own header.
			Vector v = (Vector)formElements.get(currentElement);
			Enumeration elementValues = v.elements();
			while (elementValues.hasMoreElements()) {
                String currentVal = (String)elementValues.nextElement();
				totalSize += (long)((int)StringUtil.byteLength(currentVal, userAgent) +
									formElementSize);
			}
		}

		Enumeration filenames;

		long estmSize = 0L;
        int max = selectedFiles.size(); //Max number of files to send

        if (selectedFiles.size() == 0) {
            statusMessage = "File not found\n";
            responseCode = 302;

            if (super.debugOutput) {
                System.err.println(statusMessage);
            }

            setState(2);
        }

        if ((max < minFiles) || ((maxFiles != -1) && (max > maxFiles))) {
            if (max < minFiles) {
                statusMessage = "Total number of files less than minimum requirement.\n";

                responseCode = 310;

                if (super.debugOutput) {
                    System.err.println(statusMessage);
                }
            } else {
                statusMessage = "Total number of files bigger than maximum requirement.\n";

                responseCode = 311;

                if (super.debugOutput) {
                    System.err.println(statusMessage);
                }
            }

            limitExceeded = true;

            return (false);
        }

		filenames = selectedFiles.keys();
		long fileCount = 1;
		//Iterate through all the filenames.
		while (filenames.hasMoreElements()) {
			//Get the name of the ith file
            String currentFile = (String)filenames.nextElement();

			//Determine the disk size of the file
            File diskFile = new File(currentFile);
            long fileLength = diskFile.length();
			//Calculate the size of the file on disk.
            String lastModified = "";

	  		if (sendLastModified) {
				lastModified = (new Date(diskFile.lastModified())).toGMTString();
			}

			if ((maxFileSize != -1) && (fileLength > maxFileSize)) {
				statusMessage = "The file \"" + currentFile +
								"\" exceeds the maximum file size.\n";
				responseCode = 313;

				if (super.debugOutput) {
					System.err.println(statusMessage);
				}

				limitExceeded = true;
				return (false);
			}

			String fileName = "file" + fileCount++;

			//figure out the header size
			//Add the size of the boundary and CRLF
			estmSize = BOUNDARY_HEADER_SIZE +
                       CRLF.length();

			estmSize += CONTENT_DISPOSITION_HEADER_SIZE +
			            fileName.length() + //number of characters in file name
			            13 + //"; filename="
			            StringUtil.byteLength(currentFile, userAgent) + //files name
			            1 + //the " after the name
			            CRLF.length();

			if (this.md5Enabled) {
				estmSize += md5Header.length() + 34;
			}

			String relPath = (String)selectedFiles.get(currentFile);
			//If this is a subdirectory of the current directory, need to add the
			//header for X-RelativeFileName.
			if (relPath.toString() != "\\file" && relPath.toString() != "\\dir") {
				estmSize += StringUtil.byteLength(relativeFileNameHeader,
                                                  userAgent);
				estmSize += StringUtil.byteLength(relPath, userAgent) + CRLF.length();

			}
            estmSize += CONTENT_TYPE_HEADER_SIZE + //Add size of the Content Type header
						MimeTypes.getContentType(currentFile).length() + CRLF.length();


			if (sendLastModified) {
				estmSize += LAST_MODIFIED_HEADER_SIZE +
							lastModified.length() + CRLF.length();
			}

			//Add the size of the CRLF terminating the header
			estmSize += CRLF.length();

			//Total size of the file plus header.
			totalSize += estmSize + fileLength + CRLF.length();
		}

		//Add on the size of the final boundary and CRLF.
		totalSize += BOUNDARY_HEADER_SIZE +
					 2 + //Add two more bytes for the trailing hyphens
					 CRLF.length();

		if ((maxTransferSize != -1) && (totalSize > maxTransferSize)) {
            statusMessage = "Transfer size larger than maximum transfer size.\n";
			responseCode = 312;
			if (super.debugOutput) {
				System.err.println(statusMessage);
			}
			limitExceeded = true;
			return (false);
		}

		contentLength = totalSize;

		if ((this.allowSocketFallback) &&
			(contentLength > (1024 * 1024 * 16)) &&
			!super.transferMethod.toLowerCase().equals("wininet")) {
			super.transferMethod = "Sockets";
		}

		//Determine the number of files to be sent.
		super.errorCode = max;

		return (true);
	}

	protected void runTransfer() {
		//Wait until the transfer is started and the settings are valid.
		//States: 0 start error, 1 completed, 2 send error, 3 receive error,
		//4 sending, 5 paused, 6 shutting down
		boolean pauseForTimer = true;

		while (pauseForTimer == true) {
			waitForState(4);

			if (getState() != 6) {
				if (validate()) {
					pauseForTimer = false;
				} else {
					if (super.debugOutput) {
						System.err.println("Can not start upload");
					}

					if (limitExceeded) {
						setState(2);
						pauseForTimer = false;
						limitExceeded = false;
					} else {
						setState(0);
					}
				}
			}
		}

		boolean connected = true;
		Socket socket = null;
		FileInputStream fis = null;

		try {
			if (getState() == 4) {
				//This is where we want to set the connection.
				OutputStream os = null;
				URLConnection conn = null;
				HttpPostOutputStream httpStream = null;

				if (super.debugOutput) {
					System.err.println("The transfer is using \"" + transferMethod +
									   "\".");
				}

				if (transferMethod.equals("URLConnection")) {
					conn = postUrl.openConnection();
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setAllowUserInteraction(false);
					conn.setUseCaches(false);
					//set the headers
                    writeHeaders(conn);
					String os_name = System.getProperty("os.name");
                    os_name = os_name + " ";
					os_name = os_name + System.getProperty("os.arch");
                    os_name = os_name + " ";
					os_name = os_name + System.getProperty("os.version");
					conn.setRequestProperty("Content-Type",
											"multipart/form-data; boundary=" +
											boundary);
					conn.setRequestProperty("Content-Length",
											Long.toString(contentLength));
					conn.setRequestProperty("X-SAUser-Agent", os_name);

					if (super.debugOutput) {
						System.err.println("Request headers set.");
					}

					os = conn.getOutputStream();
				} else if (transferMethod.equals("Sockets")) {
					String method = "POST ";
					String host = "";
					String version = " HTTP/1.0" + "\r\n";
					String file;
					int portNum;

					//Construct the connection socket.
					if (super.useProxy) {
						portNum = proxyUrl.getPort();

						if (portNum == -1) {
							portNum = 80;
						}

						socket = new Socket(proxyUrl.getHost(), portNum);
						file = postUrl.toString();
					} else {
						portNum = postUrl.getPort();

						if (portNum == -1) {
							portNum = 80;
						}

						socket = new Socket(postUrl.getHost(), portNum);
						file = postUrl.getFile();

						if (postUrl.getRef() != null) {
							file += ("#" + postUrl.getRef());
						}
					}

					os = socket.getOutputStream();

					if (super.debugOutput) {
						System.err.println("Socket connection established.");
					}

					//Construct the request line.
					os.write(StringUtil.toBytes(method));
					os.write(StringUtil.toBytes(file));
					os.write(StringUtil.toBytes(version));

					String user = "User-Agent: " +
								  System.getProperty("os.name") + "\r\n";
					os.write(StringUtil.toBytes(user));

					//Set the headers
                    writeHeaders(os);

					StringBuffer boundaryEntry = new StringBuffer();
					String cookieLine = buildCookieHeader();

					if (cookieLine.length() > 0) {
						boundaryEntry.append("Cookie: ");
						boundaryEntry.append(cookieLine);
						boundaryEntry.append("\r\n");
					}

					boundaryEntry.append("Content-Type: multipart/form-data; boundary=");
					boundaryEntry.append(boundary);
					boundaryEntry.append("\r\n");
					boundaryEntry.append("Content-Length: ");
					boundaryEntry.append(Long.toString(contentLength));
					boundaryEntry.append("\r\n");
					boundaryEntry.append("\r\n");
					os.write(StringUtil.toBytes(boundaryEntry.toString()));

					if (super.debugOutput) {
						System.err.println("Request headers sent.");
					}
				} else if (transferMethod.equals("WinInet")) {
					this.bufferSize = 16384;

					String winInetUserAgent = System.getProperty("os.name") + " ";
					winInetUserAgent += System.getProperty("os.arch") + " ";
					winInetUserAgent += System.getProperty("os.version");

					if (super.debugOutput) {
						System.err.println("Connecting to " + postUrl.toString() +
										   " using WinInet");
					}

					os = new HttpPostOutputStream(postUrl, winInetUserAgent,
												  this.boundary, contentLength,
												  super.winInetTimeout,
												  super.keepAlive);
                    writeHeaders(os);
					httpStream = (HttpPostOutputStream)os;
					httpStream.sendRequest();

					if (super.debugOutput) {
						System.err.println("Request headers sent.");
					}
				}

				super.connectedUrl = postUrl;

				if (super.debugOutput) {
					System.err.println("Connection established.");
				}

				//Send the form elements and their values.
				writeFormElements(os);

				if (super.debugOutput) {
					System.err.println("Form elements sent.");
				}

				boolean moreFiles = true;

				//Bulid the enumeration to parse the filenames
				Enumeration filenames = selectedFiles.keys();
				String currentFile = "";
				String CRLF = "\r\n";
				byte[] buffer = new byte[this.bufferSize];
				byte[] nextBuffer = new byte[this.bufferSize];

				super.progress = 0;


				byte[] eightByteBuffer = new byte[this.bufferSize];
				int i;
				byte[] currentBlock = new byte[16];
				byte[] currentCipherBlock = new byte[16];
				byte[] plainTextBlock = new byte[16];
				byte[] nextCipherBlock = new byte[16];

				Object contextHandle = null;
				if (this.localPath.equalsIgnoreCase("twofish")) {
					byte[] keyBytes = hexToKey(this.remotePath);
					contextHandle = TwofishCipher.makeKey(keyBytes);
				}

				//Send the files
				while (moreFiles && filenames.hasMoreElements()) {
					//Set file to sent to the next file nmae in the list
					currentFile = (String)filenames.nextElement();
					//Open the file for reading

                    fis = new FileInputStream(currentFile);

					//update the progress counter
					super.progress++;

					//Send the Boundary Header, Content disposition header,
					//content type header, last modified header and header terminator.
                    File tempFile = new File(currentFile);
					sourceName = tempFile.getName();
					totalSize = tempFile.length();

					if (super.debugOutput) {
						System.err.println("Sending file number " +
                                           progress + ".");
					}

					//Build the multipart Form header
					StringBuffer formHeader = new StringBuffer();
					formHeader.append("--");
					formHeader.append(boundary);
					formHeader.append(CRLF);
					formHeader.append(contentDispositionHeader);
					formHeader.append("file" + progress);
					formHeader.append("\"; filename=\"");

					if ((System.getProperty("os.name")).toLowerCase().startsWith(
								"win") ||
						!sanitizeFileNames) {
						formHeader.append(tempFile.toString());
					} else {
						formHeader.append(sanitizeFileName(tempFile.toString()));
					}

					formHeader.append("\"");
					formHeader.append(CRLF);

					String relPath = (String)selectedFiles.get(currentFile);

					//If this is a subdirectory of the current directory, need to add the
					//header for X-RelativeFileName.
					if (relPath.toString() != "\\file" && relPath.toString() != "\\dir") {
						formHeader.append(relativeFileNameHeader);

						if ((System.getProperty("os.name")).toLowerCase().startsWith(
									"win") ||
							!sanitizeFileNames) {
							formHeader.append(relPath.toString());
						} else {
							formHeader.append(sanitizeFileName(relPath.toString()));
						}

						formHeader.append(CRLF);
					}

					formHeader.append(contentTypeHeader);
					formHeader.append(MimeTypes.getContentType(tempFile.toString()));

					formHeader.append(CRLF);

					if (sendLastModified) {
						formHeader.append(lastModifiedHeader);
						formHeader.append((new Date(tempFile.lastModified())).toGMTString());
						formHeader.append(CRLF);
					}

					if ((this.md5Enabled) == true) {
						FileInputStream md5FileStream = new FileInputStream(tempFile);
						Md5Digest tempDigester = new Md5Digest();
						byte digestBuffer[] = new byte[1024 * 16];
						int nodiff;

						while ((nodiff = md5FileStream.read(digestBuffer)) > -1) {
							tempDigester.update(digestBuffer, nodiff);
						}

						md5FileStream.close();

						formHeader.append(this.md5Header + tempDigester.digestHex() +
										  CRLF);
					}

					formHeader.append(CRLF);

					os.write(StringUtil.encodeBytes(formHeader.toString(),
                                                    userAgent));
                    super.bytesTransferred += StringUtil.byteLength(formHeader.toString(),
                                                                    userAgent);
                    super.bytesSent = 0L;

					//Now we are going to put the outputstream into binary mode
					//and start sending the file ie: read in a chunk, write it
					//then repeat from where we left off.
					boolean fileSent = true;
					int bytesRead = -1;
					int nextBytesRead = -1;

					//was read in so we know it isn't an EOF signal
					bytesRead = fis.read(buffer);

					//determine how many blocks we need to make
					int blocks = bytesRead / 16;
					int lastBlockSize = bytesRead % 16;


					while ((fileSent == true) && (moreFiles == true)) {
						if (getState() == 4) {
							//Start Encryption/Encoding Methods***************
							if (!this.localPath.equalsIgnoreCase("twofish")) {
								do {
									if (bytesRead > 0) {
										os.write(buffer, 0, bytesRead);
										super.bytesSent += (long)bytesRead;
                                        super.bytesTransferred += (long)bytesRead;
									}

									bytesRead = fis.read(buffer);

								} while ((bytesRead != -1) &&
										 (getState() == 4));
							} else {
								if (bytesRead == this.bufferSize) { // a full buffer was read in
									do {
										nextBytesRead = fis.read(nextBuffer);


										int nextBlockSize = nextBytesRead / 16;
										int lastNextBlockSize = nextBytesRead % 16;

                                        //the next buffer is full or the file has ended
										if (nextBytesRead == this.bufferSize ||
											nextBytesRead == -1) {
											//Encoding block by block
                                            for (i = 0; i < blocks; i++) {
												//Encode current block
												for (int j = 0; j < 16; j++) {
													currentBlock[j] = buffer[(i * 16) + j];
												}

												currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                        contextHandle);

												for (int j = 0; j < 16; j++) {
													eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
												}
											}

											os.write(eightByteBuffer, 0, bytesRead);

											if (nextBytesRead == -1) {
												super.bytesSent += (long)bytesRead;
                                                super.bytesTransferred += (long)bytesRead;
												fileSent = false;
												break;
											}

											//Copy next file block into buffer
											System.arraycopy(nextBuffer, 0, buffer, 0,
                                                             bytesRead);

											super.bytesSent += (long)bytesRead;
                                            super.bytesTransferred += (long)bytesRead;
										}

										//We need to do cipher stealing.
                                        else {
											if (nextBytesRead >= 16) {
												//Encoding block by block
	                                            for (i = 0; i < blocks; i++) {
													//Encode current block
													for (int j = 0; j < 16; j++) {
														currentBlock[j] = buffer[(i * 16) + j];
													}

													currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                            contextHandle);

													for (int j = 0; j < 16; j++) {
														eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
													}
												}

												os.write(eightByteBuffer, 0, bytesRead);
												super.bytesSent += (long)bytesRead;
                                                super.bytesTransferred += (long)bytesRead;

												if (lastNextBlockSize == 0) {
													//Encoding block by block
	                                            	for (i = 0; i < nextBlockSize; i++) {
														//Encode current block
														for (int j = 0; j < 16; j++) {
															currentBlock[j] = nextBuffer[(i * 16) + j];
														}

														currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                                contextHandle);

														for (int j = 0; j < 16; j++) {
															eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
														}
													}
												} else {
													//Encoding block
													for (i = 0; i < nextBlockSize; i++) {
														//Encode current block
														for (int j = 0; j < 16; j++) {
															currentBlock[j] = nextBuffer[(i * 16) + j];
														}

														currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                                contextHandle);

														for (int j = 0; j < 16; j++) {
															eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
														}
													}

													//Encode the rest of it
													if (lastNextBlockSize > 0) {
														for (int j = 0; j < 16; j++) {
															if (j < lastNextBlockSize) {
																currentBlock[j] = (byte)(eightByteBuffer[((nextBlockSize -
                                                                        1) * 16) + j]
                                                                        ^ nextBuffer[(nextBlockSize
                                                                        * 16) + j]);
																nextCipherBlock[j] = eightByteBuffer[((nextBlockSize -
                                                                        1) * 16) + j];
															} else {
																currentBlock[j] = (byte)(eightByteBuffer[((nextBlockSize -
                                                                        1) * 16) + j]
                                                                        ^ 0);
															}
														}
													}

													//encrypt the stolen block
													currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                            contextHandle);

													for (int j = 0; j < 16; j++) {
														if (j < lastNextBlockSize) {
															eightByteBuffer[((nextBlockSize -
                                                                            1) * 16) + j] = currentCipherBlock[j];
															eightByteBuffer[(nextBlockSize *
                                                                             16) + j] = nextCipherBlock[j];
														} else {
															eightByteBuffer[((nextBlockSize -
                                                                            1) * 16) + j] = currentCipherBlock[j];
														}
													}
												}

												os.write(eightByteBuffer, 0,
                                                         nextBytesRead);
											} else //less than one block in the next buffer
                                            {
												//Encode the blocks
												for (i = 0; i < blocks; i++) {
													//Encode current block
													for (int j = 0; j < 16; j++) {
														currentBlock[j] = buffer[(i * 16) + j];
													}

													currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                            contextHandle);

													for (int j = 0; j < 16; j++) {
														eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
													}
												}

												os.write(eightByteBuffer, 0, bytesRead - 16);

	                                            //Encode the rest of it
												for (int j = 0; j < 16; j++) {
													if (j < lastNextBlockSize) {
														currentBlock[j] = (byte)(eightByteBuffer[((blocks -
                                                                1) * 16) + j] ^
                                                                nextBuffer[j]);
														nextCipherBlock[j] = eightByteBuffer[((blocks -
                                                                1) * 16) + j];

													} else {
														currentBlock[j] = (byte)(eightByteBuffer[((blocks -
                                                                1) * 16) + j] ^
                                                                0);
													}
												}

												currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                        contextHandle);

												for (int j = 0; j < 16; j++) {
													eightByteBuffer[((blocks - 1) * 16) + j] = currentCipherBlock[j];

													if (j < lastNextBlockSize) {
														eightByteBuffer[(nextBlockSize * 16) + j] = nextCipherBlock[j];
													}
												}

												os.write(eightByteBuffer, (this.bufferSize - 16),
                                                        16);

												super.bytesSent += (long)bytesRead;
                                                super.bytesTransferred += (long)bytesRead;

												os.write(nextCipherBlock, 0,
                                                         lastNextBlockSize);


											}

											if (nextBytesRead < this.bufferSize) {
												fileSent = false;

												super.bytesSent += (long)nextBytesRead;
                                                super.bytesTransferred += (long)nextBytesRead;
												break;
											}
										}


									} while ((nextBytesRead != -1) &&
											 (getState() == 4)); // while end of file not reached
								} else //less than a full buffer was read in
                                {
									if (bytesRead >= 16) {
										//Encoding block by block
                                        for (i = 0; i < blocks; i++) {
											//Encode current block
											for (int j = 0; j < 16; j++) {
												currentBlock[j] = buffer[(i * 16) + j];
											}

											currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                    contextHandle);

											for (int j = 0; j < 16; j++) {
												eightByteBuffer[(i * 16) + j] = currentCipherBlock[j];
											}
										}

										if (lastBlockSize == 0) {
											os.write(eightByteBuffer, 0, bytesRead);
										} else {
											//Encode the rest of it
											for (int j = 0; j < 16; j++) {
												if (j < lastBlockSize) {
													currentBlock[j] = (byte)(eightByteBuffer[((blocks -
                                                            1) * 16) + j] ^
                                                            buffer[(blocks * 16) + j]);
													nextCipherBlock[j] = eightByteBuffer[((blocks -
                                                            1) * 16) + j];
												} else {
													currentBlock[j] = (byte)(eightByteBuffer[((blocks -
                                                            1) * 16) + j] ^
                                                            0);
												}
											}

											currentCipherBlock = TwofishCipher.encryptBlock(currentBlock, 0,
                                                    contextHandle);

											for (int j = 0; j < 16; j++) {
												eightByteBuffer[((blocks - 1) * 16) + j] = currentCipherBlock[j];

												if (j < lastBlockSize) {
													eightByteBuffer[(blocks * 16) + j] = nextCipherBlock[j];
												}
											}

											os.write(eightByteBuffer, 0, bytesRead);
										}
									} else if (bytesRead > 0) {
										os.write(buffer, 0, bytesRead);
									}

									super.bytesSent += (long)bytesRead;
                                    super.bytesTransferred += (long)bytesRead;

									if (bytesRead < this.bufferSize) {
										break;
									}
								}
							}

							if (bytesRead == -1 || nextBytesRead == -1) {
								fileSent = false;
							}

							//End Encryption/Encoding Methods***************
						} else {
							if (getState() == 6) {
								moreFiles = false;
							} else if (getState() == 5) {
								waitForState(4);
							} else if (getState() == 2) {
								if (super.debugOutput) {
									System.err.println("A send error occurred.");
								}

								moreFiles = false;
							} else if (getState() == 3) {
								if (super.debugOutput) {
									System.err.println("A receive error occurred.");
								}

								moreFiles = false;
							}
						}
					}

					fis.close();
					os.write(StringUtil.toBytes(CRLF));
					super.bytesTransferred += CRLF.length();
				}

				if (waitForState(4) == 4) {
					//write out the trailing boundary and two hyphens.
					StringBuffer end = new StringBuffer();
					end.append("--" + boundary);
					end.append("--" + CRLF);
					os.write(StringUtil.toBytes(end.toString()));

					super.bytesTransferred += end.toString().length();

					if (transferMethod.equals("WinInet")) {
						httpStream = (HttpPostOutputStream)os;
						httpStream.endRequest();
					}

					os.flush();

					if (super.debugOutput) {
						System.err.println("Done sending data.");
					}

					connected = false;
					InputStream is = null;

					if (transferMethod.equals("URLConnection")) {
						is = conn.getInputStream();
					} else if (transferMethod.equals("Sockets")) {
						is = socket.getInputStream();
					} else if (transferMethod.equals("WinInet")) {
						is = new WinInetInputStream(((HttpPostOutputStream)os).getRequestHandle());
					}

					BufferedReader bis = new BufferedReader(new InputStreamReader(is));

					String rHeaders = bis.readLine();

					//Sockets return the response headers, which are read here
					if (transferMethod.equals("Sockets")) {
						while ((rHeaders != null) &&
							   (rHeaders.length() != 0)) {
							if (rHeaders.indexOf("Set-Cookie:") != -1) {
								int colon = rHeaders.indexOf(':');

								if (colon != -1) {
									String cookieStr = new String();
									cookieStr = rHeaders.substring(colon +
											  1, rHeaders.length()).trim();
									super.attributes.put(cookieStr, cookieStr);
								}
							}

							if (rHeaders.indexOf("302 Object moved") != -1) {
								redirected = true;

								if (super.debugOutput) {
									System.out.println(
									"Redirection received via sockets.");
								}
							}

							if (redirected) {
								if (rHeaders.indexOf("Location: ") != -1) {
									redirectUrl = rHeaders.substring(
												  "Location: ".length() +
												  rHeaders.indexOf("Location: "));

									if (super.debugOutput) {
										System.out.println("Redirection to: " +
															  redirectUrl);
									}
								}
							}

							rHeaders = bis.readLine();
						}

						rHeaders = bis.readLine();
					}

					if (super.debugOutput) {
						System.err.println("Retrieving response from server");
					}

					StringBuffer srvMsg = new StringBuffer();

					while ((waitForState(4) == 4) &&
							 (rHeaders != null)) {
						synchronized (this) {
							super.pageContent = (super.pageContent + rHeaders +
									  "\r\n");
						}

						srvMsg.append(rHeaders);
						srvMsg.append("\r\n");
						rHeaders = bis.readLine();
					}

					if (waitForState(4) == 4) {
						setState(1);
						statusMessage = "Transfer completed successfully";

						if (transferMethod.equals("WinInet")) {
							((HttpPostOutputStream)os).closeHandles();
						}
					}
				}

				if (verbose) {
					File deleteSAJTemp = new File(System.getProperty("user.home") +
												  System.getProperty("file.separator") +
												  "SAJFilesTemp.zip");
					deleteSAJTemp.delete();
				}
			}
		} catch (FileNotFoundException e) {
			statusMessage = "File not found\n" + e.toString();
			responseCode = 302;

			if (super.debugOutput) {
				System.err.println(statusMessage);
			}

			setState(2);
		} catch (Exception e) {
			if (connected) {
				statusMessage = "Send error\n";
				responseCode = 300;
				setState(2);
			} else {
				statusMessage = "Receive error\n";
				responseCode = 200;
				setState(3);
			}

			statusMessage += e.toString();

			if (super.debugOutput) {
				System.err.println(statusMessage);
			}
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
			if (socket != null) {
				try { socket.close(); } catch (IOException e) {}
			}
		}

	}


	/**
	 * setPostUrl sets the target URL to be used for the upload. By changing this
	 * using setPostUrl, a process for multiple uploads can be constructed.
	 *
	 * @param url	 the new posturl for the upload.
	 *
	 * @return boolean true if successfully set, false otherwise.
	 *
	 */
	public boolean setPostUrl(URL url) {
		if (!canModify()) {
			return (false);
		}

		if ((url == null)) {
			if (super.debugOutput) {
				System.err.println("Post URL can not be null.");
			}

			return (false);
		}

		this.postUrl = url;

		if (super.debugOutput) {
			System.err.println("Post URL is now \"" + this.postUrl + "\".");
		}

		return (true);
	}

	/**
	 * getPostUrl gets the URL that is the target of the upload.
	 *
	 * @return URL
	 *
	 */
	public URL getPostUrl() {
		return (this.postUrl);
	}


	/**
	 * getAltFileCount returns the number of files in the alternate list.
	 *
	 *
	 * @return int
	 *
	 */
	public int getAltFileCount() {
		return (altFileList.size());
	}

	/**
	 * createZipFile creates SAJFilesTemp.zip in the user's home directory and
	 * fills it with the files in the list. The list is then cleared and the
	 * zip file is added to it instead.
	 *
	 */
	public void createZipFile() {

		try {
			Class.forName("com.ms.security.PolicyEngine");
			com.ms.security.PolicyEngine.assertPermission(
					com.ms.security.PermissionID.FILEIO);
			com.ms.security.PolicyEngine.assertPermission(
					com.ms.security.PermissionID.NETIO);
		} catch (Throwable e) {}
		FileOutputStream oS = null;
		try {
			String fileName = "SAJFilesTemp";

			if (super.debugOutput) {
				System.err.println("Creating " + System.getProperty(
									  "user.home") +
								   System.getProperty("file.separator") +
								   "SAJFilesTemp.zip");
			}

			File zippedFile = new File(System.getProperty("user.home") +
									   System.getProperty("file.separator") +
									   fileName + ".zip");

			if (super.debugOutput) {
				System.err.println("File " + System.getProperty("user.home") +
								   System.getProperty("file.separator") + fileName +
								   ".zip" + " created.");
			}

			oS = new FileOutputStream(zippedFile);
			ZipOutputStream zOS = new ZipOutputStream(oS);

			int compMethod = detectBrowserType();

			zOS.setMethod(compMethod);

			//Bulid the enumeration to parse the filenames
			Enumeration filenames = selectedFiles.keys();
			String currentFile = "";
			File tempFile;
			byte[] buffer;

			super.progress = 0;

			//This Hashtable associates base filenames to the numnber the current version of it has.
			Hashtable fileNameCount = new Hashtable();

			//This Hashtable associates each base directory with its renamed version.
			Hashtable dirNameCount = new Hashtable();

			//This Hashtable associates base directory names to the count of the current version of that directory name
			Hashtable baseDirNameCount = new Hashtable();

			while (filenames.hasMoreElements()) {
				//Set file to zipped to the next file name in the list
				currentFile = (String)filenames.nextElement();

				tempFile = new File(currentFile);

				buffer = new byte[1024];

				CRC32 checksum = new CRC32();
				int read = 0;
				FileInputStream crcFis = new FileInputStream(tempFile);

				while ((read = crcFis.read(buffer)) > -1) {
					checksum.update(buffer, 0, read);
				}

				crcFis.close();

				String zippedName;
				String relPath = (String)selectedFiles.get(tempFile.getAbsolutePath());

				//This chunk of code is ensuring there is no duplication in the file system of the zip archive
				//It is only invoked if the file was added with a directory (i.e. relPath != "\\file")
				if (!(relPath.equals("\\file"))) {
					java.lang.String fileSeperator = System.getProperty("file.separator");
					String fullName = tempFile.getAbsolutePath();
					String directoryName = "";

					//if the file chosen was a directory, set up variables appropriately.
					if (relPath.equals("\\dir")) {
						directoryName = fullName.substring(0,
										fullName.lastIndexOf(fileSeperator));
					} else //file chosen named X:\...\...\fname.ext
					{
						//relPath is the end of tempFile's absolute path.
						//Get everything up to the beginning of relPath
						directoryName = fullName.substring(0,
										fullName.indexOf(relPath) - 1);
					}

					String baseDirectoryName =
							directoryName.substring(directoryName.lastIndexOf(
									fileSeperator) + 1);


					//if this is a directory we have processed before, it keeps
					//the already decided name
					if (dirNameCount.containsKey(directoryName)) {
						zippedName = dirNameCount.get(directoryName).toString() +
									 fileSeperator + relPath;
					} else //this is a new directory
					{
						//if it's new but it matches another directory name
						if (dirNameCount.contains(baseDirectoryName)) {
							Integer i = (Integer)baseDirNameCount.get(
												baseDirectoryName);
							baseDirNameCount.put(baseDirectoryName,
												 new Integer(1 + i.intValue()));

							//record that this new directory will be renamed using the oldname_(number) format
							dirNameCount.put(directoryName,
											 baseDirectoryName + "_(" + i + ")");
						} else //this is a new one but it's unique. No renaming necessary
						{
							dirNameCount.put(directoryName, baseDirectoryName);
							baseDirNameCount.put(baseDirectoryName,
												 new Integer(1));
						}
					}

					//grab the recorded version of the directory's name and construct zippedName
					//(what the filename will be sent as)
					if (relPath.equals("\\dir")) {
						zippedName = ((String)dirNameCount.get(directoryName)) +
									 fileSeperator + tempFile.getName();
					} else //file chosen named X:\...\...\fname.ext
					{
						zippedName = ((String)dirNameCount.get(directoryName)) +
									 fileSeperator + relPath;
					}
				} else //this is a single file. The name will be zipped and sent normally
                {
					zippedName = tempFile.getName();

					if (fileNameCount.containsKey(zippedName)) //a file with the same name is already in the archive
                    {
						//append "_(number)" to the name and
						//keep track of how many other versions have been seen of this file
						Integer i = (Integer)fileNameCount.get(tempFile.getName());
						zippedName = zippedName + "_(" + i + ")";
						Integer j = new Integer(1 + i.intValue());
						fileNameCount.put(tempFile.getName(), j);
					} else //this is the first occurrence of this file. Do not change name
                    {
						fileNameCount.put(zippedName, new Integer(1));
					}
				}

				//if this is not a Windows platform and the Sanitize filename flag is set then sanitize the filename
				ZipEntry entry;

				if ((System.getProperty("os.name")).toLowerCase().startsWith(
							"win") ||
					!sanitizeFileNames) {
					entry = new ZipEntry(zippedName);
				} else {
					entry = new ZipEntry(sanitizeFileName(zippedName));
				}

				entry.setSize(tempFile.length());
				entry.setTime(tempFile.lastModified());
				entry.setCrc(checksum.getValue());

				zOS.putNextEntry(entry);

				int bytes;
				FileInputStream fis = new FileInputStream(tempFile);

				while ((bytes = fis.read(buffer)) > -1) {
					zOS.write(buffer, 0, bytes);
				}

				fis.close();
				zOS.closeEntry();
			}

			zOS.close();

			if (super.debugOutput) {
				System.err.println("Files successfully zipped");
			}

			selectedFiles.clear();

			if (super.debugOutput) {
				System.err.println("Files cleared");
			}

			boolean oldWildcard = wildcard;
			boolean oldRecursive = recursive;
			wildcard = false;
			recursive = false;
			boolean zipAdded = addFile(zippedFile);
			wildcard = oldWildcard;
			recursive = oldRecursive;

			if (zipAdded) {
				if (super.debugOutput) {
					System.err.println("Zipfile added successfully");
				}
			} else {
				if (super.debugOutput) {
					System.err.println("Zipfile NOT added successfully");
				}
			}

		} catch (Throwable e) {
			if (super.debugOutput) {
				System.err.println("Exception : " + e.toString());
			}
			if (oS != null) {
				try { oS.close(); } catch (IOException ioe) {}
			}
		}
	}


	/**
	 * setMaxFiles sets the number of files allowd to be sent to the server
	 * in a single upload request.
	 *
	 * @param maxFiles number of file to be uploaded in single request.
	 *
	 * @return boolean  true if new value was set, false otherwise.
	 *
	 */
	public boolean setMaxFiles(int maxFiles) {
		if (!canModify()) {
			return (false);
		}

		if (maxFiles < -1) {
			if (super.debugOutput) {
				System.err.println("Maximum number of files size must be -1 " +
								   "to disable, or greater than or equal to 0.");
			}

			return (false);
		}

		this.maxFiles = maxFiles;

		if (super.debugOutput) {
			System.err.println("Maximum number of files is now " + this.maxFiles +
							   ".");
		}

		return (true);
	}

	/**
	 * setMaxTransferSize sets the maximum allowable transfer size in bytes.
	 *
	 * @param maxSize  the maximum transfer size in bytes.
	 *
	 * @return boolean  true indicating if the setting of the max transfer size succeeded, false otherwise.
	 *
	 */
	public boolean setMaxTransferSize(long maxSize) {
		if (!canModify()) {
			return (false);
		}

		if (maxSize < -1) {
			if (super.debugOutput) {
				System.err.println("Maximum transfer size must be -1 to " +
								   "disable, or greater than or equal to 0.");
			}

			return (false);
		}

		this.maxTransferSize = maxSize;

		if (super.debugOutput) {
			System.err.println("Maximum transfer size is now " +
							   this.maxTransferSize + ".");
		}

		return (true);
	}

	/**
	 * setAllowSocketFallback sets whether transfers larger than 16 MB are
	 * switched to the sockets method, unless the WinInet method is used.
	 *
	 * @param allowSocketFallback  whether to allow transfer method to change to sockets for large transfers.
	 *
	 */
	public void setAllowSocketFallback(boolean allowSocketFallback) {
		this.allowSocketFallback = allowSocketFallback;
	}

	/**
	 * addFilesRecursive recursively scans a supplied directory for all files inside that directory
	 * and its subdirectories, and add them for transfer.
	 *
	 * @param diskFile  directory to be scanned.
	 *
	 * @return boolean indicates status of file adds.
	 *
	 */
	public boolean addFilesRecursive(File diskFile) {
		try {
			try {
				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			} catch (Throwable e) {}
			String fullFilename = diskFile.toString();
			File tempFile;
			String fileDir;
			String fileWildcard;

			int astrisk = fullFilename.indexOf('*');
			int questionmark = fullFilename.indexOf('?');
			int lastpos = fullFilename.lastIndexOf(File.separatorChar);

			if (!(diskFile.isDirectory())) {
				if ((astrisk < lastpos) && (questionmark < lastpos)) {
					return (false);
				}

				fileDir = fullFilename.substring(0, lastpos);
				fileWildcard = fullFilename.substring(lastpos + 1);
				tempFile = new File(fileDir);

				if (!(tempFile.isDirectory())) {
					return (false);
				}
			} else {
				fileDir = diskFile.toString();
				tempFile = new File(fileDir);
				fileWildcard = null;
			}

			baseDirectory = fileDir;

			return (addFiles(tempFile, fileWildcard));
		} catch (NullPointerException nullExc) {
			return (false);
		}
	}

	/**
	 * Creates a new upload worker whose transfer is started using its
	 * Runnable interface.
	 *
	 * @param applet	a reference to the applet running this upload.
	 *
	 */
	public UploadWorker(UploadClient applet) {
		super.appletHost = applet;
	}

	/**
	 * addFormElement adds a new form element to be sent with this upload.
	 * Form elements are sent in standard POST format. A single form element
	 * name may have multiple values associated with it.
	 *
	 * @param element	the name of the new form element. This value must be present.
     *
	 * @param value	 the value of the new form element. This value must be present.
     *
	 *
	 * @param replace   if true, any previous values for this element will be lost, otherwise
		appending the new value.
	 *
	 * @return boolean   true if element was successfully added to the form, false otherwise.
	 *
	 */
	public boolean addFormElement(String element, String value, boolean replace) {
		if (!canModify()) {
			return (false);
		}

		if ((element == null) || (value == null)) {
			if (super.debugOutput) {
				System.err.println("Neither element or value can be null.");
			}

			return (false);
		}

		if (replace || !formElements.containsKey(element)) {
			formElements.put(element, new Vector());
        }

		((Vector)formElements.get(element)).addElement(value);

		if (super.debugOutput) {
			if (replace) {
				System.err.println("All previous values for \"" + element +
								   "\" were removed.");
			}

			System.err.println("\"" + value + "\" added to form element \"" +
							   element + "\".");
		}

		return (true);
	}

	/**
	 * setSendLastModified turns the transmission of last modified time for
	 * each file on or off. This value is sent as a GMT date string.
	 *
	 *
	 * @param value   true for transmitting last modified time, false otherwise
	 *
	 */
	public void setSendLastModified(boolean value) {
		sendLastModified = value;
	}


	/**
	 * getProtocolName returns the server response received during the transfer
	 * and clears it.
	 *
	 *
	 * @return String message from server.
	 *
	 */

	public synchronized String getProtocolName() {
		String serverResponse = new String(super.pageContent);
        super.pageContent = "";
		return (serverResponse);
	}

	/**
	 * addFile specifies a single file to be sent with the upload.
	 * filenames must be fully qualified paths, not relative paths.
	 * If wildcards or recursion are enabled, the file is handed to
	 * addWildcardFiles or addFilesRecursive.
	 *
	 * @param diskFile an instance of File class for the file to be sent with the upload.
	 *
	 * @return boolean  true if the file was successfully added to the list, false otherwise.
	 *
	 */

	public boolean addFile(File diskFile) {
		if (!canModify()) {
			return (false);
		}

		try {
			Class.forName("com.ms.security.PolicyEngine");
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
		} catch (Throwable e) {}
		if (diskFile == null) {
			if (super.debugOutput) {
				System.err.println("Filename can not be null.");
			}

			return (false);
		}

		if (wildcard) {
			return (addWildcardFiles(diskFile));
		}

		if (recursive) {
			return (addFilesRecursive(diskFile));
		}

		if (!diskFile.isFile()) {
			if (super.debugOutput) {
				System.err.println("The file is not a file.");
			}

			return (false);
		}

		if (!diskFile.canRead()) {
			if (super.debugOutput) {
				System.err.println("The file can not be read.");
			}

			return (false);
		}

		String fileName = diskFile.getAbsolutePath();

		if (fileName == null) {
			if (super.debugOutput) {
				System.err.println("Unable to get the canonical path of \"" +
								   diskFile + "\".");
			}

			return (false);
		}

		if (selectedFiles.containsKey(fileName)) {
			if (super.debugOutput) {
				System.err.println("The file " + diskFile + " was already in the list.");
			}

			return (false);
		} else {
			if (useAltFileList) {
				altFileList.put(fileName, "\\file");
			} else {
				selectedFiles.put(fileName, "\\file");
			}

			if (super.debugOutput) {
                System.err.println("The file " + diskFile +
								   " was successfully added to the list.");
			}

			return (true);
		}
	}

	/**
	 * setWildcard allows you to send files if you use the wildcard
	 * characters "*" and "?" in the filename.
	 * The "*" character represents zero or more characters, while the "?"
	 * represents a single character in the filename.
	 *
	 * @param wc  true enables wildcard, false for disabled.
	 *
	 */
	public void setWildcard(boolean wc) {
		wildcard = wc;
	}

	/**
	 * setMinFiles sets the minimum number of files that tbis upload may send.
	 *
	 * @param minFiles	value for the minimum number of files allowed.
	 *
	 * @return boolean true if the minimum number of files was set successfully, false otherwise.
	 *
	 */
	public boolean setMinFiles(int minFiles) {
		if (!canModify()) {
			return (false);
		}

		if (minFiles < -1) {
			if (super.debugOutput) {
				System.err.println("Minimum number of files size must be -1 " +
								   "to disable, or greater than or equal to 0.");
			}

			return (false);
		}

		this.minFiles = minFiles;

		if (super.debugOutput) {
			System.err.println("Minimum number of files is now " + this.minFiles +
							   ".");
		}

		return (true);
	}

	/**
	 * getAltlFileNames returns the names of the alternate files in an alternate list.
	 *
	 *
	 * @return String[]
	 *
	 */
	public String[] getAltFileNames() {
		String[] fileNames = new String[altFileList.size()];
		Enumeration e = altFileList.keys();

		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = (String)e.nextElement();
		}

		return (fileNames);
	}

	/**
	 * getAltFileTotalSize returns the total size of the files in the alternate list.
	 *
	 *
	 * @return long
	 *
	 */
	public long getAltFileTotalSize() {
		try {
            try {
                Class.forName("com.ms.security.PolicyEngine");
                com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
                com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
            } catch (Throwable e) {}
            long totalSize = 0;
			String[] fileNames = new String[altFileList.size()];
			Enumeration e = altFileList.keys();

			for (int i = 0; i < fileNames.length; i++) {
				File f = new File((String)e.nextElement());
				totalSize += f.length();
			}

			return (totalSize);
		} catch (NullPointerException nullExc) {
			return (0);
		}
	}

	/**
	 * setUseAltFileList sets the uploader to use the alternate file list
	 * when calling the addFile method. Setting it to true starts a new
	 * alternate list, which may be retrieved using the getAltFileNames method.
	 *
	 * @param altList  true for storage of file list elsewhere, false for using normal list
     *
	 */
	public void setUseAltFileList(boolean altList) {
		if (altList) {
			altFileList = new Hashtable();
		}

		useAltFileList = altList;
	}

	/**
	 * addFiles is a recursive utility method used to add files from nested
	 * subdirectories of a base directory.
	 *
	 * @param diskTree	 Base directory to be recursively scanned
     *
	 * @param fileWildcard   Selection criteria for files to be chosen.
	 *
	 *
	 * @return boolean
	 *
	 */
	private boolean addFiles(File diskTree, String fileWildcard) {
		String[] listNames;
		int i;

		try {
			try {
				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			} catch (Throwable e) {}
			listNames = diskTree.list();

			//  ***  Adds files to the upload list if it matches the wildcard
			if (fileWildcard != null) {
				String[] wildcardFiles = diskTree.list(new WildcardFilter(
                        fileWildcard, true));

				for (i = 0; i < wildcardFiles.length; i++) {
					File appFile = new File(diskTree, wildcardFiles[i]);

					if (selectedFiles.containsKey(appFile.toString())) {
						if (super.debugOutput) {
							System.err.println("The file " + diskTree +
											   " was already in the list.");
						}
					} else {
						String fileName = appFile.toString();

						if (useAltFileList) {
							altFileList.put(appFile.toString(),
											fileName.substring(
													baseDirectory.length() + 1));
						} else {
							selectedFiles.put(appFile.toString(),
											  fileName.substring(
													  baseDirectory.length() +
													  1));
						}
					}
				}
			} else {
				//*** Adds all files to the upload list underneath the current directory
				for (i = 0; i < listNames.length; i++) {
					File appFile = new File(diskTree, listNames[i]);

					if (appFile.isFile()) {
						if (selectedFiles.containsKey(appFile.toString())) {
							if (super.debugOutput) {
								System.err.println("The file " + diskTree +
												   " was already in the list.");
							}
						} else {
							String fileName = appFile.toString();

							if (useAltFileList) {
								altFileList.put(appFile.toString(),
												fileName.substring(
														baseDirectory.length() +
														1));
							} else {
								selectedFiles.put(appFile.toString(),
												  fileName.substring(
														  baseDirectory.length() +
														  1));
							}
						}
					}
				}
			}

			for (i = 0; i < listNames.length; i++) {
				//---- RECURSIVELY SCANS EACH SUBDIRECTORY TO REFILL THE LIST ----
				if ((new File(diskTree, listNames[i])).isDirectory()) {
					addFiles(new File(diskTree, listNames[i]), fileWildcard);
				}
			}

			return (true);
		} catch (NullPointerException nullExc) {
			return (false);
		}
	}

	/**
	 * setFormName sets the name of the html form to be used with this upload.
	 *
	 * @param formName   name of form containing filename element
	 *
	 * @return boolean   true if name was successfully set, false otherwise.
	 *
	 */
	public boolean setFormName(String formName) {
		this.formName = formName;

		return (true);
	}

	/**
	 * getFormName gets the name of the form being used with this upload.
	 *
	 *
	 * @return String
	 *
	 */
	public String getFormName() {
		return (this.formName);
	}

	/**
	 * sanitizeFileName may be used to strip illegal characters from a string in order to create
	 * a valid filename. "%2f" is replaced with "_-_".
	 *
	 * @param fileName	string that may contain illegal characters for a filename.
	 *
	 * @return String	legal filename(portion)
	 *
	 */
	private String sanitizeFileName(String fileName) {
		StringBuffer sFileName = new StringBuffer();
		char currChar = ' ';
		int fLen = fileName.length();

		for (int i = 0; i < fLen; i++) {
			if (fileName.startsWith("%2f")) {
				sFileName.append("_-_");
				fileName = fileName.substring(3);
				i += 2;
			} else {
				currChar = fileName.charAt(0);

				if ((currChar < ' ') ||
					(currChar == '\\') ||
					(currChar == '<') ||
					(currChar == '>') ||
					(currChar == '|') ||
					(currChar == '"') ||
					(currChar == '*') ||
					(currChar == '?')) {
					currChar = '_';
				}

				sFileName.append(currChar);
				fileName = fileName.substring(1);
			}
		}

		String cleanFileName = sFileName.toString();

		return (cleanFileName);
	}

	//**************************************************************************

	/**
	 * run is the method run when the UploadWorker is instantiated using
	 * the Thread object interface.
	 *
	 *
	 */
	public void run() {
		try {
			Class.forName("com.ms.security.PolicyEngine");
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
		} catch (Throwable e) {}

		if (super.debugOutput) {
			System.err.println("Starting main loop.");
		}

		runTransfer();
	}

	/**
	 * addWildcardFiles is a utility method to add files to the selectedFiles list based
	 * on wildcard parameter. It can also add files to the alternate list based
	 * on the same criteria.
	 *
	 * @param diskFile	This is the file whose name contains wildcard characters.
	 *
	 * @return boolean	 true if files were successfully added, false otherwise.
	 *
	 */
	public boolean addWildcardFiles(File diskFile) {
		try {
			try {
				Class.forName("com.ms.security.PolicyEngine");
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			} catch (Throwable e) {}
			String fullFilename = diskFile.toString();
			String[] wildcardList;
			String fileDir = null;
			String fileWildcard = null;
			int i;

			int astrisk = fullFilename.indexOf('*');
			int questionmark = fullFilename.indexOf('?');
			int lastpos = fullFilename.lastIndexOf(File.separatorChar);

			if (!diskFile.isDirectory()) {
				if ((astrisk < 0) && (questionmark < 0)) {
					return (false);
				}

				String tempFileDir = fullFilename.substring(0, lastpos);
				fileWildcard = fullFilename.substring(lastpos + 1);
				diskFile = new File(tempFileDir);

				if (!(diskFile.isDirectory())) {
					return (false);
				}
			} else {
				fileDir = diskFile.toString();
				diskFile = new File(fileDir);
				fileWildcard = "*";
			}

			wildcardList = diskFile.list(new WildcardFilter(fileWildcard, true));

			for (i = 0; i < wildcardList.length; i++) {
				File appFile = new File(diskFile, wildcardList[i]);

				if (appFile.isFile()) {
					if (selectedFiles.containsKey(appFile.toString())) {
						if (super.debugOutput) {
							System.err.println("The file " + appFile +
											   " was already in the list.");
						}
					} else {
						String fileName = appFile.toString();

						if (useAltFileList) {
							altFileList.put(appFile.toString(), "\\dir");
						} else {
							selectedFiles.put(appFile.toString(), "\\dir");
						}
					}
				}
			}

			return (true);
		} catch (NullPointerException nullExc) {
			return (false);
		}
	}


	/**
	 * setMd5Enabled sets whether the client will automatically generate an
	 * MD5 hash for each file sent to the server. When enabled, the client
	 * reads each file twice: once to generate the hash, and a second time
	 * to send the file to the server. The hash is sent along with the
	 * file in the X-MD5 header.
	 *
	 * @param md5Enable    enables/disables the Md5 hash generation
	 *
	 */
	protected void setMd5Enabled(boolean md5Enable) {
		this.md5Enabled = md5Enable;
	}

}
