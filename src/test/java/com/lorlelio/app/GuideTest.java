/*
 * Checks that the first MainActivity launch starts the guide page with its title and bundled
 * guide.html, and that a second launch in the same test starts nothing, so the first-run state
 * outlives one activity.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GuideTest extends AppTestSupport {

    @Test
    public void guideOpensOnFirstLaunchOnly() {
        MainActivity first = launch(MainActivity.class, new Intent());
        Intent guide = nextStarted(first);
        assertEquals(GuideWebViewActivity.class.getName(), guide.getComponent().getClassName());
        GuideWebViewActivity page = launch(GuideWebViewActivity.class, guide);
        assertEquals("购物指南", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("file:///android_asset/guide.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        MainActivity second = launch(MainActivity.class, new Intent());
        assertNull(nextStarted(second));
    }
}
