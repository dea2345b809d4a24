/*
 * Lets the user build the list of local files and directories for an upload, then start or cancel
 * it. Paths come from the entry field, from the custom FileSelectionDialog through
 * commitSelection, or from a native FileDialog. Each path is handed to the UploadClient, and
 * refreshList rebuilds the FileListPanel from the client's fileTypes table. handleEvent sends
 * button, field and window-close actions to these steps. Batch operations share the refreshEnabled
 * flag: they clear it, make many changes, then set it and redraw once. customDialog and
 * nativeDialog are kept between calls so that a selection dialog is reused instead of being opened
 * twice.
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

import zenbelia.util.StringUtil;

/** Panel that manages file entry in the
 * <code>UploadClient</code> for upload.
 * Handles entry of selected files and removal of selected files.
 * The user can enter file names and/or select files
 * recursively using file browsing controls.
 */
public class UploadPanel extends Panel {

    // Last directory chosen by user, for initial directory
    // when browsing for files.
    String lastDirectory = null;

    // Last file filter chosen by user, for initial selection
    // when browsing for files.
    String defaultFilter = null;

    // Associated UploadClient, holds lists of files and
    // executes uploads.
    private UploadClient client;

    // Flags controlling user interface features.
    private boolean allowAdd = true;
    /**
     * allowRemove gates removeFile, removeAllFiles and removeSelectedFiles. In buildLayout it also
     * decides whether the reverse, remove-selected and remove-all buttons are added; each hide
     * flag only suppresses its own control.
     */
    private boolean allowRemove = true;
    /**
     * showEntry hides the path label, field and recursive box in buildLayout, and it also turns
     * off every selection dialog in chooseFiles.
     */
    private boolean showEntry = true;
    private boolean hideUpload = false;
    private boolean unusedFlag = false;
    private boolean hideAdd = false;
    private boolean hideReverseSelect = false;
    private boolean hideRemoveAll = false;
    private boolean hideRemoveSelect = false;

    // Controls included in UploadPanel layout
    private TextField pathField;
    private Checkbox recursiveBox;
    private FileListPanel fileList;
    private IconSet icons;
    /**
     * handleEvent matches these buttons by identity. So each must stay the same instance that
     * buildLayout creates, even when it was not added to the panel.
     */
    private ImageButton uploadButton, addButton, reverseSelectButton;
    private ImageButton removeAllButton, removeSelectButton;
    private Label pathLabel;

    // Tracks whether text has been entered in pathField,
    // used to resolve dual role of "Enter" button (both
    // add file and start upload).
    private boolean textSubmitted;

    // Files added to this panel.
    private Hashtable files = new Hashtable();

    // Tracking whether an upload or a cancel is pending.
    private boolean uploadPending = false;
    /**
     * cancelUpload sets both flags to true, while startUpload sets only uploadPending.
     */
    private boolean cancelPending = false;

    // Tracks whether list refreshes should occur.
    private boolean refreshEnabled = true;

    /**
     * Holds the custom selection dialog from its creation in chooseFiles until commitSelection
     * sees it confirmed. While it is non-null, startUpload and cancelUpload show it again instead
     * of acting.
     */
    private FileSelectionDialog customDialog = null;
    /**
     * Reused across chooseFiles calls and cleared in commitSelection; its owner is a hidden Frame
     * created just for it.
     */
    private FileDialog nativeDialog = null;

    // Colors for panel.
    private Color buttonBackground;
    private Color buttonForeground;
    private Color listBackground;
    private Color listForeground;
    private Color panelBackground;

    // Labels for panel controls.
    private String addLabel;
    private String uploadLabel;
    private String removeSelectLabel;
    private String removeAllLabel;
    private String reverseSelectLabel;

    // Colors for panel controls.
    private Color labelForeground;
    private Color fieldBackground;
    private Color fieldForeground;
    private Color checkForeground;

    // Extra text for panel.
    private String extraText;

    // Label for recursive selection check box.
    private String recursiveLabel;

    /**
     * Removes the given file from the files tracked by this
     * panel and refreshes the file list display.  This method does
     * not remove the file from the server.
     *
     * @param filepath Path on client system (local file).  A URL is
     * not permitted.
     */
    public synchronized void removeFile(String filepath) {
        // A null path, or a panel built without remove permission, is ignored silently. Only the
        // panel's own files table is changed here, and refreshList then redraws from the client's
        // fileTypes table.
        if (allowRemove && (filepath != null)) {
            files.remove(filepath);
            refreshList();
        }
    }

    /** Sets the location, ignoring any failure of the
     * underlying call. */
    public void setLocation(int x, int y) {
        // Any Throwable from the AWT call is swallowed, so a failed move leaves the panel where it
        // was and the caller is not told.
        try {
            super.setLocation(x, y);
        }
        catch (Throwable iException) {
        }
    }

    /**
     * Removes all of the files in the file list display from
     * the associated client.  This method does not remove any
     * files from the server, simply from the list of files in
     * the applet, and therefore of any future upload.  This step is
     * taken when the remove all button is pressed in this
     * request panel.
     */
    private synchronized void removeAllFiles() {
        if (allowRemove) {
            // Refreshing is suspended while every key goes to client.removeFile, then turned back
            // on for a single redraw instead of one per file.
            refreshEnabled = false;
            Enumeration fileNames = files.keys();
            while (fileNames.hasMoreElements()) {
                client.removeFile((String) fileNames.nextElement());
            }
            refreshEnabled = true;
            refreshList();
        }
    }

    /**
     * Refreshes the list of files displayed for this
     * request.  The file list is fetched from the Collection of
     * files in the associated file transfer client.
     */
    private void refreshList() {
        // Does nothing while a batch operation has refreshEnabled cleared; the batch redraws once
        // when it finishes.
        if (refreshEnabled) {
            fileList.clear();
            String[] filenames = new String[files.size()];
            int nameIndex = 0;
            // Keys and elements of the same Hashtable are enumerated in step, so each type read
            // from elements belongs to the key read next from keys.
            Enumeration keys = client.fileTypes.keys();
            Enumeration elements = client.fileTypes.elements();
            while (keys.hasMoreElements()) {
                String nextType = (String) elements.nextElement();
                // Each name gets a one-letter prefix from its type: "\\file" gives f, "\\dir"
                // gives d, and anything else gives r. For example, key /home/u/a.txt with type
                // "\\file" becomes f/home/u/a.txt.
                if (nextType.equals("\\file"))
                    filenames[nameIndex] = "f" + (String) keys.nextElement();
                else if (nextType.equals("\\dir"))
                    filenames[nameIndex] = "d" + (String) keys.nextElement();
                else
                    filenames[nameIndex] = "r" + (String) keys.nextElement();
                nameIndex++;
            }
            // The prefix is part of each sorted string, so it takes part in the ordering.
            StringUtil.sort(filenames, true);
            for (int i = 0; i < filenames.length; i++) {
                // substring(1) strips the prefix, and the prefix chooses which FileListPanel
                // method adds the entry: file, directory or recursive directory.
                if (filenames[i].startsWith("f"))
                    fileList.addFile(filenames[i].substring(1));
                else if (filenames[i].startsWith("d"))
                    fileList.addDirectory(filenames[i].substring(1));
                else
                    fileList.addRecursiveDirectory(filenames[i].substring(1));
            }
        }
    }

    /**
     * Starts the upload process.  With custom file selection
     * dialogs, an open selection dialog is shown again instead;
     * otherwise the upload is marked pending and the client is
     * told to start.  With native OS dialogs any dialog is
     * disposed and the upload begins immediately.
     */
    private void startUpload() {

        // With the custom dialog, a non-null customDialog means a selection has not been confirmed
        // yet. The dialog is brought back rather than starting the upload.
        if (!client.getUseNativeFileSelection()) {           // custom dialog
            if (customDialog == null) {                      // no selection dialog open
                uploadPending = true;
                client.startUpload();
            }
            else {                                           // selection dialog still open
                customDialog.show();
            }
        }
        else {                                               // native dialogs
            // With native dialogs, any leftover dialog is disposed before uploading; nativeDialog
            // itself is not cleared here.
            if (nativeDialog != null) {
                nativeDialog.dispose();
            }
            uploadPending = true;
            client.startUpload();
        }
    }

    /**
     * Displays a file selection dialog.  The custom dialog is
     * created if none exists, else shown again.  The native dialog
     * is shown and the chosen file is added to the client.
     */
    private void chooseFiles() {

        // When the entry controls are hidden, no dialog of either kind is offered.
        if (showEntry) {

            if (!client.getUseNativeFileSelection()) {

                // unless the client sets an initial directory, reuse previous settings
                String initialDir = null;
                String initialFile = null;
                // An initial directory from the client wins; otherwise the directory remembered
                // from the last confirmed selection is used, and with neither the dialog gets
                // null. The empty else binds the inner if, so the outer else pairs with the null
                // test.
                if (client.getInitialDirectory() == null)
                    if (lastDirectory != null)
                        initialDir = lastDirectory;
                    else ;
                else
                    initialDir = client.getInitialDirectory();

                String filter;
                // A client filter of *.* or * counts as no restriction, so the filter last chosen
                // in the dialog takes over; any other client filter is used as given. For example,
                // client *.* with defaultFilter *.txt gives *.txt.
                if ((client.getFileFilter().equals("*.*") ||
                        client.getFileFilter().equals("*")) &&
                        (defaultFilter != null))
                    filter = defaultFilter;
                else
                    filter = client.getFileFilter();

                // Only the first call creates the dialog with the computed directory and filter.
                // Later calls reuse the existing dialog and ignore the values computed above.
                if (customDialog == null) {
                    customDialog = new FileSelectionDialog(this, initialDir, filter,
                            buttonBackground, buttonForeground,
                            listBackground, listForeground,
                            panelBackground);
                }
                else {                          // only should be one open per transfer component
                    customDialog.show();
                }

            }
            else {                              // native dialog
                if (nativeDialog == null) {
                    // A new Frame is created solely to own the FileDialog, because the FileDialog
                    // constructor used here takes a Frame parent.
                    Frame parentFrame = new Frame();
                    nativeDialog = new FileDialog(parentFrame,
                            "File Selection for Upload");
                    if (client.getInitialDirectory() == null)
                        if (lastDirectory != null)
                            nativeDialog.setDirectory(lastDirectory);
                        else ;
                    else
                        nativeDialog.setDirectory(client.getInitialDirectory());
                    // A FileDialog is modal, so show returns only after the user closes it, and
                    // the chosen file and directory can be read right away.
                    nativeDialog.show();
                    String path = nativeDialog.getFile();
                    String parentDir = nativeDialog.getDirectory();
                    // The directory and file name are joined without adding a separator, e.g.
                    // /home/u/ and a.txt give /home/u/a.txt. The result is used only when both
                    // parts are non-null.
                    String fullPath = parentDir + path;
                    if ((nativeDialog.getFile() != null) &&
                            (nativeDialog.getDirectory() != null)) {
                        lastDirectory = nativeDialog.getDirectory();
                        client.addFile(fullPath);
                    }
                    // refreshEnabled is forced on before the redraw, whatever its value was.
                    refreshEnabled = true;
                    refreshList();
                    nativeDialog.setVisible(false);
                }
                else {
                    // The reuse branch repeats the same steps but sets the starting directory
                    // again, since the dialog would otherwise keep the directory from its last
                    // use.
                    if (client.getInitialDirectory() == null) {
                        if (lastDirectory != null) {
                            nativeDialog.setDirectory(lastDirectory);
                        }
                    }
                    else {
                        nativeDialog.setDirectory(client.getInitialDirectory());
                    }

                    nativeDialog.show();
                    String path = nativeDialog.getFile();
                    String parentDir = nativeDialog.getDirectory();
                    String fullPath = parentDir + path;
                    if ((nativeDialog.getFile() != null) &&
                            (nativeDialog.getDirectory() != null)) {
                        lastDirectory = nativeDialog.getDirectory();
                        client.addFile(fullPath);
                    }
                    refreshEnabled = true;
                    refreshList();
                    nativeDialog.setVisible(false);
                }
            }
        }
    }

    /**
     * Removes all of the currently selected files from the file
     * list display and from the associated client.  This method
     * does not remove the files from the server, simply from the
     * list of files in the applet, and therefore of any future
     * upload.  This step is taken when the remove selected button
     * is pressed in this request panel.
     */
    private void removeSelectedFiles() {
        if (allowRemove) {
            refreshEnabled = false;
            // The names come from the list's current selection. Each goes to client.removeFile
            // with refreshing off, followed by one refresh.
            String[] filesToRemove = fileList.getSelected();
            for (int i = 0; i < filesToRemove.length; i++) {
                client.removeFile(filesToRemove[i]);
            }
            refreshEnabled = true;
            refreshList();
        }
    }

    /** Constructor for UploadPanel.  There are a considerable number
     * of parameters: flags, colors and labels for presentation and
     * behaviors.
     * @param client The upload applet.
     * @param initialFiles Files initially shown in the list.
     **/
    public UploadPanel(UploadClient client, String[] initialFiles,
                       boolean allowAdd, boolean allowRemove, boolean showEntry,
                       boolean hideUpload, boolean unused,
                       boolean hideAdd, boolean hideReverseSelect,
                       boolean hideRemoveAll, boolean hideRemoveSelect,
                       Color buttonBackground, Color buttonForeground,
                       Color listBackground, Color listForeground,
                       Color panelBackground, Color labelForeground,
                       Color fieldBackground, Color fieldForeground,
                       Color checkForeground,
                       String uploadLabel, String addLabel,
                       String removeSelectCaption, String removeAllLabel,
                       String reverseSelectLabel, String extraText,
                       String recursiveLabel) {

        super();

        // save configurations
        this.client = client;
        this.allowAdd = allowAdd;
        this.allowRemove = allowRemove;
        this.showEntry = showEntry;
        this.buttonBackground = buttonBackground;
        this.buttonForeground = buttonForeground;
        this.listBackground = listBackground;
        this.listForeground = listForeground;
        this.panelBackground = panelBackground;
        this.addLabel = addLabel;
        this.removeAllLabel = removeAllLabel;
        this.removeSelectLabel = removeSelectCaption;
        this.reverseSelectLabel = reverseSelectLabel;
        this.uploadLabel = uploadLabel;
        this.hideUpload = hideUpload;
        this.unusedFlag = unused;
        this.hideAdd = hideAdd;
        this.hideReverseSelect = hideReverseSelect;
        this.hideRemoveAll = hideRemoveAll;
        this.hideRemoveSelect = hideRemoveSelect;
        this.labelForeground = labelForeground;
        this.fieldBackground = fieldBackground;
        this.fieldForeground = fieldForeground;
        this.checkForeground = checkForeground;
        this.extraText = extraText;
        this.recursiveLabel = recursiveLabel;

        // Set up the components for the panel.
        buildLayout();

        // Must allow add for initial construction of list.
        this.allowAdd = true;
        // Refreshing is off while the initial files are added, so the list is rebuilt once.
        // allowAdd was forced true above so that a panel which forbids adding still shows its
        // initial files; the caller's value is restored after the refresh.
        refreshEnabled = false;
        // initialFiles must not be null, because its length is read directly; null entries inside
        // it are skipped by addFile.
        for (int i = 0; i < initialFiles.length; i++) {
            addFile(initialFiles[i]);
        }
        refreshEnabled = true;
        refreshList();
        this.allowAdd = allowAdd;
    }

    // Allows protected access of client from other package classes.
    protected UploadClient getClient() {
        return client;
    }

    /**
     * Adds the given file to the files tracked by this panel
     * and refreshes the file list display.
     * @param file Path on client system (local file).  A URL
     * is not permitted.
     */
    public synchronized void addFile(String file) {
        // The table is used as a set: every value is an empty string, and adding a path that is
        // already present only replaces that value.
        if (allowAdd && (file != null)) {
            files.put(file, "");
            refreshList();
        }
    }

    /**
     * Signals the component that file selection has been
     * confirmed; the selected items are added to the associated
     * client and the file list display is refreshed.
     */
    public void commitSelection() {
        // Only a confirmed custom dialog is consumed. An unconfirmed one stays in customDialog, so
        // startUpload and cancelUpload keep showing it again.
        if (!client.getUseNativeFileSelection()) {
            if ((customDialog != null) &&
                    customDialog.isConfirmed()) {
                refreshEnabled = false;
                String[] selectedFiles = customDialog.getSelectedFiles();
                if (selectedFiles != null) {
                    for (int i = 0; i < selectedFiles.length; i++) {
                        client.addFile(selectedFiles[i]);
                    }
                }
                // Directories chosen in folder mode are added recursively, and those from
                // getSelectedDirs non-recursively. Names ending in a dot are skipped in both
                // loops, e.g. /home/u/.. is never added.
                String[] selectedDirs = customDialog.getSelectedDirsIfFolderMode();
                if (selectedDirs != null) {
                    for (int i = 0; i < selectedDirs.length; i++) {
                        if (!selectedDirs[i].endsWith(".") &&
                                !selectedDirs[i].endsWith("..")) {
                            client.addDirectoryRecursive(selectedDirs[i]);
                        }
                    }
                }
                selectedDirs = customDialog.getSelectedDirs();
                if (selectedDirs != null) {
                    for (int i = 0; i < selectedDirs.length; i++) {
                        if (!selectedDirs[i].endsWith(".") &&
                                !selectedDirs[i].endsWith("..")) {
                            client.addDirectory(selectedDirs[i]);
                        }
                    }
                }
                refreshEnabled = true;
                refreshList();

                // remember last selections for initial setup next time chooser used
                if (customDialog.getSelectedFiles() != null) {
                    defaultFilter = customDialog.getSelectedFilter();
                }

                if ((customDialog.getSelectedDirs() != null) ||
                        (customDialog.getSelectedDirsIfFolderMode() != null) ||
                        (customDialog.getSelectedFiles() != null)) {
                    lastDirectory = customDialog.getPath();
                }

                // Clearing the field makes the next chooseFiles create a fresh dialog with the
                // remembered directory and filter.
                customDialog = null;             // remove for recreation
            }
        }
        else if (nativeDialog != null) {
            // The native branch passes the chosen directory and file to the client, then disposes
            // the dialog and its owner frame so chooseFiles builds a new one.
            refreshEnabled = false;
            String path = nativeDialog.getFile();
            if ((path != null) && (nativeDialog.getDirectory() != null))
                client.addFile(nativeDialog.getDirectory() + path);
            refreshEnabled = true;
            refreshList();
            ((Frame) nativeDialog.getParent()).dispose();
            nativeDialog = null;
        }
    }

    /**
     * Handles closing of the window: marks the upload as
     * cancelled and pending, or shows an open file selection
     * dialog again.
     */
    private void cancelUpload() {

        // With no custom dialog outstanding, closing sets both cancelPending and uploadPending.
        // Otherwise the dialog is shown again and nothing is recorded.
        if (!client.getUseNativeFileSelection()) {               // custom file dialog case
            if (customDialog == null) {
                cancelPending = true;
                uploadPending = true;
            }
            else {
                customDialog.show();
            }
        }
        else {                                                  // native dialog case
            // if no file dialog, set state in case later
            if (nativeDialog == null) {
                cancelPending = true;
                uploadPending = true;
            }
            else if (nativeDialog.isVisible()) {
                nativeDialog.show();
            }
            else {                                             // dispose of file dialog now
                nativeDialog.dispose();
                cancelPending = true;
                uploadPending = true;
            }
        }
    }

    /**
     * Used for user input which begins with the pathField
     * text in the upload panel.  The entry is tried as a file,
     * then as a recursive directory or a directory depending on
     * the check box.  If it cannot be added, the file selection
     * dialog appears, unless the text was submitted.
     */
    private void addEnteredPath() {
        // Tries the text first as a file, then as a recursive directory when the box is ticked, or
        // as a plain directory otherwise. The first client call that returns true clears the field
        // and ends the method.
        if (allowAdd) {
            // If entry translates to valid file, use
            // directly.  Separate case for recursive
            // directories.
            String path = pathField.getText();
            if (path.length() > 0) {
                if (client.addFile(path)) {
                    pathField.setText(null);
                    return;
                }
                else if (recursiveBox.getState()) {
                    if (client.addDirectoryRecursive(path)) {
                        pathField.setText(null);
                        return;
                    }
                }
                else if (client.addDirectory(path)) {
                    pathField.setText(null);
                    return;
                }

                // Entries that could not be added open no
                // dialog when the text was submitted.
                if (textSubmitted)
                    return;
            }

            // Reached with an empty field, or with text that could not be added when it came from
            // the add button. For example, pressing Add with an empty field opens the selection
            // dialog, while pressing Enter on an unaddable path leaves the text in place.
            chooseFiles();
        }
    }

    /**
     * Turn the current grouping of selected files
     * into a grouping of not selected files, and vice versa.
     */
    private void reverseSelection() {
        // Walks from the last index down and flips each item's selection. With items 0 and 2
        // selected out of 0..3, the result is 1 and 3 selected.
        for (int i = fileList.getItemCount() - 1; i >= 0; i--) {
            if (fileList.isSelected(i))
                fileList.deselectItem(i);
            else
                fileList.markSelected(i);
        }
    }

    /** Main external interface to actual user actions in the
     * file transfer, events on controls and window closing.
     **/
    public boolean handleEvent(Event iEvent) {
        boolean returnCode = false;
        // Actions are routed by comparing the event target with the stored controls.
        if (iEvent.id == Event.ACTION_EVENT) {
            if (iEvent.target.equals(reverseSelectButton)) {
                reverseSelection();
            }
            else if (iEvent.target.equals(removeSelectButton)) {
                removeSelectedFiles();
            }
            else if (iEvent.target.equals(removeAllButton)) {
                removeAllFiles();
            }
            else if (iEvent.target.equals(pathField)) {
                // Enter in the field marks the text as submitted, so an unaddable path opens no
                // dialog; the add button clears the mark so that it may.
                if (pathField.getText().length() > 0) {
                    textSubmitted = true;
                    addEnteredPath();
                }
            }
            else if (iEvent.target.equals(addButton)) {
                textSubmitted = false;
                addEnteredPath();
            }
            else if (iEvent.target.equals(uploadButton)) {
                // Start the upload process.
                if (pathField.getText().length() > 0) {
                    // Text still in the field is added first as submitted text, so an unaddable
                    // path never opens a dialog ahead of the upload.
                    textSubmitted = true;
                    addEnteredPath();
                }
                startUpload();
            }
        }
        else if (iEvent.id == Event.WINDOW_DESTROY) {
            cancelUpload();
        }

        // Every event, whether handled above or not, is also passed to the Panel handler, and its
        // result is returned.
        returnCode = super.handleEvent(iEvent);
        return returnCode;
    }

    /**
     * Lay out the components for the UploadPanel.
     */
    private void buildLayout() {

        // IconSet takes an Applet, so the client must be an Applet with a code base before the
        // panel is laid out.
        icons = new IconSet(client);

        // Configure for user interface features and labels.
        setBackground(panelBackground);
        // Grid rows: the list at row 2 across columns 1 to 5, the selection buttons at row 3, then
        // label, field and add button at row 4, the recursive box at row 5 and the upload button
        // at row 6.
        GridBagLayout fileSetLayout = new GridBagLayout();
        GridBagConstraints fileSetConstraints = new GridBagConstraints();
        Insets topInset = new Insets(5, 5, 5, 5);
        Insets fillInset = new Insets(0, 0, 0, 0);

        // File list and buttons for list activity.
        setLayout(fileSetLayout);
        // One constraints object is changed and registered for each control in turn, so every
        // field set for an earlier control carries over unless it is reset.
        fileSetConstraints.insets = topInset;
        fileSetConstraints.weightx = 0.0;
        fileSetConstraints.weighty = 0.0;
        fileSetConstraints.fill = fileSetConstraints.NONE;

        // The list gets the file, directory and recursive-directory icons, matching the three
        // kinds that refreshList adds.
        fileList = new FileListPanel(15, icons.getFileIcon(), icons.getDirIcon(),
                icons.getRecursiveDirIcon());
        fileList.setBackground(listBackground);
        fileList.setForeground(listForeground);
        fileSetConstraints.gridx = 1;
        fileSetConstraints.gridy = 2;
        fileSetConstraints.weightx = 1.0;
        fileSetConstraints.weighty = 1.0;
        fileSetConstraints.gridheight = 1;
        fileSetConstraints.gridwidth = 5;
        fileSetConstraints.insets = new Insets(5, 5, 5, 5);
        fileSetConstraints.fill = fileSetConstraints.BOTH;
        fileSetLayout.setConstraints(fileList, fileSetConstraints);
        add(fileList);

        fileSetConstraints.weightx = 0.0;
        fileSetConstraints.weighty = 0.0;
        fileSetConstraints.gridy = 3;
        fileSetConstraints.gridheight = 1;
        fileSetConstraints.gridwidth = 1;
        fileSetConstraints.fill = fileSetConstraints.NONE;
        reverseSelectButton = new ImageButton(icons.getReverseSelectIcon(),
                reverseSelectLabel);
        reverseSelectButton.setBackground(buttonBackground);
        reverseSelectButton.setForeground(buttonForeground);
        fileSetConstraints.gridx = 3;
        fileSetConstraints.weightx = 1.0;
        fileSetConstraints.anchor = fileSetConstraints.EAST;
        fileSetConstraints.insets = new Insets(0, 5, 5, 0);
        fileSetLayout.setConstraints(reverseSelectButton, fileSetConstraints);
        // Every control is always created, so handleEvent, addEnteredPath and refreshList can
        // reference it. It is only added to the panel when the flags allow.
        if (allowRemove && !hideReverseSelect)
            add(reverseSelectButton);

        removeSelectButton = new ImageButton(icons.getRemoveSelectIcon(),
                removeSelectLabel);
        removeSelectButton.setBackground(buttonBackground);
        removeSelectButton.setForeground(buttonForeground);
        fileSetConstraints.gridx = 4;
        fileSetConstraints.weightx = 0.0;
        fileSetConstraints.anchor = fileSetConstraints.CENTER;
        // RELATIVE makes removeSelectButton the next-to-last cell of its row, before
        // removeAllButton.
        fileSetConstraints.gridwidth = fileSetConstraints.RELATIVE;
        fileSetConstraints.insets = new Insets(0, 0, 5, 0);
        fileSetLayout.setConstraints(removeSelectButton, fileSetConstraints);
        if (allowRemove && !hideRemoveSelect)
            add(removeSelectButton);

        removeAllButton = new ImageButton(icons.getRemoveAllIcon(),
                removeAllLabel);
        removeAllButton.setBackground(buttonBackground);
        removeAllButton.setForeground(buttonForeground);
        fileSetConstraints.gridx = 5;
        fileSetConstraints.weightx = 0.0;
        fileSetConstraints.anchor = fileSetConstraints.WEST;
        fileSetConstraints.fill = fileSetConstraints.HORIZONTAL;
        fileSetConstraints.insets = new Insets(0, 0, 5, 5);
        fileSetLayout.setConstraints(removeAllButton, fileSetConstraints);
        if (allowRemove && !hideRemoveAll)
            add(removeAllButton);


        // Row for path entry.
        fileSetConstraints.insets = topInset;
        fileSetConstraints.anchor = fileSetConstraints.CENTER;
        fileSetConstraints.weightx = 0.0;
        fileSetConstraints.gridy = 4;
        fileSetConstraints.gridheight = 1;

        // The label reuses addLabel with a colon appended, e.g. Add becomes Add:.
        pathLabel = new Label(addLabel + ":", Label.LEFT);
        pathLabel.setForeground(labelForeground);
        fileSetConstraints.gridx = 1;
        fileSetConstraints.gridwidth = 1;
        fileSetConstraints.insets = new Insets(0, 5, 0, 0);
        fileSetLayout.setConstraints(pathLabel, fileSetConstraints);
        if (allowAdd && showEntry)
            add(pathLabel);

        pathField = new TextField(30);
        pathField.setBackground(fieldBackground);
        pathField.setForeground(fieldForeground);
        fileSetConstraints.gridx = 2;
        fileSetConstraints.gridwidth = 3;
        fileSetConstraints.weightx = 1.0;
        fileSetConstraints.insets = fillInset;
        fileSetConstraints.fill = fileSetConstraints.HORIZONTAL;
        fileSetLayout.setConstraints(pathField, fileSetConstraints);
        if (allowAdd && showEntry)
            add(pathField);

        fileSetConstraints.fill = fileSetConstraints.NONE;
        fileSetConstraints.weightx = 0.0;
        addButton = new ImageButton(addLabel);
        addButton.setBackground(buttonBackground);
        addButton.setForeground(buttonForeground);
        fileSetConstraints.gridx = 5;
        fileSetConstraints.gridwidth = 1;
        // The add button spans rows 4 and 5, beside both the field and the check box.
        fileSetConstraints.gridheight = 2;
        fileSetConstraints.insets = new Insets(0, 0, 5, 5);
        fileSetConstraints.fill = fileSetConstraints.HORIZONTAL;
        fileSetConstraints.anchor = fileSetConstraints.NORTHWEST;
        fileSetLayout.setConstraints(addButton, fileSetConstraints);
        if (allowAdd && !hideAdd)
            add(addButton);

        fileSetConstraints.gridy = 5;
        fileSetConstraints.gridheight = 1;
        fileSetConstraints.anchor = fileSetConstraints.WEST;
        fileSetConstraints.insets = new Insets(2, 0, 10, 5);
        recursiveBox = new Checkbox(recursiveLabel);
        recursiveBox.setForeground(checkForeground);
        fileSetConstraints.gridx = 2;
        fileSetConstraints.gridwidth = 3;
        fileSetLayout.setConstraints(recursiveBox, fileSetConstraints);
        if (allowAdd && showEntry)
            add(recursiveBox);

        uploadButton = new ImageButton(icons.getUploadIcon(), uploadLabel);
        uploadButton.setBackground(buttonBackground);
        uploadButton.setForeground(buttonForeground);
        // The upload icon is drawn at the right end of its button.
        uploadButton.alignImageRight();
        fileSetConstraints.gridx = 5;
        fileSetConstraints.gridy = 6;
        fileSetConstraints.gridheight = 1;
        fileSetConstraints.gridwidth = 1;
        fileSetConstraints.insets = new Insets(5, 0, 5, 5);
        fileSetConstraints.fill = fileSetConstraints.HORIZONTAL;
        fileSetLayout.setConstraints(uploadButton, fileSetConstraints);
        if (!hideUpload)
            add(uploadButton);

        show();
    }
}
