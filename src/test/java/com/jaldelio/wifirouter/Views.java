package com.jaldelio.wifirouter;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views in screens and dialogs, and reads the texts of alert dialogs. */
public final class Views {

    private Views() {
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The text of a TextView of the dialog: its alertTitle or its android.R.id.message. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
