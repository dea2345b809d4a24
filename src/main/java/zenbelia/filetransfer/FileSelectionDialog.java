/*
 * Shows a frame for browsing the local filesystem and picking files and, depending on the mode
 * choice, directories, then hands the result back to whichever owner created it. Either
 * constructor copies colors and UI strings from the owner's client and then calls buildLayout,
 * which adds the widgets, shows the frame and fills the lists through refreshListing.
 * refreshListing reads shared state: currentPath names the directory, initialFilter is split into
 * comma-separated wildcard patterns for a first pass, and filterPattern gives a second pass over
 * the matched names. handleEvent routes action events to methods that update that state and
 * refresh. confirmSelection or cancelSelection sets finished, notifies the owner and disposes the
 * frame, after which the getters report the result.
 */
package zenbelia.filetransfer;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

import netscape.security.PrivilegeManager;

import zenbelia.util.DirectoryFilter;
import zenbelia.util.QuickSorter;
import zenbelia.util.WildcardFilter;

/**
 *  A frame-wrapped browsing dialog that allows selection of files and
 *  directories on the local filesystem.
 */
public class FileSelectionDialog extends Frame {
	/**
	 * Absolute paths built by confirmSelection from currentPath plus each selected file-list item;
	 * cancelSelection resets it to null.
	 */
	private String[] selectedFiles;	// String refs to selected files
	/**
	 * Absolute directory paths, filled by confirmSelection only when the mode choice is past its
	 * first option; otherwise null.
	 */
	private String[] selectedDirs;	// String refs to selected directories

	/**
	 * May end with a separator; every method that joins a name onto it strips one trailing slash
	 * or backslash first.
	 */
	private String currentPath;		// Current directory displayed, absolute
	/**
	 * Second-stage wildcard applied to names that already passed initialFilter; set only from
	 * filterField by applyFilterField, so it is null until that runs.
	 */
	private String filterPattern;	// Current filter restricting view
	/**
	 * Replaced by applyFilterChoice, so it holds the active preset value rather than the starting
	 * one; refreshListing splits it on commas.
	 */
	private String initialFilter;	// Filter at construction time

	private TextField pathField;	// Location where path is displayed/entered
	private TextField filterField;	// Location where filter pattern is entered
	private List dirList;			// Current dirs displayed as options
	private List fileList;			// Current files displayed as options
	private Choice modeChoice;		// Selection mode for files and dirs
	private Choice filterChoice;	// Filter preset options

	/**
	 * Parallel vectors taken from the owner's client: entry i of filterChoice shows filterNames[i]
	 * and stands for filterValues[i].
	 */
	private Vector filterNames;		// Vector of String refs to filter names
	private Vector filterValues;	// Vector of String refs to filter values

	private Label locationLabel;
	private Label filterLabel;
	private Label modeLabel;
	private Label typeLabel;

	private UploadImages resources;
	private ImageButton pathButton;
	private ImageButton filterButton;
	private ImageButton cancelButton;
	private ImageButton okButton;

	/**
	 * Exactly one of parentFrame and ownerDialog is set, depending on the constructor; code tests
	 * ownerDialog == null to choose whose client and callback to use.
	 */
	private UploadDialog parentFrame;		// Dialog that created this one
	private UploadPanel ownerDialog;		// Dialog that created this one

	/**
	 * Set by both confirmSelection and cancelSelection, so isFinished cannot tell a confirm from a
	 * cancel.
	 */
	private boolean finished = false;		// Are we done interacting?

	/**
	 * Used when joining currentPath with a selected name, so produced paths use the host's
	 * separator.
	 */
	private String fileSeparator =
	  System.getProperty("file.separator");	// OS-specific file separator

	/*
	 *  Background and foreground colors to use.
	 */
	private Color buttonBackground;
	private Color labelForeground;
	private Color fieldBackground;
	private Color fieldForeground;
	private Color frameBackground;

	/*
	 *  Local Strings for user interface strings.
	 */
	private String cancelLabel;
	private String okLabel;
	private String filterButtonLabel;
	private String pathButtonLabel;
	
	protected String locationText;
	protected String typeText;
	protected String modeText;
	protected String filterText;
	protected String firstModeOption;
	protected String secondModeOption;
	protected String thirdModeOption;

	/**
	 *  Construct a dialog owned by an UploadDialog instance.
	 *
	 *  @param  parentFrame  The frame that will own this dialog.
	 *  @param  currentPath  The filesystem location where this will start.
	 *  @param  initialFilter  Wildcard string for filter purposes.
	 *  @param  buttonBackground  Button background color.
	 *  @param  labelForeground  Label text color.
	 *  @param  fieldBackground  Text entry field background color.
	 *  @param  fieldForeground  Text entry field foreground color.
	 *  @param  frameBackground  Frame background color.
	 */
	public FileSelectionDialog(UploadDialog parentFrame, String currentPath,
	  String initialFilter, Color buttonBackground, Color labelForeground,
	  Color fieldBackground, Color fieldForeground, Color frameBackground) {

		// The frame title comes from the owner's client, unlike the UploadPanel constructor's
		// fixed title.
		super(parentFrame.getClient().fileSelectorTitle);

		//  Remember where we're starting.
		this.initialFilter = initialFilter;
		this.currentPath = currentPath;
		// With no start path, hosts whose lower-cased os.name starts with "win" open at the C
		// drive root and all others at the separator, e.g. "/" on Unix.
		if (this.currentPath == null) {
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.startsWith("win"))
				this.currentPath = "c:\\";
			else
				this.currentPath = fileSeparator;
		}
		this.parentFrame = parentFrame;
		// Images are loaded through the owner's client and the frame icon is set before any widget
		// is built.
		resources = new UploadImages(parentFrame.getClient());
		setIconImage(resources.getIconImage());

		//  Save our color values.
		this.buttonBackground = buttonBackground;
		this.labelForeground = labelForeground;
		this.fieldBackground = fieldBackground;
		this.fieldForeground = fieldForeground;
		this.frameBackground = frameBackground;
		
		// Get our UI strings.
		cancelLabel = parentFrame.getClient().cancelButtonText;
		okLabel = parentFrame.getClient().doneButtonText;
		filterButtonLabel = parentFrame.getClient().refilterButtonText;
		pathButtonLabel = parentFrame.getClient().changeDirButtonText;
		locationText = parentFrame.getClient().lookInLabel;
		typeText = parentFrame.getClient().uploadTypeLabel;
		modeText = parentFrame.getClient().extensionLabel;
		filterText = parentFrame.getClient().additionalFilterLabel;
		firstModeOption = parentFrame.getClient().filesOnlyChoice;
		secondModeOption = parentFrame.getClient().filesAndDirsChoice;
		thirdModeOption = parentFrame.getClient().filesAndDirsRecursiveChoice;

		// Must run last: it reads the colors and strings set above, and it also shows the frame
		// and loads the first listing.
		buildLayout();
	}

	/**
	 *  Construct a dialog owned by an UploadPanel instance.
	 *
	 *  @param  ownerDialog  The owner of this dialog.
	 *  @param  currentPath  The filesystem location where this will start.
	 *  @param  initialFilter  Wildcard string for filter purposes.
	 *  @param  buttonBackground  Button background color.
	 *  @param  labelForeground  Label text color.
	 *  @param  fieldBackground  Text entry field background color.
	 *  @param  fieldForeground  Text entry field foreground color.
	 *  @param  frameBackground  Frame background color.
	 */
	public FileSelectionDialog(UploadPanel ownerDialog, String currentPath,
	  String initialFilter, Color buttonBackground, Color labelForeground,
	  Color fieldBackground, Color fieldForeground, Color frameBackground) {

		super("File Selection");

		//  Remember where we're starting.
		this.initialFilter = initialFilter;
		this.currentPath = currentPath;
		if (this.currentPath == null) {
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.startsWith("win"))
				this.currentPath = "c:\\";
			else
				this.currentPath = fileSeparator;
		}
		// parentFrame stays null here, which is what buildLayout, confirmSelection and
		// cancelSelection test to pick ownerDialog's client and callback.
		this.ownerDialog = ownerDialog;
		resources = new UploadImages(this.ownerDialog.getClient());
		setIconImage(resources.getIconImage());

		//  Save our color values.
		this.buttonBackground = buttonBackground;
		this.labelForeground = labelForeground;
		this.fieldBackground = fieldBackground;
		this.fieldForeground = fieldForeground;
		this.frameBackground = frameBackground;
		
		// Get our UI strings.
		cancelLabel = ownerDialog.getClient().cancelButtonText;
		okLabel = ownerDialog.getClient().doneButtonText;
		filterButtonLabel = ownerDialog.getClient().refilterButtonText;
		pathButtonLabel = ownerDialog.getClient().changeDirButtonText;
		locationText = ownerDialog.getClient().lookInLabel;
		typeText = ownerDialog.getClient().uploadTypeLabel;
		modeText = ownerDialog.getClient().extensionLabel;
		filterText = ownerDialog.getClient().additionalFilterLabel;
		firstModeOption = ownerDialog.getClient().filesOnlyChoice;
		secondModeOption = ownerDialog.getClient().filesAndDirsChoice;
		thirdModeOption = ownerDialog.getClient().filesAndDirsRecursiveChoice;

		buildLayout();
	}

	/**
	 *  Put together everything for this dialog.
	 */
	private void buildLayout() {
		// One GridBagConstraints object is reused for every component, so each block sets every
		// field it relies on; insets changed for one widget are reset to defaultInset afterward,
		// and the anchor set for the bottom buttons applies to anything added after them.
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		Insets noInset = new Insets(0, 0, 0, 0);
		Insets defaultInset = new Insets(5, 5, 5, 5);
		setLayout(layout);
		setBackground(frameBackground);

		constraints.insets = defaultInset;

		// The location prompt and textfield at top.
		locationLabel = new Label(locationText, Label.RIGHT);
		locationLabel.setForeground(labelForeground);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(locationLabel, constraints);
		add(locationLabel);

		// The path field starts with currentPath, so it shows the resolved default when no start
		// path was given.
		pathField = new TextField(currentPath, 30);
		pathField.setBackground(fieldBackground);
		pathField.setForeground(fieldForeground);
		constraints.gridx = 2;
		constraints.gridy = 1;
		// RELATIVE lets the field stretch up to the path button, which takes the REMAINDER of the
		// row.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.gridheight = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(pathField, constraints);
		add(pathField);

		// Path button at top right.
		pathButton = new ImageButton(pathButtonLabel);
		pathButton.setBackground(buttonBackground);
		pathButton.setForeground(labelForeground);
		constraints.gridx = 4;
		constraints.gridy = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(pathButton, constraints);
		add(pathButton);

		// Directory listing
		dirList = new List(15, false);
		dirList.setBackground(fieldBackground);
		dirList.setForeground(fieldForeground);
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.gridheight = 5;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		layout.setConstraints(dirList, constraints);
		add(dirList);

		// File listing
		fileList = new List(30, true);
		fileList.setBackground(fieldBackground);
		fileList.setForeground(fieldForeground);
		constraints.gridx = 3;
		constraints.gridy = 3;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 12;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		layout.setConstraints(fileList, constraints);
		add(fileList);

		// Label for the selection mode
		typeLabel = new Label(typeText, Label.LEFT);
		typeLabel.setForeground(labelForeground);
		constraints.gridx = 1;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(5, 5, 0, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(typeLabel, constraints);
		add(typeLabel);
		constraints.insets = defaultInset;

		// Selection mode choice
		modeChoice = new Choice();
		modeChoice.addItem(firstModeOption);
		modeChoice.addItem(secondModeOption);
		modeChoice.addItem(thirdModeOption);
		modeChoice.setBackground(fieldBackground);
		modeChoice.setForeground(fieldForeground);
		constraints.gridx = 1;
		constraints.gridy = 10;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(modeChoice, constraints);
		add(modeChoice);
		constraints.insets = defaultInset;

		// Label for the filter presets
		modeLabel = new Label (modeText, Label.LEFT);
		modeLabel.setForeground(labelForeground);
		constraints.gridx = 1;
		constraints.gridy = 11;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(5, 5, 0, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(modeLabel, constraints);
		add(modeLabel);
		constraints.insets = defaultInset;

		// Filter preset choice
		filterChoice = new Choice();
		// parentFrame is null when built through the UploadPanel constructor, so the presets come
		// from whichever owner is set.
		if (ownerDialog == null) {
			filterNames = parentFrame.getClient().getFilterNames();
			filterValues = parentFrame.getClient().getFilterPatterns();
		} else {
			filterNames = ownerDialog.getClient().getFilterNames();
			filterValues = ownerDialog.getClient().getFilterPatterns();
		}
		for (int choiceIndex = 0; choiceIndex < filterNames.size()
		  ; choiceIndex++)
			filterChoice.addItem((String)filterNames.elementAt(choiceIndex));
		// Selects the preset whose value equals the starting filter by equals on filterValues, so
		// the value has to appear there exactly as passed in.
		filterChoice.select(
		  filterValues.indexOf(initialFilter));
		filterChoice.setBackground(fieldBackground);
		filterChoice.setForeground(fieldForeground);
		constraints.gridx = 1;
		constraints.gridy = 12;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(filterChoice, constraints);
		add(filterChoice);
		constraints.insets = defaultInset;

		// Label for the filter text field
		filterLabel = new Label(filterText, Label.LEFT);
		filterLabel.setForeground(labelForeground);
		constraints.gridx = 1;
		constraints.gridy = 13;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(5, 5, 0, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(filterLabel, constraints);
		add(filterLabel);
		constraints.insets = defaultInset;

		// Text field for filtering
		filterField = new TextField("*", 15);
		filterField.setBackground(fieldBackground);
		filterField.setForeground(fieldForeground);
		constraints.gridx = 1;
		constraints.gridy = 14;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(filterField, constraints);
		add(filterField);
		constraints.insets = defaultInset;

		// The refresh button applies the filter field's text just as pressing Enter in the field
		// does.
		filterButton =
		  new ImageButton(resources.getRefreshImage(), filterButtonLabel);
		filterButton.setBackground(buttonBackground);
		filterButton.setForeground(labelForeground);
		constraints.gridx = 2;
		constraints.gridy = 14;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 5, 5);
		layout.setConstraints(filterButton, constraints);
		add(filterButton);
		constraints.insets = defaultInset;

		// Cancel button at bottom.
		cancelButton = new ImageButton(resources.getCancelImage(),
		  cancelLabel);
		cancelButton.alignImageRight();
		cancelButton.resize(30,50);
		cancelButton.setBackground(buttonBackground);
		cancelButton.setForeground(labelForeground);
		constraints.gridx = 3;
		constraints.gridy = 15;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		// Cancel sits in column 3 anchored east and OK in column 4 anchored west, so the two
		// buttons meet in the middle of the bottom row.
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(10, 5, 15, 5);
		layout.setConstraints(cancelButton, constraints);
		add(cancelButton);

		// Done button at bottom.
		okButton = new ImageButton(resources.getDoneImage(), okLabel);
		okButton.alignImageRight();
		okButton.setBackground(buttonBackground);
		okButton.setForeground(labelForeground);
		constraints.gridx = 4;
		constraints.gridy = 15;
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(10, 5, 15, 5);
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(okButton, constraints);
		add(okButton);


		// pack sizes the frame from the components' preferred sizes; show makes it visible before
		// refreshListing fills the lists.
		pack();

		show();
		refreshListing();
	}

	/**
	 *  Refresh the directory listings and filename listing according to our
	 *  current state.
	 */
	private void refreshListing() {
		// Ask for security permission in case we need to access client
		// filesystem.
		PrivilegeManager.enablePrivilege("UniversalFileAccess");

		// Get Java File reference for our current location.  First chop
		// trailing file separator if it exists (but not from a root).
		String searchDir = currentPath;
		// Strips one trailing separator except from roots: "/home/" becomes "/home", while "/" and
		// "C:\" are left alone because trimming them would no longer name the root.
		if (	(searchDir.endsWith("/") || searchDir.endsWith("\\"))
			&& !searchDir.endsWith(":\\") && !searchDir.equals("/") )
		  searchDir = searchDir.substring(0, searchDir.length() - 1);
		File currentDir = new File(searchDir);

		// Empty both listings.
		dirList.clear();
		fileList.clear();

		// Get list of subdirectories to display.
		String[] subdirs;
		// A path that does not exist leaves both lists empty, since they were cleared above and
		// nothing more is added.
		if (currentDir.exists()) {
			// Get sorted list of directories and put in List item.
			subdirs = currentDir.list(new DirectoryFilter());
			QuickSorter.sort(subdirs, true);

			//  Always put parent directory entry first (if it's not a
			// root dir)
			if (currentDir.getParent() != null)
				dirList.addItem("..");
			// Sorted subdirectory names follow the ".." entry, which is added only when the
			// directory has a parent, so a root lists just its subdirectories.
			if (subdirs != null) {
				int numItems = subdirs.length;
				for (int dirIndex = 0; dirIndex < numItems; dirIndex++)
					dirList.addItem(subdirs[dirIndex]);

			}
			// Filter files by comma-separated wildcards.
			Vector filterArray = new Vector();
			// Splits initialFilter from the right: "*.gif, *.jpg,*.png" yields "*.png", then
			// "*.jpg", then "*.gif"; the loop ends after the leftmost piece, once no comma
			// remains.
			String filterText = initialFilter.trim();
			int delimIndex = 0;
			while (delimIndex != -1) {
				delimIndex = filterText.lastIndexOf(",");
				if (delimIndex == -1) {
					filterArray.addElement(filterText);
				} else {
					String thisFilter =
					  filterText.substring(delimIndex + 1).trim();
					filterArray.addElement(thisFilter);
					filterText = filterText.substring(0, delimIndex).trim();
				}
			}
			Enumeration elements = filterArray.elements();
			int numItems = 0;
			String[] theseFiles;
			String[] allFiles;

			// Names are gathered pattern by pattern, and a name matched by two patterns is added
			// only once; numItems counts the distinct names so allFiles can be sized.
			Vector matchedFiles = new Vector();
			String thisFilter;
			String[] oneFilterFiles;

			// Request file list for each individual filter pattern.
			while (elements.hasMoreElements()) {
				thisFilter = (String)elements.nextElement();
				oneFilterFiles =
				  currentDir.list(new WildcardFilter(thisFilter, true));
				if (oneFilterFiles != null) {
					for (int patternIndex = 0;
					  patternIndex < oneFilterFiles.length; patternIndex++) {
						if (!matchedFiles.contains(oneFilterFiles[patternIndex])) {
							matchedFiles.addElement(oneFilterFiles[patternIndex]);
							numItems++;
						}
					}
				}
			}
			// The vector is copied into an array so QuickSorter can sort the names.
			allFiles = new String[numItems];
			for (int fileIndex = 0; fileIndex < numItems; fileIndex++)
				allFiles[fileIndex] = (String)matchedFiles.elementAt(fileIndex);

			// Get sorted list of files  and put in List item.
			QuickSorter.sort(allFiles, true);
			theseFiles = allFiles;
			// The second pass keeps only sorted names that also match filterPattern, so a file is
			// listed only if it passes one preset pattern and the filter field's pattern.
			FilenameFilter filterMe =
			  new WildcardFilter(filterPattern, true);

			// Fill in the file list.
			if (theseFiles != null) {
				int fileIndex;
				int numItems2;

				numItems2 = theseFiles.length;
				for (fileIndex = 0; fileIndex < numItems2; fileIndex++)
					if (filterMe.accept(currentDir, theseFiles[fileIndex]))
						fileList.addItem(theseFiles[fileIndex]);
			}
		}
	}

	/**
	 *  Has the user finished interacting with this dialog?
	 */
	public boolean isFinished() {
		// True after either the OK button, the Cancel button or closing the window.
		return finished;
	}

	/**
	 *  Get the list of files selected.  This will return null if none were
	 *  selected at finish time.
	 */
	public String[] getSelectedFiles() {
		// Paths are in the file list's selection order; null after cancel.
		return selectedFiles;
	}

	/**
	 *  Get the list of directories selected.  This will return null if none
	 *  were selected at finish time OR if the third selection mode is
	 *  chosen.
	 */
	public String[] getSelectedDirs() {
		// Index 2 is the third mode option; in that mode directories are reported only through
		// getSelectedDirsForMode.
		if (modeChoice.getSelectedIndex() == 2)
			return null;
		return selectedDirs;
	}

	/**
	 *  Get the list of directories selected.  This will return null if none
	 *  were selected at finish time or if a mode other than the third one
	 *  is chosen.
	 */
	public String[] getSelectedDirsForMode() {
		// The complement of getSelectedDirs: directories are returned here only in the third mode.
		if (modeChoice.getSelectedIndex() != 2)
			return null;
		return selectedDirs;
	}

	/**
	 *  Get the string current in the path text field.
	 */
	public String getPathText() {
		// Returns the field's text, which can differ from currentPath when the user has typed
		// without applying it.
		return pathField.getText();
	}

	/**
	 *  Get the currently selected filter value.
	 */
	public String getSelectedFilter() {
		// Maps the displayed preset back to its value through the parallel filterValues vector.
		return
		  (String)filterValues.elementAt(filterChoice.getSelectedIndex());
	}


	/**
	 *  Handle keys, buttons, etc.
	 */
	public boolean handleEvent(Event evt) {
		// Enter in the path field and the path button both apply the path, Enter in the filter
		// field and the refresh button both apply the filter, and an action on the directory list
		// opens the selected entry.
		if (evt.id == Event.ACTION_EVENT) {
			if (evt.target.equals(cancelButton))
				cancelSelection();
			else if (evt.target.equals(okButton))
				confirmSelection();
			else if (evt.target.equals(pathField))
				applyPathField();
			else if (evt.target.equals(filterField))
				applyFilterField();
			else if (evt.target.equals(filterButton))
				applyFilterField();
			else if (evt.target.equals(dirList))
				openEntry((String)evt.arg);
			else if (evt.target.equals(pathButton))
				applyPathField();
			else if (evt.target.equals(filterChoice))
				applyFilterChoice();
			else if (evt.target.equals(modeChoice)) {
				// Mode 0 forces single selection in the directory list; the other modes allow
				// several directories to be chosen.
				if (modeChoice.getSelectedIndex() == 0)
					dirList.setMultipleSelections(false);
				else
					dirList.setMultipleSelections(true);
			}
		}
		else if (evt.id == Event.WINDOW_DESTROY)
			cancelSelection();

		// Every event, handled or not, is also passed on to Frame, and its return value is the
		// result.
		return super.handleEvent(evt);
	}

	/**
	 *  Take action on a new path field entry.
	 */
	private void applyPathField() {
		// Only a changed path causes a refresh; re-entering the same text leaves the lists as they
		// are.
		if (!pathField.getText().equals(currentPath)) {
			if (pathField.getText()== null)
				pathField.setText(currentPath);
			else {
				// The path is taken as typed; if it does not exist, refreshListing leaves both
				// lists empty.
				currentPath = pathField.getText();
				refreshListing();
			}
		}
	}

	/**
	 *  User has selected the Done button, so apply the selection and return.
	 */
	private void confirmSelection() {
		//  Assemble pathname and selected item into a string reference in
		// the right order.
		String[] selectedNames = fileList.getSelectedItems();
		if (selectedNames != null) {
			selectedFiles = new String[selectedNames.length];
			// One trailing separator is dropped before joining, so currentPath "/home/" and file
			// "a.txt" give "/home/a.txt".
			String fileText = currentPath;
			if (fileText.endsWith("/") || fileText.endsWith("\\"))
				fileText = fileText.substring(0, fileText.length() - 1);
			int lastIndex = selectedNames.length - 1;
			// The backward loop writes each name to its own index, so selectedFiles[i] corresponds
			// to selectedNames[i].
			for (int i = lastIndex; i >= 0; i--) {
				selectedFiles[i] = fileText + fileSeparator
				  + selectedNames[i];
			}
		} else
			selectedFiles = null;
		// Directory selections count only in modes past the first; a selected ".." is joined like
		// any other name.
		if (modeChoice.getSelectedIndex() > 0) {
			selectedNames = dirList.getSelectedItems();
			if (selectedNames != null) {
				selectedDirs = new String[selectedNames.length];
				String dirText = currentPath;
				if (dirText.endsWith("/") || dirText.endsWith("\\"))
					dirText = dirText.substring(0, dirText.length() - 1);
				int lastIndex = selectedNames.length - 1;
				for (int i = lastIndex; i >= 0; i--) {
					selectedDirs[i] = dirText + fileSeparator
					  + selectedNames[i];
				}
			} else
				selectedDirs = null;
		} else
			selectedDirs = null;
		// finished and the selection are set before the owner is notified, so the owner's callback
		// can read them through the getters.
		finished = true;
		if (ownerDialog == null)
			parentFrame.applySelection();
		else
			ownerDialog.completeSelection();
		dispose();
	}

	/**
	 *  User has selected the Cancel button or closed the window.
	 */
	private void cancelSelection() {
		// Here the frame is disposed before the owner is told, the reverse of confirmSelection;
		// getSelectedFiles then returns null.
		finished = true;
		selectedFiles = null;
		dispose();
		if (ownerDialog == null)
			parentFrame.applySelection();
		else
			ownerDialog.completeSelection();
	}

	/**
	 *  Apply a new text value to the filter wildcard field, and refresh the
	 *  file listing.
	 */
	private void applyFilterField() {
		// Both branches refresh, so applying unchanged text still reloads the directory and picks
		// up filesystem changes.
		if (filterField.getText().equals(filterPattern)) {
			refreshListing();
		} else {
			filterPattern = filterField.getText();
			refreshListing();
		}
	}

	/**
	 *  Apply a new filter selection from the filter choice, and refresh
	 *  appropriately.
	 */
	private void applyFilterChoice() {
		// The chosen preset's value replaces initialFilter, which refreshListing splits on commas
		// for its first pass.
		String choiceValue = (String) filterValues.elementAt(
		  filterChoice.getSelectedIndex());
		if (choiceValue.equals(initialFilter))
			refreshListing();
		else {
			initialFilter = choiceValue;
			refreshListing();
		}
	}

	/**
	 *  Double click on a dir entry opens that dir.
	 */
	private void openEntry(String selection) {
		// Any name other than ".." is appended after trimming one separator, e.g. currentPath
		// "C:\" and "docs" give "C:\docs" on Windows.
		String newDir = selection;
		String theDir = currentPath;

		if (theDir.endsWith("/") || theDir.endsWith("\\"))
			theDir = theDir.substring(0, theDir.length() - 1);

		if (newDir.equals(".."))
			moveToParent(theDir);
		else
			currentPath = theDir + fileSeparator + newDir;
		// Keeping the path field equal to currentPath means a later Enter in that field sees no
		// change and does not refresh again.
		pathField.setText(currentPath);
		refreshListing();
	}

	/**
	 *  Handle request for moving up a level in the hierarchy.
	 */
	private void moveToParent(String currentDirString) {
		// The file-access privilege is requested before File is used, as in refreshListing.
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		File currentDir = new File(currentDirString);
		// Because ".." is listed only for a directory with a parent, this is reached with a path
		// whose parent exists; "/home/user" becomes "/home".
		currentPath = currentDir.getParent();
	}
}
