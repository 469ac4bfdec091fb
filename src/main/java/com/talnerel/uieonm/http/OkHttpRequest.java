/*
 * Checks a list of candidate entry URLs concurrently and reports, through a ProbeCallback, the
 * first usable one or that none works. probeFirstAvailableAsync orders the indices, submits one
 * checkOne task per URL to a bounded pool, and starts a drain thread that waits for every result.
 * checkOne tries a plain OkHttp GET of the check URL first. It falls back to connecting to the
 * resolved IP with the real host in the Host header, first through OkHttp and then through
 * HttpURLConnection. Every path ends in evaluateCheckResponse, which grades a reply as a content
 * match, a degraded-but-reachable server, or a failure. The workers and the drain thread share an
 * AtomicBoolean and a locked holder, so onFirstSuccess fires at most once per batch.
 */
package com.talnerel.uieonm.http;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnerel.uieonm.ConsC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 域名可用性并发检测与启动入口选择。
 * <ul>
 * <li>{@link ProbeCallback#onFirstSuccess(DomainCheckOutcome)} — 首个内容校验通过者，或全部检测完后的首条降级可用线路</li>
 * <li>{@link ProbeCallback#onAllFailed()} — 所有候选均不可用</li>
 * </ul>
 */
public final class OkHttpRequest {

    /**
     * Read once when the class loads. The IP-based clients use it to check the TLS session against
     * the original host name, because the socket itself is opened to a bare IP address.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private OkHttpRequest() {
    }

    /**
     * 检测结果。
     */
    public interface ProbeCallback {

        /**
         * 首个检测成功者，或无成功者时的降级可用线路。
         */
        void onFirstSuccess(@NonNull DomainCheckOutcome outcome);

        /**
         * 无可用线路（所有候选均未通过检测）。
         */
        void onAllFailed();
    }

    /**
     * 启动检测成功命中项。
     */
    public static final class DomainCheckOutcome {
        public final String entryUrl;
        /**
         * Position in the caller's original list, not in the probe order, so callers can use it as
         * the index to start from next time.
         */
        public final int indexInList;

        public DomainCheckOutcome(String entryUrl, int indexInList) {
            this.entryUrl = entryUrl;
            this.indexInList = indexInList;
        }
    }

    static final class DomainCheckItem {
        final String entryUrl;
        final String result;
        final String detail;
        /**
         * True for a content match, for a 2xx reply with the wrong body, and for a 404. The drain
         * thread only uses it to pick the fallback line when no content match exists.
         */
        final boolean isHttp200;

        DomainCheckItem(String entryUrl, String result, String detail, boolean isHttp200) {
            this.entryUrl = entryUrl;
            this.result = result;
            this.detail = detail;
            this.isHttp200 = isHttp200;
        }

        boolean isSuccess() {
            // Success is decided only by this literal result string, so every success path must
            // build the item with exactly the same text.
            return "成功".equals(result);
        }
    }

    /**
     * 从指定索引起检测；circular=true 时从该点绕环遍历，circular=false 时仅向后遍历。
     * callback 为 null 时不做任何检测。
     */
    public static void probeFirstAvailableAsync(List<String> entryUrls, int startIndex, boolean circular, ProbeCallback callback) {
        // A null callback returns before any thread or client is created, so nothing is probed.
        if (callback == null) {
            return;
        }
        // An empty or null list reports failure synchronously on the caller's thread. Later
        // results arrive on pool or drain threads.
        if (entryUrls == null || entryUrls.isEmpty()) {
            Log.d(ConsC.LOG_TAG, "域名列表为空，跳过检测");
            callback.onAllFailed();
            return;
        }
        final int n = entryUrls.size();
        // Clamps startIndex into [0, n-1]. With n=5, a startIndex of -2 becomes 0 and a startIndex
        // of 9 becomes 4.
        final int start = Math.max(0, Math.min(startIndex, n - 1));
        final List<Integer> probeOrder = buildProbeOrder(n, start, circular);
        if (probeOrder.isEmpty()) {
            callback.onAllFailed();
            return;
        }
        final long batchStart = SystemClock.elapsedRealtime();

        // One client is shared by all tasks. The IP fallbacks derive their clients from it with
        // newBuilder, so they keep the 3 s connect and read timeouts and the setting that turns
        // off retrying.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // Caps concurrency at 8. With 12 candidates, 8 run at once and the other 4 wait in the
        // pool's queue until a thread is free.
        final int poolSize = Math.min(probeOrder.size(), 8);
        final ExecutorService executor = Executors.newFixedThreadPool(poolSize);
        final ExecutorCompletionService<IndexedDomainCheckItem> completionService =
                new ExecutorCompletionService<>(executor);
        // Guards the single onFirstSuccess call. The worker sets it with compareAndSet for a
        // content match, and the drain thread sets it before it delivers the fallback.
        final AtomicBoolean successFound = new AtomicBoolean(false);
        // 等级A：内容校验通过，立即加载
        // 等级B：服务器有响应但内容不符或 HTTP 404（isHttp200），记下首个完成者；
        // 全部检测完仍无等级A时才用它兜底。
        final DomainCheckOutcome[] grade404 = new DomainCheckOutcome[]{null};

        Log.d(ConsC.LOG_TAG, "开始并发检测域名(共 " + n + " 条，起点 " + (start + 1)
                + (circular ? "，环形" : "，仅向后") + "，先成功者立即加载): " + entryUrls);

        // Tasks are submitted in probe order, but they finish in any order. The first content
        // match wins, not the first index.
        for (final int index : probeOrder) {
            final String url = entryUrls.get(index);
            completionService.submit(() -> {
                // 单条检测耗时
                final long itemT0 = SystemClock.elapsedRealtime();
                // checkOne catches its own failures and returns an item, so the task normally
                // completes without an exception.
                final DomainCheckItem item = checkOne(client, url);
                final long itemMs = SystemClock.elapsedRealtime() - itemT0;
                if (item.isSuccess()) {
                    // Only the first content match calls back, and it does so on the worker
                    // thread. Later matches are still logged by the drain thread but are otherwise
                    // ignored.
                    if (successFound.compareAndSet(false, true)) {
                        final long elapsed = SystemClock.elapsedRealtime() - batchStart;
                        Log.d(ConsC.LOG_TAG, "首个检测成功(等级A-立即加载) [" + (index + 1) + "/" + n + "]: " + item.entryUrl
                                + " | 耗时 " + elapsed + " ms");
                        callback.onFirstSuccess(new DomainCheckOutcome(item.entryUrl, index));
                    }
                } else if (item.isHttp200) {
                    // 等级B：只记首个完成者，不阻断其它并发检测
                    synchronized (grade404) {
                        if (grade404[0] == null) {
                            grade404[0] = new DomainCheckOutcome(item.entryUrl, index);
                            Log.d(ConsC.LOG_TAG, "发现降级可用线路(等级B) [" + (index + 1) + "]: " + item.entryUrl);
                        }
                    }
                }
                // The per-item cost travels with the result so that the drain thread can log it in
                // completion order.
                return new IndexedDomainCheckItem(index, item, itemMs);
            });
        }

        // Separate thread, so the caller never blocks. It takes exactly probeOrder.size() results,
        // which means it only decides on the fallback or failure after every check has finished.
        final Thread executorDrain = new Thread(() -> {
            try {
                for (int i = 0; i < probeOrder.size(); i++) {
                    // take blocks until the next task is done. get rethrows a task failure as
                    // ExecutionException, which ends the loop early.
                    final IndexedDomainCheckItem done = completionService.take().get();
                    Log.d(ConsC.LOG_TAG, "单条检测耗时: " + done.costMs + " ms"
                            + " | " + done.item.entryUrl
                            + " => " + done.item.result
                            + (done.item.isHttp200 ? " (HTTP 200)" : ""));
                }
                final long elapsed = SystemClock.elapsedRealtime() - batchStart;
                if (successFound.get()) {
                    Log.d(ConsC.LOG_TAG, "并发检测全部完成(已先加载成功者)，总耗时 " + elapsed + " ms");
                } else {
                    // The fallback is only read after all tasks have finished, so it is the
                    // earliest-finishing degraded result, not the lowest index.
                    DomainCheckOutcome fallback;
                    synchronized (grade404) {
                        fallback = grade404[0];
                    }
                    if (fallback != null) {
                        Log.w(ConsC.LOG_TAG, "未发现内容匹配线路，将降级使用首个 HTTP 200 线路: " + fallback.entryUrl);
                        // Set before the callback, which keeps the flag consistent with what has
                        // been delivered.
                        successFound.set(true);
                        callback.onFirstSuccess(fallback);
                    } else {
                        Log.w(ConsC.LOG_TAG, "候选入口均未通过检测(等级A/B均无)，总耗时 " + elapsed + " ms");
                        callback.onAllFailed();
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.e(ConsC.LOG_TAG, "并发检测汇总异常: " + e.getMessage());
                // A failure after an earlier content match stays silent, because that callback was
                // already made.
                if (!successFound.get()) {
                    callback.onAllFailed();
                }
            } finally {
                executor.shutdown();
            }
        }, "DomainProbeDrain");
        // Daemon thread, so a probe that is still running does not keep the process alive.
        executorDrain.setDaemon(true);
        executorDrain.start();
    }

    /**
     * Circular order wraps around: n=5, start=3 gives 3,4,0,1,2. Forward-only order stops at the
     * end: the same inputs give 3,4.
     */
    private static List<Integer> buildProbeOrder(int n, int start, boolean circular) {
        final List<Integer> order = new ArrayList<>();
        if (circular) {
            for (int offset = 0; offset < n; offset++) {
                order.add((start + offset) % n);
            }
        } else {
            for (int idx = start; idx < n; idx++) {
                order.add(idx);
            }
        }
        return order;
    }

    // ================================================================================
    // 单条检测：先用 OkHttp 发起标准请求；
    // 主机名非法（toASCII / Invalid URL host）或结果为网络异常时，改走 IP+Host+SNI。
    // 含下划线的非标准主机名直接走 IP+Host 宽松 SSL 检测。
    // 内容必须逐字相等（trim 后），区分大小写。
    // ================================================================================
    @NonNull
    private static DomainCheckItem checkOne(@NonNull OkHttpClient client, @NonNull String rawEntryUrl) {
        final String entryUrl = normalizeEntryUrl(rawEntryUrl);
        // 构造检测地址
        final String url = ConsC.constructCheckUrl(entryUrl);
        final String host = extractHost(entryUrl);
        // A missing host gives 异常 rather than 网络异常, so no IP fallback is tried for it.
        if (host == null) {
            return new DomainCheckItem(entryUrl, "异常", "无法解析主机名", false);
        }
        // Hosts with an underscore skip the plain OkHttp attempt and go straight to the relaxed IP
        // request. A DNS failure in buildIpHostRequest lands in the catch below.
        if (hasNonStandardHostname(host)) {
            Log.d(ConsC.LOG_TAG, "主机名含下划线，忽略标准 URL 规则直接检测 /check.txt: " + host);
            try {
                final IpHostRequestParts parts = buildIpHostRequest(url, host);
                final DomainCheckItem ip = checkOneViaIpRelaxedSsl(client, entryUrl, host, parts);
                return ip != null ? ip : new DomainCheckItem(entryUrl, "网络异常", "非标准主机名检测失败", false);
            } catch (Exception e) {
                Log.e(ConsC.LOG_TAG, "非标准主机名检测失败: " + host + " - " + e.getMessage());
                return new DomainCheckItem(entryUrl, "网络异常",
                        e.getMessage() != null ? e.getMessage() : "", false);
            }
        }
        // 第一步：标准 OkHttp 请求
        final DomainCheckItem direct = tryOkHttpDirect(client, entryUrl, url);
        // Any result other than 网络异常 is final, including 异常 and HTTP errors. A null result
        // (invalid host name) or a network error moves on to the IP path.
        if (direct != null && (direct.isSuccess() || !"网络异常".equals(direct.result))) {
            // 标准请求已有结论（成功、HTTP 错误、内容不匹配或 404 等）直接返回
            return direct;
        }
        // 第二步：主机名非法或网络异常时，改走 IP 直连 + Host 头 + SNI
        Log.d(ConsC.LOG_TAG, "标准请求受阻(" + (direct != null ? direct.result : "null")
                + ")，改用 IP+Host+SNI 兜底检测: " + host);
        // Always returns an item, so checkOne never returns null.
        return checkOneViaIpAndHost(client, entryUrl, url, host);
    }

    /**
     * 域名主机名是否含下划线（非标准主机名）。
     */
    private static boolean hasNonStandardHostname(String host) {
        // A single underscore anywhere in the host is enough to take the special path.
        return host != null && host.indexOf('_') >= 0;
    }

    /**
     * 标准 OkHttp 直接请求检测地址。
     *
     * @return 主机名非法（toASCII / Invalid URL host）时返回 null，其余情况返回检测结果。
     */
    @Nullable
    private static DomainCheckItem tryOkHttpDirect(@NonNull OkHttpClient client, @NonNull String entryUrl, @NonNull String constructedUrl) {
        final Request request;
        try {
            // Request.Builder.url rejects malformed URLs with IllegalArgumentException. Only the
            // invalid-host message returns null, which makes the caller try the IP path.
            request = new Request.Builder().url(constructedUrl).build();
        } catch (IllegalArgumentException e) {
            if (isInvalidHostnameError(e)) {
                return null;
            }
            Log.e(ConsC.LOG_TAG, "检测 URL 非法: " + constructedUrl + " - " + e.getMessage());
            return new DomainCheckItem(entryUrl, "异常", e.getMessage() != null ? e.getMessage() : "", false);
        }
        // try-with-resources closes the response. Reading the body with string() may itself throw
        // an IOException, which the catch below handles.
        try (Response resp = client.newCall(request).execute()) {
            final boolean ok = resp.isSuccessful();
            final String body = resp.body() != null ? resp.body().string() : "";
            return evaluateCheckResponse(entryUrl, resp.code(), ok, body);
        } catch (IOException e) {
            // The invalid-host check walks the cause chain, because OkHttp can wrap the host error
            // inside an IOException.
            if (isInvalidHostnameError(e)) {
                return null;
            }
            Log.e(ConsC.LOG_TAG, "检测网络异常: " + constructedUrl + " - " + e.getMessage());
            return new DomainCheckItem(entryUrl, "网络异常", e.getMessage() != null ? e.getMessage() : "", false);
        } catch (Throwable e) {
            if (isInvalidHostnameError(e)) {
                return null;
            }
            Log.e(ConsC.LOG_TAG, "检测异常: " + constructedUrl + " " + e.getMessage());
            return new DomainCheckItem(entryUrl, "异常", e.getMessage() != null ? e.getMessage() : "", false);
        }
    }

    /**
     * IP 直连 + Host 头 + SNI，使用系统默认证书与主机名校验；
     * OkHttp 失败时改用 HttpURLConnection，主机名含下划线时再尝试宽松 SSL。
     */
    @NonNull
    private static DomainCheckItem checkOneViaIpAndHost(@NonNull OkHttpClient client, @NonNull String entryUrl,
                                           @NonNull String constructedUrl, @NonNull String host) {
        final IpHostRequestParts parts;
        try {
            // DNS resolution happens here. If it fails, the method returns at once and none of the
            // later fallbacks run.
            parts = buildIpHostRequest(constructedUrl, host);
        } catch (Exception e) {
            Log.e(ConsC.LOG_TAG, "DNS 解析失败: " + host + " - " + e.getMessage());
            return new DomainCheckItem(entryUrl, "网络异常", "DNS解析失败: " + e.getMessage(), false);
        }
        // The URL points at the literal IP address. The real host is kept only in the Host header
        // and in the verifier below.
        final HttpUrl okUrl = new HttpUrl.Builder()
                .scheme(parts.scheme)
                .host(parts.address.getHostAddress())
                .port(parts.port)
                .encodedPath(parts.path)
                .build();
        try {
            final SslMaterial ssl = createSslMaterial(host);
            // Certificates are checked against the platform trust store, and the host name is
            // checked against the original host instead of the IP that OkHttp connected to.
            final OkHttpClient ipClient = client.newBuilder()
                    .sslSocketFactory(ssl.socketFactory, ssl.trustManager)
                    .hostnameVerifier((h, session) -> DEFAULT_HOSTNAME_VERIFIER.verify(host, session))
                    .build();
            final Request req = new Request.Builder()
                    .url(okUrl)
                    .header("Host", parts.hostHeader)
                    .build();
            Log.d(ConsC.LOG_TAG, "检测 URL(IP+Host+SNI): " + okUrl + " | Host: " + parts.hostHeader);
            try (Response resp = ipClient.newCall(req).execute()) {
                final boolean ok = resp.isSuccessful();
                final String body = resp.body() != null ? resp.body().string() : "";
                return evaluateCheckResponse(entryUrl, resp.code(), ok, body);
            }
        } catch (IOException e) {
            Log.e(ConsC.LOG_TAG, "OkHttp IP+Host+SNI 检测失败: " + host + " - " + e.getMessage());
        } catch (Exception e) {
            Log.e(ConsC.LOG_TAG, "OkHttp IP+Host+SNI 初始化失败: " + host + " - " + e.getMessage());
        }
        // Reached only when the OkHttp attempt threw. Any HTTP reply from OkHttp, even an error
        // code, has already been returned above.
        final DomainCheckItem huc = tryHttpUrlConnectionViaIp(entryUrl, host, parts);
        if (huc != null) {
            return huc;
        }
        // 含下划线的主机名在标准 TLS 下失败时，再以宽松 SSL 仅校验内容
        if (host.indexOf('_') >= 0) {
            Log.w(ConsC.LOG_TAG, "含下划线主机名标准 TLS 失败: " + host);
            final DomainCheckItem relaxed = checkOneViaIpRelaxedSsl(client, entryUrl, host, parts);
            if (relaxed != null) {
                return relaxed;
            }
        }
        return new DomainCheckItem(entryUrl, "网络异常", "IP+Host+SNI 检测失败", false);
    }

    /**
     * 宽松 SSL 兜底：不校验证书与主机名，经 IP + Host 头 + SNI 请求，仅比对返回内容。
     *
     * @return 有响应时返回检测结果；请求失败时返回 null。
     */
    @Nullable
    private static DomainCheckItem checkOneViaIpRelaxedSsl(
            @NonNull OkHttpClient client,
            @NonNull String entryUrl,
            @NonNull String host,
            @NonNull IpHostRequestParts parts) {
        // Returns null on any exception so that callers can choose their own failure item. The
        // client it builds is derived from the shared one, with its own socket factory and a
        // verifier that always returns true.
        try {
            final X509TrustManager trustManager = InsecureProbeSsl.trustAllManager();
            final SSLSocketFactory socketFactory = new SniSslSocketFactory(
                    InsecureProbeSsl.sslContext(trustManager).getSocketFactory(), host);
            final OkHttpClient relaxed = client.newBuilder()
                    .sslSocketFactory(socketFactory, trustManager)
                    .hostnameVerifier((h, session) -> true)
                    .build();
            final HttpUrl okUrl = new HttpUrl.Builder()
                    .scheme(parts.scheme)
                    .host(parts.address.getHostAddress())
                    .port(parts.port)
                    .encodedPath(parts.path)
                    .build();
            final Request req = new Request.Builder()
                    .url(okUrl)
                    .header("Host", parts.hostHeader)
                    .build();
            Log.d(ConsC.LOG_TAG, "检测 URL(IP+Host 宽松SSL，仅校验内容): " + okUrl
                    + " | Host: " + parts.hostHeader);
            try (Response resp = relaxed.newCall(req).execute()) {
                final boolean ok = resp.isSuccessful();
                final String body = resp.body() != null ? resp.body().string() : "";
                final DomainCheckItem item = evaluateCheckResponse(entryUrl, resp.code(), ok, body);
                // A match is rebuilt with a distinct detail so that the logs show it came from
                // this path. Non-matching results are passed through unchanged.
                if (item.isSuccess()) {
                    return new DomainCheckItem(entryUrl, "成功", "宽松SSL+内容一致", true);
                }
                return item;
            }
        } catch (Exception e) {
            Log.e(ConsC.LOG_TAG, "宽松 SSL 检测失败: " + host + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * 以 HttpURLConnection 走 IP + Host 头 + SNI 检测；非 https 时走明文请求。
     *
     * @return 有 HTTP 响应时返回结果；失败时返回 null。
     */
    @Nullable
    private static DomainCheckItem tryHttpUrlConnectionViaIp(
            @NonNull String entryUrl,
            @NonNull String host,
            @NonNull IpHostRequestParts parts) {
        // For a scheme other than https, the request goes to the plain helper, because casting to
        // HttpsURLConnection would fail there.
        if (!"https".equalsIgnoreCase(parts.scheme)) {
            return tryHttpUrlConnectionPlain(entryUrl, parts);
        }
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(parts.scheme, parts.address.getHostAddress(), parts.port, parts.path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", parts.hostHeader);
            final SslMaterial ssl = createSslMaterial(host);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.socketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(
                    (h, session) -> DEFAULT_HOSTNAME_VERIFIER.verify(host, session));
            // getResponseCode sends the request. Any connect, TLS or read failure before a status
            // line arrives is caught below and returned as null.
            final int code = connection.getResponseCode();
            final boolean ok = code >= 200 && code < 300;
            // For non-2xx codes the error stream is read instead. It can be null, which readUtf8
            // turns into an empty body.
            final InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();
            final String body = readUtf8(stream);
            Log.d(ConsC.LOG_TAG, "HttpURLConnection IP+Host+SNI: " + url
                    + " | Host: " + parts.hostHeader + " | code=" + code);
            return evaluateCheckResponse(entryUrl, code, ok, body);
        } catch (Exception e) {
            Log.w(ConsC.LOG_TAG, "HttpURLConnection IP+Host+SNI 失败: " + host + " - " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Nullable
    private static DomainCheckItem tryHttpUrlConnectionPlain(@NonNull String entryUrl, @NonNull IpHostRequestParts parts) {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(parts.scheme, parts.address.getHostAddress(), parts.port, parts.path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", parts.hostHeader);
            final int code = connection.getResponseCode();
            final boolean ok = code >= 200 && code < 300;
            final InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();
            return evaluateCheckResponse(entryUrl, code, ok, readUtf8(stream));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 2xx 且内容一致 → 成功；2xx 内容不符或 404 → 可降级使用（isHttp200）；其余为失败。
     */
    @NonNull
    private static DomainCheckItem evaluateCheckResponse(@NonNull String entryUrl, int code, boolean ok, @Nullable String body) {
        // ok comes from the caller: isSuccessful for OkHttp, and 200 to 299 for HttpURLConnection.
        // The body is trimmed before it is compared with the fixed expected string, so surrounding
        // whitespace and newlines are ignored but case is not.
        if (ok) {
            final String trimmed = body != null ? body.trim() : "";
            // 严格大小写敏感：与 check.txt 内容完全一致才算成功
            if ("ba8a4ba6a60be3b58fcea1e6ee2b4d60".equals(trimmed)) {
                return new DomainCheckItem(entryUrl, "成功", "内容一致", true);
            }
            // The logged preview is capped at 240 characters plus an ellipsis. A 1,000-character
            // body logs only its first 240 characters.
            String preview = trimmed;
            if (preview.length() > 240) {
                preview = preview.substring(0, 240) + "…";
            }
            Log.w(ConsC.LOG_TAG, "检测返回内容不匹配: " + entryUrl + " | " + preview);
            return new DomainCheckItem(entryUrl, "内容不匹配", "响应体: " + preview, true);
        }
        // A 404 counts as reachable: the result is degraded and usable, but it is not a success.
        if (code == 404) {
            Log.w(ConsC.LOG_TAG, "检测到 404 (路由未配置)，但服务器可达，标记为降级可用: " + entryUrl);
            return new DomainCheckItem(entryUrl, "路由未配置", "HTTP 404", true);
        }
        // Example: a 503 reply produces HTTP错误 with isHttp200 false, so it can be neither a winner
        // nor a fallback.
        Log.e(ConsC.LOG_TAG, "检测 HTTP 失败: " + entryUrl + " | code=" + code);
        return new DomainCheckItem(entryUrl, "HTTP错误", "状态码:" + code, false);
    }

    @NonNull
    private static String readUtf8(@Nullable InputStream stream) throws IOException {
        // A null stream gives an empty string, which a 2xx reply then reports as a content
        // mismatch.
        if (stream == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        // Closing the reader also closes the underlying stream. Bytes are decoded as UTF-8 in
        // 512-character chunks.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[512];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    @Nullable
    private static String extractHost(@Nullable String entryUrl) {
        if (entryUrl == null || entryUrl.isEmpty()) {
            return null;
        }
        // A scheme is added because a bare host with no scheme parses as a relative URI, and such
        // a URI has no host.
        String normalized = entryUrl.trim();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "https://" + normalized;
        }
        final Uri uri = Uri.parse(normalized);
        return uri.getHost();
    }

    /**
     * IP 直连请求参数：协议、端口、路径、解析出的地址与 Host 头。
     */
    private static final class IpHostRequestParts {
        final String scheme;
        final int port;
        final String path;
        final InetAddress address;
        final String hostHeader;

        IpHostRequestParts(String scheme, int port, String path, InetAddress address, String hostHeader) {
            this.scheme = scheme;
            this.port = port;
            this.path = path;
            this.address = address;
            this.hostHeader = hostHeader;
        }
    }

    private static final class SslMaterial {
        final SSLSocketFactory socketFactory;
        final X509TrustManager trustManager;

        SslMaterial(SSLSocketFactory socketFactory, X509TrustManager trustManager) {
            this.socketFactory = socketFactory;
            this.trustManager = trustManager;
        }
    }

    private static final class IndexedDomainCheckItem {
        final int index;
        final DomainCheckItem item;
        final long costMs;

        IndexedDomainCheckItem(int index, DomainCheckItem item, long costMs) {
            this.index = index;
            this.item = item;
            this.costMs = costMs;
        }
    }

    @NonNull
    private static IpHostRequestParts buildIpHostRequest(@NonNull String constructedUrl, @NonNull String host) throws Exception {
        final Uri uri = Uri.parse(constructedUrl);
        // With no scheme, https is assumed. With no explicit port, 443 is used for https and 80
        // for anything else.
        final String scheme = uri.getScheme() != null ? uri.getScheme() : "https";
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
        }
        // An empty path becomes "/" so that the IP-based URL always requests a path.
        final String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        // Resolves the host to a single address. An unknown host throws, and the callers turn that
        // into a network-error item.
        final InetAddress address = InetAddress.getByName(host);
        final String hostHeader;
        // The port goes into the Host header only when it differs from the scheme's default. For
        // example, https on port 8443 sends host:8443, while https on port 443 sends just the
        // host.
        if ((port == 443 && "https".equalsIgnoreCase(scheme))
                || (port == 80 && "http".equalsIgnoreCase(scheme))) {
            hostHeader = host;
        } else {
            hostHeader = host + ":" + port;
        }
        return new IpHostRequestParts(scheme, port, path, address, hostHeader);
    }

    @NonNull
    private static SslMaterial createSslMaterial(@NonNull String host) throws Exception {
        // Initialising with a null KeyStore selects the platform's default trust store, and the
        // first manager is cast to X509TrustManager.
        final TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        final SSLSocketFactory delegate = sslContext.getSocketFactory();
        // The factory is wrapped in SniSslSocketFactory together with the original host, because
        // the connection is opened by IP.
        final SSLSocketFactory socketFactory = new SniSslSocketFactory(delegate, host);
        return new SslMaterial(socketFactory, trustManager);
    }

    @NonNull
    private static String normalizeEntryUrl(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "https://" + value;
        }
        return value;
    }

    /**
     * 异常链中是否含主机名非法错误（toASCII / Invalid URL host）。
     */
    private static boolean isInvalidHostnameError(@NonNull Throwable e) {
        // Walks the whole cause chain. Only an IllegalArgumentException whose message contains one
        // of the two markers counts, and a cycle-free chain ends at a null cause.
        Throwable t = e;
        while (t != null) {
            if (t instanceof IllegalArgumentException) {
                final String msg = t.getMessage();
                if (msg != null && (msg.contains("toASCII") || msg.contains("Invalid URL host"))) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }
}
