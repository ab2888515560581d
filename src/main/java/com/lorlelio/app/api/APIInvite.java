/*
 * Fetches invite information and the paged invite log through the inherited signed request, with
 * page formatted by %d.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIInvite extends APIBase {

    public void getInviteInfo(APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("Invite.GetInfo", params, cb);
    }

    public void getInviteLog(int page, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.format("%d", page));
        request("Invite.Log", params, cb);
    }
}
