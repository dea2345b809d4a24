/*
 * Shows an AWT window in which a user browses local directories and picks files, and optionally
 * directories, for an upload. It can be built for either a TransferComponent or an UploadRequest,
 * and reads its title, labels, type list and images from that owner's settings. The constructor
 * resolves the start directory, then buildLayout creates and shows the widgets and fills the lists
 * through refreshListing. User actions arrive through handleEvent, which updates currentDir,
 * filterPattern or typeFilter and relists. OK or cancel stores the result in selectedFiles and
 * selectedDirectories, sets confirmed, calls selectionClosed on the owner and disposes the window,
 * after which callers read the getters.
 */
package zenbelia.filetransfer;

import java.io.File;

import zenbelia.util.DirectoryFilter;
import zenbelia.util.WildcardFilter;
import zenbelia.util.StringArraySorter;

/**
 * <p>This class implements a file selection window for the upload
 * components. It should not be used independently of an enclosing
 * {@link zenbelia.filetransfer.TransferComponent TransferComponent}
 * component or {@link zenbelia.filetransfer.UploadRequest UploadRequest}.</p>
 */
public class FileSelectionFrame extends java.awt.Frame {
	
	/*
	 * The list of user-selected files.
	 */
	private String[] selectedFiles;
  /*
   * The list of user-selected directories.
   */
  private String[] selectedDirectories;
	/*
	 * The currently-displayed path.
	 */
	private String currentDir;
	/*
	 * The current filtering pattern, e.g. '*.java'.
	 */
	private String filterPattern;
	/*
	 * The current type filter, i.e. the filter used for confining the type of
	 * files listed.
	 */
	private String typeFilter;
	/*
	 * The field into which the user can type the path they wish to browse.
	 */
	private java.awt.TextField pathField;
	/*
	 * The field into which the user can type a filename pattern for filtering
	 * the displayed files.
	 */
	private java.awt.TextField filterField;
	/*
	 * The list in which folders are displayed.
	 */
	private java.awt.List dirList;
	/*
	 * The list in which files are displayed.
	 */
	private java.awt.List fileList;
	/*
	 * The choice that allows the user to set whether files, directories or both
	 * can be selected.
	 */
	private java.awt.Choice modeChoice;
	/*
	 * The type selection choice menu.
	 */
	private java.awt.Choice typeChoice;
	/*
	 * The readable descriptions shown in the type choice.
	 */
	private java.util.Vector typeDescriptions;
	/* 
	 * The filter values that belong to the type descriptions.
	 */
	private java.util.Vector typeValues;
	/*
	 * The path label.
	 */
	private java.awt.Label pathLabel;
	/*
	 * The filter label.
	 */
	private java.awt.Label filterLabel;
	/*
	 * The type filter label.
	 */
	private java.awt.Label typeLabel;
	/*
	 * The type mode (files or directories or both) label.
	 */
	private java.awt.Label modeLabel;
	/*
	 * Image resources for the window.
	 */
	private ImageResources resources;
	/*
	 * The button that triggers a path browse.
	 */
	private ImageButton browseButton;
	/*
	 * The button that triggers a filter apply.
	 */
	private ImageButton applyFilterButton;
	/*
	 * The button with which the user can choose to cancel file selection.
	 */
	private ImageButton cancelButton;
	/*
	 * The button with which the user can choose to accept the selected files.
	 */
	private ImageButton okButton;
	/*
	 * The component that is invoking this dialog box.
	 */
	private TransferComponent owner;
	/*
	 * The request that'll be interacted with.
	 */
	private UploadRequest request;
	/*
	 * A flag recording whether the user has closed the window, either with
	 * 'OK' or by cancelling.
	 */
	private boolean confirmed = false;
	/*
	 * The correct separator for the operating system running the application.
	 */
	private String fileSeparator = System.getProperty("file.separator");
	/*
	 * The button background color.
	 */
	private java.awt.Color buttonBackground;
	/*
	 * The window foreground color.
	 */
	private java.awt.Color foregroundColor;
	/*
	 * The list and text field background color.
	 */
	private java.awt.Color inputBackground;
	/*
	 * The list and text field text color.
	 */
	private java.awt.Color inputForeground;
	/*
	 * The overall window background color.
	 */
	private java.awt.Color background;
	/*
	 * Verbiage for the buttons and prompts.
	 */
	private String cancelLabel;
	/**
	 * Button captions, copied from the owner's settings by both constructors before buildLayout
	 * uses them.
	 */
	private String okLabel;
	private String applyLabel;
	private String browseLabel;
	/**
	 * Prompt and mode texts; buildLayout adds the three mode texts to modeChoice in the order
	 * files only, directories only, both, which fixes the indices 0, 1 and 2 tested in confirm,
	 * handleEvent and the directory getters.
	 */
	protected String pathPrompt;
	protected String modePrompt;
	protected String typePrompt;
	protected String filterPrompt;
	protected String modeFilesOnly;
	protected String modeDirectoriesOnly;
	protected String modeBoth;
	
	/**
	 * The method that is called when the path is set (or reset) by the
	 * user typing a path in the path field.
	 */
	private void handlePathEntry() {
		// Only a changed path triggers a relisting. The typed text becomes currentDir without any
		// check; if it names nothing, refreshListing just leaves both lists empty.
		if (!pathField.getText().equals(currentDir)) {
			if (pathField.getText() != null) {
				currentDir = pathField.getText();
				refreshListing();
			} else {
				pathField.setText(this.currentDir);
			}
		}
	}
	
	/**
	 * The method that is called when the user has typed in a new file
	 * filter pattern and that filter needs to be applied.
	 */
	private void handleFilterEdited() {
		// Both branches relist, so pressing enter or Apply with an unchanged pattern still rereads
		// the directory and picks up files added since the last listing.
		if (this.filterField.getText().equals(this.filterPattern)) {
			//nothing's changed
			refreshListing();
		} else {
			this.filterPattern = this.filterField.getText();
			refreshListing();
		}
	}
	
	/**
	 * The method that is called when the user has changed the type
	 * of files to display.
	 */
	private void handleTypeChanged() {
		// typeValues runs parallel to typeDescriptions, so the index of the shown description
		// picks the filter value stored at the same position.
		String selected = (String)typeValues.elementAt(typeChoice.getSelectedIndex());
		if (selected.equals(typeFilter)) {
			//nothing changed.
			refreshListing();
		} else {
			this.typeFilter = selected;
			refreshListing();
		}
	}
	
	/**
	 * The method that is called when the user has chosen to navigate
	 * to the given subdirectory, or to the parent for "..".
	 */
	private void navigateTo(final String name) {
		String theDir = name;
		String dir = currentDir;
		// One trailing separator is trimmed so the join below doesn't double it; for example,
		// currentDir "/home/u/" and name "docs" give "/home/u" + "/" + "docs" = "/home/u/docs"
		// where the separator is "/".
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			dir = dir.substring(0,dir.length()-1);
		}
		if (theDir.equals("..")) {
			// goToParent sets currentDir itself, so this branch builds no path here.
			goToParent(dir);
		} else {
			currentDir = dir + fileSeparator + theDir;
		}
		// The path field is kept in step with currentDir so getCurrentPath and a later
		// handlePathEntry comparison see the directory just entered.
		this.pathField.setText(this.currentDir);
		refreshListing();
	}
	
	/**
	 * Returns whether the user has closed the window, by OK or by cancelling.
	 */
	public boolean isConfirmed() {
		// Both confirm and cancel set this, so it tells that the window was closed, not which way.
		return confirmed;
	}
	
	/**
	 * Returns the selected directories, but only when the third mode
	 * (both) is chosen; otherwise null.
	 */
  public String[] getSelectedDirectories() {
		// Index 2 is the "both" entry. The choice is read at call time, so the answer follows the
		// mode shown when this is called, not necessarily the one in force at confirm.
		if (this.modeChoice.getSelectedIndex() != 2) {
			return null;
		}
		return this.selectedDirectories;
	}
	
	/**
	 * Construct a file selection window, with all necessary user interface
	 * components. This is true whichever of the two constructors is used.
	 * @param theOwner the component that is spawning this window.
	 * @param initialDirectory the directory that this window should start off
	 * showing.
	 * @param theTypeFilter the type filter used to determine what type of files
	 * are listed.
	 */
	public FileSelectionFrame(final TransferComponent theOwner, String initialDirectory, String theTypeFilter, java.awt.Color buttonBackgroundColor, java.awt.Color foregroundTextColor, java.awt.Color inputListBackground, java.awt.Color inputListForeground, java.awt.Color backgroundColor) {
		// The title comes from the owner's settings; the request constructor uses a fixed title
		// instead.
		super(theOwner.getSettings().fileSelectionTitle);
		this.typeFilter = theTypeFilter;
		this.currentDir = initialDirectory;
		// With no start directory the window begins at a root: "c:\\" when os.name starts with
		// "win" in any letter case, otherwise the separator itself, e.g. "/".
		if (this.currentDir == null) {
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				this.currentDir = "c:\\";
			} else {
				this.currentDir = fileSeparator;
			}
		}
		this.owner = theOwner;
		// The same settings feed ImageResources, which supplies the window icon here and the
		// button images in buildLayout.
		this.resources = new ImageResources(theOwner.getSettings());
		this.setIconImage(resources.getWindowIcon());
		buttonBackground = buttonBackgroundColor;
		foregroundColor = foregroundTextColor;
		inputBackground = inputListBackground;
		inputForeground = inputListForeground;
		background = backgroundColor;
		this.cancelLabel = theOwner.getSettings().cancelButtonText;
		this.okLabel = theOwner.getSettings().okButtonText;
		this.applyLabel = theOwner.getSettings().applyButtonText;
		this.browseLabel = theOwner.getSettings().browseButtonText;
		this.pathPrompt = theOwner.getSettings().pathPromptText;
		this.modePrompt = theOwner.getSettings().modePromptText;
		this.typePrompt = theOwner.getSettings().typePromptText;
		this.filterPrompt = theOwner.getSettings().filterPromptText;
		this.modeFilesOnly = theOwner.getSettings().modeFilesOnlyText;
		this.modeDirectoriesOnly = theOwner.getSettings().modeDirectoriesOnlyText;
		this.modeBoth = theOwner.getSettings().modeBothText;
		// buildLayout must run last, because it reads every label, colour and currentDir set
		// above, and it also shows the window.
		this.buildLayout();
	}

	/**
	 * Construct a file selection window, with all necessary user interface
	 * components. This is true whichever of the two constructors is used.
	 * @param theRequest the request whose settings configure this window.
	 * @param initialDirectory the directory that this window should start off
	 * showing.
	 * @param theTypeFilter the type filter used to determine what type of files
	 * are listed.
	 */
	public FileSelectionFrame(final UploadRequest theRequest, String initialDirectory, String theTypeFilter, java.awt.Color buttonBackgroundColor, java.awt.Color foregroundTextColor, java.awt.Color inputListBackground, java.awt.Color inputListForeground, java.awt.Color backgroundColor) {
		// Unlike the other constructor, this one uses a fixed title rather than one from settings.
		super("File Selection");
		this.typeFilter = theTypeFilter;
		this.currentDir = initialDirectory;
		if (this.currentDir == null) {
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				this.currentDir = "c:\\";
			} else {
				this.currentDir = fileSeparator;
			}
		}
		// Setting request, with owner left null, is what makes confirm, cancel and buildLayout use
		// the request's settings and callbacks.
		this.request = theRequest;
		this.resources = new ImageResources(this.request.getSettings());
		this.setIconImage(this.resources.getWindowIcon());
		this.buttonBackground = buttonBackgroundColor;
		this.foregroundColor = foregroundTextColor;
		this.inputBackground = inputListBackground;
		this.inputForeground = inputListForeground;
		this.background = backgroundColor;
		this.cancelLabel = theRequest.getSettings().cancelButtonText;
		this.okLabel = theRequest.getSettings().okButtonText;
		this.applyLabel = theRequest.getSettings().applyButtonText;
		this.browseLabel = theRequest.getSettings().browseButtonText;
		this.pathPrompt = theRequest.getSettings().pathPromptText;
		this.modePrompt = theRequest.getSettings().modePromptText;
		this.typePrompt = theRequest.getSettings().typePromptText;
		this.filterPrompt = theRequest.getSettings().filterPromptText;
		this.modeFilesOnly = theRequest.getSettings().modeFilesOnlyText;
		this.modeDirectoriesOnly = theRequest.getSettings().modeDirectoriesOnlyText;
		this.modeBoth = theRequest.getSettings().modeBothText;
		this.buildLayout();
	}
	
	/**
	 * Returns the currently displayed path, i.e. the value in the path field.
	 * Used for determining the last path browsed by the user.
	 */
	public String getCurrentPath() {
		// This reads the text field rather than currentDir, so text typed but not yet submitted is
		// returned as well.
		return this.pathField.getText();
	}
	
	/**
	 * Returns the filter value of the type currently chosen.
	 */
	public String getSelectedType() {
		// The choice index maps to typeValues in the same way as in handleTypeChanged.
		return (String)typeValues.elementAt(this.typeChoice.getSelectedIndex());
	}
	
	/**
	 * The method that is called when the user clicks the OK button to confirm
	 * their file selection.
	 */
	private void confirm() {
		// The list holds bare names; each is prefixed with currentDir minus one trailing
		// separator, e.g. "C:\\docs\\" and "a.txt" give "C:\\docs\\a.txt" where the separator is
		// "\\".
		String[] selectedNames = this.fileList.getSelectedItems();
		if (selectedNames != null) {
			this.selectedFiles = new String[selectedNames.length];
			String dir = currentDir;
			if (dir.endsWith("/") || dir.endsWith("\\")) {
				dir = dir.substring(0,dir.length()-1);
			}
			for (int i=selectedNames.length-1;i>=0;i--) {
				this.selectedFiles[i] = dir + fileSeparator + selectedNames[i];
			}
		} else {
			this.selectedFiles = null;
		}
    // In mode 0 (files only) any directory selection is discarded; modes 1 and 2 collect dirList's
    // selected entries with the same path joining as the files.
    if (this.modeChoice.getSelectedIndex() > 0) {
      //directories are wanted too
      String[] selectedDirNames = this.dirList.getSelectedItems();
      if (selectedDirNames != null) {
        this.selectedDirectories = new String[selectedDirNames.length];
        String dir = currentDir;
        if (dir.endsWith("/") || dir.endsWith("\\")) {
          dir = dir.substring(0,dir.length()-1);
        }
        for (int i=selectedDirNames.length-1;i>=0;i--) {
          this.selectedDirectories[i] = dir + fileSeparator + selectedDirNames[i];
        }
      } else {
        this.selectedDirectories = null;
      }
    } else {
      this.selectedDirectories = null;
    }
		//note that the user clicked OK.
		this.confirmed = true;
		//closing now.
		if (this.request == null) {
			// Each constructor sets exactly one of request and owner, so a null request means the
			// window belongs to a TransferComponent. Here the owner is notified before dispose.
			this.owner.selectionClosed();
		} else {
			this.request.selectionClosed();
		}
		this.dispose();
	}
	
	/**
	 * Cancels file selection.
	 */
	private void cancel() {
		// Cancel also sets confirmed, and it clears selectedFiles while leaving
		// selectedDirectories as last stored.
		this.confirmed = true;
		this.selectedFiles = null;
		// Unlike confirm, the window is disposed before the owner is notified.
		this.dispose();
		if (this.request == null) {
			this.owner.selectionClosed();
		} else {
			this.request.selectionClosed();
		}
	}
	
	/**
	 * Navigate to the parent of the argument.
	 */
	private void goToParent(final String child) {
		// The class is looked up by name first; on a VM without the com.ms.security classes the
		// lookup or call throws and the empty catch ignores it, so the permission request happens
		// only where those classes exist. refreshListing uses the same guard.
		try {
			Class.forName("com.ms.security.PolicyEngine");
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
		} catch(Throwable t) {}
		// File.getParent works on the path string, so "/home/u" becomes "/home".
		this.currentDir = new File(child).getParent();
	}
	
	/**
	 * Refresh the dialog box listing, either because the displayed directory or
	 * the applied filter has changed, or because of some other reason like a
	 * file or directory has been added or renamed.
	 */
	private void refreshListing() {
		//ask for file access where the Microsoft security classes are present
		try {
			Class.forName("com.ms.security.PolicyEngine");
			com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
		} catch(Throwable t) {}
		String dir = currentDir;
		//strip a trailing separator, except for drive roots and "/"
		if ((dir.endsWith("/") || dir.endsWith("\\")) && !dir.endsWith(":\\") && !dir.equals("/")) {
			dir = dir.substring(0,dir.length()-1);
		}
		File file = new File(dir);
		// Both lists are cleared before the existence check, so a path that doesn't exist shows
		// two empty lists.
		this.dirList.clear();
		this.fileList.clear();
		if (file.exists()) {
			//directory listing
			String[] dirs = file.list(new DirectoryFilter());
			StringArraySorter.sort(dirs, true);
			// ".." is offered only when the directory has a parent, so roots show none; navigateTo
			// treats this entry as a move up.
			if (file.getParent() != null) {
				this.dirList.addItem("..");
			}
			if (dirs != null) {
				int l = dirs.length;
				for (int i=0;i<l;i++) {
					this.dirList.addItem(dirs[i]);
				}
			}
			//file listing: split the comma-separated type filter
			String workingString;
			java.util.Vector leap = new java.util.Vector();
			// The type filter is split on commas from the right, each part trimmed: "*.gif,
			// *.jpg,*.png" yields "*.png", "*.jpg", "*.gif". With no comma the whole trimmed
			// string is the single pattern. The continue after adding the last part ends the loop,
			// because commaPos is then -1.
			workingString = typeFilter.trim();
			int commaPos = 0;
			while (commaPos != -1) {
				commaPos = workingString.lastIndexOf(",");
				if (commaPos == -1) {
					//not found any more so add and stop
					leap.addElement(workingString);
					continue;
				}
				//found a comma, so add the remaining bit and continue
				leap.addElement(workingString.substring(commaPos+1).trim());
				//and cut it off the string
				workingString = workingString.substring(0,commaPos).trim();
			}
			java.util.Enumeration strings = leap.elements();
			leap = new java.util.Vector();
			String current;
			String[] leaping;
			int i;
			int resultLength = 0;
			// Each pattern lists the directory separately through WildcardFilter, and its matches
			// are appended. A null listing is skipped. Nothing removes duplicates, so a name
			// matched by two patterns is added once per pattern.
			while (strings.hasMoreElements()) {
				current = (String)strings.nextElement();
				leaping = file.list(new WildcardFilter(current, true));
				if (leaping == null) {
					continue;
				}
				for (i=0;i<leaping.length;i++) {
					leap.addElement(leaping[i]);
					resultLength++;
				}
			}
			// The matches are concatenated in pattern order, so they are copied into an array of
			// exactly resultLength entries and sorted before display.
			String[] files = new String[resultLength];
			for (i=0;i<resultLength;i++) {
				files[i] = (String)leap.elementAt(i);
			}
			StringArraySorter.sort(files, true);
			// This is a second stage: the pattern from the filter field narrows the type matches,
			// so a name is shown only when it matches one of the type patterns and also this
			// filter.
			java.io.FilenameFilter filenameFilter = new WildcardFilter(this.filterPattern, true);
			if (files != null) {
				int l = files.length;
				for (i=0;i<l;i++) {
					if (filenameFilter.accept(file, files[i])) {
						this.fileList.addItem(files[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Get the list of the files that the user selected, or null if the
	 * selection was cancelled.
	 */
	public String[] getSelectedFiles() {
		// This is null after cancel, and also before confirm has ever run.
		return this.selectedFiles;
	}
	
	/**
	 * Uses the AWT 1.0 event model. Each ACTION_EVENT is routed by its target; for a java.awt.List
	 * an action is a double click, so double-clicking a directory navigates into it. Closing the
	 * window counts as cancel. The event is always passed on to super.handleEvent for default
	 * processing.
	 */
	public boolean handleEvent(final java.awt.Event e) {
		if (e.id == java.awt.Event.ACTION_EVENT) {
			if (e.target.equals(cancelButton)) {
				cancel();
			} else if (e.target.equals(okButton)) {
				confirm();
			} else if (e.target.equals(pathField)) {
				//user has typed a path and, presumably, hit enter
				handlePathEntry();
			} else if (e.target.equals(filterField)) {
				//user has typed a filter and, presumably, hit enter
				handleFilterEdited();
			} else if (e.target.equals(applyFilterButton)) {
				handleFilterEdited();
			} else if (e.target.equals(dirList)) {
				navigateTo(dirList.getSelectedItem());
			} else if (e.target.equals(this.browseButton)) {
				handlePathEntry();
			} else if (e.target.equals(typeChoice)) {
				handleTypeChanged();
			} else if (e.target.equals(modeChoice)) {
				// toggle state of dirList's multiple selection property
				if (modeChoice.getSelectedIndex() == 0) {
           dirList.setMultipleSelections(false);
        } else {
           dirList.setMultipleSelections(true);
        }
			}
		} else if (e.id == java.awt.Event.WINDOW_DESTROY) {
			cancel();
		}
		return super.handleEvent(e);
	}
	
	/**
	 * Returns the selected directories. Returns null when the third mode
	 * (both) is chosen.
	 */
	public String[] getSelectedDirectoriesForMode() {
		// This is the reverse of getSelectedDirectories: null only when "both" is shown, otherwise
		// the stored array, which confirm sets to null in files-only mode.
		if (this.modeChoice.getSelectedIndex() == 2) {
			return null;
		} else {
			return this.selectedDirectories;
		}
	}
	
	/*
	 * Construct and display the layout for the file selector.
	 */
	private void buildLayout() {
    // One GridBagConstraints object is reused for every component. GridBagLayout.setConstraints
    // stores a copy, so each component keeps the values at its call, but any field not reset, such
    // as insets or anchor, carries over to the next. That is why insets are restored to fatInsets
    // after each special case.
    java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
		java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
    java.awt.Insets noInsets = new java.awt.Insets(0,0,0,0);
    java.awt.Insets fatInsets = new java.awt.Insets(5,5,5,5);
    setLayout(layout);
    setBackground(this.background);
    constraints.insets = fatInsets;
		//path prompt
		this.pathLabel = new java.awt.Label(this.pathPrompt, java.awt.Label.RIGHT);
		this.pathLabel.setForeground(foregroundColor);
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.pathLabel, constraints);
    this.add(this.pathLabel);
    //field to type path into
    this.pathField = new java.awt.TextField(this.currentDir, 30);
    this.pathField.setBackground(this.inputBackground);
    this.pathField.setForeground(this.inputForeground);
    constraints.gridx = 2;
    constraints.gridy = 1;
    constraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    constraints.gridheight = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.pathField, constraints);
    this.add(this.pathField);
    //button to browse to the typed path
    this.browseButton = new ImageButton(this.browseLabel);
    this.browseButton.setBackground(buttonBackground);
    this.browseButton.setForeground(this.foregroundColor);
    // Column 4 with REMAINDER ends the first row after the browse button.
    constraints.gridx = 4;
    constraints.gridy = 1;
    constraints.gridwidth = java.awt.GridBagConstraints.REMAINDER; //end row
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.browseButton, constraints);
    this.add(this.browseButton);
    //list boxes for directories
    this.dirList = new java.awt.List(15, false);
    this.dirList.setBackground(this.inputBackground);
    this.dirList.setForeground(this.inputForeground);
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 2;
    constraints.gridheight = 5;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = java.awt.GridBagConstraints.BOTH;
    layout.setConstraints(this.dirList, constraints);
    this.add(this.dirList);
    //list boxes for filenames
    this.fileList = new java.awt.List(30, true);
    this.fileList.setBackground(this.inputBackground);
    this.fileList.setForeground(this.inputForeground);
    constraints.gridx = 3;
    constraints.gridy = 3;
    constraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    constraints.gridheight = 12;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = java.awt.GridBagConstraints.BOTH;
    layout.setConstraints(this.fileList, constraints);
    this.add(this.fileList);
		//Files/directories/both selector
		this.modeLabel = new java.awt.Label(this.modePrompt, java.awt.Label.LEFT);
		this.modeLabel.setForeground(foregroundColor);
    constraints.gridx = 1;
    constraints.gridy = 9;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(5,5,0,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.modeLabel, constraints);
    this.add(this.modeLabel);
    constraints.insets = fatInsets;
    this.modeChoice = new java.awt.Choice();
    this.modeChoice.addItem(this.modeFilesOnly);
    this.modeChoice.addItem(this.modeDirectoriesOnly);
    this.modeChoice.addItem(this.modeBoth);
    this.modeChoice.setBackground(this.inputBackground);
    this.modeChoice.setForeground(this.inputForeground);
    constraints.gridx = 1;
    constraints.gridy = 10;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(0,5,5,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.modeChoice, constraints);
    this.add(this.modeChoice);
		//type selector
		this.typeLabel = new java.awt.Label(this.typePrompt, java.awt.Label.LEFT);
		this.typeLabel.setForeground(foregroundColor);
    constraints.gridx = 1;
    constraints.gridy = 11;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(5,5,0,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.typeLabel, constraints);
    this.add(this.typeLabel);
    constraints.insets = fatInsets;
    this.typeChoice = new java.awt.Choice();
    // The type lists come from whichever owner the constructor stored, as with the labels.
    if (this.request == null) {
			this.typeDescriptions = owner.getSettings().getTypeDescriptions();
			this.typeValues = owner.getSettings().getTypeExtensions();
		} else {
			this.typeDescriptions = request.getSettings().getTypeDescriptions();
			this.typeValues = request.getSettings().getTypeExtensions();
		}
    for (int i=0;i<typeDescriptions.size();i++) {
    	this.typeChoice.addItem((String)this.typeDescriptions.elementAt(i));
    }
    // The choice starts at the position of typeFilter within typeValues, so the filter passed to
    // the constructor is expected to be one of those values.
    this.typeChoice.select(this.typeValues.indexOf(this.typeFilter));
    this.typeChoice.setBackground(this.inputBackground);
    this.typeChoice.setForeground(this.inputForeground);
    constraints.gridx = 1;
    constraints.gridy = 12;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(0,5,5,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.typeChoice, constraints);
    this.add(this.typeChoice);
    constraints.insets = fatInsets;
		//filterPattern
		this.filterLabel = new java.awt.Label(this.filterPrompt, java.awt.Label.LEFT);
		this.filterLabel.setForeground(foregroundColor);
    constraints.gridx = 1;
    constraints.gridy = 13;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(5,5,0,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.filterLabel, constraints);
    this.add(this.filterLabel);
    constraints.insets = fatInsets;
    // The field shows "*", but filterPattern is assigned only when handleFilterEdited copies the
    // field's text.
    this.filterField = new java.awt.TextField("*", 15);
    this.filterField.setBackground(this.inputBackground);
    this.filterField.setForeground(this.inputForeground);
    constraints.gridx = 1;
    constraints.gridy = 14;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.insets = new java.awt.Insets(0,5,5,5);
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    layout.setConstraints(this.filterField, constraints);
    this.add(this.filterField);
    constraints.insets = fatInsets;
    //button to apply the current filter
    this.applyFilterButton = new ImageButton(this.resources.getApplyImage(), this.applyLabel);
    this.applyFilterButton.setBackground(buttonBackground);
    this.applyFilterButton.setForeground(this.foregroundColor);
    constraints.gridx = 2;
    constraints.gridy = 14;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    constraints.insets = new java.awt.Insets(0,0,5,5);
    layout.setConstraints(this.applyFilterButton, constraints);
    this.add(this.applyFilterButton);
    constraints.insets = fatInsets;
    //cancel button with image
    this.cancelButton = new ImageButton(this.resources.getCancelImage(), this.cancelLabel);
    this.cancelButton.applyImageStyle();
    this.cancelButton.resize(30, 50);
    this.cancelButton.setBackground(buttonBackground);
    this.cancelButton.setForeground(this.foregroundColor);
    constraints.gridx = 3;
    constraints.gridy = 15;//bottom row
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.NONE;
    // Fill NONE keeps the buttons at their natural size, and the EAST and WEST anchors put Cancel
    // and OK against the boundary between columns 3 and 4 in the bottom row.
    constraints.anchor = java.awt.GridBagConstraints.EAST;
    constraints.insets = new java.awt.Insets(10, 5, 15, 5);
    layout.setConstraints(this.cancelButton, constraints);
    this.add(this.cancelButton);
    //ok button, shown very similarly to the cancel button
    this.okButton = new ImageButton(this.resources.getOkImage(), this.okLabel);
    this.okButton.applyImageStyle();
    this.okButton.setBackground(buttonBackground);
    this.okButton.setForeground(this.foregroundColor);
    constraints.gridx = 4;
    constraints.gridy = 15;//bottom row
    constraints.gridwidth = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = java.awt.GridBagConstraints.NONE;
    constraints.insets = new java.awt.Insets(10, 5, 15, 5);
    constraints.anchor = java.awt.GridBagConstraints.WEST;
    layout.setConstraints(this.okButton, constraints);
    this.add(this.okButton);
    //That's all. Size and display the window.
    this.pack();
    this.show();
    //Set up the listings.
    this.refreshListing();
	}
}
