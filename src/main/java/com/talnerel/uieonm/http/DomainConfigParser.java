/*
 * Turns the text of a domain configuration into a list of entry URLs for one region.
 * parseForRegion first strips trailing commas, then binds the JSON with Gson to
 * DomainConfigResponse. It picks the Domestic or Foreign array by key through selectList and maps
 * each DomainEntry to a URL with toEntryUrls. If the chosen region yields no URL, the other
 * region's array is tried before returning an empty list.
 */
package com.talnerel.uieonm.http;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnerel.uieonm.ConsC;
import com.talnerel.uieonm.http.bean.DomainConfigResponse;
import com.talnerel.uieonm.http.bean.DomainEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 解析域名配置文件，按用户区域返回域名入口列表。
 */
public final class DomainConfigParser {

    /**
     * One Gson instance is shared by all calls, since Gson keeps no per-call state.
     */
    private static final Gson GSON = new Gson();

    private DomainConfigParser() {
    }

    /**
     * 从配置文件内容中取出与区域匹配的入口 URL；若该组 Host 列表为空则回退另一组。
     *
     * @param rawJson   配置文件全文（JSON，解析前会去掉尾逗号）
     * @param regionKey {@link UserRegionDetector#REGION_DOMESTIC} 或 {@link UserRegionDetector#REGION_FOREIGN}
     * @return 完整 entry URL 列表；解析失败或均无可用项时返回空列表
     */
    public static List<String> parseForRegion(String rawJson, String regionKey) {
        // Missing input is not treated as an error; callers get an immutable empty list, as on
        // every failure path below.
        if (TextUtils.isEmpty(rawJson) || TextUtils.isEmpty(regionKey)) {
            return Collections.emptyList();
        }
        DomainConfigResponse root;
        try {
            root = GSON.fromJson(sanitizeTrailingCommas(rawJson), DomainConfigResponse.class);
        } catch (JsonSyntaxException e) {
            Log.e(ConsC.LOG_TAG, "配置 JSON 解析失败: " + e.getMessage());
            return Collections.emptyList();
        }
        if (root == null) {
            return Collections.emptyList();
        }
        // Entries with an empty host produce no URL, so a region array made only of blank hosts
        // counts as empty and triggers the fallback.
        List<String> primary = toEntryUrls(selectList(root, regionKey));
        if (!primary.isEmpty()) {
            Log.d(ConsC.LOG_TAG, "使用 " + regionKey + " 入口列表: " + primary);
            return primary;
        }
        // Any key other than Domestic, including an unrecognised one, falls back to the Domestic
        // list.
        String fallbackKey = UserRegionDetector.REGION_DOMESTIC.equals(regionKey)
                ? UserRegionDetector.REGION_FOREIGN
                : UserRegionDetector.REGION_DOMESTIC;
        List<String> fallback = toEntryUrls(selectList(root, fallbackKey));
        if (!fallback.isEmpty()) {
            Log.w(ConsC.LOG_TAG, regionKey + " 列表为空，回退 " + fallbackKey + ": " + fallback);
        }
        return fallback;
    }

    private static List<DomainEntry> selectList(DomainConfigResponse root, String regionKey) {
        if (UserRegionDetector.REGION_DOMESTIC.equals(regionKey)) {
            return root.getDomestic();
        }
        if (UserRegionDetector.REGION_FOREIGN.equals(regionKey)) {
            return root.getForeign();
        }
        return Collections.emptyList();
    }

    private static List<String> toEntryUrls(List<DomainEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (DomainEntry entry : entries) {
            String url = entry.toEntryUrl();
            if (!TextUtils.isEmpty(url)) {
                out.add(url);
            }
        }
        return out;
    }

    /**
     * 去掉对象/数组闭合前的非法逗号（如 {@code "a": 1,}），便于 Gson 解析。
     */
    private static String sanitizeTrailingCommas(String json) {
        String s = json;
        String prev;
        do {
            prev = s;
            // Each pass removes a comma before a closing bracket, and the loop repeats until a
            // pass changes nothing; for example {"a":[1,],} becomes {"a":[1,]} after the first
            // replace and {"a":[1]} after the second.
            s = s.replaceAll(",\\s*\\}", "}");
            s = s.replaceAll(",\\s*\\]", "]");
        } while (!s.equals(prev));
        return s;
    }
}
