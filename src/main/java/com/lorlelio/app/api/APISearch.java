/*
 * Fetches the hottest search terms through the inherited signed request, with no arguments.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APISearch extends APIBase {

    public void getHotest(APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("Search.Hotest", params, cb);
    }
}
