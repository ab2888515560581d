/*
 * Checks that the api layer clears the saved login only on code 40403. A refused sms request (code
 * 40000) and a logout (code 0) leave the sid as it was. A credit-detail call answering 40403
 * clears both the sid and the user id. Answer stores each callback result so the test thread can
 * wait for it.
 */
package com.lorlelio.app;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APISms;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.util.Util;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SessionExpiryTest extends AppTestSupport {

    /** Collects one answer of the app's api classes. */
    private static class Answer implements APIBase.APICallback {
        /**
         * The AtomicReference makes a value set by the callback visible to the thread that polls
         * in await.
         */
        final AtomicReference<JSONObject> data = new AtomicReference<>();

        @Override
        public void response(JSONObject d) {
            data.set(d);
        }

        /**
         * Polls until a response has arrived and returns it. A second call returns the same object
         * at once, as the two assertions on refused rely on.
         */
        JSONObject await() {
            waitFor("answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return data.get() != null;
                }
            });
            return data.get();
        }
    }

    @Test
    public void only40403ClearsTheLogin() throws IOException {
        signIn(launch(MainActivity.class, new Intent()));
        String sid = Util.getSid();

        Answer refused = new Answer();
        new APISms().sendCode("2380013800", refused);
        assertEquals(40000, refused.await().getIntValue("code"));
        assertNotNull(refused.await().getString("msg"));
        // An error code other than 40403 must leave the stored sid untouched.
        assertEquals(sid, Util.getSid());

        Answer loggedOut = new Answer();
        new APIUser().logout(loggedOut);
        assertEquals(0, loggedOut.await().getIntValue("code"));
        // A successful logout answer also keeps the sid here.
        assertEquals(sid, Util.getSid());

        Answer expired = new Answer();
        new APIUser().getCreditDetail(expired);
        assertEquals(40403, expired.await().getIntValue("code"));
        // Only the 40403 answer clears both the sid and the user id.
        assertNull(Util.getSid());
        assertNull(Util.getUserId());
    }
}
