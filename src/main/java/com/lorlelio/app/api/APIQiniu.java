/*
 * Asks the API server, through the inherited signed request, for an upload token for the named
 * storage bucket.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIQiniu extends APIBase {

    public void getUploadToken(String bucket, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("bucket", bucket);
        request("Qiniu.Uptoken", params, callback);
    }

}
