/*
 * Runs the upload selection window. It shows the paths queued for upload and lets the user add
 * paths, either by typing them or through a chooser. The chooser is a FileSelectionDialog or the
 * platform FileDialog, picked by the client's native-selection flag. The user can also remove
 * paths, invert the selection, and start or cancel the upload. Adds and removals go through the
 * UploadClient, and refreshList redraws the list from the client's TransferApplet properties
 * table. The updatesEnabled flag lets a method make many client calls and rebuild the list only
 * once. While a non-native chooser is pending, upload and cancel re-show it instead of closing the
 * window. Callers read isFinished and isCancelled once the window is gone.
 */
package zenbelia.filetransfer;

import zenbelia.util.QuickSorter;

/**
 * Uses the AWT 1.0 event model: actions arrive through handleEvent rather than listeners.
 */
public class UploadDialog extends java.awt.Frame
{
    /**
     * Directory of the last chooser choice that returned something. It is the chooser's start
     * directory when the client gives no initial directory.
     */
    String lastDirectory;
    /**
     * Filter remembered from the last non-native chooser that returned files. It replaces the
     * client's pattern only when that pattern is the catch-all "*.*" or "*".
     */
    String defaultFilter;
   
    private UploadClient uploadClient;
    /**
     * These flags decide which controls buildLayout adds. They also decide whether addPath,
     * removePath and the add and remove actions do anything at all.
     */
    private boolean allowAdd = true;
    private boolean allowRemove = true;
    private boolean showPathInput = true;
    private boolean hideUploadButton = false;
    private boolean hideCancelButton = false;
    private boolean hideAddButton = false;
    private boolean hideToggleButton = false;
    private boolean hideRemoveAllButton = false;
    private boolean hideRemoveButton = false;
    private java.awt.TextField pathField;
    private java.awt.Checkbox recursiveCheckbox;
    private FileListPanel fileList;
    private UploadImages iconSet;
    private ImageButton uploadButton;
    private ImageButton cancelButton;
    private ImageButton addButton;
    private ImageButton toggleButton;
    private ImageButton removeAllButton;
    private ImageButton removeButton;
    private java.awt.Label pathLabel;
    /**
     * Set just before addTypedPath runs. It is true when the text came from Enter or the upload
     * button, so a rejected path is dropped without opening a chooser. The add button sets it to
     * false, so a rejected path falls through to the chooser.
     */
    private boolean suppressBrowser;
    /**
     * Used as a set of queued paths: keys are paths and every value is an empty string.
     * removeAllPaths walks these keys.
     */
    private java.util.Hashtable pendingPaths = new java.util.Hashtable();
    private boolean finished = false;
    /**
     * cancelled is only ever set together with finished, so a cancelled dialog also reports
     * finished.
     */
    private boolean cancelled = false;
    /**
     * While this is false, refreshList returns without touching the list. Methods that make
     * several client calls clear it first, then restore it and call refreshList once.
     */
    private boolean updatesEnabled = true;
    /**
     * Non-null from the moment a non-native chooser opens until applySelection takes its result.
     * While set, upload and cancel re-show the chooser instead of closing the window.
     */
    private FileSelectionDialog fileSelection;
    private java.awt.FileDialog nativeFileDialog;
    private java.awt.Color buttonBackground;
    private java.awt.Color buttonForeground;
    private java.awt.Color listBackground;
    private java.awt.Color listForeground;
    private java.awt.Color background;
    private String pathLabelText;
    private String cancelLabel;
    private String uploadLabel;
    private String removeLabel;
    private String removeAllLabel;
    private String toggleLabel;
    private java.awt.Color labelForeground;
    private java.awt.Color fieldBackground;
    private java.awt.Color fieldForeground;
    private java.awt.Color checkboxForeground;
    private String titleText;
    private String recursiveLabel;
    
    /**
     * The add argument supplies both the path label text and the add button caption. captionText
     * is stored as titleText, while title becomes the frame title. files must not be null, and
     * each entry is queued through addPath before the constructor returns.
     */
    public UploadDialog(UploadClient client, String[] files, boolean allowAdd, boolean allowRemove, boolean usePathInput, boolean hideUploadButton, boolean hideCancelButton, boolean hideAddButton, boolean hideToggleButton, boolean hideRemoveAllButton, boolean hideRemoveButton, java.awt.Color buttonBack, java.awt.Color buttonFore, java.awt.Color listBack, java.awt.Color listFore, java.awt.Color back, java.awt.Color labelFore, java.awt.Color fieldBack, java.awt.Color fieldFore, java.awt.Color checkboxFore, String title, String upload, String cancel, String add, String remove, String removeAll, String toggle, String captionText, String recursiveLabel)
    {
        super(title);
          
        uploadClient = client;
        this.allowAdd = allowAdd;
        this.allowRemove = allowRemove;      
        this.showPathInput = usePathInput;
        this.buttonBackground = buttonBack;
        this.buttonForeground = buttonFore;
        this.listBackground = listBack;
        this.listForeground = listFore;
        this.background = back;
        this.pathLabelText = add;
        this.cancelLabel = cancel;
        this.removeAllLabel = removeAll;
        this.removeLabel = remove;
        this.toggleLabel = toggle;
        this.uploadLabel = upload;
        this.hideUploadButton = hideUploadButton;
        this.hideCancelButton = hideCancelButton;
        this.hideAddButton = hideAddButton;
        this.hideToggleButton = hideToggleButton;
        this.hideRemoveAllButton = hideRemoveAllButton;
        this.hideRemoveButton = hideRemoveButton;
        this.labelForeground = labelFore;
        this.fieldBackground = fieldBack;
        this.fieldForeground = fieldFore;
        this.checkboxForeground = checkboxFore;
        this.titleText = captionText;
        this.recursiveLabel = recursiveLabel;
                       
        // The images come from the client. They are loaded before buildLayout because the window
        // icon, the list and the buttons all use them.
        iconSet = new UploadImages(uploadClient);
          
        setIconImage(iconSet.getIconImage());
          
        // buildLayout runs before allowAdd is forced on below, so the add controls still follow
        // the caller's setting. It also packs and shows the window, so the window is visible while
        // the initial files are added.
        buildLayout();
        
        // If we have initial files then we temporarily enable adding
        // to the list of files
        this.allowAdd = true;
          
        // This disables updates to the main dialog until we're finished
        // adding the initial files      
        updatesEnabled = false;
        // Null entries are skipped by addPath. Each addPath call tries a refresh, but the refresh
        // is suppressed until the loop ends.
        for(int i = 0; i < files.length; i++)
        {
            addPath(files[i]);
        }
        updatesEnabled = true;
           
        refreshList();
        // Restores the caller's choice, so an add-disabled dialog still shows its initial files
        // but refuses later adds.
        this.allowAdd = allowAdd; 
    }
    /**
     * Lays the window out on a GridBagLayout. Row 2 holds the list across columns 1 to 5. Row 3
     * holds toggle, remove and remove-all. Rows 4 and 5 hold the path label, field, checkbox and
     * add button. Row 6 holds upload and cancel.
     */
    private void buildLayout()
    {
        setBackground(background);
          
        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        // One constraints object is reused for every component, so each field set for one
        // component carries over to the next unless it is reset. Check every field when reordering
        // or adding a component.
        java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
        java.awt.Insets standardMargins = new java.awt.Insets(5, 5, 5, 5); 
        java.awt.Insets zeroMargins = new java.awt.Insets(0, 0, 0, 0);
        setLayout(layout);

        constraints.insets = standardMargins;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = java.awt.GridBagConstraints.NONE;
          
        // The list is built for 15 rows. It takes all spare width and height because its weights
        // are the only ones set to 1.0 in both directions.
        fileList = new FileListPanel(15, iconSet.getFileImage(), iconSet.getDirImage(), iconSet.getRecursiveDirImage());
        fileList.setBackground(listBackground);
        fileList.setForeground(listForeground);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.insets = new java.awt.Insets(5, 5, 5, 5);
        constraints.fill = java.awt.GridBagConstraints.BOTH;
        layout.setConstraints(fileList, constraints);
        add(fileList);
        
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridy = 3;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = java.awt.GridBagConstraints.NONE;
        // Spans columns 1 to 3 with weight 1.0 and is anchored east, so it sits next to the remove
        // button whatever the window width.
        toggleButton = new ImageButton(iconSet.getReverseSelectImage(), toggleLabel);
        toggleButton.setBackground(buttonBackground);
        toggleButton.setForeground(buttonForeground);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.anchor = java.awt.GridBagConstraints.EAST;
        constraints.insets = new java.awt.Insets(0, 5, 5, 0);
        layout.setConstraints(toggleButton, constraints);
        // Every control is created and constrained even when it is hidden, because other methods
        // use them either way. handleEvent reads pathField's text and addTypedPath reads
        // recursiveCheckbox.
        if(allowRemove && !hideToggleButton)
        {
 			add(toggleButton);
        }

        constraints.gridwidth = 1;
        removeButton = new ImageButton(iconSet.getRemoveSelectImage(), removeLabel);
		removeButton.setBackground(buttonBackground);
        removeButton.setForeground(buttonForeground);
        constraints.gridx = 4;
        constraints.weightx = 0.0;
        constraints.anchor = java.awt.GridBagConstraints.CENTER;
        // RELATIVE width makes remove the next-to-last component of its row, so remove-all in
        // column 5 closes the row.
        constraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        constraints.insets = new java.awt.Insets(0, 0, 5, 0);
        layout.setConstraints(removeButton, constraints);
        if(allowRemove && !hideRemoveButton)
        {
			add(removeButton);
        }
          
        removeAllButton = new ImageButton(iconSet.getRemoveAllImage(), removeAllLabel);
		removeAllButton.setBackground(buttonBackground);
        removeAllButton.setForeground(buttonForeground);
        constraints.gridx = 5;
        constraints.weightx = 0.0;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.insets = new java.awt.Insets(0, 0, 5, 5);
        layout.setConstraints(removeAllButton, constraints);
        if(allowRemove && !hideRemoveAllButton)
        {
			add(removeAllButton);
        }
          
        constraints.insets = standardMargins;
        constraints.anchor = java.awt.GridBagConstraints.CENTER;  
        constraints.weightx = 0.0;
        constraints.gridy = 4;
        constraints.gridheight = 1;
        // The label reuses the add text with a colon appended. For example, "Add" becomes "Add:".
        pathLabel = new java.awt.Label(pathLabelText + ":", java.awt.Label.LEFT);
        pathLabel.setForeground(labelForeground);
        constraints.gridx = 1;
        constraints.gridwidth = 1;
        constraints.insets = new java.awt.Insets(0, 5, 0, 0);
        layout.setConstraints(pathLabel, constraints);
        if(allowAdd && showPathInput)
        {
            add(pathLabel);
        }
          
        // The field spans columns 2 to 4 and stretches horizontally with weight 1.0. The 30 sets
        // only its preferred width in columns.
        pathField = new java.awt.TextField(30);
        pathField.setBackground(fieldBackground);
        pathField.setForeground(fieldForeground);
        constraints.gridx = 2;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.insets = new java.awt.Insets(0, 0, 0, 0);
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        layout.setConstraints(pathField, constraints);
        if(allowAdd && showPathInput)
        {
  			add(pathField);
        }
        
        constraints.fill = java.awt.GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        // The add button has text only, no image. It spans rows 4 and 5 in column 5, anchored
        // north-west, so it lines up with the field.
        addButton = new ImageButton(pathLabelText);
        addButton.setBackground(buttonBackground);
        addButton.setForeground(buttonForeground);
        constraints.gridx = 5;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.insets = new java.awt.Insets(0, 0, 5, 5);
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        layout.setConstraints(addButton, constraints);
        if(allowAdd && !hideAddButton)
        {
			add(addButton);
        }
       
        constraints.gridy = 5;
        constraints.gridheight = 1;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.insets = new java.awt.Insets(2, 0, 2, 5);
        // The checkbox sits in row 5 under the field. Its state decides whether a typed directory
        // is queued recursively.
        recursiveCheckbox = new java.awt.Checkbox(recursiveLabel);
		recursiveCheckbox.setForeground(checkboxForeground);
        constraints.gridx = 2;
        constraints.gridwidth = 3;
        layout.setConstraints(recursiveCheckbox, constraints);
        if(allowAdd && showPathInput)
        {
			add(recursiveCheckbox);
        }
        
        // Upload and cancel share row 6, with their images drawn to the right of the text.
        uploadButton = new ImageButton(iconSet.getUploadImage(), uploadLabel);
        uploadButton.setBackground(buttonBackground);
        uploadButton.setForeground(buttonForeground);
        uploadButton.alignImageRight();
        constraints.gridx = 4;
        constraints.gridy = 6;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.insets = new java.awt.Insets(0, 5, 5, 5);
        constraints.anchor = java.awt.GridBagConstraints.EAST;
        constraints.fill = java.awt.GridBagConstraints.NONE;
        layout.setConstraints(uploadButton, constraints);
        if(!hideUploadButton)
        {
			add(uploadButton);
        }
        
        cancelButton = new ImageButton(iconSet.getExitImage(), cancelLabel);
        cancelButton.setBackground(buttonBackground);
        cancelButton.setForeground(buttonForeground);
        cancelButton.alignImageRight();
        constraints.gridx = 5;
        constraints.gridy = 6;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.insets = new java.awt.Insets(0, 0, 5, 5);
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.anchor = java.awt.GridBagConstraints.CENTER;
        layout.setConstraints(cancelButton, constraints);
        if(!hideCancelButton)
        {
			add(cancelButton);
        }
        
        // pack sizes the frame to its components' preferred sizes before show makes it visible.
        pack();
        show();
    }
    /**
     * Rebuilds the displayed list from the path entries in the client's properties table. The
     * client must be a TransferApplet, or the cast throws ClassCastException. While updatesEnabled
     * is false this method does nothing.
     */
    private void refreshList()
    {
        String[] sortedList;
        
        if(updatesEnabled)
        {
            fileList.clearItems();
            sortedList = new String[pendingPaths.size()];
            java.util.Hashtable properties = ((TransferApplet)uploadClient).properties;
            // Keys and values are read through two enumerations advanced together, so each value
            // is the type of the key taken in the same step. The table must not change while this
            // loop runs.
            java.util.Enumeration e = properties.keys();
            java.util.Enumeration v = properties.elements();
            int i = 0;
            while(e.hasMoreElements())
            {
                // Each value is a type tag. The file tag gives the prefix "f" and the directory
                // tag gives "d". Any other value is treated as a recursive directory and gives
                // "r".
                String type = (String)v.nextElement();
            
                if(type.equals("\\file"))
                {
                    sortedList[i] = "f" + (String)e.nextElement();
                }
                else
                {
                    if(type.equals("\\dir"))
                    {
                        sortedList[i] = "d" + (String)e.nextElement();
                    }
                    else
                    {
                        sortedList[i] = "r" + (String)e.nextElement();
                    }
                }
                i++;
            }
            // The one-letter prefix makes entries of the same kind sort next to each other. Each
            // entry then goes to its kind's group with the prefix removed by substring(1). For
            // example, "d/tmp/a" is added as directory "/tmp/a".
            QuickSorter.sort(sortedList, true);
        
            for(i = 0; i < sortedList.length; i++)
            {
                if(sortedList[i].startsWith("f"))
                {
                    fileList.addFileItem(sortedList[i].substring(1));
                }
                else
                {
                    if(sortedList[i].startsWith("d"))
                    {
                        fileList.addDirectoryItem(sortedList[i].substring(1));
                    }
                    else
                    {
                        fileList.addRecursiveItem(sortedList[i].substring(1));
                    }
                }
            }
        }
    }
    /**
     * Queues a path only while adding is allowed, and ignores null. A duplicate just overwrites
     * the same key. synchronized keeps pendingPaths consistent with removePath and removeAllPaths.
     */
    synchronized public void addPath(String path)
    {
        if(allowAdd
           && path != null)
        {
            pendingPaths.put(path, "");
            refreshList();
        }
    }
    /**
     * Drops a path only while removing is allowed. Null and unknown paths leave the table
     * unchanged, but the list is still rebuilt.
     */
    synchronized public void removePath(String path)
    {
        if(allowRemove
           && path != null)
        {
            pendingPaths.remove(path);
            refreshList();
        }
    }
    public boolean isFinished()
    {
        return finished;
    }
    public boolean isCancelled()
    {
        return cancelled;
    }	
    /**
     * Any Throwable from the frame's positioning is swallowed, so a failed move leaves the window
     * where it was.
     */
    public void setLocation(int x, int y)
    {
        try
        {
            super.setLocation(x, y);
        }
        catch(Throwable e)
        {
        // We don't care about errors here
        }
    }
    /**
     * Takes the choices from a finished chooser and passes them to the client, with refreshes
     * batched. In non-native mode it does nothing until fileSelection reports finished.
     */
    public void applySelection()
    {
        String[] files;
        String[] dirs;
        String[] recurDirs;
        
        files = null;
        dirs = null;
        recurDirs = null;

        if(!uploadClient.getUseNativeFileSelection())
        {
            if(fileSelection != null)
            {
                if(fileSelection.isFinished())
                {
                    updatesEnabled = false;

                    files = fileSelection.getSelectedFiles();
                    if(files != null)
                    {
                        for(int i = 0; i < files.length; i++)
                        {
                            uploadClient.addFile(files[i]);
                        }
                    }
                    
                    recurDirs = fileSelection.getSelectedDirsForMode();
                    if(recurDirs != null)
                    {
                        for(int i = 0; i < recurDirs.length; i++)
                        {
                            // Names ending in "." or ".." are skipped. For example, "/data/." is
                            // never queued.
                            if(!recurDirs[i].endsWith(".")
                                    && !recurDirs[i].endsWith(".."))
                            {
                                uploadClient.addDirectoryRecursive(recurDirs[i]);
                            }
                        }
                    }
                    
                    dirs = fileSelection.getSelectedDirs();
                    if(dirs != null)
                    {
                        for(int i = 0; i < dirs.length; i++)
                        {
                            if(!dirs[i].endsWith(".")
                                    && !dirs[i].endsWith(".."))
                            {
                                uploadClient.addDirectory(dirs[i]);
                            }
                        }
                    }

                    updatesEnabled = true;

                    refreshList();
                    
                    // The filter is remembered only when files were picked. The directory is
                    // remembered when any kind of entry was picked, taken from the chooser's path
                    // text.
                    if(fileSelection.getSelectedFiles() != null)
                    {
                        defaultFilter = fileSelection.getSelectedFilter();
                    }   
                    
                    if(fileSelection.getSelectedDirs() != null 
                            || fileSelection.getSelectedDirsForMode() != null
                            || fileSelection.getSelectedFiles() != null)
                    {
                        lastDirectory = fileSelection.getPathText();
                    }
                    
                    // Clearing the chooser lets upload and cancel close the window again, and
                    // makes the next showFileChooser build a new dialog.
                    fileSelection = null;
                }
            }		      
        }
        else
        {
            // In native mode, the directory and file name the dialog reports are queued, and then
            // the dialog reference is dropped.
            if(nativeFileDialog != null)
            {
                updatesEnabled = false;

                String file = nativeFileDialog.getFile();
                if(file != null && nativeFileDialog.getDirectory() != null)
                    uploadClient.addFile(nativeFileDialog.getDirectory() + file);

                updatesEnabled = true;

                refreshList();                 
               
                java.awt.Container owner = nativeFileDialog.getParent();
                nativeFileDialog.dispose();
                if(owner instanceof java.awt.Window)
                {
                    ((java.awt.Window)owner).dispose();
                }
                nativeFileDialog = null;
            }      
        }
    }
    /**
     * Action events are matched by their target component. Every event, handled or not, is then
     * passed on to Frame.handleEvent.
     */
    public boolean handleEvent(java.awt.Event evt)
    {
        if ((evt.id == java.awt.Event.ACTION_EVENT))
        {
            if ((evt.target.equals(toggleButton)))
            {
                toggleSelection();
            }
            else
            {
                if ((evt.target.equals(removeButton)))
                {
                    removeSelected();
                }
                else
                {
                    if ((evt.target.equals(removeAllButton)))
                    {
                        removeAllPaths();
                    }
                    else
                    {
                        // An action on the text field comes from pressing Enter. An empty field is
                        // ignored, and a rejected path never opens the chooser.
                        if ((evt.target.equals(pathField)))
                        {
                            if ((pathField.getText().length() > 0))
                            {
                                suppressBrowser = true;
                                addTypedPath();
                            }
                        }
                        else
                        {
                            // The add button opens the chooser when the field is empty or when the
                            // client rejects its text.
                            if ((evt.target.equals(addButton)))
                            {
                                suppressBrowser = false;
                                addTypedPath();
                            }
                            else
                            {
                                if ((evt.target.equals(uploadButton)))
                                {
                                    // Text still in the field is queued first, without the
                                    // chooser, so pressing upload includes it.
                                    if ((pathField.getText().length() > 0))
                                    {
                                        suppressBrowser = true;
                                        addTypedPath();
                                    }
                                    beginUpload();
                                }
                                else
                                {
                                    if ((evt.target.equals(cancelButton)))
                                    {
                                       cancelUpload();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Closing the window acts exactly like the cancel button.
            if ((evt.id == java.awt.Event.WINDOW_DESTROY))
            {
                cancelUpload();
            }
        }
        return super.handleEvent(evt);
    }
    /**
     * In non-native mode an open chooser is re-shown, and the upload waits until applySelection
     * has cleared it. Otherwise finished is set and the window disposed before startUpload is
     * called.
     */
    private void beginUpload()
    {
        if(!uploadClient.getUseNativeFileSelection())
        {
            if(fileSelection == null)
            {
                finished = true;
                dispose();
                uploadClient.startUpload();
            }
            else
            {
                fileSelection.show();		
            }
        }
        else
        {
            // In native mode any remaining native dialog is disposed first, and the upload then
            // starts unconditionally.
            if(nativeFileDialog != null)
            {
                nativeFileDialog.dispose();
            }
            finished = true;
            dispose();
            uploadClient.startUpload();
        }
    }
    /**
     * Marks the dialog cancelled and finished and closes it, unless a chooser is still pending. A
     * pending non-native chooser is re-shown, and a visible native dialog is shown again instead.
     */
    private void cancelUpload()
    {
        if(!uploadClient.getUseNativeFileSelection())
        {
            if(fileSelection == null)
            {
                cancelled = true;
                finished = true;
                dispose();
            }
            else
            {
                fileSelection.show();
            }
        }
        else
        {
            if(nativeFileDialog == null)
            {
                cancelled = true;
                finished = true;
                dispose();
            }
            else
            {
                if(nativeFileDialog.isVisible())
                {
                    nativeFileDialog.show();
                }
                else
                {
                    nativeFileDialog.dispose();
                    cancelled = true;
                    finished = true;
                    dispose();
                }
            }
        }
    }
    /**
     * Opens a chooser only while adding is allowed. The start directory is the client's initial
     * directory if it has one, else lastDirectory, else none.
     */
    private void showFileChooser()
    {
        String startDir;
        String filter;
        String dir;
        String file;
        
        startDir = null;
        
        if(allowAdd)
        {
            if(!uploadClient.getUseNativeFileSelection())
            {    
              startDir = null;
              if(uploadClient.getDefaultDirectory() == null)
              {  
                  if(lastDirectory != null)
                  {
                      startDir = lastDirectory;
                  }
              }
              else
              {
                  startDir = uploadClient.getDefaultDirectory();
              }  
        
              // For example, a client pattern of "*" with a remembered "*.txt" gives "*.txt". A
              // client pattern of "*.doc" is always used as it is.
              if((uploadClient.getFirstFilterPattern().equals("*.*")
                          || uploadClient.getFirstFilterPattern().equals("*"))
                      && defaultFilter != null)
              {
                  filter = defaultFilter;
              }
              else
              {
                  filter = uploadClient.getFirstFilterPattern();
              }
        
              // An existing chooser is re-shown as it was, with its old directory and filter,
              // rather than rebuilt.
              if(fileSelection == null)
              {
                  fileSelection = new FileSelectionDialog(this, startDir, filter, buttonBackground, buttonForeground, listBackground, listForeground, background);
              }
              else
              {
                  fileSelection.show();
              }
            }
            else
            {
                if(nativeFileDialog == null)
                {
                    // The native dialog is owned by a new hidden Frame. FileDialog is modal, so
                    // show blocks until the user closes it, and its result is read right after.
                    java.awt.Frame browseFrame = new java.awt.Frame();

                    nativeFileDialog = new java.awt.FileDialog(browseFrame, "File Selection for Upload");
                    if(uploadClient.getDefaultDirectory() == null)
                    {
                        if(lastDirectory != null)
                        {
                            nativeFileDialog.setDirectory(lastDirectory);
                        }
                    }
                    else
                    {
                        nativeFileDialog.setDirectory(uploadClient.getDefaultDirectory());
                    }
                    nativeFileDialog.show();

                    file = nativeFileDialog.getFile();
                    dir = nativeFileDialog.getDirectory();
                    // Here filter holds the full path, directory plus file name. For example,
                    // "/home/u/" + "a.txt" gives "/home/u/a.txt".
                    filter = dir + file;
                    
                    // Both parts are null when the user cancels, so only a complete choice is
                    // queued and its directory remembered.
                    if(nativeFileDialog.getFile() != null 
                            && nativeFileDialog.getDirectory() != null)
                    {
                        lastDirectory = nativeFileDialog.getDirectory();
                        uploadClient.addFile(filter);
                    }
                
                    updatesEnabled = true;

                    refreshList();
                    
                    nativeFileDialog.setVisible(false);
                }
                else
                {
                    // Reuses the existing native dialog. The steps match the branch above: pick
                    // the start directory, block in show, then queue a complete choice.
                    if(uploadClient.getDefaultDirectory() == null)
                    {
                        if(lastDirectory != null)
                        {
                            nativeFileDialog.setDirectory(lastDirectory);
                        }
                    }
                    else
                    {
                        nativeFileDialog.setDirectory(uploadClient.getDefaultDirectory());
                    }
                    nativeFileDialog.show();

                    file = nativeFileDialog.getFile();
                    dir = nativeFileDialog.getDirectory();
                    filter = dir + file;
                
                    if(nativeFileDialog.getFile() != null 
                            && nativeFileDialog.getDirectory() != null)
                    {
                        lastDirectory = nativeFileDialog.getDirectory();
                        uploadClient.addFile(filter);
                    }
                
                    updatesEnabled = true;

                    refreshList();
                    
                    nativeFileDialog.setVisible(false);
                }
            }
        }
    }
    /**
     * Tries the typed text as a file first. If the client rejects it, the text is tried as a
     * recursive directory when the checkbox is ticked, or as a plain directory otherwise. Any
     * accepted form clears the field and stops. If every form is rejected, suppressBrowser decides
     * between dropping the text and opening the chooser. An empty field goes straight to the
     * chooser.
     */
    private void addTypedPath()
    {
        if(allowAdd)
        {
            String path = pathField.getText();
            if(path.length() > 0)
            {
                if(uploadClient.addFile(path))
                {
                    pathField.setText(null);
                    path = null;
                    return;
                }
                
                if(recursiveCheckbox.getState())
                {
                    if(uploadClient.addDirectoryRecursive(path))
                    {
                        pathField.setText(null);
                        path = null;
                        return;
                    }
                }
                else
                {
                    if(uploadClient.addDirectory(path))
                    {
                        pathField.setText(null);
                        path = null;
                        return;
                    }
                }
                
                if(suppressBrowser)
                {
                    path = null;
                    return;
                }
            }
            showFileChooser();
            path = null;
        }
    }
    /**
     * Removes each selected row through the client as one batch. Selection is read as path labels
     * from the list, so rows are matched by their text.
     */
    private void removeSelected()
    {
        if(allowRemove)
        {
            updatesEnabled = false;

            String[] selection = fileList.getSelectedItems();
            for(int i = 0; i < selection.length; i++)
            {
                uploadClient.removeFile(selection[i]);
            }
            selection = null;

            updatesEnabled = true;

            refreshList();
        }
    }
    /**
     * Asks the client to remove every key in pendingPaths, batched so the list is rebuilt once at
     * the end.
     */
    synchronized private void removeAllPaths()
    {
        if(allowRemove)
        {
            updatesEnabled = false;

            java.util.Enumeration e = pendingPaths.keys();
            while(e.hasMoreElements())
            {
                uploadClient.removeFile((String)e.nextElement());
            }
            e = null;

            updatesEnabled = true;

            refreshList();
        }
    }
    protected UploadClient getClient()
    {
        return uploadClient;
    }
    /**
     * Inverts every row's selection, walking from the last row to the first. The current state
     * comes from the list's selected labels, and each change repaints the list.
     */
    private void toggleSelection()
    {
        int i;
        
        for(i = fileList.getItemCount() - 1; i >= 0; i--)
        {
            if(fileList.isItemSelected(i) == true)
            {
                fileList.deselectItem(i);
            }
            else
            {
                fileList.selectItem(i);
            }
        }
    }		
}
