/*
 * Shows the entries queued for upload and lets the user add, select, remove and upload them.
 * Adding goes through the text field, a custom FileSelectionDialog or the native AWT FileDialog,
 * depending on the upload client's setting. The upload client owns the queued entries, and
 * refreshList rebuilds the list box from the client's entryTypes table. Batch operations clear
 * updatesEnabled so that refreshList does nothing until the batch ends, then refresh once. A
 * chooser dialog field stays non-null from the moment the dialog opens until its result is
 * applied, and the upload and close actions check that field.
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

import zenbelia.util.StringSorter;

/*
 * Panel that lists the entries queued for upload. It offers buttons for selecting,
 * removing and adding files or directories, a text input for typing a path, and a
 * button that starts the upload.
 */

public class FileUploadPanel extends Panel {
    /** Flags that allow or disallow changes to the list and hide single controls.*/
    private boolean allowAdd = true,
            allowRemove = true,
            showTextInput = true,
            hideUpload = false,
            hideTitle = false,
            hideAdd = false,
            hideSelectAll = false,
            hideRemoveAll = false,
            hideRemoveSelected = false;
    /** Preferred set of colors for panel.*/
    private Color listBackground, panelBackground,
            buttonForeground, buttonBackground,
            textForeground, textBackground,
            checkboxForeground, listForeground, labelForeground;
    /** ActionButton labels.*/
    private String pathLabel_Name,
            uploadLabel_Name,
            removeLabel_Name,
            removeAllLabel_Name,
            selectAllLabel_Name,
            helpText,
            checkboxLabel;
    /** TextField for typing a path to add.*/
    private TextField pathInput;
    /** Checkbox choosing whether typed directories are added recursively.*/
    private Checkbox recursiveCheckbox;
    /** List box showing the queued entries.*/
    private FileListBox fileList;
    /** Localizable set of labels and fonts for the panel.*/
    private DialogResourceSet labels;
    /** ActionButton to upload files.*/
    private ActionButton uploadButton;
    /** ActionButton to add files.*/
    private ActionButton addButton;
    /** ActionButton to select all files.*/
    private ActionButton selectAllButton;
    /** ActionButton to remove all files*/
    private ActionButton removeAllButton;
    /** ActionButton to remove selected files.*/
    private ActionButton removeSelectedButton;
    /** Label for text input to panel.*/
    private Label pathLabel;
    /** Flag to track the source of a path selection.*/
    private boolean fromInput;
    /** Upload client that holds the queued entries.*/
    private UploadClient uploadClient;
    /** Entries added through addFile.*/
    private Hashtable pendingFiles = new Hashtable();
    /** Flag to indicate whether upload has been started by user manually.*/
    private boolean uploadStarted = false;
    /** Flag to indicate whether dialog's close has been activated.*/
    private boolean closeRequested = false;
    /**
     * When false, refreshList returns at once, so a batch of add or remove calls repaints the list
     * only once, when the flag is set back and refreshList is called.
     */
    private boolean updatesEnabled = true;
    /**
     * Non-null from openFileChooser until applyChooserResult consumes a confirmed selection; while
     * it is set, the upload and close actions show the dialog again instead of going ahead.
     */
    private FileSelectionDialog browserDialog;
    /**
     * Native chooser, used only when the upload client asks for native file selection; it is kept
     * and reused across openings.
     */
    private FileDialog nativeDialog;
    /** Never-shown owner frame for the native chooser, created once and reused.*/
    private Frame nativeOwner;
    /**
     * Directory and filter from the previous chooser session, used as defaults when the upload
     * client gives none.
     */
    String lastDirectory,
            lastFilter;

    /** Constructor: Constructs panel, and add files to upload list.*/
    public FileUploadPanel(
            UploadClient uploadClient,
            String[] defaultFiles,
            boolean allowAdd,
            boolean allowRemove,
            boolean showTextInput,
            boolean hideUpload,
            boolean hideTitle,
            boolean hideAdd,
            boolean hideSelectAll,
            boolean hideRemoveAll,
            boolean hideRemoveSelected,
            Color buttonBackground,
            Color buttonForeground,
            Color listBackground,
            Color listForeground,
            Color panelBackground,
            Color labelForeground,
            Color textBackground,
            Color textForeground,
            Color checkboxForeground,
            String uploadLabel,
            String pathLabel,
            String removeSelectedLabel,
            String removeAllLabel,
            String selectAllLabel,
            String helpText,
            String checkboxLabel) {
        // Every flag, color and label is stored before buildUi runs, because buildUi reads all of
        // them to decide which controls to create and add.
        super();

        this.uploadClient = uploadClient;

        this.allowAdd = allowAdd;
        this.allowRemove = allowRemove;
        this.showTextInput = showTextInput;

        this.buttonBackground = buttonBackground;
        this.buttonForeground = buttonForeground;
        this.listBackground = listBackground;
        this.listForeground = listForeground;
        this.panelBackground = panelBackground;

        this.pathLabel_Name = pathLabel;
        this.removeAllLabel_Name = removeAllLabel;
        this.removeLabel_Name = removeSelectedLabel;
        this.selectAllLabel_Name = selectAllLabel;
        this.uploadLabel_Name = uploadLabel;

        this.hideUpload = hideUpload;
        this.hideTitle = hideTitle;
        this.hideAdd = hideAdd;
        this.hideSelectAll = hideSelectAll;
        this.hideRemoveAll = hideRemoveAll;
        this.hideRemoveSelected = hideRemoveSelected;

        this.labelForeground = labelForeground;
        this.textBackground = textBackground;
        this.textForeground = textForeground;
        this.checkboxForeground = checkboxForeground;
        this.helpText = helpText;
        this.checkboxLabel = checkboxLabel;
        // Build user interface.
        buildUi();
        // Add contents of pending files
        this.allowAdd = true;
        // allowAdd is forced to true just above so the default entries are added even when the
        // user may not add. updatesEnabled stays false during the loop so the list is rebuilt once
        // afterwards rather than once per file. A null defaultFiles array throws here.
        updatesEnabled = false;
        for (int a = 0; a < defaultFiles.length; a++)
            addFile(defaultFiles[a]);
        updatesEnabled = true;
        refreshList();
        // Restore proper state.
        this.allowAdd = allowAdd;
    }

    /** Method to build user interface.*/
    private void buildUi() {
        // Supplies the list font and the default button texts; it is built from the upload client.
        labels = new DialogResourceSet(uploadClient);
        // Set main panel background.
        this.setBackground(panelBackground);
        // Grid rows, top to bottom: the list (row 2), the select and remove buttons (3), the path
        // label, field and add button (4), the recursive checkbox (5) and the upload button (6).
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        Insets northInset = new Insets(5, 5, 5, 5),
                centerInset = new Insets(0, 0, 0, 0);
        // Associate layout manager and set spacing.
        setLayout(layout);
        constraints.insets = northInset;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = constraints.NONE;
        // The list spans columns 1 to 5 and is the only component with vertical weight 1, so it
        // takes all extra height when the panel grows.
        fileList = new FileListBox(15,
                labels.getFontName(),
                labels.getFontStyle(),
                labels.getFontSize()
        );

        fileList.setBackground(listBackground);
        fileList.setForeground(listForeground);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.insets = new Insets(5, 5, 5, 5); // restore original value
        constraints.fill = constraints.BOTH;
        layout.setConstraints(fileList, constraints);
        add(fileList);
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        // Create control buttons for selecting/removing items from file list.
        constraints.gridy = 3;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = constraints.NONE;
        // Every control is created even when its flag keeps it off the panel, so the button and
        // field references are never null when handleEvent, addFromInput or removeSelected reach
        // them.
        selectAllButton =
                new ActionButton(labels.getSelectAllText(), selectAllLabel_Name);
        selectAllButton.setBackground(buttonBackground);
        selectAllButton.setForeground(buttonForeground);
        constraints.gridx = 3;
        constraints.weightx = 1.0;
        constraints.anchor = constraints.EAST;
        constraints.insets = new Insets(0, 5, 5, 0);
        layout.setConstraints(selectAllButton, constraints);
        // The selection and removal buttons appear only when removal is allowed and they are not
        // individually hidden.
        if (allowRemove && !hideSelectAll)
            add(selectAllButton);
        removeSelectedButton =
                new ActionButton(labels.getRemoveSelectedText(), removeLabel_Name);
        removeSelectedButton.setBackground(buttonBackground);
        removeSelectedButton.setForeground(buttonForeground);
        constraints.gridx = 4;
        constraints.weightx = 0.0;
        constraints.anchor = constraints.CENTER;
        constraints.gridwidth = constraints.RELATIVE;
        constraints.insets = new Insets(0, 0, 5, 0);
        layout.setConstraints(removeSelectedButton, constraints);
        if (allowRemove && !hideRemoveSelected)
            add(removeSelectedButton);
        removeAllButton =
                new ActionButton(labels.getRemoveAllText(), removeAllLabel_Name);
        removeAllButton.setBackground(buttonBackground);
        removeAllButton.setForeground(buttonForeground);
        constraints.gridx = 5;
        constraints.weightx = 0.0;
        constraints.anchor = constraints.WEST;
        constraints.fill = constraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 5, 5);
        layout.setConstraints(removeAllButton, constraints);
        if (allowRemove && !hideRemoveAll)
            add(removeAllButton);
        // Create text input for paths.
        constraints.insets = northInset; // restore original value
        constraints.anchor = constraints.CENTER;
        constraints.weightx = 0.0;
        constraints.gridy = 4;
        constraints.gridheight = 1;
        // The label text gets a trailing colon; the same name also labels the add button below.
        pathLabel = new Label(pathLabel_Name + ":", Label.LEFT);
        pathLabel.setForeground(labelForeground);
        constraints.gridx = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 5, 0, 0);
        layout.setConstraints(pathLabel, constraints);
        // The label, text field and checkbox share one condition: adding must be allowed and the
        // text input must be enabled.
        if (allowAdd && showTextInput)
            add(pathLabel);
        pathInput = new TextField(30);
        pathInput.setBackground(textBackground);
        pathInput.setForeground(textForeground);
        constraints.gridx = 2;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = constraints.HORIZONTAL;
        layout.setConstraints(pathInput, constraints);
        if (allowAdd && showTextInput)
            add(pathInput);
        // Create add button.
        constraints.fill = constraints.NONE;
        constraints.weightx = 0.0;
        // gridheight 2 lets the add button span rows 4 and 5, beside both the text field and the
        // recursive checkbox.
        addButton = new ActionButton(pathLabel_Name);
        addButton.setBackground(buttonBackground);
        addButton.setForeground(buttonForeground);
        constraints.gridx = 5;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.insets = new Insets(0, 0, 5, 5);
        constraints.fill = constraints.HORIZONTAL;
        constraints.anchor = constraints.NORTHWEST;
        layout.setConstraints(addButton, constraints);
        if (allowAdd && !hideAdd)
            add(addButton);
        // Add recursion checkbox.
        constraints.gridy = 5;
        constraints.gridheight = 1;
        constraints.anchor = constraints.WEST;
        constraints.insets = new Insets(2, 0, 10, 5);
        recursiveCheckbox = new Checkbox(checkboxLabel);
        recursiveCheckbox.setForeground(checkboxForeground);
        constraints.gridx = 2;
        constraints.gridwidth = 3;
        layout.setConstraints(recursiveCheckbox, constraints);
        if (allowAdd && showTextInput)
            add(recursiveCheckbox);
        // Create upload button.
        uploadButton =
                new ActionButton(labels.getUploadText(), uploadLabel_Name);
        uploadButton.setBackground(buttonBackground);
        uploadButton.setForeground(buttonForeground);
        uploadButton.prepare();
        constraints.gridx = 5;
        constraints.gridy = 6;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 5, 5);
        constraints.fill = constraints.HORIZONTAL;
        layout.setConstraints(uploadButton, constraints);
        // Hiding the upload button depends on hideUpload alone, not on allowAdd or allowRemove.
        if (!hideUpload)
            add(uploadButton);
        show();
    }

    /**
     * Rebuilds the list box from the upload client's entryTypes table, grouped by entry type. The
     * cast means the upload client must be a SelectableUploadClient.
     */
    private void refreshList() {
        if (updatesEnabled) {
            String[] table;
            int cnt = 0;

            fileList.clearEntries();
            // The array is sized from entryTypes, the same table the loop below fills it from.
            table = new String[((SelectableUploadClient) uploadClient).entryTypes.size()];
            // Both enumerations come from the same unchanged Hashtable, so keys and values come
            // out in matching order and each path is paired with its own type.
            Enumeration pathsEnum = ((SelectableUploadClient) uploadClient).entryTypes.keys();
            Enumeration typesEnum = ((SelectableUploadClient) uploadClient).entryTypes.elements();
            // Prefix each path with its type so that sorting keeps the types grouped.
            while (pathsEnum.hasMoreElements()) {
                String type = (String) typesEnum.nextElement();
                // Any type other than the two literal markers "\file" and "\dir" is shown as a
                // recursive directory entry.
                if (type.equals("\\file"))
                    table[cnt] = "f" + (String) pathsEnum.nextElement();
                else if (type.equals("\\dir"))
                    table[cnt] = "d" + (String) pathsEnum.nextElement();
                else
                    table[cnt] = "r" + (String) pathsEnum.nextElement();

                cnt++;
            }

            // Every string starts with its one-letter type tag, so sorting keeps entries of the
            // same type next to each other; the tag is stripped again below.
            StringSorter.sort(table, true);

            for (int a = 0; a < table.length; a++)
                if (table[a].startsWith("f"))
                    fileList.addFileEntry(table[a].substring(1));
                else if (table[a].startsWith("d"))
                    fileList.addDirectoryEntry(table[a].substring(1));
                else
                    fileList.addRecursiveEntry(table[a].substring(1));
        }
    }

    /** Adds an entry to the panel's list and refreshes the display.*/
    public synchronized void addFile(String fileName) {
        // Null names are ignored. The entry goes into pendingFiles with an empty value; only the
        // key is used, so adding the same name twice leaves one entry.
        if (!allowAdd || fileName == null)
            return;
        pendingFiles.put(fileName, "");
        refreshList();
    }

    /** Removes an entry from the panel's list and refreshes the display.*/
    public synchronized void removeFile(String fileName) {
        // Does nothing while removal is disallowed; removing a name that is not in pendingFiles
        // leaves the table unchanged but still refreshes.
        if (!allowRemove || fileName == null)
            return;
        pendingFiles.remove(fileName);
        refreshList();
    }

    // Moves the panel, ignoring any failure.
    public void setLocation(int x, int y) {
        // Any Throwable from the superclass call is swallowed, so a failed move leaves the panel
        // where it was.
        try {
            super.setLocation(x, y);
        } catch (Throwable t1) {
        }
    }

    // Adds the entries chosen in the last file selection dialog to the upload client.
    public void applyChooserResult() {
        // The custom chooser is applied only after the user confirms it; an unconfirmed dialog is
        // kept so the upload and close actions can show it again.
        if (!uploadClient.getUseNativeFileSelection()) {
            if (browserDialog != null &&
                    browserDialog.isConfirmed()) {
                updatesEnabled = false;
                // Get selected files.
                String[] items = browserDialog.getSelectedDirectories();
                if (items != null)
                    for (int a = 0; a < items.length; a++)
                        uploadClient.addFile(items[a]);
                // Get selected recursive directories.
                items = browserDialog.getSelectedType();
                // Names ending in a dot are skipped here and in the next loop, so entries such as
                // "." and ".." are never queued.
                if (items != null)
                    for (int a = 0; a < items.length; a++)
                        if (!items[a].endsWith(".") && !items[a].endsWith(".."))
                            uploadClient.addDirectoryRecursive(items[a]);
                // Get selected directories.
                items = browserDialog.getCurrentPath();
                if (items != null)
                    for (int a = 0; a < items.length; a++)
                        if (!items[a].endsWith(".") && !items[a].endsWith(".."))
                            uploadClient.addDirectory(items[a]);
                updatesEnabled = true;
                refreshList();
                // The filter and directory are remembered for the next openFileChooser call, and
                // only when something was chosen.
                if (browserDialog.getSelectedDirectories() != null)
                    lastFilter = browserDialog.getSelectedDirectoriesForMode();
                if (browserDialog.getCurrentPath() != null ||
                        browserDialog.getSelectedType() != null ||
                        browserDialog.getSelectedDirectories() != null)
                    lastDirectory = browserDialog.getSelectedFiles();
                // Clearing the field tells startUploadAction and handleClose that no chooser is
                // pending, and makes the next openFileChooser build a new dialog.
                browserDialog = null;
            }
        } else {
            if (nativeDialog != null) {
                updatesEnabled = false;
                // The directory and file name returned by the dialog are joined, as in
                // openFileChooser, and queued only when both are non-null.
                String selection = nativeDialog.getFile();
                if (selection != null && nativeDialog.getDirectory() != null)
                    uploadClient.addFile(nativeDialog.getDirectory() + selection);
                updatesEnabled = true;
                refreshList();
                nativeDialog = null;
            }
        }
    }

    /** Handles button actions and window closing.*/
    public boolean handleEvent(Event e) {
        // All three buttons and the text field report AWT 1.0 ACTION_EVENTs. Enter in the text
        // field adds a non-empty path without opening the chooser on failure, and the add button
        // opens the chooser when the path is empty or cannot be added.
        if (e.id == Event.ACTION_EVENT) {
            if (e.target.equals(selectAllButton))
                toggleSelectAll();
            else if (e.target.equals(removeSelectedButton))
                removeSelected();
            else if (e.target.equals(removeAllButton))
                removeAll();
            else if (e.target.equals(pathInput)) {
                if (pathInput.getText().length() > 0) {
                    fromInput = true;
                    addFromInput();
                }
            } else if (e.target.equals(addButton)) {
                fromInput = false;
                addFromInput();
            } else if (e.target.equals(uploadButton)) {
                // Text still in the field is queued before the upload starts, so a typed but
                // unadded path is not lost.
                if (pathInput.getText().length() > 0) {
                    fromInput = true;
                    addFromInput();
                }
                startUploadAction();
            }
        } else if (e.id == Event.WINDOW_DESTROY)
            handleClose();
        // The event is always passed on to the superclass as well, whether or not it was handled
        // here.
        return super.handleEvent(e);
    }

    /**
     * With the custom chooser, the upload starts only when no chooser dialog is pending; otherwise
     * the dialog is brought to the front instead. With the native chooser, any open dialog is
     * disposed first and the upload starts at once.
     */
    private void startUploadAction() {
        if (!uploadClient.getUseNativeFileSelection()) {
            if (browserDialog == null) {
                uploadStarted = true;
                uploadClient.startUpload();
            } else {
                browserDialog.show();
            }
        } else {
            if (nativeDialog != null)
                nativeDialog.dispose();
            uploadStarted = true;
            uploadClient.startUpload();
        }
    }

    /**
     * Mirrors startUploadAction. A pending custom chooser is shown again instead of closing. A
     * visible native dialog is shown again; otherwise any native dialog is disposed and both flags
     * are set.
     */
    private void handleClose() {
        if (!uploadClient.getUseNativeFileSelection()) {
            if (browserDialog == null) {
                closeRequested = true;
                uploadStarted = true;
            } else {
                browserDialog.show();
            }
        } else {
            if (nativeDialog == null) {
                closeRequested = true;
                uploadStarted = true;
            } else if (nativeDialog.isVisible()) {
                nativeDialog.show();
            } else {
                nativeDialog.dispose();
                closeRequested = true;
                uploadStarted = true;
            }
        }
    }

    private void openFileChooser() {
        if (allowAdd) {
            if (!uploadClient.getUseNativeFileSelection()) {
                String currentDirectory, currentFilter;
                currentDirectory = null;
                currentFilter = null;
                // The upload client's directory wins; lastDirectory is used only when the client
                // gives none, and the dialog gets null when neither exists.
                if (uploadClient.getDirectory() == null) {
                    if (lastDirectory != null)
                        currentDirectory = lastDirectory;
                } else
                    currentDirectory = uploadClient.getDirectory();
                // && binds tighter than ||, so the client's pattern is used when it is specific or
                // when no filter has been remembered. Example: "*.txt" is always used, while "*"
                // with lastFilter "*.doc" gives "*.doc".
                if (!uploadClient.getFilterPattern().equals("*.*") &&
                        !uploadClient.getFilterPattern().equals("*") ||
                        lastFilter == null)
                    currentFilter = uploadClient.getFilterPattern();
                else currentFilter = lastFilter;
                // A new custom dialog is built only when none is pending; otherwise the pending
                // one is shown again and its result is still read later by applyChooserResult.
                if (browserDialog == null)
                    browserDialog = new FileSelectionDialog(this, currentDirectory, currentFilter, buttonBackground, buttonForeground, listBackground, listForeground, panelBackground);
                else browserDialog.show();
            } else {
                if (nativeDialog == null) {
                    // A never-shown Frame, created once and reused, serves as owner, since
                    // FileDialog needs a Frame parent.
                    if (nativeOwner == null)
                        nativeOwner = new Frame();
                    Frame parent = nativeOwner;
                    nativeDialog = new FileDialog(parent, "File Selection for Upload");
                    if (uploadClient.getDirectory() == null) {
                        if (lastDirectory != null)
                            nativeDialog.setDirectory(lastDirectory);
                    } else
                        nativeDialog.setDirectory(uploadClient.getDirectory());
                    // FileDialog is modal, so show() returns only after the user closes it, and
                    // the result can be read straight away.
                    nativeDialog.show();

                    String productInputFileName;
                    String dir, file;
                    file = nativeDialog.getFile();
                    dir = nativeDialog.getDirectory();
                    // The path is the directory and name joined directly. It is queued only when
                    // both parts are non-null; cancelling returns a null file, so nothing is
                    // added.
                    productInputFileName = dir + file;
                    if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null) {
                        lastDirectory = nativeDialog.getDirectory();
                        uploadClient.addFile(productInputFileName);
                    }
                    updatesEnabled = true;
                    refreshList();
                    nativeDialog.setVisible(false);
                } else {
                    // Same steps as above, reusing the existing native dialog instead of building
                    // a new one.
                    if (uploadClient.getDirectory() == null) {
                        if (lastDirectory != null)
                            nativeDialog.setDirectory(lastDirectory);
                    } else
                        nativeDialog.setDirectory(uploadClient.getDirectory());
                    nativeDialog.show();

                    String productInputFileName;
                    String dir, file;
                    file = nativeDialog.getFile();
                    dir = nativeDialog.getDirectory();
                    productInputFileName = dir + file;
                    if (nativeDialog.getFile() != null && nativeDialog.getDirectory() != null) {
                        lastDirectory = nativeDialog.getDirectory();
                        uploadClient.addFile(productInputFileName);
                    }
                    updatesEnabled = true;
                    refreshList();
                    nativeDialog.setVisible(false);
                }
            }
        }
    }

    /** Adds the typed file or directory; otherwise opens the file chooser unless the path came from the text input.*/
    private void addFromInput()	{
        // Tries the typed text as a file first, then as a directory, recursive when the checkbox
        // is ticked. The field is cleared as soon as one add succeeds.
        if (allowAdd) {
            String path = pathInput.getText();
            if (path.length() > 0)	{
                if (uploadClient.addFile(path)) {
                    pathInput.setText(null);
                    return;
                }
                if (recursiveCheckbox.getState())	{
                    if (uploadClient.addDirectoryRecursive(path)) {
                        pathInput.setText(null);
                        return;
                    }
                } else if (uploadClient.addDirectory(path)) {
                    pathInput.setText(null);
                    return;
                }
                // When the text came from pressing Enter or from the upload button, a failed add
                // just leaves the text in place. From the add button, an empty or failed path
                // opens the chooser.
                if (fromInput)
                    return;
            }

            openFileChooser();
        }
    }

    /**	Removes selected file names from the file list.*/
    private void removeSelected()
    {
        if(allowRemove)
        {
            // Each selected entry is removed from the upload client with updates off, then the
            // list is rebuilt once.
            updatesEnabled = false;
            String temp[] = fileList.getSelectedEntries();
            for(int a = 0; a < temp.length; a++)
                uploadClient.removeFile(temp[a]);
            updatesEnabled = true;
            refreshList();
        }
    }

    /**	Removes all file names from file list.*/
    public synchronized void removeAll()
    {
        if(allowRemove)
        {
            updatesEnabled = false;
            // The names to remove come from pendingFiles, and each one is removed through the
            // upload client.
            Enumeration enumeration = pendingFiles.keys();;
            while(enumeration.hasMoreElements())
                uploadClient.removeFile((String) enumeration.nextElement());
            updatesEnabled = true;
            refreshList();
        }
    }

    /**
     * Inverts the selection of every entry rather than selecting all of them. Example: with
     * entries 0 and 1 where only 0 is selected, afterwards only 1 is selected.
     */
    private void toggleSelectAll() {
        for (int a = fileList.getEntryCount() - 1; a >= 0; a--)
            if (fileList.isEntrySelected(a))
                fileList.deselectEntry(a);
            else fileList.selectEntry(a);
    }

    protected UploadClient getUploadClient() {
        return uploadClient;
    }
}
