/*
 * Gson binding for one host entry, which can render itself as a full entry URL with a scheme.
 */
package com.talnerel.uieonm.http.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 域名配置 JSON 中 Domestic / Foreign 数组里的单项。
 * 字段名：{@code Schme}、{@code Host}（注意拼写与通用 {@code Scheme} 不同）。
 */
public class DomainEntry {

    @SerializedName(value = "Schme", alternate = {"Scheme", "scheme"})
    private String schme;

    @SerializedName("Host")
    private String host;

    public String getSchme() {
        return schme;
    }

    public String getHost() {
        return host;
    }

    /**
     * 拼成「带协议 + host」的字符串。
     * Host 若已含 {@code http://} 或 {@code https://}，则原样使用。
     */
    public String toEntryUrl() {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String h = host.trim();
        if (h.startsWith("http://") || h.startsWith("https://")) {
            return h;
        }
        while (h.startsWith("/")) {
            h = h.substring(1);
        }
        String scheme = normalizeScheme(schme);
        return scheme + "://" + h;
    }

    private static String normalizeScheme(String schme) {
        if (TextUtils.isEmpty(schme)) {
            return "https";
        }
        String s = schme.trim();
        if (s.endsWith("://")) {
            s = s.substring(0, s.length() - 3);
        }
        return s.isEmpty() ? "https" : s;
    }
}
