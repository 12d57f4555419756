/*
 * Shows a bottom-style dialog with a title, a description and two buttons. The buttons report
 * through an ActionListener that may be set at any time after construction. The dialog only
 * forwards clicks, so whoever listens decides when it closes.
 */
package miuiy.media;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.fmservice.R;

/**
 * Explains a permission before it is asked for, with a negative and a positive button.
 */
public class PermissionGuideDialog extends Dialog {
    public interface ActionListener {
        void onCancel();

        void onConfirm();
    }

    private ActionListener mActionListener;

    public PermissionGuideDialog(Context context, String title, String desc, String negativeText,
            String positiveText) {
        super(context, R.style.BottomDialog);
        setContentView(R.layout.layout_dialog_permission_guide);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_desc)).setText(desc);
        TextView cancel = findViewById(R.id.tv_cancel);
        cancel.setText(negativeText);
        // The field is read at click time, so a click before setActionListener does nothing, and a
        // later call replaces the listener. Neither button dismisses the dialog itself.
        cancel.setOnClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onCancel();
            }
        });
        TextView confirm = findViewById(R.id.tv_confirm);
        confirm.setText(positiveText);
        confirm.setOnClickListener(v -> {
            if (mActionListener != null) {
                mActionListener.onConfirm();
            }
        });
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Acts on the dialog's window, so it changes placement only and can be called before or after
     * show.
     */
    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    public void setWidth(int width) {
        // Sets only the width; the height keeps wrapping its content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
