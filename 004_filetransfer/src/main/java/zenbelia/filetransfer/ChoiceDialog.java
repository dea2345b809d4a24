/*
 * A dialog that shows a message with an Ok button and, optionally, Cancel. The pauseForInput
 * argument is the Dialog modal flag, and the constructor shows the dialog at once, so a modal
 * instance blocks its caller until it closes. Ok, Cancel and closing the window all dispose it. If
 * a listener is set, it is told on a new thread, and isConfirmed reports true only after Ok.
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

// This class is a simple generic dialog for displaying messages and prompts.
class ChoiceDialog extends Dialog implements Runnable {
    /**
     * Set only by the Ok button; Cancel and closing the window leave it false.
     */
    private boolean confirmed = false;
    private DialogListener listener;

    /** Constructor: Constructs and populates control values for dialog.*/
    ChoiceDialog(
            Frame parent,
            String title,
            String message,
            boolean addCancel,
            boolean pauseForInput) {
        // Associate with parent and construct dialog.
        super(parent, title, pauseForInput);
        // Build dialog interface and show.
        buildDialog(message, null, addCancel);
    }

    /** Method to construct dialog interface.*/
    private void buildDialog(
            String message,
            String[] paths,
            boolean hasCancel) {
        Container buttonPanel;
        // Construct user interface.
        setLayout(new BorderLayout());
        Label l = new Label(message);
        add("North", l);
        // The constructor always passes null paths, so the list is built only for callers that
        // pass a path array.
        if (paths != null) {
            List list = new List(5, false);
            for (int a = 0; a < paths.length; a++)
                list.addItem(paths[a]);
            add("Center", list);
        }
        buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(new Button("Ok"));
        if (hasCancel)
            buttonPanel.add(new Button("Cancel"));
        add("South", buttonPanel);
        pack();
        // show() is called inside the constructor, so creating the dialog also displays it.
        show();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Runs on its own thread started by handleEvent, so the listener callback runs apart from the
     * AWT event thread.
     */
    public void run() {
        if (listener != null)
            listener.dialogDone(this);
    }

    public boolean handleEvent(Event evt) {
        if (evt.id == Event.ACTION_EVENT) {
            // For an AWT 1.0 Button ACTION_EVENT, arg carries the button's label, so buttons are
            // told apart by their text "Ok" and "Cancel".
            String buttonLabel = (String) evt.arg;
            if (buttonLabel.equals("Ok")) {
                confirmed = true;
                dispose();
                if (listener != null)
                    (new Thread(this)).start();
            } else if (buttonLabel.equals("Cancel")) {
                dispose();
                if (listener != null)
                    (new Thread(this)).start();
            }
        } else if (evt.id == Event.WINDOW_DESTROY) {
            dispose();
            if (listener != null)
                (new Thread(this)).start();
        }
        return super.handleEvent(evt);
    }
}
