package com.jaldelio.wifirouter;

import android.view.View;
import android.view.ViewGroup;

/** Finds views that carry no id, such as those that dialogs build in code. */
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
}
