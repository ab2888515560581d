// Stand-in for the trade SDK's page display type (no trade service exists here).
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    H5, Native
}
