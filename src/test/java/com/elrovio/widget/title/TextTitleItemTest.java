/*
 * Checks under Robolectric that a text title item builds a TextView showing its text with a
 * background, and builds it only once.
 */
package com.elrovio.widget.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextTitleItemTest {

    @Test
    public void viewShowsTextOnce() {
        Context context = RuntimeEnvironment.getApplication();
        TextTitleItem item = new TextTitleItem("Title") { };
        TextView view = (TextView) item.createView(context);
        assertEquals("Title", view.getText().toString());
        assertNotNull(view.getBackground());
        // The second createView must return the same instance, so the view is kept per item.
        assertSame(view, item.createView(context));
        // Empty text still yields a view, with empty text.
        assertEquals("", new TextTitleItem("") { }.getTextView(context).getText().toString());
    }
}
