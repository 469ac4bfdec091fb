/*
 * Holds the shared log tag and a helper that turns an entry URL into the address of its check.txt
 * file.
 */
package com.talnerel.uieonm;

/**
 * 全局常量与工具方法。
 */
public final class ConsC {

    /** 日志 TAG */
    public static final String LOG_TAG = "uieonm";

    private ConsC() {
    }

    /**
     * 入口地址后拼接 /check.txt，二者之间只保留一个斜杠。
     */
    public static String constructCheckUrl(String entryUrl) {
        return entryUrl.endsWith("/") ? entryUrl + "check.txt" : entryUrl + "/check.txt";
    }
}
