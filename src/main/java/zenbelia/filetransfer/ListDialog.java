/*
 * Shows a dialog with a heading, an optional list of choices, an Ok button and an optional Cancel
 * button. Closing it by either button or by the window control disposes it. If a listener was
 * given, its dialogDone is then called from a new thread, and isOkPressed tells which way the
 * dialog closed.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

/**
 * A ListDialog is used to present a dialog with a heading text
 * and an optional list of selectable items.
*/

class ListDialog extends Dialog implements Runnable {
	
	private boolean okPressed = false;
	private DialogListener listener;

	ListDialog (Frame f, String label, String heading, boolean cancelButton, boolean modal) {
		super (f, label, modal);
		buildContents (heading, null, cancelButton);
	}
	
	ListDialog (Frame f, String label, String heading, String [] choices, boolean cancelButton, boolean modal, DialogListener listener) {
		super (f, label, modal);
		// The listener is stored before buildContents, whose show blocks for a modal dialog, so it
		// is already set by the time the dialog can close.
		this.listener = listener;
		buildContents (heading, choices, cancelButton);
	}
	

	// Use a Label for the heading.
	// Show the choices in a List.
	// Add OK and cancel buttons in a third area.
	
	private void buildContents (String heading, String [] choices, boolean  cancelButton ){
		//Let's Layout this Dialog with BorderLayout
		setLayout(new BorderLayout ());
		add("North", new Label (heading));
		if (choices != null) {
			List list = new List (5, false);
			for (int x=0; x<choices.length; x++) {
				list.addItem (choices[x]);
			}
			add("Center", list);
		}
		
		Container p3 = new Panel ();
		p3.setLayout(new FlowLayout ());
		p3.add (new Button ("Ok"));
		if (cancelButton) {
			p3.add(new Button ("Cancel"));
		}
		add("South", p3);
		pack();
		
		show();
	} 

	public boolean isOkPressed () {return okPressed;}

	public void run () {
		if (listener != null) {
			listener.dialogDone (this );
		}
	}
			
	public boolean handleEvent(Event evt){
		if (evt.id == evt.ACTION_EVENT){
			// Buttons are matched by their label text, which AWT passes as the action argument.
			String obj = (String) evt.arg;
			if (obj.equals("Ok")) {
				// okPressed is set before dispose wakes a caller blocked in a modal show and before
				// the listener thread starts, so both see the Ok result.
				okPressed = true;
				dispose();
				if (listener != null) {
					Thread t = new Thread (this);
					t.start ();
				}
			}
			else if (obj.equals("Cancel")) {
				dispose();
				if (listener != null) {
					Thread t = new Thread (this);
					t.start ();
				}
			}
		}
		else if (evt.id == evt.WINDOW_DESTROY) {
			dispose();
			if (listener != null) {
				Thread t = new Thread (this);
				t.start ();
			}
		}
		return super.handleEvent (evt);
	}
}
