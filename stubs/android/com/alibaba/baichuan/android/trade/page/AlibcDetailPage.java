// Stand-in for the trade SDK's item detail page (no trade service exists here).
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcBasePage {
    private final String itemId;

    public AlibcDetailPage(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String describe() {
        return "Item " + itemId;
    }
}
