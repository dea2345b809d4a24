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
import java.util.zip.ZipEntry;

import netscape.javascript.JSObject;

import zenbelia.util.PasswordPrompt;
import zenbelia.util.StringArraySorter;

/**
 * A multi-file upload client that uses the filetransfer package.
 *
 * @see FileUploader
 */
public class UploadClient extends FileTransferApplet{
    private String targetName;

    private boolean useNativeFileSelection = true;
    private boolean useProgressiveRendering = false;
    private FileUploader transfer;
    private boolean allowAdd = true;
    private boolean manualInputEnabled = true;
    private boolean uploadButtonDisabled = false;
    private boolean MessageBox = false;
    private boolean UploadDialog2 = false;
    private boolean AuthCredentialProvider = false;
    private boolean UploadPanel = false;
    private boolean removeSelectionButtonDisabled = false;
    private boolean postUrlSet = false;
    private UploadDialog MessageBox2 = null;
    private boolean AuthCredentialProvider2 = false;
    private FileUploadPanel panel = null;
    private DialogButton progress = null;
    private boolean ready = false;
    private boolean addingDirectory = false;
    private boolean addingRecursive = false;
    private String UploadPanel2 = "2.0";

    private String cancelDialogTitle = "Upload Canceled";
    private String TransferWorker = "The upload has already been canceled.";
    private String confirmDialogTitle = "Do you agree to upload?";
    private String confirmDialogMessage = "The following files have been selected for uploading. Do you agree to upload?";
    private String errorDialogTitle = "Upload Error";
    private String errorDialogMessage = "The URL to upload to is not valid. Unable to continue.";
    private String addButtonText = "Add File/Directory";
    private String uploadButtonText = "Upload";
    private String removeButtonText = "Remove Files/Directory";
    private String reverseButtonText = "Reverse Select";
    private String listCaption = "File Upload List";
    private String inputFieldLabel = "File/Dir";
    private String recursiveLabel = "Recursive";
    protected String fileSelectorTitle = "File selector";
    protected String cancelButtonText = "Cancel";
    protected String doneButtonText = "Done";
    protected String refilterButtonText = "Re-filter";
    protected String changeDirButtonText = "Change dir";
    protected String lookInLabel = "Look in:";
    protected String uploadTypeLabel = "Enable upload for: ";
    protected String filesOnlyText = "Files only";
    protected String filesAndDirsText = "Files and directories (non rec.)";
    protected String filesAndDirsRecursiveText = "Files and directories (recursive)";
    protected String extensionLabel = "Display files of type: ";
    protected String additionalFilterLabel = "Additional filter ('*' and '?' can be used): ";
    private Color recursiveColor = Color.black;
    private Color titleColor = Color.black;
    private Color backgroundColor = Color.white;
    private Color foregroundColor = Color.black;

    private String onCancelKey = "SAJFileConfirm_OnCancel";

    /**
    * {@inheritDoc }
    */
    public void init(){

        transfer = new FileUploader( this );

        // Tell the uploader which browser hosts the applet
        transfer.setBrowser(TransferEngine.detectBrowser());

        applyParameters();

        // Let the base class apply its own settings
        applyBaseSettings();

        if( noInterface == false )
        {
            if( getParameter("CheckRecursiveColor") == null && getParameter("CheckRecursiveColorRGB") == null )
                recursiveColor = defaultTextColor;
            if( getParameter("InputFieldTitleColor") == null && getParameter("InputFieldTitleColorRGB") == null )
                titleColor = defaultTextColor;
            if( getParameter("InputFieldBgColor") == null && getParameter("InputFieldBgColorRGB") == null )
                backgroundColor = defaultBackgroundColor;
            if( getParameter("InputFieldFgColor") == null && getParameter("InputFieldFgColorRGB") == null )
                foregroundColor = defaultForegroundColor;

            if( embeddedMode == false )
            {
                // Positions above 1.0 are pixels, others are fractions of the screen size
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                int x;
                if( framePositionX > 1.0)
                    x = framePositionX.intValue();
                else
                    x = (int)(framePositionX * screenSize.width);

                int y;
                if( framePositionY > 1.0)
                    y = framePositionY.intValue();
                else
                    y = (int)(framePositionY * screenSize.height);

                MessageBox2 =  new UploadDialog(this, fileNames(), allowAdd, allowRemove, manualInputEnabled, uploadButtonDisabled, MessageBox, UploadDialog2, AuthCredentialProvider, UploadPanel, removeSelectionButtonDisabled, interfaceStyle, defaultTextColor, defaultBackgroundColor, defaultForegroundColor, listStyle, titleColor, backgroundColor, foregroundColor, recursiveColor, listCaption, uploadButtonText, quitButtonText,addButtonText,removeButtonText,removeAllButtonText,reverseButtonText,inputFieldLabel,recursiveLabel);
                MessageBox2.setLocation(x, y);
                MessageBox2.show();
                AuthCredentialProvider2 = true;
            }
            else
            {
                panel = new FileUploadPanel( this, fileNames(), allowAdd, allowRemove, manualInputEnabled, uploadButtonDisabled, MessageBox, UploadDialog2, AuthCredentialProvider, UploadPanel, removeSelectionButtonDisabled, interfaceStyle, defaultTextColor, defaultBackgroundColor, defaultForegroundColor, listStyle, titleColor, backgroundColor, foregroundColor, recursiveColor,uploadButtonText,addButtonText,removeButtonText,removeAllButtonText,reverseButtonText,inputFieldLabel,recursiveLabel);
                setLayout( new BorderLayout() );
                add("Center",panel);
                validate();
                AuthCredentialProvider2 = true;
            }
        }

        ready = true;

        try
        {
            JSObject applet = JSObject.getWindow(this);
            applet.eval("SAJFileAppletLoaded = true");
        }
        catch (Throwable t)
        {
            // If JavaScript is not available this object is not used
            // by JavaScript anyway. This is just to allow JavaScript users to know
            // if they can use this object.
            if( debug)
            {
                System.out.println("SAJFileAppletLoaded is not set correctly.");
            }
        }

        if( autoStart == true )
        {
            startUpload();
        }
    }

    /**
     * Loads the selected files into the file upload object so that the files
     * can be sent via HTTP.
     */
    private void loadSelectedFiles()
    {
        // Put selected files into transfer object
        try
        {
            Enumeration en = selectedFiles.keys();
            while( en.hasMoreElements() )
            {
                String name = (String)en.nextElement();
                File f = new File( name );

                String check = (String)selectedFiles.get(name);
                if( check == "\\dir" )
                {
                    transfer.setIncludeDirectories(true);
                    transfer.addFile(f);
                    transfer.setIncludeDirectories(false);
                }
                else if( check == "\\dirRecursive")
                {
                    transfer.setRecursive(true);
                    transfer.addFile(f);
                    transfer.setRecursive(false);
                }
                else
                {
                    transfer.addFile(f);
                }

            }

            if(transfer.zipFiles == true)
            {
                if( debug )
                    System.err.println("Files are being zipped");
                transfer.createZip();
            }

            loadFormElements();
            prepareTransfer(transfer);
            new Thread( transfer ).start();

            // Wait for transfer object to be ready
            transfer.waitUntilReady();

            // Now launch the progress monitor
            progress = new DialogButton( transfer, this, !ignoreDetails );
            new Thread( progress ).start();
        }
        catch( Exception ex )
        {
            System.err.println( "Major Error " + ex );
            ex.printStackTrace();
        }
    }

    /**
     * Gets the names of the files selected for upload. These are the names of
     * local files on the client's system.
     *
     * @return The names of the files and directories selected for upload.
     */
    private synchronized String[] fileNames()
    {
        String[] files = new String[ selectedFiles.size() ];
        Enumeration en = selectedFiles.keys();
        for( int pos=0; pos < files.length; pos++ )
        {
            files[ pos ] = (String)en.nextElement();
        }

        return files;
    }

    /**
     * Loads the data from all form elements in the form and then adds them to the
     * Upload object.
     */
    protected void loadFormElements()
    {
        // Check whether property is turned off
        if( formName == null )
            return;

        if( useFormFields == false )
            return;

        JSObject applet = JSObject.getWindow(this);
        JSObject doc = (JSObject)applet.getMember("document");
        JSObject frm = (JSObject)doc.getMember(formName);

        // Get target information
        targetName = (String)frm.getMember("target");

        // Get number of elements
        int len = 0;

        // The length may come back as a Double or as an Integer.
        String tname =  frm.getMember("length").getClass().getName();
        if( tname.equalsIgnoreCase( "java.lang.Double" ) )
        {
            Double dobjlen = (Double)frm.getMember("length");
            len = dobjlen.intValue();
        }
        else if( tname.equalsIgnoreCase( "java.lang.Integer") )
        {
            Integer tlen = (Integer)frm.getMember("length");
            len = tlen.intValue();
        }
        else
        {
            System.err.println( "Object Name: " + tname );
        }

        // Get each element
        JSObject elem = (JSObject)frm.getMember("elements");
        for( int pos=0; pos < len; pos++ )
        {
            JSObject curr = (JSObject)elem.getMember( String.valueOf(pos) );
            addFormElement( curr );
        }
    }

    /**
     * Adds information about the given form element to the currently created
     * FileUploader object so that it can then be sent on to the server.
     *
     * @param element The form element to add.
     */
    protected void addFormElement( JSObject element )
    {
        if( useFormFields == false )
            return;

        String name = (String)element.getMember("name");

        // Check to make sure element has a name
        if( name == null || name.length() == 0 )
            return;

        String type = (String)element.getMember("type");
        if( type.equals("file") )
        {
            if( this.debug )
                System.err.println( "Skipping file form element." );
        }
        else if (type.equals("checkbox") || type.equals("radio"))
        {
            if( ((Boolean)element.getMember("checked")).booleanValue() == true )
            {
                String value = (String)element.getMember("value");
                transfer.addFormField(name,value,false);
            }
        }
        else if( type.equals("button") ||
                 type.equals("reset")  ||
                 type.equals("submit") ||
                 type.equals("hidden") ||
                 type.equals("password") ||
                 type.equals("text") ||
                 type.equals("textarea") )
        {
            String value = (String)element.getMember("value");
            transfer.addFormField(name,value,false);
        }
        else if (type.equals("select-one") || type.equals("select-multiple"))
        {
            // Get number of elements
            // The length may come back as a Double or as an Integer.
            String tname;
            int len = 0;
            tname = element.getMember("length").getClass().getName();
            if( tname.equalsIgnoreCase( "java.lang.Double" ) )
            {
                Double dobjlen = (Double)element.getMember("length");
                len = dobjlen.intValue();
            }
            else if( tname.equalsIgnoreCase( "java.lang.Integer") )
            {
                Integer tlen = (Integer)element.getMember("length");
                len = tlen.intValue();
            }
            else
            {
                System.err.println( "Object Name: " + tname );
            }

            // Get options
            JSObject elem = (JSObject)element.getMember("options");
            for( int pos=0; pos < len; pos++ )
            {
                JSObject curr = (JSObject)elem.getMember( String.valueOf(pos) );
                if( ((Boolean)curr.getMember("selected")).booleanValue() == true )
                {
                    String value = (String)curr.getMember("value");
                    transfer.addFormField(name,value,false);
                }
            }
        }
    }

    /**
     * Looks for and applies applet parameters from the HTML page if necessary.
     */
    private void applyParameters()
    {
        // Load the parameters handled by the base class
        applyCommonParameters(transfer);
        applyTransferParameters(transfer);

        if( getParameter("RemoveWinForbiddenChars") != null )
            if( getParameter("RemoveWinForbiddenChars").equals("0") )
                transfer.convertFileNames = false;

        if( getParameter("SendMD5") != null )
        {
            if( getParameter("SendMD5").equals("1") )
            {
                transfer.setSendMD5(true);
                if( this.debug )
                    System.err.println("MD5 will be sent");
            }
            else
            {
                transfer.setSendMD5(false);
            }
        }

        // If MacOS, then automatically set buffer size to 1MB
        if( System.getProperty("os.name").startsWith("Mac") )
        {
            transfer.setBufferSize(1048576);
            if( this.debug )
                System.err.println("Mac OS detected, upload buffer automatically set to 1MB.");
        }
        else
        {
            // The WinInet transfer method uses a 16K buffer
            if( transfer.getTransferMethod() == "WinInet" )
            {
                transfer.setBufferSize(16384);
                if( debug )
                    System.err.println("Upload buffer automatically set to 16K (WinInet transfer).");
            }
            else
            {
                // Set buffer size to value parameter if there is one
                if( getParameter("UploadBufferSize") != null )
                {
                    try
                    {
                        transfer.setBufferSize(Integer.parseInt(getParameter("UploadBufferSize")));
                    }
                    catch( NumberFormatException ex )
                    {
                        System.err.println("Upload Buffer Size is not valid: " + ex);
                    }
                }
            }
        }

        if( getParameter("ZipFiles") != null )
        {
            if( getParameter("ZipFiles").equals("0") )
            {
                if( debug )
                    System.err.println("Files will not be zipped.");
                transfer.setZipFiles(false);
            }
            else
            {
                if( debug )
                    System.err.println("Files will be zipped.");
                transfer.setZipFiles(true);

                if( getParameter("ZipMethod") != null )
                {
                    if( getParameter("ZipMethod").toUpperCase().equals("DEFLATED") )
                    {
                        transfer.setZipMethod(ZipEntry.DEFLATED);
                        if( debug )
                            System.err.println("(Zipping method will be: \"DEFLATED\")");
                    }
                    else if( getParameter("ZipMethod").toUpperCase().equals("STORED") )
                    {
                        transfer.setZipMethod(ZipEntry.STORED);
                        if( debug )
                            System.err.println("(Zipping method will be: \"STORED\")");
                    }
                }
                else
                {
                    transfer.setZipMethod(ZipEntry.DEFLATED);
                    if( debug )
                        System.err.println("(Zipping method will be: \"DEFLATED\")");
                }
            }
        }

        if( getParameter("FormName") != null )
        {
            formName = getParameter("FormName");
        }

        // Get all the Filename# parameters
        int pos = 1;
        while( getParameter("Filename" + String.valueOf(pos)) != null )
        {
            addFile( getParameter("Filename" + String.valueOf(pos)) );
            pos++;
        }

        // Get transfer parameters
        if( getParameter("FinalURL") != null )
        {
            transfer.setFinalURL(getParameter("FinalURL"));
        }

        // Limits
        if( getParameter("MaximumFileSize") != null )
        {
            try
            {
                transfer.setMaximumFileSize(Long.parseLong(getParameter("MaximumFileSize")));
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Maximum File Size is not valid: " + ex);
            }
        }

        if( getParameter("MaximumFiles") != null )
        {
            try
            {
                transfer.setMaximumFiles(Integer.parseInt(getParameter("MaximumFiles")));
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Maximum Files is not valid: " + ex);
            }
        }

        if( getParameter("MaximumTransferSize") != null )
        {
            try
            {
                transfer.setMaximumTransferSize(Long.parseLong(getParameter("MaximumTransferSize")));
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Maximum Transfer Size is not valid: " + ex);
            }
        }

        if( getParameter("MinimumFiles") != null )
        {
            try
            {
                transfer.setMinimumFiles(Integer.parseInt(getParameter("MinimumFiles")));
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Minimum Files is not valid: " + ex);
            }
        }

        // POST URL
        if( getParameter("PostURL") != null )
        {
            // Try to force URL to have "http://" or whatever at beginning
            // No good way to do this, so try two different things.
            try
            {
                transfer.setPostURL(new URL(getParameter("PostURL")));
                this.postUrlSet = true;
            }
            catch( MalformedURLException ex )
            {
                try
                {
                    transfer.setPostURL(new URL(this.getDocumentBase(),
                                       getParameter("PostURL")));
                    this.postUrlSet = true;
                }
                catch( MalformedURLException ex2 )
                {
                    // Neither form of the URL is valid
                    System.err.println("Post URL is not valid: " +
                                       "E1: " + ex + " " +
                                       "E2: " + ex2);
                }
            }
        }

        if( getParameter("NoJSObjectSupportPostURL") != null )
        {
            // Only use this URL if this doesn't support certain JS features.
            if( supportsJSObject() == false )
            {
                // Try to force URL to have "http://" or whatever at beginning
                // No good way to do this, so try two different things.
                try
                {
                    URL url = new URL(getParameter("NoJSObjectSupportPostURL"));
                    transfer.setPostURL(url);
                    this.postUrlSet = true;
                    if (this.debug)
                    {
                         System.out.println("System doesn't support JSObject, PostURL succesfully set to "
                                                                                                 + url.toString());
                    }
                }
                catch( MalformedURLException ex )
                {
                    try
                    {
                        URL url = new URL(this.getDocumentBase(),
                                          getParameter("NoJSObjectSupportPostURL"));
                        transfer.setPostURL(url);
                        this.postUrlSet = true;
                        if (this.debug)
                        {
                            System.out.println("System doesn't support JSObject, PostURL succesfully set to "
                                                                                                     + url.toString());
                        }
                    }
                    catch( MalformedURLException ex2 )
                    {
                        // Do nothing for this URL. We just want it to fall through
                        // to the original PostURL parameter.
                        System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: " +
                                           "E1: " + ex + " " +
                                           "E2: " + ex2);
                        System.err.println("The value of the PostURL parameter (if valid) will be used instead");
                    }
                }
            }
        }

        if( getParameter("SendLastModified") != null )
            transfer.setSendLastModified(true);

        // Get dialog values if they exist
        if( getParameter("CancelDialogTitle") != null )
            cancelDialogTitle = getParameter("CancelDialogTitle");
        if( getParameter("CancelDialogMessage") != null )
            TransferWorker = getParameter("CancelDialogMessage");
        if( getParameter("ConfirmDialogTitle") != null )
            confirmDialogTitle = getParameter("ConfirmDialogTitle");
        if( getParameter("ConfirmDialogMessage") != null )
            confirmDialogMessage = getParameter("ConfirmDialogMessage");
        if( getParameter("ErrorDialogTitle") != null )
            errorDialogTitle = getParameter("ErrorDialogTitle");
        if( getParameter("ErrorDialogMessage") != null )
            errorDialogMessage = getParameter("ErrorDialogMessage");

        if( getParameter("ButtonRemoveFilesText") != null )
            removeButtonText = getParameter("ButtonRemoveFilesText");
        if( getParameter("ButtonAddFilesText") != null )
            addButtonText = getParameter("ButtonAddFilesText");
        if( getParameter("ButtonReverseSelectText") != null )
            reverseButtonText = getParameter("ButtonReverseSelectText");
        if( getParameter("ButtonUploadText") != null )
            uploadButtonText = getParameter("ButtonUploadText");
        if( getParameter("CustomFileSelectorTitleText") != null )
            fileSelectorTitle = getParameter("CustomFileSelectorTitleText");
        if( getParameter("ButtonCancelText") != null )
            cancelButtonText = getParameter("ButtonCancelText");
        if( getParameter("ButtonDoneText") != null )
            doneButtonText = getParameter("ButtonDoneText");
        if( getParameter("ButtonRefilterText") != null )
            refilterButtonText = getParameter("ButtonRefilterText");
        if( getParameter("ButtonChangeDirText") != null )
            changeDirButtonText = getParameter("ButtonChangeDirText");
        if( getParameter("LabelLookInText") != null )
            lookInLabel = getParameter("LabelLookInText");
        if( getParameter("LabelUploadTypeSelectorText") != null )
            uploadTypeLabel = getParameter("LabelUploadTypeSelectorText");
        if( getParameter("ChoiceFilesOnlyText") != null )
            filesOnlyText = getParameter("ChoiceFilesOnlyText");
        if( getParameter("ChoiceFilesAndDirsText") != null )
            filesAndDirsText = getParameter("ChoiceFilesAndDirsText");
        if( getParameter("ChoiceFilesAndDirsRecText") != null )
            filesAndDirsRecursiveText = getParameter("ChoiceFilesAndDirsRecText");
        if( getParameter("LabelExtensionSelectorText") != null )
            extensionLabel = getParameter("LabelExtensionSelectorText");
        if( getParameter("LabelAdditionalFilterText") != null )
            additionalFilterLabel = getParameter("LabelAdditionalFilterText");

        if( getParameter("AppletUploadFrameCaption") != null )
            listCaption = getParameter("AppletUploadFrameCaption");

        // Special visual stuff
        if( getParameter("CheckRecursiveColor") != null )
        {
            recursiveColor = colorFromName( getParameter("CheckRecursiveColor") );
        }
        if( getParameter("CheckRecursiveColorRGB") != null )
        {
            try
            {
                Integer theInt = new Integer( Integer.valueOf( getParameter("CheckRecursiveColorRGB"), 16 ).intValue() );
                recursiveColor = colorFromRgb( theInt.intValue() );
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Applet FileListString Color in RGB is not valid: " + ex);
            }
        }
        if( getParameter("InputFieldTitleColor") != null )
        {
            titleColor = colorFromName( getParameter("InputFieldTitleColor") );
        }
        if( getParameter("InputFieldTitleColorRGB") != null )
        {
            try
            {
                Integer theInt = new Integer( Integer.valueOf( getParameter("InputFieldTitleColorRGB"), 16 ).intValue() );
                titleColor = colorFromRgb( theInt.intValue() );
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Applet FileListString Color in RGB is not valid: " + ex);
            }
        }
        if( getParameter("InputFieldBgColor") != null )
        {
            backgroundColor = colorFromName( getParameter("InputFieldBgColor") );
        }
        if( getParameter("InputFieldBgColorRGB") != null )
        {
            try
            {
                Integer theInt = new Integer( Integer.valueOf( getParameter("InputFieldBgColorRGB"), 16 ).intValue() );
                backgroundColor = colorFromRgb( theInt.intValue() );
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Applet FileListString Color in RGB is not valid: " + ex);
            }
        }
        if( getParameter("InputFieldFgColor") != null )
        {
            foregroundColor = colorFromName( getParameter("InputFieldFgColor") );
        }
        if( getParameter("InputFieldFgColorRGB") != null )
        {
            try
            {
                Integer theInt = new Integer( Integer.valueOf( getParameter("InputFieldFgColorRGB"), 16 ).intValue() );
                foregroundColor = colorFromRgb( theInt.intValue() );
            }
            catch( NumberFormatException ex )
            {
                System.err.println("Applet Input Field Foreground Color in RGB is not valid: " + ex);
            }
        }
        if( getParameter("InputFieldLabel") != null )
        {
            inputFieldLabel = getParameter("InputFieldLabel");
        }
        if( getParameter("CheckRecursiveLabel") != null )
        {
            recursiveLabel = getParameter("CheckRecursiveLabel");
        }

        // Ignore/UseFormFields
        applyFormFieldParameters(transfer);

        // Get rid of add button
        if( getParameter("NoAdd") != null )
        {
            if( !getParameter("NoAdd").equals("0") )
            {
               allowAdd = false;
            }
        }

        // Disable manual input box
        if( getParameter("DisableManualInputBox") != null )
        {
            if( getParameter("DisableManualInputBox").equals("1") )
            {
               manualInputEnabled = false;
            }
        }

        // Disable upload button
        if( getParameter("DisableUploadButton") != null )
        {
            if( getParameter("DisableUploadButton").equals("1") )
            {
               uploadButtonDisabled = true;
            }
        }

        // Disable Quit button
        if( getParameter("DisableQuitButton") != null )
        {
            if( getParameter("DisableQuitButton").equals("1") )
            {
                MessageBox = true;
            }
        }

        // Disable Reverse Button
        if( getParameter("DisableReverseButton") != null )
        {
            if( getParameter("DisableReverseButton").equals("1") )
            {
                AuthCredentialProvider = true;
            }
        }

        // Disable Add Button
        if( getParameter("DisableAddButton") != null )
        {
            if( getParameter("DisableAddButton").equals("1") )
            {
                UploadDialog2 = true;
            }
        }

        // Button removing the selected files
        if( getParameter("DisableRemoveSelectionButton") != null )
        {
            if( getParameter("DisableRemoveSelectionButton").equals("1") )
            {
                removeSelectionButtonDisabled = true;
            }
        }

        // Disable Remove All Button
        if( getParameter("DisableRemoveAllButton") != null )
        {
            if( getParameter("DisableRemoveAllButton").equals("1") )
            {
                UploadPanel = true;
            }
        }

        // Use Native file selection dialog?
        if( getParameter("UseNativeFileSelection") != null )
        {
            if( getParameter("UseNativeFileSelection").equals("0") )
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

        // Use progressive rendering
        if( getParameter("UseProgressiveRendering") != null )
        {
            if( getParameter("UseProgressiveRendering").equals("0") )
            {
                this.useProgressiveRendering = false;
            }
            else
            {
                this.useProgressiveRendering = true;
            }
        }
        else
        {
            this.useProgressiveRendering = false;
        }

        if( getParameter("AutoSetTransferMethod") != null )
        {
            String temp = getParameter("AutoSetTransferMethod");
            if( temp.equals( "0" ) || temp.equalsIgnoreCase( "false" ) )
                transfer.setAutoTransferMethod( false );
            else
                transfer.setAutoTransferMethod( true );
        }
    }

    /**
     * Gets the information about all parameters that the client supports.
     *
     * @return An array of applet parameter information.
     */
    public String[][] getParameterInfo()
    {
        return new String[][] {
            {"Name", "Format", "See included help text for parameter information."},
        };
    }

    /**
     * Gets the information about this applet.
     *
     * @return A string containing applet information.
     */
    public String getAppletInfo()
    {
        return "File Transfer Classes Copyright Acme Widgets 1998-1999";
    }

    // Start methods that are exposed in the applet
    /**
    * Used to add a file to the list of selected files for uploading.
    * @param name the name of the file to add
    * @return <b>true</b> if the file name was added succesfully <b>false</b> in any other case
    */
    public synchronized boolean addFile( String name )
    {
        if( this.awaitingConfirmation )
        {
            status = "Waiting for user confirmation.";
            return false;
        }

        if( allowAdd == false )
        {
            status = "Information can not be added to the list." ;
            return false;
        }

        if( name == null || transfer.fileExists(name) == false)
        {
            if (!addingDirectory && !addingRecursive)
            {
                status = "Given information was null.";
                return false;
            }
        }

        // I need to think long and hard to make sure this is enough synchronization.
        // Or not enough.

        // If the information was not in the selected array already, add it
        if( selectedFiles.containsKey( name ) == true )
        {
            status = "Information already existed in the list.";
            addingDirectory = false;
            addingRecursive = false;
            return false;
        }
        else
        {
            // The stored value marks the entry as a file, a directory or a
            // recursively added directory.
            if (addingDirectory)
            {
                selectedFiles.put( name, "\\dir" );
                if( noInterface == false )
                {
                    if( AuthCredentialProvider2 )
                    {
                        if( embeddedMode == false )
                            MessageBox2.addFileName( name );
                        else
                            panel.addFile( name );
                    }
                }

                addingDirectory = false;
            }
            else if (addingRecursive)
            {
                selectedFiles.put( name, "\\dirRecursive" );

                if( noInterface == false )
                {
                    if( AuthCredentialProvider2 )
                    {
                        if( embeddedMode == false )
                            MessageBox2.addFileName( name );
                        else
                            panel.addFile( name );
                    }
                }

                addingRecursive = false;
            }
            else
            {
                selectedFiles.put( name, "\\file" );
                if( noInterface == false )
                {
                    if( AuthCredentialProvider2 )
                    {
                        if( embeddedMode == false )
                            MessageBox2.addFileName( name );
                        else
                            panel.addFile( name );
                    }
                }
            }

            status = "Information successfully added.";
            return true;
        }
    }

    /**
     * Used to remove a file from the list of selected file for uploading
     * @param name the name of the file to remove
     * @return <b>true</b> if the file was succesfuly removed <b>false</b> in any other case
     */
    public synchronized boolean removeFile( String name )
    {
        if( this.awaitingConfirmation )
        {
            status = "Waiting for user confirmation.";
            return false;
        }

        if( allowRemove == false )
        {
            status = "Information can not be removed from the list." ;
            return false;
        }

        if( name == null )
        {
            status = "Given information was null.";
            return false;
        }

        // I need to think long and hard to make sure this is enough synchronization.
        // Or not enough.

        // If the information was in the selected array already, then remove it
        if( selectedFiles.containsKey( name ) == true )
        {
            selectedFiles.remove( name );
            status = "Information successfully removed from the list.";

            if( noInterface == false )
            {
                if( embeddedMode == false )
                    MessageBox2.removeFileName( name );
                else
                    panel.removeFile( name );
            }

            return true;
        }
        else
        {
            status = "Information did not exist in the list.";
            return false;
        }
    }

    /**
    This method is used to retrieve the total number of files that have been added to the
    list of selected files for uploading. After all files have been set the application needs
    to iterate through each file individually. This function retrieves the number of files
    to iterate through.
    @return The number of selected files
    */
    public synchronized int getNumberOfFiles()
    {
        loadSelectedFiles2();
        status = "Returning number of files.";
        return transfer.getNumberOfFiles();
    }

    /**
    This method is used to enumerate the list of files that are set for uploading.
    If there is any doubts as to what this parameters are to be, be sure to call
    first {@link #getNumberOfFiles()}.
    @param num number of the file in the list
    @return The name of the file
    */
    public synchronized String getFileNumber( int num )
    {
        String filename = null;

        // check to see if the file requested is in range if so return it
        if( num >= 0 && num < transfer.getNumberOfFiles() )
        {
            loadSelectedFiles2();
            String[] curfiles = transfer.getFileNames();
            status = "Returning filename";
            filename = curfiles[num];

        }
        else
        {
            status = "File number does not exist";
        }

        return filename;
    }

    /**
    * This method is used to determine if the HTML client is Netscape Navigator.
    * @return <b>true</b> if  the html client is Netscape Navigator or <b>false</b> in any other case
    */
    public boolean isNS()
    {
        // Browser type 2 is Netscape Navigator
        if( transfer == null )
            return false;
        else if( transfer.getBrowser() != 2 )
            return false;
        else
            return true;
    }

    /**
    * This method is used to determine if the HTML client is Internet Explorer.
    * @return <b>true</b> if  the html client is Internet Explorer or <b>false</b> in any other case
    */
    public boolean isIE()
    {
        // Browser type 4 is Internet Explorer
        if( transfer == null )
            return false;
        else if( transfer.getBrowser() != 4 )
            return false;
        else
            return true;
    }

    /**
     * Called when a choice dialog is confirmed or not confirmed.
     *
     * @param source The calling dialog.
     */
    public void dialogDone( ChoiceDialog source )
    {
        if( source == confirmDialog )
        {
            awaitingConfirmation = false;
            confirmed = source.getResult();

            // Start transfer
            startUpload();
        }
    }

    /**
     * Starts the uploading.
     */
    public void startUpload()
    {
        if( this.awaitingConfirmation )
        {
            status = "Waiting for user confirmation.";
            return;
        }

        // The upload has already been canceled
        if( canceled )
        {
            ChoiceDialog messageBox2 = new ChoiceDialog( parentFrame, cancelDialogTitle,
                                                  TransferWorker, false, false );
            return;
        }

        // Ask user to confirm
        if( noInterface == false )
        {
            if( embeddedMode == false )
            {
                if (MessageBox2.isSelectionDone() == false)
                {
                    MessageBox2.show();
                    return;
                }
                else
                {
                    if( MessageBox2.isCanceled() == true )
                    {
                        canceled = true;
                        ChoiceDialog messageBox2 = new ChoiceDialog( parentFrame, cancelDialogTitle,
                                                              TransferWorker, false, false );
                        return;
                    }
                }
            }
        }
        else
        {
           awaitingConfirmation = false;
        }

        // Check to see if the user set the postURL
        if( this.postUrlSet == false )
        {
            ChoiceDialog messageBox2 = new ChoiceDialog( parentFrame, errorDialogTitle,
                                                  errorDialogMessage, false, false );
            return;
        }

        //add the authorization header appropriately
        if (authenticationMethod.length() > 0)
        {
            if (transfer.getTransferMethod().equalsIgnoreCase("Sockets"))
            {
                if (authenticationMethod.equalsIgnoreCase("Basic"))
                {
                    String strUserPassword = "";
                    if (authenticationUsername.length() <= 0)
                    {
                        PasswordPrompt auth = new PasswordPrompt();
                        strUserPassword = auth.askCredentials(parentFrame, transfer.getPostURL().getHost());
                    }
                    else
                        strUserPassword = authenticationUsername + ":" + authenticationPassword;

                    StringArraySorter base64encode = new StringArraySorter();
                    String encodedUserPassword = base64encode.encode(strUserPassword.getBytes());
                    transfer.addHeader("Authorization", "Basic " + encodedUserPassword, true);
                }
            }
        }

        // Start the proper transfer method
        loadSelectedFiles();
    }

    /**
    * A method used to set the Target web page for the response of the server.
    * It is equivalent to the <b>TARGET</b> parameter of a HTML form.<br/>
    * Equivalent to setting the html parameter <i>Target</i>
    * @param Target_Name the target page that will recieve the results of the upload
    * @return <b>true</b>
    */
    public synchronized boolean setTarget( String Target_Name )
    {
        targetName = Target_Name;
        return true;
    }

    /**
    * This method is used to get the Target web page for the response of the server.
    * <b>Note:</b> The <i>target</i> name is read from the HTML form when the upload starts.
    * @return the name of the target page
    */
    public synchronized String getTarget()
    {
        return targetName;
    }

    /**
     * This method is used to set if the applet should use native
     * file selection.
     * @param b <b>true</b> if native file dialog should be used or <b>false</b> otherwise
     */
    public synchronized void setUseNativeFileSelection(boolean b)
    {
        this.useNativeFileSelection = b;
    }

    /**
    * This method is used to retrieve if the native file selection dialog is used.
    * @return <b>true</b> for native file dialog or <b>false</b> otherwise
    */
    public synchronized boolean getUseNativeFileSelection()
    {
        return useNativeFileSelection;
    }

    /**
     * This method is used to set if the progressive rendering of the
     * file information should be used.
     * @param b <b>true</b> for enabling progressive rendering or <b>false</b> for disabling it
     */
    public synchronized void setUseProgressiveRendering(boolean b)
    {
        this.useProgressiveRendering = b;
    }

    /**
    * This method is used to retrieve if the progressive rendering is used.
    * @return <b>true</b> for progressive rendering is used and <b>false</b> for the default file information layout
    */
    public synchronized boolean getUseProgressiveRendering()
    {
        return useProgressiveRendering;
    }

    /**
     * Determines whether a file exists or not.
     *
     * @param name The file to test for.
     *
     * @return <b>true</b> if the file exists or <b>false</b> if it does not.
     */
    public synchronized boolean fileExists(String name)
    {
        return transfer.fileExists(name);
    }

    /**
     * Gets the size of a file.
     *
     * @param name The file to test.
     *
     * @return The file size in bytes.
     */
    public synchronized long fileSize(String name)
    {
        return transfer.fileSize(name);
    }

    /**
     * Returns the date/time the file or directory denoted by the given pathname
     * was last modified.
     *
     * @param name The file name/path.
     *
     * @return The date the file was last modified.
     */
    public synchronized Date fileLastModified(String name)
    {
        return transfer.fileLastModified(name);
    }

    /**
     * Allows a JavaScript user to see if they need to wait for a file to finish
     * uploading before they can perform an action. This method is important
     * if they choose to use the ignore details option.
     *
     * @return <b>true</b> if the file(s) are still being uploaded or
     *        <b>false</b> if the files are done uploading.
     */
    public synchronized boolean isFileTransferring()
    {
        if( progress != null )
            return progress.isTransferring();
        else
            return false;
    }

    // Some of these little functions seem sort of silly, but let's
    // see what happens when we expand them.

    /**
     * Gets the URL currently uploading to. This method is intended mainly for
     * use when the ignoreDetails option is set to true and the user wants
     * status update information.
     *
     * @return The URL to currently uploading to.
     */
    public synchronized String currentUrl()
    {
        return progress != null ? progress.getCurrentUrl() : null;
    }

    /**
     * Gets the total number of bytes which have been transfered for the
     * current file.
     *
     * @return The total number of bytes for the current file.
     */
    public synchronized long bytesTransferedThisFile()
    {
        return progress != null ? progress.getBytesTransferredThisFile() : 0;
    }

    /**
     * Retrieves the number of bytes for the file(s) to transfer.
     *
     * @return The total number of bytes for the file(s) being uploaded.
     */
    public synchronized long totalBytesThisFile()
    {
        return progress != null ? progress.getTotalBytesThisFile() : 0;
    }

    /**
     * Gets the total number of bytes transfered from the beginning of
     * uploading.
     *
     * @return The total number of bytes.
     */
    public synchronized long bytesTransfered()
    {
        return progress != null ? progress.getBytesTransferred() : 0;
    }

    /**
     * Gets the total number of bytes that need to be transfered.
     *
     * @return The total number of bytes to transfer.
     */
    public synchronized long totalBytesToTransfer()
    {
        return progress != null ? progress.getTotalBytesToTransfer() : 0;
    }

    /**
     * Gets the total number of files that will be transfered.
     *
     * @return The total number of files for this post.
     */
    public synchronized long totalNumberOfFiles()
    {
        return progress != null ? progress.getTotalNumberOfFiles() : 0;
    }

    /**
     * Gets the number of the file which is currently being transfered.
     *
     * @return The number of the current file.
     */
    public synchronized long currentFileNumber()
    {
        return progress != null ? progress.getCurrentFileNumber() : 0;
    }

    /**
     * Gets the name which is currently being uploaded.
     *
     * @return The name of the current file.
     */
    public synchronized String currentFilename()
    {
        return progress != null ? progress.getCurrentFilename() : null;
    }

    /**
     * Allows a JavaScript user to see if they need to wait for
     * this object's init() method to execute.
     *
     * @return True if the object is ready for JavaScript to access, false otherwise.
     */
    public synchronized boolean fileuploadIsReady()
    {
        return ready;
    }

    // This might not exactly belong in this class, but put it here for
    // now.
    /**
     * Sets the transfer method.
     *
     * @param method The transfer method to use. Should be set to either
     *               "Sockets", "URLConnection" or "WinInet".
     */
    public synchronized void setTransferMethod(String method)
    {
        if (method.equalsIgnoreCase("Sockets"))
        {
            transfer.setTransferMethod("Sockets");
        }

        if (method.equalsIgnoreCase("URLConnection"))
        {
            transfer.setTransferMethod("URLConnection");
        }

        if (method.equalsIgnoreCase("WinInet"))
        {
            transfer.setTransferMethod("WinInet");
        }
    }

    /**
     * Adds all files in a directory.
     *
     * @param name The directory name to add.
     */
    public synchronized boolean addDirectory(String name)
    {
        if( name.length() <= 0 )
            return false;

        if( transfer.isDirectory(name) )
        {
            addingDirectory = true;
            return addFile(name);
        }
        else
            return false;
    }

    /**
     * Adds all files in a directory, including all files in subdirectories
     * also.
     *
     * @param name The directory name to add.
     */
    public synchronized boolean addDirectoryRecursive(String name)
    {
        if( name.length() <= 0 )
            return false;

        if( transfer.isDirectory(name) )
        {
            addingRecursive = true;
            return addFile(name);
        }
        else
            return false;
    }

    /**
     * Retrieves the version of this FileUpload object.
     *
     * @return The version of the FileUpload object in use.
     */
    public synchronized String Version()
    {
        return UploadPanel2;
    }

    /**
     * Sets the title of the cancel dialog.
     *
     * @param str The string to use as a title.
     */
    public synchronized void setCancelDialogTitle(String str)
    {
        cancelDialogTitle = str;
    }

    /**
     * Sets the cancel dialog message.
     *
     * @param str The string to use as the message.
     */
    public synchronized void setCancelDialogMessage(String str)
    {
        TransferWorker = str;
    }

    /**
     * Sets the title of the confirm dialog.
     *
     * @param str The string to use as a title.
     */
    public synchronized void setConfirmDialogTitle(String str)
    {
        confirmDialogTitle = str;
    }

    /**
     * Sets the message for the confirm dialog.
     *
     * @param str The string to use as a message.
     */
    public synchronized void setConfirmDialogMessage(String str)
    {
        confirmDialogMessage = str;
    }

    /**
     * Sets the title of the error dialog.
     *
     * @param str The string to use as a title.
     */
    public synchronized void setErrorDialogTitle(String str)
    {
        errorDialogTitle = str;
    }

    /**
     * Sets the message for the error dialog.
     *
     * @param str The string to use as a message.
     */
    public synchronized void setErrorDialogMessage(String str)
    {
        errorDialogMessage = str;
    }

    /**
     * Allows the dynamic setting of a Post URL from within the applet.
     *
     * @param url The URL to upload to. This can be a relative or absolute URL.
     */
    public synchronized void setPostURL(String url)
    {
        // Try to force URL to have "http://" or whatever at beginning
        // No good way to do this, so try two different things.
        try
        {
            transfer.setPostURL(new URL(url));
            this.postUrlSet = true;
        }
        catch( MalformedURLException ex )
        {
            try
            {
                transfer.setPostURL(new URL(this.getDocumentBase(),url));
                this.postUrlSet = true;
            }
            catch( MalformedURLException ex2 )
            {
                // Neither form of the URL is valid
                System.err.println("Post URL is not valid: " +
                                   "E1: " + ex + " " +
                                   "E2: " + ex2);
            }
        }
    }

    /**
     * Allows the dynamic setting of a "NoJSObjectSupport" Post URL from within the applet.
     *
     * @param url The URL to upload to. This can be a relative or absolute URL.
     */
    public synchronized void setNoJSObjectSupportPostURL(String url)
    {
        // Only use this URL if this doesn't support certain JS features.
        if( supportsJSObject() == false )
        {
            // Try to force URL to have "http://" or whatever at beginning
            // No good way to do this, so try two different things.
            try
            {
                URL u = new URL(url);
                transfer.setPostURL(u);
                this.postUrlSet = true;
                if (this.debug)
                {
                     System.out.println("System doesn't support JSObject, PostURL succesfully set to "
                                                                                                    + u.toString());
                }
            }
            catch( MalformedURLException ex )
            {
                try
                {
                    URL u = new URL(this.getDocumentBase(), url);
                    transfer.setPostURL(u);
                    this.postUrlSet = true;
                    if (this.debug)
                    {
                         System.out.println("System doesn't support JSObject, PostURL succesfully set to "
                                                                                                        + u.toString());
                    }
                }
                catch( MalformedURLException ex2 )
                {
                    // Do nothing for this URL. We just want it to fall through
                    // to the original PostURL parameter.
                    System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: " +
                                       "E1: " + ex + " " +
                                       "E2: " + ex2);
                    System.err.println("The value of the PostURL parameter (if valid) will be used instead");
                }
            }
        }
    }

    /**
     * Sets whether or not this object should try to set the transfer
     * method automatically.
     *
     * @param method The boolean switch.
     */
    public synchronized void autoSetTransferMethod(boolean method)
    {
        transfer.setAutoTransferMethod( method );
    }

    /**
     * Cancels the current transfer.
     */
    public synchronized void cancelTransfer()
    {
        transfer.cancel();
    }

    /**
     * Calls methods in the FileUploader object so that information about the
     * current selections is stored in the FileUploader object and also to set
     * the recursion flags so that they are correctly set for the following
     * totalFilesSize() call.
     */
    private synchronized String[] loadSelectedFiles2()
    {
        // Put selected files into transfer object
        try
        {
            transfer.setCountingOnly( true );
            Enumeration en = selectedFiles.keys();
            while( en.hasMoreElements() )
            {
                String name = (String)en.nextElement();
                File f = new File( name );

                String check = (String)selectedFiles.get(name);
                if( check == "\\dir" )
                {
                    transfer.setIncludeDirectories(true);
                    transfer.addFile(f);
                    transfer.setIncludeDirectories(false);
                }
                else if( check == "\\dirRecursive")
                {
                    transfer.setRecursive(true);
                    transfer.addFile(f);
                    transfer.setRecursive(false);
                }
                else
                {
                    transfer.addFile(f);
                }
            }
            transfer.setCountingOnly( false );

            return null;
        }
        catch( Exception ex )
        {
            System.err.println( "Major Error " + ex );
            ex.printStackTrace();
            transfer.setCountingOnly( false );
            return null;
        }
    }

    /**
     * Gets the total size in bytes of the files which are selected.
     *
     * @return The size in bytes needed for the files.
     */
    public synchronized long totalFilesSize()
    {
        loadSelectedFiles2();

        return transfer.getTotalFilesSize();
    }

    // Converts String names to Color names
    private Color colorFromName(String name)
    {
        String tname = name.toLowerCase();
        if( tname.equals("black") )
            return Color.black;
        else if( tname.equals("blue") )
            return Color.blue;
        else if( tname.equals("cyan") )
            return Color.cyan;
        else if( tname.equals("darkgray") )
            return Color.darkGray;
        else if( tname.equals("gray") )
            return Color.gray;
        else if( tname.equals("green") )
            return Color.green;
        else if( tname.equals("lightgray") )
            return Color.lightGray;
        else if( tname.equals("magenta") )
            return Color.magenta;
        else if( tname.equals("orange") )
            return Color.orange;
        else if( tname.equals("pink") )
            return Color.pink;
        else if( tname.equals("red") )
            return Color.red;
        else if( tname.equals("white") )
            return Color.white;
        else if( tname.equals("yellow") )
            return Color.yellow;
        else
            return Color.white;
    }

    // Converts RGB values to Colors
    private Color colorFromRgb(int rgb)
    {
        return new Color( rgb );
    }

    /**
     * Deletes a file.
     *
     * @param file The name of the file to delete.
     *
     * @return <b>true</b> if the file was successfully deleted or <b>false</b> in
     *         any other case.
     */
    public synchronized boolean deleteFile(String file)
    {
        return transfer.deleteFile(file);
    }

    /**
     * Renames a file.
     *
     * @param filename The file to rename.
     * @param newFilename The new name of the file.
     *
     * @return <b>true</b> if the file was renamed or <b>false</b> in any
     *         other case.
     */
    public synchronized boolean renameFile(String filename, String newFilename)
    {
        return transfer.renameFile(filename,newFilename);
    }

    /**
        * Used to set the encryption type to use for communicating with the server
        * @param value Encryption type
        */
    public synchronized void setEncryptionType(String value)
    {
        transfer.setEncryptionType(value);
    }

    /**
        * Used to set the key to use when communicating with the server
        * @param value The encryption key
        */
    public synchronized void setEncryptionKey(String value)
    {
        transfer.setEncryptionKey(value);
    }

    /**
        * Used to set the authentication method needed by the server
        * Currently, the only authentication method we support is "Basic"
        * @param value Authentication method
        */
    public synchronized void setAuthenticationMethod(String value)
    {
        authenticationMethod = value;
    }

    /**
        * Used to set the username needed to retrieve a page from the server
        * if basic authentication is required
        * @param value Username
        */
    public synchronized void setAuthenticationUsername(String value)
    {
        authenticationUsername = value;
    }

    /**
        * Used to set the password needed to retrieve a page from the server
        * if basic authentication is required
        * @param value Password
        */
    public synchronized void setAuthenticationPassword(String value)
    {
        authenticationPassword = value;
    }

    public synchronized void setEncoding(String encoding)
    {
        this.encoding = encoding;
        transfer.setEncoding(this.encoding);
    }
}
