/*
 * Shows an AWT window in which the user browses directories, narrows the file list by a named
 * filter and a wildcard pattern, and picks files and, in the other selection modes, directories.
 * Three values drive the listing: directory, selectedFilter and pattern. The path, filter and
 * pattern controls change one of them and then call refreshListing, which rebuilds both lists from
 * disk. The constructors copy colors and label texts from the owner's settings and then call
 * buildLayout, which creates the controls, shows the window and fills the lists. confirmSelection
 * or cancel sets finished, tells the owning frame or dialog through fileSelectionClosed and
 * disposes the window; the owner then reads the getters.
 */
package zenbelia.filetransfer;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

import zenbelia.util.DirectoryFilter;
import zenbelia.util.StringSorter;
import zenbelia.util.WildcardFilter;

public class FileSelectionDialog extends Frame
{
   /**
    * Full paths of the chosen files, built by confirmSelection; null after cancel or when the file
    * list reports no selection.
    */
   private String[] selectedFiles;
   /**
    * Full paths of the chosen directories; filled only when the selection mode index is above 0.
    */
   private String[] selectedDirectories;
   /**
    * Current directory being listed; it may or may not end in a separator, so each user strips one
    * trailing slash or backslash before appending.
    */
   private String directory;
   /**
    * Wildcard from the pattern field; it is applied after the filter to narrow the file list
    * further.
    */
   private String pattern;
   /**
    * One or more wildcard patterns separated by commas, taken from filterValues; refreshListing
    * splits it apart.
    */
   private String selectedFilter;
   private TextField pathField;
   private TextField patternField;
   private List directoryList;
   private List fileList;
   private Choice selectionModeChoice;
   private Choice filterChoice;
   /**
    * filterNames and filterValues are parallel: the names fill filterChoice, and the same index
    * into filterValues gives the patterns.
    */
   private Vector filterNames;
   private Vector filterValues;
   private Label pathLabel;
   private Label patternLabel;
   private Label filterLabel;
   private Label selectionModeLabel;
   private DialogImages resources;
   private ImageButton browseButton;
   private ImageButton applyPatternButton;
   private ImageButton okButton;
   private ImageButton cancelButton;
   /**
    * Exactly one of ownerFrame and ownerDialog is set, depending on the constructor; code tests
    * ownerDialog for null to pick which owner to use.
    */
   private OwnerFrame ownerFrame;
   private OwnerDialog ownerDialog;
   /**
    * Becomes true only in confirmSelection or cancel, so an owner polling isFinished knows the
    * result getters are final.
    */
   private boolean finished = false;
   /**
    * Taken from the file.separator system property and used to join directory and entry names.
    */
   private String fileSeparator;
   private Color buttonBackground;
   private Color labelForeground;
   private Color fieldBackground;
   private Color fieldForeground;
   private Color frameBackground;
   private String okLabel;
   private String cancelLabel;
   private String patternButtonLabel;
   private String browseLabel;
   protected String directoryLabelText;
   protected String selectionModeLabelText;
   protected String filterLabelText;
   protected String patternLabelText;
   protected String singleSelectionText;
   protected String multipleSelectionText;
   protected String allSelectionText;


   /**
    * Commits the typed path only if it differs from directory; the new directory is listed as
    * typed, and a path that does not exist leaves both lists empty.
    */
   private void onPathEdited()
   {
      
      if (!pathField.getText().equals(directory))
      {
         
         if (pathField.getText() != null)
         {
            
            directory = pathField.getText();
            refreshListing();
         }
         else
         {
            pathField.setText(directory);
         }
      }
   }
   
   /**
    * Both branches re-list, so pressing Enter on an unchanged pattern still refreshes from disk;
    * only a changed pattern is copied into the field first.
    */
   private void onPatternChanged()
   {
      if (patternField.getText().equals(pattern))
         refreshListing();
      else
      {
         pattern = patternField.getText();
         refreshListing();
      }
   }
   
   private void onFilterChanged()
   {
      // The choice index selects the matching entry in filterValues, not the display name.
      String newFilter = (String) filterValues.elementAt(
         filterChoice.getSelectedIndex());
      if (newFilter.equals(selectedFilter))
         refreshListing();
      else
      {
         selectedFilter = newFilter;
         refreshListing();
      }
   }
   
   /**
    * Moves into a subdirectory or up to the parent and then re-lists. For directory c:\ and target
    * temp, the path is stripped to c: and becomes c:\temp with a backslash separator; the target
    * .. instead hands the stripped path to goToParent.
    */
   private void navigate(String target)
   {
      String destination = target;
      String path = directory;
      if (path.endsWith("/") || path.endsWith("\\"))
         path = path.substring(0, path.length() - 1);
         
      
		if (destination.equals(".."))
      {
         goToParent(path);
      }
      else
      {
         directory = path + fileSeparator + destination;
      }
      
      // update the path edit field and the file list
      pathField.setText(directory);
		refreshListing();
   }

   public boolean isFinished()
   {
      return finished;
   }
   
   /**
    * Returns the directory paths only when the third selection mode (index 2) is chosen; in every
    * other mode it returns null.
    */
   public String[] getDirectoriesOnlyResult()
   {
      if (selectionModeChoice.getSelectedIndex() != 2)
         return null;
      else
         return selectedDirectories;
   }
   
   /**
    * Both constructors set the owner and copy all colors and label texts before buildLayout runs,
    * because buildLayout reads them and also pulls the filter lists from the owner's settings.
    */
   public FileSelectionDialog(OwnerFrame parentFrame, String initialDirectory,
   String initialFilter, Color buttonBackground, Color labelForeground, Color fieldBackground,
   Color fieldForeground, Color frameBackground)
   {
      super(parentFrame.getSettings().fileSelectionTitle);
      selectedFilter = initialFilter;
      
      directory = initialDirectory;
      // With no starting directory, a system whose os.name begins with win starts at c:\ and any
      // other starts at the file separator, for example /.
      if (directory == null)
         if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            directory = "c:\\";
         else
            directory = System.getProperty("file.separator");
         
      fileSeparator = System.getProperty("file.separator");
      ownerFrame = parentFrame;
      
      resources = new DialogImages(ownerFrame.getSettings());
      
      this.setIconImage(resources.getIcon());
      this.buttonBackground = buttonBackground;
      this.labelForeground = labelForeground;
      this.fieldBackground = fieldBackground;
      this.fieldForeground = fieldForeground;
      this.frameBackground = frameBackground;
      this.okLabel = parentFrame.getSettings().okText;
      this.cancelLabel = parentFrame.getSettings().cancelText;
      this.patternButtonLabel = parentFrame.getSettings().patternButtonText;
      this.browseLabel = parentFrame.getSettings().browseText;
      this.directoryLabelText = parentFrame.getSettings().directoryText;
      this.selectionModeLabelText = parentFrame.getSettings().selectionModeText;      
      this.filterLabelText = parentFrame.getSettings().filterText;      
      this.patternLabelText = parentFrame.getSettings().patternText; 
      this.singleSelectionText = parentFrame.getSettings().singleSelectionText;      
      this.multipleSelectionText = parentFrame.getSettings().multipleSelectionText;      
      this.allSelectionText = parentFrame.getSettings().allSelectionText;
      buildLayout();
   }
   
   public FileSelectionDialog(OwnerDialog parentDialog, String initialDirectory,
   String initialFilter, Color buttonBackground, Color labelForeground,
   Color fieldBackground, Color fieldForeground, Color frameBackground)
   {
      // Unlike the frame constructor, this one uses a fixed window title instead of the settings
      // title.
      super("File Selection");
      selectedFilter = initialFilter;
      
      directory = initialDirectory;
      if (directory == null)
         if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            directory = "c:\\";
         else
            directory = System.getProperty("file.separator");
         
      fileSeparator = System.getProperty("file.separator");
      ownerDialog = parentDialog;
      
      resources = new DialogImages(ownerDialog.getSettings());
      
      this.setIconImage(resources.getIcon());
      
      this.buttonBackground = buttonBackground;
      this.labelForeground = labelForeground;
      this.fieldBackground = fieldBackground;
      this.fieldForeground = fieldForeground;
      this.frameBackground = frameBackground;
      this.okLabel = parentDialog.getSettings().okText;
      this.cancelLabel = parentDialog.getSettings().cancelText;
      this.patternButtonLabel = parentDialog.getSettings().patternButtonText;
      this.browseLabel = parentDialog.getSettings().browseText;
      this.directoryLabelText = parentDialog.getSettings().directoryText;
      this.selectionModeLabelText = parentDialog.getSettings().selectionModeText;      
      this.filterLabelText = parentDialog.getSettings().filterText;      
      this.patternLabelText = parentDialog.getSettings().patternText;  
      this.singleSelectionText = parentDialog.getSettings().singleSelectionText;      
      this.multipleSelectionText = parentDialog.getSettings().multipleSelectionText;      
      this.allSelectionText = parentDialog.getSettings().allSelectionText;
      buildLayout();
   }

   /**
    * Returns the field text, which can differ from directory when the user has typed a path
    * without committing it.
    */
   public String getPath()
   {
      return pathField.getText();
   }

   public String getSelectedFilter()
   {
      return (String) filterValues.elementAt(filterChoice.getSelectedIndex());
   }

   /**
    * Builds full paths by joining directory, without one trailing separator, to each selected
    * name: for c:\ and a.txt the result is c:\a.txt. Directories are gathered the same way, but
    * only when the selection mode is 1 or 2.
    */
   private void confirmSelection()
   {
      String[] fileResult = fileList.getSelectedItems();
      if (fileResult != null)
      {
         selectedFiles = new String[fileResult.length];
         String currentDirectory = directory;
   
         // Make sure directory doesn't end in a slash or backslash
         if (currentDirectory.endsWith("/") ||
            currentDirectory.endsWith("\\"))
            currentDirectory = currentDirectory.substring(0,
               currentDirectory.length() - 1);
   
         for (int i = fileResult.length - 1; i >= 0; i--)
            selectedFiles[i] = currentDirectory + fileSeparator + 
               fileResult[i];
      }
      else
         selectedFiles = null;
         
      if (selectionModeChoice.getSelectedIndex() > 0)
      {
         String[] directoryResult = directoryList.getSelectedItems();
         if (directoryResult != null)
         {
            selectedDirectories = new String[directoryResult.length];
            String currentDirectory = directory;
   
            // Make sure directory doesn't end in a slash or backslash
            if (currentDirectory.endsWith("/") ||
               currentDirectory.endsWith("\\"))
               currentDirectory = currentDirectory.substring(0,
                  currentDirectory.length() - 1);
   
            for (int i = directoryResult.length - 1; i >= 0; i--)
               selectedDirectories[i] = currentDirectory + fileSeparator + 
                  directoryResult[i];
   
         }
         else
            selectedDirectories = null;
      }
      else
         selectedDirectories = null;

      // finished is set before the owner is told, so an owner that checks isFinished in
      // fileSelectionClosed sees true.
      finished = true;
      if (ownerDialog == null)
         ownerFrame.fileSelectionClosed();
      else
         ownerDialog.fileSelectionClosed();
      dispose();
   }

   /**
    * Ends the dialog with no file result; unlike confirmSelection, it disposes the window before
    * notifying the owner.
    */
   private void cancel()
   {
      finished = true;
      selectedFiles = null;
      dispose();
      if (ownerDialog == null)
         ownerFrame.fileSelectionClosed();
      else
         ownerDialog.fileSelectionClosed();
   }

   /**
    * Sets directory to the parent of path as computed by File.getParent, after trying to assert
    * file I/O permission.
    */
   private void goToParent(String path)
   {
      // Givens: path points to a directory.
		// Let's enable file IO so we can actually generate a File and get it's walk list
		try {
			 // This class lookup succeeds only where com.ms.security.PolicyEngine exists; on any
			 // other runtime the Throwable is swallowed and the code continues without asserting a
			 // permission.
			 Class.forName("com.ms.security.PolicyEngine");
			 PolicyEngine.assertPermission(PermissionID.FILEIO);
			} catch (Throwable t) {}
		File thisDir = new File(path);
      directory = thisDir.getParent();
   }

   /**
    * Rebuilds both lists for directory: subdirectories come first, sorted and preceded by .. when
    * a parent exists; then files that match any part of selectedFilter and also match pattern,
    * sorted.
    */
   private void refreshListing()
   {
      // Reloads the directory and file list boxes for the current directory

      // Let's enable file IO so we can actually generate a File and get it's walk list
		try {
			 Class.forName("com.ms.security.PolicyEngine");
			 PolicyEngine.assertPermission(PermissionID.FILEIO);
			} catch (Throwable t) {}

      // strip off trailing slash or backslash
      String path = directory;
      if (path.endsWith("/") || path.endsWith("\\")) {
        // Root forms such as c:\ and / keep their trailing separator so they still name the root,
        // while c:\temp\ becomes c:\temp.
        if (!(path.endsWith(":\\") || path.equals("/")))
          path = path.substring(0, path.length() - 1);
      }

      // build a file descriptor for the New Directory
      File currentDirectory = new File(path);
      
      // clear any existing entry in the list boxes
      directoryList.clear();
      // Both lists are cleared before the existence check, so a path that does not exist shows
      // empty lists.
      fileList.clear();
      
      // validate path
      if (!currentDirectory.isDirectory())
      {
         return;
      }

		// get the directory listing
      String[] directoryResult = currentDirectory.list(new DirectoryFilter());
      
		// need a simple sort
      StringSorter.sort(directoryResult, true);
      if (currentDirectory.getParent() != null)
      {
         directoryList.addItem("..");
      }
      if (directoryResult != null)
		{
			for(int i=0;i<directoryResult.length;i++)
			{
				directoryList.addItem(directoryResult[i]);
			}
		}
                  
		// update the file list box
		Vector tempVector = new Vector();
		String select = selectedFilter.trim();
		int x = 0;
		// Splits the filter from the right. For *.txt, *.doc the first pass stores *.doc and
		// leaves *.txt; the second pass finds no comma, stores *.txt and sets x to -1, which ends
		// the loop.
		while (x != -1) {  // a Little Tricky. A filter (X) can be in 2 parts (X,Y)
			x = select.lastIndexOf(",");
			if (x == -1) {
				tempVector.addElement(select);
			}
			else {
				tempVector.addElement(select.substring(x + 1).trim());
				select=select.substring(0, x).trim();
			}

		}

		Enumeration eb=tempVector.elements();
		Vector v = new Vector();  // holds contents of directory with each filter applied
		int size=0;
		// Lists the directory once for each filter part and appends every match; size counts the
		// total so the array below can be sized.
		while(eb.hasMoreElements()) {
			FilenameFilter filter = new WildcardFilter((String)eb.nextElement(), true);
			String[] result = currentDirectory.list(filter);
			for (int i=0; i < result.length; i++) {
				v.addElement(result[i]);
				size++;
			}
		}

		String[] re = new String[size];
		for (int i = 0; i < size; i++) {
			re[i] = (String)v.elementAt(i);
		}

		// The merged names are sorted, and then only those the pattern filter accepts are shown.
		StringSorter.sort(re, true);
		FilenameFilter filter = new WildcardFilter(pattern, true);
		if(re != null)
		{
			for(int i=0;i<re.length;i++)
			{
				if(filter.accept(currentDirectory, re[i]))
				{
					fileList.addItem(re[i]);
				}
			}
		}
	}

   public String[] getSelectedFiles()
   {
      return selectedFiles;
   }

   /**
    * Routes action events by their target: Enter in the path field and the browse button both
    * commit the path, Enter in the pattern field and the apply button both re-apply the pattern,
    * and an action on the directory list navigates to the chosen entry. The event with id 201 ends
    * the dialog through cancel, and every event is still passed on to the superclass.
    */
   public boolean handleEvent(Event e)
   {
      // Handle window closings and button
      if(e.id == 1001) // action event
      {
         if(e.target.equals(okButton))
            confirmSelection();
         else
            if(e.target.equals(cancelButton))
               cancel();
            else
               if (e.target.equals(pathField))
                  onPathEdited();
               else
                  if (e.target.equals(patternField))
                     onPatternChanged();
                  else
                     if (e.target.equals(applyPatternButton))
                        onPatternChanged();
                     else
                        if (e.target.equals(directoryList)) 
                           navigate(directoryList.getSelectedItem());
                        else
                           if (e.target.equals(browseButton))
                              onPathEdited();
                           else
                              if (e.target.equals(filterChoice))
                                 onFilterChanged();
                              else
                                 if (e.target.equals(selectionModeChoice))
                                 {
                                    // Mode 0 allows one directory at a time, and modes 1 and 2
                                    // allow several; the file list was created with multiple
                                    // selection always on.
                                    if (selectionModeChoice.getSelectedIndex() == 0)
                                       // single selection                                  
                                       directoryList.setMultipleSelections(false);
                                    else
                                       // multiple selection                                  
                                       directoryList.setMultipleSelections(true);
                                 }
      }
      else
         if(e.id == 201)
            cancel();
      return super.handleEvent(e);
   }
   
   /**
    * The complement of getDirectoriesOnlyResult: it returns null when mode 2 is chosen and
    * selectedDirectories otherwise.
    */
   public String[] getDirectoriesResult()
   {
      if (selectionModeChoice.getSelectedIndex() == 2)
         return null;
      else
         return selectedDirectories;
   }

   /**
    * Places every control on one GridBagLayout with a single shared constraints object. Each
    * control sets all the fields it needs, and insets are reset to standardInsets after each
    * control that uses tighter ones, so the values do not leak into the next control.
    */
   private void buildLayout()
   {
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      Insets noInsets = new Insets(0,0,0,0);
      Insets standardInsets = new Insets(5,5,5,5);
      
      setLayout(gridbag);
      setBackground(frameBackground);
      constraints.insets = standardInsets;
      
      // Directory Label
      pathLabel = new Label(directoryLabelText, Label.RIGHT);
      pathLabel.setForeground(labelForeground);
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(pathLabel, constraints);
      add(pathLabel);
      
      // Directory Text Field
      pathField = new TextField(directory, 30);
      pathField.setBackground(fieldBackground);
      pathField.setForeground(fieldForeground);
      constraints.gridx = 2;
      constraints.gridy = 1;
      constraints.gridwidth = GridBagConstraints.RELATIVE;
      constraints.gridheight = 1;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(pathField, constraints);
      add(pathField);
      
      browseButton = new ImageButton(browseLabel);
      browseButton.setBackground(buttonBackground);
      browseButton.setForeground(labelForeground);
      constraints.gridx = 4;
      constraints.gridy = 1;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(browseButton, constraints);
      add(browseButton);
      
      // Directory list
      directoryList = new List(15, false);
      directoryList.setBackground(fieldBackground);
      directoryList.setForeground(fieldForeground);
      constraints.gridx = 1;
      constraints.gridy = 3;
      constraints.gridwidth = 2;
      constraints.gridheight = 5;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(directoryList, constraints);
      add(directoryList);
      
      //  File List      
      fileList = new List(30, true);
      fileList.setBackground(fieldBackground);
      fileList.setForeground(fieldForeground);
      constraints.gridx = 3;
      constraints.gridy = 3;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.gridheight = 12;
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(fileList, constraints);
      add(fileList);
      
      // Selection Mode Label
      selectionModeLabel = new Label(selectionModeLabelText, Label.LEFT);
      selectionModeLabel.setForeground(labelForeground);
      constraints.gridx = 1;
      constraints.gridy = 9;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(5, 5, 0, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(selectionModeLabel, constraints);
      add(selectionModeLabel);
      
      constraints.insets = standardInsets;
      
      // Selection Mode Choices
      selectionModeChoice = new Choice();
      // The item order fixes the mode indices that the getters test: 0 single, 1 multiple, 2 all.
      selectionModeChoice.addItem(singleSelectionText);
      selectionModeChoice.addItem(multipleSelectionText);
      selectionModeChoice.addItem(allSelectionText);
      selectionModeChoice.setBackground(fieldBackground);
      selectionModeChoice.setForeground(fieldForeground);
      constraints.gridx = 1;
      constraints.gridy = 10;
      constraints.gridwidth = 2;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(0, 5, 5, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(selectionModeChoice, constraints);
      add(selectionModeChoice);
      
      constraints.insets = standardInsets;

      // Filter Label
      filterLabel = new Label(filterLabelText, Label.LEFT);
      filterLabel.setForeground(labelForeground);
      constraints.gridx = 1;
      constraints.gridy = 11;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(5, 5, 0, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(filterLabel, constraints);
      add(filterLabel);
      
      constraints.insets = standardInsets;

      // Filter choices
      filterChoice = new Choice();
      
      if (ownerDialog == null)
      {
         filterNames = ownerFrame.getSettings().getFilterNames();
         filterValues = ownerFrame.getSettings().getFilterValues();
      }
      else
      {
         filterNames = ownerDialog.getSettings().getFilterNames();
         filterValues = ownerDialog.getSettings().getFilterValues();
      }
      
      for (int i = 0; i < filterNames.size(); i++)
         filterChoice.addItem((String) filterNames.elementAt(i));
      
      // Shows the filter name whose value equals the initial filter passed to the constructor.
      filterChoice.select(filterValues.indexOf(selectedFilter));
      filterChoice.setBackground(fieldBackground);
      filterChoice.setForeground(fieldForeground);
      constraints.gridx = 1;
      constraints.gridy = 12;
      constraints.gridwidth = 2;
      constraints.gridheight = 1;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.insets = new Insets(0, 5, 5, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(filterChoice, constraints);
      add(filterChoice);
      
      constraints.insets = standardInsets;

      // Pattern Label
      patternLabel = new Label(patternLabelText, Label.LEFT);
      patternLabel.setForeground(labelForeground);
      constraints.gridx = 1;
      constraints.gridy = 13;
      constraints.gridwidth = 2;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(5, 5, 0, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(patternLabel, constraints);
      add(patternLabel);
      
      constraints.insets = standardInsets;
      
      // Selection Text Field
      patternField = new TextField("*", 15);
      patternField.setBackground(fieldBackground);
      patternField.setForeground(fieldForeground);
      constraints.gridx = 1;
      constraints.gridy = 14;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.insets = new Insets(0, 5, 5, 5);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(patternField, constraints);
      add(patternField);
      
      constraints.insets = standardInsets;
      
      applyPatternButton = new ImageButton(resources.getPatternImage(), patternButtonLabel);
      applyPatternButton.setBackground(buttonBackground);
      applyPatternButton.setForeground(labelForeground);
      constraints.gridx = 2;
      constraints.gridy = 14;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(0, 0, 5, 5);
      gridbag.setConstraints(applyPatternButton, constraints);
      add(applyPatternButton);
      
      constraints.insets = standardInsets;
      
      // Accept button.
      okButton = new ImageButton(resources.getOkImage(), okLabel);
      okButton.setDialogButtonStyle();
      okButton.resize(30,50);
      okButton.setBackground(buttonBackground);
      okButton.setForeground(labelForeground);
      constraints.gridx = 3;
      constraints.gridy = 15;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.NONE;
      // The anchor is not reset after the OK button; the cancel button sets WEST for itself.
      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets = new Insets(10, 5, 15, 5);
      gridbag.setConstraints(okButton, constraints);
      add(okButton);
      
      // Cancel button.
      cancelButton = new ImageButton(resources.getCancelImage(), cancelLabel);
      cancelButton.setDialogButtonStyle();
      cancelButton.setBackground(buttonBackground);
      cancelButton.setForeground(labelForeground);
      constraints.gridx = 4;
      constraints.gridy = 15;
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.insets = new Insets(10, 5, 15, 5);
      constraints.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(cancelButton, constraints);
      add(cancelButton);
      
      this.pack();
      this.show();
      
      // Runs last because it fills directoryList and fileList, which must already exist; the
      // window is already visible when the first listing appears.
      refreshListing();

   }
}
