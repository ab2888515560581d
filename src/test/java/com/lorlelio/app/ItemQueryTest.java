/*
 * Checks which parameters APIItem.getItems puts into the query that the stub backend receives, and
 * how they are encoded. A signed-out call with page 0, page size -1 and null or empty strings
 * yields only the av field. A signed-in call with the adult preference on adds sid, each set
 * parameter and adult=1. Every pair ends with &.
 */
package com.lorlelio.app;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.util.Util;
import com.lorlelio.stubserver.StubServer;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class ItemQueryTest extends AppTestSupport {

    /** Runs APIItem.getItems and returns the raw query the backend received for it. */
    private static String queryOf(int page, int pageSize, String k, String w, String b, String c) throws Exception {
        // The one-slot array lets the anonymous callback hand its reply out; waiting for it
        // ensures the request has reached the stub.
        final JSONObject[] answer = new JSONObject[1];
        new APIItem().getItems(page, pageSize, k, w, b, c, new APIBase.APICallback() {
            @Override
            public void response(JSONObject data) {
                answer[0] = data;
            }
        });
        waitFor("items answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        List<String> queries = StubServer.itemQueries();
        // The last recorded query is taken, because earlier requests in the same test are recorded
        // too.
        return queries.get(queries.size() - 1);
    }

    @Test
    public void itemQueryCarriesOnlyTheSetParametersEncoded() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        assertEquals("av=2.4.9&", queryOf(0, -1, null, "", "", null));

        signIn(main);
        // Setting is_show_chengren in guide_open is what adds adult=1 to the second query.
        main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).edit().putBoolean("is_show_chengren", true).commit();
        // "裙 a&b=1" comes out form-encoded: the character as UTF-8 percent bytes, the space as +,
        // & as %26 and = as %3D.
        assertEquals("av=2.4.9&sid=" + Util.getSid() + "&page=2&pagesize=5&k=k1&w=%E8%A3%99+a%26b%3D1&b=6&c=shuma&adult=1&",
                queryOf(2, 5, "k1", "裙 a&b=1", "6", "shuma"));
    }
}
