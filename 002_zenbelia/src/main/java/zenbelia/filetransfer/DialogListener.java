/*
 * Callback through which a ChoiceDialog reports its closing to the object listening for it.
 */
package zenbelia.filetransfer;

public interface DialogListener
{
    public void dialogDone(ChoiceDialog choicedialog);
}
