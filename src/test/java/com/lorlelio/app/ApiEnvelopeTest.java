/*
 * Checks the app's request envelope and its error path. The first test shows that an envelope
 * built before sign-in has no sid. After signing in, the signed User.Get envelope carries the
 * stored sid and a non-empty _di, and the backend at app.properties' APIRequestURL accepts it with
 * code 0 and the user's id. The same envelope with its da body or its ts changed is refused with
 * 40001. The second test serves an empty reply and a truncated JSON reply from a local HttpServer,
 * and each must reach the callback as APIBase.defaultErrorObj. AppTestSupport restarts the backend
 * after each test.
 */
package com.lorlelio.app;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ApiEnvelopeTest extends AppTestSupport {

    /** The app's own envelope, as APIBase.request would post it. */
    private static class Envelope extends APIBase {
        /**
         * Wraps a one-entry parameter map through APIBase.getParams; the tests read the resulting
         * envelope's "da" as a JSON string and "ts" as a number.
         */
        HashMap<String, String> of(String method, String key, String value) {
            HashMap<String, String> da = new HashMap<>();
            da.put(key, value);
            return getParams(method, da);
        }
    }

    /**
     * Posts synchronously and parses the reply body. The finally clause closes the response even
     * when parsing throws.
     */
    private static JSONObject post(HashMap<String, String> envelope) throws IOException {
        Request req = new Request.Builder().url(Util.getProperty("APIRequestURL", MyApplication.getContext()))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(envelope))).build();
        Response res = new OkHttpClient().newCall(req).execute();
        try {
            return JSON.parseObject(res.body().string());
        } finally {
            res.close();
        }
    }

    @Test
    public void serverAcceptsTheAppsSignatureAndRefusesAChangedEnvelope() throws IOException {
        Envelope app = new Envelope();
        assertNull(JSON.parseObject(app.of("Banner.Get", "type", "1").get("da")).getString("sid"));

        // signIn returns only after MainActivity is started, which is when the sid and user id
        // read below are stored.
        signIn(launch(MainActivity.class, new Intent()));
        HashMap<String, String> signed = app.of("User.Get", "detail", "1");
        JSONObject da = JSON.parseObject(signed.get("da"));
        assertEquals(Util.getSid(), da.getString("sid"));
        assertFalse(da.getString("_di").isEmpty());
        JSONObject accepted = post(signed);
        assertEquals(0, accepted.getIntValue("code"));
        assertEquals(Util.getUserId(), accepted.getJSONObject("res").getString("id"));

        // The copies leave signed untouched. The replace depends on fastjson writing "detail":"1"
        // with no spaces. The equals check below catches a replace that matched nothing, which
        // would otherwise post the accepted envelope again.
        HashMap<String, String> changedDa = new HashMap<>(signed);
        changedDa.put("da", signed.get("da").replace("\"detail\":\"1\"", "\"detail\":\"0\""));
        HashMap<String, String> changedTs = new HashMap<>(signed);
        // Shifts ts by 60 while da keeps its original signature, so only the timestamp differs.
        changedTs.put("ts", String.valueOf(Long.parseLong(signed.get("ts")) + 60));
        for (HashMap<String, String> changed : Arrays.asList(changedDa, changedTs)) {
            assertFalse(changed.equals(signed));
            JSONObject refused = post(changed);
            assertEquals(40001, refused.getIntValue("code"));
            assertNotNull(refused.getString("msg"));
        }
    }

    @Test
    public void replyWithoutContentTypeOrWithACutOffBodyReachesTheCallbackAsAFailure() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bare", ex -> {
            // A length of -1 sends a 200 with no body and no Content-Type header.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.createContext("/cut", ex -> {
            // The body stops in the middle of an object, so it cannot be parsed as JSON even
            // though its headers declare JSON.
            byte[] body = "{\"code\":0,\"res\":{\"id\"".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            for (String path : Arrays.asList("/bare", "/cut")) {
                APIBase api = new APIBase();
                // request() posts to APIRequestURL; here it is pointed at the local server above
                Field url = APIBase.class.getDeclaredField("APIRequestURL");
                url.setAccessible(true);
                url.set(api, "http://127.0.0.1:" + server.getAddress().getPort() + path);
                final AtomicReference<JSONObject> got = new AtomicReference<>();
                api.request("User.Get", new HashMap<String, String>(), new APIBase.APICallback() {
                    @Override
                    public void response(JSONObject data) {
                        got.set(data);
                    }
                });
                // Polls for up to 15 s while running the main looper, so a callback that is posted
                // to the main thread can still arrive.
                waitFor("the callback for " + path, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return got.get() != null;
                    }
                });
                // Checks identity, not equal content: both failures must hand over the shared
                // default error object itself.
                assertSame(APIBase.defaultErrorObj, got.get());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
