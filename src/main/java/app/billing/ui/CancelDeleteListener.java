/*
 * Cancels the delete dialog when its cancel button is pressed, and does nothing else.
 */
package app.billing.ui;

import android.content.DialogInterface;

/**
 * The delete dialog's cancel button.
 */
public class CancelDeleteListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
