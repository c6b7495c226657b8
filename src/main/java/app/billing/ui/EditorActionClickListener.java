package app.billing.ui;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

/**
 * The keyboard's action key clicks the dialog's button, once a press: a hardware Enter sends an
 * action on key down and again on key up, the soft keyboard one with no event.
 */
public class EditorActionClickListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EditorActionClickListener(Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) button.performClick();
        return true;
    }
}
