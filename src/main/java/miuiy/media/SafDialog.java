/*
 * Shows a dialog whose single button closes it and then runs the caller's click handler. The back
 * key can be redirected to a caller's Runnable.
 */
package miuiy.media;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.miui.fmservice.R;

/**
 * Tells the user how to grant the recording folder; its button opens the folder picker.
 */
public class SafDialog extends Dialog {
    private Runnable mBackPressedListener;

    public SafDialog(Context context) {
        this(context, R.layout.layout_dialog_saf);
    }

    /**
     * Lets a subclass supply its own layout, which must still contain layout_dialog_saf_btn for
     * setClickListener to find.
     */
    protected SafDialog(Context context, int layoutResId) {
        super(context, R.style.SafDialog);
        setContentView(layoutResId);
    }

    public void setClickListener(View.OnClickListener listener) {
        findViewById(R.id.layout_dialog_saf_btn).setOnClickListener(v -> {
            // Dismisses first, so the dialog is already gone when the listener opens the picker.
            dismiss();
            listener.onClick(v);
        });
    }

    public void setBackPressedListener(Runnable listener) {
        mBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // A set listener replaces the default dismissal, so the dialog stays open unless the
        // listener closes it.
        if (mBackPressedListener != null) {
            mBackPressedListener.run();
        } else {
            super.onBackPressed();
        }
    }
}
