// Stand-in for the trade SDK's trade result (no trade service exists here).
package com.alibaba.baichuan.trade.biz.context;

import java.util.List;

public class AlibcTradeResult {

    public static class PayResult {
        public List<String> paySuccessOrders;
    }

    public PayResult payResult = new PayResult();
}
