/*
 * A directory browser frame that keeps currentPath in step with the editable path field and a list
 * of the current directory's entries, filtered through ListingFilter. Selecting a list entry,
 * typing a path, or choosing a drive (only shown on Windows) changes currentPath, and the list is
 * rebuilt from it. Done hands currentPath, always a directory, to the client's doneSelect and
 * closes the window. Cancel only closes it, without telling the client. The constructor builds,
 * shows and fills the window at once.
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

import zenbelia.util.ListingFilter;
import zenbelia.util.StringArrays;

/**************************************************************************************
* Class FileChooserWindow
* 			Window to choose the directory path for the downloads
**************************************************************************************/
public class FileChooserWindow extends Frame
{
	private String[] selectedFiles;
	private String 	currentPath;
	private TextField pathField;
	private List fileList;					// File List for selection
	private Choice driveChoice;
	private DownloadClient client;			// parent calling us.
	private boolean cancelled = false;

	// methods
	private void onPathEntered()
	{
		// The directory is re-listed only when the typed text differs from currentPath, so
		// pressing Enter again on the same path does nothing.
		if(pathField.getText().equals(currentPath) == false)
		{
			// now check to see if the path is the same thing as the last one entered.
			if(pathField.getText() != null)
			{
				currentPath = pathField.getText();
				listDirectory();
			}
			else
				pathField.setText(currentPath);	// put it back cuz it was no good
		}
	}

	private void navigateTo(String newDir)
	{
		String	dirName = newDir;
		// Paths are joined with File.separator. For example, on Windows "C:\data\" plus "logs" gives
		// "C:\data\logs", while ".." on "C:\data" moves to its parent, "C:\".
		String	startDir = currentPath;
		// normalize the dirName, drop the file seperator on it.
		if(startDir.endsWith("/") || startDir.endsWith("\\"))
			startDir = startDir.substring(0, startDir.length()-1);
		// ".." goes up to the parent, anything else
		//		is appended to go down the
		//		heirarchy
		if(dirName.equals(".."))
		{
			// need to use parent
 			PolicyEngine.assertPermission(PermissionID.FILEIO);
			// The File-I/O permission is asserted through PolicyEngine before the parent path is
			// read.
			File curFile = new File(startDir);
			currentPath = curFile.getParent();
		}
		else
			currentPath = startDir + File.separator + dirName;

		pathField.setText(currentPath);
		listDirectory();	// go down to the next dir
	}

	public FileChooserWindow(String title, DownloadClient c, String initialPath)
	{
		super(title);
		// A null initial path falls back to the root of drive C.
		currentPath = initialPath;
		if(currentPath == null)
			currentPath = "C:\\";
		client = c;
		buildLayout();
	}

	/////////////////
	// Method listDirectory
	/////////////////
	private void listDirectory()
	{
		// we want to know the contents of the current path
		// and put them into the list.
		String fileName = currentPath;

		// The trailing separator is removed before listing, except on a drive root or "/". For
		// example, "C:\data\" becomes "C:\data", but "C:\" stays as it is, because "C:" alone
		// would mean the current directory on that drive.
		String[]	children;
		// drop the trailing slash, unless we are listing the root dir (ie. removeing just a \ from "c:\\" give "c:")
		if((fileName.endsWith("/") || fileName.endsWith("\\")) && !fileName.endsWith(":\\") && !fileName.equals("/"))
			fileName = fileName.substring(0, fileName.length()-1);
		PolicyEngine.assertPermission(PermissionID.FILEIO);
		File f = new File(fileName);

		// we need to erase the list
		fileList.clear();

		// For a path that does not exist, the list is left empty, with no ".." entry, so the user
		// has to type or pick another path.
		if(!f.exists()) return;

		// now grab the listing
		children = f.list(new ListingFilter());
		StringArrays.sort(children, true);		// sort the listing

		// add the children to the list
		int loop=0;

		// first add the "Up Directory" string
		if(f.getParent() != null)
			fileList.addItem("..");
		// ".." is added before this check, so a directory that cannot be listed still offers a way
		// up.
		if(children == null) return;
		for(loop=0; loop < children.length; loop++)
		{
			fileList.addItem(children[loop]);
		}// for children, add list item

	}

	private void confirmSelection()
	{
		// The directory currently shown is reported, not any highlighted list item; selectedFiles
		// plays no part in this result.
		client.doneSelect(currentPath);
		dispose();			//destory this window.
	}

	private void cancelSelection()
	{
		// The client is not notified on cancel; it only finds out through the absence of a
		// doneSelect call.
		cancelled = true;
		selectedFiles = null;
		dispose();			//destory this window.
	}

	public boolean handleEvent(Event evt)
	{
		if(evt.id == Event.ACTION_EVENT)
		{
			// list box change or a button pushed.
			if (evt.target instanceof Choice)
			{
				// The first two characters of the path are compared with the chosen drive, e.g.
				// "C:" against "D:"; only a different drive resets the path to that drive's root.
				String driveLetter = pathField.getText().length() < 2 ? "" : pathField.getText().substring(0,2);
				if (driveLetter.compareTo(driveChoice.getSelectedItem()) != 0 )
				{
					pathField.setText(driveChoice.getSelectedItem() + "\\");
					onPathEntered();
				}
			}
			if(evt.target.equals(pathField))
			{
				onPathEntered();
			}

			// evt.arg is the list item for the file list and the label for buttons. An action from
			// the Choice or the path field falls through to the label checks below without
			// matching.
			String evtString = (String)evt.arg;
			if(evt.target == fileList)
			{
				// move to the selected entry
				navigateTo(evtString);
			}
			else
			{
				if(evtString.equals("Done"))
					confirmSelection();
				else if(evtString.equals("Cancel"))
					cancelSelection();
			}
		}
		else if(evt.id == Event.WINDOW_DESTROY) // Close Window
			cancelSelection();

		// Events are always passed on to Frame.handleEvent, including ones handled above.
		return super.handleEvent(evt);
	}

	/////////////////
	// Method buildLayout
	/////////////////
	private void buildLayout()
	{
		// Add the path field, can be edited by user so absolute file can be selected.
		this.setLayout(new BorderLayout());
		pathField = new TextField(currentPath, 30);
		add("North", pathField);

		// Add the File List.
		fileList = new List(10, false);
		add("Center", fileList);

		// Add the drive choice and the two buttons to confirm then to cancel.
		Panel	okCancel = new Panel();
		driveChoice = new Choice();

		// All drive letters are offered whether or not the drive exists; choosing a missing one
		// just leaves the list empty.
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

		// The drive selector is added only when os.name contains "win", matching the backslash
		// paths used elsewhere in this class.
		String osName = (System.getProperty("os.name")).toLowerCase();
		if(osName.indexOf("win") != -1) okCancel.add(driveChoice);

		okCancel.add(new Button("Done"));
		okCancel.add(new Button("Cancel"));
		add("South", okCancel);
		pack();
		show();
		// The list is filled after show, using the initial currentPath.
		listDirectory();
	}
}
