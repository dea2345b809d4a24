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

import netscape.javascript.JSObject;

import zenbelia.util.CredentialsPrompt;

// The applet class for the file uploader class
// This class actually has a file uploader base
public class UploadClient extends TransferApplet
{

  // file uploader base object
  private FileUploader engine;
  // target to post to on the server
  private String target;
  private boolean allowAdd = true;
  private boolean manualInputEnabled = true;
  private boolean uploadButtonDisabled = false;
  private boolean quitButtonDisabled = false;
  private boolean addButtonDisabled = false;
  private boolean reverseButtonDisabled = false;
  private boolean removeAllButtonDisabled = false;
  private boolean removeSelectionButtonDisabled = false;
  private boolean postUrlSet = false;
  private boolean windowShown = false;
  private boolean appletLoaded = false;
  private boolean addingDirectory = false;
  private boolean addingRecursiveDirectory = false;
  // Flag to determine whether to use the native file dialog
  private boolean useNativeFileSelection = true;
  // Flag to determine whether to use progressive rendering
  private boolean useProgressiveRendering = false;
  // Applet version number
  private String version = "2.0";

  // these are actually just customizable response messages

  // -1 : title to use for the dialog, if you cancel before upload is started
  private String cancelDialogTitle = "Upload Canceled";
  // -2 : message to use for the dialog, if you cancel before upload is started
  private String cancelDialogMessage = "The upload has already been canceled.";
  // -3 : title to use for the dialog, if the upload is to start
  private String confirmDialogTitle = "Do you agree to upload?";
  // -4 : message to use for the dialog, if the upload is to start
  private String confirmDialogMessage = "The following files have been selected for uploading. Do you agree to upload?";
  // -5 : title to use for the dialog if there is a url problem
  private String errorDialogTitle = "Upload Error";
  // -6 : message to use for the dialog if there is a url problem
  private String errorDialogMessage = "The URL to upload to is not valid. Unable to continue.";
  // -7 : title on the add button
  private String addButtonText = "Add File/Directory";
  // -8 : title on the upload button
  private String uploadButtonText = "Upload";

  // customizable user interface properties

  // Custom UI Strings
  private String removeButtonText = "Remove Files/Directory";
  private String reverseButtonText = "Reverse Select";
  private String frameCaption = "File Upload List";
  private String inputFieldLabel = "File/Dir";
  private String checkRecursiveLabel = "Recursive";

  // Custom File Dialog Strings
  protected String fileSelectorTitle = "File selector";
  protected String cancelButtonText = "Cancel";
  protected String doneButtonText = "Done";
  protected String refilterButtonText = "Re-filter";
  protected String changeDirButtonText = "Change dir";
  protected String lookInLabel = "Look in:";
  protected String uploadTypeLabel = "Enable upload for: ";
  protected String filesOnlyChoice = "Files only";
  protected String filesAndDirsChoice = "Files and directories (non rec.)";
  protected String filesAndDirsRecursiveChoice = "Files and directories (recursive)";
  protected String extensionLabel = "Display files of type: ";
  protected String additionalFilterLabel = "Additional filter ('*' and '?' can be used): ";

  private Color checkRecursiveColor = Color.black;
  private Color inputTitleColor = Color.black;
  private Color inputBgColor = Color.white;
  private Color inputFgColor = Color.black;

  // Upload window used when the file list is shown outside the browser
  private UploadDialog uploadFrame;
  private UploadPanel uploadPanel;
  // Monitor to determine status of file transfer
  private TransferStatusWindow2 transferWorker;
  // Dynamic call back function names for java script
  private String onCancelFunctionName="SAJFileConfirm_OnCancel";

  // overrides the character encoding used by the engine
  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
    engine.setEncoding(this.encoding);
  }

  public void init()
  {
    engine = new FileUploader(this);

    engine.setBrowserType(TransferEngine.detectBrowserType());

    // read the applet parameters
    readParameters();

    findParentFrame();

    if (!hideFileList)
    {
      if(getParameter("CheckRecursiveColor") == null && getParameter("CheckRecursiveColorRGB") == null)
        checkRecursiveColor = stringColor;
      if(getParameter("InputFieldTitleColor") == null && getParameter("InputFieldTitleColorRGB") == null)
        inputTitleColor = stringColor;
      if(getParameter("InputFieldBgColor") == null && getParameter("InputFieldBgColorRGB") == null)
        inputBgColor = fileListColor;
      if(getParameter("InputFieldFgColor") == null && getParameter("InputFieldFgColorRGB") == null)
        inputFgColor = fileListStringColor;

      if(!this.useAppletInBrowser)
      {
        Dimension aSize = Toolkit.getDefaultToolkit().getScreenSize();

        // offsets above 1 are pixels, otherwise a fraction of the screen size
        int dispX;
        if ( ((double)frameXOffset) > 1 )
          dispX = frameXOffset.intValue();
        else
          dispX = (int)(((double)frameXOffset)*aSize.width);

        int dispY;
        if ( ((double)frameYOffset) > 1 )
          dispY = frameYOffset.intValue();
        else
          dispY = (int)(((double)frameYOffset)*aSize.height);

        uploadFrame = new UploadDialog(this, getFileNames(), allowAdd, removeEnabled, this.manualInputEnabled, this.uploadButtonDisabled, this.quitButtonDisabled, this.addButtonDisabled, this.reverseButtonDisabled, this.removeAllButtonDisabled, this.removeSelectionButtonDisabled, buttonColor, stringColor, fileListColor, fileListStringColor, backgroundColor, inputTitleColor, inputBgColor, inputFgColor, checkRecursiveColor, frameCaption, uploadButtonText, quitButtonText, addButtonText, removeButtonText, removeAllButtonText, reverseButtonText, inputFieldLabel, checkRecursiveLabel);

        uploadFrame.setLocation(dispX, dispY);
        uploadFrame.show();

        windowShown=true;
      }
      else
      {
        uploadPanel = new UploadPanel(this, getFileNames(), allowAdd, removeEnabled, this.manualInputEnabled, this.uploadButtonDisabled, this.quitButtonDisabled, this.addButtonDisabled, this.reverseButtonDisabled, this.removeAllButtonDisabled, this.removeSelectionButtonDisabled, buttonColor, stringColor, fileListColor, fileListStringColor, backgroundColor, inputTitleColor, inputBgColor, inputFgColor, checkRecursiveColor, uploadButtonText, addButtonText, removeButtonText, removeAllButtonText, reverseButtonText, inputFieldLabel, checkRecursiveLabel);

        this.setLayout(new BorderLayout());
        this.add("Center", uploadPanel);

        this.validate();

        windowShown=true;
      }
    }

    appletLoaded = true;

    // Set JavaScript global variable, so that developer can know applet finished loading
    try
    {
      JSObject w = JSObject.getWindow(this);
      w.eval("SAJFileAppletLoaded = true");
    }
    catch(Throwable t)
    {
      // error calling java script, but loading is not terminated
      if (debug)
      {
        System.out.println("SAJFileAppletLoaded is not set correctly.");
      }
    }

    if (autoStart)
    {
      startUpload();
    }
  }

  // internal method to start transfer.  It is called either by the interface
  // or an outside call to the applet interface
  private void startTransfer()
  {
    try
    {
      Enumeration enumVar =  super.properties.keys();
      String tempFile = "";
      File file;

      //Adding the files to the files variable in FileUploader
      while(enumVar.hasMoreElements())
      {
        tempFile = (String) enumVar.nextElement();
        file = new File(tempFile);

        String mode = (String) properties.get(tempFile);
        if (mode == "\\dir")
        {
          engine.setWildcardMode(true);
          engine.addFile(file);
          engine.setWildcardMode(false);
        }
        else if (mode == "\\dirRecursive")
        {
          engine.setRecursiveMode(true);
          engine.addFile(file);
          engine.setRecursiveMode(false);
        }
        else
        {
          engine.addFile(file);
        }
      }

      if(engine.zipFiles == true)
      {
        if (debug)
          System.err.println("Files are being zipped");

        engine.zipFilesToTemp();
      }


      // add any additional form elements
      addFormElements();

      // add any cookies that may be needed
      importCookies(engine);

      // create thread for engine and boot it
      Thread t = new Thread(engine);
      t.start();

      engine.start();

      // monitor the transfer progress
      transferWorker = new TransferStatusWindow2(engine, this, !hideTransferStatus);

      Thread fileToClient = new Thread(transferWorker);
      fileToClient.start();
    }
    catch(Exception e)
    {
      System.err.println("Major Error " + e);
      e.printStackTrace();
      status = "Upload could not be started: " + e;
    }
  }

  private synchronized String[] getFileNames()
  {
    String [] files = new String [super.properties.size()];
    Enumeration enumVar =  super.properties.keys();

    /* populate input field and files arraylist */
    for (int i = 0; i < files.length; i++ )
    {
      files[i] = (String) enumVar.nextElement();
    }
    return files;
  }

  // add form elements dynamically
  protected void addFormElements()
  {
      if(formName == null || jsObjectAvailable == false)
          return;

      JSObject win = JSObject.getWindow(this);
      JSObject doc = (JSObject) win.getMember("document");
      JSObject form = (JSObject) doc.getMember(formName);

      // get target from the form
      target = (String) form.getMember("target");

      int i, length = 0;

      // length may come back as a Double or an Integer
      String objectName = form.getMember("length").getClass().getName();

      if(objectName.equalsIgnoreCase("java.lang.Double"))
      {
        length = ((Double) form.getMember("length")).intValue();
      }
      else if(objectName.equalsIgnoreCase("java.lang.Integer"))
      {
        length = ((Integer) form.getMember("length")).intValue();
      }
      else
      {
        System.err.println("Object Name: " + objectName);
      }

      JSObject elements = (JSObject) form.getMember("elements");
      JSObject temp;

      // parse out each element
      for(i = 0; i < length; i++)
      {
          temp = (JSObject) elements.getMember(String.valueOf(i));
          addFormElement(temp);
      }
  }

  protected void addFormElement(JSObject formElementObj)
  {
      String name;
      String value;
      String type;

      if(jsObjectAvailable == false)
          return;

      name = (String) formElementObj.getMember("name");
      // is named?
      if( name == null || name.length() == 0 )
          return;


      type = (String) formElementObj.getMember("type");
      if(type.equals("file"))
      {
          // give debug message about skipping type=file in the form
          if(debug == true)
              System.err.println("Skipping file form element.");
      }
      else if(type.equals("checkbox") || type.equals("radio"))
      {
          if(((Boolean) formElementObj.getMember("checked")).booleanValue() == true)
          {
            value = (String) formElementObj.getMember("value");
            engine.addFormElement(name, value, false);
          }
      }
      else if(type.equals("button") || type.equals("reset") ||
         type.equals("submit") || type.equals("hidden") ||
         type.equals("password") || type.equals("text")
         || type.equals("textarea")
      )
      {
          value = (String) formElementObj.getMember("value");
          engine.addFormElement(name, value, false);
      }

      else if(type.equals("select-one") || type.equals("select-multiple"))
      {
          JSObject optionObj;
          int i, length = 0;

          // length may come back as a Double or an Integer
          String objectName = formElementObj.getMember("length").getClass().getName();

          if(objectName.equalsIgnoreCase("java.lang.Double"))
          {
            length = ((Double) formElementObj.getMember("length")).intValue();
          }
          else if(objectName.equalsIgnoreCase("java.lang.Integer"))
          {
            length = ((Integer) formElementObj.getMember("length")).intValue();
          }
          else
          {
            System.err.println("Object Name: " + objectName);
          }

          JSObject options = (JSObject) formElementObj.getMember("options");

          for(i = 0; i < length; i++)
          {
              optionObj = (JSObject) options.getMember(String.valueOf(i));

              if(((Boolean) optionObj.getMember("selected")).booleanValue() == true)
              {
                  value = (String) optionObj.getMember("value");
                  engine.addFormElement(name, value, false);
              }
          }
      }
  }


  // This method retrieves the applet parameters and assigns them to variables
  // that we require in the applet
  private void readParameters()
  {
    // Call superclass method to get applet parameters
    readAppletParameters(engine);

    // Read transfer parameters handled by the superclass
    readTransferParameters(engine);

    if(getParameter("RemoveWinForbiddenChars") != null)
    {
      if(getParameter("RemoveWinForbiddenChars").equals("0") )
      {
          engine.sanitizeFileNames = false;
      }
    }

    if(getParameter("SendMD5") != null)
    {
        if(getParameter("SendMD5").equals("1"))
        {
            engine.setIncludeMd5(true);
            if (debug)
              System.err.println("MD5 will be sent");
        }
        else
        {
            engine.setIncludeMd5(false);
        }
    }

    if (System.getProperty("os.name").startsWith("Mac"))
    {
      engine.setBufferSize(1048576);
      if (debug)
       System.err.println("Mac OS detected, upload buffer automatically set to 1MB.");
    }
    else if (engine.getTransferMethod()== "WinInet")
    {
      engine.setBufferSize(16384);
      if (debug)
       System.err.println("Upload buffer automatically set to 16K (WinInet transfer).");
    }
    else if(getParameter("UploadBufferSize") != null)
    {
      try
      {
        engine.setBufferSize(Integer.parseInt(getParameter("UploadBufferSize")));
      }
      catch(NumberFormatException e)
      {
        System.err.println("Upload Buffer Size is not valid: " + e);
      }
    }

    if(getParameter("ZipFiles") != null)
    {
      if(getParameter("ZipFiles").equals("0"))
      {
        if (debug)
        System.err.println("Files will not be zipped.");
        engine.setZipFiles(false);
      }
      else
      {
          if (debug)
      System.err.println("Files will be zipped.");
    engine.setZipFiles(true);

    if(getParameter("ZipMethod") != null)
          {
        if(getParameter("ZipMethod").toUpperCase().equals("DEFLATED"))
        {
        engine.setCompressionMethod(8);
                if (debug)
                System.err.println("(Zipping method will be: \"DEFLATED\")");
        }
        else if (getParameter("ZipMethod").toUpperCase().equals("STORED"))
        {
        engine.setCompressionMethod(0);
                if (debug)
                System.err.println("(Zipping method will be: \"STORED\")");
        }
          }
    else
            {
    engine.setCompressionMethod(8);
                 if (debug)
                System.err.println("(Zipping method will be: \"DEFLATED\")");
            }
      }
    }

    if(getParameter("FormName") != null)
      this.formName = getParameter("FormName");

    // Parse the filenames present in the applet tag
    int j = 1;

    while(true)
    {
      if(getParameter("Filename" + j) != null)
      {
        addFile(getParameter("Filename" + j));
        j++;
      }
      else
      {
        break;
      }
    }

    if (getParameter("FinalURL") != null)
    engine.setFinalUrl(getParameter("FinalURL"));

    if(getParameter("MaximumFileSize") != null)
    {
      try
      {
        engine.setMaxFileSize(Long.parseLong(this.getParameter("MaximumFileSize")));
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
        engine.setMaxFiles(Integer.parseInt(this.getParameter("MaximumFiles")));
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
        engine.setMaxTransferSize(Long.parseLong(this.getParameter("MaximumTransferSize")));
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
        engine.setMinFiles(Integer.parseInt(this.getParameter("MinimumFiles")));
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
        engine.setPostUrl(new URL(this.getParameter("PostURL")));
        postUrlSet = true;
      }
      catch(MalformedURLException e1)
      {
        try
        {
          engine.setPostUrl(new URL(this.getDocumentBase(), this.getParameter("PostURL")));
          postUrlSet = true;
        }
        catch(MalformedURLException e2)
        {
          System.err.println("Post URL is not valid: E1: " + e1 + " E2: " + e2);
        }
      }
    }


    if( (getParameter("NoJSObjectSupportPostURL") != null) && (this.isJsAvailable() == false) )
    {
      try
      {
        URL aUrl  = new URL(this.getParameter("NoJSObjectSupportPostURL"));
        engine.setPostUrl(aUrl);
        postUrlSet = true;

        if (debug)
          System.out.println("System doesn't support JSObject, PostURL succesfully set to " + aUrl.toString());
      }
      catch(MalformedURLException e1)
      {
        try
        {
          URL aUrl = new URL(this.getDocumentBase(), this.getParameter("NoJSObjectSupportPostURL"));
          engine.setPostUrl(aUrl);
          postUrlSet = true;

          if (debug)
            System.out.println("System doesn't support JSObject, PostURL succesfully set to " + aUrl.toString());
        }
        catch(MalformedURLException e2)
        {
          System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: E1: " + e1 + " E2: " + e2);
          System.err.println("The value of the PostURL parameter (if valid) will be used instead");
        }
      }
    }

    if(getParameter("SendLastModified") != null)
    {
      engine.setSendLastModified(true);
    }


    // The following parameters are for customization of dialog messages

    if(getParameter("CancelDialogTitle") != null)
    {
      this.cancelDialogTitle = getParameter("CancelDialogTitle");
    }
    if(getParameter("CancelDialogMessage") != null)
    {
      this.cancelDialogMessage = getParameter("CancelDialogMessage");
    }
    if(getParameter("ConfirmDialogTitle") != null)
    {
      this.confirmDialogTitle = getParameter("ConfirmDialogTitle");
    }
    if(getParameter("ConfirmDialogMessage") != null)
    {
      this.confirmDialogMessage = getParameter("ConfirmDialogMessage");
    }
    if(getParameter("ErrorDialogTitle") != null)
    {
      this.errorDialogTitle = getParameter("ErrorDialogTitle");
    }
    if(getParameter("ErrorDialogMessage") != null)
    {
      this.errorDialogMessage = getParameter("ErrorDialogMessage");
    }

    if(getParameter("ButtonRemoveFilesText") != null)
    {
      this.removeButtonText = getParameter("ButtonRemoveFilesText");
    }
    if(getParameter("ButtonAddFilesText") != null)
    {
      this.addButtonText = getParameter("ButtonAddFilesText");
    }
    if(getParameter("ButtonReverseSelectText") != null)
    {
      this.reverseButtonText = getParameter("ButtonReverseSelectText");
    }
    if(getParameter("ButtonUploadText") != null)
    {
      this.uploadButtonText = getParameter("ButtonUploadText");
    }

	// Custom File Dialog
    if(getParameter("CustomFileSelectorTitleText") != null)
    {
      this.fileSelectorTitle = getParameter("CustomFileSelectorTitleText");
    }
    if(getParameter("ButtonCancelText") != null)
    {
      this.cancelButtonText = getParameter("ButtonCancelText");
    }
    if(getParameter("ButtonDoneText") != null)
    {
      this.doneButtonText = getParameter("ButtonDoneText");
    }
    if(getParameter("ButtonRefilterText") != null)
    {
      this.refilterButtonText = getParameter("ButtonRefilterText");
    }
    if(getParameter("ButtonChangeDirText") != null)
    {
      this.changeDirButtonText = getParameter("ButtonChangeDirText");
    }
    if(getParameter("LabelLookInText") != null)
    {
      this.lookInLabel = getParameter("LabelLookInText");
    }
    if(getParameter("LabelUploadTypeSelectorText") != null)
    {
      this.uploadTypeLabel = getParameter("LabelUploadTypeSelectorText");
    }
    if(getParameter("ChoiceFilesOnlyText") != null)
    {
      this.filesOnlyChoice = getParameter("ChoiceFilesOnlyText");
    }
    if(getParameter("ChoiceFilesAndDirsText") != null)
    {
      this.filesAndDirsChoice = getParameter("ChoiceFilesAndDirsText");
    }
    if(getParameter("ChoiceFilesAndDirsRecText") != null)
    {
      this.filesAndDirsRecursiveChoice = getParameter("ChoiceFilesAndDirsRecText");
    }
    if(getParameter("LabelExtensionSelectorText") != null)
    {
      this.extensionLabel = getParameter("LabelExtensionSelectorText");
    }
    if(getParameter("LabelAdditionalFilterText") != null)
    {
      this.additionalFilterLabel = getParameter("LabelAdditionalFilterText");
    }

    if(getParameter("AppletUploadFrameCaption") != null)
    {
      this.frameCaption = getParameter("AppletUploadFrameCaption");
    }

	if(getParameter("CheckRecursiveColor") != null)
      this.checkRecursiveColor =
	    stringToColor(getParameter("CheckRecursiveColor"));

	if(getParameter("CheckRecursiveColorRGB") != null)
	{
	  try
	  {
		this.checkRecursiveColor = rgbToColor((Integer.valueOf(this.getParameter("CheckRecursiveColorRGB"), 16)).intValue());
	  }
	  catch(NumberFormatException e)
	  {
		// If fails, remain the same
		System.err.println("Applet FileListString Color in RGB is not valid: " + e);
	  }
	}

	if(getParameter("InputFieldTitleColor") != null)
      this.inputTitleColor =
	    stringToColor(getParameter("InputFieldTitleColor"));

	if(getParameter("InputFieldTitleColorRGB") != null)
	{
	  try
	  {
		this.inputTitleColor = rgbToColor((Integer.valueOf(this.getParameter("InputFieldTitleColorRGB"), 16)).intValue());
	  }
	  catch(NumberFormatException e)
	  {
		// If fails, remain the same
		System.err.println("Applet FileListString Color in RGB is not valid: " + e);
	  }
	}

	if(getParameter("InputFieldBgColor") != null)
      this.inputBgColor =
	    stringToColor(getParameter("InputFieldBgColor"));

	if(getParameter("InputFieldBgColorRGB") != null)
	{
	  try
	  {
		this.inputBgColor = rgbToColor((Integer.valueOf(this.getParameter("InputFieldBgColorRGB"), 16)).intValue());
	  }
	  catch(NumberFormatException e)
	  {
		// If fails, remain the same
		System.err.println("Applet FileListString Color in RGB is not valid: " + e);
	  }
	}

	if(getParameter("InputFieldFgColor") != null)
      this.inputFgColor =
	    stringToColor(getParameter("InputFieldFgColor"));

	if(getParameter("InputFieldFgColorRGB") != null)
	{
	  try
	  {
		this.inputFgColor = rgbToColor((Integer.valueOf(this.getParameter("InputFieldFgColorRGB"), 16)).intValue());
	  }
	  catch(NumberFormatException e)
	  {
		// If fails, remain the same
		System.err.println("Applet Input Field Foreground Color in RGB is not valid: " + e);
	  }
	}

    if(getParameter("InputFieldLabel") != null)
        this.inputFieldLabel = getParameter("InputFieldLabel");

    if(getParameter("CheckRecursiveLabel") != null)
        this.checkRecursiveLabel = getParameter("CheckRecursiveLabel");


    // Read the remove related parameters handled by the superclass
    readRemoveParameter(engine);
    // Check whether allowAdd being false
    if(this.getParameter("NoAdd") != null)
    {
            if(!this.getParameter("NoAdd").equals("0"))
    {
    this.allowAdd = false;
            }
    }

    if(this.getParameter("DisableManualInputBox") != null)
    {
            if(this.getParameter("DisableManualInputBox").equals("1"))
    {
            this.manualInputEnabled = false;
            }
    }

    // Check whether uploadButtonDisabled being true
    if(this.getParameter("DisableUploadButton") != null)
    {
            if(this.getParameter("DisableUploadButton").equals("1"))
    {
            this.uploadButtonDisabled = true;
            }
    }

    // Check whether quitButtonDisabled being true
    if(this.getParameter("DisableQuitButton") != null)
    {
            if(this.getParameter("DisableQuitButton").equals("1"))
    {
            this.quitButtonDisabled = true;
    }
      }

    // Check whether reverseButtonDisabled being true
    if(this.getParameter("DisableReverseButton") != null)
    {
      if(this.getParameter("DisableReverseButton").equals("1"))
      {
            this.reverseButtonDisabled = true;
      }
    }

    // Check whether addButtonDisabled being true
    if(this.getParameter("DisableAddButton") != null)
    {
      if(this.getParameter("DisableAddButton").equals("1"))
      {
            this.addButtonDisabled = true;
      }
    }

    // Check whether removeSelectionButtonDisabled being true
    if(this.getParameter("DisableRemoveSelectionButton") != null)
    {
      if(this.getParameter("DisableRemoveSelectionButton").equals("1"))
      {
            this.removeSelectionButtonDisabled = true;
      }
    }

    // Check whether removeAllButtonDisabled being true
    if(this.getParameter("DisableRemoveAllButton") != null)
    {
      if(this.getParameter("DisableRemoveAllButton").equals("1"))
      {
            this.removeAllButtonDisabled = true;
      }
    }

    // Determine whether to use the native file selection dialog
    if(getParameter("UseNativeFileSelection") != null)
    {
      if(getParameter("UseNativeFileSelection").equals("0"))
	  {
        this.useNativeFileSelection = false;
      }
	  else
	  {
        this.useNativeFileSelection = true;
      }
	}
    else
    {
      // Default is to use native file selection window
      this.useNativeFileSelection = true;
    }

    // Determine whether to use progressive rendering
    if(getParameter("UseProgressiveRendering") != null)
    {
      if(getParameter("UseProgressiveRendering").equals("0"))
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
      // Default is NOT to use progressive rendering
      this.useProgressiveRendering = false;
    }
    if (getParameter("AutoSetTransferMethod") != null)
    {
      //Only if the value of this parameter is 0 or false it will not automatically find transfer method
      //If not, it automatically finds transfer method.
      String autoSetTransMethod = getParameter("AutoSetTransferMethod");
        if(autoSetTransMethod.equals("0")||autoSetTransMethod.equalsIgnoreCase("false"))
            engine.setAutoSelectTransport(false);
        else
  engine.setAutoSelectTransport(true);
    }

  } // private void readParameters()

  // This method describes the parameters the applet supports
  public String[][] getParameterInfo()
  {
    String[][] info = {
      {"Name", "Format", "See included help text for parameter information."}
    };
      return info;
  }

  // This method returns applet information
  public String getAppletInfo()
  {
      return "File Transfer Classes Copyright Example Vendor 1998-1999";
  }

  // Method to add file to the object
  // returns true if added method, false otherwise
  public synchronized boolean addFile(String info)
  {
    if(awaitingConfirmation == true)
    {
      status = "Waiting for user confirmation.";
      return false;
    }
    if (allowAdd)
    {
      if (( ( info != null) && engine.fileExists(info))
         || (addingDirectory) || (addingRecursiveDirectory) )
      {
        String fileName = info;

          // Check for duplication of information before adding
        if(!properties.containsKey(fileName))
        {
            // construct key and value according to specifications
            // of Hashtable put method

            if (addingDirectory)
            {
                properties.put (fileName, "\\dir");
                if( (hideFileList == false) && windowShown)
                {
                    if(!this.useAppletInBrowser)
                        uploadFrame.addPath(fileName);
                else
                  uploadPanel.addPendingPath(fileName);
                }
                // reset the flag
                addingDirectory = false;
            }
            else if (addingRecursiveDirectory)
            {
                properties.put (fileName, "\\dirRecursive");
                if( (hideFileList == false) && windowShown)
                {
                    if(!this.useAppletInBrowser)
                        uploadFrame.addPath(fileName);
          else
            uploadPanel.addPendingPath(fileName);
                }
                // reset the flag
                addingRecursiveDirectory = false;
            }
            else
            {
                properties.put (fileName, "\\file");
                if( (hideFileList == false) && windowShown)
                {
                  if(!this.useAppletInBrowser)
                    uploadFrame.addPath(fileName);
          else
            uploadPanel.addPendingPath(fileName);
                }
            }

            status = "Information successfully added.";
            return true;
        }
        else
        {
            status = "Information already existed in the list.";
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
        status = "Information can not be added to the list.";
        return false;
    }
  }

  // Method to remove file from the object
  // returns true if removed method, false otherwise
  public synchronized boolean removeFile(String info)
  {
    if(awaitingConfirmation == true)
    {
      status = "Waiting for user confirmation.";
      return false;
    }

    if (removeEnabled)
    {
      if(info != null)
      {
        String fileName = info;

        // Check that the information exists before removing
        if(properties.containsKey(fileName))
        {
          properties.remove(fileName);

          status = "Information successfully removed from the list.";

          if (hideFileList == false)
          {
            if(!this.useAppletInBrowser)
              uploadFrame.removePath(fileName);
            else
              uploadPanel.removePendingPath(fileName);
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

  // Returns number of files that has been set in the Applet
  public synchronized int getNumberOfFiles()
  {
    scanFiles();
    this.status = "Returning number of files.";
    return engine.getStagedFileCount();
  }

  // Returns filename of the indicated file that has been set in the Applet,
  // indexing starts with 0
  public synchronized String getFileNumber(int i)
  {
    scanFiles();

    // Check whether file number is between boundaries
    if(i >= 0 && i < engine.getStagedFileCount())
    {
      String retVal[] = engine.getStagedFiles();

      this.status = "Returning filename";
      return retVal[i];
    }
    else
    {
      this.status = "File number does not exist";
      return null;
    }
  }

  public boolean isNS()
  {
    if(engine == null)
      return false;

    if(engine.getBrowserType() == 2)
      return true;
    else
      return false;
  }

  public boolean isIE()
  {
    if(engine == null)
      return false;

    if(engine.getBrowserType() == 4)
      return true;
    else
      return false;
  }

  public void dialogDone(ListDialog dialog)
  {
    if(dialog == super.dialog)
    {
      awaitingConfirmation = false;
      transferConfirmed = dialog.isOkPressed();

      // Call the method
      startUpload();
    }
  }

  // This method is called from the client side to start the upload process
  // It checks for all possible situations
  // If all criteria are satisified, it calls the method startTransfer
  public void startUpload()
  {
    // First check whether the user is still to confirm the upload
    if(awaitingConfirmation == true)
    {
      status = "Waiting for user confirmation.";
      return;
    }


    // Check if the Cancel button has been pressed before
    if(transferCanceled == true)
    {
      new ListDialog(frame, cancelDialogTitle, cancelDialogMessage, false,false);
      return;
    }

    if(hideFileList == false)
    {
      if(!this.useAppletInBrowser)
      {
        // Check if the "Upload" has been clicked before
        if (! uploadFrame.isFinished())
        {
          uploadFrame.show();
          return;
        }

        // Check if the "Cancel" has been clicked before
        if (uploadFrame.isCancelled())
        {
          transferCanceled = true;

          new ListDialog(frame, cancelDialogTitle, cancelDialogMessage, false, false);
          return;
        }
      }
    }
    else
    {
      if(confirmationShown == false)
      {
        // Popup dialog
        // Fill in the confirmation message
        String [] confirmationList = new String[properties.size()];

        int i = 0;
        Enumeration enumVar =  properties.keys();
        while(enumVar.hasMoreElements())
        {
          confirmationList[i] = (String) enumVar.nextElement();
          i++;
        }

        dialog = new ListDialog(frame, confirmDialogTitle, confirmDialogMessage, confirmationList, true, false, this);

        confirmationShown = true;
        awaitingConfirmation = true;
        return;
      }

      // the user did not agree to upload
      if(transferConfirmed == false)
      {
        if(jsObjectAvailable)
        {
          JSObject win = JSObject.getWindow(this);
          String args[] = new String[0]; // no arguments to the on-cancel callback
          Boolean canceled = new Boolean(false);
          try
          {
            win.call(onCancelFunctionName, args);
          }
          catch(Throwable th)
          {
            if (debug)
                System.err.println("Calling ConfirmationOnCancel failed ");
          }
          canceled.booleanValue();
        }

        status = "User denied upload.";
        confirmationShown = false;
        return;
      }
    }


    // check for post url being set, report errors and end if not set !!
    if(postUrlSet == false)
    {
      new ListDialog(frame, errorDialogTitle, errorDialogMessage, false, false);
      return;
    }


    // add authentication information
    if (this.authenticationMethod.length() > 0)
    {
      // authentication is only performed when transferring with sockets
      if (engine.getTransferMethod().equalsIgnoreCase("Sockets"))
      {
        if (this.authenticationMethod.equalsIgnoreCase("Basic"))
        {
          String cred;

          if(this.authenticationUsername.length() <= 0)
          {
            // no username/password given, ask the user
            cred = new CredentialsPrompt().promptCredentials(frame, engine.getPostUrl().getHost());
          }
          else
          {
            // username/password have been provided
            cred = this.authenticationUsername + ":" + this.authenticationPassword;
          }

          // base64-encode the credentials
          cred = java.util.Base64.getEncoder().encodeToString(cred.getBytes());
          engine.addHeader("Authorization", "Basic " + cred, true);
        }
      }
    } // if authenticationMethod is set


    // everything is good so start transfer
    startTransfer();
  }

  public synchronized boolean setTarget(String value)
  {
    this.target = value;
    return true;
  }

  public synchronized String getTarget()
  {
    return target;
  }

  // Methods used to correspond to getters and setters of Parameters.
  public synchronized void setUseNativeFileSelection(boolean value)
  {
    this.useNativeFileSelection = value;
  }

  public synchronized boolean getUseNativeFileSelection()
  {
    return this.useNativeFileSelection;
  }

  public synchronized void setUseProgressiveRendering(boolean value)
  {
    this.useProgressiveRendering = value;
  }

  public synchronized boolean getUseProgressiveRendering()
  {
    return this.useProgressiveRendering;
  }

  // Method to check for the existence of a file
  public synchronized boolean fileExists(String filename)
  {
    return engine.fileExists(filename);
  }

  // Method to check for the size of a file in bytes
  public synchronized long fileSize(String filename)
  {
    return engine.getFileSize(filename);
  }

  // Method to get the last modified date of a file
  public synchronized Date fileLastModified(String filename)
  {
    return engine.getFileDate(filename);
  } // fileLastModified

  // method to query status of transfer
  public synchronized boolean isFileTransferring()
  {
    if (transferWorker != null)
      return transferWorker.isRunning();
    else
      return false;
  }

  public synchronized String currentUrl()
  {
    if (transferWorker == null)
      return null;
    return transferWorker.getCurrentUrl();
  }

  public synchronized long bytesTransferedThisFile()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getFileBytes();
  }

  public synchronized long totalBytesThisFile()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getFileSize();
  }

  public synchronized long bytesTransfered()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getTotalBytes();
  }

  public synchronized long totalBytesToTransfer()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getTotalSize();
  }

  public synchronized long totalNumberOfFiles()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getFileCount();
  }

  public synchronized long currentFileNumber()
  {
    if (transferWorker == null)
      return 0;
    return transferWorker.getFileNumber();
  }

  public synchronized String currentFilename()
  {
    if (transferWorker == null)
      return null;
    return transferWorker.getFileName();
  }

  public synchronized boolean fileuploadIsReady()
  {
    return appletLoaded;
  }

  public synchronized void setTransferMethod(String sMethod)
  {
    // sanity check, for valid values
    if (sMethod.equalsIgnoreCase("Sockets"))
    {
      engine.setTransferMethod("Sockets");
    }
    if (sMethod.equalsIgnoreCase("URLConnection"))
    {
      engine.setTransferMethod("URLConnection");
    }
    if (sMethod.equalsIgnoreCase("WinInet"))
    {
      engine.setTransferMethod("WinInet");
    }

  }

  // This method takes a string that is a valid directory name, sets a flag, and calls the addFile method
  public synchronized boolean addDirectory(String dirName)
  {
    if (dirName.length() > 0)
    {
      if (engine.isDirectory(dirName))
      {
        addingDirectory=true;
        boolean added = addFile(dirName);
        addingDirectory=false;
        return added;
      }
      else
        return false;
    }
    // empty name, so return false
    else
      return false;
  }

  // This method takes a string that is a valid directory name, sets a flag, and calls the addFile method
  public synchronized boolean addDirectoryRecursive(String dirName)
  {
    if (dirName.length() > 0)
    {
      if (engine.isDirectory(dirName))
      {
        addingRecursiveDirectory=true;
        boolean added = addFile(dirName);
        addingRecursiveDirectory=false;
        return added;
      }
      else
        return false;
    }
    // empty name, so return false
    else
      return false;
  }

  // This method returns the version of the applet being used
  public synchronized String Version()
  {
    return version;
  }

  // Below methods are setters for the attributes for changing the dialogs info
  public synchronized void setCancelDialogTitle(String value)
  {
    cancelDialogTitle = value;
  }

  public synchronized void setCancelDialogMessage(String value)
  {
    cancelDialogMessage = value;
  }

  public synchronized void setConfirmDialogTitle(String value)
  {
    confirmDialogTitle = value;
  }

  public synchronized void setConfirmDialogMessage(String value)
  {
    confirmDialogMessage = value;
  }

  public synchronized void setErrorDialogTitle(String value)
  {
    errorDialogTitle = value;
  }

  public synchronized void setErrorDialogMessage(String value)
  {
    errorDialogMessage = value;
  }

  public synchronized void setPostURL(String sPostUrl)
  {
    try
    {
      engine.setPostUrl(new URL(sPostUrl));
      postUrlSet = true;
    }
    catch(MalformedURLException e1)
    {
      try
      {
        engine.setPostUrl(new URL(this.getDocumentBase(), sPostUrl));
        postUrlSet = true;
      }
      catch(MalformedURLException e2)
      {
        System.err.println("Post URL is not valid: E1: " + e1 + " E2: " + e2);
      }
    }
  }


  public synchronized void setNoJSObjectSupportPostURL(String sPostUrl)
  {
    // if there is JS support, then use normal PostURL, ignore this specific postURL
    if (this.isJsAvailable()==false)
    {
      try
      {
        URL aUrl  = new URL(sPostUrl);
        engine.setPostUrl(aUrl);
        postUrlSet = true;

        if (debug)
          System.out.println("System doesn't support JSObject, PostURL succesfully set to " + aUrl.toString());
      }
      catch(MalformedURLException e1)
      {
        try
        {
          URL aUrl = new URL(this.getDocumentBase(), sPostUrl);
          engine.setPostUrl(aUrl);
          postUrlSet = true;

          if (debug)
            System.out.println("System doesn't support JSObject, PostURL succesfully set to " + aUrl.toString());
        }
        catch(MalformedURLException e2)
        {
          System.err.println("The value of the NoJSObjectSupportPostURL parameter is not valid: E1: " + e1 + " E2: " + e2);
          System.err.println("The value of the PostURL parameter (if valid) will be used instead");
        }
      }
    }
  } // public synchronized void setNoJSObjectSupportPostURL(String sPostUrl)

  public synchronized void autoSetTransferMethod(boolean auto)
  {
    engine.setAutoSelectTransport(auto);
  }

  public synchronized void cancelTransfer()
  {
    engine.cancel();
  }

  // Scans the selected files and add them to the Staging list in the Engine
  private synchronized String[] scanFiles()
  {
    try
    {
      engine.setStagingEnabled(true);
      Enumeration enumVar =  properties.keys();
      String tempFile = "";
      File f;

      //Adding the files to the files variable in FileUploader
      while(enumVar.hasMoreElements())
          {
        tempFile = (String) enumVar.nextElement();
        f = new File(tempFile);

        String mode = (String) properties.get(tempFile);
        if (mode == "\\dir")
        {
          engine.setWildcardMode(true);
          engine.addFile(f);
          engine.setWildcardMode(false);
        }
        else if (mode == "\\dirRecursive")
        {
          engine.setRecursiveMode(true);
          engine.addFile(f);
          engine.setRecursiveMode(false);
        }
        else
        {
          engine.addFile(f);
        }
      }
      engine.setStagingEnabled(false);

      return null;
    } // try

    catch(Exception e)
    {
      System.err.println("Major Error " + e);
      e.printStackTrace();
      engine.setStagingEnabled(false);

      return null;
    } // catch(Exception)
  }

	// This method is used to determine total size of all files added
	public synchronized long totalFilesSize()
	{
      scanFiles();
	  return engine.getStagedFilesSize();
	}

  private Color stringToColor(String cstr)
  {
    String selectedColor = cstr.toLowerCase();

    if(selectedColor.equals("black"))
	    return Color.black;
    else if(selectedColor.equals("blue"))
	    return Color.blue;
    else if(selectedColor.equals("cyan"))
	    return Color.cyan;
    else if(selectedColor.equals("darkgray"))
	    return Color.darkGray;
    else if(selectedColor.equals("gray"))
	    return Color.gray;
    else if(selectedColor.equals("green"))
	    return Color.green;
    else if(selectedColor.equals("lightgray"))
	    return Color.lightGray;
    else if(selectedColor.equals("magenta"))
	    return Color.magenta;
    else if(selectedColor.equals("orange"))
	    return Color.orange;
    else if(selectedColor.equals("pink"))
	    return Color.pink;
    else if(selectedColor.equals("red"))
	    return Color.red;
    else if(selectedColor.equals("white"))
	    return Color.white;
    else if(selectedColor.equals("yellow"))
	    return Color.yellow;
    else
	    return Color.white;
}

  private Color rgbToColor(int rgb)
  {//The Color object accepts the decimal value and sets accordingly
    Color col = new Color(rgb);
    return col;
  }

  // Deletes the given file
  public synchronized boolean deleteFile(String filePath)
  {
    return engine.deleteFile(filePath);
  }

  // Renames the given file
  public synchronized boolean renameFile(String oldFileName, String newFileName)
  {
    return engine.renameFile(oldFileName, newFileName);
  }

  public synchronized void setEncryptionType(String type)
  {
    engine.setEncryptionType(type);
  }

  public synchronized void setEncryptionKey(String key)
  {
    engine.setEncryptionKey(key);
  }

  public synchronized void setAuthenticationMethod(String sMethod)
  {
    super.authenticationMethod = sMethod;
  }

  public synchronized void setAuthenticationUsername(String sUsername)
  {
    super.authenticationUsername = sUsername;
  }

  public synchronized void setAuthenticationPassword(String sPassword)
  {
    super.authenticationPassword = sPassword;
  }
} // end class definition
