/*
 * Shows the list of files to be downloaded together with a folder browser panel, and reports the
 * user's Ok, Cancel or window close back to the owning DownloadClient on a separate thread.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

public class FileConfirmDialog extends ListDialog
{
    private boolean confirmed = false;
    private DownloadClient owner;
    private FileBrowserPanel listPanel;

    /**
     * The listener must be a DownloadClient, since it is cast both for the browser panel and for
     * the owner; the dialog builds and shows itself from within the constructor.
     */
    FileConfirmDialog(Frame parent, String title, String text, String[] selections, boolean showCancel, boolean modal, DialogListener listener){
        super(parent, title, text, showCancel, modal);
        listPanel = new FileBrowserPanel("", (DownloadClient) listener, "c:\\");
        owner = (DownloadClient) listener;
        buildContents(text, selections, showCancel);
    }

    private void buildContents(String text, String[] selections, boolean showCancel){
        setLayout(new BorderLayout());
        Panel topPanel = new Panel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add("North", new Label(text));
        if (selections != null)
        {
            // Shows five visible rows with single selection; the items are display text only.
            List selectionList = new List(5, false);
            for (int i = 0 ;i < selections.length; ++i)
                selectionList.addItem(selections[i]);
            add("Center", selectionList);
        }

        Panel okCancelPanel = new Panel();
        okCancelPanel.setLayout(new FlowLayout());
        okCancelPanel.add(new Button("Ok"));
        if (showCancel == true) okCancelPanel.add(new Button("Cancel"));
        topPanel.add("South", okCancelPanel);
        add("North",topPanel);
        add("South", listPanel);

        pack();
        show();
    }

    public boolean isOkPressed(){
        return confirmed;
    }
    
    public void run()
    {
        if(owner!=null) owner.dialogDone(this);
    }

    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.ACTION_EVENT)
        {
            String evtString = (String) evt.arg;
            if (evtString.equals("Ok"))
            {
                confirmed = true;
                ((TransferApplet) this.owner).awaitingConfirmation = false;
                // Ok clears the owner's pending flag and lets the browser panel finish its
                // selection before the dialog is disposed.
                listPanel.finishSelect();
                dispose();
                // dialogDone runs on a new thread, so this event handler returns without waiting
                // for startDownload.
                if (owner != null) (new Thread(this)).start();
            }
            else if (evtString.equals("Cancel"))
            {
                // Cancel and closing the window leave confirmed false, so dialogDone leads to the
                // page's cancel callback.
                dispose();
                if (owner != null) (new Thread(this)).start();
            }
        }
        else if (evt.id == Event.WINDOW_DESTROY)
        {
            dispose();
            if (owner != null) (new Thread(this)).start();
        }
        return super.handleEvent(evt);
    }
}
