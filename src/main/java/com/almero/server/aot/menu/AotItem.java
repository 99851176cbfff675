package com.almero.server.aot.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.almero.server.aot.drag.DragSource;

/** An app of the multi picker: its icon above its label; long-pressed, it is dragged. */
public class AotItem extends TextView implements DragSource {
    public AotItem(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setLongClickable(true);
    }

    public void setDrawableResource(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
