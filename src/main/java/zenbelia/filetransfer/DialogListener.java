package zenbelia.filetransfer;

/**
 * An interface for any class that wants to be told when a
 * ListDialog has come down.
 */

public interface DialogListener {
    /**
     * The method that is called when the dialog is down.
     */
    public abstract void dialogDone(ListDialog d);
}
