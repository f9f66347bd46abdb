/*
 * Shows an AlertDialog with its title, message and three buttons taken from DialogResources, and
 * chooses cancel behaviour from the mode of the DialogOptions stored in its arguments. newInstance
 * stores the config and theme in the arguments, and onCreateDialog reads them back, so the
 * fragment needs those arguments before it is shown. Button clicks and cancels go to the listener
 * given to setListener, and are dropped while none is set. Only the arguments are saved with the
 * fragment, so after recreation the listener has to be set again.
 */
package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class OptionsDialogFragment  extends AppCompatDialogFragment {

    private AlertDialog.Builder builder;
    private DialogActionListener listener;

    // -------------------------------------------------------------------------------------
    // Creation
    // -------------------------------------------------------------------------------------

    static OptionsDialogFragment newInstance(Parcelable config, int themeId)
    {
        OptionsDialogFragment f = new OptionsDialogFragment();

        Bundle args = new Bundle();

        // The value must be a DialogOptions, because onCreateDialog assigns it to that type when
        // it reads it back.
        args.putParcelable("config",config);

        args.putInt("themeId", themeId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Reads 0 if no theme was stored, and the builder then uses the context's default alert
        // dialog theme.
        int themeId = requireArguments().getInt("themeId");

        DialogOptions config = requireArguments().getParcelable("config");

        // Use the Builder class for convenient dialog construction
        builder = new AlertDialog.Builder(requireContext(), themeId);

        builder.setTitle(DialogResources.title);

        builder.setMessage(DialogResources.message);

        // Mode 0 lets back and outside touches cancel; 1 blocks cancelling except through the back
        // key; 2 blocks cancelling entirely; any other value leaves the cancelable setting as it
        // was.
        int mode = config.getMode();
        switch(mode)
        {
            case 0:
                setCancelable(true);
                break;
            case 1:
                setCancelable(false);

                // The back key still cancels the dialog
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog,
                                         int keyCode, KeyEvent event) {
                        // Returning true consumes the back key; other keys return false so default
                        // handling still runs.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Unlike dismiss, cancel reaches onCancel below, so the listener still
                            // gets onNegative.
                            dialog.cancel();
                            return true;
                        } else
                            return false;
                    }
                });
                break;

            case 2:
                setCancelable(false);
                break;
        }

        // AlertDialog dismisses itself after a button's handler runs; the null check lets the
        // dialog work with no listener set.
        builder.setPositiveButton(DialogResources.positiveButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(listener != null) listener.onPositive();
            }
        });

        builder.setNegativeButton(DialogResources.negativeButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(listener != null) listener.onNegative();
            }
        });

        builder.setNeutralButton(DialogResources.neutralButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(listener != null) listener.onNeutral();
            }
        });

        return builder.create();
    }

    // Cancelling the dialog is reported like the negative action. The fragment owns the dialog's
    // cancel listener, so this is where a cancel arrives.
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(listener != null) listener.onNegative();
    }

    // -------------------------------------------------------------------------------------
    // State change
    // -------------------------------------------------------------------------------------

    void setListener(DialogActionListener listener) { this.listener = listener; }

}
