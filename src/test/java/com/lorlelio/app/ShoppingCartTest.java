/*
 * Checks that the main toolbar's image button starts the cart screen. That screen must title
 * itself "购物车" and load the cart page text into its WebView.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShoppingCartTest extends AppTestSupport {

    @Test
    public void toolbarCartIconOpensTheCartPage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Discards the start made during launch, so the next call returns the start caused by the
        // click.
        nextStarted(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The icon is found by type rather than by id, so every ImageButton in the toolbar gets
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent opened = nextStarted(main);
        assertEquals(ShoppingCartWebViewActivity.class.getName(), opened.getComponent().getClassName());

        ShoppingCartWebViewActivity cart = launch(ShoppingCartWebViewActivity.class, opened);
        assertEquals("购物车", ((TextView) cart.findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = (WebView) cart.findViewById(R.id.webview);
        // "My cart" is the cart page's own description, written into the HTML that is loaded with
        // loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("My cart"));
    }
}
