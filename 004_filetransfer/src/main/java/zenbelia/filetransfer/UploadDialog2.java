/*
 * Presents a window in which the user assembles the files and directories an UploadClient will
 * send, and then either starts the upload or cancels. Entries come from a typed path, the custom
 * FileSelectionDialog or the native FileDialog; client.getUseNativeFileSelection decides between
 * the two dialogs. Every entry is handed to the client, and the visible list is always rebuilt
 * from client.entryTable. Batch operations set refreshSuspended to false and then back to true, so
 * that refreshFileList runs only once at the end. Upload and cancel both set uploadStarted and
 * dispose the window, and cancelled tells the two apart for callers that poll isUploadStarted and
 * isCancelled.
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

import zenbelia.util.StringArraySorter;

public class UploadDialog2 extends Frame {
 /**
  * Directory last picked in a browse dialog; it opens the next browse when the client gives no
  * default directory.
  */
 String lastDirectory=null;
 /**
  * File type last chosen in the custom chooser; it is reused only when the client filter is a
  * plain wildcard.
  */
 String lastFilter=null;
 private UploadClient client;
 private boolean allowAdd=true;
 private boolean allowRemove=true;
 private boolean allowDirectoryInput=true;
 private boolean hideUploadButton=false;
 private boolean hideCancelButton=false;
 private boolean hideBrowseButton=false;
 private boolean hideRemoveCheckedButton=false;
 private boolean hideRemoveAllButton=false;
 private boolean hideRemoveSelectedButton=false;

 private TextField pathField;
 private Checkbox recurseCheckbox;
 private FileListPanel fileList;
 private DialogResources resources;
 private DialogButton uploadButton;
 private DialogButton cancelButton;
 private DialogButton browseButton;
 private DialogButton removeCheckedButton;
 private DialogButton removeAllButton;
 private DialogButton removeSelectedButton;
 private Label infoLabel;
 /**
  * True when the path text was submitted by Enter or by the upload button; a path that cannot be
  * added then does not open the browse dialog.
  */
 private boolean textSubmitted;
 /**
  * Keys are the paths passed to selectFile and values are empty strings, so only the keys matter.
  */
 private Hashtable selectedFiles=new Hashtable();
 /**
  * Marks the window as finished and is set by both upload and cancel; cancelled tells which one
  * happened.
  */
 private boolean uploadStarted=false;
 private boolean cancelled=false;
 /**
  * When true, refreshFileList rebuilds the list; batch operations set it to false, so any redraw
  * triggered in between does nothing.
  */
 private boolean refreshSuspended=true;
 /**
  * Non-null while a custom chooser is pending; applyChooserResults sets it back to null once the
  * chooser has been confirmed.
  */
 private FileSelectionDialog chooser=null;
 private FileDialog nativeDialog=null;
 private Color buttonBackground;
 private Color buttonForeground;
 private Color listBackground;
 private Color listForeground;
 private Color background;
 private String browseText;
 private String cancelText;
 private String uploadText;
 private String removeSelectedText;
 private String removeAllText;
 private String removeCheckedText;
 private Color labelForeground;
 private Color textBackground;
 private Color textForeground;
 private Color checkboxForeground;
 private String helpText;
 private String recurseText;

 /**
  * Acts only when removal is allowed, and ignores a null path.
  */
 public synchronized void deselectFile(String path) {
  if(allowRemove) {
   if(path!=null) {
    selectedFiles.remove(path);
    refreshFileList();
   }
  }
 }

 public void setLocation(int x, int y) {
  // failures of the underlying AWT implementation are ignored
  try { super.setLocation(x, y); }
  catch(Throwable t) {}
 }

 /**
  * Passes each path in selectedFiles to the client for removal, blocks refreshes during the loop
  * and refreshes once afterwards.
  */
 private synchronized void removeAllFiles() {
  if(allowRemove) {
   refreshSuspended=false;
   Enumeration enum1 = selectedFiles.keys();
   String entry = null;
   while(enum1.hasMoreElements()) {
    entry = (String) enum1.nextElement();
    client.removeFile(entry);
   }
   refreshSuspended=true;
   refreshFileList();
  }
 }

 /**
  * Rebuilds the visible list from the client's entries; it does nothing while refreshSuspended is
  * false.
  */
 private void refreshFileList() {
  if(refreshSuspended) {
   fileList.clear();
   String[] items=new String[client.entryTable.size()];
   String p;
   int index = 0;
   // Keys and elements are enumerated side by side and each step takes one of each, so a path
   // stays paired with its type only while both enumerations walk the table in the same order.
   Enumeration enumpaths = client.entryTable.keys();
   Enumeration enumtypes = client.entryTable.elements();
   while(enumpaths.hasMoreElements()) {
    p = (String) enumtypes.nextElement();
    // Each path gets a one-letter tag from its type: "\\file" gives f, "\\dir" gives d and
    // anything else gives r. For example, a "\\dir" entry C:\docs becomes dC:\docs.
    if(p.equals("\\file")) {
     items[index]="f"+(String) enumpaths.nextElement();
    }
    else if(p.equals("\\dir")) {
     items[index]="d"+(String) enumpaths.nextElement();
    }
    else {
     items[index]="r"+(String) enumpaths.nextElement();
    }
    index++;
   }
   // The tag stays with its path through the sort and is stripped below to choose the add method
   // and icon, so dC:\docs ends up as addDirectory("C:\docs").
   StringArraySorter.sort(items, true);
   for(int i=0; i<items.length; i++) {
    if(items[i].startsWith("f")) {
     fileList.addFile(items[i].substring(1));
    }
    else if(items[i].startsWith("d")) {
     fileList.addDirectory(items[i].substring(1));
    }
    else {
     fileList.addRecursiveDirectory(items[i].substring(1));
    }
   }
  }
 }

 /**
  * While a custom chooser is pending, the upload button shows it again instead of starting;
  * otherwise the window is marked finished and disposed before the client starts uploading.
  */
 private void uploadSelected() {
  if(client.getUseNativeFileSelection()==false) {
   if(chooser == null) {
    uploadStarted = true;
    dispose();
    client.startUpload();
   }
   else chooser.show();
  }
  else {
   // In native mode any kept FileDialog is disposed first, so it does not outlive the window.
   if(nativeDialog != null) { nativeDialog.dispose(); }
   uploadStarted = true;
   dispose();
   client.startUpload();
  }
 }

 private void browseFiles() {
  if(allowAdd) {
   if(client.getUseNativeFileSelection()==false) {
    String looklocation = null;
    String lookfilter = null;

    // The start directory is the client default if one is set, otherwise the last directory
    // picked, otherwise null.
    if (client.getDefaultDirectory() == null) {
     if(lastDirectory != null) { looklocation = lastDirectory; }
    }
    else { looklocation = client.getDefaultDirectory(); }
    // The remembered filter replaces the client filter only when the client filter is "*.*" or
    // "*"; a filter such as "*.txt" is always used as given.
    if( (client.getFileFilter().equals("*.*") || client.getFileFilter().equals("*")) && (lastFilter != null) ) { lookfilter = lastFilter; }
    else { lookfilter = client.getFileFilter(); }
    // The chooser is created once and shown again on later browses. applyChooserResults reads back
    // its picks and drops it after a confirmed choice, so the next browse builds a new chooser
    // with the updated directory and filter.
    if(chooser==null) { chooser=new FileSelectionDialog(this, looklocation, lookfilter, buttonBackground, buttonForeground, listBackground, listForeground, background); }
    else { chooser.show(); }
   }
   else {
    if(nativeDialog==null) {
     // The native dialog is owned by a new Frame and kept in nativeDialog, so later browses reuse
     // it.
     Frame frame = new Frame();
     nativeDialog=new FileDialog(frame, "File Selection for Upload");
     if (client.getDefaultDirectory() == null) {
      if(lastDirectory != null) { nativeDialog.setDirectory(lastDirectory); }
     }
     else nativeDialog.setDirectory(client.getDefaultDirectory());
     // show on a FileDialog blocks until the user closes it, so the choice can be read directly
     // afterwards.
     nativeDialog.show();
     String file = nativeDialog.getFile();
     String directory = nativeDialog.getDirectory();
     // fullname is used only when both parts are non-null; cancelling leaves getFile null, and
     // nothing is added.
     String fullname = directory + file;
     if((nativeDialog.getFile() != null) && (nativeDialog.getDirectory() != null)) { lastDirectory=nativeDialog.getDirectory(); client.addFile(fullname); }
     refreshSuspended=true;
     refreshFileList();
     nativeDialog.setVisible(false);
    }
    else {
     // Repeats the steps above with the kept dialog, resetting its directory before each show.
     if (client.getDefaultDirectory() == null) {
       if(lastDirectory != null) { nativeDialog.setDirectory(lastDirectory); }
     }
     else nativeDialog.setDirectory(client.getDefaultDirectory());
     nativeDialog.show();
     String file = nativeDialog.getFile();
     String directory = nativeDialog.getDirectory();
     String fullname = directory + file;
     if((nativeDialog.getFile() != null) && (nativeDialog.getDirectory() != null)) { lastDirectory=nativeDialog.getDirectory(); client.addFile(fullname); }
     refreshSuspended=true;
     refreshFileList();
     nativeDialog.setVisible(false);
    }
   }
  }
 }

 /**
  * Treats the list's selected items as paths and passes each one to the client for removal, with a
  * single refresh at the end.
  */
 private void removeSelectedFiles() {
  if(allowRemove) {
   refreshSuspended=false;
   String[] items=fileList.getSelectedItems();
   for(int i=0; i<items.length; i++) client.removeFile(items[i]);
   refreshSuspended=true;
   refreshFileList();
  }
 }

 public boolean isUploadStarted() { return uploadStarted; }

 // produces new window
 public UploadDialog2(UploadClient client, String[] files, boolean allowadd, boolean allowremove, boolean allowdirectoryinput, boolean hideUpload, boolean hideCancel, boolean hideBrowse, boolean hideRemoveChecked, boolean hideRemoveAll, boolean hideRemoveSelected, Color buttonBackground, Color buttonForeground, Color listBackground, Color listForeground, Color background, Color labelForeground, Color textBackground, Color textForeground, Color checkboxForeground, String title, String uploadText, String cancelText, String browseText, String removeSelectedText, String removeAllText, String removeCheckedText, String helpText, String recurseText) {
  super(title);
  this.client = client;
  allowAdd=allowadd;
  allowRemove=allowremove;
  allowDirectoryInput=allowdirectoryinput;
  this.buttonBackground = buttonBackground;
  this.buttonForeground = buttonForeground;
  this.listBackground = listBackground;
  this.listForeground = listForeground;
  this.background = background;
  this.browseText = browseText;
  this.cancelText = cancelText;
  this.removeAllText = removeAllText;
  this.removeSelectedText = removeSelectedText;
  this.removeCheckedText = removeCheckedText;
  this.uploadText = uploadText;
  this.hideUploadButton = hideUpload;
  this.hideCancelButton = hideCancel;
  this.hideBrowseButton = hideBrowse;
  this.hideRemoveCheckedButton = hideRemoveChecked;
  this.hideRemoveAllButton = hideRemoveAll;
  this.hideRemoveSelectedButton = hideRemoveSelected;
  this.labelForeground = labelForeground;
  this.textBackground = textBackground;
  this.textForeground = textForeground;
  this.checkboxForeground = checkboxForeground;
  this.helpText = helpText;
  this.recurseText = recurseText;
  // Resources are looked up through the client and must exist before buildLayout, which takes its
  // icons from them.
  resources=new DialogResources(this.client);
  setIconImage(resources.getWindowIcon());
  // buildLayout also packs and shows the frame, so the window appears before the initial files are
  // listed.
  buildLayout();
  // Adding is forced on so the initial files are accepted even when the user may not add files;
  // the caller's setting is restored at the end.
  allowAdd=true;
  // Refresh is blocked while the initial files are selected and runs once afterwards.
  refreshSuspended=false;
  for(int i=0; i<files.length; i++) {
   selectFile(files[i]);
  }
  refreshSuspended=true;
  refreshFileList();
  allowAdd=allowadd;
 }

 public boolean isCancelled() { return cancelled; }

 protected UploadClient getClient() { return client; }

 /**
  * A path that is already present is overwritten, so it is listed once; nothing happens when
  * adding is not allowed or the path is null.
  */
 public synchronized void selectFile(String path) {
  if(allowAdd) {
   if(path!=null) {
    selectedFiles.put(path, "");
    refreshFileList();
   }
  }
 }

 /**
  * Applies the picks of a confirmed custom chooser; an unconfirmed chooser is kept, so browse,
  * upload and cancel show it again.
  */
 public void applyChooserResults() {
  if(client.getUseNativeFileSelection()==false) {
   if(chooser!=null) {
    if(chooser.isConfirmed()) {
     refreshSuspended=false;
     String[] files=chooser.getSelectedFiles();
     // Files are added one by one, directories from getSelectedDirectories are added recursively,
     // and those from getSelectedDirectoriesForMode are added without recursion.
     if(files!=null) for(int i=0; i<files.length; i++) client.addFile(files[i]);
     String[] dirs=chooser.getSelectedDirectories();
     // Paths ending in "." or ".." are skipped, so the current and parent directory entries are
     // never added.
     if(dirs!=null) for(int i=0; i<dirs.length; i++) { if(!((dirs[i].endsWith(".")) || (dirs[i].endsWith(".."))) ) client.addDirectoryRecursive(dirs[i]); }
     String[] fordirs=chooser.getSelectedDirectoriesForMode();
     if(fordirs!=null) for(int i=0; i<fordirs.length; i++) { if(!((fordirs[i].endsWith(".")) || (fordirs[i].endsWith("..") )) ) client.addDirectory(fordirs[i]); }
     refreshSuspended=true;
     refreshFileList();
     // The filter is remembered only when files were picked, while the directory is remembered
     // whenever anything was picked.
     if(chooser.getSelectedFiles()!=null) { lastFilter=chooser.getSelectedType(); }
     if( (chooser.getSelectedDirectoriesForMode()!=null) || (chooser.getSelectedDirectories()!=null) || (chooser.getSelectedFiles()!=null) ) { 
      lastDirectory=chooser.getCurrentPath();
     }
     // Dropping the chooser lets the next browse build a new one and lets upload and cancel act
     // directly.
     chooser=null;
    }
   }
  }
  else {
   // In native mode the dialog's chosen file is added and the kept dialog reference is cleared.
   if(nativeDialog!=null) {
    refreshSuspended=false;
    String file=nativeDialog.getFile();
    client.addFile(file);
    refreshSuspended=true;
    refreshFileList();
    Frame owner=(Frame) nativeDialog.getParent();
    nativeDialog.dispose();
    owner.dispose();
    nativeDialog=null;
   }
  }
 }

 /**
  * A pending custom chooser is shown again instead of closing; otherwise the window is marked
  * cancelled and finished, then disposed.
  */
 private void cancelDialog() {
  if(client.getUseNativeFileSelection()==false) {
   if(chooser==null) {
    cancelled=true;
    uploadStarted = true;
    dispose();
   }
   else {
    chooser.show();
   }
  }
  else {
   if(nativeDialog==null) {
    cancelled=true;
    uploadStarted = true;
    dispose();
   }
   else if(nativeDialog.isVisible()) {
    // an open native file dialog is brought back instead of closing the window
    nativeDialog.show();
   }
   else {
    // A kept but hidden native dialog is disposed along with the window.
    nativeDialog.dispose();
    cancelled=true;
    uploadStarted = true;
    dispose();
   }
  }
 }

 /**
  * A non-empty path is tried first as a file and then as a directory, recursively when the box is
  * checked; the first success clears the field and returns. For example, C:\data with the box
  * checked goes on to addDirectoryRecursive once addFile returns false.
  */
 private void addPathEntry() {
  if(allowDirectoryInput) {
   String path=pathField.getText();
   if(path.length()>0)
   {
    if(client.addFile(path)) { pathField.setText(null); return; }
    if(recurseCheckbox.getState()) {
     if(client.addDirectoryRecursive(path)) { pathField.setText(null); return; }
    }
    else if(client.addDirectory(path)) { pathField.setText(null); return; }
    // A typed and submitted path that cannot be added stops here; an empty field, or a failed path
    // from the browse button, opens the file browser.
    if(textSubmitted) return;
   }
   browseFiles();
  }
  else browseFiles();
 }

 private void removeCheckedFiles() {
  // toggles the selection state of every list entry
  for(int i=fileList.getItemCount()-1; i>=0; i--) {
   if(fileList.isSelected(i)) fileList.deselect(i);
   else fileList.select(i);
  }
 }

 public boolean handleEvent(Event event) {
  if(event.id==event.ACTION_EVENT) {
   // All target components are created in buildLayout even when they are hidden, so these
   // comparisons never meet a null field.
   if(event.target.equals(removeCheckedButton)) { removeCheckedFiles(); }
   else if(event.target.equals(removeSelectedButton)) { removeSelectedFiles(); }
   else if(event.target.equals(removeAllButton)) { removeAllFiles(); }
   else if(event.target.equals(pathField)) {
    // Pressing Enter in an empty field is ignored.
    if(pathField.getText().length()>0) { textSubmitted=true; addPathEntry(); }
   }
   else if(event.target.equals(browseButton)) { textSubmitted=false; addPathEntry(); }
   else if(event.target.equals(uploadButton)) {
    // Text left in the path field is added before the upload starts, with textSubmitted set so
    // that a path which cannot be added does not open the browser.
    if(pathField.getText().length()>0) { textSubmitted=true; addPathEntry(); }
    uploadSelected();
   }
   else if(event.target.equals(cancelButton)) { cancelDialog(); }
  }
  else if(event.id==event.WINDOW_DESTROY) {
   // Closing the window is handled exactly like the cancel button.
   cancelDialog();
  }
  return super.handleEvent(event);
 }

 /**
  * Lays the window out on a GridBagLayout: the list on row 2 across columns 1 to 5 and the remove
  * buttons on row 3. The label, path field and browse button sit on row 4, with browse spanning
  * into row 5 beside the recurse box. Upload and cancel sit on row 6 at columns 4 and 5. One
  * constraints object is reused, so each component inherits every setting not changed before it.
  */
 private void buildLayout() {
  setBackground(background);
  GridBagLayout layout=new GridBagLayout();
  GridBagConstraints constraints=new GridBagConstraints();
  Insets fillinset = new Insets(5,5,5,5);
  Insets noinset = new Insets(0,0,0,0);
  setLayout(layout);
  constraints.insets=fillinset;
  constraints.weightx=0.0;
  constraints.weighty=0.0;
  constraints.fill=GridBagConstraints.NONE;

  // first show files list to be uploaded
  fileList=new FileListPanel(15, resources.getFileIcon(), resources.getDirectoryIcon(), resources.getRecursiveDirectoryIcon());
  fileList.setBackground(listBackground);
  fileList.setForeground(listForeground);
  constraints.gridx=1;
  constraints.gridy=2;
  constraints.weightx=1.0;
  constraints.weighty=1.0;
  constraints.gridheight=1;
  constraints.gridwidth=5;
  constraints.insets=new Insets(5, 5, 5, 5);
  constraints.fill=GridBagConstraints.BOTH;
  layout.setConstraints(fileList, constraints);
  add(fileList);

  // now add a couple of file utility/housekeeping buttons:
  constraints.weightx=0.0;
  constraints.weighty=0.0;
  constraints.gridy=3;
  constraints.gridheight=1;
  constraints.gridwidth=1;
  constraints.fill=GridBagConstraints.NONE;
  // Every control is created and styled even when hidden, and is added only when its permission
  // and hide flag allow it.
  removeCheckedButton=new DialogButton(resources.getRemoveCheckedIcon(), removeCheckedText);
  removeCheckedButton.setBackground(buttonBackground);
  removeCheckedButton.setForeground(buttonForeground);
  constraints.gridx=1;
  constraints.gridwidth=3;
  constraints.weightx=1.0;
  constraints.anchor=GridBagConstraints.EAST;
  constraints.insets=new Insets(0, 5, 5, 0);

  layout.setConstraints(removeCheckedButton, constraints);
  if(allowRemove && !hideRemoveCheckedButton) add(removeCheckedButton);
  // to remove selected files
  constraints.gridwidth=1;
  removeSelectedButton=new DialogButton(resources.getRemoveSelectedIcon(), removeSelectedText);
  removeSelectedButton.setBackground(buttonBackground);
  removeSelectedButton.setForeground(buttonForeground);
  constraints.gridx=4;
  constraints.weightx=0.0;
  constraints.anchor=GridBagConstraints.CENTER;
  constraints.gridwidth=GridBagConstraints.RELATIVE;
  constraints.insets=new Insets(0, 0, 5, 0);
  layout.setConstraints(removeSelectedButton, constraints);
  if(allowRemove && !hideRemoveSelectedButton) add(removeSelectedButton);
  // to clean up list of files
  removeAllButton=new DialogButton(resources.getRemoveAllIcon(), removeAllText);
  removeAllButton.setBackground(buttonBackground);
  removeAllButton.setForeground(buttonForeground);
  constraints.gridx=5;
  constraints.weightx=0.0;
  constraints.anchor=GridBagConstraints.WEST;
  constraints.fill=GridBagConstraints.HORIZONTAL;
  constraints.insets=new Insets(0, 0, 5, 5);
  layout.setConstraints(removeAllButton, constraints);
  if(allowRemove && !hideRemoveAllButton) add(removeAllButton);

  // add path entry label
  constraints.insets=fillinset;
  constraints.anchor=GridBagConstraints.CENTER;
  constraints.weightx 	= 0.0;
  constraints.gridy=4;
  constraints.gridheight=1;
  infoLabel=new Label(browseText+":", Label.LEFT);
  infoLabel.setForeground(labelForeground);
  constraints.gridx=1;

  constraints.gridwidth = 1;
  constraints.insets=new Insets(0, 5, 0, 0);
  layout.setConstraints(infoLabel, constraints);

  // The path label, path field and recurse box need both adding and typed path input to be
  // allowed.
  if(allowAdd && allowDirectoryInput) add(infoLabel);
  // add path entry
  pathField=new TextField(30);
  pathField.setBackground(textBackground);
  pathField.setForeground(textForeground);
  constraints.gridx=2;
  constraints.gridwidth = 3;
  constraints.weightx=1.0;
  constraints.insets=noinset;
  constraints.fill=GridBagConstraints.HORIZONTAL;
  layout.setConstraints(pathField, constraints);
  if(allowAdd && allowDirectoryInput) add(pathField);
  // add browse button
  constraints.fill=GridBagConstraints.NONE;
  constraints.weightx=0.0;
  browseButton=new DialogButton(browseText);
  browseButton.setBackground(buttonBackground);
  browseButton.setForeground(buttonForeground);
  constraints.gridx=5;
 
  constraints.gridwidth=1;
  constraints.gridheight=2;
  constraints.insets=new Insets(0, 0, 5, 5);
  constraints.fill=GridBagConstraints.HORIZONTAL;
  constraints.anchor=GridBagConstraints.NORTHWEST;
  layout.setConstraints(browseButton, constraints);
  if(allowAdd && !hideBrowseButton) add(browseButton);

  // add checkbox for recurse!
  constraints.gridy=5;
  constraints.gridheight=1;
  constraints.anchor=GridBagConstraints.WEST;
  constraints.insets=new Insets(2, 0, 2, 5);
  recurseCheckbox=new Checkbox(recurseText);
  recurseCheckbox.setForeground(checkboxForeground);
  constraints.gridx=2;
  constraints.gridwidth=3;
  layout.setConstraints(recurseCheckbox, constraints);
  if(allowAdd && allowDirectoryInput) add(recurseCheckbox);

  // add upload button
  uploadButton=new DialogButton(resources.getUploadIcon(), uploadText);
  uploadButton.setBackground(buttonBackground);
  uploadButton.setForeground(buttonForeground);
  uploadButton.setPrimary();
  constraints.gridx=4;
  constraints.gridy=6;
  constraints.gridheight=1;
  constraints.gridwidth=1;
  constraints.insets=new Insets(0, 5, 5, 5);
  constraints.anchor=GridBagConstraints.EAST;
  constraints.fill=GridBagConstraints.NONE;
  layout.setConstraints(uploadButton, constraints);
  if(!hideUploadButton) add(uploadButton);
  // add cancel button
  cancelButton=new DialogButton(resources.getCancelIcon(), cancelText);
  cancelButton.setBackground(buttonBackground);
  cancelButton.setForeground(buttonForeground);
  cancelButton.setPrimary();
  constraints.gridx=5;
  constraints.gridy=6;
  constraints.gridheight=1;
  constraints.gridwidth=1;
  constraints.insets=new Insets(0, 0, 5, 5);
  constraints.fill=GridBagConstraints.HORIZONTAL;
  constraints.anchor=GridBagConstraints.CENTER;
  layout.setConstraints(cancelButton, constraints);
  if(!hideCancelButton) add(cancelButton);
  // pack sizes the frame to its components before it is shown.
  pack();
  show();
 }
}
