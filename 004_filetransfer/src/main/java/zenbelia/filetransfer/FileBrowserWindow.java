/*
 * Lets the user walk local directories in a frame and hands the chosen path back to a
 * DownloadClient. currentPath is the one shared state: typing in the field, picking a drive letter
 * or activating a list entry changes it. populateList then refills the list with that directory's
 * sorted entries, under a FILEIO assertion from PolicyEngine. Done passes currentPath to
 * doneSelect, while Cancel or closing the window only disposes the frame. The constructor builds,
 * shows and fills the window itself.
 */
package zenbelia.filetransfer;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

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
import zenbelia.util.StringArraySorter;

public class FileBrowserWindow extends Frame
{

    /**
     * The field text becomes the new path, and the list is refilled, only when it differs from
     * currentPath.
     */
    private void navigateToTypedPath()
    {
        if(!filenameField.getText().equals(currentPath))
            if(filenameField.getText() != null)
            {
                currentPath = filenameField.getText();
                populateList();
            } else
            {
                filenameField.setText(currentPath);
            }
    }

    /**
     * ".." moves to the parent of the current path; any other entry is appended after the platform
     * separator.
     * Example: "C:\Temp\" with entry "Logs" gives "C:\Temp\Logs".
     */
    private void enterEntry(String entry)
    {
        String name = entry;
        String path = currentPath;
        // Dropping one trailing separator first keeps the join from producing a doubled separator.
        if(path.endsWith("/") || path.endsWith("\\"))
            path = path.substring(0, path.length() - 1);
        if(name.equals(".."))
        {
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            currentPath = (new File(path)).getParent();
        } else
            currentPath = path + File.separator + name;
        filenameField.setText(currentPath);
        populateList();
    }

    /**
     * A null initialPath starts the browser at "C:\".
     */
    public FileBrowserWindow(String title, DownloadClient downloadClient, String initialPath)
    {
        super(title);
        cancelled = false;
        currentPath = initialPath;
        if(currentPath == null)
            currentPath = "C:\\";
        client = downloadClient;
        buildLayout();
    }

    /**
     * Clears the list, then, when the path exists, lists it through DirectoryFilter, sorts the
     * names and adds them after a ".." entry. The ".." entry appears only when the path has a
     * parent, and a path that does not exist leaves the list empty.
     */
    private void populateList()
    {
        // Example: "C:\Temp\" becomes "C:\Temp", while "C:\" and "/" are kept as they are.
        String path = currentPath;
        // Drop a trailing separator, except on drive roots and "/"
        if(path.endsWith("/") || path.endsWith("\\"))
            if(!path.endsWith(":\\") && !path.equals("/"))
                path = path.substring(0, path.length() - 1);
        // The permission is asserted before the File calls that read the disk.
        PolicyEngine.assertPermission(PermissionID.FILEIO);
        File file = new File(path);
        entryList.clear();
        if(file.exists())
        {
            String entries[] = file.list(new DirectoryFilter());
            StringArraySorter.sort(entries, true);
            if(file.getParent() != null)
                entryList.addItem("..");
            if(entries != null)
            {
                for(int i = 0; i < entries.length; i++)
                    entryList.addItem(entries[i]);
            }
        }
    }

    private void submit()
    {
        // The selection is currentPath, the directory last navigated to; text typed in the field
        // but not yet entered is not included.
        client.doneSelect(currentPath);
        dispose();
    }

    private void dismiss()
    {
        // Marks the browser as cancelled and clears the selection; the client is not called.
        cancelled = true;
        selection = null;
        dispose();
    }

    public boolean handleEvent(Event event)
    {
        // 1001 = ACTION_EVENT, 201 = WINDOW_DESTROY
        if(event.id == 1001)
        {
            // Picking a drive rewrites the field as that drive's root, for example "D:\", when the
            // field's first two characters differ from the chosen drive, then navigates there.
            if((event.target instanceof Choice) && !filenameField.getText().startsWith(driveChoice.getSelectedItem()))
            {
                filenameField.setText(driveChoice.getSelectedItem() + "\\");
                navigateToTypedPath();
            }
            if(event.target.equals(filenameField))
                navigateToTypedPath();
            String arg = (String)event.arg;
            // A list action carries the activated entry's name in event.arg; otherwise arg is a
            // button label.
            if(event.target == entryList)
                enterEntry(arg);
            else
            if(arg.equals("Done"))
                submit();
            else
            if(arg.equals("Cancel"))
                dismiss();
        } else
        if(event.id == 201)
            dismiss();
        return super.handleEvent(event);
    }

    private void buildLayout()
    {
        setLayout(new BorderLayout());
        // The path field sits on top, a single-selection list ten rows high in the centre, and a
        // panel with the drive choice and buttons at the bottom.
        add("North", filenameField = new TextField(currentPath, 30));
        add("Center", entryList = new List(10, false));
        Panel panel = new Panel();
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
        String osName = System.getProperty("os.name");
        // Drive letters are only offered on Windows
        if(osName.toLowerCase().indexOf("win") != -1)
            panel.add(driveChoice);
        panel.add(new Button("Done"));
        panel.add(new Button("Cancel"));
        add("South", panel);
        // The frame is shown before the first fill, so it appears at once and the list is filled
        // afterwards.
        pack();
        show();
        populateList();
    }

    private String selection[];
    private String currentPath;
    private TextField filenameField;
    private List entryList;
    private Choice driveChoice;
    private DownloadClient client;
    private boolean cancelled;
}
