/*
 * Shows a message, an optional list, an Ok button, an optional Cancel button and a
 * FolderBrowserPanel, then reports back to the listener. Every way of closing disposes the dialog
 * and then starts a thread on this object, whose run calls client.dialogDone off the AWT event
 * thread. Only Ok first sets okPressed, clears the applet's listPending flag and calls
 * selectFolder.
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

public class ListDialog extends BaseDialog {
    private boolean okPressed = false;
    private DownloadClient client = null;
    private FolderBrowserPanel actionPanel = null;

    ListDialog(Frame parent, String title, String msg, String[] list, boolean b, boolean zList, DialogListener listener) {
        super(parent, title, msg, b, zList);
       
       // The listener is cast to DownloadClient here and again below, so any other DialogListener
       // fails with a ClassCastException.
       actionPanel = new FolderBrowserPanel("", (DownloadClient)  listener, "c:\\");

        client = (DownloadClient)  listener;

        buildLayout(msg, list,b);
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    private void buildLayout(String msg, String[] list, boolean b) {
        setLayout(new BorderLayout());        
        
        Panel p = new Panel();
        p.setLayout(new BorderLayout());
        p.add("North", new Label(msg));
        
        // A null list leaves the list out; otherwise the list fills the dialog's center with five
        // visible rows.
        if (list != null)
        {        
	        List l = new List(5, false);        
	        for (int index = 0; index < list.length; index++)
				l.addItem(list[index]);
	        add("Center", l);        	        
	    }
        
        Panel p1 = new Panel();
        p1.setLayout(new FlowLayout());
        p1.add(new Button("Ok"));
        // b decides whether Cancel is offered; without it, Ok or closing the window are the only
        // ways to leave.
        if (b) p1.add(new Button("Cancel"));
        
        
        p.add("South", p1);        
        add("North", p);
        
        add("South", actionPanel);
        
        // pack sizes the dialog to its parts before show makes it visible.
        pack();            
        show();
        
    }

    public void run() {
		if (client != null)
			client.dialogDone(this);
     }

    /**
     * If the button pressed is OK or Cancel, react
     */
     public boolean handleEvent(Event evt) {
	     if (evt.id == Event.ACTION_EVENT) {
		      String b = (String) evt.arg;
		      // The strings here must match the button labels set in buildLayout exactly, so both
		      // must change together.
		      if (b.equals("Ok")) 
			{
		        okPressed = true;
			((TransferApplet) client).listPending = false;
				
				actionPanel.selectFolder();
				dispose();
		        if (client != null)
		        	new Thread(this).start();
				
		      }
		      else if (b.equals("Cancel")) {
		        dispose();
		        if (client != null)
		        	new Thread(this).start();
		      }
	     }
	     else {
			if (evt.id == Event.WINDOW_DESTROY) {
				dispose();
		        if (client != null)
		        	new Thread(this).start();
			}
		}
		return super.handleEvent(evt);
     }
 }
