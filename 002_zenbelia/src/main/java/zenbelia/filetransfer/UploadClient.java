package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipOutputStream;

import netscape.javascript.JSObject;

import zenbelia.util.CredentialsPrompt;
import zenbelia.util.Base64Encoder;

/**
 * The code of the UploadClient applet is tightly interleaved with the UploadPanel and FileUploadDialog classes as well as the ChoiceDialog class. 
 * The Applet configuration is performed in the UploadClient class.  
 */
public class UploadClient extends TransferApplet
{
    //Member Variables
private String formTarget = null;  //Used for setting the target attribute.
private boolean useNativeFileSelection = true;  //Whether the native file selection is used
private boolean useProgressiveRendering = false; //Used to enable Progressive Rendering code in the upload
private UploadWorker transferEngine = null;  //TransferEngine used

private boolean addEnabled = true;  //Defaults to true, can be disabled to prevent adding files
private boolean manualInputEnabled = true; //Defaults to true, can be disabled to prevent manual input
private boolean uploadButtonDisabled = false; //Defaults to false, can prevent upload from being run
private boolean quitButtonDisabled = false; //Defaults to false, can prevent quitting
private boolean addButtonDisabled = false; //Defaults to false, can prevent adding files or directories
private boolean reverseButtonDisabled = false; //Defaults to false, can prevent swapping selections
private boolean removeAllButtonDisabled = false; //Defaults to false, can prevent removing all files
private boolean removeSelectionButtonDisabled = false; //Defaults to false, can prevent removing specific files

private boolean postUrlSet = false; //True if a postURL parameter has been set.

    //Member variables holding customizable strings
private String version = "2.0";  //Holds the version number
private String cancelDialogTitle = "Upload Canceled"; //Dialog title for when the upload is canceled
private String cancelDialogMessage = "The upload has already been canceled."; //Dialog message for when the upload is canceled
private String confirmDialogTitle = "Do you agree to upload?"; //Dialog title for verifying the upload
private String confirmDialogMessage = "The following files have been selected for uploading. Do you agree to upload?"; //Dialog message with filenames
private String errorDialogTitle = "Upload Error"; //Dialog title for error message when PostURL has not been set.
private String errorDialogMessage = "The URL to upload to is not valid. Unable to continue."; //Dialog message for error message when PostURL has not been set.
private String addButtonText = "Add File/Directory"; //Text for the Add Button
private String uploadButtonText = "Upload"; //Text for the Upload Button
private String removeButtonText = "Remove Files/Directory"; //Text for the Remove Selection Button
private String reverseButtonText = "Reverse Select"; //Text for the Reverse Selection Button
private String frameCaption = "File Upload List"; //Title for the Dialog

                //Text elements associated with the Applet
                //Shared between FileUploadDialog and UploadPanel

private String fileDirLabel = "File/Dir"; //Label for the Text Field where a File/Dir can be input
private String recursiveLabel = "Recursive"; //Label for the Check Box to choose Recursive listing

protected String fileSelectorTitle = "File selector"; //Title to be used for the File selector
protected String cancelButtonText = "Cancel"; //Text for the Cancel Selection Button
protected String doneButtonText = "Done"; //Text for the Done Selection Button
protected String refilterButtonText = "Re-filter"; //Text for the Change Extension Filter Button
protected String changeDirButtonText = "Change dir"; //Text for the Change Current Directory Button
protected String lookInLabel = "Look in:"; //Label for the Files and Directories list
protected String uploadTypeLabel = "Enable upload for: "; //Text for the Choice
protected String filesOnlyChoice = "Files only"; //Text for one of the Choices
protected String filesAndDirsChoice = "Files and directories (non rec.)"; //Text for one of the Choices
protected String filesAndDirsRecursiveChoice = "Files and directories (recursive)"; //Text for one of the Choices
protected String extensionSelectorLabel = "Display files of type: "; //Text for the Choice
protected String additionalFilterLabel = "Additional filter ('*' and '?' can be used): "; //Text for optional filtering Dialog 

    //Member variables holding colors associated with the Applet
private Color checkRecursiveColor = Color.black; //Holds the Color that Text for the Check Recursive should be displayed in 

    //Member variables holding colors associated with the Input Field
private Color inputTitleColor = Color.black; //Holds the Color that text for Input Field String should be in 
private Color inputBackgroundColor = Color.white; //Holds the Color that the Input Field Background should be 
private Color inputForegroundColor = Color.black; //Holds the Color that the Input Field Text should be 

    //Interface objects
private FileUploadDialog fileSelectionDialog = null; //Dialog object
private boolean dialogShown = false; //Flag to keep track of whether or not the Dialog OR Panel is showing or not.
private UploadPanel fileSelectionPanel = null; //Panel object
private StatusWindow transferTask = null; //Status window, labeled transferTask because it checks on transferEngine
private boolean uploadReady = false; //True when the Applet is fully done with initialization.
private boolean directoryAddPending = false;  //Flag used to add a directory rather than a file
private boolean recursiveAddPending = false;  //Flag used to add a directory recursively
    //JavaScript function called when the upload is denied
private String confirmOnCancelFunction ="SAJFileConfirm_OnCancel";




/**
* Return the number of the file which is being uploaded.
*
* @returns NumericJavaScriptValue the number of the file which is being uploaded
*/
public synchronized long currentFileNumber()
{
    if (transferTask == null) return 0;
    return transferTask.getCurrentFileNumber();
}

/**
* Set the message displayed to users when the confirm dialog is shown.
*
* @param MessageText the message to be shown in the confirm dialog
*
*/
public synchronized void setConfirmDialogMessage(String l)
{
    confirmDialogMessage = l;
}

/**
* Register each name in the cookielist with the underlying TransferEngine
* @returns always null
*/
private synchronized String[] registerSelectedFiles()
{
    try {
            transferEngine.setUseAltFileList(true);
            Enumeration keys = pendingCookies.keys();

            while(keys.hasMoreElements())
            {
                String currFileName = (String)keys.nextElement();
                File currFile = new File (currFileName);
                String fileType = (String)pendingCookies.get(currFileName);
                
                if (fileType == "\\dir") {
                    transferEngine.setWildcard(true);
                    transferEngine.addFile(currFile);
                    transferEngine.setWildcard(false);
                }
                else if (fileType == "\\dirRecursive") {
                    transferEngine.setRecursive(true);
                    transferEngine.addFile(currFile);
                    transferEngine.setRecursive(false);
                }
                else {
                    transferEngine.addFile(currFile);
                } //end if
            } //end while
            transferEngine.setUseAltFileList(false);     
        }  //end try
        catch (Exception e)
        {
            System.err.println("Major Error " + e );
            e.printStackTrace();
        }

        return null;
}

/**
* Return the total size of all the files selected for uploading.
*
* @returns NumericJavaScriptValue the total size of all the files selected for uploading
*/
public synchronized long totalFilesSize()
{
    this.registerSelectedFiles();
    return transferEngine.getAltFileTotalSize();
}

/**
* Callback from ChoiceDialog; used to take action upon closing the dialog.
*/
public void dialogDone(ChoiceDialog theChoiceDialog)
{
    if (theChoiceDialog == dialog) {
        unusedFlagI  = false;
        unusedFlagK  = theChoiceDialog.isOkPressed();
        startUpload();
    }
}

/**
* Return the name of the file currently being uploaded.
*
* @returns StringJavaScriptValue the name of the file currently being uploaded.
*/
public synchronized String currentFilename()
{
    return transferTask.getCurrentFileName();
}

/**
* Set the URL of the server where the files are being uploaded.
* @param url String the URL of the server where the files are being uploaded.
*/
public synchronized void setPostURL(String url)
{
    try
    {
        transferEngine.setPostUrl(new URL(url));
        postUrlSet = true;
    }
    catch(MalformedURLException e)
    {
        try
        {
            transferEngine.setPostUrl(new URL(getDocumentBase(), url));
            postUrlSet = true;
        }
        catch(MalformedURLException f)
        {
            System.err.println("Post URL is not valid: E1: " + e + " E2: " + f);
        }

    }
}

    

/**
* Parse the given HTML form: set the target attribute, then
* add each element of the form.
*
*/
protected void addFormFields()
{
    if (pendingText == null || jsSupported==false) {
        return;
    }
    
    JSObject window = JSObject.getWindow(this);
    JSObject doc = (JSObject)window.getMember("document");

    JSObject form = (JSObject)(doc.getMember(pendingText));
    
    formTarget = (String)form.getMember("target");

    int length = 0;
    String objectname = ((form.getMember("length")).getClass()).getName();
    if (objectname.equalsIgnoreCase("java.lang.Double")) {
        length = (int)(((Double)(form.getMember("length"))).doubleValue());
    } else if (objectname.equalsIgnoreCase("java.lang.Integer")) {
        length = ((Integer)(form.getMember("length"))).intValue();
    } else {
        System.err.println("Object Name: " + objectname);
    }

    JSObject div = (JSObject)(form.getMember("elements"));
    for(int j = 0; j < length; j++)
    {
        JSObject theElement = (JSObject)(div.getMember(String.valueOf(j)));
        addFormElement(theElement);
    }
}

/**
* Allows the user to change the message displayed for the cancel dialog.
*
* @param MessageText String the new message to be displayed for the cancel dialog.
*/
public synchronized void setCancelDialogMessage(String l)
{
    cancelDialogMessage = l;
}

/**
* Allows the user to change the message displayed for error dialogs.
*
* @param MessageText String the message to be shown for error dialogs
*/
public synchronized void setErrorDialogMessage(String l)
{
    errorDialogMessage = l;
}

/**
* Return the Java Date object representing the given file's last modified time.
*
* @param FileName String the filename of the file whose last modified date is sought. 
* @returns JavaScriptDateObject  a Java Date object representing the given file's last modified date.
*/
public synchronized Date fileLastModified(String fileName)
{
    return transferEngine.getFileDate(fileName);
}

/**
* Return the total bytes of the file currently being transferred.
*
* @returns NumericJavaScriptValue the total bytes of the file currently being transferred.
*/
public synchronized long totalBytesThisFile()
{
    return transferTask.getFileSize();
}

/**
* Allows the user to change the title displayed for the cancel dialog.
*
* @param NewTitle String the title to be shown for the cancel dialog.
*/
public synchronized void setCancelDialogTitle(String l)
{
    cancelDialogTitle = l;
}

/**
* Allows the user to change the title displayed for error dialogs.
*
* @param NewTitle String the title to be shown for error dialogs.
*/
public synchronized void setErrorDialogTitle(String l)
{
    errorDialogTitle = l;
}

/**
* @exclude
*/
public String getAppletInfo()
{
    return "File Transfer Classes Copyright Example Corp 1998-1999";
}

/**
* Method for obtaining the pending filenames.
*/
private synchronized String [] listFileNames()
{
    String files[] = new String[pendingCookies.size()];
    Enumeration e = pendingCookies.keys();

    for(int i = 0 ; i< files.length ; i++)
    {
        files[i] = (String) e.nextElement() ;
    }

    return files;
}

/**
* Return the total number of files being uploaded
*
* @returns NumericJavaScriptValue the total number of files being uploaded
*/
public synchronized long totalNumberOfFiles()
{
    return transferTask.getFileCount();
}

/**
*
* Return the size of the given file.
*
**/
public synchronized long fileSize(String FileName){
 return transferEngine.getFileLength(FileName);
}

/**
*
* Delete a file without spawning a dialog.
* Returns true if the file was deleted, false otherwise.
*
**/
public synchronized boolean deleteFile(String FileName){
 return transferEngine.deleteFile(FileName);
}

/**
* Set the encryption type to use when uploading files.
*
*/
public synchronized void setEncryptionType(String e)
{
    transferEngine.setEncryptionType(e);
}

/**
* Set the encryption key to use when uploading files.
*
*/
public synchronized void setEncryptionKey(String k)
{
    transferEngine.setEncryptionKey(k);
}

/**
* Check to see if the browser is Netscape Navigator.
*/
public boolean isNS()
{
    if(transferEngine == null) return false;
    if(transferEngine.getBrowserType() == 2)return true;
    else return false;
}

/**
* Set whether progressive rendering is used
* to indicate how much progress has been made.
*/
public synchronized void setUseProgressiveRendering(boolean b){
    useProgressiveRendering = b;
}

/**
* Get whether progressive rendering is used
* to indicate how much progress has been made.
*/
public synchronized boolean getUseProgressiveRendering(){
    return useProgressiveRendering;
}

/**
*
* Allow entire directories to be added recursively.
* Returns true if the directory was added to the list, false otherwise.
*
**/
public synchronized boolean addDirectoryRecursive(String FileName){
    if(FileName.length() > 0){
        if (transferEngine.isDirectory(FileName)) {
            recursiveAddPending = true;
            return addFile(FileName);
        } else return false;
    } // end if
    else return false;
}

 /**
* Tell if the given file exists.
*
*/
public synchronized boolean fileExists(String f)
{
    return transferEngine.fileExists(f);
}

/**
* Set the use of the native dialog for file upload
*/
public synchronized void setUseNativeFileSelection(boolean b){
    useNativeFileSelection = b;
}

/**
* Get the use of the native dialog for file upload
*/
public synchronized boolean getUseNativeFileSelection(){
    return useNativeFileSelection;
}

/**
* Used to return the Version String to the user.	
*
* @returns String the Version String
*/	
public synchronized String Version()
{
    return version;
}

/**
* Used to convert an RGB value to a Color object.
*/
private Color rgbToColor(int intRGB)
{
    Color newColor = new Color(intRGB);
    return newColor;
}

/**
* This function adds the form element to the applet so that the current
* file transfer can transfer the element.
*
* @param element HTMLInputObject the HTML form element to process
*
* @see addFormFields
*/
protected void addFormElement(JSObject element)
{
    if (jsSupported==false){
        return;
    }
    String name = (String)element.getMember("name");

    if((name == null) || (name.length() == 0))
    {
        return;
    }

    String type = (String)element.getMember("type");

    if(type.equals("file"))
    {
    if (debugMode) {
        System.err.println("Skipping file form element.");
    }
    }
    else if(type.equals("checkbox") || type.equals("radio"))
    {
        if((Boolean)element.getMember("checked"))
        {
            String value = (String)element.getMember("value");
            transferEngine.addFormElement(name, value, false);
        }
    }
    else if(type.equals("button") || type.equals("reset") ||
        type.equals("submit") || type.equals("hidden") ||
        type.equals("password") || type.equals("text") || type.equals("textarea"))
    {
        String value = (String)element.getMember("value");
        transferEngine.addFormElement(name, value, false);
    }
    else if(type.equals("select-one") || type.equals("select-multiple"))
    {
        int length = 0;
        String objectname = ((element.getMember("length")).getClass()).getName();
        if (objectname.equalsIgnoreCase("java.lang.Double")) {
            length = (int)(((Double)(element.getMember("length"))).doubleValue());
        } else if (objectname.equalsIgnoreCase("java.lang.Integer")) {
            length = ((Integer)(element.getMember("length"))).intValue();
        } else {
            System.err.println("Object Name: " + objectname);
        }
        JSObject options = (JSObject)(element.getMember("options"));
        
        for(int i = 0; i < length; i++)
        {
            JSObject option = (JSObject)options.getMember(String.valueOf(i));
            if((Boolean)option.getMember("selected"))
            {
                String value = (String)option.getMember("value");
                transferEngine.addFormElement(name, value, false);
            }
        }
    }
}

/**
* Set the form target attribute.
*
* @param  target  The string to associate with the form target attribute.
* @return true   if setting was successful.
*/
public synchronized boolean setTarget(String target)
{
     this.formTarget = target;
     return true;
}   

/**
* Get the target attribute.
*
* @return string  with form target attribute
*/
public synchronized String getTarget()
{
    return formTarget;
}

/**
* Return the total number of bytes transferred.
*
* @returns NumericJavaScriptValue the total number of bytes transferred.
*/
public synchronized long bytesTransfered()
{
    return transferTask.getTotalTransferred();
}

/**
* Returns true if a background file transfer is currently in progress. False otherwise.
*
* @returns BooleanJavaScriptValue true if a background file transfer is currently in progress. False otherwise.
*/
public synchronized boolean isFileTransferring()
{
    if(transferTask != null)
    {
        return transferTask.isRunning();
    }
    else
    {
        return false;
    }


}

/**
* Set the charset encoding used for form posts.
*
*/
public synchronized void setEncoding(String enc)
{
    encoding = enc;
    transferEngine.setEncoding(encoding);
}

/**
* Used to translate common color names into their respective java.awt.Color object.	
*
* @returns Color the java.awt.Color object associated with the given color name
*/	
private Color parseColor(String colorString)
{
    String tempString = colorString.toLowerCase();
    if(tempString.equals("black")) return Color.black;
    if(tempString.equals("blue")) return Color.blue;
    if(tempString.equals("cyan")) return Color.cyan;
    if(tempString.equals("darkgray")) return Color.darkGray;
    if(tempString.equals("gray")) return Color.gray;
    if(tempString.equals("green")) return Color.green;
    if(tempString.equals("lightgray")) return Color.lightGray;
    if(tempString.equals("magenta")) return Color.magenta;
    if(tempString.equals("orange")) return Color.orange;
    if(tempString.equals("pink")) return Color.pink;
    if(tempString.equals("red")) return Color.red;
    if(tempString.equals("white")) return Color.white;
    if(tempString.equals("yellow")) return Color.yellow;
    return Color.white;  //White, the default color
}

public String[][] getParameterInfo()
{
    String[][] info =
    {
        { "Name", "Format", "See included help text for parameter information." },
    };
    return info;
}

/**
* This function adds a file to the transfer's worker file list
* so that it can perform the upload.
*
* @param fileAsStr (String) the java.io.File representation to be added 
*/
public synchronized boolean addFile(String fileAsStr)
{
    if (unusedFlagI) {
        status = "Waiting for user confirmation.";
        return false;
    }
    if (addEnabled) {
        if(((fileAsStr != null) && transferEngine.fileExists(fileAsStr)) || directoryAddPending || recursiveAddPending) {
            String key = fileAsStr;
            if(!pendingCookies.containsKey(key)) {
                // We go and add the cookie to our list of pending cookies.
                if(directoryAddPending){
                    pendingCookies.put(key, "\\dir");
                    //call only when not in hideFileList mode
                    if(hideFileList == false && dialogShown == true){
                        if(useAppletInBrowser == false) fileSelectionDialog.addPending(key);
                        else fileSelectionPanel.addFile(key);
                    }
                    directoryAddPending = false;
                }
                else if(recursiveAddPending){
                    pendingCookies.put(key, "\\dirRecursive");
                    //call only when not in hideFileList mode
                    if(hideFileList == false && dialogShown == true){
                        if(useAppletInBrowser == false) fileSelectionDialog.addPending(key);
                        else fileSelectionPanel.addFile(key);
                    }
                    recursiveAddPending = false;
                }
                else {
                    pendingCookies.put(key, "\\file");
                    //call only when not in hideFileList mode
                    if(hideFileList == false && dialogShown == true){
                        if(useAppletInBrowser == false) fileSelectionDialog.addPending(key);
                        else fileSelectionPanel.addFile(key);
                    }
                }
                status = "Information successfully " + "added.";
                return true;
            }
            else {
                status = "Information already existed in the list.";
                directoryAddPending = false;
                recursiveAddPending = false;
                return false;
            }
        }
        else {
            status = "Given information was null.";
           return false;
        }
    }
    else {
        status = "Information can not be added to the list.";
        return false;
    }
}

/** 
* Return the number of bytes transferred for the file currently being transferred.
*
* @returns NumericJavaScriptValue the number of bytes transferred for the file currently being transferred.
*/
public synchronized long bytesTransferedThisFile()
{
    return transferTask.getFileTransferred();
}

/**
* Return the name of the file with the given number in the upload list.
*
* @param FileNumber Integer the number of the file whose name is sought. This value is 0-based, so this means that the first file has a number of 0, the last file has a number which is the returned value of getNumberOfFiles() minus 1.
* @returns StringJavaScriptValue the java.io.File representation of the given file on the client system
*/
public synchronized String getFileNumber(int Number)
{
    String[] list = null;
    registerSelectedFiles();  //Make sure that each file is added on the TransferEngine
    if((Number >= 0) && (Number < transferEngine.getAltFileCount()))
    {
        list = transferEngine.getAltFileNames();
        status = "Returning filename";
        
        return (list[Number]);
    }
    else
    {
        status = "File number does not exist";
        return (null);
    }
}

/**
* Allows the user to change the title displayed for the confirm dialog.
*
* @param NewTitle String the title to be shown for the confirm dialog.
*/
public synchronized void setConfirmDialogTitle(String l)
{
    confirmDialogTitle = l;
}

/**
* Return the total number of files selected for uploading.
*
* @returns NumericJavaScriptValue the total number of files selected for uploading.
*/
public synchronized int getNumberOfFiles()
{
    this.registerSelectedFiles();    //Registers all of the files in the cookie list
    status = "Returning number of files.";
        
    return (transferEngine.getAltFileCount());
}

/**
*
* Rename a file without spawning a dialog.
* Returns true if the file was renamed, false otherwise.
*
**/
public synchronized boolean renameFile(String OldFileName, String NewFileName)
{
    return transferEngine.renameFile(OldFileName,NewFileName);
}

/**
* Set the given transfer method, Sockets, URLConnection or WinInet. 
*/
public synchronized void setTransferMethod(String t)
{
    if(t.equalsIgnoreCase("Sockets")) 
        transferEngine.setTransferMethod("Sockets");
    if(t.equalsIgnoreCase("URLConnection"))
        transferEngine.setTransferMethod("URLConnection");
    if(t.equalsIgnoreCase("WinInet"))
        transferEngine.setTransferMethod("WinInet");
}

/**
* Check to see if the browser is Microsoft Internet Explorer.
*/
public boolean isIE()
{
    if(transferEngine == null) return false;

    if(transferEngine.getBrowserType() == 4)return true;
    else return false;
}

/**
* Set whether the applet should automatically check the capabilities of the given JVM and choose a suitable transfer method
*/
public synchronized void autoSetTransferMethod(boolean b){
    transferEngine.setAllowSocketFallback(b);
}

/** 
* Set the authentication method used for performing the upload. (May be blank, or "Basic")
*
*/
public synchronized void setAuthenticationMethod(String l)
{
    authenticationMethod = l;
}

/**
* Set the username authenticated with when uploading. May be blank. This has no effect if the upload method is URL Connection.
*
*/
public synchronized void setAuthenticationUsername(String l)
{
    authenticationUsername = l;
}

/**
* Returns whether the upload is ready for transferring files.
* @returns BooleanJavaScriptValue whether the upload has finished loading and is now ready for transferring files
*/
public synchronized boolean fileuploadIsReady()
{
    return uploadReady;
}

/**
* Set the password authenticated with when uploading. May be blank. This has no effect if the upload method is URL Connection.
*
*/
public synchronized void setAuthenticationPassword(String l)
{
    authenticationPassword = l;
}

/**
* Return the URL of the document currently being transferred.
*
* @returns StringJavaScriptValue the URL of the document currently being transferred.
*/
public synchronized String currentUrl()
{
    return transferTask.getCurrentUrl();
}

/**
* Return the total bytes of all files selected for uploading.
*
* @returns NumericJavaScriptValue the total bytes of all files selected for uploading.
*/
public synchronized long totalBytesToTransfer()
{
    return transferTask.getTotalBytes();
}

/**
* Set the URL of the server where the files are being uploaded
* if the getJsSupported method returns false.
* @param Url String the URL of the server where the files are being uploaded.
*/
public synchronized void setNoJSObjectSupportPostURL(String url)
{
    if (! getJsSupported()) {
    try
    {
        URL newUrl = new URL(url);
        transferEngine.setPostUrl(newUrl);
        postUrlSet = true;
        
        if (debugMode) {
        System.out.println("System doesn't support JSObject, PostURL succesfully set to "+newUrl.toString());
        }
    }
    catch(MalformedURLException e)
    {
        try
        {
            URL newUrl = new URL(getDocumentBase(), url);
            transferEngine.setPostUrl(newUrl);
            postUrlSet = true;

         if (debugMode) {
            System.out.println("System doesn't support JSObject, PostURL succesfully set to "+newUrl.toString());
        }
        }
        catch(MalformedURLException f)
        {
            System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: E1: " + e + " E2: " + f);
            System.err.println("The value of the PostURL parameter (if valid) will be used instead");
        }

    }
    } // end if 
}

/**
* Allows the front-end to cancel the background transfer.
*/
public synchronized void cancelTransfer()
{
    transferEngine.cancel();
}

/**
* Configure the applet using the HTML PARAM tags.
*
* @see TransferEngine
*/
private void configureFromParameters()
{


    //Configure all of the display elements
    applyDisplayParameters(transferEngine);

    //Configure the TransferEngine specific elements
    applyTransferParameters(transferEngine);


    if(getParameter("RemoveWinForbiddenChars") != null)
    {
    if(getParameter("RemoveWinForbiddenChars").equals("0"))
    {
        transferEngine.sanitizeFileNames = false;
    }
    }

    if(getParameter("SendMD5") != null)
    {
        if(getParameter("SendMD5").equals("1"))
        {
            transferEngine.setMd5Enabled(true);
            if (debugMode) {
        System.err.println("MD5 will be sent");
        }
        }
        else
        {
            transferEngine.setMd5Enabled(false);
        }
    }
    if( (System.getProperty("os.name")).startsWith("Mac") )
    {
    transferEngine.setBufferSize(1024*1024);
    if (debugMode) System.err.println("Mac OS detected, upload buffer automatically set to 1MB.");
    }
    else
    {
        if(transferEngine.getTransferMethod() == "WinInet")
        {
            transferEngine.setBufferSize(16384);
            if (debugMode) System.err.println("Upload buffer automatically set to 16K (WinInet transfer).");
        }
        else
        {
            if(getParameter("UploadBufferSize") != null)
            {
                try
                {
                    transferEngine.setBufferSize(Integer.parseInt(getParameter("UploadBufferSize")));
                }
                catch(NumberFormatException e)
                {
                    System.err.println("Upload Buffer Size is not valid: " + e);
                }
            }
        }
    }

    if(getParameter("ZipFiles") != null)
    {
        if(getParameter("ZipFiles").equals("0"))
        {
            if (debugMode) System.err.println("Files will not be zipped.");
            transferEngine.setVerbose(false);
        }
        else
        {
            if (debugMode) System.err.println("Files will be zipped.");
            transferEngine.setVerbose(true);
            if(getParameter("ZipMethod") != null)
            {
                if(getParameter("ZipMethod").toUpperCase().equals("DEFLATED"))
                {
                    transferEngine.setCompressionMethod(ZipOutputStream.DEFLATED);
                    if (debugMode) System.err.println("(Zipping method will be: " + "\"DEFLATED\")");
                }
                else if(getParameter("ZipMethod").toUpperCase().equals("STORED"))
                {
                    transferEngine.setCompressionMethod(ZipOutputStream.STORED);
                    if (debugMode) System.err.println("(Zipping method will be: " + "\"STORED\")");
                }
            }
            else
            {
                transferEngine.setCompressionMethod(ZipOutputStream.DEFLATED);
                if (debugMode) System.err.println("(Zipping method will be: " + "\"DEFLATED\")");
            }
        }
    }

    if(getParameter("FormName") != null)
    {
        pendingText = getParameter("FormName");
    }

    String filename;
    int j = 1;
    while(getParameter("Filename"+j) != null){
        filename = getParameter("Filename"+j);
        addFile(filename);
        j++;
    } // end while.

    if(getParameter("FinalURL") != null)
    {
        transferEngine.wrapErrorPage(getParameter("FinalURL"));
    }

    if(getParameter("MaximumFileSize") != null)
    {
        try
        {
            transferEngine.setMaxFileSize(Long.parseLong(getParameter("MaximumFileSize")));
        }
        catch(NumberFormatException e)
        {
            System.err.println("Maximum File Size is not valid: " + e);
        }

    }

    if(getParameter("MaximumFiles") != null)
    {
        try
        {
            transferEngine.setMaxFiles(Integer.parseInt(getParameter("MaximumFiles")));
        }
        catch(NumberFormatException e)
        {
            System.err.println("Maximum Files is not valid: " + e);
        }

    }

    if(getParameter("MaximumTransferSize") != null)
    {
        try
        {
            transferEngine.setMaxTransferSize(Long.parseLong(getParameter("MaximumTransferSize")));
        }
        catch(NumberFormatException e)
        {
            System.err.println("Maximum Transfer Size is not valid: " + e);
        }

    }

    if(getParameter("MinimumFiles") != null)
    {
        try
        {
            transferEngine.setMinFiles(Integer.parseInt(getParameter("MinimumFiles")));
        }
        catch(NumberFormatException e)
        {
            System.err.println("Minimum Files is not valid: " + e);
        }
    }
    
    if(getParameter("PostURL") != null)
    {
        try
        {
            transferEngine.setPostUrl(new URL(getParameter("PostURL")));
            postUrlSet = true;
        }
        catch(MalformedURLException e)
        {
            try
            {
                transferEngine.setPostUrl(new URL(getDocumentBase(), getParameter("PostURL")));
                postUrlSet = true;
            }
            catch(MalformedURLException f)
            {
                System.err.println("Post URL is not valid: E1: " + e + " E2: " + f);
            }

        }
    }

    if(getParameter("NoJSObjectSupportPostURL") != null && getJsSupported()==false)
    {
        try
        {
            URL newUrl = new URL(getParameter("NoJSObjectSupportPostURL"));
            transferEngine.setPostUrl(newUrl);
            postUrlSet = true;
        
            if (debugMode) {
            System.out.println("System doesn't support JSObject, PostURL succesfully set to "+newUrl.toString());
        }
        }
        catch(MalformedURLException e)
        {
            try
            {
                URL newUrl = new URL(getDocumentBase(), getParameter("NoJSObjectSupportPostURL"));
                transferEngine.setPostUrl(newUrl);
                postUrlSet = true;
    
            if (debugMode) {
                System.out.println("System doesn't support JSObject, PostURL succesfully set to "+newUrl.toString());
           }
            }
            catch(MalformedURLException f)
            {
            System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: E1: " + e + " E2: " + f);
            System.err.println("The value of the PostURL parameter (if valid) will be used instead");
            }

        }
    
    }


    if(getParameter("SendLastModified") != null)
    {

        transferEngine.setSendLastModified(true);

    }
    
    if(getParameter("CancelDialogTitle") != null)
    {
        cancelDialogTitle = getParameter("CancelDialogTitle");
    }

    if(getParameter("CancelDialogMessage") != null)
    {
        cancelDialogMessage = getParameter("CancelDialogMessage");
    }

    if(getParameter("ConfirmDialogTitle") != null)
    {
        confirmDialogTitle = getParameter("ConfirmDialogTitle");
    }

    if(getParameter("ConfirmDialogMessage") != null)
    {
        confirmDialogMessage = getParameter("ConfirmDialogMessage");
    }

    if(getParameter("ErrorDialogTitle") != null)
    {
        errorDialogTitle = getParameter("ErrorDialogTitle");
    }

    if(getParameter("ErrorDialogMessage") != null)
    {
        errorDialogMessage = getParameter("ErrorDialogMessage");
    }

	/*Text elements associated with the Applet*/
	
    if(getParameter("ButtonRemoveFilesText") != null)
    {
        removeButtonText = getParameter("ButtonRemoveFilesText");
    }

    if(getParameter("ButtonAddFilesText") != null)
    {
        addButtonText = getParameter("ButtonAddFilesText");
    }

    if(getParameter("ButtonReverseSelectText") != null)
    {
        reverseButtonText = getParameter("ButtonReverseSelectText");
    }

    if(getParameter("ButtonUploadText") != null)
    {
        uploadButtonText = getParameter("ButtonUploadText");
    }

    if(getParameter("CustomFileSelectorTitleText") != null)
    {
        fileSelectorTitle = getParameter("CustomFileSelectorTitleText");
    }

    if(getParameter("ButtonCancelText") != null)
    {
        cancelButtonText = getParameter("ButtonCancelText");
    }

    if(getParameter("ButtonDoneText") != null)
    {
        doneButtonText = getParameter("ButtonDoneText");
    }

    if(getParameter("ButtonRefilterText") != null)
    {
        refilterButtonText = getParameter("ButtonRefilterText");
    }

    if(getParameter("ButtonChangeDirText") != null)
    {
        changeDirButtonText = getParameter("ButtonChangeDirText");
    }

    if(getParameter("LabelLookInText") != null)
    {
        lookInLabel = getParameter("LabelLookInText");
    }

    if(getParameter("LabelUploadTypeSelectorText") != null)
    {
        uploadTypeLabel = getParameter("LabelUploadTypeSelectorText");
    }

    if(getParameter("ChoiceFilesOnlyText") != null)
    {
        filesOnlyChoice = getParameter("ChoiceFilesOnlyText");
    }

    if(getParameter("ChoiceFilesAndDirsText") != null)
    {
        filesAndDirsChoice = getParameter("ChoiceFilesAndDirsText");
    }

    if(getParameter("ChoiceFilesAndDirsRecText") != null)
    {
        filesAndDirsRecursiveChoice = getParameter("ChoiceFilesAndDirsRecText");
    }

    if(getParameter("LabelExtensionSelectorText") != null)
    {
        extensionSelectorLabel = getParameter("LabelExtensionSelectorText");
    }

    if(getParameter("LabelAdditionalFilterText") != null)
    {
        additionalFilterLabel = getParameter("LabelAdditionalFilterText");
    }

	/**Caption of the upload frame*/
	
	if(getParameter("AppletUploadFrameCaption") != null)
    {
    frameCaption = getParameter("AppletUploadFrameCaption");
    }

	/**Colors associated with the Applet*/

    if(getParameter("CheckRecursiveColor") != null)
    {
        checkRecursiveColor = parseColor(getParameter("CheckRecursiveColor"));
    }
    if(getParameter("CheckRecursiveColorRGB") != null)
    {
        try
        {
            checkRecursiveColor = rgbToColor(Integer.valueOf(getParameter("CheckRecursiveColorRGB"), 16).intValue());
        }
        catch(NumberFormatException e)
        {
            System.err.println("Applet FileListString Color in RGB is not valid: " + e);
        }
    }
	/**Colors associated with the Input Field*/

    if(getParameter("InputFieldTitleColor") != null)
    {
        inputTitleColor = parseColor(getParameter("InputFieldTitleColor"));
    }
    if(getParameter("InputFieldTitleColorRGB") != null)
    {
        try
        {
            inputTitleColor = rgbToColor(Integer.valueOf(getParameter("InputFieldTitleColorRGB"), 16).intValue());
        }
        catch(NumberFormatException e)
        {
            System.err.println("Applet FileListString Color in RGB is not valid: " + e);
        }
    }

    if(getParameter("InputFieldBgColor") != null)
    {
        inputBackgroundColor = parseColor(getParameter("InputFieldBgColor"));
    }
    if(getParameter("InputFieldBgColorRGB") != null)
    {
        try
        {
            inputBackgroundColor = rgbToColor(Integer.valueOf(getParameter("InputFieldBgColorRGB"), 16).intValue());
        }
        catch(NumberFormatException e)
        {
            System.err.println("Applet FileListString Color in RGB is not valid: " + e);
        }
    }

    if(getParameter("InputFieldFgColor") != null)
    {
        inputForegroundColor = parseColor(getParameter("InputFieldFgColor"));
    }
    if(getParameter("InputFieldFgColorRGB") != null)
    {
        try
        {
            inputForegroundColor = rgbToColor(Integer.valueOf(getParameter("InputFieldFgColorRGB"), 16).intValue());
        }
        catch(NumberFormatException e)
        {
            System.err.println("Applet Input Field Foreground Color in RGB is not valid: " + e);
        }
    }

	/*Text elements associated with the Input Field*/
	
    if(getParameter("InputFieldLabel") != null)
    {
        fileDirLabel = getParameter("InputFieldLabel");
    }
    if(getParameter("CheckRecursiveLabel") != null)
    {
        recursiveLabel = getParameter("CheckRecursiveLabel");
    }
    //Import the browser cookies into the transfer engine.
    importBrowserCookies(transferEngine);


    //Flag that lets a user disable the Add button.
    if (getParameter("NoAdd") != null)
    {
        if(getParameter("NoAdd").equals("0"))
        {
            addEnabled = true;
        }
        else
        {
            addEnabled = false;
        }
    }



    //Flag to allow/disallow manual input of filenames in text field
    if (getParameter("DisableManualInputBox") != null) {
        if (getParameter("DisableManualInputBox").equals("1")) {
            manualInputEnabled = false;
        }
    }

    //Flag to allow/disallow use of the upload button
    if (getParameter("DisableUploadButton") != null) {
        
        if (getParameter("DisableUploadButton").equals("1")) {
            uploadButtonDisabled = true;
        }
    }

    //Flag to allow/disallow use of the quit button
    if (getParameter("DisableQuitButton") != null) {
        
        if (getParameter("DisableQuitButton").equals("1")) {
            quitButtonDisabled = true;
        }
    }

    //Flag to allow/disallow use of the reverse selection button
    if (getParameter("DisableReverseButton") != null) {
        
        if (getParameter("DisableReverseButton").equals("1")) {
            reverseButtonDisabled = true;
        }
    }

    //Flag to allow/disallow use of the add files button
    if (getParameter("DisableAddButton") != null) {
        
        if (getParameter("DisableAddButton").equals("1")) {
            addButtonDisabled = true;
        }
    }

    //Flag to allow/disallow use of the remove selected files button
    if (getParameter("DisableRemoveSelectionButton") != null) {
        
        if (getParameter("DisableRemoveSelectionButton").equals("1")) {
            removeSelectionButtonDisabled = true;
        }
    }

    //Flag to allow/disallow use of the remove all files button
    if (getParameter("DisableRemoveAllButton") != null) {
        
        if (getParameter("DisableRemoveAllButton").equals("1")) {
            removeAllButtonDisabled = true;
        }
    }

    if (getParameter("UseNativeFileSelection") != null)
    {
        if(getParameter("UseNativeFileSelection").equals("0"))
        {
            useNativeFileSelection = false;
        }
        else
        {
            useNativeFileSelection = true;
        }
    }
    else
    {
        useNativeFileSelection = true;
    }

    if(getParameter("UseProgressiveRendering") != null)
    {
        if(getParameter("UseProgressiveRendering").equals("0"))
        {
            useProgressiveRendering = false;
        }
        else
        {
            useProgressiveRendering = true;
        } // end if.    
    }
    else {
        useProgressiveRendering = false;
    } //end if

    if(getParameter("AutoSetTransferMethod") != null)
    {
        String tempString = getParameter("AutoSetTransferMethod");
        if(tempString.equals("0") || tempString.equalsIgnoreCase("false")){
            transferEngine.setAllowSocketFallback(false);
        } else {
            transferEngine.setAllowSocketFallback(true);
        } // end if.    
    }
}


/**
* Init method for Applet.	
*
* Inits default vars in Dialog
* Reads PARAMS from applet tag and sets vars
* Shows the file list as a dialog or as a panel in the browser,
* unless the file list is hidden.
* Starts the upload right away if so configured.
*
* @see FileUploadDialog
*/
public void init()
{   		
    int xCoordinate, yCoordinate;

    transferEngine = new UploadWorker(this);
    transferEngine.setBrowserType(TransferEngine.detectBrowserType());
        
    configureFromParameters();
    findParentFrame();
    
//Show the FileUploadDialog if available
    if (hideFileList == false) {

    if(getParameter("CheckRecursiveColor") == null && getParameter("CheckRecursiveColorRGB") == null) checkRecursiveColor = appletStringColor;
    if(getParameter("InputFieldTitleColor") == null && getParameter("InputFieldTitleColorRGB") == null) inputTitleColor = appletStringColor;
    if(getParameter("InputFieldBgColor") == null && getParameter("InputFieldBgColorRGB") == null) inputBackgroundColor = appletFileListColor;
    if(getParameter("InputFieldFgColor") == null && getParameter("InputFieldFgColorRGB") == null) inputForegroundColor = appletFileListStringColor;

    if(useAppletInBrowser == false){
        Dimension dimension = 
        Toolkit.getDefaultToolkit().getScreenSize();
        if(frameXOffset > 1.0) xCoordinate = frameXOffset.intValue();
        else xCoordinate = (int)(frameXOffset*dimension.width);
        if(frameYOffset > 1.0) yCoordinate = frameYOffset.intValue();
        else yCoordinate = (int)(frameYOffset*dimension.height);

        fileSelectionDialog = new FileUploadDialog(this, listFileNames(), addEnabled, removeAllowed, manualInputEnabled, uploadButtonDisabled, quitButtonDisabled, addButtonDisabled, reverseButtonDisabled, removeAllButtonDisabled, removeSelectionButtonDisabled, appletButtonColor, appletStringColor, appletFileListColor, appletFileListStringColor, appletBackgroundColor, inputTitleColor, inputBackgroundColor, inputForegroundColor, checkRecursiveColor, frameCaption, uploadButtonText, quitButtonText, addButtonText, removeButtonText, removeAllButtonText, reverseButtonText, fileDirLabel, recursiveLabel);

        fileSelectionDialog.setLocation(xCoordinate, yCoordinate);
        fileSelectionDialog.show();

	    dialogShown = true;
	}
	else {
        fileSelectionPanel = new UploadPanel(this, listFileNames(), addEnabled, removeAllowed, manualInputEnabled, uploadButtonDisabled, quitButtonDisabled, addButtonDisabled, reverseButtonDisabled, removeAllButtonDisabled, removeSelectionButtonDisabled, appletButtonColor, appletStringColor, appletFileListColor, appletFileListStringColor, appletBackgroundColor, inputTitleColor, inputBackgroundColor, inputForegroundColor, checkRecursiveColor, uploadButtonText, addButtonText, removeButtonText, removeAllButtonText, reverseButtonText, fileDirLabel, recursiveLabel);
        
            setLayout(new BorderLayout());
        add("Center", fileSelectionPanel);
        validate();
        dialogShown = true;
     }
} // end if

    uploadReady = true;
    try {
        (JSObject.getWindow(this)).eval("SAJFileAppletLoaded = true");
    } catch (Throwable t) {
     // failing the setting is not a problem
     if (debugMode) System.out.println("SAJFileAppletLoaded is not set correctly.");
    }

    //If autoStart is true, then we need to start the uploading process without user interaction.
    if(autoStart == true){
        startUpload();
    }
}

/**
*	Register the pending files with the transfer engine, then start the
*	transfer and its status window.
*/
private void startTransfer()
{
    try {

           
            Enumeration keys = pendingCookies.keys();
            
            while(keys.hasMoreElements())
            {
                String currFileName = (String)keys.nextElement();
                File currFile = new File (currFileName);
                String fileType = (String)pendingCookies.get(currFileName);
                if (fileType == "\\dir") {
                    transferEngine.setWildcard(true);
                    transferEngine.addFile(currFile);
                    transferEngine.setWildcard(false);
                }
                else if (fileType == "\\dirRecursive") {
                    transferEngine.setRecursive(true);
                    transferEngine.addFile(currFile);
                    transferEngine.setRecursive(false);
                }
                else
                    transferEngine.addFile(currFile);
            }

            if(transferEngine.verbose == true)
            {
                if (debugMode) System.err.println("Files are being zipped");

                transferEngine.createZipFile();
            }

            addFormFields();  // extended to retrieve formTarget
            applyRemoveParameters(transferEngine);


            Thread t = new Thread(transferEngine);
            t.start();
            transferEngine.start();
            transferTask = new StatusWindow(transferEngine, this, !hideTransferStatus);

            t = new Thread(transferTask);
            t.start();
        } // end try.
        catch (Exception e)
        {
            System.err.println("Major Error " + e );
            e.printStackTrace();
        }
    
}


/**
* Begins the form upload when the start button is pressed.
* Checks the confirmation and cancel state to ensure that an upload
* really should begin, asks the user for confirmation if needed,
* sets up Basic authentication and starts the transfer.
*
* @see startTransfer
* 
*/
public void startUpload()
{
    if (unusedFlagI) {
        status = "Waiting for user confirmation.";
        return;
    } else  if(unusedFlagO)
        {
            new ChoiceDialog(statusFrame, cancelDialogTitle, cancelDialogMessage, false, false);
            return;
        }
        
    if(hideFileList == false){
        if(useAppletInBrowser == false){
            if(!fileSelectionDialog.isUploading())
            {
                fileSelectionDialog.show();
                return;
            }
            
            if(fileSelectionDialog.isCancelled())
            {
                unusedFlagO  = true;
                new ChoiceDialog(statusFrame, cancelDialogTitle, cancelDialogMessage, false, false);
                return;
            }
        }
    }
    else {
        if (!unusedFlagJ) {
            String [] selFiles = new String [pendingCookies.size()];
            int i = 0;
            Enumeration keys = pendingCookies.keys();
            while(keys.hasMoreElements())
            {
                selFiles[i] = (String)keys.nextElement();
                i = i + 1;
            }

            dialog = new ChoiceDialog(statusFrame, confirmDialogTitle, confirmDialogMessage, selFiles, true, false, this);
            unusedFlagJ  = true;
            unusedFlagI  = true;
            return;
        } // end if(unusedFlagJ)
        else {
            if(unusedFlagK == false && jsSupported){
                JSObject window = JSObject.getWindow(this);
                // call with no arguments
                String [] args = new String[0];
                java.lang.Boolean retVal = new java.lang.Boolean(false);
                try {
                    // call to JavaScript function
                    window.call(this.confirmOnCancelFunction, args);
                } catch (Throwable t) {
                    if (debugMode) System.err.println("Calling ConfirmationOnCancel failed ");
                }
                if (!retVal) {
                } // end if 
            status = "User denied upload.";
            unusedFlagJ = false;
                return;
            } // end if.
        } // end else
    }


    if(postUrlSet==false)
    {
        new ChoiceDialog(statusFrame, errorDialogTitle, errorDialogMessage, false, false);
        return;
    }

    //Basic authentication for socket transfers: build the Authorization header.
    if (authenticationMethod.length() > 0 && transferEngine.getTransferMethod().equalsIgnoreCase("Sockets")) {

        String authInfoString = "";
        String encodedAuthString = "";

        //If we have not yet gotten a username, ask the user for username and password
        //
        if (authenticationMethod.equalsIgnoreCase("Basic")){
        if (authenticationUsername.length() <= 0) {

            CredentialsPrompt credentialGetter = new CredentialsPrompt();

            authInfoString = credentialGetter.promptCredentials(statusFrame, transferEngine.getPostUrl().getHost());

        } else {
            authInfoString = authenticationUsername + ":" + authenticationPassword;
        } // end if.


           Base64Encoder Encoder = new Base64Encoder();
           encodedAuthString = Base64Encoder.b64encode(authInfoString.getBytes());


        transferEngine.addHeader("Authorization", "Basic" + " " + encodedAuthString, true);
        }
    }
    startTransfer();
    return;
}

/**
* Wrapper function for addFile that identifies the File passed to it as a Directory.
* 
*
* @param Filename dir the file to be added.
*/
public synchronized boolean addDirectory(String fileAsStr)
{
    if(fileAsStr.length() > 0) {
        if (transferEngine.isDirectory(fileAsStr)) {
            directoryAddPending = true;
            return addFile(fileAsStr);
        } else return false;
    } // end if
    else return false;
}

/**
* This function removes a file from the transfer's worker file list.
*
* @param fileAsStr (String) the java.io.File representation to be removed 
*/
public synchronized boolean removeFile(String fileAsStr)
{
    if (unusedFlagI) {
        status = "Waiting for user confirmation.";
        return false;
    }
    if (removeAllowed) {
        if(fileAsStr != null)
        {
            String key = fileAsStr;
            if(pendingCookies.containsKey(key))
            {
                pendingCookies.remove(key);

                status = "Information successfully removed from the list.";
                // remove it if the file list is showing
                if(hideFileList == false){
                    if(useAppletInBrowser == false) fileSelectionDialog.removePending(key);
                    else fileSelectionPanel.removeFile(key);
                }
                return true;
            }
            else
            {
                status = "Information did not exist in the list.";
                return false;
            }
        }
        else
        {
            status = "Given information was null.";
           return false;
        }
    }
    else
    {
        status = "Information can not be removed from the list.";
        return false;
    }
}
}
