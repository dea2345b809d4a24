/*
 * Lets the user browse folders in a plain AWT window and passes the chosen folder to
 * DownloadClient.doneSelect. The current path drives everything: edits in the text field, drive
 * choices and list activations change it, and listDirectory refills the list with the entries
 * DirectoryFilter accepts at that path, plus ".." when there is a parent. Done hands the path to
 * the owner, while Cancel or closing the window only disposes the frame.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;

import zenbelia.util.DirectoryFilter;
import zenbelia.util.QuickSorter;

/**
<P>Frame for browsing the file system to select a download folder.</p>

*/
public class FolderSelectDialog extends Frame
{
    private String[] selectedPath;
    /**
     * Holds the path currently being shown; a null start path from the constructor becomes C:\.
     */
    private String currentPath;
    private TextField pathField;
    private List fileList;
    private Choice driveChoice;
    private DownloadClient owner;
    private boolean cancelled = false;
  
    public FolderSelectDialog(String title, DownloadClient owner, String startPath)
    {
        super(title);
        currentPath = startPath;
        if (currentPath == null) currentPath = "C:\\";
        this.owner = owner;
        buildUi();
    }

    private void buildUi()
    {
        setLayout(new BorderLayout());        
        pathField = new TextField(currentPath, 30);
        add("North", pathField);
        fileList = new List(10, false);
        add("Center", fileList);
        Panel southPanel = new Panel();
        /*Drive choice is only shown on MS-Windows*/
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
        // The drive list is added only when os.name contains "win" in any letter case, such as
        // "Windows".
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if (os.indexOf("win") != -1) 
            southPanel.add(driveChoice);          
        southPanel.add(new Button("Done"));
        southPanel.add(new Button("Cancel"));
	    
        add("South", southPanel);
        pack();
        // The frame is shown before the first listing, so the window appears even when the start
        // path does not exist.
        show();
        listDirectory();
    }

    private void listDirectory()
    {
        String pathToTest = currentPath;
        // Trailing separators are trimmed, except for drive roots and the Unix root: C:\temp\
        // becomes C:\temp, while C:\ and / stay as they are.
        if ((pathToTest.endsWith("/") || pathToTest.endsWith("\\")) && !pathToTest.endsWith(":\\") && !pathToTest.equals("/")) {
            pathToTest = pathToTest.substring(0, pathToTest.length() - 1);
        }

        // Request file access permission for the file selection
        netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
        
        File f = new File(pathToTest);
        fileList.clear();
        // A missing path leaves the list empty instead of raising an error.
        if (!f.exists()) return;
        String[] directories = f.list(new DirectoryFilter());
        QuickSorter.sort(directories, true);
        // ".." is offered only when the path has a parent, so a root shows no way up.
        if (f.getParent() != null) fileList.addItem("..");
        if (directories == null) return;
        int j = directories.length;
        for (int i=0; i<j; i++) {
            fileList.addItem(directories[i]);
        }
    }

    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.ACTION_EVENT)
        {
            // Picking a drive that the current path does not already start with jumps to that
            // drive's root and lists it.
            if ((evt.target instanceof Choice) && !pathField.getText().startsWith(driveChoice.getSelectedItem()))
            {
                pathField.setText(driveChoice.getSelectedItem()+"\\");
                onPathEdited();
            }
            // Pressing Enter in the path field applies the typed path.
            if (evt.target.equals(pathField)) onPathEdited();

            String evtString = (String) evt.arg;
            // An action on the list comes from a double-click or Enter on an entry, and the
            // entry's text arrives in evt.arg.
            if (evt.target == fileList)
                openEntry(evtString);
            else if (evtString.equals("Done"))
                onDone();
            else if (evtString.equals("Cancel"))
                onCancel();
        }
        else if (evt.id == Event.WINDOW_DESTROY)
        {
            onCancel();
        }
        return super.handleEvent(evt);
    }

    private void onPathEdited()
    {
        // Nothing is listed again when the text still equals the current path.
        if (pathField.getText().equals(currentPath)) return;
        if (pathField.getText() == null) {
            pathField.setText(currentPath);
            return;   
        }
        currentPath = pathField.getText();
        listDirectory();
    }

    private void onDone()
    {
        // The owner rewrites every entry's target into this folder before the frame closes.
        owner.doneSelect(currentPath);
        this.dispose();
    }

    private void onCancel() {
        cancelled = true;
        selectedPath = null;
        this.dispose();
    }

    private void openEntry(String filename)
    {
        String pathToTest = currentPath;
        // Any trailing separator is trimmed here, so C:\temp\ followed by logs gives C:\temp\logs.
        if (pathToTest.endsWith("/") || pathToTest.endsWith("\\")) {
            pathToTest = pathToTest.substring(0, pathToTest.length() - 1);
        }
        if (filename.equals("..")) {
            // Request file access permission for the file selection
            netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
  
            File f = new File(pathToTest);
            // ".." moves to the parent of the trimmed path, so C:\temp\logs becomes C:\temp.
            currentPath = f.getParent();
        } else {
            currentPath = pathToTest+File.separator+filename;
        }
        pathField.setText(currentPath);
  
        listDirectory();
    }
}
