// Stand-in for the trade SDK's page description (no trade service exists here).
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
    /** Short text naming the page, shown on the local trade page. */
    public abstract String describe();
}
