package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FavorTest extends AppTestSupport {

    @Test
    public void bannerOfTypeThreeOpensItsPage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_favor_list);
        waitFor("banners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 3 && row(list, 2) != null;
            }
        });
        nextStarted(main);
        tap(list, row(list, 2).findViewById(R.id.banner_image));
        Intent opened = nextStarted(main);
        assertEquals(WebViewCommonActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("http://127.0.0.1"));
    }
}
