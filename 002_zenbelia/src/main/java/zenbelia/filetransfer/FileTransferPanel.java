/*
 * Shows downloaded files in an AWT panel and passes button presses on to a DownloadClient.
 * savedFiles maps each remote name to its local name, and it is the only source for the list.
 * refreshList rebuilds the list from it with two rows per file, so the remove and rename actions
 * map a selected row back to its even index. While the rename FileDialog is open, saveDialog and
 * dialogFrame are non-null, and every other action only shows that frame again.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Panel;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import zenbelia.util.WildcardFilter;
import zenbelia.util.Sorter;

/**
 * One panel with a list of downloaded files and buttons to control them
 */

public class FileTransferPanel extends Panel {

	private DownloadClient client;
	private boolean renameEnabled = true;
	private boolean deleteEnabled = true;

	private List fileList;
	private Hashtable savedFiles = new Hashtable(); //map remote name to local name
	private boolean started = false;
	private boolean finished = false;
	/**
	 * When false, refreshList does nothing. The constructor clears it while loading the initial
	 * pairs, so the list is built once instead of once per file.
	 */
	private boolean autoRefresh = true;
	private Color buttonBackground;
	private Color buttonForeground;
	private Color listBackground;
	private Color listForeground;
	private Color panelBackground;
	private String startLabel;
	private String removeAllLabel;
	private String renameLabel;
	private String deleteLabel;
	private boolean ready = false;
	/**
	 * Non-null only while renameSelected has its save dialog open. startDownload, removeAll and
	 * removeSelected check saveDialog and show this frame again instead of acting.
	 */
	Frame dialogFrame = null;
	FileDialog saveDialog = null;

	public synchronized void forgetFile(String name) {
		if(!deleteEnabled)
			return;
		if(name == null)
			return;
		// This is the only place in this class that drops an entry. It is skipped when deletion is
		// disabled or the name is null.
		savedFiles.remove(name);
		refreshList();
	}

	private void startDownload() {
		if(saveDialog != null) {
			dialogFrame.show();
			return ;
		}
		// started is set before the client is asked, so isStarted reads true from this point on.
		started = true;
		client.startDownload();
	}

	public void removeAll() { 
		if(saveDialog != null) {
			dialogFrame.show();
			return ;
		}
		if(!deleteEnabled)
			return; 
		// This only asks the client to remove each remote name and does not change savedFiles
		// itself, so the refresh below shows whatever entries savedFiles still holds after those
		// calls.
		Enumeration e = savedFiles.keys();
		while(e.hasMoreElements())
			client.removeFile((String)e.nextElement());
		autoRefresh = true;
		refreshList();
	}

	private void refreshList() {
		if(!autoRefresh)
			return;
		fileList.clear();
		// Gives two rows per file in sorted order: the remote name at an even index and its local
		// name on the next odd row. For example, with two files, rows 0 and 2 are names and rows 1
		// and 3 read "saved as ...".
		String names[] = new String[savedFiles.size()];
		Enumeration e = savedFiles.keys(); 
		int nameslength=0;
		while(e.hasMoreElements()) {
			names[nameslength++] = (String)e.nextElement();
		}
		Sorter.sort(names,true);
		for(int i=0; i < names.length; i++) {
			fileList.addItem(names[i]);
			fileList.addItem("  saved as "+savedFiles.get(names[i]));
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Create a panel from the existing parameters:
	 * @param client client that will generate name requests
	 * @param files an array of pairs of remote and local filenames
	 * @param renameEnabled whether renaming is enabled
	 * @param deleteEnabled whether the delete is enabled
	 * @param buttonBackground background for the buttons
	 * @param buttonForeground foreground for the buttons
	 * @param listBackground background for the file list
	 * @param listForeground foreground for the file list
	 * @param panelBackground background for the panel
	 * @param startLabel label for the start button
	 * @param renameLabel label for the rename button
	 * @param deleteLabel label for the delete button
	 * @param removeAllLabel label for the deleteall button
	 */
	public FileTransferPanel(DownloadClient client, String files[], boolean renameEnabled, boolean deleteEnabled, Color buttonBackground, Color buttonForeground, Color listBackground, Color listForeground, Color panelBackground, String startLabel, String renameLabel, String deleteLabel, String removeAllLabel) {
		this.client = client;
		this.renameEnabled = renameEnabled; 
		this.deleteEnabled = deleteEnabled;
		this.buttonBackground = buttonBackground;
		this.buttonForeground = buttonForeground;
		this.listBackground = listBackground;
		this.listForeground = listForeground;
		this.panelBackground = panelBackground;
		this.startLabel = startLabel;
		this.renameLabel = renameLabel;
		this.removeAllLabel = removeAllLabel;
		this.deleteLabel = deleteLabel;

		//initialize the panel
		buildUi();

		//fill in initial values
		autoRefresh = false;
		// files holds flat pairs, remote name then local name, so its length must be even or
		// files[f+1] runs past the end. Pairs with a null name are skipped by addFile.
		for(int f = 0; f < files.length; f += 2)
			addFile(files[f], files[f+1]);
		autoRefresh = true;
		refreshList();
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Add a file to the list. If the filename is already in the list its
	 * local name is replaced
	 * @param remoteName filename of the uploaded file
	 * @param localName name of the local file
	 */
	public synchronized void addFile(String remoteName, String localName) {
		if(remoteName == null || localName == null)
			return;
		savedFiles.put(remoteName, localName);
		refreshList();
	}

	/**
	 * Update the file list, using a remote file name o get the correct entry
	 * and updating the local file name
	 * @param remoteName file name of the remote file
	 * @param localName new local file name
	 */
	public synchronized void updateFile(String remoteName, String localName) {
		if(!renameEnabled)
			return;
		if(remoteName == null || localName == null)
			return;
		// Unlike addFile, this never creates an entry, so an unknown remote name or disabled
		// renaming leaves the list unchanged.
		if(!savedFiles.containsKey(remoteName))
			return;
		savedFiles.put(remoteName, localName);
		refreshList();
	}

	private void markFinished() {
		finished = true;
		// started is also set, so a panel closed before any download reads as both started and
		// finished.
		started = true;
	}

	private void removeSelected() {
		if(saveDialog != null) {
			dialogFrame.show();
			return ;
		}
		if(!deleteEnabled)
			return;
		int index = fileList.getSelectedIndex();
		if(index == -1)
			return;
		// A selection on a "saved as" row (odd index) is moved up to its remote name row; for
		// example, row 3 becomes row 2.
		if(index % 2 == 1)
			index--;
		client.removeFile(fileList.getItem(index));
	}

	private void renameSelected() {
		if(saveDialog != null) {
			dialogFrame.show();
			return ;
		}
		if(!renameEnabled)
			return;
		int index = fileList.getSelectedIndex();
		if(index == -1)
			return;
		if(index % 2 == 1)
			index--;
		if(saveDialog == null) {
			dialogFrame = new Frame();
			// The dialog opens in the client's download directory with the current local name
			// filled in, and it lists only files that match the client's pattern, compared without
			// regard to case.
			saveDialog = new FileDialog(dialogFrame, "Save As", FileDialog.SAVE);
			saveDialog.setFilenameFilter(new WildcardFilter(client.getFilePattern(), true));
			saveDialog.setDirectory(client.getDownloadDirectory());
			saveDialog.setFile((String)savedFiles.get(fileList.getItem(index)));
			saveDialog.show();
		}
		else {
			dialogFrame.show();
			saveDialog.toFront();
		}
		// The modal show returns once the user closes the dialog. getFile is null on cancel, so
		// nothing is renamed then.
		if(saveDialog.getFile() != null) {
			// The client gets the remote name and the full chosen path, joined from the dialog's
			// directory and file.
			client.renameFile(fileList.getItem(index), (new File(saveDialog.getDirectory(), saveDialog.getFile())).toString());
		}
		// Clearing saveDialog lets the other actions run again, since they check it before acting.
		saveDialog = null;
		dialogFrame.dispose();
	}

	/**
	 * Dispatches button presses by their label and marks the panel
	 * finished when the window is destroyed
	 */
	public boolean handleEvent(Event evt) {
		if(evt.id == Event.ACTION_EVENT) {
			String buttonValue = (String)evt.arg;
			// Buttons are told apart only by their label text, so if two labels are equal, only
			// the first matching branch ever runs.
			if(buttonValue.equals(startLabel))
				startDownload();
			else if(buttonValue.equals(renameLabel))
				renameSelected();
			else if(buttonValue.equals(deleteLabel))
				removeSelected();
			else if(buttonValue.equals(removeAllLabel))
				removeAll();
		}
		else
			if(evt.id == Event.WINDOW_DESTROY) 
				markFinished();
		return super.handleEvent(evt);
	}

	//internal function to build the user interface
	private void buildUi() {

		//the main panel layout
		setLayout(new BorderLayout());

		//panel for the buttons
		Panel topPanel = new Panel();
		topPanel.setBackground(panelBackground);
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		Button startButton = new Button(startLabel);
		startButton.setBackground(buttonBackground);
		startButton.setForeground(buttonForeground);
		topPanel.add(startButton);
		add("North", topPanel);

		//the side and the buttons there
		Panel buttonPanel = new Panel();
		buttonPanel.setBackground(panelBackground);
		GridBagLayout gridBag = new GridBagLayout();
		buttonPanel.setLayout(gridBag);
		GridBagConstraints gc = new GridBagConstraints();
		Button b = new Button(renameLabel);
		b.setBackground(buttonBackground);
		b.setForeground(buttonForeground);
		// All three side buttons share column 1 and stack at gridy 1 to 3. gc can be reused
		// because setConstraints stores a copy of it.
		gc.gridx = 1;
		gc.gridy = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTH;
		gridBag.setConstraints(b, gc);

		// The button is set up either way but added only when the action is enabled, so a disabled
		// action has no button to press.
		if(renameEnabled)
			buttonPanel.add(b);
		b = new Button(deleteLabel);
		b.setBackground(buttonBackground);
		b.setForeground(buttonForeground);
		gc.gridy = 2;
		gridBag.setConstraints(b, gc);

		if(deleteEnabled)
			buttonPanel.add(b);
		b = new Button(removeAllLabel);
		b.setBackground(buttonBackground);
		b.setForeground(buttonForeground);
		gc.gridy = 3;
		gridBag.setConstraints(b, gc);

		if(deleteEnabled)
			buttonPanel.add(b);
		add("East", buttonPanel);

		//and the file list
		fileList = new List(15, false);
		fileList.setBackground(listBackground);
		fileList.setForeground(listForeground);
		add("Center", fileList);

		show();
	}
}
