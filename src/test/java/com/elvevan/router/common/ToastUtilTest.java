/*
 * Shows a toast through the ToastUtil bridge module with duration 0 and reads it back from
 * Robolectric's ShadowToast, requiring its view to be a TextView that holds the message over a
 * GradientDrawable of colour 0xCC333333.
 */
package com.elvevan.router.common;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.elvevan.router.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ToastUtilTest extends AppTestBase {

    @Test
    public void toastShowsTheMessageOnToastBg() throws Exception {
        js.call("ToastUtil", "toast", "已保存", 0);
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("已保存", view.getText().toString());
        assertEquals(0xCC333333, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
    }
}
