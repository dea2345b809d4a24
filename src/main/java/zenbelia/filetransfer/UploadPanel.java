/*
 * Builds the upload screen as an AWT panel: a file list, remove and reverse-select buttons, a path
 * field with a recursive checkbox, an add button and an upload button, each shown or hidden by
 * constructor flags. Paths reach the client from typed text, from a custom FileSelectionDialog or
 * from a native FileDialog. refreshList then rebuilds the visible list from the client's
 * properties table. Button presses arrive as ACTION_EVENTs in handleEvent, which routes them to
 * the add, remove, selection and upload helpers. Batch operations clear refreshing while they work
 * and set it again before one final refreshList, so the list is redrawn once per operation.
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

import zenbelia.util.QuickSorter;

/**
 * The UploadPanel is the upload user interface, built as an AWT Panel.
 */
public class UploadPanel extends Panel {

	/**
	 * Receives every add, remove and upload request. refreshList also casts it to TransferApplet
	 * to read its properties table, so it must be of that type or the cast throws.
	 */
	private UploadClient client;
	
	// Properties
	private   boolean allowAdd = true;
	/**
	 * When false, the remove buttons are never added to the layout, and removePendingPath,
	 * removeSelectedFiles and removeAllFiles do nothing.
	 */
	private   boolean allowRemove = true;
	/**
	 * The path label, field and recursive checkbox appear only when this and allowAdd are both
	 * true; the add button is governed by hideAddButton instead.
	 */
	private   boolean showAddControls = true;
	private   boolean hideUploadButton = false;
	private   boolean hideBrowse = false;
	private   boolean hideAddButton = false;
	private   boolean hideReverseSelect = false;
	private   boolean hideRemoveAll = false;
	private   boolean hideRemoveSelected = false;
	/**
	 * Kept between dialogs. It is set from the custom dialog's path text or the native dialog's
	 * directory, and used only when the client supplies no initial directory.
	 */
	String    lastDirectory;
	/**
	 * Set only when the custom dialog returned files, and reused only while the client's own
	 * filter is a catch-all.
	 */
	String    lastFilter;
	
	// Contents
	private   TextField                      pathField;
	private   Checkbox                       recursiveCheckbox;
	private   FileListPanel		             fileList;
	private   UploadImages                   images;
	private   ImageButton                    uploadButton;
	private   ImageButton                    addButton;
	private   ImageButton                    reverseSelectButton;
	private   ImageButton                    removeAllButton;
	private   ImageButton                    removeSelectedButton;
	private   Label                          pathLabel;
	/**
	 * True when the path came from Enter or from the upload button, false when it came from the
	 * add button. addEnteredPath then keeps unaddable text in the field instead of opening a
	 * dialog.
	 */
	private   boolean                        textSubmitted;
	
	/**
	 * Used as a set: each path maps to an empty string, so adding the same path twice leaves one
	 * entry.
	 */
	private   Hashtable  pendingPaths = new Hashtable();
	/**
	 * Set true by beginUpload, and by handleClose once no selection dialog is in the way.
	 */
	private   boolean    uploadRequested = false;
     	/**
     	 * Set only by handleClose, and only when no dialog blocks the close.
     	 */
     	private   boolean    closing = false;
     	/**
     	 * Gate for refreshList: while false it does nothing, so a batch of adds or removes can end
     	 * with a single rebuild.
     	 */
     	private   boolean    refreshing = true;
     
     	/**
     	 * At most one dialog exists per mode. Null means no selection is in progress, which
     	 * beginUpload and handleClose require before they act.
     	 */
     	private   FileSelectionDialog customDialog;
     	private   FileDialog nativeDialog;
	
	// Colors
   	private   Color      buttonBackground;
   	private   Color      buttonForeground;
   	private   Color      listBackground;
   	private   Color      listForeground;
   	private   Color      panelBackground;
	
	// Text
	private String labelText;
  	private String uploadLabel;
  	private String removeSelectedLabel;
  	private String removeAllLabel;
  	private String reverseSelectLabel;
  	private Color labelForeground ;
  	private Color fieldBackground ;
  	private Color fieldForeground ; 
  	private Color checkboxForeground;
  	private String unusedText;
  	private String recursiveLabel;
  	
     
    public UploadPanel(	UploadClient client,
    					 String[] files,
    					 boolean allowAdd,
    					 boolean allowRemove,
    					 boolean showAddControls,
    					 boolean hideUploadButton,
    					 boolean hideBrowse,
    					 boolean hideAddButton,
    					 boolean hideReverseSelect,
    					 boolean hideRemoveAll,
    					 boolean hideRemoveSelected,
    					 Color buttonBackground,
    					 Color buttonForeground,
    					 Color listBackground,
    					 Color listForeground,
    					 Color panelBackground,
    					 Color labelForeground ,
    					 Color fieldBackground ,
    					 Color fieldForeground ,
    					 Color checkboxForeground,
    					 String uploadLabel,
    					 String labelText,
    					 String removeSelectedLabel,
    					 String removeAllLabel,
    					 String reverseSelectLabel,
    					 String unusedText,
    					 String recursiveLabel)
    {
    	this.client = client;
    	
    	// Copy Properties
    	this.allowAdd = allowAdd;
    	this.allowRemove = allowRemove; 
    	this.showAddControls = showAddControls;
    	this.buttonBackground = buttonBackground;
    	this.buttonForeground = buttonForeground;
    	this.listBackground = listBackground;
    	this.listForeground = listForeground;
    	this.panelBackground = panelBackground;
		this.labelText = labelText;
		this.reverseSelectLabel = reverseSelectLabel;
		this.removeSelectedLabel = removeSelectedLabel;
		this.removeAllLabel = removeAllLabel;
		this.uploadLabel = uploadLabel;
		this.hideUploadButton = hideUploadButton;
		this.hideBrowse = hideBrowse;
		this.hideAddButton = hideAddButton;
		this.hideReverseSelect = hideReverseSelect;
		this.hideRemoveAll = hideRemoveAll;
		this.hideRemoveSelected = hideRemoveSelected;
		this.labelForeground = labelForeground;
		this.fieldBackground = fieldBackground;
		this.fieldForeground = fieldForeground;
		this.checkboxForeground = checkboxForeground;
		this.unusedText = unusedText;
		this.recursiveLabel = recursiveLabel;
   
    	// Set up the content display
   		buildLayout();
   	
   		// allowAdd is forced on so that addPendingPath accepts the initial files even when the
   		// page disables adding; the caller's value is restored at the end.
   		this.allowAdd = true;
    	// Refreshing stays off while the files are added, so the list is rebuilt once rather than
    	// per file. files must not be null; an empty array just leaves the list empty.
    	refreshing = false;
    	// Add any initial files
    	for (int i=0; i<files.length; i++) {
    		addPendingPath(files[i]);
    	}
    	refreshing = true;
    	refreshList();
    	this.allowAdd = allowAdd;
   	}
   
    /**
     * One GridBagConstraints is reused for every component, so each block resets only what it
     * changes and inherits the rest; setConstraints stores a copy, which keeps earlier components
     * unaffected. Every control is created even when it is not added, so handleEvent can compare
     * targets and read pathField without null checks.
     */
    private void buildLayout() {

		// Load icons, etc.
		images = new UploadImages (client);

		setBackground(panelBackground);

		// Layout the panel.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		Insets insShw5 = new Insets(5, 5, 5, 5);
		Insets insNon5 = new Insets(0, 0, 0, 0);
		
		setLayout(gbl);
		gbc.insets = insShw5;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;

		//****************************
		// List Panel

		fileList =	new FileListPanel ( 15, 
									images.getFileImage(), 
									images.getDirImage(),
									images.getRecursiveDirImage());
									
		fileList.setBackground(listBackground);
		fileList.setForeground(listForeground);
		// Row 2: the list spans columns 1 to 5 and takes all spare width and height.
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 5;
		gbc.insets = insShw5;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(fileList, gbc);
		add(fileList);

		//****************************
		// Selection Button Row

		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy = 3;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		

		// Reverse Select
		reverseSelectButton = new ImageButton (images.getReverseSelectImage(), reverseSelectLabel);
		reverseSelectButton.setBackground(buttonBackground);
		reverseSelectButton.setForeground(buttonForeground);
		
		gbc.gridx = 3;
		// Weight 1.0 on the leftmost button absorbs the row's spare width and, with the EAST
		// anchor, pushes the three buttons to the right.
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(0, 5, 5, 0);
		gbl.setConstraints(reverseSelectButton, gbc);
		// The button exists either way; it only joins the layout when removal is allowed and the
		// button is not hidden.
		if (allowRemove && !hideReverseSelect) {
			add(reverseSelectButton);
		}
		
		// Remove Selected
		removeSelectedButton = new ImageButton(	images.getRemoveSelectImage(),
												removeSelectedLabel);
		removeSelectedButton.setBackground(buttonBackground);
		removeSelectedButton.setForeground(buttonForeground);
	
		gbc.gridx = 4;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		// RELATIVE makes this the next-to-last cell of its row, just before Remove All.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = new Insets(0, 0, 5, 0);
		gbl.setConstraints(removeSelectedButton, gbc);
		if (allowRemove && !hideRemoveSelected) {
			add(removeSelectedButton);
		}
		
		// Remove All
		removeAllButton = new ImageButton(	images.getRemoveAllImage(),
											removeAllLabel);
		removeAllButton.setBackground(buttonBackground);
		removeAllButton.setForeground(buttonForeground);

		gbc.gridx = 5;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbl.setConstraints(removeAllButton, gbc);
		if (allowRemove && !hideRemoveAll) {
			add(removeAllButton);
		}

		//****************************
		// Add Controls
		gbc.insets = insShw5;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.gridy = 4;
		gbc.gridheight = 1;
		
		// Path Field and Label
		pathLabel = new Label(labelText + ":", Label.LEFT);
		pathLabel.setForeground(labelForeground);
   	
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbl.setConstraints(pathLabel, gbc);
		if (allowAdd && showAddControls) {
			add(pathLabel);
		}
		
		pathField = new TextField(30);
		pathField.setBackground(fieldBackground);
		pathField.setForeground(fieldForeground);
		gbc.gridx = 2;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.insets = insNon5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(pathField, gbc);
		if (allowAdd && showAddControls) {
			add(pathField);
		}
   	
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		
		// Add Button
		addButton = new ImageButton( labelText );
		addButton.setBackground(buttonBackground);
		addButton.setForeground(buttonForeground);

		gbc.gridx = 5;
		gbc.gridwidth = 1;
		// Spanning rows 4 and 5 places the button beside both the path field and the recursive
		// checkbox.
		gbc.gridheight = 2;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbl.setConstraints(addButton, gbc);
		if (allowAdd && !hideAddButton) {
			add(addButton);
		}

		gbc.gridy = 5;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 0, 10, 5);
		
		recursiveCheckbox = new Checkbox(recursiveLabel);
		recursiveCheckbox.setForeground(checkboxForeground);
		gbc.gridx = 2;
		gbc.gridwidth = 3;
		gbl.setConstraints (recursiveCheckbox, gbc);
		if (allowAdd && showAddControls) {
			add(recursiveCheckbox);
		}
   	
		// Upload Button
		uploadButton = new ImageButton(images.getUploadImage(), uploadLabel);
		uploadButton.setBackground(buttonBackground);
		uploadButton.setForeground(buttonForeground);

		// The upload icon is drawn at the right edge, with the label centered to its left.
		uploadButton.alignImageRight();
		gbc.gridx = 5;
		gbc.gridy = 6;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(uploadButton, gbc);
		if (!hideUploadButton){
			add(uploadButton);
		}
		
		show ();

    }
    
    /**
     * Clears the list widget and refills it from the client's properties table, where each key is
     * a path and each value marks its kind.
     */
    private void refreshList()
    {
		if (refreshing) {
		
			// Delete the current entries.
			fileList.clearItems();
			
			// Create a String[] with this list.
			String [] sFiles = new String [pendingPaths.size()];
			
			int nItemCount = 0;
			// Both enumerations are advanced once per pass, pairing each key with the value read
			// in that same pass.
			for (Enumeration e = ((TransferApplet) client).properties.keys (), f = ((TransferApplet) client).properties.elements();
				e.hasMoreElements(); ) {
				String sAttrValue = (String) (f.nextElement());
				// The value picks a one-letter prefix: \file gives f, \dir gives d, and any other
				// value gives r. A \dir entry named docs becomes ddocs.
				if (sAttrValue.equals("\\file")) {
					// Create a String that concatenates "f", and file name.
					// The f will be removed later.
					sFiles[nItemCount] = "f" + (String)(e.nextElement());
				}
				else if (sAttrValue.equals("\\dir")) {
					// Create a String that concatenates "d", and dir name.
					sFiles[nItemCount] = "d" + (String)(e.nextElement());
				}
				else {
					// Create a String that concatenates "r", and recursive dir name.
					sFiles[nItemCount] = "r" + (String)(e.nextElement());
				}
				nItemCount++;
			}
			
			// Sort the filenames and directory names, then list them
			// on the screen without the preceding type letter.
			QuickSorter.sort (sFiles, true);
			int x = 0;
			for (x = 0; x < sFiles.length; x++) {
				if ( sFiles[x].startsWith("f")) {
					fileList.addFileItem(sFiles[x].substring(1));
				}
				else if ( sFiles[x].startsWith("d")) {
					fileList.addDirectoryItem(sFiles[x].substring(1));
				}
				else {
					fileList.addRecursiveItem(sFiles[x].substring(1));
				}
			}
		}
			
    }

	/**
	 * Ignored when adding is disabled or the path is null. Otherwise the path joins the set and
	 * the list is rebuilt, unless a batch has refreshing turned off.
	 */
	public synchronized void addPendingPath (String sPath)
	{
		if (allowAdd && sPath != null) {
			pendingPaths.put (sPath, "");
			refreshList();
		}
	}

	/**
	 * Ignored when removal is disabled or the path is null; removing a path that is not present
	 * still triggers a rebuild.
	 */
	public synchronized void removePendingPath (String sPath)
	{
		if (allowRemove && sPath != null) {
			pendingPaths.remove (sPath);
			refreshList();
		}
	}
	
	/**
	 * Any Throwable raised by moving the panel is swallowed, so callers never see a failed move.
	 */
	public void setLocation (int x, int y) {
		try {
			super.setLocation(x, y);
		}
		catch (Throwable t) {
			// Ignore failures to move the panel.
		}
	}

	/**
	 * Applies the result of whichever dialog mode the client uses. In custom mode it acts only
	 * once the dialog reports it is finished; before that the call does nothing and customDialog
	 * stays set.
	 */
	public void completeSelection (){
		
		if (! client.getUseNativeFileSelection()) {
			if (customDialog != null && customDialog.isFinished()) {
				// Refreshing is off while the client takes the entries, so any refreshList reached
				// during these adds is skipped until the single rebuild below.
				refreshing = false;
				
				// Add any pending files, directories, files from directories, and subdirectories.
				String [] sFiles = customDialog.getSelectedFiles();
				if (sFiles != null) {				
					for (int i=0; i<sFiles.length; i++) {
						client.addFile(sFiles[i]);
					}
				}
				
				String [] sRecursiveDirs = customDialog.getSelectedDirsForMode();
				if (sRecursiveDirs != null) {
					for (int i=0; i<sRecursiveDirs.length; i++) {
						// Entries ending in . or .., the current and parent directory names, are
						// skipped, so docs\.. is never added.
						if (! sRecursiveDirs[i].endsWith(".") && ! sRecursiveDirs[i].endsWith("..")) {
							client.addDirectoryRecursive (sRecursiveDirs[i]);
						}
					}	
				}
				
				String [] sDirs = customDialog.getSelectedDirs();
				if (sDirs != null) {
					for (int i=0; i < sDirs.length; i++) {
						if (! sDirs[i].endsWith(".") && ! sDirs[i].endsWith("..")) {
							client.addDirectory (sDirs[i]);
						}
					}
				}
				
				refreshing = true;
				refreshList();
				
				// Grab the directory and filter for next time.
				if (customDialog.getSelectedFiles() != null) {				
					lastFilter = customDialog.getSelectedFilter();
				}
				if (customDialog.getSelectedDirs() != null || 
					customDialog.getSelectedDirsForMode() != null || 
					customDialog.getSelectedFiles() != null) {			
					lastDirectory = customDialog.getPathText();
				}
				// Clearing the dialog lets the next openFileDialog build a fresh one and lets
				// beginUpload and handleClose proceed.
				customDialog = null;
			}
		}
		else if (nativeDialog != null) {
			refreshing = false;
			
			// The directory and file name returned by the dialog are passed to the client here.
			String sFileName = nativeDialog.getFile();
			if (sFileName != null && nativeDialog.getDirectory() != null) {
				client.addFile (nativeDialog.getDirectory() + sFileName);
			}
			refreshing = true;

			refreshList();		
			((Frame) nativeDialog.getParent()).dispose();
			nativeDialog = null;
		}
	}
   
    /**
     * Routes ACTION_EVENTs by their target component; ImageButton posts these when it is released.
     * Every event is still passed to super, and super's result is returned.
     */
    public boolean handleEvent (Event event) {
    
    	if (event.id == Event.ACTION_EVENT) {
    		if (event.target.equals(reverseSelectButton)) {
  				reverseSelection();
			}
			else if  (event.target.equals(removeSelectedButton)){
				removeSelectedFiles();
			}
			else if  (event.target.equals(removeAllButton)){
				removeAllFiles();
			}
			else if  (event.target.equals(pathField)){
				// Enter in an empty field is ignored. With text present, textSubmitted keeps an
				// unaddable entry in the field instead of opening a dialog.
				if (pathField.getText().length() > 0) {
					textSubmitted = true;
					addEnteredPath();
				}
			}
			else if  (event.target.equals(addButton)){
				// The add button clears textSubmitted, so an empty or unaddable entry opens a file
				// dialog.
				textSubmitted = false;
				addEnteredPath();
			}
			else if  (event.target.equals(uploadButton)){
				// Text still in the field is added before the upload starts, so it is not left
				// out.
				if (pathField.getText().length() > 0) {
					textSubmitted = true;
					addEnteredPath();
				}
				beginUpload();
			}
		}
		else if (event.id == Event.WINDOW_DESTROY) {
			handleClose();
		}

    	return super.handleEvent(event);
	}

	/**
	 * While the custom dialog is still open the upload is held back and the dialog is brought
	 * forward, so the user must finish selecting first. In native mode any dialog is disposed and
	 * the upload starts.
	 */
	private void beginUpload() {
		if (! client.getUseNativeFileSelection()) {
			if (customDialog == null) {
				uploadRequested = true;
				client.startUpload();
			}
			else {
				customDialog.show();
			}
		}
		else {
			if (nativeDialog != null) {
				nativeDialog.dispose();
			}
			uploadRequested = true;
			client.startUpload();
		}
	}
	
	/**
	 * A close is refused while a selection dialog is showing, and the dialog is brought forward
	 * instead. A native dialog that exists but is hidden is disposed and the close proceeds.
	 */
	private void handleClose() {
		if (! client.getUseNativeFileSelection()) {
			if (customDialog == null) {
				closing = true;
				uploadRequested = true;
			}
			else {
				customDialog.show();
			}
		}
		else {
			if (nativeDialog == null) {
				closing = true;
				uploadRequested = true;
			}
			else if (nativeDialog.isVisible()) {
				nativeDialog.show();
			}
			else {
				nativeDialog.dispose();
				closing = true;
				uploadRequested = true;
			}
		}
	}

	/**
	 * Opens the custom or native selection dialog, but only when adding is allowed.
	 */
	private void openFileDialog() {

		if (allowAdd) {	
			if (! client.getUseNativeFileSelection()) {
				
				// Set the directory.
				String sDir = null;
				Object objDir = null;
				// Directory priority: the client's initial directory first, then lastDirectory,
				// otherwise null.
				if (client.getDefaultDirectory() == null) {
					if (lastDirectory != null) {
						sDir = lastDirectory;
					}
				}
				else {
					sDir = client.getDefaultDirectory();
				}
				
				// Set the filter
				String sFilter;
				// This parses as (not *.* and not *) or no lastFilter. A specific client filter
				// such as *.txt always wins, while a catch-all *.* gives way to a remembered
				// *.doc.
				if (!client.getFirstFilterPattern().equals("*.*") && !client.getFirstFilterPattern().equals("*") ||
					lastFilter == null) {
					sFilter = client.getFirstFilterPattern();
				}
				else {
					sFilter = lastFilter;
				}
				
				if (customDialog == null) {
					// The new dialog receives this panel, the start directory, the filter and the
					// colors; its choices are applied later by completeSelection.
					customDialog = new FileSelectionDialog(	this,
															sDir,
															sFilter,
															buttonBackground,
															buttonForeground,
															listBackground,
															listForeground,
															panelBackground );
				}
				else {
					customDialog.show();
				}			
			}
			else {
				if (nativeDialog == null) {
					// A new Frame that is never shown serves as the owner the FileDialog
					// constructor requires.
					Frame frame = new Frame();
   					nativeDialog = new FileDialog(
              							frame,
              							"File Selection for Upload");

					if (client.getDefaultDirectory() == null) {
						if (lastDirectory != null) {
							nativeDialog.setDirectory (lastDirectory);	
						}
					}
					else {
						nativeDialog.setDirectory( client.getDefaultDirectory() );
					}
					// An AWT FileDialog is modal, so show returns only after the user chooses a
					// file or cancels.
					nativeDialog.show();

					// Add the chosen file.
   					String sFileName = nativeDialog.getFile();
					// On cancel sPath holds the text null, but it is used only after both file and
					// directory are confirmed non-null.
					String sPath = nativeDialog.getDirectory() + sFileName;
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null) {
						lastDirectory = nativeDialog.getDirectory();
						client.addFile (sPath);
					}
					refreshing = true;
					refreshList();
					// The dialog is hidden rather than disposed, so the branch below reuses it
					// with its directory reset.
					nativeDialog.setVisible (false);
				}
				else {
					if (client.getDefaultDirectory() == null) {
						if (lastDirectory != null) {
							nativeDialog.setDirectory (lastDirectory);
						}
					}
					else {
						nativeDialog.setDirectory( client.getDefaultDirectory() ); 
					}
					nativeDialog.show();
					
					// Add the chosen file.
   					String sFileName = nativeDialog.getFile();
					String sPath = nativeDialog.getDirectory() + sFileName;
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null) {
						lastDirectory = nativeDialog.getDirectory();
						client.addFile (sPath);
					}
					refreshing = true;
					refreshList();
					nativeDialog.setVisible (false);
				}
			}
		}
	}


	/**
	 * Tries the typed text as a file, then as a directory (recursive if the checkbox is ticked),
	 * and clears the field on the first success. For example, docs with the box unticked fails
	 * addFile, succeeds with addDirectory, and empties the field.
	 */
	private void addEnteredPath() {

		if (allowAdd) {
			String sText = pathField.getText();
			if (sText.length() > 0) {
				if (! client.addFile(sText)) {
					// Try as directory
					if (recursiveCheckbox.getState() ) {
						if (! client.addDirectoryRecursive(sText)) {
							// A failed entry from Enter or upload stays in the field for
							// correction; one from the add button opens a dialog instead.
							if (textSubmitted) {
								// Keep the typed text for correction.
							}
							else {
								openFileDialog ();
							}
						}
						else {
							pathField.setText (null);
						}
					}
					else if (! client.addDirectory(sText)) {
						// Typed text that could not be added					
						if (textSubmitted) {
							// Keep the typed text for correction.
						}
						else {
							openFileDialog ();
						}
					}
					else {
						pathField.setText (null);
					}
				}
				else {
					pathField.setText (null);
				}
			}
			else {
				// No text entered, so open a dialog.
				openFileDialog ();
			}
		}
	}

     /**
      * Passes each selected display name, already stripped of its type letter, to the client, then
      * rebuilds the list once.
      */
     private void removeSelectedFiles(){
		if (allowRemove) {
			refreshing = false;
			String [] sSelectedFiles = fileList.getSelectedItems();
			int i=0;
			for (i=0; i < sSelectedFiles.length; i++) {
				client.removeFile (sSelectedFiles[i]);
			}
			refreshing = true;
			refreshList();
		}
     }
     
     /**
      * Hands every key in pendingPaths to client.removeFile, with one rebuild at the end.
      */
     private synchronized void removeAllFiles(){
		if (allowRemove) {
			refreshing = false;
			// Get all the filenames.  Delete the file names in the list.
			// Then refresh the list and leave.
			Enumeration eEnum = pendingPaths.keys();
			while (eEnum.hasMoreElements()) {
				client.removeFile((String)(eEnum.nextElement()));
			}
			refreshing = true;
			refreshList();
		}
     }
     
     /**
      * Flips the selection of every item; the loop's direction does not affect the result.
      */
     private void reverseSelection(){
     	
		int i;
		for (i = fileList.getItemCount()-1; i >= 0  ; i--) {
     		if ( fileList.isItemSelected(i)) {
				fileList.deselectItem(i);
     		}
     		else {
				fileList.selectItem(i);
     		}
		}
     }

	protected UploadClient getClient() {
		return client;
	}
}
