/*
 * Shows a top-level window listing saved files, each as its source name followed by a "saved as"
 * row with its target path. The constructor loads source/target pairs into savedFiles and builds
 * the list, and addFile, updateFile and removeFile later change that table and redraw it. Button
 * clicks are told apart in handleEvent by their label text. The handlers forward download, rename
 * and remove requests to the DownloadClient. Callers poll isFinished and isCancelled to learn how
 * the window was closed.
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

public class DownloadDialog extends Frame
{
  private DownloadClient client;
  
  private boolean allowRename = true;
  private boolean allowRemove = true;

  private List fileList;

  /**
   * Maps each source name to its saved target path; adding an existing source again replaces its
   * target, so there is one entry per source.
   */
  private Hashtable savedFiles = new Hashtable();

  /**
   * The close path sets both flags and the download path sets only finished, so pollers can tell
   * the two apart.
   */
  private boolean finished = false;
  private boolean cancelled = false;

  /**
   * While false, refreshList skips the rebuild, so a batch of additions redraws only once.
   */
  private boolean refreshEnabled = true;

  private Color buttonBackground;
  private Color buttonForeground;
  private Color listBackground;
  private Color listForeground;
  private Color panelBackground;

  /**
   * Labels double as action identifiers in handleEvent, so they should all differ; with two equal
   * labels only the first matching branch runs.
   */
  private String downloadLabel;
  private String closeLabel;
  private String removeAllLabel;
  private String saveAsLabel;
  private String removeLabel;

  
  public DownloadDialog(DownloadClient client, 
			String[] logs, 
			boolean allowRename, 
			boolean allowRemove, 
			Color buttonBackground,
			Color buttonForeground,
			Color listBackground,
			Color listForeground,
			Color panelBackground, 
			String name,
			String downloadLabel, 
			String closeLabel,
			String saveAsLabel,
			String removeLabel, 
			String removeAllLabel)
  {
    super(name);

    this.client = client;

    this.allowRename = allowRename;
    this.allowRemove = allowRemove;

    this.buttonBackground = buttonBackground;
    this.buttonForeground = buttonForeground;
    this.listBackground = listBackground;
    this.listForeground = listForeground;
    this.panelBackground = panelBackground;

    this.closeLabel = closeLabel;
    this.downloadLabel = downloadLabel;
    this.saveAsLabel = saveAsLabel;
    this.removeLabel = removeLabel;
    this.removeAllLabel = removeAllLabel;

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

    button = new Button(closeLabel);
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
    // Buttons for disallowed actions are built but never added, so they cannot be clicked.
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

    pack();
  }

  /**
   * Rows come in pairs sorted by source name ignoring case: for "b.txt" and "A.doc" the rows are
   * "A.doc", its saved-as row, "b.txt", its saved-as row, so even indices always hold source
   * names.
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

    // This runs even while refresh is suppressed: a window narrower than its preferred width is
    // resized to its preferred size so long names fit.
    if (size().width < getPreferredSize().width)
      resize(getPreferredSize());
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

  /**
   * Any failure to move the window, Errors included, is swallowed and the window stays where it
   * was.
   */
  public void setLocation(int x, int y)
  {
    try
    {
      super.setLocation(x, y);
    }
    catch (Throwable t)
    {
    }
  }

  public boolean handleEvent(Event e)
  {
    if (e.id == Event.ACTION_EVENT)
    {
      String actionLabel = (String) e.arg;

      if (actionLabel.equals(downloadLabel))
	onDownload();
      else if (actionLabel.equals(closeLabel))
	onClose();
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
    // The window is disposed before the client is told to start the download.
    finished = true;
    dispose();
    client.startDownload();
  }

  private void onClose()
  {
    cancelled = true;
    finished = true;
    dispose();
  }

  private void onSaveAs()
  {
    if (allowRename)
    {
      int index = fileList.getSelectedIndex();

      if (index != -1)
      {
	// every file takes two rows; step back to the source name row
	if (index % 2 == 1)
	  index--;
	
	// Selecting row 3, the saved-as row of the second file, has by now become index 2, so the
	// dialog opens on that file's current target in the client's directory.
	FileDialog dialog =  new FileDialog(this,  "Save As", FileDialog.SAVE);
	dialog.setFilenameFilter(new WildcardFilter(client.getFirstFilterPattern(), true));
	dialog.setDirectory(client.getDefaultDirectory());
	dialog.setFile((String)savedFiles.get(fileList.getItem(index)));

	// show blocks until the dialog closes; getFile is null when it was cancelled, and then nothing
	// is renamed.
	dialog.show();
	
	if (dialog.getFile() != null)
	  client.renameFile(fileList.getItem(index), new File(dialog.getDirectory(), dialog.getFile()).toString());
      }
    }
  }
  
  private void onRemove()
  {
    if (allowRemove)
    {  
      int index = fileList.getSelectedIndex();

      if (index != -1)
      {
	if (index % 2 == 1)
	  index--;

	// Only forwards the request; the list itself changes only through this window's own
	// removeFile.
	client.removeFile(fileList.getItem(index));
      }
    }
  }

  private void onRemoveAll()
  {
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
