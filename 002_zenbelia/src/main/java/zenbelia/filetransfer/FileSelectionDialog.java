/*
 * Lets the user browse the local file system in an AWT frame and pick files, and optionally
 * directories, for upload. Either constructor copies colours and captions from the owner's upload
 * client, and buildLayout then creates the widgets, shows the frame and fills both lists through
 * refreshListing. handleEvent routes every action to a handler that updates currentPath,
 * filterPattern or filterSpec and calls refreshListing again. OK or Cancel sets confirmed, stores
 * absolute paths in selectedFiles and selectedDirs, and notifies whichever owner was passed in (a
 * FileUploadDialog or an UploadPanel). That owner then reads the result through the public
 * getters.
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
import zenbelia.util.WildcardFilter;
import zenbelia.util.StringSort;

/**
 * Builds a GUI file selection dialog for use in the upload applet.
 *
 */

public class FileSelectionDialog
    extends Frame
{
    /**
     * Set by confirm to currentPath plus separator plus each selected file name; cancel sets it to
     * null, so the owner can tell the two outcomes apart.
     */
    private String[] selectedFiles;
    /**
     * Filled by confirm only when the selection mode index is above 0; confirm sets it to null in
     * mode 0.
     */
    private String[] selectedDirs;
    /**
     * Directory being listed. It may end with a separator (for example c:\ or /), so every method
     * that joins names onto it strips that separator first.
     */
    private String currentPath;

    /**
     * Wildcard typed into filterField. It is applied as a second pass over names that already
     * matched filterSpec, and it is only read from the field in onFilterChanged.
     */
    private String filterPattern;
    /**
     * Comma-separated list of wildcard patterns taken from filterValues; refreshListing splits it
     * and joins the matches of all its patterns.
     */
    private String filterSpec;

    private TextField pathField;
    private TextField filterField;
    private List dirList;
    private List fileList;
    private Choice selectionModeChoice;
    private Choice filterChoice;
    /**
     * filterItems supplies the entries shown in filterChoice, and filterValues holds, at the same
     * index, the value stored in filterSpec when that entry is picked. The two vectors must
     * therefore have the same length and order.
     */
    private Vector filterItems;
    private Vector filterValues;
    private Label pathLabel;
    private Label filterLabel;
    private Label typeLabel;
    private Label modeLabel;
    private IconSet resources;
    private ImageButton goButton;
    private ImageButton applyFilterButton;
    private ImageButton cancelButton;
    private ImageButton okButton;
    /**
     * Exactly one of owner and ownerCallback is set, depending on the constructor used; confirm,
     * cancel and buildLayout test ownerCallback for null to choose which one to talk to.
     */
    private FileUploadDialog owner;
    private UploadPanel ownerCallback;

    /**
     * Set to true by both confirm and cancel, so it marks that the dialog has finished, not that
     * the user accepted; a cancel is recognised by selectedFiles being null.
     */
    private boolean confirmed = false;

    /**
     * Used to join names onto currentPath, so built paths follow the local platform's separator.
     */
    private String separator = System.getProperty("file.separator");

    /**
     * Colour scheme.
     *
     */

    private Color buttonBackground,
                  labelForeground,
                  fieldBackground,
                  fieldForeground,
                  background ;

    /**
     * Localised UI strings, taken from the upload client.
     */

    private String
        cancelCaption,
        okCaption,
        applyFilterCaption,
        goCaption;

    /**
     * The three mode entries are added to selectionModeChoice in the order single, multiple,
     * directory, and the rest of the class refers to them only by the indexes 0, 1 and 2.
     */
    protected String
        pathCaption,
        modeCaption,
        typeCaption,
        filterCaption,
        singleSelectItem,
        multipleSelectItem,
        directoryItem;


    /**
     * Re-lists only when the typed text differs from currentPath, so pressing Go or Enter on an
     * unchanged path does nothing. The text is taken as it stands, and refreshListing shows empty
     * lists if it names no existing directory.
     */
    private void onPathChanged()
    {
        if (!pathField.getText().equals(currentPath))
        {
            if(pathField.getText()!=null)
            {
                currentPath=pathField.getText();
                refreshListing();

            }else
            {
                pathField.setText(currentPath);
            }
                
        }
    }

    /**
     * Both branches re-list, so applying an unchanged pattern still rereads the directory and
     * shows files that have appeared since the last listing.
     */
    private void onFilterChanged()
    {
        if (filterField.getText().equals(this.filterPattern))
        {
            refreshListing();

        }
        else
        {
            filterPattern = filterField.getText();
            refreshListing();
        }
    }

    /**
     * Maps the chosen index into filterValues, so the value stored in filterSpec is the parallel
     * entry, not the caption shown.
     */
    private void onFilterSelected()      // Called when user selects a new filter
    {
        String value = (String)(filterValues.elementAt(filterChoice.getSelectedIndex()));
        if (value.equals(this.filterSpec))
        {
            refreshListing();
        }
        else
        {
            filterSpec = value;
            refreshListing();
        }
    }


    /**
     * Joins the activated directory entry onto currentPath, or moves to the parent for '..', then
     * updates pathField and re-lists. For example, with separator \, currentPath c:\data\ and node
     * docs become c:\data\docs.
     */
    private void navigate(String node)
    {
        String newpath;
        String selectName = node;

        //make a shallow clone of the directory selected
        String clonePath=this.currentPath;

        //strip the trailing \ or / if present
        if(clonePath.endsWith("/") || clonePath.endsWith("\\"))
            clonePath=clonePath.substring(0,clonePath.length()-1);

        //if the selection is to go to the '..' do it.
        if (selectName.equals(".."))
        {
            // Receives the stripped path, so the parent of c:\data\ is worked out from c:\data and
            // is c:\. refreshListing only lists '..' when the directory has a parent, so this
            // branch is not reached from a root.
            moveToParent(clonePath);
        }
        else
        {
            newpath = clonePath + separator + selectName;
            this.currentPath = newpath;
        }

        //update the gui components with the new directory
        pathField.setText(currentPath);
        refreshListing();

    } // end navigate()


    /**
     * Becomes true after either OK or Cancel, and also after the window is closed, since that path
     * goes through cancel.
     */
    public boolean isConfirmed() // Called after the dialog is hidden
    {
        return confirmed;
    }

    /**
     * Returns selectedDirs only in directory mode (index 2) and null in the other modes;
     * getSelectedDirs covers the opposite case.
     */
    public String[] getSelectedDirsIfFolderMode() // Called if the FileSelection dialog was put
                                                  // into directory selection mode and the directory
                                                  // selected
    {
        if(selectionModeChoice.getSelectedIndex()!=2)
            return(null);

        return selectedDirs;
    }


    /**
     * builds the file selection dialog for a FileUploadDialog
     */

    public FileSelectionDialog(FileUploadDialog owner,
                               String           path,
                               String           filter,
                               Color            buttonBackground ,
                               Color            labelForeground  ,
                               Color            fieldBackground  ,
                               Color            fieldForeground  ,
                               Color            background
    )
    {

        // Uses the localised window title held by the upload client.
        super(owner.getUploadClient().fileSelectionTitle);

        filterSpec = filter;
        currentPath = path;

        // With no starting path, Windows starts at the C drive root and every other system at the
        // root separator, such as /.
        if (this.currentPath == null)
        {
            if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            { // User didn't specify a dir to start in and this is windows so
                this.currentPath = "c:\\";
            }
            else
            {
                this.currentPath = separator;
            }
        }

        this.owner = owner;

        // Icons come from the same upload client as the captions, and the frame's own icon is set
        // from them straight away.
        resources = new IconSet(owner.getUploadClient());

        setIconImage(resources.getAppIcon());

        // Set up the colour scheme

        this.buttonBackground   = buttonBackground ;
        this.labelForeground    = labelForeground  ;
        this.fieldBackground    = fieldBackground  ;
        this.fieldForeground    = fieldForeground  ;
        this.background         = background       ;

        // Obtain the UI constants from the upload client

        cancelCaption      = owner.getUploadClient().cancelText ;
        okCaption          = owner.getUploadClient().okText ;
        applyFilterCaption = owner.getUploadClient().applyFilterText ;
        goCaption          = owner.getUploadClient().goText ;
        pathCaption        = owner.getUploadClient().pathText ;
        modeCaption        = owner.getUploadClient().modeText ;
        typeCaption        = owner.getUploadClient().typeText ;
        filterCaption      = owner.getUploadClient().filterText ;

        singleSelectItem   = owner.getUploadClient().singleSelectText ;
        multipleSelectItem = owner.getUploadClient().multipleSelectText ;
        directoryItem      = owner.getUploadClient().directoryText ;

        // Must run last because it reads the captions, colours and currentPath set above; it also
        // shows the frame and fills the lists.
        buildLayout();
    }


    /**
     * builds the file selection dialog for an UploadPanel
     */

    public FileSelectionDialog(UploadPanel ownerCallback,
                               String      path,
                               String      filter,
                               Color       buttonBackground,
                               Color       labelForeground,
                               Color       fieldBackground,
                               Color       fieldForeground,
                               Color       background
                               )
    {

        // Unlike the other constructor, this one uses a fixed English title instead of the
        // client's localised one.
        super("File Selection");

        filterSpec = filter;
        currentPath = path;

        if (this.currentPath == null)
        {
            if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            { // User didn't specify a dir to start in and this is windows so
                this.currentPath = "c:\\";
            }
            else
            {
                this.currentPath = separator;
            }
        }

        this.ownerCallback = ownerCallback ;

        // Icons, captions and filters all come from the client that ownerCallback returns, which
        // plays the role of owner.getUploadClient() here.
        resources = new IconSet(this.ownerCallback.getClient());

        setIconImage(resources.getAppIcon());

        // Set up the colour scheme

        this.buttonBackground   = buttonBackground ;
        this.labelForeground    = labelForeground  ;
        this.fieldBackground    = fieldBackground  ;
        this.fieldForeground    = fieldForeground  ;
        this.background         = background       ;

        // Obtain the UI constants from the upload client

        cancelCaption      = ownerCallback.getClient().cancelText ;
        okCaption          = ownerCallback.getClient().okText ;
        applyFilterCaption = ownerCallback.getClient().applyFilterText ;
        goCaption          = ownerCallback.getClient().goText ;
        pathCaption        = ownerCallback.getClient().pathText ;
        modeCaption        = ownerCallback.getClient().modeText ;
        typeCaption        = ownerCallback.getClient().typeText ;
        filterCaption      = ownerCallback.getClient().filterText ;

        singleSelectItem   = ownerCallback.getClient().singleSelectText ;
        multipleSelectItem = ownerCallback.getClient().multipleSelectText ;
        directoryItem      = ownerCallback.getClient().directoryText ;

        buildLayout();
    }



    /**
     * Returns the field's text, which may differ from currentPath if the user edited it without
     * pressing Go or Enter.
     */
    public String getPath()
    {
        return pathField.getText();
    }

    /**
     * Reads the parallel filterValues entry for the current choice, the same lookup that
     * onFilterSelected performs.
     */
    public String getSelectedFilter()
    {
        return (String)filterValues.elementAt(filterChoice.getSelectedIndex());

    } // end getSelectedFilter()

    /**
     * Builds absolute paths for the selected files, and for the selected directories when the mode
     * index is above 0. It then sets confirmed, notifies the owner and disposes the frame. For
     * example, currentPath /home/u/ with a.txt selected gives /home/u/a.txt. The owner is notified
     * before dispose here, while cancel disposes first.
     */
    private void confirm()
    {
        String[] items = fileList.getSelectedItems();

        if(items!=null)
        {
            selectedFiles=new String[items.length];

            //make a shallow clone of the directory selected
            String clonePath=this.currentPath;

            //strip the trailing \ or / if present
            if(clonePath.endsWith("/") || clonePath.endsWith("\\"))
                clonePath=clonePath.substring(0,clonePath.length()-1);

            //embed the compete paths to the files in the vector
            int i=items.length-1;
            // Walks from the last index down to 0, writing each path at the same index as its
            // name, so the order of items is kept.
            while(i>=0)
            {
                selectedFiles[i]=clonePath+separator+items[i];
                i--;
            }

        }else
        {
            selectedFiles=null;
        }
        // Both multiple mode (1) and directory mode (2) collect the directory list's selection.
        if(selectionModeChoice.getSelectedIndex()>0) //upload directories too...
        {
           // Reuses items, so from here on it holds directory names instead of file names.
           items = dirList.getSelectedItems();
           if(items!=null)
           {
               selectedDirs=new String[items.length];

               //make a shallow clone of the directory selected
               String clonePath=this.currentPath;

               //strip the trailing \ or / if present
               if(clonePath.endsWith("/") || clonePath.endsWith("\\"))
                   clonePath=clonePath.substring(0,clonePath.length()-1);

               //embed the compete paths to the files in the vector
               int i=items.length-1;
               while(i>=0)
               {
                   selectedDirs[i]=clonePath+separator+items[i];
                   i--;
               }
            }else
            {
               selectedDirs=null;
            }

        }else
        {
           selectedDirs=null;
        }

        //flagged accepted
        confirmed=true; //mark the dialog as finished

        //depending on how the file selection  dialog was constructed follow consequences
        if(this.ownerCallback==null)
        {
            this.owner.applyDialogSelection();
        }else
        {
            this.ownerCallback.commitSelection();
        }
        this.dispose();
    }

    /**
     * Sets confirmed just like confirm and leaves selectedFiles null. It then notifies the owner
     * through the same method, so the owner must check the files to tell a cancel from an OK.
     */
    private void cancel()
    {
        confirmed=true; //mark the dialog as finished

        selectedFiles=null;//there will be no files to fetch in the list...
        this.dispose();

        //depending on how the file selection  dialog was constructed follow consequences
        if(this.ownerCallback==null)
        {
            this.owner.applyDialogSelection();
        }else
        {
            this.ownerCallback.commitSelection();
        }
    }


    /**
     * The parameter shadows the currentPath field. The field is replaced with the parent of the
     * given path, which the caller has already stripped of any trailing separator.
     */
    private void moveToParent(String currentPath)
    {
        try
        {
            // Loading PolicyEngine by name throws where that class is absent. The catch then skips
            // the assertion, and file access continues under whatever permissions the environment
            // grants.
            Class.forName("com.ms.security.PolicyEngine");
            PolicyEngine.assertPermission(PermissionID.FILEIO);
        }
        catch (Throwable e)
        { // Non-certified environment
        }

        File f = new File(currentPath);
        this.currentPath = f.getParent();
    }

    /**
     * Clears both lists and refills them from disk. Directories come from DirectoryFilter, sorted
     * and preceded by '..' when a parent exists. Files are those matching any pattern in
     * filterSpec, sorted, then kept only if they also match filterPattern. A directory that does
     * not exist leaves both lists empty.
     */
    private void refreshListing()
    {
        try
        {
            Class.forName("com.ms.security.PolicyEngine");
            PolicyEngine.assertPermission(PermissionID.FILEIO);
        }
        catch (Throwable e)
        { // Non-certified environment
        }


        String temp = this.currentPath;

        //unless this is a drive or directory root,
        //trim it of trailing '/' or '\'
        if ((temp.endsWith("/") || temp.endsWith("\\")) && !temp.endsWith(":\\") && !temp.equals("/"))
            temp = temp.substring(0, (temp.length() - 1));

        File currentDir = new File(temp);

        dirList.clear();
        fileList.clear();
        if (!currentDir.exists())
             return;

        String[] fileNames = currentDir.list(new DirectoryFilter());

        StringSort.sort(fileNames, true);

        // Roots have no parent, so no '..' entry is offered there.
        if (currentDir.getParent() != null)
        {
            dirList.addItem("..");
        }

        int i;
        if (fileNames != null)
        {   int len = fileNames.length;
            for (i = 0; i < len; i++)
            {
                dirList.addItem(fileNames[i]);
            }
        }



        // Splits from the right at each comma, trimming each piece, until no comma is left. For
        // example, '*.gif, *.jpg' yields '*.jpg' and then '*.gif', while a spec with no comma
        // gives one pattern.
        Vector filters = new Vector();
        int last = 0;
        String filter = this.filterSpec.trim();
        while (last != -1)
        {
            last = filter.lastIndexOf(",");
            if (last == -1)
            {
                filters.addElement(filter);
            }
            else
            {
                filters.addElement((filter.substring(last + 1)).trim());
                filter = (filter.substring(0, last)).trim();
            }
        }
        Enumeration e = filters.elements();

        Vector tempList = new Vector();
        // Counts every name appended across all patterns, so the array below can be sized in one
        // step.
        int kount = 0;

        while (e.hasMoreElements())
        {
            String currentFilter = (String)e.nextElement();
            String[] files = currentDir.list(new WildcardFilter(currentFilter, true));
            if (files != null)
            {
                for (i = 0; i < files.length; i++)
                {
                    tempList.addElement(files[i]);
                    kount++;
                }
            }
        }
        // Copies the joined matches into an array so StringSort can order them.
        fileNames = new String[kount];
        for (i = 0; i < kount; i++)
            fileNames[i] = (String)(tempList.elementAt(i));

        StringSort.sort(fileNames, true);

        // Narrows the pattern matches further, so a file is listed only when it matches both
        // filterSpec and the typed pattern.
        FilenameFilter ff = new WildcardFilter(filterPattern, true);

        if (fileNames != null)
        {
            for (i = 0, i = 0; i < fileNames.length; i++)
            {
                if (ff.accept(currentDir, fileNames[i]))
                {
                    fileList.addItem(fileNames[i]);
                }
            }
        }
    }

    public String[] getSelectedFiles()
    {
        return selectedFiles;
    }

    /**
     * Dispatches AWT 1.0 action events by their target. A List fires an action on double-click or
     * Enter, so a single click in dirList only selects an entry, while a double-click navigates.
     * Every event is still passed on to super.handleEvent.
     */
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.ACTION_EVENT)
         {
            if (evt.target.equals(cancelButton))
            {
                cancel();
            }
            else if (evt.target.equals(okButton))
            {
                confirm();
            }
            else if (evt.target.equals(pathField))
            {
                onPathChanged();
            }
            else if (evt.target.equals(filterField))
            {
                onFilterChanged();
            }
            else if (evt.target.equals(applyFilterButton))
            {
                onFilterChanged();
            }
            else if (evt.target.equals(dirList))
            {
                String node = (evt.arg instanceof String) ? (String)evt.arg : dirList.getSelectedItem();
                if (node != null)
                    navigate(node); // change to the selected directory
            }
            else if (evt.target.equals(goButton))
            {
                onPathChanged();
            }
            else if (evt.target.equals(filterChoice))
            {
                onFilterSelected();          // user has selected a new filter - change to it
            }
            else if (evt.target.equals(selectionModeChoice))
            {
                // Mode 0 makes the directory list single-select, while modes 1 and 2 allow several
                // directories to be selected for confirm to collect.
                if(selectionModeChoice.getSelectedIndex()==0) // a single selection is made
                {
                    dirList.setMultipleSelections(false);
                }else
                {
                    dirList.setMultipleSelections(true);

                }
            }
        }
        else if (evt.id == Event.WINDOW_DESTROY)
        {
            // Closing the window goes through cancel, so the owner is notified and selectedFiles
            // is null.
            cancel();
        }

        return super.handleEvent(evt);
    }

    /**
     * Returns selectedDirs in modes 0 and 1 and null in directory mode, where
     * getSelectedDirsIfFolderMode must be used instead.
     */
    public String[] getSelectedDirs()
    {
        if(selectionModeChoice.getSelectedIndex()==2)
            return(null);

        return selectedDirs;
    }

    /**
     * Lays out the controls on a GridBagLayout. The path row sits on row 1, the directory list on
     * rows 3 to 7 beside a file list spanning rows 3 to 14, the mode and filter controls on rows 9
     * to 14 under the directories, and Cancel and OK on row 15. It then loads the filter choices,
     * packs and shows the frame, and fills the lists.
     */
    private void buildLayout()
    {

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        Insets zeroMargin = new Insets(0,0,0,0);
        Insets insetStandard = new Insets(5,5,5,5);

        setLayout(gridbag);
        setBackground(background) ;

        // One constraints object is reused for every component, so each control that sets tighter
        // insets restores insetStandard afterwards.
        c.insets = insetStandard;

        // lab current path on top row, col 1 going across width 1
        // in this case gridwidth is 1 because adjacent components span up to last component

        pathLabel = new Label(pathCaption, Label.RIGHT);
        pathLabel.setForeground(labelForeground);
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(pathLabel, c);
        add(pathLabel);

        // txt current path on top row, col 2, spanning up to the last column

        pathField = new TextField(currentPath, 30);
        pathField.setBackground(fieldBackground);
        pathField.setForeground(fieldForeground);

        c.gridx = 2;
        c.gridy = 1;
        // RELATIVE makes the field stretch up to the last cell of the row, which the Go button
        // then takes with REMAINDER.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(pathField, c);
        add(pathField);

        // go button

        goButton = new ImageButton(goCaption);
        goButton.setBackground(buttonBackground);
        goButton.setForeground(labelForeground);
        c.gridx = 4;
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(goButton, c);
        add(goButton);

        // List of directories, height 5, width 2

        dirList = new List(15, false);
        dirList.setBackground(fieldBackground);
        dirList.setForeground(fieldForeground);
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 2;
        c.gridheight = 5;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(dirList, c);
        add(dirList);

        // List of files in the current folder.

        fileList = new List(30, true);
        fileList.setBackground(fieldBackground);
        fileList.setForeground(fieldForeground);
        c.gridx = 3;
        c.gridy = 3;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 12;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(fileList, c);
        add(fileList);

        // Label for the file selection type choice box

        typeLabel = new Label(modeCaption, Label.LEFT);
        typeLabel.setForeground(labelForeground);
        c.gridx = 1;
        c.gridy = 9;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        // A bottom inset of 0 here and a top inset of 0 on the next control keep each label close
        // to the control below it.
        c.insets=new Insets(5,5,0,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(typeLabel, c);
        add(typeLabel);

        // Choice box to determines what kinds of files can be selected for
        // upload, or indeed whether directories too can be uploaded
        c.insets=insetStandard;
        selectionModeChoice = new Choice();
        selectionModeChoice.addItem(singleSelectItem);
        selectionModeChoice.addItem(multipleSelectItem);
        selectionModeChoice.addItem(directoryItem);
        selectionModeChoice.setBackground(fieldBackground);
        selectionModeChoice.setForeground(fieldForeground);

        c.gridx = 1;
        c.gridy = 10;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets=new Insets(0,5,5,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(selectionModeChoice, c);
        add(selectionModeChoice);
        c.insets=insetStandard;

        // Label for the file type choice box

        modeLabel = new Label(typeCaption, Label.LEFT);
        modeLabel.setForeground(labelForeground);
        c.gridx = 1;
        c.gridy = 11;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets=new Insets(5,5,0,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(modeLabel, c);
        add(modeLabel);
        c.insets=insetStandard;

        // Choice box to determine what kinds of file fillter pattern is
        // initially used when the position selection dialog is opened
        filterChoice = new Choice();

        // Get the list of filters from the upload client of whichever
        // owner this dialog was constructed with.
        
        if(this.ownerCallback==null)
        {
            filterItems = owner.getUploadClient().getFileFilters();
            filterValues = owner.getUploadClient().getFilterDescriptions();            
        }else
        {
            filterItems = ownerCallback.getClient().getFileFilters();
            filterValues = ownerCallback.getClient().getFilterDescriptions();
        }

        // Load the filter combo box in the selection dialog with all the
        // defaults, then select the one the user has specified

        for (int i = 0; i < filterItems.size(); i++)
        {
            filterChoice.addItem((String)filterItems.elementAt(i));
        }
        // Selects the entry whose value equals the starting filterSpec, so filterSpec needs to be
        // one of filterValues for the choice to show it.
        filterChoice.select(filterValues.indexOf(this.filterSpec));
        filterChoice.setBackground(fieldBackground);
        filterChoice.setForeground(fieldForeground);
        c.gridx = 1;
        c.gridy = 12;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets=new Insets(0,5,5,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(filterChoice, c);
        add(filterChoice);
        c.insets=insetStandard;

        // Label for the filter text box

        filterLabel = new Label(filterCaption, Label.LEFT);
        filterLabel.setForeground(labelForeground);
        c.gridx = 1;
        c.gridy = 13;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets=new Insets(5,5,0,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(filterLabel, c);
        add(filterLabel);
        c.insets=insetStandard;

        // text field to allow user to type a filter spec

        filterField = new TextField("*", 15);
        filterField.setBackground(fieldBackground);
        filterField.setForeground(fieldForeground);

        c.gridx = 1;
        c.gridy = 14;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets=new Insets(0,5,5,5);
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(filterField, c);
        add(filterField);
        c.insets=insetStandard;

        // button to set filter

        applyFilterButton = new ImageButton(resources.getRefreshIcon(), applyFilterCaption);
        applyFilterButton.setBackground(buttonBackground);
        applyFilterButton.setForeground(labelForeground);
        c.gridx = 2;
        c.gridy = 14;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(0,0,5,5);
        gridbag.setConstraints(applyFilterButton, c);
        add(applyFilterButton);
        c.insets=insetStandard;

        // cancel button

        cancelButton = new ImageButton(resources.getCancelIcon(), cancelCaption);
        cancelButton.alignImageRight();
        cancelButton.resize(30,50);
        cancelButton.setBackground(buttonBackground);
        cancelButton.setForeground(labelForeground);
        c.gridx = 3;
        c.gridy = 15;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0;
        c.weighty = 0;
        // NONE with EAST and WEST anchors keeps Cancel and OK at their natural size and pushes
        // them together in the middle of row 15.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(10, 5, 15, 5);
        gridbag.setConstraints(cancelButton, c);
        add(cancelButton);

        // ok button

        okButton = new ImageButton(resources.getDoneIcon(), okCaption);
        okButton.alignImageRight();
        okButton.setBackground(buttonBackground);
        okButton.setForeground(labelForeground);
        c.gridx = 4;
        c.gridy = 15;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(10, 5, 15, 5);
        c.anchor = GridBagConstraints.WEST;
        gridbag.setConstraints(okButton, c);
        add(okButton);

        // pack sizes the frame to its components before show, and refreshListing runs after show,
        // so the frame appears before the directory is read.
        pack();

        show();

        refreshListing();
    }
}
