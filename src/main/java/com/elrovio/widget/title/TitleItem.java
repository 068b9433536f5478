/*
 * Base for one title bar item: subclasses give its padding values and build the view that shows
 * it.
 */
package com.elrovio.widget.title;

import android.content.Context;
import android.view.View;

/**
 * An item of a title bar: its padding and the view that shows it.
 */
public abstract class TitleItem {

    public abstract int[] getPadding();

    public abstract View createView(Context context);
}
