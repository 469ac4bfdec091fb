/*
 * Fetches the line configuration and keeps the resulting lines in the "mini_dns" preferences,
 * together with the line indexes the static helpers read. resolveAsync reads config_url and
 * fetches it on a daemon thread with 10 s timeouts. A non-2xx reply or an IOException calls
 * onError("ERR_001") and leaves the cache as it was. On success the body is parsed for the current
 * region key and deduplicated. The list is stored only if it is non-empty, then passed to
 * onDomainsResolved. Both callbacks run on that background thread, so callers must post any UI
 * work themselves.
 */
package com.talnerel.uieonm.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.talnerel.uieonm.ConsC;
import com.talnerel.uieonm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 从配置接口（config_url）拉取线路配置，按用户区域解析后缓存线路及线路下标。
 */
public final class MiniDnsRequest {

    private static final String PREFS_NAME = "mini_dns";
    /**
     * Lines are stored as one string joined by newlines, and getCachedDomains splits on the same
     * separator.
     */
    private static final String KEY_DOMAINS = "domains";
    private static final String KEY_CURRENT_INDEX = "current_index";
    /**
     * getPreferredStartIndex reads this before KEY_CURRENT_INDEX.
     */
    private static final String KEY_LAST_SUCCESS_INDEX = "last_success_index";

    /**
     * 拉取结果，在后台线程回调。
     */
    public interface DomainResolveCallback {
        void onDomainsResolved(List<String> domains);

        void onError(String errorCode);
    }

    private final Context context;
    private final DomainResolveCallback callback;

    public MiniDnsRequest(Context context, DomainResolveCallback callback) {
        // Keeps only the application context, so the fetch thread does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * 后台线程拉取配置；成功且解析出线路时替换缓存，失败回调 ERR_001。
     */
    public void resolveAsync() {
        final String configUrl = context.getString(R.string.config_url);
        final Thread thread = new Thread(() -> {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            final String body;
            try (Response resp = client.newCall(new Request.Builder().url(configUrl).build()).execute()) {
                if (!resp.isSuccessful()) {
                    Log.e(ConsC.LOG_TAG, "配置拉取失败: " + configUrl + " | code=" + resp.code());
                    callback.onError("ERR_001");
                    return;
                }
                // A missing body counts as empty text. The parser turns that into an empty list,
                // not an error.
                body = resp.body() != null ? resp.body().string() : "";
            } catch (IOException e) {
                Log.e(ConsC.LOG_TAG, "配置拉取异常: " + configUrl + " - " + e.getMessage());
                callback.onError("ERR_001");
                return;
            }
            final List<String> domains = dedupeDomainList(
                    DomainConfigParser.parseForRegion(body, UserRegionDetector.getRegionKey()));
            // An empty result leaves the earlier cache in place. onDomainsResolved still fires
            // with the empty list, so callers must handle having no lines.
            if (!domains.isEmpty()) {
                prefs(context).edit().putString(KEY_DOMAINS, TextUtils.join("\n", domains)).apply();
            }
            callback.onDomainsResolved(domains);
        }, "MiniDnsRequest");
        // A daemon thread does not keep the process alive. If the process exits first, neither
        // callback runs.
        thread.setDaemon(true);
        thread.start();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 缓存的线路（按顺序）；无缓存时返回空列表。
     */
    public static List<String> getCachedDomains(Context context) {
        final String saved = prefs(context).getString(KEY_DOMAINS, "");
        if (TextUtils.isEmpty(saved)) {
            return new ArrayList<>();
        }
        // The stored list is deduplicated again on read, so the result is always trimmed and free
        // of blank entries.
        return dedupeDomainList(Arrays.asList(saved.split("\n")));
    }

    public static void setCurrentIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_CURRENT_INDEX, index).apply();
    }

    public static void saveLastSuccessIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_LAST_SUCCESS_INDEX, index).apply();
    }

    /**
     * 优先上次成功的下标，其次当前下标，否则 0（调用方负责限定范围）。
     */
    public static int getPreferredStartIndex(Context context) {
        final SharedPreferences prefs = prefs(context);
        // The default of -1 tells "never saved" apart from a saved index of 0. With current 2 and
        // last success 1 the result is 1; with neither saved it is 0.
        final int lastSuccess = prefs.getInt(KEY_LAST_SUCCESS_INDEX, -1);
        if (lastSuccess >= 0) {
            return lastSuccess;
        }
        // A negative current index becomes 0. The upper bound is not checked here.
        return Math.max(0, prefs.getInt(KEY_CURRENT_INDEX, 0));
    }

    /**
     * 去掉空白项与重复项（trim 后比较），保持原顺序，返回新列表。
     */
    public static List<String> dedupeDomainList(List<String> domains) {
        if (domains == null) {
            return new ArrayList<>();
        }
        // LinkedHashSet keeps the first occurrence in order: [" a ", "", "a", "b"] becomes ["a",
        // "b"].
        final Set<String> unique = new LinkedHashSet<>();
        for (String domain : domains) {
            if (domain != null && !domain.trim().isEmpty()) {
                unique.add(domain.trim());
            }
        }
        return new ArrayList<>(unique);
    }

    /**
     * 列表中指定下标的线路；列表为空时取缓存线路；越界返回 null。
     */
    public static String getDomainAt(Context context, List<String> domains, int index) {
        // A null or empty list falls back to the cache. If the cache is empty too, every index
        // returns null.
        final List<String> source = domains == null || domains.isEmpty() ? getCachedDomains(context) : domains;
        return index >= 0 && index < source.size() ? source.get(index) : null;
    }
}
