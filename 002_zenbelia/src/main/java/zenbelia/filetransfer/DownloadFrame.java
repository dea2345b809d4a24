/*
 * Shows a window listing remote files to download, each followed by the local name it will be
 * saved as, with buttons to download, cancel, rename the save target, remove one file or clear
 * all. savedNames maps each remote name to its save name and is the only source refreshList draws
 * from, at two list rows per file. handleEvent dispatches button actions by comparing the action
 * argument with the configured labels. finished and cancelled record the outcome for callers that
 * poll isDone and isCancelled. updatesEnabled suppresses redraws while the constructor fills the
 * list.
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

import zenbelia.util.StringUtil;
import zenbelia.util.WildcardFilter;

/** Frame listing the files to download and the
 * names under which they are saved.
 */
public class DownloadFrame extends Frame {

    private DownloadClient client;

    /**
     * allowSaveAs gates saveAs and updateSavedName and decides whether the Save As button is
     * added. allowRemove does the same for removeFile, removeSelected, clearAllFiles and their two
     * buttons.
     */
    private boolean allowSaveAs = true;
    private boolean allowRemove = true;

    // Top level list for download panel.
    private List fileList;

    // Associates remote file names with alternative save names.
    private Hashtable savedNames = new Hashtable();

    // Fields for progress notification.
    private boolean finished = false;
    private boolean cancelled = false;
    /**
     * Cleared only while the constructor adds files. refreshList skips rebuilding while it is off
     * but still applies the resize step.
     */
    private boolean updatesEnabled = true;

    // Colors for panel.
    private Color buttonBackground;
    private Color buttonForeground;
    private Color listBackground;
    private Color listForeground;
    private Color panelBackground;

    // Labels for panel controls.
    private String downloadLabel;
    private String cancelLabel;
    private String clearLabel;
    private String saveAsLabel;
    private String removeLabel;

    /**
     * Removes the given file from the file list display.  This
     * method does not remove the file from the server.
     *
     * @param filepath Path on client system (local file).  A URL is
     * not permitted.
     */
    public synchronized void removeFile(String filepath) {
        // Only the local mapping changes; a null path, or a frame built without remove permission,
        // is ignored.
        if (allowRemove && (filepath != null)) {
            savedNames.remove(filepath);
            refreshList();
        }
    }

    /** Sets the location, ignoring any failure of the
     * underlying call. */
    public void setLocation(int x, int y) {
        // Any Throwable from the AWT call is swallowed, so a failed move is not reported.
        try {
            super.setLocation(x, y);
        }
        catch (Throwable iException) {
        }
    }

    /** Starts the download process.
     */
    private void startDownload() {
        // finished is set and the window disposed before the client is told to start, so isDone
        // already reports true while the download runs.
        finished = true;
        dispose();
        client.startDownload();
    }

    /**
     * Removes all of the files in the file list display from
     * the associated client.  This method does not remove any
     * files from the server, simply from the list of files in
     * the applet, and therefore of any future download.
     */
    private void clearAllFiles() {
        if (allowRemove) {
            // Each key is handed to client.removeFile; savedNames itself is not changed in this
            // method before the refresh.
            Enumeration fileNames = savedNames.keys();
            while (fileNames.hasMoreElements()) {
                client.removeFile((String) fileNames.nextElement());
            }
            updatesEnabled = true;
            refreshList();
        }
    }

    /**
     * Refreshes the list of files displayed for this
     * download from the names held in this frame.
     */
    private void refreshList() {

        if (updatesEnabled) {                     // available when not resetting
            fileList.clear();

            String[] filenames = new String[savedNames.size()];
            int nameIndex = 0;
            // Keys are copied into an array so they can be sorted before display.
            Enumeration fileNames = savedNames.keys();

            // Bank each file name into array for sorting
            // into list display.
            while (fileNames.hasMoreElements()) {
                filenames[nameIndex] = (String) fileNames.nextElement();
                nameIndex++;
            }

            StringUtil.sort(filenames, true);

            // Each file is followed by the name it is saved as.
            for (int i = 0; i < filenames.length; i++) {
                fileList.addItem(filenames[i]);
                fileList.addItem("  saved as " + savedNames.get(filenames[i]));
            }
        }

        // Runs whether or not the list was rebuilt. The frame grows to its preferred width when
        // narrower and is never shrunk here.
        if (size().width < getPreferredSize().width) {
            resize(getPreferredSize());
        }
    }

    public boolean isDone() {
        return finished;
    }

    /** Public constructor.  Extra parameter is
     * frame caption. */
    public DownloadFrame(DownloadClient client, String[] files,
                         boolean allowSaveAs, boolean allowRemove,
                         Color buttonBackground, Color buttonForeground,
                         Color listBackground, Color listForeground,
                         Color panelBackground,
                         String caption,
                         String downloadLabel,
                         String cancelLabel, String saveAsLabel,
                         String removeLabel, String clearLabel) {
        super(caption);
        this.client = client;
        this.allowSaveAs = allowSaveAs;
        this.allowRemove = allowRemove;
        this.buttonBackground = buttonBackground;
        this.buttonForeground = buttonForeground;
        this.listBackground = listBackground;
        this.listForeground = listForeground;
        this.panelBackground = panelBackground;
        this.cancelLabel = cancelLabel;
        this.downloadLabel = downloadLabel;
        this.saveAsLabel = saveAsLabel;
        this.clearLabel = clearLabel;
        this.removeLabel = removeLabel;

        buildLayout();                                  // lay out without list before data
        updatesEnabled = false;                         // reduces refreshes during construction
        // files holds pairs: each even index is a remote name and the next index its save name, so
        // {x.zip, /tmp/x.zip} adds one entry. An odd length makes files[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            addFile(files[i], files[i + 1]);
        }
        updatesEnabled = true;                          // begin listening to changes
        refreshList();                                  // refresh with data
    }

    /** Whether the download was cancelled. */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Adds the given file to the file list display.
     * @param file Remote file name.
     * @param savedAs File name to use when saving.
     */
    public synchronized void addFile(String file, String savedAs) {
        // A repeated remote name replaces its save name rather than adding a second entry; a null
        // in either argument is ignored.
        if ((file != null) && (savedAs != null)) {
            savedNames.put(file, savedAs);
            refreshList();
        }
    }

    /**
     * Given a filename in the list and the name to save
     * the file as, update the list.
     * @param file File name to match.
     * @param savedAs File name to save as.
     */
    public synchronized void updateSavedName(String file, String savedAs) {
        if (allowSaveAs && file != null && savedAs != null) {
            // Only names already listed are renamed; unknown names are ignored.
            if (savedNames.containsKey(file)) {
                savedNames.put(file, savedAs);
                refreshList();
            }
        }
    }

    /**
     * Cancels the download.
     */
    private void cancel() {
        // Both flags are set before dispose, so a caller that sees isDone true also sees
        // isCancelled true.
        cancelled = true;
        finished = true;
        dispose();
    }

    /**
     * Removes the remote file selected in the list from the
     * associated client.
     */
    private void removeSelected() {
        if (allowRemove) {                      // allowed
            int fileIndex = fileList.getSelectedIndex();
            if (fileIndex != -1) {              // valid index value
                // An odd index is a saved-as row, so stepping back one reaches the remote-name row
                // of the same file; row 3 maps to row 2.
                if (fileIndex % 2 == 1)         // entering on saved as item
                    fileIndex--;
                client.removeFile(fileList.getItem(fileIndex));
            }
        }
    }

    /**
     * Prompts user for new name to give file when saving, and
     * renames the file in the file transfer client.  Restrict
     * to the same filter as application wide.
     */
    private void saveAs() {
        if (allowSaveAs) {                          // allowed
            int fileIndex = fileList.getSelectedIndex();
            if (fileIndex != -1) {                  // valid index value
                if (fileIndex % 2 == 1)             // entering on saved as item
                    fileIndex--;
                FileDialog saveAsChooser = new FileDialog(this, "Save As",
                        FileDialog.SAVE);
                // The filter and starting directory come from the client, and the proposed name is
                // the current save name of the selected file.
                saveAsChooser.setFilenameFilter(new WildcardFilter(client.getFileFilter(), true));
                saveAsChooser.setDirectory(client.getInitialDirectory());
                saveAsChooser.setFile((String) savedNames.get(fileList.getItem(fileIndex)));
                saveAsChooser.show();
                // A SAVE FileDialog is modal, so getFile is read after the user closes it; null
                // means the dialog was cancelled.
                if (saveAsChooser.getFile() != null) {
                    // Joins directory and name with File, which supplies the platform separator.
                    // The full path goes to the client's renameFile under the remote name.
                    File selectedFile = new File(saveAsChooser.getDirectory(),
                            saveAsChooser.getFile());
                    client.renameFile(fileList.getItem(fileIndex),
                            selectedFile.toString());
                }
            }
        }
    }

    /**
     * Implements responses to the download window's button
     * events and window closing.
     */
    public boolean handleEvent(Event iEvent) {
        boolean returnCode = false;

        if (iEvent.id == Event.ACTION_EVENT) {
            // For AWT Buttons the action argument is the button label. If two configured labels
            // are equal, only the first matching branch below can run.
            String eventLabel = (String) iEvent.arg;

            if (eventLabel.equals(downloadLabel)) {
                startDownload();
            }
            else if (eventLabel.equals(cancelLabel)) {
                cancel();
            }
            else if (eventLabel.equals(saveAsLabel)) {
                saveAs();
            }
            else if (eventLabel.equals(removeLabel)) {
                removeSelected();
            }
            else if (eventLabel.equals(clearLabel)) {
                clearAllFiles();
            }
        }
        else if (iEvent.id == Event.WINDOW_DESTROY) {
            // Closing the window is treated the same as the cancel button.
            cancel();
        }
        returnCode = super.handleEvent(iEvent);
        return returnCode;
    }

    /**
     * Lay out the components for the DownloadFrame.
     */
    private void buildLayout() {

        // The download and cancel buttons go North, the Save As, Remove and Clear column goes East
        // and the list goes Center. pack sizes the frame before any data is added.
        setLayout(new BorderLayout());

        // Button panel and navigation bar.
        Panel buttonPanel = new Panel();
        buttonPanel.setBackground(panelBackground);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        Button br = new Button(downloadLabel);
        br.setBackground(buttonBackground);
        br.setForeground(buttonForeground);
        buttonPanel.add(br);
        br = new Button(cancelLabel);
        br.setBackground(buttonBackground);
        br.setForeground(buttonForeground);
        buttonPanel.add(br);

        add("North", buttonPanel);

        Panel listPanel = new Panel();
        listPanel.setBackground(panelBackground);
        GridBagLayout fileSetLayout = new GridBagLayout();
        listPanel.setLayout(fileSetLayout);
        GridBagConstraints fileSetConstraints = new GridBagConstraints();
        br = new Button(saveAsLabel);
        br.setBackground(buttonBackground);
        br.setForeground(buttonForeground);
        fileSetConstraints.gridx = 1;
        fileSetConstraints.gridy = 1;
        // The side buttons share column 1 in rows 1 to 3 and fill horizontally, so they take the
        // column's width.
        fileSetConstraints.fill = fileSetConstraints.HORIZONTAL;
        fileSetConstraints.anchor = fileSetConstraints.NORTH;
        fileSetLayout.setConstraints(br, fileSetConstraints);
        if (allowSaveAs)
            listPanel.add(br);

        br = new Button(removeLabel);
        br.setBackground(buttonBackground);
        br.setForeground(buttonForeground);
        fileSetConstraints.gridy = 2;
        fileSetLayout.setConstraints(br, fileSetConstraints);
        if (allowRemove)
            listPanel.add(br);

        br = new Button(clearLabel);
        br.setBackground(buttonBackground);
        br.setForeground(buttonForeground);
        fileSetConstraints.gridy = 3;
        fileSetLayout.setConstraints(br, fileSetConstraints);
        if (allowRemove)
            listPanel.add(br);

        add("East", listPanel);

        // A 15-row list in single-selection mode, which removeSelected and saveAs read through
        // getSelectedIndex.
        fileList = new List(15, false);
        fileList.setBackground(listBackground);
        fileList.setForeground(listForeground);
        add("Center", fileList);

        pack();
    }
}
