package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import netscape.javascript.JSObject;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public class DownloadClient extends TransferApplet {
	private String target = null;

	private Downloader downloader = null;

	// Can files be renamed? (by default, yes)
	private boolean renameEnabled = true;

	// Other variables
	private DownloadDialog downloadDialog = null;
	private DownloadPanel downloadPanel = null;
	private boolean dialogCreated = false;
	private String versionString = "2.0"; // software version

	private String cancelDialogTitle = "Download Canceled";
	private String cancelDialogMessage = "The download has already been canceled.";
	private String confirmDialogTitle = "Do you agree to download?";
	private String confirmDialogMessage = "The following files have been selected "
			+ "for downloading. Do you agree to download?";

	// The text for buttons
	private String renameButtonText = "Rename File";
	private String downloadButtonText = "Download";
	private String removeButtonText = "Remove File";

	// The caption for the download list frame.
	private String downloadFrameCaption = "File Download List";

	// the name of JavaScript Function that will be called when user pressed cancel in the confirm dialog box
	private String onCancelHandler = "SAJFileConfirm_OnCancel";
	/**
	* These variables are for selecting the download folder, either
	* with the FolderDialog or with the native file dialog.
	**/
	// Folder selection variables
	private FolderDialog folderDialog=null; // The actual folder dialog box.
	private boolean popupFolderSelection =false; // Should the dialog pop up as soon as the applet is initialized?
	private String folderSelectTitle="Select Download Folder"; // This is the title of the dialog box.
	private boolean hiddenFolderSelection=false; // Should the folder dialog pop up when the download starts?
	private String downloadStatusTitle="";
	private boolean useNativeFolderSelection = true;
	private java.awt.FileDialog nativeFileDialog;

	public void init(){
		downloader = new Downloader(this);
		downloader.setBrowserType(Browser.detectBrowser());

		readParameters();
		setupDefaults();

		if(!Static){
			if(!small){
				Dimension screensize=Toolkit.getDefaultToolkit().getScreenSize();

				int xloc, yloc;
				if(downloadDialogX>1){ // Absolute position.
					xloc = downloadDialogX.intValue();
				}
				else{
					// Fraction of the screen size.
					xloc = (int)(downloadDialogX*screensize.width);
				}
				if(downloadDialogY>1){ // Absolute position.
					yloc=downloadDialogY.intValue();
				}
				else{
					yloc=(int)(downloadDialogY*screensize.height);
				}

				downloadDialog = new DownloadDialog(this, getFileList(), renameEnabled, cancelButtonEnabled, downloadButtonEnabled, downloadLabels, fileListFont, foregroundColor, backgroundColor,downloadFrameCaption, downloadButtonText, cancelButtonText, renameButtonText, removeButtonText, selectFolderButtonText);
				downloadDialog.setLocation(xloc,yloc);
				downloadDialog.show();
				dialogCreated = true;
			}
			else{
				downloadPanel = new DownloadPanel(this, getFileList(), renameEnabled, cancelButtonEnabled, downloadButtonEnabled, downloadLabels, fileListFont, foregroundColor, backgroundColor, downloadButtonText, renameButtonText, removeButtonText, selectFolderButtonText);

				setLayout(new BorderLayout());
				add("Center",downloadPanel);

				validate();

				dialogCreated = true;
			}

		} // End if(!Static) statement


		// Now bring up the folder selection if necessary.
		if(popupFolderSelection){
			if (!useNativeFolderSelection) {
				folderDialog=new FolderDialog(folderSelectTitle,this, null);
				folderDialog.show();
			} else {
				try {
					try {
						PrivilegeManager.enablePrivilege("UniversalConnect");
						PrivilegeManager.enablePrivilege("UniversalFileAccess");
					} catch (ForbiddenTargetException e) {
						String err = "Enable permissions error: " + e;
						if(debug){
							System.err.println("Open download folder: " + err);
						}
						return;
					}

					Frame dialogFrame = new Frame();
					nativeFileDialog = new java.awt.FileDialog(dialogFrame,folderSelectTitle, java.awt.FileDialog.SAVE);
					if (getDownloadDirectory() != null) nativeFileDialog.setDirectory(getDownloadDirectory());
					nativeFileDialog.setFile("default");
					nativeFileDialog.show();

					String s = nativeFileDialog.getDirectory();
					if (s != null) doneSelect(s);


					nativeFileDialog.setVisible(false);
					dialogFrame.dispose();
				} catch (Throwable t) {
					if(debug) {
						System.err.println("Unable to bring back dialog selection box.");
					}
				}
			}
		}

		// Tell the page that the applet is loaded.
		String eval = "SAJFileAppletLoaded = true";
		try {
			JSObject win = JSObject.getWindow(this);
			win.eval(eval);
		}
		catch (Throwable e)
		{
			if(debug) System.out.println("SAJFileAppletLoaded is not set correctly.");
		}

		// Start the download right away if requested.
		if(startImmediately){
			startDownload();
		}
		return;
	}


	/** init the transfer */
	private void startTransfer() {

		try {
			Enumeration enumerate = files.keys();
			String temp="";
			while(enumerate.hasMoreElements()) {
				temp=(String)enumerate.nextElement();
				{
					try {
						downloader.addDownload(new URL(temp),new File((String)files.get(temp)), true);
					} catch (MalformedURLException mue) {
						try {
							// Relative URL: resolve it against the document base.
							downloader.addDownload(new URL(getDocumentBase(),temp),new File((String)files.get(temp)), true);
						} catch (MalformedURLException mue2) {
							if(debug) {
								System.err.println("Unable to add \"" + temp + "\" " + mue);
							}
						}
					}
				}
			}
			attachDownloader(downloader);
			(new Thread(downloader)).start();
			downloader.start();
			downloader.loadErrorPage2();
			(new Thread(new DownloadStatus(downloader, this, !hideStatusWindow, downloadStatusTitle))).start();
		} catch (Exception e) {
			System.err.println("Major Error " + e);
			e.printStackTrace();
		}
	}

	/** return the list of files to download in a String[] of URL and file name pairs */
	private synchronized String[] getFileList() {
		String[] temp = new String[2*files.size()];
		String name=null;
		Enumeration enumerate = files.keys();
		for(int index=0; index<temp.length; index+=2) {
			name=(String)enumerate.nextElement();
			temp[index]=name;
			temp[index+1]=((String)files.get(name));
		}

		return temp;
	}

	/** readParameters() - used in init() to do the parameter grunt work */
	private void readParameters() {
		super.setupDownloader(downloader);
		super.configureDownloader(downloader);

		// find out if we're going to use a native folder selection dialog
		if (getParameter("UseNativeFolderSelection") != null) {
			if (getParameter("UseNativeFolderSelection").equals("0")) {
				useNativeFolderSelection = false;
			} else {
				useNativeFolderSelection = true;
			}
		} else {
			useNativeFolderSelection = true;
		}

		if(getParameter("FinalURL") != null){
			try {
				downloader.setErrorUrl(new URL(getParameter("FinalURL")));
			} catch (MalformedURLException mue2) {
				try {
					downloader.setErrorUrl(new URL(getDocumentBase(), getParameter("FinalURL")));
				} catch (MalformedURLException mue3) {
					System.err.println("Final URL is not valid: " + mue2);
				}
			}
		}

		int x=1;
		String name=null,file=null;
		while((name=getParameter("URL"+x))!=null && (file=getParameter("Filename"+x))!=null){
			if(name.length()>0 && file.length()>0){
				addFile(getParameter("URL"+x), getParameter("Filename"+x));
			}
			x++;
		}

		if(getParameter("TotalDownloadSize") != null){
			try{
				if(Long.parseLong(getParameter("TotalDownloadSize")) > 0){
					downloader.setTotalSize(Long.parseLong(getParameter("TotalDownloadSize")));
				}
			}
			catch(NumberFormatException nfe){
				System.err.println("Total Download Size is not valid: " + nfe);
			}
		}

		if (getParameter("DownloadStatusTitle") != null){ // text for frame caption
			downloadStatusTitle = getParameter("DownloadStatusTitle");
		}

		if (getParameter("FolderSelectTitle") != null){ // title of the folder dialog
			folderSelectTitle = getParameter("FolderSelectTitle");
		}
		if (getParameter("PopupFolderSelection") != null){
			if(getParameter("PopupFolderSelection").compareTo("1")==0){
				popupFolderSelection=true;
			}
			else{
				popupFolderSelection=false;
			}
		}

		if (getParameter("HiddenFolderSelectionBox") != null){
			if(getParameter("HiddenFolderSelectionBox").compareTo("1")==0){
				hiddenFolderSelection=true;
			}
			else{
				hiddenFolderSelection=false;
			}
		}

		if(getParameter("UnZipFiles") != null){
			if(getParameter("UnZipFiles").equals("1")){
				downloader.setKeepAlive(true);
				if(debug) System.out.println("Zip files will be unzipped.");
			}
			else{
				downloader.setKeepAlive(false);
			}
		}

		// Dialog texts.
		if(getParameter("CancelDialogTitle") != null){
			cancelDialogTitle = getParameter("CancelDialogTitle");
		}

		if(getParameter("CancelDialogMessage") != null){
			cancelDialogMessage = getParameter("CancelDialogMessage");
		}
		if(getParameter("ConfirmDialogTitle") != null){
			confirmDialogTitle = getParameter("ConfirmDialogTitle");
		}

		if(getParameter("ConfirmDialogMessage") != null){
			confirmDialogMessage = getParameter("ConfirmDialogMessage");
		}
		if(getParameter("ButtonRemoveFileText") != null){
			removeButtonText = getParameter("ButtonRemoveFileText");
		}
		if(getParameter("ButtonRenameFileText") != null){
			renameButtonText = getParameter("ButtonRenameFileText");
		}
		if(getParameter("ButtonDownloadText") != null){
			downloadButtonText = getParameter("ButtonDownloadText");
		}
		if(getParameter("AppletDownloadFrameCaption") != null){
			downloadFrameCaption = getParameter("AppletDownloadFrameCaption");
		}

		applyDownloader(downloader);


		if(getParameter("NoRename") != null){
			renameEnabled = false;
		}
	}

	public String[][] getParameterInfo() {
		String[][] info = new String[][] {{"Name", "Format", "See included help text for" + " parameter information."}, };

		return info;
	}

	public String getAppletInfo() {
		return "File Transfer Classes Copyright Northwind Labs 1998-1999";
	}

	/** addFile(String URL, String Filename) - adds a file to the list of files */
	public synchronized boolean addFile(String URL, String Filename) {
		if(confirming){
			Error = "Waiting for user confirmation.";
			return false;
		}
		else{
			if(URL == null || Filename == null){
				Error = "Given information was null.";
				return false;
			}
			if(files.containsKey(URL)){
				Error = "Information already exists in list.";
				return false;
			}

			else{
				files.put(URL, Filename);

				if(!Static && dialogCreated){
					if(!small){
						downloadDialog.addFile(URL, Filename);
					}
					else{
						downloadPanel.addFile(URL, Filename);
					}
				}
				Error = "Information was successfully added.";
				return true;
			}
		}
	}

	/** renameFile(String URL, String Filename) */
	public synchronized boolean renameFile(String URL, String Filename) {
		if(confirming){
			Error = "Waiting for user confirmation.";
			return false;
		}
		else if(renameEnabled){
			if(URL == null || Filename == null){
				Error = "Given information was null.";
				return false;
			}
			if(!files.containsKey(URL)){
				Error = "Information does not exist in the list.";
				return false;
			}

			else{
				files.put(URL, Filename);

				if(!Static && dialogCreated){
					if(!small){
						downloadDialog.renameFile(URL, Filename);
					}
					else{
						downloadPanel.renameFile(URL, Filename);
					}
				}

				Error = "Information successfully changed.";
				return true;
			}
		}
		else{
			Error = "Information can not be renamed in the list.";
			return false;
		}
	}

	/** removeFile(String URL) - removes a file from the list */
	public synchronized boolean removeFile(String URL) {
		if(confirming){
			Error = "Waiting for user confirmation.";
			return false;
		}
		else if(cancelButtonEnabled){
			if(URL == null){
				Error = "Given information was null.";
				return false;
			}
			if(!files.containsKey(URL)){
				Error = "Information does not exist in the list.";
				return false;
			}

			else{
				files.remove(URL);
				Error = "Information successfully removed from the list.";
				if(!Static){
					if(!small){
						downloadDialog.removeFile(URL);
					}
					else{
						downloadPanel.removeFile(URL);
					}
				}
				return true;
			}
		}
		else{
			Error = "Information can not be removed from the list.";
			return false;
		}
	}


	/** getNumberOfFiles() - returns the number of files in the list */
	public synchronized int getNumberOfFiles(){
		Error = "Returning number of files to be downloaded.";
		return files.size();
	}

	/** getFileNumber(int location) - returns the file name stored for the given position of the list */
	public synchronized String getFileNumber(int location){
		if(location < 0 || location >= files.size()){
			Error = "Index is out of range.";
			return null;
		}
		String[] names = getFileList();
		Error = "Information successfully retrieved.";
		return (String)files.get(names[2*location]);
	}

	/** getURLNumber(int location) - returns the entry at the given position of the URL and file name list */
	public synchronized String getURLNumber(int location){
		if(location < 0 || location >= files.size()){
			Error = "Index is out of range.";
			return null;
		}
		String[] names = getFileList();
		Error = "Information successfully retrieved.";
		return names[2*location];
	}

	public boolean isNS()
	{
		if(downloader == null)
			return false;
		if(downloader.getBrowserType() != 2)
			return false;

		return true;
	}

	public boolean isIE()
	{
		if(downloader == null)
			return false;
		if(downloader.getBrowserType() != 4)
			return false;

		return true;
	}

	/** dialogDone(MessageDialog) - called when a dialog is closed; continues the download after the confirm dialog */
	public void dialogDone(MessageDialog dialog) {
		if(dialog == confirmDialog) {
			confirming = false; // the user has confirmed
			allowDownload = dialog.getResult();
			startDownload();
		}
	}

	/** startDownload() - userfunction to start downloading the files. Can be used after the GUI has
	been invoked. */
	public void startDownload() {
		if (confirming) {
			Error = "Waiting for user confirm.";
			return;
		} else if (realCancel) {
			// show warning dialog
			new MessageDialog(parentFrame, cancelDialogTitle, cancelDialogMessage, false, false);
			return;
		}
		if (!Static) {                 // download dialog
			if (!small) {              // normal mode (non-small)
				if (!downloadDialog.isDownloadClicked()) {  // download button is not clicked yet
					downloadDialog.show();
					return;
				}
				if (downloadDialog.isCancelClicked()) {   // cancel button was clicked on the download dialog box
					realCancel = true;
					// show warning dialog
					new MessageDialog(parentFrame, cancelDialogTitle, cancelDialogMessage, false, false);
					return;
				}
			} else {	// small mode
				if (!downloadPanel.isDownloadClicked()) {
					downloadPanel.show();
					return;
				}
				if (downloadPanel.isCancelClicked()) {
					realCancel = true;
					// show warning dialog
					new MessageDialog(parentFrame, cancelDialogTitle, cancelDialogMessage, false, false);
					return;
				}
			}
		}
		else {	// Ask for the download folder before the transfer starts.
			if(hiddenFolderSelection){
				try {
					try {
						PrivilegeManager.enablePrivilege("UniversalConnect");
						PrivilegeManager.enablePrivilege("UniversalFileAccess");
					} catch (ForbiddenTargetException e) {
						String err = "Enable permissions error: " + e;
						if(debug){
							System.err.println("Open download folder: " + err);
						}
						return;
					}

					Frame dialogFrame = new Frame();
					nativeFileDialog = new java.awt.FileDialog(dialogFrame,folderSelectTitle, java.awt.FileDialog.SAVE);
					if (getDownloadDirectory() != null) nativeFileDialog.setDirectory(getDownloadDirectory());
					nativeFileDialog.setFile("default");
					nativeFileDialog.show();

					String s = nativeFileDialog.getDirectory();
					if (s != null) doneSelect(s);


					nativeFileDialog.setVisible(false);
					dialogFrame.dispose();
				} catch (Throwable t) {
					if(debug) {
						System.err.println("Unable to bring back dialog selection box.");
					}
				}
			}
			confirming = false;
		}

		startTransfer(); // begin to download
	}

	/** setTarget(String Target) */
	public synchronized boolean setTarget(String temp){
		target = temp;
		return(true);
	}

	/** getTarget() - returns the target where the files are to be located */
	public synchronized String getTarget(){
		return(target);
	}


	// These functions set the dialog texts, mostly for JavaScript.
	/** setCancelDialogTitle(String _cancelDialogTitle) */
	public synchronized void setCancelDialogTitle(String _cancelDialogTitle){
		cancelDialogTitle = _cancelDialogTitle;
	}

	/** setCancelDialogMessage(String _cancelDialogMessage) */
	public synchronized void setCancelDialogMessage(String _cancelDialogMessage){
		cancelDialogMessage = _cancelDialogMessage;
	}

	/** setConfirmDialogTitle(String _confirmDialogTitle) */
	public synchronized void setConfirmDialogTitle(String _confirmDialogTitle){
		confirmDialogTitle = _confirmDialogTitle;
	}

	/** setConfirmDialogMessage(String _confirmDialogMessage) */
	public synchronized void setConfirmDialogMessage(String _confirmDialogMessage){
		confirmDialogMessage = _confirmDialogMessage;
	}

	/** Version - returns the version string */
	public synchronized String Version(){
		return versionString;
	}

	/** cancelTransfer() - stops the transfer that's going on */
	public synchronized void cancelTransfer() {
		downloader.cancel();
	}


	/** doneSelect(String input) - called with the selected folder; moves every file of the list
	into that folder, keeping the part of its path from the last file separator on. */
	public void doneSelect(String input){
		String temp="";
		String directory = "";
		String s = "";
		Enumeration enumerate = files.keys();
		while(enumerate.hasMoreElements()) {
			directory = (String)enumerate.nextElement();
			temp = (String)files.get(directory);
			s = new String("");
			int sep = temp.lastIndexOf(System.getProperty("file.separator"));
			s = (sep < 0) ? input.concat(System.getProperty("file.separator")).concat(temp) : input.concat(temp.substring(sep));
			renameFile(directory, s);
		}
	}

	/** setTotalDownloadSize */
	public void setTotalDownloadSize(long size){
		if(size>0){
			downloader.setTotalSize(size);
		}
	}

	public void setDownloadStatusTitle(String s){
		downloadStatusTitle=s;
	}
}
