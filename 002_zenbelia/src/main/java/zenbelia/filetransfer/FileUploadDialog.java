/*
 * Shows an AWT window in which the user builds a list of files and directories to send through an
 * UploadClient, then starts or cancels the upload. Paths come in from the constructor's initial
 * list, the text field, a FileSelectionDialog, or a native FileDialog, chosen by the client's
 * getUseNativeFileSelection(). Each batch of changes ends with refreshList, which rebuilds the
 * visible FileListPanel from the client's pendingEntries. The refreshEnabled flag is turned off
 * around batches so the list is rebuilt once at the end and not once per path. uploadStarted and
 * cancelled record how the window closed, so a caller polling isUploading and isCancelled can tell
 * an upload from a cancel.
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

import zenbelia.util.SortUtil;

public class FileUploadDialog extends Frame
{
	/**
	 * Directory and filter from the last confirmed selection; browseFiles reuses them when the
	 * client gives no initial directory or only a match-all filter.
	 */
	String lastDirectory=null;
	String lastFilter=null;
	private UploadClient uploadClient;
	private boolean addEnabled = true;
	private boolean removeEnabled = true;
	private boolean showInputRow = true;
	private boolean hideUploadButton=false;
	private boolean hideCancelButton=false;
	private boolean hideBrowseButton=false;
	private boolean hideToggleButton=false;
	private boolean hideRemoveAllButton=false;
	private boolean hideRemoveSelectedButton=false;
	private TextField textField;
	private Checkbox checkbox;
	private FileListPanel fileList;
	private IconSet imageSet;
	private ImageButton uploadButton, cancelButton, browseButton,
		toggleButton, removeAllButton, removeSelectedButton;
	private Label fileLabel;
	/**
	 * True when the path came from Enter in the text field or from the upload button. In that case
	 * a path that can't be added is dropped instead of opening the file browser.
	 */
	private boolean submitFromField;
	private Hashtable pendingFiles = new Hashtable();
	private boolean uploadStarted=false;
	private boolean cancelled = false;
	/**
	 * While false, refreshList does nothing. This lets batch adds and removes skip rebuilding the
	 * list after every path.
	 */
	private boolean refreshEnabled = true;
	/**
	 * At most one selection dialog of each kind exists at a time. While one is non-null, the
	 * upload and cancel buttons reopen it instead of acting.
	 */
	private FileSelectionDialog fileDialog = null;
	private FileDialog nativeDialog = null;

	private Color buttonBackground;
	private Color buttonForeground;
	private Color listBackground;
	private Color listForeground;
	private Color panelBackground;
	private String labelText;
	private String cancelText;
	private String uploadText;
	private String removeSelectedText;
	private String removeAllText;
	private String toggleText;
	private Color labelForeground;
	private Color textFieldBackground;
	private Color textFieldForeground;
	private Color checkboxForeground;
	private String extraText;
	private String checkboxText;

	/**
	 * Does nothing when removal is disabled or the key is null; otherwise the list is rebuilt
	 * unless a batch has turned refresh off.
	 */
	public synchronized void removePending(String key)
	{
		if (removeEnabled && key!=null)
		{
			pendingFiles.remove(key);
			refreshList();
		}
	}

	public void setLocation(int x,int y)
	{
		// Failures while moving the window are ignored
		try
		{
			super.setLocation(x,y);
		}
		catch (Throwable t)
		{
		}	
	}

	/**
	 * Removes every key held in pendingFiles through the client, with refresh off, then rebuilds
	 * the list once.
	 */
	private synchronized void removeAllFiles()
	{
		if (removeEnabled)
		{
			refreshEnabled = false;
			Enumeration e = pendingFiles.keys();
			while (e.hasMoreElements())
			{
				uploadClient.removeFile((String)e.nextElement());
			}
			refreshEnabled = true;
			refreshList();
		}
	}

	/**
	 * Rebuilds the panel from the client's pendingEntries, whose values give each path's type.
	 * Every path gets a one-letter prefix ("f" for "\\file", "d" for "\\dir", "r" for anything
	 * else) so its type stays with it through the sort. The prefix is then stripped with
	 * substring(1). For example, a key "C:\a.txt" with value "\\file" becomes "fC:\a.txt" and is
	 * added back as a file "C:\a.txt".
	 */
	private void refreshList()
	{
		if (refreshEnabled)
		{
			fileList.clear();
			String[] filesToAdd = new String[uploadClient.pendingEntries.size()];

			int i=0;
			Enumeration e = uploadClient.pendingEntries.keys();
			Enumeration f = uploadClient.pendingEntries.elements(); 
			while (e.hasMoreElements())
			{
				String type = (String)f.nextElement();
				if (type.equals("\\file"))
					filesToAdd[i] = "f"+(String)e.nextElement();
				else if (type.equals("\\dir"))
					filesToAdd[i] = "d"+(String)e.nextElement();
				else
					filesToAdd[i] = "r"+(String)e.nextElement();
				i++;
			}
			SortUtil.sort(filesToAdd,true);				
			for (int j=0; j<filesToAdd.length; j++)
			{
				if (filesToAdd[j].startsWith("f"))
					fileList.addFile(filesToAdd[j].substring(1));
				else if (filesToAdd[j].startsWith("d"))
					fileList.addDirectory(filesToAdd[j].substring(1));
				else
					fileList.addRecursiveDirectory(filesToAdd[j].substring(1));
			}
		}
	}

	/**
	 * Starts the upload only when no custom selection dialog is still pending. Otherwise that
	 * dialog is shown again, and applyDialogSelection must confirm it and null it first. The
	 * native path disposes any native dialog and starts at once.
	 */
	private void startUpload()
	{
		if (!uploadClient.getUseNativeFileSelection())
		{
			if (fileDialog==null)
			{
				uploadStarted = true;
				dispose();
				uploadClient.startUpload();
			}
			else
				fileDialog.show();
		}
		else
		{
			if (nativeDialog != null)
				nativeDialog.getOwner().dispose();
			uploadStarted = true;
			dispose();
			uploadClient.startUpload();
		}
	}

	/**
	 * Opens a chooser to add paths. An initial directory from the client takes precedence over
	 * lastDirectory. lastFilter replaces the client's filter only when that filter is "*.*" or
	 * "*".
	 */
	private void browseFiles()
	{
		if (addEnabled)
		{
			if (!uploadClient.getUseNativeFileSelection())
			{
				String defaultDir=null;
				String defaultFilter=null;
				if (uploadClient.getInitialDirectory() == null)
				{
					if (lastDirectory != null)
						defaultDir = lastDirectory;
				}                
				else
					defaultDir = uploadClient.getInitialDirectory();
				
				// Example: with a client pattern "*" and lastFilter "*.gif", the dialog opens on
				// "*.gif"; with a client pattern "*.txt" it always opens on "*.txt".
				if ((uploadClient.getFilterPattern().equals("*.*") || uploadClient.getFilterPattern().equals("*")) && lastFilter != null)
					defaultFilter = lastFilter;
				else
					defaultFilter = uploadClient.getFilterPattern();
			
				if (fileDialog == null)
				{
					// First time opened
					fileDialog = new FileSelectionDialog(this,defaultDir,defaultFilter,buttonBackground,buttonForeground,
						listBackground, listForeground, panelBackground);
				}
				else
				{
					// Subsequent openings
					fileDialog.show();
				}
			}
			else
			{
				// Native branch: the modal FileDialog blocks in show() until the user closes it.
				// getFile() is null on cancel, so a path is added and lastDirectory updated only
				// when both parts are non-null.
				if (nativeDialog == null)
				{
					Frame f = new Frame();
					nativeDialog = new FileDialog(f,"File Selection for Upload");

					if (uploadClient.getInitialDirectory() == null)
					{
						if (lastDirectory != null)
							nativeDialog.setDirectory(lastDirectory);
					}                
					else
						nativeDialog.setDirectory(uploadClient.getInitialDirectory());
					
					nativeDialog.show(); // Shows a modal dialog
					String fileName = nativeDialog.getFile();
					String dirName = nativeDialog.getDirectory();
					String fileToAdd = dirName+fileName;
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null)
					{
						lastDirectory = nativeDialog.getDirectory();
						uploadClient.addFile(fileToAdd);
					}
					refreshEnabled = true;
					refreshList();
					nativeDialog.setVisible(false);				}
				else
				{
					if (uploadClient.getInitialDirectory() == null)
					{
						if (lastDirectory != null)
							nativeDialog.setDirectory(lastDirectory);
					}
					else
						nativeDialog.setDirectory(uploadClient.getInitialDirectory());
					
					nativeDialog.show(); // Shows a modal dialog
					
					String fileName = nativeDialog.getFile();
					String dirName = nativeDialog.getDirectory();
					String fileToAdd = dirName+fileName;
					
					if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null)
					{
						lastDirectory = nativeDialog.getDirectory();
						uploadClient.addFile(fileToAdd);
					}
					
					refreshEnabled = true;
					refreshList();
					nativeDialog.setVisible(false);
				}
			}
		}
	}

	/**
	 * Removes the texts of the selected rows through the client with refresh suspended, then
	 * rebuilds once.
	 */
	private void removeSelected()
	{
		if (removeEnabled)
		{
			refreshEnabled = false;
			String[] filesToRemove = FileUploadDialog.this.fileList.getSelected();
			for (int i=0; i<filesToRemove.length; i++)
			{
				uploadClient.removeFile(filesToRemove[i]);
			}
			refreshEnabled = true;
			refreshList();
		}
	}

	/**
	 * True after both a started upload and a cancel; use isCancelled to tell them apart.
	 */
	public boolean isUploading()
	{
		return uploadStarted;
	}

	/**
	 * label becomes the window title; browseText is used for the input-row label and the browse
	 * button.
	 */
	public FileUploadDialog(UploadClient client, String[] targetFiles, boolean addEnabled,
				boolean removeEnabled, boolean showInputRow,boolean hideUploadButton,
				boolean hideCancelButton, boolean hideBrowseButton, boolean hideToggleButton,
				boolean hideRemoveAllButton,boolean hideRemoveSelectedButton,Color buttonBackground,
				Color buttonForeground,Color listBackground, Color listForeground,
				Color panelBackground, Color labelForeground, Color textFieldBackground,
				Color textFieldForeground,Color checkboxForeground,String label,
				String uploadText, String cancelText, String browseText, String removeSelectedText,
				String removeAllText, String toggleText, String promptText, String recursiveText)
	{
		super(label);
		this.uploadClient = client;
		this.addEnabled = addEnabled;
		this.removeEnabled = removeEnabled;
		this.showInputRow = showInputRow;
		this.buttonBackground = buttonBackground;
		this.buttonForeground = buttonForeground;
		this.listBackground = listBackground;
		this.listForeground = listForeground;
		this.panelBackground = panelBackground;
		this.labelText = browseText;
		this.cancelText = cancelText;
		this.removeAllText = removeAllText;
		this.removeSelectedText = removeSelectedText;
		this.toggleText = toggleText;
		this.uploadText = uploadText;
		this.hideUploadButton = hideUploadButton;
		this.hideCancelButton = hideCancelButton;
		this.hideBrowseButton = hideBrowseButton;
		this.hideToggleButton = hideToggleButton;
		this.hideRemoveAllButton = hideRemoveAllButton;
		this.hideRemoveSelectedButton = hideRemoveSelectedButton;
		this.labelForeground = labelForeground;
		this.textFieldBackground = textFieldBackground;
		this.textFieldForeground = textFieldForeground;
		this.checkboxForeground = checkboxForeground;
		this.extraText = promptText;
		this.checkboxText = recursiveText;
		this.imageSet = new IconSet(uploadClient);
		setIconImage(imageSet.getAppIcon());

		// The layout uses the caller's addEnabled to decide whether the input row and browse
		// button are shown. The window is packed and made visible here, before the initial files
		// are listed.
		buildLayout();
		// addEnabled is forced on so the initial targetFiles are accepted even when the user may
		// not add files. It is restored below.
		this.addEnabled = true;
		refreshEnabled = false;
		for (int i=0; i<targetFiles.length;i++)
			addPending(targetFiles[i]);
		refreshEnabled = true;
		refreshList();
		this.addEnabled = addEnabled;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	protected UploadClient getUploadClient()
	{
		return uploadClient;
	}

	/**
	 * Records the path in pendingFiles with an empty value. Ignored when adding is disabled or the
	 * path is null.
	 */
	public synchronized void addPending(String file)
	{
		if (addEnabled && file != null)
		{
			pendingFiles.put(file,"");
			refreshList();
		}
	}

	/**
	 * Copies a confirmed selection into the client. Plain files, folder-mode directories (added
	 * recursively) and ordinary directories are added in turn. Entries ending in "." or ".." are
	 * skipped. Afterwards the dialog reference is cleared so startUpload and cancelDialog stop
	 * reopening it.
	 */
	public void applyDialogSelection()
	{
		if (!uploadClient.getUseNativeFileSelection())
		{
			if (fileDialog != null && fileDialog.isConfirmed())
			{
				refreshEnabled = false;

				String[] selectedFiles = fileDialog.getSelectedFiles();
				if (selectedFiles != null)
				{
					for (int i=0; i<selectedFiles.length; i++)
					{
						uploadClient.addFile(selectedFiles[i]);
					}
				}

				String[] selectedFolders = fileDialog.getSelectedDirsIfFolderMode();
				if (selectedFolders != null)
				{
					for (int i=0; i<selectedFolders.length; i++)
					{
						if (!selectedFolders[i].endsWith(".") && !selectedFolders[i].endsWith(".."))
							uploadClient.addDirectoryRecursive(selectedFolders[i]);
					}
				}

				String[] selectedDirs = fileDialog.getSelectedDirs();               
				if (selectedDirs != null)
				{
					for (int i=0; i<selectedDirs.length; i++)
					{
						if (!selectedDirs[i].endsWith(".") && !selectedDirs[i].endsWith(".."))
							uploadClient.addDirectory(selectedDirs[i]);
					}
				}
				refreshEnabled = true;
				refreshList();
				// The filter is remembered only when files were chosen, and the directory when
				// anything was chosen.
				if (fileDialog.getSelectedFiles() != null)
					lastFilter = fileDialog.getSelectedFilter();			
				if (fileDialog.getSelectedDirs() != null || fileDialog.getSelectedDirsIfFolderMode() != null
					|| fileDialog.getSelectedFiles() != null)
					lastDirectory = fileDialog.getPath();
				
				// garbage collect the selection dialog
				fileDialog = null;
			}
		}
		else
		{
			// The native branch adds the directory and file name when both are set, then drops
			// the dialog reference.
			if (nativeDialog != null)
			{
				refreshEnabled = false;

				// Apply the user's selection from the native file dialog
				String fileToAdd = nativeDialog.getDirectory()+nativeDialog.getFile();

				if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null)
					uploadClient.addFile(fileToAdd);
				
				refreshEnabled = true;
				refreshList();

				// Garbage collect the dialog
				nativeDialog.getOwner().dispose();
				nativeDialog = null;
			}
		}
	}

	/**
	 * If a selection dialog is still pending, it is brought back instead of closing the window. A
	 * native dialog that is no longer visible is disposed first. Every real cancel sets both
	 * cancelled and uploadStarted.
	 */
	private void cancelDialog()
	{
		if (!uploadClient.getUseNativeFileSelection())
		{
			if (fileDialog==null)
			{
				cancelled = true;
				uploadStarted = true;
				dispose();
			}
			else
				fileDialog.show();
		}
		else
		{
			if (nativeDialog==null)
			{
				cancelled = true;
				uploadStarted = true;
				dispose();	
			}
			else
			{
				if (nativeDialog.isVisible())
				{
					nativeDialog.show();
				}
				else
				{
					nativeDialog.getOwner().dispose();
					cancelled = true;
					uploadStarted = true;
					dispose();
				}
			}
		}
	}

	/**
	 * Tries the typed path first as a file, then as a directory (recursive when the checkbox is
	 * ticked). The field is cleared on the first success. If all fail, an Enter or upload press
	 * stops there, while the browse button (or an empty field) falls through to browseFiles. For
	 * example, browse with a valid path in the field adds it without opening any dialog.
	 */
	private void addFromTextField()
	{
		if (addEnabled)
		{
			String path = textField.getText();
			if (path.length() > 0)
			{
				if (uploadClient.addFile(path))
				{
					textField.setText(null);
					return;
				}
				if (checkbox.getState()==true)
				{
					if (uploadClient.addDirectoryRecursive(path))
					{
						textField.setText(null);
						return;
					}
				}
				else
				{
					if (uploadClient.addDirectory(path))
					{
						textField.setText(null);
						return;
					}
				}
				if (submitFromField)
					return;
			}
			browseFiles();
		}
	}
	
	/**
	 * Inverts the selection of every row. Selection is looked up by row text, so rows with the
	 * same text change together.
	 */
	private void toggleSelection()
	{
		for (int i=fileList.getItemCount()-1; i>=0; i--)
		{
			if (fileList.isSelected(i))
				fileList.deselectItem(i);
			else
				fileList.markSelected(i);
		}
	}

	/**
	 * Action events are dispatched by comparing the target with each control. All controls exist
	 * even when they were not added to the window. Closing the window counts as cancel.
	 */
	public boolean handleEvent(Event e)
	{
		if (e.id == Event.ACTION_EVENT)
		{
			if (e.target.equals(toggleButton))
			{
				toggleSelection();
			}
			else if (e.target.equals(removeSelectedButton))
			{
				removeSelected();
			}
			else if (e.target.equals(removeAllButton))
			{
				removeAllFiles();
			}
			else if (e.target.equals(textField))
			{
				if (textField.getText().length() > 0)
				{
					submitFromField = true;
					addFromTextField();
				}
			}
			else if (e.target.equals(browseButton))
			{
				submitFromField = false;
				addFromTextField();
			}
			else if (e.target.equals(uploadButton))
			{
				// Any typed path is committed before the upload starts, so text left in the field
				// is not lost.
				if (textField.getText().length() > 0)
				{
					submitFromField = true;
					addFromTextField();
				}
				startUpload();
			}
			else if (e.target.equals(cancelButton))
			{
				cancelDialog();
			}
		}
		else if (e.id == Event.WINDOW_DESTROY)
		{
			cancelDialog();
		}
		return super.handleEvent(e);
	}

	/**
	 * Lays the window out on a GridBagLayout. Row 2 holds the list, row 3 the toggle and remove
	 * buttons, and row 4 the label, text field and browse button, which spans rows 4 and 5. Row 5
	 * holds the recursive checkbox and row 6 the upload and cancel buttons. One constraints object
	 * is reused, so every field a later component depends on must be reset before its
	 * setConstraints call.
	 */
	private void buildLayout()
	{
		setBackground(panelBackground);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		Insets insets = new Insets(5,5,5,5);
		Insets noInsets = new Insets(0,0,0,0);
		setLayout(layout);
		c.insets = insets;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;

		fileList = new FileListPanel(15,imageSet.getFileIcon(),imageSet.getDirIcon(),imageSet.getRecursiveDirIcon());
		fileList.setBackground(listBackground);
		fileList.setForeground(listForeground);

		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.gridheight = 1;
		c.gridwidth = 5;
		c.insets = new Insets(5,5,5,5);
		c.fill = GridBagConstraints.BOTH;
		layout.setConstraints(fileList,c);
		add(fileList);

		c.weightx = 0;
		c.weighty = 0;
		c.gridy = 3;
		c.gridheight=1;
		c.gridwidth=1;
		c.fill = GridBagConstraints.NONE;
		toggleButton = new ImageButton(imageSet.getReverseSelectIcon(),toggleText);
		toggleButton.setBackground(buttonBackground);
		toggleButton.setForeground(buttonForeground);
		c.gridx = 1;
		c.gridwidth = 3;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(0,5,5,0);
		layout.setConstraints(toggleButton,c);
		// Controls are always created but added only when enabled and not hidden, so handleEvent
		// can compare them safely.
		if (removeEnabled && !hideToggleButton)
			add(toggleButton);

		c.gridwidth=1;
		removeSelectedButton = new ImageButton(imageSet.getRemoveSelectIcon(),removeSelectedText);
		removeSelectedButton.setBackground(buttonBackground);
		removeSelectedButton.setForeground(buttonForeground);
		c.gridx = 4;
		c.weightx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0,0,5,0);
		layout.setConstraints(removeSelectedButton,c);
		if (removeEnabled && !hideRemoveSelectedButton)
			add(removeSelectedButton);

		removeAllButton = new ImageButton(imageSet.getRemoveAllIcon(),removeAllText);
		removeAllButton.setBackground(buttonBackground);
		removeAllButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.weightx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,5,5);
		layout.setConstraints(removeAllButton,c);
		if (removeEnabled && !hideRemoveAllButton)
			add(removeAllButton);

		c.insets = insets;
		c.anchor = c.CENTER;
		c.weightx = 0;
		c.gridy = 4;
		c.gridheight = 1;
		fileLabel = new Label(labelText+":",Label.LEFT);
		fileLabel.setForeground(labelForeground);
		c.gridx = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0,5,0,0);
		layout.setConstraints(fileLabel,c);
		if (addEnabled && showInputRow)
			add(fileLabel);

		textField = new TextField(30);
		textField.setBackground(textFieldBackground);
		textField.setForeground(textFieldForeground);

		c.gridx = 2;
		c.gridwidth = 3;
		c.weightx = 1;
		c.insets = new Insets(0,0,0,0);
		c.fill = c.HORIZONTAL;
		layout.setConstraints(textField,c);
		if (addEnabled && showInputRow)
			add(textField);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		browseButton = new ImageButton(labelText);
		browseButton.setBackground(buttonBackground);
		browseButton.setForeground(buttonForeground);
		c.gridx = 5;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.insets = new Insets(0,0,5,5);
		c.fill = c.HORIZONTAL;
		c.anchor = c.NORTHWEST;
		layout.setConstraints(browseButton,c);
		if (addEnabled && !hideBrowseButton)
			add(browseButton);

		c.gridy = 5;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2,0,2,5);
		checkbox = new Checkbox(checkboxText);
		checkbox.setForeground(checkboxForeground);
		c.gridx = 2;
 		c.gridwidth = 3;
		layout.setConstraints(checkbox,c);
		if (addEnabled && showInputRow)
			add(checkbox);

		uploadButton = new ImageButton(imageSet.getUploadIcon(),uploadText);
		uploadButton.setBackground(buttonBackground);
		uploadButton.setForeground(buttonForeground);
		uploadButton.alignImageRight();
		c.gridx = 4;
		c.gridy = 6;
		c.gridheight=1;
		c.gridwidth = 1;
		c.insets = new Insets(0,5,5,5);
		c.anchor = c.EAST;
		c.fill = GridBagConstraints.NONE;
		layout.setConstraints(uploadButton,c);
		if (!hideUploadButton)
			add(uploadButton);

		cancelButton = new ImageButton(imageSet.getExitIcon(),cancelText);
		cancelButton.setBackground(buttonBackground);
		cancelButton.setForeground(buttonForeground);
		cancelButton.alignImageRight();
		c.gridx = 5;
		c.gridy = 6;
		c.gridheight=1;
		c.gridwidth = 1;
		c.insets = new Insets(0,0,5,5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = c.CENTER;
		layout.setConstraints(cancelButton,c);
		if (!hideCancelButton)
			add(cancelButton);
		

		// pack sizes the window from the children's preferred sizes; the list's comes from
		// FileListPanel.getPreferredSize.
		pack();
		show();
	}
}
