// Stand-in for the trade SDK's display parameters (no trade service exists here).
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
    private final OpenType openType;
    private final boolean backFlag;

    public AlibcShowParams(OpenType openType, boolean backFlag) {
        this.openType = openType;
        this.backFlag = backFlag;
    }

    public OpenType getOpenType() {
        return openType;
    }

    public boolean isBackFlag() {
        return backFlag;
    }
}
