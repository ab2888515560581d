// Stand-in for the hot-fix SDK (no patch server exists here): every query reports that no patch
// was loaded.
package com.taobao.sophix;

import android.app.Application;
import android.util.Log;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {

    /** Code reported by queryAndLoadNewPatch: no patch loaded (not 1, 12 or 13). */
    public static final int CODE_NO_PATCH = 6;

    private static final SophixManager INSTANCE = new SophixManager();

    private Application context;
    private String appVersion;
    private String aesKey;
    private PatchLoadStatusListener listener;
    private boolean initialized;

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    /** Starts a new setup: forgets an earlier listener and initialize(). */
    public SophixManager setContext(Application app) {
        context = app;
        listener = null;
        initialized = false;
        return this;
    }

    public SophixManager setAppVersion(String version) {
        appVersion = version;
        return this;
    }

    public SophixManager setAesKey(String key) {
        aesKey = key;
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener statusListener) {
        listener = statusListener;
        return this;
    }

    public void initialize() {
        initialized = true;
    }

    /** Reports CODE_NO_PATCH (mode 0, patch version 0) if initialize() ran with a listener. */
    public void queryAndLoadNewPatch() {
        if (initialized && listener != null) {
            listener.onLoad(0, CODE_NO_PATCH, "No patch server; no patch loaded", 0);
        }
    }

    public void cleanPatches() {
        Log.i("SophixManager", "No patches stored; nothing to clean");
    }
}
