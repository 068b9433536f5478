/*
 * Shows a fixed string in a TextView that is built on first request and then reused, with the
 * theme's action bar item background and zero padding.
 */
package com.elrovio.widget.title;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public abstract class TextTitleItem extends TitleItem {

    /**
     * Built lazily by getTextView; later calls return this same instance and ignore their Context.
     */
    private TextView textView;
    private String text;

    public TextTitleItem(String text) {
        this.text = text;
    }

    @Override
    public int[] getPadding() {
        return new int[]{0,0,0,0};
    }

    @Override
    public View createView(Context context) {
        return getTextView(context);
    }

    public TextView getTextView(Context context) {
        if (textView == null) {
            textView = new TextView(context);
            // Theme attribute that supplies the item's background drawable
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarItemBackground });
            textView.setBackground(a.getDrawable(0));
            // The TypedArray must be recycled once the drawable has been read.
            a.recycle();
            // A null or empty string leaves the view without text.
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
            }

        }
        return textView;
    }
}
