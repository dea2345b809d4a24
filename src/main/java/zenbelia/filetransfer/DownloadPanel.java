/*
 * Embeds the saved-file list in a Panel rather than a window, with the same two-row list,
 * source-to-target table and label-based dispatch, but no close button. Renaming opens a Save As
 * dialog owned by a separate Frame created for each use. fileDialog marks that dialog as in use.
 * While it is set, every button handler only shows dialogFrame again instead of acting. Changes to
 * the table still arrive only through addFile, updateFile and removeFile.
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

import zenbelia.util.QuickSorter;
import zenbelia.util.WildcardFilter;

public class DownloadPanel extends Panel
{
  private DownloadClient client;
  
  private boolean allowRename = true;
  private boolean allowRemove = true;

  private List fileList;

  private Hashtable savedFiles = new Hashtable();

  /**
   * Both are set only through onClose, which here runs on a window-destroy event; onDownload sets
   * finished alone.
   */
  private boolean finished = false;
  private boolean cancelled = false;

  /**
   * While false, refreshList leaves the list as is, letting the constructor add all logged files
   * with a single redraw.
   */
  private boolean refreshEnabled = true;

  private Color buttonBackground;
  private Color buttonForeground;
  private Color listBackground;
  private Color listForeground;
  private Color panelBackground;

  private String downloadLabel;
  private String removeAllLabel;
  private String saveAsLabel;
  private String removeLabel;

  private boolean dialogOpen = false;
  /**
   * Both are set only inside onSaveAs; once the dialog returns, fileDialog is cleared and
   * dialogFrame disposed.
   */
  Frame dialogFrame;
  FileDialog fileDialog;
  
  public DownloadPanel(DownloadClient client, 
			String[] logs, 
			boolean allowRename, 
			boolean allowRemove, 
			Color buttonBackground,
			Color buttonForeground,
			Color listBackground,
			Color listForeground,
			Color panelBackground, 
			String downloadLabel, 
			String saveAsLabel,
			String removeLabel, 
			String removeAllLabel)
  {
    this.client = client;

    this.allowRename = allowRename;
    this.allowRemove = allowRemove;

    this.buttonBackground = buttonBackground;
    this.buttonForeground = buttonForeground;
    this.listBackground = listBackground;
    this.listForeground = listForeground;
    this.panelBackground = panelBackground;

    this.downloadLabel = downloadLabel;
    this.saveAsLabel = saveAsLabel;
    this.removeAllLabel = removeAllLabel;
    this.removeLabel = removeLabel;

    buildLayout();

    // logs must have an even length, since each step reads logs[i+1].
    refreshEnabled = false;

    // logs holds pairs of source and target file names
    for (int i=0; i<logs.length; i+=2)
      addFile(logs[i], logs[i+1]);

    refreshEnabled = true;

    refreshList();
  }

  private void buildLayout()
  {
    setLayout(new BorderLayout());
    
    Panel downloadPanel = new Panel();
    downloadPanel.setBackground(panelBackground);
    downloadPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    Button button = new Button(downloadLabel);
    button.setBackground(buttonBackground);
    button.setForeground(buttonForeground);
    downloadPanel.add(button);

    add("North", downloadPanel);
    
    Panel editPanel = new Panel();
    editPanel.setBackground(panelBackground);
    
    GridBagLayout gridLayout = new GridBagLayout();
    editPanel.setLayout(gridLayout);
    GridBagConstraints gridConstraints = new GridBagConstraints();

    button = new Button(saveAsLabel);
    button.setBackground(buttonBackground);
    button.setForeground(buttonForeground);
    gridConstraints.gridx = 1;
    gridConstraints.gridy = 1;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.anchor = GridBagConstraints.NORTH;
    gridLayout.setConstraints(button, gridConstraints);
    // Disallowed actions get no button, so their handlers are not reached by clicks.
    if (allowRename)
      editPanel.add(button);   

    button = new Button(removeLabel);
    button.setBackground(buttonBackground);
    button.setForeground(buttonForeground);
    gridConstraints.gridy = 2;
    gridLayout.setConstraints(button, gridConstraints);
    if (allowRemove)
      editPanel.add(button);   

    button = new Button(removeAllLabel);
    button.setBackground(buttonBackground);
    button.setForeground(buttonForeground);
    gridConstraints.gridy = 3;
    gridLayout.setConstraints(button, gridConstraints);
    if (allowRemove)
      editPanel.add(button);   

    add("East", editPanel);
    
    fileList = new List(15, false);
    fileList.setBackground(listBackground);
    fileList.setForeground(listForeground);
    add("Center", fileList);

    show();
  }

  /**
   * Rows come in pairs sorted by source name ignoring case, so even indices always hold source
   * names and odd ones their "saved as" targets.
   */
  private void refreshList()
  {
    if (refreshEnabled)
    {
      fileList.clear();

      String[] keys = new String[savedFiles.size()];
      int i = 0;
      for (Enumeration e = savedFiles.keys(); e.hasMoreElements(); i++)
	keys[i] = (String) e.nextElement();

      QuickSorter.sort(keys, true);

      for (i=0; i<keys.length; i++)
      {
	fileList.addItem(keys[i]);
	fileList.addItem(new StringBuffer("  saved as ").append(savedFiles.get(keys[i])).toString());
      }
    }
  }

  public synchronized void addFile(String sourceFilename, String targetFilename)
  {
    if ((sourceFilename != null) && (targetFilename != null))
    {
      savedFiles.put(sourceFilename, targetFilename);

      refreshList();
    }
  }

  public synchronized void updateFile(String sourceFilename, String targetFilename)
  {
    // Ignored unless renaming is allowed and the source is already listed, so an update never adds
    // an entry.
    if (allowRename && (sourceFilename != null) && (targetFilename != null) && savedFiles.containsKey(sourceFilename))
    {
      savedFiles.put(sourceFilename, targetFilename);

      refreshList();
    }
  }

  public synchronized void removeFile(String filename)
  {
    if (allowRemove && (filename != null))
    {
      savedFiles.remove(filename);
      
      refreshList();
    }
  }

  public boolean isFinished()
  {
    return finished;
  }
  
  public boolean isCancelled()
  {
    return cancelled;
  }

  public boolean handleEvent(Event e)
  {
    // Actions are dispatched by label, so equal labels would let only the first matching branch
    // run; with no close button, a window-destroy event is the only route to onClose.
    if (e.id == Event.ACTION_EVENT)
    {
      String actionLabel = (String) e.arg;

      if (actionLabel.equals(downloadLabel))
	onDownload();
      else if (actionLabel.equals(saveAsLabel))
	onSaveAs();
      else if (actionLabel.equals(removeLabel))
	onRemove();
      else if (actionLabel.equals(removeAllLabel))
	onRemoveAll();
    }
    else if (e.id == Event.WINDOW_DESTROY)
      onClose();
    
    return super.handleEvent(e);
  }
  
  private void onDownload()
  {
    // while a file dialog is open, only bring it back to the front
    if (fileDialog != null)
      dialogFrame.show();
    else
    {
      // Marks the panel finished; unlike the window version, nothing is disposed.
      finished = true;
      client.startDownload();
    }
  }

  private void onClose()
  {
    cancelled = true;
    finished = true;
  }

  private void onSaveAs()
  {
    // A dialog in use blocks renaming another file; the click only shows its frame again.
    if (fileDialog != null)
    {
      dialogFrame.show();
      return;
    }
    
    if (allowRename)
    {
      int index = fileList.getSelectedIndex();

      if (index != -1)
      {
	// every file takes two rows; step back to the source name row
	if (index % 2 == 1)
	  index--;
	
	if (fileDialog == null)
	{
	  // A fresh Frame owns each dialog, so the dialog is parented to that Frame rather than to
	  // whatever contains this panel.
	  dialogFrame = new Frame();

	  fileDialog =  new FileDialog(dialogFrame,  "Save As", FileDialog.SAVE);
	  fileDialog.setFilenameFilter(new WildcardFilter(client.getFirstFilterPattern(), true));
	  fileDialog.setDirectory(client.getDefaultDirectory());
	  fileDialog.setFile((String)savedFiles.get(fileList.getItem(index)));
	  
	  // show blocks until the dialog closes; getFile is null if the user cancelled, and then no
	  // rename is requested.
	  fileDialog.show();
	}
	else
	{
	  dialogFrame.show();
	  fileDialog.toFront();
	}

	if (fileDialog.getFile() != null)
	  client.renameFile(fileList.getItem(index), new File(fileDialog.getDirectory(), fileDialog.getFile()).toString());
      }

      // Runs whether or not a row was selected, clearing the in-use marker so later clicks act
      // again; the frame is disposed if one exists.
      fileDialog = null;
      if (dialogFrame != null)
	dialogFrame.dispose();
    }
  }
  
  private void onRemove()
  {
    if (fileDialog != null)
    {
      dialogFrame.show();
      return;
    }
    
    if (allowRemove)
    {  
      int index = fileList.getSelectedIndex();

      if (index != -1)
      {
	if (index % 2 == 1)
	  index--;

	// Row 5, the saved-as row of the third file, became index 4 above, so the client is asked to
	// remove that file's source name.
	client.removeFile(fileList.getItem(index));
      }
    }
  }

  private void onRemoveAll()
  {
    if (fileDialog != null)
    {
      dialogFrame.show();
      return;
    }
    
    if (allowRemove)
    {
      // Asks the client to remove every listed source, then redraws from whatever savedFiles holds
      // afterwards.
      Enumeration en = savedFiles.keys();
      while (en.hasMoreElements())
	client.removeFile((String)en.nextElement());

      refreshEnabled = true;
      refreshList();
    }
  }
}
