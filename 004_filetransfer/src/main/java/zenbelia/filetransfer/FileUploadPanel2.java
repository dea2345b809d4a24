/*
 * Builds an AWT panel where the user collects files and directories for upload and then starts the
 * upload through an UploadClient. The constructor stores colours, captions and visibility
 * switches, lays out the controls in initComponents, and then seeds the list with the given files.
 * Button presses arrive in handleEvent and are routed to add, remove, browse and upload helpers.
 * Each change goes to the client or to pendingFiles, and refreshList then rebuilds the visible
 * list from client.fileTypes. Browsing uses either a FileSelectionDialog or a native FileDialog,
 * depending on the client's setting, and confirmSelection or cancelSelection finishes that round
 * trip.
 */
package zenbelia.filetransfer;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Enumeration;
import java.util.Hashtable;

import zenbelia.util.StringArraySorter;

/**
 * Provides a panel and interface for file selection and file upload.
 */
public class FileUploadPanel2 extends Panel
{
	/**
	 * Kept between dialog openings: the folder and filter of the last confirmed selection, used
	 * when the client gives no initial directory or only a wildcard filter.
	 */
	String lastDirectory = null;
	String lastFilter = null;
	private UploadClient client;
	/**
	 * addEnabled and removeEnabled gate every add and remove path, while the hide flags only
	 * decide which controls initComponents puts on the panel.
	 */
	private boolean addEnabled = true;
	private boolean removeEnabled = true;
	private boolean inputVisible = true;
	private boolean hideUploadButton = false;
	private boolean hideUnused = false;
	private boolean hideBrowseButton = false;
	private boolean hideRemoveSelectedButton = false;
	private boolean hideClearButton = false;
	private boolean hideRemoveAllButton = false;
	private TextField pathField;
	private Checkbox recurseCheckbox;
    private FileListPanel fileList;
	private DialogResources resources;
	private DialogButton uploadButton;
	private DialogButton browseButton;
	private DialogButton removeSelectedButton;
	private DialogButton clearButton;
	private DialogButton removeAllButton;
    private Label label;
	private boolean textEntry; // the user put info into the text box
	
    /**
     * Keys are paths passed to addFile or removeFile; values are always the empty string, so only
     * the key set carries meaning.
     */
    private Hashtable pendingFiles = new Hashtable();
	/**
	 * Set together with cancelled when the panel gives up on selection, and on its own when an
	 * upload is started.
	 */
	private boolean uploading = false;
	private boolean cancelled = false;
	/**
	 * Cleared during batch changes so that each client call doesn't rebuild the list; the batch
	 * sets it back and calls refreshList once.
	 */
	private boolean refreshAllowed = true;
	/**
	 * Non-null while a custom chooser round trip is in progress; confirmSelection sets it back to
	 * null after a confirmed selection.
	 */
	private FileSelectionDialog fileChooser = null;
	/**
	 * Created on the first native browse and kept for reuse; disposed when an upload starts and
	 * reset to null by confirmSelection.
	 */
	private FileDialog nativeFileDialog = null;
    
    private Color buttonBackground;
    private Color buttonForeground;
    private Color listBackground;
    private Color listForeground;
    private Color panelBackground;
    
    private String labelText;
    private String uploadText;
    private String removeAllText;
    private String clearText;
    private String removeSelectedText;
	private Color labelForeground;
	private Color textBackground;
	private Color textForeground;
	private Color checkForeground;
	private String helpText;
	private String recurseLabel;
    
    /**
     * Removes file names from the list of files to be uploaded.
     * <p>
     * @param file  A fully qualified file or directory name to remove from the 
     * list of pending files.
     */
	public synchronized void removeFile(String file)
	{
		// Does nothing when removal is disabled; a path not in pendingFiles leaves the table
		// unchanged, but the list is still rebuilt.
		if (removeEnabled && file != null)
		{
			pendingFiles.remove(file);
			refreshList();
		}
	}

	/**
	 * Any Throwable thrown while moving the panel is swallowed, so a positioning failure never
	 * reaches the caller.
	 */
	public void setLocation(int x, int y) {
	    try {
	        super.setLocation(x, y);
        }
        catch (Throwable e) {
            // ignored
        }
    }
	/**
	 * Bound to the clear button: asks the client to drop every path recorded in pendingFiles, with
	 * refreshes suppressed until the loop ends.
	 */
	private synchronized void clearFiles()
	{
		if (removeEnabled)
		{
			refreshAllowed = false;
			Enumeration keys = pendingFiles.keys();
			while (keys.hasMoreElements())
			{
				String item = (String)keys.nextElement();
				client.removeFile(item);
			}
			refreshAllowed = true;
			refreshList();
		}
	}
	
	/**
	 * Rebuilds the visible list from the client's fileTypes table, where each value is \\file,
	 * \\dir, or anything else for a recursive directory.
	 */
	private void refreshList()
	{
		if (refreshAllowed)
		{
	        fileList.clearEntries();

			// The array length comes from client.fileTypes, and the loop below fills it from
			// the same table, one slot per key.
			String[] fileNames = new String[client.fileTypes.size()];
			int index = 0;
			Enumeration keys = client.fileTypes.keys();
			Enumeration values = client.fileTypes.elements();
			while (keys.hasMoreElements())
			{
			 	// The loop relies on keys() and elements() of the same Hashtable walking the
			 	// entries in the same order, so each type lines up with its path.
			 	String type = (String) values.nextElement();
				// A one-letter prefix records the kind: for example, a path C:\a.txt of type
				// \\file becomes fC:\a.txt, and substring(1) later restores C:\a.txt.
				if (type.equals("\\file")) 
				{
					fileNames[index] = "f" + (String) keys.nextElement();}
				else if (type.equals("\\dir")) 
				{
					fileNames[index] = "d" + (String) keys.nextElement();
				}
				else 
				{
					fileNames[index] = "r" + (String) keys.nextElement();
				}
				index++;
			}
			// With the prefix in front, entries of one kind sort next to each other rather than
			// being mixed by path alone.
			StringArraySorter.sort(fileNames, true);
			for (int i = 0; i < fileNames.length; i++)
            {
                // The prefix picks which FileListPanel method adds the entry, so each kind is
                // shown with its own image.
                if (fileNames[i].startsWith("f")) 
                {
                    fileList.addFileEntry(fileNames[i].substring(1));
                }
                else if (fileNames[i].startsWith("d")) 
                {
                    fileList.addDirectoryEntry(fileNames[i].substring(1));
                }
                else 
                {
                    fileList.addRecursiveDirectoryEntry(fileNames[i].substring(1));
                }
            }

		}
	}
	
	/**
	 * Bound to the upload button.
	 */
	private void startUpload()
	{	    
		if (!client.getUseNativeFileSelection())
	    {
	        // An open custom chooser is brought back instead of uploading; the upload only starts
	        // once confirmSelection has cleared fileChooser.
	        if (fileChooser == null)
	        {
	            uploading = true;
	            client.startUpload();
	        }
	        else
	        {
	            fileChooser.show();
	        }
	    }
		else
	    {
	        // In native mode, any leftover dialog is disposed before the client starts the upload.
	        if (nativeFileDialog != null)
	        {
	            nativeFileDialog.dispose();
	        }
            uploading = true;
            client.startUpload();
	    }
	}
	
	/**
	 * Opens the chooser for the mode the client asks for; does nothing when adding is disabled.
	 */
	private void showFileDialog()
	{
		if (addEnabled)
		{
		    if (!client.getUseNativeFileSelection())
		    {
		        String initialDirectory = null;
		        String initialFilter = null;
		        
		        // The client's initial directory wins; otherwise the last confirmed folder is
		        // used, and if neither exists the chooser gets null.
		        if (client.getInitialDirectory() == null)
		        {
		            if (lastDirectory != null)
		            {
		                initialDirectory = lastDirectory;
		            }
		        }
		        else
		        {
		            initialDirectory = client.getInitialDirectory();
		        }
		        
		        // a wildcard filter gives way to the last filter used
		        if ((client.getFileFilter().equals("*.*") 
		                || client.getFileFilter().equals("*"))
		                && lastFilter != null)
		        {
		            initialFilter = lastFilter;
		        }
		        else
		        {
		            // Example: a client filter of *.txt is always used as is, while *.* is
		            // replaced by lastFilter once a selection has set it.
		            initialFilter = client.getFileFilter();
		        }
		        
		        // The initial directory and filter only take effect when the chooser is
		        // constructed; an existing chooser is shown again with its own state.
		        if (fileChooser == null)
		        {
		            fileChooser = 
		                new FileSelectionDialog(this, initialDirectory, 
		                        initialFilter,
		                        buttonBackground,
		                        buttonForeground,
		                        listBackground,
		                        listForeground,
		                        panelBackground);
		        }
		        else
		        {
				    fileChooser.show();
		        }
			}
		    else
		    {
		        if (nativeFileDialog == null)
		        {
		            // A new Frame parents the native dialog only on the first browse; later
		            // browses reuse the same FileDialog.
		            Frame frame = new Frame();
		            nativeFileDialog = 
		                new FileDialog(frame,
		                        "File Selection for Upload");
		            if (client.getInitialDirectory() == null)
			        {
			            if (lastDirectory != null)
			            {
		                    nativeFileDialog.setDirectory(lastDirectory);
			            }
			        }
			        else
			        {
	                    nativeFileDialog.setDirectory(client.getInitialDirectory());
			        }
		            // FileDialog is modal, so show() returns only after the user picks a file or
		            // cancels.
		            nativeFileDialog.show();
		            
		            // grab the file name and directory name for adding it
		            // to the list of files for upload
                    String selectedFile = nativeFileDialog.getFile();
                    String selectedDirectory = nativeFileDialog.getDirectory();
                    // fullPath is built before the null check, but it is only used in the branch
                    // where both parts are present.
                    String fullPath = selectedDirectory + selectedFile;
                    // A null file or directory means the user cancelled; the list is still
                    // refreshed and the dialog hidden.
                    if (nativeFileDialog.getFile() == null 
                            || nativeFileDialog.getDirectory() == null)
                    {
                        refreshAllowed = true;
                        refreshList(); 
                        nativeFileDialog.setVisible(false);
                    }
                    else
                    {
		                // Remembering the directory lets the next browse start in the same folder
		                // when the client has no initial directory.
		                lastDirectory = nativeFileDialog.getDirectory();
                        client.addFile(fullPath);
    				    refreshAllowed = true;
					    refreshList();
                        nativeFileDialog.setVisible(false);					    
				    }
		        }
		        else
		        {
		            // Same steps as the first-use branch, applied to the existing dialog.
		            if (client.getInitialDirectory() == null)
			        {
			            if (lastDirectory != null)
			            {
		                    nativeFileDialog.setDirectory(lastDirectory);
			            }
			        }
			        else
			        {
	                    nativeFileDialog.setDirectory(client.getInitialDirectory());
			        }
	                nativeFileDialog.show();
		            
		            // grab the file name and directory name for adding it
		            // to the list of files for upload
                    String selectedFile = nativeFileDialog.getFile();
                    String selectedDirectory = nativeFileDialog.getDirectory();
                    String fullPath = selectedDirectory + selectedFile;
                    if (nativeFileDialog.getFile() == null 
                            || nativeFileDialog.getDirectory() == null)
                    {
                        refreshAllowed = true;
                        refreshList(); 
                        nativeFileDialog.setVisible(false);
                    }
                    else
                    {
		                lastDirectory = nativeFileDialog.getDirectory();
                        client.addFile(fullPath);
    				    refreshAllowed = true;
					    refreshList();
                        nativeFileDialog.setVisible(false);					    
				    }
		        }
		    }
		}
	}
	
	/**
	 * Bound to the remove-all button: removes every item currently shown in the list through the
	 * client, then rebuilds the list once.
	 */
	private void removeListedFiles()
	{
		if (removeEnabled)
		{
			refreshAllowed = false;
			String[] filesToRemove = fileList.getItems();
			for (int i = 0; i < filesToRemove.length; i++)
	        {
			    client.removeFile(filesToRemove[i]);
	        }
	        refreshAllowed = true;
	        refreshList();
		}
	}
	
	/**
	 * Constructs the upload panel.
	 */
	public FileUploadPanel2(UploadClient client, String[] files, boolean addEnabled, 
	        boolean removeEnabled, boolean inputVisible, boolean hideUploadButton, 
	        boolean hideUnused, boolean hideBrowseButton, 
	        boolean hideRemoveSelectedButton, boolean hideClearButton, 
	        boolean hideRemoveAllButton, Color buttonBackground, 
	        Color buttonForeground, Color listBackground, Color listForeground, 
	        Color panelBackground, Color labelForeground,
	        Color textBackground, Color textForeground, Color checkForeground,
	        String uploadText, String labelText, String removeAllText, 
	        String clearText, String removeSelectedText, String helpText,
	        String recurseLabel)
	{
		this.client = client;
		this.addEnabled = addEnabled;
		this.removeEnabled = removeEnabled;
		this.inputVisible = inputVisible;
        
        this.buttonBackground = buttonBackground;
        this.buttonForeground = buttonForeground;
        this.listBackground = listBackground;
        this.listForeground = listForeground;
        this.panelBackground = panelBackground;
        this.labelText = labelText;
        this.clearText = clearText;
        this.removeAllText = removeAllText;
        this.removeSelectedText = removeSelectedText;
        this.uploadText = uploadText;
        this.hideUploadButton = hideUploadButton;
        this.hideUnused = hideUnused;
        this.hideBrowseButton = hideBrowseButton;
        this.hideRemoveSelectedButton = hideRemoveSelectedButton;
        this.hideClearButton = hideClearButton;
        this.hideRemoveAllButton = hideRemoveAllButton;
        
        this.labelForeground = labelForeground;
        this.textBackground = textBackground;
        this.textForeground = textForeground;
        this.checkForeground = checkForeground;
        this.helpText = helpText;
        this.recurseLabel = recurseLabel;
        
		// The caller's addEnabled is already stored at this point, so initComponents hides the
		// input controls when adding is disabled, even though the flag is forced on just below.
		initComponents();
		
		// the initial files are always added, whatever addEnabled says
		this.addEnabled = true;
		// Refreshes are suppressed so the list is rebuilt once after all initial files rather than
		// once per file; files must not be null.
		refreshAllowed = false;
		for (int i = 0; i < files.length; i++)
            addFile(files[i]);
		
		refreshAllowed = true;
		refreshList();
		// Restores the caller's setting so that later adds obey it.
		this.addEnabled = addEnabled; 	
	}

	protected UploadClient getClient() {
        return this.client;
    }

    /**
	 * Adds file names to the list of files to be uploaded.
     * <p>
	 * @param file a fully qualified file or directory name to add to the list of
	 * pending files.
	 */
	public synchronized void addFile(String file)
	{
		// A null path or disabled adding is ignored silently; adding the same path twice only
		// overwrites its empty value.
		if (addEnabled && file != null)
		{
			pendingFiles.put(file, "");
			refreshList();
		}
	}
	
	/**
	 * Looks at what has been selected in the file selection dialog and adds it
	 * to the list of pending uploads.  This should only be called by the system
	 * as it does not take into account the current path in the text field.
     */
	public void confirmSelection()
	{
	    // Called once the chooser closes; in custom mode nothing happens unless the chooser
	    // reports a confirmed selection, so an unconfirmed chooser stays in fileChooser.
	    if (!client.getUseNativeFileSelection())
	    {
	        if (fileChooser != null)
			{
			    if (fileChooser.isConfirmed())
			    {
			        refreshAllowed = false;
			        String[] selectedFiles = fileChooser.getSelectedFiles();
			        if (selectedFiles != null)
			        {
				        for (int i = 0; i < selectedFiles.length; i++)
				            client.addFile(selectedFiles[i]);
			        }
			   
			        // Directories from getSelectedDirectories are added recursively, and those
			        // from getSelectedDirectoriesForMode are added without recursion.
			        String[] selectedDirectories = fileChooser.getSelectedDirectories();
			        if (selectedDirectories != null)
			        {
				        for (int i = 0; i < selectedDirectories.length; i++)
				        {
				            // Entries ending in . or .., such as C:\temp\.., are skipped so the
				            // current and parent links are not queued.
				            if (!selectedDirectories[i].endsWith(".")
				                && !selectedDirectories[i].endsWith(".."))
				            {
				                client.addDirectoryRecursive(selectedDirectories[i]);
				            }
				        }
			        }
			     		    
                    String[] modeFiles = fileChooser.getSelectedDirectoriesForMode();
			        if (modeFiles != null)
			        {
				        for (int i = 0; i < modeFiles.length; i++)
				        {
				            if (!modeFiles[i].endsWith(".")
				                && !modeFiles[i].endsWith(".."))
				            {
				                client.addDirectory(modeFiles[i]);				            
				            }
				        }
			        }
			        
			        refreshAllowed = true;
			        refreshList();
		        
		            // The filter is remembered only when files were chosen, and the folder
		            // whenever anything was chosen; both feed showFileDialog's defaults next time.
		            if (fileChooser.getSelectedFiles() != null)
		            {
		                lastFilter = fileChooser.getSelectedType();
		            }
		        
		            if (fileChooser.getSelectedDirectoriesForMode() != null
		                || fileChooser.getSelectedDirectories() != null
		                || fileChooser.getSelectedFiles() != null)
		            {
		                lastDirectory = fileChooser.getCurrentPath();
		            }
		            // Dropping the chooser makes the next browse build a new one and lets
		            // startUpload go straight to the upload.
		            fileChooser = null;
		        }
	        }
	    }
	    else
	    {
	        if (nativeFileDialog != null)
	        {
	            refreshAllowed = false;
			    // The name returned by getFile is joined to the dialog's directory before it is
			    // passed to the client.
			    String selectedFile = nativeFileDialog.getFile();
			    if (selectedFile != null && nativeFileDialog.getDirectory() != null)
			    {
			        selectedFile = nativeFileDialog.getDirectory() + selectedFile;
			    }
	            client.addFile(selectedFile);
				refreshAllowed = true;
				refreshList();
	            nativeFileDialog = null;
	        }
	    }
	}
	
	/**
	 * Runs on a window-destroy event.
	 */
	private void cancelSelection()
	{
	    if (!client.getUseNativeFileSelection())
	    {
	        // With no chooser open, closing means giving up, so cancelled and uploading are set
	        // together; with a chooser open, it is shown again.
	        if (fileChooser == null)
	        {
	            cancelled = true;
				uploading = true;
	        }
	        else
	        {
			    fileChooser.show();
	        }
	    }
	    else
	    {
	        if (nativeFileDialog == null)
	        {
	            cancelled = true;
				uploading = true;
	        }
	        else if (nativeFileDialog.isVisible())
	        {
			    nativeFileDialog.show();
	        }
	        else
            {
    	        nativeFileDialog.dispose();
	            cancelled = true;
				uploading = true;
	        }
	    }
	}
	
	/**
	 * Tries the typed path as a file, then as a directory (recursive when the checkbox is ticked),
	 * and falls back to the browse dialog.
	 */
	private void addFromTextField()
	{
		if (addEnabled)
		{
	   		String path = pathField.getText();
			if (path.length() > 0)
			{
				// Each successful add empties the field and stops; because of this order, a path
				// the client accepts as a file is never tried as a directory.
				if (client.addFile(path) == true)
                {
					pathField.setText(null);
					return;
                }
				// When the checkbox is ticked, only the recursive add is tried; a failure there
				// does not fall back to a plain directory add.
				if (recurseCheckbox.getState() == true)
			    {
					if (client.addDirectoryRecursive(path) == true)
                    {
					    pathField.setText(null);
					    return;
                    }
				}
				else if (client.addDirectory(path) == true)
				{
				    pathField.setText(null);
				    return;
				}
				// Typed input (Enter or Upload) that nothing accepts is left in the field with no
				// dialog; from the browse button, for example with C:\nosuch, the dialog opens
				// instead.
				if (textEntry)
				{
				    return;
				}
			}
			// Also reached with an empty field, so the browse button then opens the chooser
			// directly.
			showFileDialog();
		}
	}
	
	/**
	 * Acts only on the list panel, asking it to drop each selected row, with directory rows and
	 * file rows handled by separate methods.
	 */
	private void removeSelected()
	{
	    // go over the list in reverse order so that removals do not shift
	    // the indexes still to be visited
	    for (int i = (fileList.getItemCount() - 1); i >= 0; i--)
	    {
	        if (fileList.isDirectoryItem(i))
		    {
			    fileList.removeDirectoryIfSelected(i);
			}
			else
			{
			    fileList.removeFileIfSelected(i);
			}
		}
	}
	
	/**
	 * Overrides the default handleEvent to catch button presses for the 
	 * specific components contained in the upload panel.
	 */
	public boolean handleEvent(Event event)
	{
		// Only action events from the panel's own controls and window-destroy events are handled
		// here; every event is then passed on to super.handleEvent.
		if (event.id == Event.ACTION_EVENT)
		{
			if (event.target.equals(removeSelectedButton))
			{
				removeSelected();
			}
			else if (event.target.equals(removeAllButton))
			{
				removeListedFiles();
			}
			else if (event.target.equals(clearButton))
			{
				clearFiles();
			}
			else if (event.target.equals(pathField))
			{
			    // An action on the text field comes from pressing Enter; an empty field is
			    // ignored.
			    if (pathField.getText().length() > 0)
			    {
					textEntry = true;
				    addFromTextField();
			    }
			}
			else if (event.target.equals(browseButton))
			{
			    // With textEntry false, a path that fails every add opens the dialog instead of
			    // being kept.
			    textEntry = false;
		   		addFromTextField();
			}
			else if (event.target.equals(uploadButton))
			{
			    // Pending typed text is added before the upload starts, with textEntry set so that
			    // a rejected path doesn't open the dialog first.
			    if (pathField.getText().length() > 0)
			    {
					textEntry = true;
			        addFromTextField();
			    }
				startUpload();
			}
		}
		else if (event.id == Event.WINDOW_DESTROY) 
		{
			cancelSelection();
		}
		return super.handleEvent(event); 
	}
	
    /** 
	 * Creates a panel and inserts all of the components necessary for the user
	 * to select files to upload.
	 */
	private void initComponents()
	{
        // DialogResources supplies the images for the buttons and list entries, built from the
        // client.
        resources = new DialogResources(client);
        setBackground(panelBackground);
        
		GridBagLayout gridbag = new GridBagLayout();
		// One GridBagConstraints object is reused; setConstraints stores a copy, but any field not
		// reset carries over to the next component, so the order of assignments matters.
		GridBagConstraints c = new GridBagConstraints();
		Insets regInsets = new Insets(5,5,5,5);
		Insets noInsets = new Insets(0,0,0,0);
		setLayout(gridbag);
		c.insets = regInsets;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
        
    	fileList = new FileListPanel(15, resources.getFileImage(), 
                                     resources.getDirectoryImage(), 
                                     resources.getRecursiveDirectoryImage());
        fileList.setBackground(listBackground);
        fileList.setForeground(listForeground);
		// Row 2: the list spans columns 1 to 5 and takes all spare width and height through its
		// weights.
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridheight = 1;
		c.gridwidth = 5;
		c.insets = new Insets(5,5,5,5);
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(fileList, c);

		add(fileList);

        // button for removing selected files from the list
		c.weightx = 0.0;
		c.weighty = 0.0;
		// Row 3 holds the remove buttons; the weight and east anchor on the first one push the
		// group to the right.
		c.gridy = 3; 
		c.gridheight = 1;
		c.gridwidth = 1; 
		c.fill = GridBagConstraints.NONE;
		// Every control is constructed even when it is left off the panel, so handleEvent and
		// addFromTextField can read pathField and recurseCheckbox without null checks.
		removeSelectedButton = new DialogButton(resources.getRemoveSelectedImage(), removeSelectedText);
		removeSelectedButton.setBackground(buttonBackground);
		removeSelectedButton.setForeground(buttonForeground);
		c.gridx = 3;
		c.weightx = 1; 
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0,5,5,0);
		gridbag.setConstraints(removeSelectedButton, c);
		if (removeEnabled && !hideRemoveSelectedButton)
		{
			add(removeSelectedButton);
		}
		
		removeAllButton = new DialogButton(resources.getRemoveAllImage(), removeAllText);
		removeAllButton.setBackground(buttonBackground);
		removeAllButton.setForeground(buttonForeground);
		c.gridx = 4;
		c.weightx = 0; 
		c.anchor = GridBagConstraints.CENTER;
		// RELATIVE makes this the next-to-last cell of the row, just before the clear button.
		c.gridwidth = GridBagConstraints.RELATIVE; 
		c.insets = new Insets(0,0,5,0);
		gridbag.setConstraints(removeAllButton, c);
		if (removeEnabled && !hideRemoveAllButton)
		{
			add(removeAllButton);
		}
		
		clearButton = new DialogButton(resources.getClearImage(), clearText);
		clearButton.setBackground(buttonBackground);
		clearButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.weightx = 0; 
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,5,5);
		gridbag.setConstraints(clearButton, c);
		if (removeEnabled && !hideClearButton)
		{
			add(clearButton);
		}
		
		// label for the file selection area
		c.insets = regInsets;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.0;
		// Row 4: the label sits in column 1, the path field across columns 2 to 4, and the browse
		// button in column 5, spanning rows 4 and 5.
		c.gridy = 4; 
		c.gridheight = 1;
		label = new Label(labelText + ":", Label.LEFT);
		label.setForeground(labelForeground);
		c.gridx = 1;
		c.gridwidth = 1; 
		c.insets = new Insets(0,5,0,0);
		gridbag.setConstraints(label, c);
		if (addEnabled && inputVisible)
		{
			add(label);
		}
		
		// text field for typing in a path
		pathField = new TextField(30);
		pathField.setBackground(textBackground);
		pathField.setForeground(textForeground);
		c.gridx = 2;
		c.gridwidth = 3; 
		c.weightx = 1.0;
		c.insets = noInsets;
		c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(pathField, c);
		if (addEnabled && inputVisible)
		{
			add(pathField);
		}
		
		c.fill= GridBagConstraints.NONE;
		c.weightx = 0;
		// button to browse for files
		browseButton = new DialogButton(labelText);
		browseButton.setBackground(buttonBackground);
		browseButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.insets = new Insets(0,0,5,5);
		c.fill = GridBagConstraints.HORIZONTAL;
	    c.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(browseButton, c);
		if (addEnabled && !hideBrowseButton)
		{
			add(browseButton);
		}
		
		// The recurse check box.
		c.gridy = 5;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2,0,10,5);
		recurseCheckbox = new Checkbox(recurseLabel);
		recurseCheckbox.setForeground(checkForeground);
		c.gridx = 2;
		c.gridwidth = 3;
		gridbag.setConstraints(recurseCheckbox, c);
		if (addEnabled && inputVisible)
		{	
			add(recurseCheckbox);
		}

		// button for the user upload all files
		uploadButton = new DialogButton(resources.getUploadImage(), uploadText);
		uploadButton.setBackground(buttonBackground);
		uploadButton.setForeground(buttonForeground);
		uploadButton.setDefaultButton();
		c.gridx = 5;	
		// Row 6: the upload button sits alone in column 5; it is the only control hidden by its
		// own flag alone, not by addEnabled or removeEnabled.
		c.gridy = 6;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.insets = new Insets(5,0,5,5);
		c.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(uploadButton, c);
		if (!hideUploadButton)
		{
			add(uploadButton);
		}
		
		// Makes the panel visible once all components are added.
		show();
	}
}
