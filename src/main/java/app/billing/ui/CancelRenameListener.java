/*
 * Cancels the rename dialog when its cancel button is pressed, and does nothing else.
 */
package app.billing.ui;

import android.content.DialogInterface;

/**
 * The rename dialog's cancel button.
 */
public class CancelRenameListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
