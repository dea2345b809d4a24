/*
 * Runs a browser applet that collects URL-to-local-file pairs, lets the user review and confirm
 * them, then hands them to an HttpDownloader for transfer. init builds the downloader, reads page
 * parameters into the shared properties map (URL as key, target file as value), and shows a
 * floating list dialog, an in-page list panel, or no list at all. Page script and the list UI edit
 * the map through addFile, renameFile and removeFile, which refuse changes while a confirmation is
 * pending and copy each change into the visible list once it exists. startDownload moves forward
 * one step per call: with a hidden list it first shows a confirmation dialog and returns, and
 * dialogDone calls it again with the answer. Only after every check passes does startTransfer
 * queue the entries and start the download and status threads.
 */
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

/**
  * This class represents the applet that is seen to clients.  it
  * encapsulates the HttpDownloader class to do the work of actually
  * transferring the files.
  */
public class DownloadClient extends TransferApplet {

    private String target;
    /**
     * Created first in init, because readParameters and every later step configure or feed this
     * object.
     */
    private HttpDownloader transfer;
    /**
     * Cleared by the NoRename parameter; when false, renameFile refuses every request, and the
     * flag is also passed to the list dialog or panel.
     */
    private boolean allowRename=true;
    private DownloadDialog listDialog;
    private DownloadPanel listPanel;
    /**
     * Set once init has built the list dialog or panel; addFile, renameFile and doneSelect forward
     * changes to the list UI only when this is true, since the list objects are null before then.
     */
    private boolean started = false;

    private String version = "2.0";
    private String cancelTitle = "Download Canceled";
    private String cancelMessage = "The download has already been canceled.";
    private String confirmTitle = "Do you agree to download?";
    private String confirmMessage = "The following files have been selected for downloading. " +
                                   "Do you agree to download?";
    private String renameButtonText = "Rename File";
    private String downloadButtonText = "Download";
    private String removeButtonText = "Remove File";    
    private String listFrameCaption = "File Download List";    
    /**
     * Name of the page JavaScript function that is called with no arguments when the user declines
     * the confirmation dialog.
     */
    private String cancelCallback = "SAJFileConfirm_OnCancel";
    private FolderSelectDialog folderDialog;
    /**
     * Set by PopupFolderSelection=1; makes init ask for the download folder right away.
     */
    private boolean popupFolderSelection = false;
    private String folderSelectTitle = "Select Download Folder";
    /**
     * Set by HiddenFolderSelectionBox=1; together with non-native selection, it makes the
     * confirmation step use FileConfirmDialog with its built-in folder browser.
     */
    private boolean hiddenFolderSelection = false;
    private String statusTitle = "";
    /**
     * True unless UseNativeFolderSelection is 0; chooses the platform FileDialog over the AWT
     * FolderSelectDialog for picking a folder.
     */
    private boolean nativeFolderSelection = true;
    private FileDialog fileDialog;

    /**
     * call back method called at start of applet.
     */
    public void init()
    {
        // Create a transfer object.
        transfer = new HttpDownloader(this);

        // Do browser type detection
        transfer.setBrowserType(TransferEngine.detectBrowserType());

        // Read in parameters from the html file
        readParameters();

        // Compute the parent frame
        findParentFrame();
        
        // The list UI exists only when the file list is not hidden; useAppletInBrowser chooses
        // between a separate dialog window and a panel embedded in the applet area.
        if (!super.hideFileList) {
            if (!super.useAppletInBrowser) {
                 Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                 int x;
                 int y;
                 // Offsets above 1 are pixel positions, and others are fractions of the screen
                 // size: on a screen 1280 pixels wide, an X offset of 0.25 gives x = 320, while
                 // 300 gives x = 300.
                 if (super.frameXOffset > 1)
                    x = super.frameXOffset.intValue();
                 else //Division value from 0 to 1
                    x = (int) (super.frameXOffset * dim.width);
                 if (super.frameYOffset > 1)
                    y = super.frameYOffset.intValue();
                 else //Division value from 0 to 1
                    y = (int) (super.frameYOffset * dim.height);
                 // Built from the entries that readParameters already added, so the files listed
                 // in the page parameters appear at once.
                 listDialog = new DownloadDialog(this,
                                               getFileEntries(),
                                               allowRename,
                                               super.removeEnabled,
                                               super.buttonColor,
                                               super.stringColor,
                                               super.fileListColor,
                                               super.fileListStringColor,
                                               super.backgroundColor,
                                               listFrameCaption,
                                               this.downloadButtonText,
                                               this.quitButtonText,
                                               this.renameButtonText,
                                               this.removeButtonText,
                                               this.removeAllButtonText);
                 listDialog.setLocation(x,y);
                 listDialog.show();
                 started = true;
            }
            else {
                 listPanel = new DownloadPanel(this,
                                               getFileEntries(),
                                               allowRename,
                                               super.removeEnabled,
                                               super.buttonColor,
                                               super.stringColor,
                                               super.fileListColor,
                                               super.fileListStringColor,
                                               super.backgroundColor,
                                               this.downloadButtonText,
                                               this.renameButtonText,
                                               this.removeButtonText,
                                               this.removeAllButtonText);

                 // BorderLayout lets the panel fill the applet area, and validate lays it out
                 // after the add.
                 this.setLayout(new BorderLayout());
                 this.add("Center",listPanel);
                 this.validate();
                 started = true;
            }
        }
        // Asks for the download folder at start-up, before autoStart, so the chosen folder is
        // already applied to every entry when a download begins.
        if (popupFolderSelection == true)
        {
            if (!nativeFolderSelection)
            {
                // The AWT browser starts at its default path and calls doneSelect when the user
                // presses Done.
                folderDialog = new FolderSelectDialog(folderSelectTitle, this, null);
                folderDialog.show();
            }
            else
            {
                try
                {
                    // These privilege requests go through netscape.security.PrivilegeManager; if
                    // they are refused, init returns at once, which also skips setting
                    // SAJFileAppletLoaded and the autoStart step.
                    try {
                     netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
                     netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
                    }
                    catch (netscape.security.ForbiddenTargetException ex)
                    {
                        String status = new StringBuffer("Enable permissions error: ").append(ex).toString();
                        if (super.debug) System.err.println(new StringBuffer("Open download folder: ").append(status).toString());
                        return;
                    }

                    Frame currentFrame = new Frame();
                    // The SAVE-mode FileDialog is used only to pick a folder: the preset name
                    // fills the file field, and only the chosen directory is read afterwards,
                    // while the file name is ignored.
                    fileDialog = new FileDialog(currentFrame, folderSelectTitle, FileDialog.SAVE);
                    if(getDefaultDirectory()!=null)
                        fileDialog.setDirectory(getDefaultDirectory());

                    fileDialog.setFile("default");
                    fileDialog.show();
                    String newPath = fileDialog.getDirectory();
                    // getDirectory is null when the dialog is cancelled, and in that case the
                    // current target paths stay as they are.
                    if(newPath!=null)
                        doneSelect(newPath);

                    fileDialog.setVisible(false);
                    // The temporary Frame only parents the dialog and is released here.
                    currentFrame.dispose();
                }
                catch (Throwable errs)
                {
                    if (super.debug) System.err.println("Unable to bring back dialog selection box.");
                }
            }
        }

        try {
                // Sets a page-level JavaScript flag once initialization has got this far;
                // failures, such as having no JavaScript bridge, are only logged in debug mode.
                JSObject.getWindow(this).eval("SAJFileAppletLoaded = true");
        } catch (Throwable errs) {
             if (super.debug) System.out.println("SAJFileAppletLoaded is not set correctly.");
        }

        // With autoStart, startDownload runs immediately and goes through the same confirmation
        // steps as a download the user starts.
        if (autoStart == true) {
            startDownload();
        }
    }

    /**
     * Queues every entry of the properties map on the downloader and starts it; startDownload
     * calls it only after all of its checks pass.
     */
    private void startTransfer() {
        try {
            String url;
            Enumeration e = super.properties.keys();
            while (e.hasMoreElements()) {
                url = (String)e.nextElement();
                // Each key is tried as an absolute URL first; a relative one such as "files/a.zip"
                // fails that step and is resolved against the page's document base, and a key that
                // fails both is skipped and logged in debug mode.
                try {
                    transfer.addFile(new URL(url), new File((String)super.properties.get(url)),
                        true);
                } catch (MalformedURLException ex) {
                    try {
                        transfer.addFile(new URL(getDocumentBase(), url),
                            new File((String)super.properties.get(url)), true);
                    } catch (MalformedURLException ex2) {
                        if (super.debug) System.err.println(new StringBuffer("Unable to add \"").append(url).append("\" ").append(ex).toString());
                    }
                }
            }
            // Cookies are copied onto the downloader before its thread is started.
            importCookies(transfer);
            (new Thread(transfer)).start();
            transfer.start();
            // The status window runs on its own thread and is shown only when hideTransferStatus
            // is false; its title comes from DownloadStatusTitle or setDownloadStatusTitle.
            transfer.updateFileCount();
            (new Thread(new TransferStatusWindow(transfer, this, !hideTransferStatus, statusTitle))).start();
        }
        catch (Exception ex) {
            // Any failure while queueing or starting is printed whatever the debug setting, and
            // nothing is retried.
            System.err.println(new StringBuffer("Major Error ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Flattens the map into one array of length 2*size, in the map's key enumeration order; with
     * two entries the array has length 4, and entry 1's URL sits at index 2 with its file at index
     * 3, which is how getURLNumber and getFileNumber use index*2.
     */
    private synchronized String[] getFileEntries() {
        String[] t = new String[super.properties.size()*2];
        Enumeration e = super.properties.keys();
        String property = null;
        // Entries alternate: url, then its file name
        for (int i = 0; i < t.length; i += 2) {
            property = (String)e.nextElement();
            t[i] = property;
            t[i+1] = (String)super.properties.get(property);
        }

        return t;
    }

//
// This function reads in the parameters from the html page.
//
    private void readParameters()
    {
        // Read the applet and transfer parameters from html
        readAppletParameters(transfer);

        // The shared applet and transfer settings are read through the base class before the
        // download-specific parameters below.
        readTransferParameters(transfer);

        // Only the value "0" turns native selection off; if the parameter is absent or has any
        // other value, native selection stays on.
        if (getParameter("UseNativeFolderSelection") != null) {
            if (getParameter("UseNativeFolderSelection").equals("0"))
            {
                nativeFolderSelection = false;
            }
            else
            {
                nativeFolderSelection = true;
            }
        } else {
            nativeFolderSelection = true;
        }

        // FinalURL is resolved the same way as file URLs, absolute first and then relative to the
        // document base; an invalid value is reported and otherwise ignored.
        if (getParameter("FinalURL") != null) {
            try {
                transfer.setFinalUrl(new URL(getParameter("FinalURL")));
            } catch (MalformedURLException ex) {
                try {
                    transfer.setFinalUrl(new URL(getDocumentBase(), getParameter("FinalURL")));
                } catch (MalformedURLException ex2) {
                    System.err.println(new StringBuffer("Final URL is not valid: ").append(ex).toString());
                }
            }
        }

        //Get the params
        int i = 1;
        // Reads URL1/Filename1, URL2/Filename2 and so on, and stops at the first index where
        // either parameter is missing; a pair with an empty value is skipped without stopping.
        // With URL1, Filename1, URL2, an empty Filename2, URL3 and Filename3, entries 1 and 3 are
        // added.
        for (; getParameter(new StringBuffer("URL").append(i).toString()) != null && getParameter(new StringBuffer("Filename").append(i).toString()) != null; i++) {
            if ((getParameter(new StringBuffer("URL").append(i).toString()).length() > 0) && 
                    (getParameter(new StringBuffer("Filename").append(i).toString()).length() > 0)) {
                // Goes through addFile, so a duplicate URL in the page is dropped; no list UI
                // exists yet at this point, so only the map is filled.
                addFile(getParameter(new StringBuffer("URL").append(i).toString()), 
                        getParameter(new StringBuffer("Filename").append(i).toString()));
            }
        }

        // Only positive sizes are passed on; zero or negative values are ignored without a
        // message, and non-numbers are printed.
        if (getParameter("TotalDownloadSize") != null) {
            try {
                if (Long.parseLong(getParameter("TotalDownloadSize")) > 0) {
                    transfer.setTotalSize(Long.parseLong(getParameter("TotalDownloadSize")));
                }
            } catch (NumberFormatException ex) {
                System.err.println(new StringBuffer("Total Download Size is not valid: ").append(ex).toString());
            }
        }

        if (getParameter("DownloadStatusTitle") != null) {
            statusTitle = getParameter("DownloadStatusTitle");
        }

        if (getParameter("FolderSelectTitle") != null) {
            folderSelectTitle = getParameter("FolderSelectTitle");
        }
        // Only the exact value "1" turns popup selection on; any other value turns it off, and an
        // absent parameter keeps the default.
        if (getParameter("PopupFolderSelection") != null) {
            if (getParameter("PopupFolderSelection").compareTo("1") == 0)
                popupFolderSelection = true;
            else
                popupFolderSelection = false;
        }
        if (getParameter("HiddenFolderSelectionBox") != null) {
            if (getParameter("HiddenFolderSelectionBox").compareTo("1") == 0)
                hiddenFolderSelection = true;
            else
                hiddenFolderSelection = false;
        }

        if (getParameter("UnZipFiles") != null) {
            if (getParameter("UnZipFiles").equals("1")) {
                transfer.setUnzipEnabled(true);
                if (super.debug) System.out.println("Zip files will be unzipped.");
            } else {
                transfer.setUnzipEnabled(false);
            }
        }
        if (getParameter("CancelDialogTitle") != null) {
            cancelTitle = getParameter("CancelDialogTitle");
        }
        if (getParameter("CancelDialogMessage") != null) {
            cancelMessage = getParameter("CancelDialogMessage");
        }
        if (getParameter("ConfirmDialogTitle") != null) {
            confirmTitle = getParameter("ConfirmDialogTitle");
        }
        if (getParameter("ConfirmDialogMessage") != null) {
            confirmMessage = getParameter("ConfirmDialogMessage");
        }
        if (this.getParameter("ButtonRemoveFileText") != null) {
            removeButtonText = this.getParameter("ButtonRemoveFileText");
        }
        if (this.getParameter("ButtonRenameFileText") != null) {
            renameButtonText = this.getParameter("ButtonRenameFileText");
        }
        if (this.getParameter("ButtonDownloadText") != null) {
            downloadButtonText = this.getParameter("ButtonDownloadText");
        }
        if (this.getParameter("AppletDownloadFrameCaption") != null) {
            listFrameCaption = this.getParameter("AppletDownloadFrameCaption");
        }
        readRemoveParameter(transfer);
        // NoRename turns renaming off by its presence alone, whatever its value.
        if (getParameter("NoRename") != null) {
            allowRename = false;
        }
    }//end readParameters

    public String[][] getParameterInfo() 
    {
        String[][] info =
        {
            { "Name", "Format",  "See included help text for parameter information." }
        };
        return info;
    }

    public String getAppletInfo() {
        return "File Transfer Classes Copyright Example Corp 1998-1999";
    }

    /**
        Returns true if the file was added successfully.
    */
    public synchronized boolean addFile(String url, String filename)
    {
        // Every edit is refused while a confirmation is pending; each outcome, whether success or
        // refusal, leaves its message in status.
        if (super.awaitingConfirmation)
        {
            super.status = "Waiting for user confirmation.";
            return false;
        }
        else
        {
            if ((url != null) && (filename != null)) {
                //don't duplicate
                if (super.properties.containsKey(url)) {
                    super.status = "Information already exists in list.";
                    return false;
                }
        
                super.properties.put(url, filename);
                // The list UI is updated only once init has built it; before that, the map alone
                // holds the entry and the UI picks it up through getFileEntries.
                if (!super.hideFileList && started) {
                    if (!super.useAppletInBrowser)
                        listDialog.addFile(url, filename);
                    else
                        listPanel.addFile(url, filename);
                }
                super.status = "Information was successfully added.";
                return true;
            } else {
                super.status = "Given information was null.";
                return false;
            }
        }
    }

    /**
        Returns true if the file was renamed successfully.
    */
    public synchronized boolean renameFile(String url, String newFile)
    {
        if (super.awaitingConfirmation)
        {
            super.status = "Waiting for user confirmation.";
            return false;
        }
        else
        {
            // Renaming needs allowRename and a URL that already exists; put then replaces the
            // target file for that URL.
            if (allowRename) {
                if ((url != null) && (newFile != null)) {
                    if (!super.properties.containsKey(url)) {
                        super.status = "Information does not exist in the list.";
                        return false;
                    }
                    
                    super.properties.put(url, newFile);
                    if (!super.hideFileList && started) {
                        if (!super.useAppletInBrowser)
                            listDialog.updateFile(url, newFile);
                        else
                            listPanel.updateFile(url, newFile);
                    }
                    super.status = "Information successfully changed.";
                    
                    return true;
                } else {
                    super.status = "Given information was null.";
                    return false;
                }
            } else {
                super.status = "Information can not be renamed in the list.";
                return false;
            }
        }
    }

    /**
        Returns true if the file was removed successfully.
     */
    public synchronized boolean removeFile(String url) 
    {
        if (super.awaitingConfirmation)
        {
            super.status = "Waiting for user confirmation.";
            return false;
        }
        else if (super.removeEnabled) {
            if (url != null) {
                if (super.properties.containsKey(url)) {
                    super.properties.remove(url);
                    super.status = "Information successfully removed from the list.";

                    if (!super.hideFileList)
                    {
                        if (!super.useAppletInBrowser)
                            listDialog.removeFile(url);
                        else
                            listPanel.removeFile(url);
                    }
                    return true;
                } else {
                    super.status = "Information does not exist in the list.";
                    return false;
                }
            } else {
                super.status = "Given information was null.";
                return false;
            }
        } else {
            super.status = "Information can not be removed from the list.";
            return false;
        }       
    }

    /**
     * The count is the number of distinct URLs in the map.
     */
    public synchronized int getNumberOfFiles()
    {
        super.status = "Returning number of files to be downloaded.";
        return super.properties.size();
    }

    /**
     * Rebuilds the flattened entry array on each call; index 0 to size-1 maps to temp[index*2], so
     * with three files, index 2 reads temp[4] and looks up its file. An out-of-range index returns
     * null.
     */
    public synchronized String getFileNumber(int index)
    {
        if (index >= 0 && index < super.properties.size() ) {
            String property = null;
            String[] temp = getFileEntries();
            
            super.status = "Information successfully retrieved.";
            property = (String)super.properties.get(temp[index * 2]);
                       
            return property;
        }
        else 
        {
            super.status = "Index is out of range.";
            return null;
        }
    }

    /**
     * Uses the same indexing as getFileNumber but returns the URL itself.
     */
    public synchronized String getURLNumber(int index)
    {
        if (index >= 0 && index < super.properties.size() ) {
            String property = null;
            String[] temp = getFileEntries();
            
            super.status = "Information successfully retrieved.";
            property = temp[index * 2];
                        
            return property;
        }
        else 
        {
            super.status = "Index is out of range.";
            return null;
        }
    }


    /**
     * True only when the downloader exists and reports browser type 2, as set from
     * TransferEngine.detectBrowserType in init.
     */
    public boolean isNS() {
        if (transfer == null) return false;
        if (transfer.getBrowserType() != 2) return false;
        return true;
    }
    
    /**
     * True only when the downloader exists and reports browser type 4.
     */
    public boolean isIE() {
        if (transfer == null) return false;
        if (transfer.getBrowserType() != 4) return false;
        return true;
    }

    /**
     * Callback from a confirmation dialog: only the dialog that startDownload stored in
     * super.dialog is accepted. It records the answer, clears the pending flag and calls
     * startDownload again, which then either starts the transfer or runs the cancel callback.
     */
    public void dialogDone(ListDialog dialog)
    {
        if (dialog == super.dialog) 
        {
            super.awaitingConfirmation = false;
            super.transferConfirmed = dialog.isOkPressed();
            startDownload();
        }
    }

    /**
     * Each call moves the download forward one step: a pending confirmation or a cancelled
     * transfer stops it, a visible list must be finished first, and a hidden list needs a
     * confirmation round trip through dialogDone. startTransfer is reached only when every check
     * passes.
     */
    public void startDownload() {
        if (super.awaitingConfirmation)
        {
            super.status = "Waiting for user confirm.";
            return;
        }

        // Once the transfer is cancelled, every later call only shows the cancel message;
        // transferCanceled is only ever set to true in this class.
        if (super.transferCanceled)
        {
            new ListDialog(super.frame, cancelTitle, cancelMessage, false, false);
            return;
        }
        
        if (!super.hideFileList) 
        {
            if (!super.useAppletInBrowser) 
            {
                // While the user has not finished with the list, the call only shows the list
                // again and returns without downloading.
                if (!listDialog.isFinished()) 
                {
                    listDialog.show();
                    return;
                } 
                else if (listDialog.isCancelled()) 
                {
                    // A list closed by cancelling marks the transfer as cancelled from then on.
                    super.transferCanceled = true;
                    new ListDialog(super.frame, cancelTitle, cancelMessage, false, false);
                    return;
                }
            } 
            else 
            {
                if (!listPanel.isFinished()) 
                {
                    listPanel.show();
                    return;
                } 
                else if (listPanel.isCancelled()) 
                {
                    super.transferCanceled = true;
                    new ListDialog(super.frame, cancelTitle, cancelMessage, false, false);
                    return;
                }
            }
        } 
        else
        {
            // First pass with a hidden list: build the confirmation text, show a dialog and
            // return, and dialogDone brings the answer back.
            if (!super.confirmationShown)
            {
                String name = null;
                String[] stuff = new String[super.properties.size()*2];
                int j = 0;
                Enumeration e = super.properties.keys();
                while (e.hasMoreElements())
                {
                    // url
                    name = (String)e.nextElement();
                    stuff[j] = name;
                    //filetitle
                    stuff[j+1] = new StringBuffer("  saved as ").append(super.properties.get(name)).toString();
                    j +=2;
                }
                 
                // The hidden-folder case uses FileConfirmDialog, which embeds its own folder
                // browser; otherwise the native folder dialog may run first, and a plain
                // ListDialog then asks for confirmation.
                if (hiddenFolderSelection && !nativeFolderSelection)
                {
                    super.dialog = new FileConfirmDialog(super.frame, confirmTitle, confirmMessage, stuff, true, false, this);
                }
                else 
                {
                    if (nativeFolderSelection)
                    {
                        try
                        {
                            try {
                             netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
                             netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
                            }
                            catch (netscape.security.ForbiddenTargetException ex)
                            {
                                String status = new StringBuffer("Enable permissions error: ").append(ex).toString();
                                if (super.debug) System.err.println(new StringBuffer("Open download folder: ").append(status).toString());
                                // If privileges are refused, the call ends before the confirmation
                                // dialog is created and before confirmationShown is set, so the
                                // next call tries the whole step again.
                                return;
                            }

                            Frame currentFrame = new Frame();
                            fileDialog = new FileDialog(currentFrame, folderSelectTitle, FileDialog.SAVE);
                            if(getDefaultDirectory()!=null)
                                fileDialog.setDirectory(getDefaultDirectory());

                            fileDialog.setFile("default");
                            fileDialog.show();
                            String newPath = fileDialog.getDirectory();
                            if(newPath!=null)
                                doneSelect(newPath);
                            fileDialog.setVisible(false);
                            currentFrame.dispose();  
                        }
                        catch (Throwable ex2) { if (super.debug) System.err.println("Unable to bring back dialog selection box."); }
                    }

                    // Stored in super.dialog so that dialogDone can tell this dialog's answer
                    // apart from any other dialog.
                    super.dialog = new ListDialog(super.frame, confirmTitle, confirmMessage, stuff, true, false, this);
                }
                // Both flags are set together: awaitingConfirmation blocks list edits and new
                // starts, and confirmationShown makes the next pass read the answer instead of
                // asking again.
                confirmationShown = true;
                super.awaitingConfirmation = true;
                return;
            }
            else if (!super.transferConfirmed)
            {
                // The user declined: the page's cancel callback is called with no arguments, and
                // any error it raises is ignored.
                JSObject window = JSObject.getWindow(this);
                String[] args = {};
                Boolean reallyStop = new Boolean(false);
                try
                {
                    window.call(cancelCallback, args);
                }
                catch (Exception ex)
                {
                    // errors from the page callback are ignored
                }
                reallyStop.booleanValue();
                super.status = "User denied download.";
                // Clearing confirmationShown means a later startDownload asks for confirmation
                // again.
                confirmationShown = false;
                return;
            }
        }

        // Reached when the visible list is finished and not cancelled, or when the hidden-list
        // confirmation was accepted.
        startTransfer();
    }
            
    public synchronized boolean setTarget(String target) {
        this.target = target;
        return true;
    }

    public synchronized String getTarget() {
        return target;
    }

    /**
     * Texts set here affect only the dialogs created after the call.
     */
    public synchronized void setCancelDialogTitle(String s)
    {
        cancelTitle = s;
    }

    public synchronized void setCancelDialogMessage(String s)
    {
        cancelMessage = s;
    }

    public synchronized void setConfirmDialogTitle(String s)
    {
        confirmTitle = s;
    }

    public synchronized void setConfirmDialogMessage(String s)
    {
        confirmMessage = s;
    }

    public synchronized String Version()
    {
        return version;
    }

    /**
     * Passes the cancel to the downloader; the map and the list UI are left unchanged.
     */
    public synchronized void cancelTransfer() {
        //  Cancel transfer
        transfer.cancel();
    }
    
    /**
     * Moves every entry into newPath and keeps only each file's base name: with newPath D:\dl and
     * file C:\tmp\a.zip on Windows, the entry becomes D:\dl\a.zip. A name with no separator gives
     * lastIndexOf -1, so the whole name is kept.
     */
    public void doneSelect(String newPath)
    {
        String url;
        String fileName;
        Enumeration e = super.properties.keys();
        while (e.hasMoreElements()) {
            url = (String)e.nextElement();
            fileName = (String)super.properties.get(url);
            String newFile = newPath.concat(System.getProperty("file.separator")).concat(fileName.substring(fileName.lastIndexOf(System.getProperty("file.separator")) + 1));
            super.properties.put(url, newFile);
            if (!super.hideFileList && started) {
                if (!super.useAppletInBrowser)
                    listDialog.updateFile(url, newFile);
                else
                    listPanel.updateFile(url, newFile);
            }
        }
    }

    /**
     * Non-positive sizes are ignored, which is the same rule as for the TotalDownloadSize
     * parameter.
     */
    public void setTotalDownloadSize(long totalSize)
    {
        if (totalSize > 0) {
            transfer.setTotalSize(totalSize);
        }
    }
    
    public void setDownloadStatusTitle(String title)
    {
        statusTitle = title;
    }
}
