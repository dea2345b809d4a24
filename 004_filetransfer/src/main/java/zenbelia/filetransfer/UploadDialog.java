/*
 * Shows an AWT window that lists the files queued for upload and lets the user add paths by typing
 * them or through a chooser, remove them, and start or cancel the upload. Every add and remove
 * goes to the UploadClient, and the visible list is rebuilt from that client's files table (cast
 * to SelectableUploadClient), not from this window's own pendingFiles. Batch operations clear
 * refreshEnabled, make all their changes, then set it again and refresh once, so the list is
 * redrawn a single time. Files picked in the custom chooser reach the client only when
 * applyChooserResults runs after that chooser reports it is done. The native FileDialog path adds
 * its file as soon as its blocking show() returns.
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
import java.awt.TextField;
import java.util.Enumeration;
import java.util.Hashtable;

import zenbelia.util.StringSorter;

public class UploadDialog extends Frame
{
	/**
	 * buildLayout packs and shows the frame before the starting files are added, so the window is
	 * already visible when they appear. While startFiles is walked, refresh stays off and each
	 * name goes only into pendingFiles through addFile; a single refresh follows. startFiles must
	 * not be null, since its length is read directly.
	 */
	public
	UploadDialog(
		UploadClient uc,
		String[] startFiles,
		boolean addEnabled,
		boolean removeEnabled,
		boolean textFieldsEnabled,
		boolean HideUpload,
		boolean HideCancel,
		boolean HideBrowse,
		boolean HideSelect,
		boolean HideRemoveAll,
		boolean HideRemove,
		Color bc,
		Color bfc,
		Color lc,
		Color lfc,
		Color backColor,
		Color labelForeground,
		Color textFieldBackColor,
		Color textFieldForeColor,
		Color boxForeColor,
		String windowTitle,
		String uploadButtonText,
		String cancelButtonText,
		String browseButtonText,
		String removeButtonText,
		String removeAllButtonText,
		String selectButtonText,
		String filePathText,
		String recurseText
	)
	{
		super(windowTitle);
		client = uc;
		this.addEnabled = addEnabled;
		this.removeEnabled = removeEnabled;
		inputVisible = textFieldsEnabled;
		buttonBackground = bc;
		buttonForeground = bfc;
		listForeground = lfc;
		listBackground = lc;
		background = backColor;
		pathLabelText = browseButtonText;
		cancelText = cancelButtonText;
		removeAllText = removeAllButtonText;
		removeText = removeButtonText;
		selectText = selectButtonText;
		uploadText = uploadButtonText;

		hideUpload = HideUpload;
		hideCancel = HideCancel;
		hideBrowse = HideBrowse;
		hideSelectAll = HideSelect;
		hideDeselectAll = HideRemoveAll;
		hideDeselect = HideRemove;

		foreground = labelForeground;
		this.textFieldBackColor = textFieldBackColor;
		this.textFieldForeColor = textFieldForeColor;
		checkboxForeground = boxForeColor;
		this.pathTitle = filePathText;
		this.recurseText = recurseText;
		// The resource set supplies the icon and the button and list images, so it must exist
		// before setIconImage and buildLayout.
		resources = new DialogResourceSet(client);
		setIconImage(resources.getIconImage());
		buildLayout();
		// adding is always allowed for the initial files; the list is refreshed once afterwards
		this.addEnabled = true;
		refreshEnabled = false;
		for (int x = 0; x < startFiles.length; x++)
			addFile(startFiles[x]);
		refreshEnabled = true;
		refreshFileList();
		this.addEnabled = addEnabled;
	}

	protected
	UploadClient
	getClient()
	{
		return client;
	}

	public synchronized
	void
	addFile(String filename)
	{
		if (addEnabled)
		{
			if (filename != null)
			{
				// pendingFiles works as a set of names: the empty-string value carries nothing,
				// and adding a name twice keeps one entry. The redraw happens at once unless a
				// caller has turned refreshEnabled off.
				pendingFiles.put(filename, "");
				refreshFileList();
			}
		}
	}

	public synchronized
	void
	removeFile(String filename)
	{
		if (removeEnabled)
		{
			if (filename != null)
			{
				// Removing a name that is not present changes nothing but still triggers a redraw.
				pendingFiles.remove(filename);
				refreshFileList();
			}
		}
	}

	public
	boolean
	isConfirmed()
	{
		return confirmed;
	}

	public
	boolean
	isCancelled()
	{
		return cancelled;
	}

	public
	void
	setLocation(
		int x,
		int y
	)
	{
		// Any Throwable from the AWT call is swallowed, so a failed move leaves the window where
		// it was without telling the caller.
		try
		{
			super.setLocation(x, y);
		}
		catch (Throwable t)
		{
		}
	}

	public
	void
	applyChooserResults()
	{
		// Each branch reads only the chooser kind the client is set to use; a chooser of the other
		// kind is left untouched.
		if (!client.getUseNativeFileSelection())
		{
			// A missing or unfinished chooser adds nothing. A finished one is read and then
			// dropped, so the next browse builds a fresh one using the remembered directory and
			// filter.
			if ((chooser != null) && chooser.isDone())
			{
				refreshEnabled = false;
				String[] newFiles = chooser.getSelectedFiles();
				if (newFiles != null)
				{
					for (int x = 0; x < newFiles.length; x++)
						client.addFile(newFiles[x]);
				}
				String[] dirs = chooser.getRecursiveDirectories();
				if (dirs != null)
				{
					for (int x = 0; x < dirs.length; x++)
					{
						// Names ending in "." cover both "." and "..", so current and parent
						// directory links are never added.
						if (!dirs[x].endsWith(".") && !dirs[x].endsWith(".."))
							client.addDirectoryRecursive(dirs[x]);
					}
				}
				dirs = chooser.getSelectedDirectories();
				if (dirs != null)
				{
					for (int x = 0; x < dirs.length; x++)
					{
						if (!dirs[x].endsWith(".") && !dirs[x].endsWith(".."))
							client.addDirectory(dirs[x]);
					}
				}
				refreshEnabled = true;
				refreshFileList();
				// The filter is remembered only when files were picked, while the directory is
				// remembered when anything at all was picked.
				if (chooser.getSelectedFiles() != null)
					lastFilter = chooser.getCurrentFilter();
				if ((chooser.getSelectedDirectories() != null) || (chooser.getRecursiveDirectories() != null) || (chooser.getSelectedFiles() != null))
					lastDirectory = chooser.getCurrentDirectory();
				chooser = null;
			}
		}

		else
		{
			if (nativeDialog != null)
			{
				refreshEnabled = false;
				String filename = nativeDialog.getFile();
				// Both parts must be non-null, because the native dialog reports a cancel with a
				// null file.
				if (filename != null && nativeDialog.getDirectory() != null) client.addFile(nativeDialog.getDirectory() + filename);
				refreshEnabled = true;
				refreshFileList();
				nativeDialog = null;
			}
		}
	}

	public
	boolean
	handleEvent(Event evt)
	{
		// Only action and window-destroy events are handled here; every event, handled or not,
		// still goes to the Frame's handleEvent, whose result is returned.
		if (evt.id == Event.ACTION_EVENT)
		{
			if (evt.target.equals(selectAllButton))
				toggleSelectAll();
			else if (evt.target.equals(removeSelectedButton))
				removeSelectedFiles();
			else if (evt.target.equals(removeAllButton))
				removeAllFiles();
			else if (evt.target.equals(pathField))
			{
				if (pathField.getText().length() > 0)
				{
					// Pressing Enter marks the text as submitted, so a path that can't be added
					// stays in the field instead of opening the chooser.
					textSubmitted = true;
					addFromTextField();
				}
			}
			else if (evt.target.equals(browseButton))
			{
				// The browse button clears the flag, so addFromTextField opens the chooser when
				// the field is empty or its path can't be added.
				textSubmitted = false;
				addFromTextField();
			}
			else if (evt.target.equals(uploadButton))
			{
				// Text still in the field is tried first, so a typed path that was never entered
				// is queued before the upload starts.
				if (pathField.getText().length() > 0)
				{
					textSubmitted = true;
					addFromTextField();
				}
				startUploadAction();
			}
			else if (evt.target.equals(cancelButton))
				handleClose();
		}
		else if (evt.id == Event.WINDOW_DESTROY)
			handleClose();
		return super.handleEvent(evt);
	}

	private
	void
	buildLayout()
	{
		setBackground(background);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		Insets inset5 = new Insets(5, 5, 5, 5);
		Insets inset0 = new Insets(0, 0, 0, 0);
		setLayout(layout);
		c.insets = inset5;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;

		// Every widget is created whatever the flags say and is only added to the frame when
		// allowed, so fields read in handleEvent, such as pathField, are never null even when
		// hidden.
		fileList = new FileListBox(15, resources.getFileImage(), resources.getDirectoryImage(), resources.getRelativeImage());
		fileList.setBackground(listBackground);
		fileList.setForeground(listForeground);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridheight = 1;
		c.gridwidth = 5;
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.BOTH;
		layout.setConstraints(fileList, c);
		add(fileList);
		c.weightx = 0.0;
		c.weighty = 0.0;

		c.gridy = 3;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		selectAllButton = new ActionButton(resources.getSelectAllImage(), selectText);
		selectAllButton.setBackground(buttonBackground);
		selectAllButton.setForeground(buttonForeground);
		c.gridx = 1;
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0, 5, 5, 0);
		layout.setConstraints(selectAllButton, c);
		if (removeEnabled && !hideSelectAll)
			add(selectAllButton);

		c.gridwidth = 1;
		removeSelectedButton = new ActionButton(resources.getRemoveImage(), removeText);
		removeSelectedButton.setBackground(buttonBackground);
		removeSelectedButton.setForeground(buttonForeground);
		c.gridx = 4;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 5, 0);
		layout.setConstraints(removeSelectedButton, c);
		if (removeEnabled && !hideDeselect)
			add(removeSelectedButton);
		removeAllButton = new ActionButton(resources.getRemoveAllImage(), removeAllText);
		removeAllButton.setBackground(buttonBackground);
		removeAllButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 5, 5);
		layout.setConstraints(removeAllButton, c);
		if (removeEnabled && !hideDeselectAll)
			add(removeAllButton);

		c.insets = inset5;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.0;
		c.gridy = 4;
		c.gridheight = 1;

		pathLabel = new Label(pathTitle + ":", Label.LEFT);
		pathLabel.setForeground(foreground);
		c.gridx = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 5, 0, 0);
		layout.setConstraints(pathLabel, c);
		if (addEnabled && inputVisible)
			add(pathLabel);

		pathField = new TextField(30);
		pathField.setBackground(textFieldBackColor);
		pathField.setForeground(textFieldForeColor);
		c.gridx = 2;
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.insets = inset0;
		c.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(pathField, c);
		if (addEnabled && inputVisible)
			add(pathField);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		browseButton = new ActionButton(pathLabelText);
		browseButton.setBackground(buttonBackground);
		browseButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.gridwidth = 1;
		// The browse button spans rows 4 and 5, beside both the path field and the recursive
		// checkbox.
		c.gridheight = 2;
		c.insets = new Insets(0, 0, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		layout.setConstraints(browseButton, c);
		if (addEnabled && !hideBrowse)
			add(browseButton);

		c.gridy = 5;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 5);
		recursiveCheckbox = new Checkbox(recurseText);
		recursiveCheckbox.setForeground(checkboxForeground);
		c.gridx = 2;
		c.gridwidth = 3;
		layout.setConstraints(recursiveCheckbox, c);
		if (addEnabled && inputVisible)
			add(recursiveCheckbox);

		uploadButton = new ActionButton(resources.getUploadImage(), uploadText);
		uploadButton.setBackground(buttonBackground);
		uploadButton.setForeground(buttonForeground);
		uploadButton.emphasize();
		c.gridx = 4;
		c.gridy = 6;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 5, 5, 5);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		layout.setConstraints(uploadButton, c);
		if (!hideUpload)
			add(uploadButton);
		cancelButton = new ActionButton(resources.getCancelImage(), cancelText);
		cancelButton.setBackground(buttonBackground);
		cancelButton.setForeground(buttonForeground);
		cancelButton.emphasize();
		c.gridx = 5;
		c.gridy = 6;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(cancelButton, c);
		if (!hideCancel)
			add(cancelButton);

		pack();
		show();
	}

	private
	void
	refreshFileList()
	{
		if (refreshEnabled)
		{
			fileList.clearEntries();
			String[] fileStrings = new String[pendingFiles.size()];
			int i = 0;
			// Keys and elements are read side by side, which pairs each path with its kind because
			// both enumerations of one Hashtable visit its entries in the same order.
			Enumeration e = ((SelectableUploadClient)client).files.keys();
			Enumeration e2 = ((SelectableUploadClient)client).files.elements();
			// tag each entry with its kind so that sorting groups them
			while (e.hasMoreElements())
			{
				String tmpDir = (String)e2.nextElement();
				// Example: the path C:\a.txt with value "\\dir" becomes "dC:\a.txt". Any value
				// other than the two markers yields an "r" entry.
				if (tmpDir.equals("\\file"))
					fileStrings[i] = "f" + (String)e.nextElement();
				else
					if (tmpDir.equals("\\dir"))
						fileStrings[i] = "d" + (String)e.nextElement();
					else
						fileStrings[i] = "r" + (String)e.nextElement();
				i++;
			}

			StringSorter.sort(fileStrings, true);

			// The one-letter prefix picks the entry kind and is cut off with substring(1), so
			// "dC:\a.txt" is shown as C:\a.txt with the directory image.
			for (int x = 0; x < fileStrings.length; x++)
				if (fileStrings[x].startsWith("f"))
					fileList.addFileEntry(fileStrings[x].substring(1));
				else
					if (fileStrings[x].startsWith("d"))
						fileList.addDirectoryEntry(fileStrings[x].substring(1));
					else
						fileList.addRelativeEntry(fileStrings[x].substring(1));
		}
	}

	private
	void
	openFileChooser()
	{
		if (addEnabled)
		{
			if (!client.getUseNativeFileSelection())
			{
				String path = null;
				String filter = null;
				// The client's default directory wins; the last visited directory is used only
				// when the client has none.
				if (client.getDefaultDirectory() == null)
				{
					if (lastDirectory != null) path = lastDirectory;
				}
				else path = client.getDefaultDirectory();
				// A catch-all client filter, "*.*" or "*", gives way to the filter last used in
				// the chooser; any narrower client filter is kept.
				if ((client.getFileFilter().equals("*.*") || client.getFileFilter().equals("*")) && (lastFilter != null)) filter = lastFilter;
				else filter = client.getFileFilter();
				// The path and filter reach the chooser only when it is built; an existing chooser
				// is shown again as it was.
				if (chooser == null)
					chooser = new FileSelectionDialog(
						this,
						path,
						filter,
						buttonBackground,
						buttonForeground,
						listBackground,
						listForeground,
						background
					);
				else chooser.show();
			}
			else
			{
				if (nativeDialog == null)
				{
					Frame f = this;
					nativeDialog = new FileDialog(f, "File Selection for Upload");
					if (client.getDefaultDirectory() == null)
					{
						if (lastDirectory != null) nativeDialog.setDirectory(lastDirectory);
					}
					else nativeDialog.setDirectory(client.getDefaultDirectory());
					// show blocks until the user closes the modal file dialog, so the chosen file
					// is added to the client right here.
					nativeDialog.show();
					String tmpFile = nativeDialog.getFile();
					String tmpDir = nativeDialog.getDirectory();
					String tmpFileName = tmpDir + tmpFile;
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null)
					{
						lastDirectory = nativeDialog.getDirectory();
						client.addFile(tmpFileName);
					}
					refreshEnabled = true;
					refreshFileList();
					nativeDialog.setVisible(false);
					return;
				}
				else
				{
					if (client.getDefaultDirectory() == null)
					{
						if (lastDirectory != null) nativeDialog.setDirectory(lastDirectory);
					}
					else nativeDialog.setDirectory(client.getDefaultDirectory());
					// The existing dialog is reused, pointed again at the default or last
					// directory before it is shown.
					nativeDialog.show();
					String tmpFile = nativeDialog.getFile();
					String tmpDir = nativeDialog.getDirectory();
					String tmpFileName = tmpDir + tmpFile;
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null)
					{
						lastDirectory = nativeDialog.getDirectory();
						client.addFile(tmpFileName);
					}
					refreshEnabled = true;
					refreshFileList();
					nativeDialog.setVisible(false);
					return;
				}
			}
		}
	}

	private
	void
	addFromTextField()
	{
		if (addEnabled)
		{
			String filePath = pathField.getText();
			if (filePath.length() > 0)
			{
				// The path is tried as a file first, then as a directory, recursively when the
				// checkbox is ticked. The field is cleared only on a successful add.
				if (client.addFile(filePath))
				{
					pathField.setText(null);
					return;
				}
				else
					if (recursiveCheckbox.getState())
					{
						if (client.addDirectoryRecursive(filePath))
						{
							pathField.setText(null);
							return;
						}
					}
					else
					{
						if (client.addDirectory(filePath))
						{
							pathField.setText(null);
							return;
						}
					}
				// a path typed into the field does not open the chooser when it can't be added
				if (textSubmitted)
					return;
			}
			// Reached with an empty field, or after a failed add that came from the browse button.
			openFileChooser();
		}
	}

	private
	void
	removeSelectedFiles()
	{
		if (removeEnabled)
		{
			refreshEnabled = false;
			// Selected entries are removed through the client, and the list is redrawn once after
			// all of them.
			String[] files = fileList.getSelectedEntries();
			for (int x = 0; x < files.length; x++)
				client.removeFile(files[x]);
			refreshEnabled = true;
			refreshFileList();
		}
	}

	private
	synchronized
	void
	removeAllFiles()
	{
		if (removeEnabled)
		{
			refreshEnabled = false;
			String files;
			// Each name recorded in pendingFiles is removed through the client rather than through
			// removeFile, with one redraw at the end.
			Enumeration e = pendingFiles.keys();
			while (e.hasMoreElements())
			{
				files = (String)e.nextElement();
				client.removeFile(files);
			}

			refreshEnabled = true;
			refreshFileList();
		}
	}

	private
	void
	startUploadAction()
	{
		if (client.getUseNativeFileSelection())
		{
			// With native selection, any file dialog still held is disposed before the window
			// closes and the upload starts.
			if (nativeDialog != null)
				nativeDialog.dispose();
			confirmed = true;
			dispose();
			client.startUpload();
		}
		else
		{
			// A pending custom chooser holds back the upload: it is brought forward, and the
			// upload starts only once no chooser is pending.
			if (chooser == null)
			{
				confirmed = true;
				dispose();
				client.startUpload();
			}
			else chooser.show();
		}
	}

	private
	void
	handleClose()
	{
		if (client.getUseNativeFileSelection())
		{
			if (nativeDialog == null)
			{
				// Closing sets confirmed as well as cancelled, so a caller waiting on isConfirmed
				// also sees a close, and isCancelled tells the two apart.
				cancelled = true;
				confirmed = true;
				dispose();
			}
			else
			{
				// A visible native dialog is brought forward instead of closing the window. A
				// hidden one is disposed and the window closes.
				if (nativeDialog.isVisible())
					nativeDialog.show();
				else
				{
					nativeDialog.dispose();
					cancelled = true;
					confirmed = true;
					dispose();
				}
			}
		}
		else
		{
			if (chooser == null)
			{
				cancelled = true;
				confirmed = true;
				dispose();
			}
			else chooser.show();
		}
	}

	private
	void
	toggleSelectAll()
	{
		// Each entry's selection is inverted, not set. With three entries and only entry 0
		// selected, entries 1 and 2 end up selected.
		for (int i = fileList.getEntryCount() - 1; i >= 0; i--)
		{
			if (fileList.isEntrySelected(i))
				fileList.deselectEntry(i);
			else
				fileList.selectEntry(i);
		}
	}

	private UploadClient client;
	private boolean addEnabled = true;
	private boolean removeEnabled = true;
	private boolean inputVisible = true;
	private boolean hideUpload = false;
	private boolean hideCancel = false;
	private boolean hideBrowse = false;
	private boolean hideSelectAll = false;
	private boolean hideDeselectAll = false;
	private boolean hideDeselect = false;
	private TextField pathField;
	private Checkbox recursiveCheckbox;
	private FileListBox fileList;
	private DialogResourceSet resources;
	private ActionButton uploadButton;
	private ActionButton cancelButton;
	private ActionButton browseButton;
	private ActionButton selectAllButton;
	private ActionButton removeAllButton;
	private ActionButton removeSelectedButton;
	private Label pathLabel;
	/**
	 * True when the path came from Enter or the upload button, false for the browse button.
	 * addFromTextField reads it to decide whether to fall back to the chooser.
	 */
	private boolean textSubmitted;
	private Hashtable pendingFiles = new Hashtable();
	private boolean confirmed = false;
	private boolean cancelled = false;
	/**
	 * While false, refreshFileList does nothing, which lets batch changes redraw once.
	 */
	private boolean refreshEnabled = true;
	/**
	 * Kept across chooser sessions and reused by openFileChooser when the client gives no default
	 * directory or only a catch-all filter.
	 */
	String lastDirectory;
	String lastFilter;
	/**
	 * Non-null while a custom chooser is pending; startUploadAction and handleClose then show it
	 * instead of finishing.
	 */
	private FileSelectionDialog chooser;
	private FileDialog nativeDialog;
	private Color buttonBackground;
	private Color buttonForeground;
	private Color listBackground;
	private Color listForeground;
	private Color background;
	private String pathLabelText;
	private String cancelText;
	private String uploadText;
	private String removeText;
	private String removeAllText;
	private String selectText;
	private Color foreground;
	private Color textFieldBackColor;
	private Color textFieldForeColor;
	private Color checkboxForeground;
	private String pathTitle;
	private String recurseText;
}
