/*
 * Receives the three button outcomes; OptionsDialogFragment also reports a cancel through
 * onNegative.
 */
package dialog;

public interface DialogActionListener {

    public void onPositive();

    public void onNegative();

    public void onNeutral();

}
