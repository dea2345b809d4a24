/*
 * Shows an AWT dialog with a message, an optional list of choices, an Ok button and an optional
 * Cancel button. The constructor builds and shows it at once, so creating the object is enough to
 * display it. A modal dialog blocks the creating thread until it is closed. handleEvent disposes
 * the dialog on Ok, Cancel or window close, and only Ok sets okPressed. If a listener was given, a
 * new thread runs run so the listener is called off the event thread.
 */
package zenbelia.filetransfer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

/** 
 * This dialog shows a message, an optional list of choices and Ok/Cancel buttons. It either reports the user's choice, or signals a listener when closed.
 */
class ChoiceDialog extends Dialog implements Runnable {
    /**
     * Becomes true only when Ok is clicked; Cancel or closing the window leave it false.
     */
    private boolean okPressed = false;

    private DialogListener listener = null;

    /** 
     * This constructor will be used in a synchronous environment.
     * @param parent Parent frame that originated this dialog.
     * @param title Title of the dialog.
     * @param message	Message to display to the user.
     * @param cancelBut Allows a Cancel button to be shown on the Dialog.
     * @param modal Determines if the dialog will block user-input to other windows.
     */
    ChoiceDialog(Frame parent,String title,String message, boolean cancelBut, boolean modal) {
        super(parent,title,modal);
        String choices[] = null;
        // No choices are passed, so no list is added, and with no listener the caller reads
        // isOkPressed once the dialog closes.
        this.buildLayout(message,choices,cancelBut);
    }

    /** 
     * This constructor will be used in an asynchronous environment.
     * @param parent Parent frame that originated this dialog.
     * @param title Title of the dialog.
     * @param message Message to display to the user.
     * @param listchoices List of choices to present to the user.
     * @param listener The DialogListener that the dialog will signal when closed.
     * @param buttonCancel Whether to put a cancel button on this dialog...
     * @param modal Determines if the dialog will block user-input to other windows.
     */
    ChoiceDialog(Frame parent,String title,String message,String listchoices[], boolean buttonCancel, boolean modal,DialogListener listener) {
        super(parent,title,modal);

        // The listener is stored before buildLayout, because buildLayout shows the dialog, and the
        // listener must already be set when the first button event arrives.
        this.listener = listener;

        this.buildLayout(message,listchoices,buttonCancel);
    }

    public boolean isOkPressed() {
        return this.okPressed;
    }

    private void buildLayout(String message,String listchoices[], boolean buttonCancel) {

        this.setLayout(new BorderLayout());

        // Add label to the first row
        Label label = new Label(message);
        this.add("North",label);

        // Put a list of choices if requested
        if(listchoices!=null) {

            // Shows five visible rows and allows only one selection.
            List list = new List(5,false);

            for(int i=0;i<listchoices.length;i++) {
                list.addItem(listchoices[i]);
            }
            this.add("Center",list);
        }

        Panel panel = new Panel();

        panel.setLayout(new FlowLayout());

        // Add buttons
        panel.add(new Button("Ok"));

        // The cancel button should not always appear
        if(buttonCancel) {
            panel.add(new Button("Cancel"));
        }
        this.add("South",panel);

        // pack sizes the dialog to its contents before it is shown. For a modal dialog, show does
        // not return until the dialog is closed.
        pack();
        show();
    }

    /** 
     * Notifies the listener that the dialog was closed.
     */
    public void run() {

        if(this.listener!=null) {
            this.listener.dialogDone(this);
        }
    }

    /** 
     * Handles clicks on the dialog's buttons and closing of the window.
     * @param	evt Event to handle.
     * @return Wether the events where handled by this class or any other.
     */
    public boolean handleEvent(Event evt) {
        //Determine if the OK button was pressed.
        if(evt.id==Event.ACTION_EVENT) {
            String buttonString = ( String )evt.arg;

            if(buttonString.equals("Ok") ) {
                this.okPressed = true;
                this.dispose();

                if(this.listener!=null) {
                    // The listener gets dialogDone on a new thread, so it can block without
                    // holding up the AWT event thread.
                    new Thread(this).start();
                }
            } else if(buttonString.equals("Cancel") ) {
                this.dispose();

                if(this.listener!=null) {
                    new Thread(this).start();
                }
            }
        } else if(evt.id==201) { // Close window
            // Closing the window is handled like Cancel: okPressed stays false and the listener is
            // still notified.
            this.dispose();

            if(this.listener!=null) {
                new Thread(this).start();
            }
        }
        // The superclass is always called, so events are passed on even after they have been
        // handled here.
        return super.handleEvent(evt);
    }
}
