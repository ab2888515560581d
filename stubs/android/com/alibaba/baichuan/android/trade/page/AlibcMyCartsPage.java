// Stand-in for the trade SDK's shopping cart page (no trade service exists here).
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyCartsPage extends AlibcBasePage {
    @Override
    public String describe() {
        return "My cart";
    }
}
