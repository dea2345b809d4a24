/*
 * A directory picker panel that lists the subdirectories of a current path in an AWT List and lets
 * the user go up or down the tree, switch drive letter, type a path, or create a folder.
 * CurrentPath is the shared state. Path field edits, drive choices and list clicks all update it
 * and then call refreshListing, which rebuilds the list from disk. Each disk access first asks the
 * Netscape PrivilegeManager for file access. finishSelect hands the current path to the owning
 * DownloadClient.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;

import netscape.security.PrivilegeManager;

import zenbelia.util.DirectoryFilter;
import zenbelia.util.QuickSorter;

public class FileBrowserPanel extends Panel
{
    private TextField pathField;
    private List fileList;
    private Choice driveChoice;

    private DownloadClient mainpanel;
    private String CurrentPath;
    private TextField newdirName;
    private String[] fileListing;
    private boolean open = false;

    public FileBrowserPanel(String title, DownloadClient mainPanel, String path)
	{
		CurrentPath = path;
		// A null path falls back to the C drive root, so the field and the first listing always
		// have a value.
		if (CurrentPath == null) CurrentPath = "C:\\";
		mainpanel = mainPanel;
		this.buildUI();
	}

  private void buildUI()
  {
        this.setLayout(new BorderLayout());

        pathField = new TextField(CurrentPath, 30);
		this.add("North",pathField);
		fileList = new List(10, false);
        this.add("Center", fileList);
        Panel p = new Panel();
        driveChoice = new Choice();
        driveChoice.addItem("A:");
        driveChoice.addItem("B:");
        driveChoice.addItem("C:");
        driveChoice.addItem("D:");
        driveChoice.addItem("E:");
        driveChoice.addItem("F:");
        driveChoice.addItem("G:");
        driveChoice.addItem("H:");
        driveChoice.addItem("I:");
        driveChoice.addItem("J:");
        driveChoice.addItem("K:");
        driveChoice.addItem("L:");
        driveChoice.addItem("M:");
        driveChoice.addItem("N:");
        driveChoice.addItem("O:");
        driveChoice.addItem("P:");
        driveChoice.addItem("Q:");
        driveChoice.addItem("R:");
        driveChoice.addItem("S:");
        driveChoice.addItem("T:");
        driveChoice.addItem("U:");
        driveChoice.addItem("V:");
        driveChoice.addItem("W:");
        driveChoice.addItem("X:");
        driveChoice.addItem("Y:");
        driveChoice.addItem("Z:");

        // Drive letters only make sense on Windows
        if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) p.add(driveChoice);

        p.add(new Label("Add New dir: "));
        newdirName = new TextField(20);
        p.add(newdirName);
        p.add(new Button("Create"));
        this.add("South", p);
        // The list is filled once here, so the panel opens already showing the starting
        // directory's subfolders.
        refreshListing();
	}

	private void refreshListing()
	{
        // Drive roots such as C:\ and the root / keep their slash, because C:\ without it would
        // become C:, which names no root. C:\Temp\ becomes C:\Temp.
        String name = CurrentPath;
        //Strip trailing slash
        if ((name.endsWith("/") || name.endsWith("\\")) &&
            !name.endsWith(":\\") && !name.equals("/"))
            name = name.substring(0,name.length() -1);

        PrivilegeManager.enablePrivilege("UniversalFileAccess");

        File targetDir = new File(name);
        fileList.clear();
        // A path that does not exist leaves the list empty rather than failing.
        if (targetDir.exists())
        {
            // DirectoryFilter decides which names are kept, and QuickSorter orders them before
            // display.
            String[] entries = targetDir.list(new DirectoryFilter());
            QuickSorter.sort(entries, true);
            // ".." is offered only when a parent exists, so a root shows none. It is added before
            // the sorted names so it stays at the top.
            if (targetDir.getParent() != null) fileList.addItem("..");
            if (entries != null)
                for (int i = 0, j = entries.length; i < j; i++)
                    fileList.addItem(entries[i]);
        }
	}

	public boolean handleEvent(Event evt)
	{
	    if (evt.id == Event.ACTION_EVENT)
        {
            if (evt.target instanceof Choice)
		        if (!pathField.getText().startsWith(driveChoice.getSelectedItem()))
		        {
					pathField.setText(driveChoice.getSelectedItem() + "\\");
					pathFieldChanged();
		        }
            if (evt.target.equals(pathField))
		        pathFieldChanged();
            // Other actions are routed by source: a double-clicked list item is opened, and any
            // action whose arg is the Create label makes a new directory.
            String cmd = (String)evt.arg;
            if (evt.target == fileList)
				openEntry(cmd);
			else if (cmd.equals("Create"))
				makeDir(newdirName.getText());
		}
		else if (evt.id == Event.WINDOW_DESTROY)
        {
          onClose();
        }
		return super.handleEvent(evt);
	}

    private void makeDir(String newDirName) {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
        String fullpath = pathField.getText() + "//" + newDirName;
        File foo = new File(fullpath);
        foo.mkdir();
        refreshListing();
    }

    private void pathFieldChanged() {
		// Only a changed path triggers a reload. If the text is null, the last accepted path is
		// put back.
		if (!pathField.getText().equals(CurrentPath)) {
	        if (pathField.getText() != null)
    	    {
        	    CurrentPath = pathField.getText();
            	refreshListing();
	        }
    	    else pathField.setText(CurrentPath);
        }
    }

    /**
     * Reports the directory being browsed, not a highlighted list item.
     */
    public void finishSelect()
    {
        mainpanel.doneSelect(CurrentPath);
    }

	private void onClose()
	{
	  open = true;
        fileListing = null;
	}

    private void openEntry(String entry)
    {
        String name = entry;
		String CurPath = CurrentPath;
        //Strip trailing slash
        if (CurPath.endsWith("/") || CurPath.endsWith("\\"))
        	CurPath = CurPath.substring(0,CurPath.length() -1);

        // ".." moves to the parent given by File.getParent. Any other name is appended with the
        // file separator after the trailing slash is stripped, so at C:\ clicking Temp gives C:
        // plus \Temp, that is C:\Temp.
        if (name.equals(".."))
        {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
            File targetDir = new File(CurPath);
            CurrentPath = targetDir.getParent();
        }
        else CurrentPath = CurPath + File.separator+name;
        // The field is set before the reload so the text and the list show the same directory.
        pathField.setText(CurrentPath);
        refreshListing();
    }
}
