/*
 * Same SafDialog behaviour over another layout, which must keep the button id that
 * setClickListener looks up.
 */
package miuiy.media;

import android.content.Context;

import com.miui.fmservice.R;

/**
 * The SafDialog of international builds.
 */
public class SafIntlDialog extends SafDialog {
    public SafIntlDialog(Context context) {
        super(context, R.layout.layout_dialog_saf_intl);
    }
}
