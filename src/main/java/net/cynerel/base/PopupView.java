package net.cynerel.base;

import android.content.Context;
import android.view.View;

/**
 * The view ShowHideView keeps for its popup.
 */
public class PopupView extends View {
    public PopupView(Context context) {
        super(context);
    }
}
