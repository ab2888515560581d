// Stand-in for the hot-fix SDK's patch status listener (no patch server exists here).
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
