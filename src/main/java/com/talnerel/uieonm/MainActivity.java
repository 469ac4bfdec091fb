/*
 * Hosts a web page in an AgentWeb-managed WebView and keeps it reachable by rotating through a
 * list of candidate entry URLs. Lists come from MiniDnsRequest's cache or its network resolve.
 * beginDomainLoad deduplicates them, OkHttpRequest probes them, and the index it reports is
 * navigated to with a location.replace script. Main-frame errors from the WebViewClient feed
 * handleMainFrameLoadFailure, which probes again starting after the failed entry. One exhausted
 * round triggers a config refetch, and a second ends on the error layout. Flags such as
 * domainProbeRunning, handlingFailover, refetchAttempted and isSwitchingLine are shared between
 * these paths and gate re-entry, while links outside the first loaded host or the cached list are
 * handed to external apps.
 */
package com.talnerel.uieonm;

import static com.talnerel.uieonm.ConsC.LOG_TAG;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.talnerel.uieonm.http.MiniDnsRequest;
import com.talnerel.uieonm.http.OkHttpRequest;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
  
  /**
   * Built once in onCreate; onKeyDown and the lifecycle overrides call it directly, so it must be
   * set before they run.
   */
  protected AgentWeb mAgentWeb;
  private FrameLayout webContainer;
  private View errorLayout;
  private TextView tv_error_msg;
  private View loadingLayout;
  private TextView tvLoadingMessage;

  // 用于保存首次加载的链接
  private String firstLoadedUrl = null;

  // 是否正在手动切换线路 / 错误页重试
  private boolean isSwitchingLine = false;
  // 正在等待页面提交导航（replace）完成
  private boolean pendingSwitchNavigation = false;
  // 本轮线路候选列表
  private List<String> activeDomainList = new ArrayList<>();
  // activeDomainList 中当前加载的入口下标
  private int activeDomainIndex = 0;
  // 本轮是否已重新拉取过配置
  private boolean refetchAttempted = false;
  /**
   * Set by either main-frame error callback and cleared by each non-blank onPageStarted, by
   * beginDomainLoad and by loadActiveDomain; onPageFinished records success and hides the overlay
   * only while it is false.
   */
  private boolean mainFrameLoadFailed = false;
  /**
   * Set while handleMainFrameLoadFailure runs and cleared before that method returns on every
   * branch; onFirstSuccess and onDomainProbeAllFailed clear it too.
   */
  private boolean handlingFailover = false;
  // 入口探测中（避免重复发起）
  private volatile boolean domainProbeRunning = false;
  // 耗时统计：链接加载（onPageStarted->onPageFinished）
  // onPageStarted 与 onPageFinished 都在主线程回调，使用 SystemClock.elapsedRealtime() 计算耗时
  private long lastPageStartedElapsedMs = 0L;
  /**
   * Pairs with lastPageStartedElapsedMs, where zero means no timing is running; onPageFinished
   * logs and resets both, so a finish without a matching start logs nothing.
   */
  private String lastPageStartedUrl = null;
  
  /**
   * WebView 客户端，用于处理页面导航和链接打开
   * 策略：链接域名既不匹配首次加载的域名，也不在本地缓存的域名列表中时，打开外部浏览器
   */
  private WebViewClient mWebViewClient = new WebViewClient() {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      
      // 处理 iframe 和子资源导航请求：只有主框架导航才需要处理域名检查和外部浏览器打开
      if (!request.isForMainFrame()) {
        // 对于 iframe 或其他子资源，直接允许 WebView 处理
        return super.shouldOverrideUrlLoading(view, request);
      }
      
      // 提取新链接的协议
      Uri newUri = request.getUrl();
      String newScheme = (newUri != null) ? newUri.getScheme() : null;
      // A null scheme counts as non-HTTP and, not being about, data or javascript, ends in
      // openBrowser.
      boolean isHttpProtocol = "http".equalsIgnoreCase(newScheme) || "https".equalsIgnoreCase(newScheme);
      
      // 主框架导航（包括重定向）：分两种——HTTP 重定向通常在 WebView 内部完成，
      // 应保持在 WebView 内加载，避免浏览器先打开再跳回；仅非重定向 HTTP/HTTPS 才需检查域名规则决定内/外加载策略。
      
      // 如果是 HTTP/HTTPS 重定向：默认在 WebView 内加载（不跳转浏览器）
      if (request.isRedirect() && isHttpProtocol) {
        // Redirects stay in the WebView whatever their host, so a redirect to a foreign host is
        // not sent to an external browser.
        Log.d(LOG_TAG, "主框架 HTTP 重定向，WebView 内加载: " + url);
        return super.shouldOverrideUrlLoading(view, request);
      }
      
      // 非HTTP协议：about/data/javascript 交给 WebView，其他（mailto、tel、intent 等）交给外部应用打开
      if (!isHttpProtocol) {
        // Returning true after openBrowser cancels the WebView's own load of mailto, tel, intent
        // and similar links.
        if (!"about".equalsIgnoreCase(newScheme) && !"data".equalsIgnoreCase(newScheme)
            && !"javascript".equalsIgnoreCase(newScheme)) {
          openBrowser(url);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }
      
      // 非重定向的 HTTP/HTTPS 请求：提取新链接的域名
      String newDomain = extractDomainFromUrl(url);
      
      Log.d(LOG_TAG, "提取的新URL域名: " + newDomain);
      
      // 如果有首次加载的链接，检查域名是否一致
      if (firstLoadedUrl != null) {
        // firstLoadedUrl is replaced by loadActiveDomain on every line switch, so this rule
        // follows the entry currently in use.
        String firstDomain = extractDomainFromUrl(firstLoadedUrl);
        if (newDomain != null && firstDomain != null && newDomain.equals(firstDomain)) {
          Log.d(LOG_TAG, "新链接匹配首次加载的域名，在WebView内加载: " + url);
          // 允许 WebView 加载
          return super.shouldOverrideUrlLoading(view, request);
        }
      }
      
      // 首次加载链接为空或域名不匹配，检查域名是否在本地存储的域名列表中
      boolean isInDomainList = false;
      // Read anew on every navigation, so entries cached during this session take effect at once.
      List<String> savedDomains = MiniDnsRequest.getCachedDomains(MainActivity.this);
      
      if (!savedDomains.isEmpty()) {
        for (String savedDomain : savedDomains) {
          if (!TextUtils.isEmpty(savedDomain)) {
            // 从保存的域名URL中提取域名
            String savedDomainHost = extractDomainFromUrl(savedDomain);
            // 检查新域名是否匹配保存的域名
            if (savedDomainHost != null && newDomain != null && newDomain.equals(savedDomainHost)) {
              isInDomainList = true;
              Log.d(LOG_TAG, "新链接匹配本地保存的域名，在WebView内加载: " + url + ", 匹配域名: " + savedDomainHost);
              break;
            }
            // 兼容处理：保存项为纯域名时直接与新链接的域名比较（不区分大小写，不看路径与参数）
            if (savedDomain.equalsIgnoreCase(newDomain)) {
              isInDomainList = true;
              Log.d(LOG_TAG, "新链接域名等于本地保存的域名（兼容匹配），在WebView内加载: " + url + ", 匹配域名: " + savedDomain);
              break;
            }
          }
        }
      }
      
      // 如果域名在本地存储的域名列表中，在WebView内加载
      if (isInDomainList) {
        return super.shouldOverrideUrlLoading(view, request);
      } else {
        // 既不匹配首次加载的域名，也不在本地存储的域名列表中，决定外部浏览器打开
        Log.d(LOG_TAG, "新链接不匹配首次加载的域名或本地保存的域名，跳转外部浏览器: " + url);
        openBrowser(url);
        return true;
      }
    }
            
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The about:blank placeholder loaded by onCreate for splash launches is filtered out, so it
      // neither shows the overlay nor becomes firstLoadedUrl nor starts the timer.
      super.onPageStarted(view, url, favicon);
      // 页面主体内容开始加载时，显示加载遮罩（避免系统错误页闪现）
      // 注意：about:blank 属于初始化占位页，避免在 loadUrl(about:blank) 时也显示加载提示
      if (!isAboutBlankUrl(url)) {
        showLoading(getString(R.string.loading_web_page));
      }

      // 记录第一次加载的链接
      if (firstLoadedUrl == null && !isAboutBlankUrl(url)) {
        firstLoadedUrl = url;
        Log.d(LOG_TAG, "首次加载的链接: " + firstLoadedUrl);
      }

      // 耗时统计：记录本次链接加载开始时间（不记录 about:blank，避免初始化/清空触发噪声）
      if (!isAboutBlankUrl(url)) {
        mainFrameLoadFailed = false;
        lastPageStartedElapsedMs = SystemClock.elapsedRealtime();
        lastPageStartedUrl = url;
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // pendingSwitchNavigation is cleared on any finish, even a failed one, so the switch button
      // is released once the replace navigation settles.
      super.onPageFinished(view, url);
      // 页面加载完成时，隐藏加载遮罩
      if (pendingSwitchNavigation) {
        pendingSwitchNavigation = false;
        isSwitchingLine = false;
      }
      // On a clean finish the index is persisted through MiniDnsRequest.saveLastSuccessIndex and
      // refetchAttempted is reset, giving a later failure a fresh refetch round.
      if (!isAboutBlankUrl(url) && !mainFrameLoadFailed) {
        MiniDnsRequest.saveLastSuccessIndex(MainActivity.this, activeDomainIndex);
        refetchAttempted = false;
        hideLoading();
      }

      // 耗时统计：链接加载完成，结束计时并输出
      if (!isAboutBlankUrl(url) && lastPageStartedElapsedMs > 0) {
        // For example, a start at elapsed 12000 ms and a finish at 12850 ms log 850 ms.
        long costMs = SystemClock.elapsedRealtime() - lastPageStartedElapsedMs;
        Log.d(LOG_TAG, "链接加载耗时(Started->Finished): " + costMs + " ms"
          + " | startUrl:" + (lastPageStartedUrl != null ? lastPageStartedUrl : "")
          + " | finishUrl:" + url);
        lastPageStartedElapsedMs = 0L;
        lastPageStartedUrl = null;
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Subresource errors are ignored; only a failed top-level document starts failover.
      if (request.isForMainFrame()) {
        mainFrameLoadFailed = true;
        Log.i(LOG_TAG, "主页加载失败: " + error.getDescription());
        handleMainFrameLoadFailure();
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
      super.onReceivedHttpError(view, request, response);
      // For example, a main-frame 404 or 503 triggers failover, while a 302 does not.
      if (request.isForMainFrame() && response.getStatusCode() >= 400) {
        mainFrameLoadFailed = true;
        Log.i(LOG_TAG, "主页 HTTP 错误: " + response.getStatusCode());
        handleMainFrameLoadFailure();
      }
    }
  };

  /**
   * Views are looked up before anything can show the error or loading layouts, and
   * resolveInitialDomainFromNetwork runs only after mAgentWeb exists because loadActiveDomain
   * navigates through it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 锁定为竖屏：禁止横屏/反向横屏
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_main);

    webContainer = findViewById(R.id.web_container);
    errorLayout = findViewById(R.id.error_layout);
    loadingLayout = findViewById(R.id.loading_layout);
    tvLoadingMessage = findViewById(R.id.tv_loading_message);
    Button retryButton = findViewById(R.id.retry_button);

    TextView tvVersion = findViewById(R.id.tvVersion);
    // 显示版本号
    tvVersion.setText(getString(R.string.current_version, "4.0.2"));

    View btn1 = findViewById(R.id.btn1);
    btn1.setOnClickListener(view -> loadBundledPage());

    tv_error_msg = findViewById(R.id.tv_error_msg);

    TextView btn_refresh = findViewById(R.id.btn_refresh);
    TextView btn_switchLine = findViewById(R.id.btn_switchLine);
    TextView btn_clear = findViewById(R.id.btn_clear);

    // 隐藏原生底部工具栏（保留布局与控件引用，仅隐藏视图）
    View bottomTab = findViewById(R.id.bottom_tab);
    if (bottomTab != null) {
      bottomTab.setVisibility(View.GONE);
    }

    retryButton.setOnClickListener(view -> retryLoad());

    // 刷新
    btn_refresh.setOnClickListener(v -> {
      if (mAgentWeb != null) {
        mAgentWeb.getWebCreator().getWebView().reload();
      }
    });

    // 切换线路：有本地缓存时并发探测全部缓存线路；无缓存时从配置接口拉取
    btn_switchLine.setOnClickListener(v -> {
      // Repeat taps are ignored until isSwitchingLine is cleared by onPageFinished after the
      // switch, by showDomainLoadFailure, or by the empty-list paths.
      if (isSwitchingLine) return;
      isSwitchingLine = true;
      switchToNextCachedLine();
    });

    // 清除缓存
    btn_clear.setOnClickListener(v -> {
      if (mAgentWeb != null) {
        mAgentWeb.clearWebCache();
      }
      AgentWebConfig.clearDiskCache(this);
      // Reload and the toast run 3000 ms after the clear calls return.
      btn_clear.postDelayed(() -> {
        if (mAgentWeb != null) {
          mAgentWeb.getWebCreator().getWebView().reload();
        }
        Toast.makeText(this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
      }, 3000);
    });

    boolean fromSplash = getIntent().getBooleanExtra("from_splash", false);
    String loadUrl = "about:blank";
    
    // Without the splash flag, the intent's domain extra is loaded directly. If it is missing, the
    // errorMessage extra or ERR_003 is shown while AgentWeb is still built on about:blank.
    if (!fromSplash) {
      String domain = getIntent().getStringExtra("domain");
      if (domain != null && !domain.isEmpty()) {
        loadUrl = domain;
      } else {
        Log.d(LOG_TAG, "进入主页时无可用域名");
        String errorCode = getIntent().getStringExtra("errorMessage");
        if (TextUtils.isEmpty(errorCode)) {
          errorCode = "ERR_003";
        }
        showDomainLoadFailure(errorCode);
      }
    }

    // 仅闪屏启动走域名探测流程时，展示“正在获取线路信息...”
    if (fromSplash) {
      showLoading(getString(R.string.loading_fetching_lines));
    }

    mAgentWeb = AgentWeb.with(this)
      .setAgentWebParent(webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
      .useDefaultIndicator()
      .setWebViewClient(mWebViewClient)
      .setWebChromeClient(new WebChromeClientCustomPoster())
      .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
      // 拦截未知协议
      .interceptUnkownUrl()
      .createAgentWeb()
      .ready()
      .go(loadUrl);

    if (fromSplash) {
      resolveInitialDomainFromNetwork();
    }
  }

  /**
   * 冷启动入口：优先使用本地缓存探测；无缓存时从配置接口拉取。
   */
  private void resolveInitialDomainFromNetwork() {
    // A cached list resumes at MiniDnsRequest.getPreferredStartIndex and probes with wrap-around;
    // an empty cache falls back to the network resolve.
    List<String> localDomains = MiniDnsRequest.getCachedDomains(this);
    if (!localDomains.isEmpty()) {
      int startIndex = MiniDnsRequest.getPreferredStartIndex(MainActivity.this);
      Log.d(LOG_TAG, "使用缓存入口列表，从第 " + (startIndex + 1) + " 条开始: " + localDomains);
      beginDomainLoad(localDomains, startIndex);
    } else {
      Log.d(LOG_TAG, "本地无缓存入口，从配置接口拉取");
      fetchDomainsFromNetwork();
    }
  }

  /**
   * 切换线路：有本地缓存时并发探测全部缓存线路；无缓存再从配置中心拉取后探测。
   */
  private void switchToNextCachedLine() {
    // Called with isSwitchingLine already true, so beginDomainLoad probes from index 0 regardless
    // of the start passed.
    List<String> cachedDomains = MiniDnsRequest.getCachedDomains(this);
    if (cachedDomains.isEmpty()) {
      Log.d(LOG_TAG, "本地无缓存，切换线路改为拉取配置");
      fetchDomainsFromNetwork();
      return;
    }
    Log.d(LOG_TAG, "切换线路(探测模式)：发起全员并发测速选优...");
    beginDomainLoad(cachedDomains, 0);
  }

  /**
   * 检查当前是否有已连接的网络
   */
  private boolean isNetworkConnected() {
    // A missing ConnectivityManager is reported as offline.
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      return networkInfo != null && networkInfo.isConnected();
    }
    return false;
  }

  private void fetchDomainsFromNetwork() {
    // Shown as the no-network message; this overload passes false, so the later beginDomainLoad
    // resets refetchAttempted.
    if (!isNetworkConnected()) {
      showDomainLoadFailure("ERR_005");
      return;
    }
    fetchDomainsFromNetwork(false);
  }

  /**
   * 从配置接口获取域名列表（域名检查由 MiniDnsRequest / OkHttpRequest 内部处理）
   */
  private void fetchDomainsFromNetwork(final boolean isFallbackFromLocal) {
    if (!isNetworkConnected()) {
      showDomainLoadFailure("ERR_005");
      return;
    }
    // Results are posted with runOnUiThread because the handlers touch views and the shared flags.
    showLoading(getString(R.string.loading_fetching_lines));

    MiniDnsRequest miniDnsRequest = new MiniDnsRequest(this, new MiniDnsRequest.DomainResolveCallback() {
      @Override
      public void onDomainsResolved(List<String> domains) {
        // When called from onDomainProbeAllFailed, isFallbackFromLocal is true, so resetRefetch is
        // false and refetchAttempted stays set. A second exhausted round then ends on ERR_002
        // instead of refetching forever.
        runOnUiThread(() -> beginDomainLoad(domains, 0, !isFallbackFromLocal));
      }

      @Override
      public void onError(String errorCode) {
        runOnUiThread(() -> showDomainLoadFailure(errorCode));
      }
    });
    miniDnsRequest.resolveAsync();
  }

  /**
   * The two-argument form always resets refetchAttempted, starting a new failover round.
   */
  private void beginDomainLoad(List<String> domains, int startIndex) {
    beginDomainLoad(domains, startIndex, true);
  }

  /**
   * 准备域名列表并启动入口 Fail-Fast 检测
   * @param resetRefetch 是否重置“已重新拉取配置”标记；本地缓存探测失败后改拉网时为 false，避免 ERR_002
   */
  private void beginDomainLoad(List<String> domains, int startIndex, boolean resetRefetch) {
    if (domains == null || domains.isEmpty()) {
      isSwitchingLine = false;
      showDomainLoadFailure("ERR_004");
      return;
    }
    // Deduplication can empty the list, hence the second ERR_004 check.
    activeDomainList = MiniDnsRequest.dedupeDomainList(domains);
    if (activeDomainList.isEmpty()) {
      isSwitchingLine = false;
      showDomainLoadFailure("ERR_004");
      return;
    }

    // Clamps the start into range; with three entries a start of 5 becomes 2 and a start of -1
    // becomes 0.
    activeDomainIndex = Math.max(0, Math.min(startIndex, activeDomainList.size() - 1));
    if (resetRefetch) {
      refetchAttempted = false;
    }
    mainFrameLoadFailed = false;
    webContainer.setVisibility(View.VISIBLE);
    errorLayout.setVisibility(View.GONE);

    // Manual switches and error-page retries probe from index 0; other loads probe from the
    // clamped start.
    if (isSwitchingLine) {
      Log.d(LOG_TAG, "手动切换线路(探测开启)，开始全员并发选优...");
      showLoading(getString(R.string.loading_fetching_lines));
      probeDomainsFromIndex(0, true);
    } else {
      showLoading(getString(R.string.loading_fetching_lines));
      probeDomainsFromIndex(activeDomainIndex, true);
    }
  }

  /**
   * 从指定下标起并发探测 /check.txt，返回第一个成功的域名后再加载页面
   * @param startIndex 起始下标
   * @param wrapAround true=环形扫描；false=仅线性向后扫描（不含 startIndex 之前的错误线路）
   */
  private void probeDomainsFromIndex(int startIndex, boolean wrapAround) {
    if (activeDomainList == null || activeDomainList.isEmpty()) {
      isSwitchingLine = false;
      showDomainLoadFailure("ERR_004");
      return;
    }
    // While a probe is in flight, further requests return without probing, and the running probe's
    // result wins.
    if (domainProbeRunning) {
      return;
    }
    domainProbeRunning = true;
    showLoading(getString(R.string.loading_fetching_lines));

    // The probe works on a snapshot copy, and safeStart is clamped against that copy.
    final List<String> probeDomains = new ArrayList<>(activeDomainList);
    final int safeStart = Math.max(0, Math.min(startIndex, probeDomains.size() - 1));
    OkHttpRequest.probeFirstAvailableAsync(probeDomains, safeStart, wrapAround, new OkHttpRequest.ProbeCallback() {
      @Override
      public void onFirstSuccess(OkHttpRequest.DomainCheckOutcome outcome) {
        runOnUiThread(() -> {
          // Only the first callback acts; the flag is cleared here, so any later callback for the
          // same probe returns early.
          if (!domainProbeRunning) {
            return;
          }
          domainProbeRunning = false;
          handlingFailover = false;
          // The reported index becomes the active entry that loadActiveDomain reads back from
          // activeDomainList.
          activeDomainIndex = outcome.indexInList;
          loadActiveDomain();
        });
      }

      @Override
      public void onAllFailed() {
        runOnUiThread(() -> {
          if (!domainProbeRunning) {
            return;
          }
          domainProbeRunning = false;
          onDomainProbeAllFailed(safeStart, wrapAround);
        });
      }
    });
  }

  /**
   * Trace: refetchAttempted false becomes true, fetchDomainsFromNetwork(true) resolves,
   * beginDomainLoad keeps the flag, and if that probe also fails this branch shows ERR_002.
   */
  private void onDomainProbeAllFailed(int startIndex, boolean wrapAround) {
    handlingFailover = false;
    if (!refetchAttempted) {
      refetchAttempted = true;
      Log.w(LOG_TAG, "入口 /check.txt 检测均未通过(起点 " + (startIndex + 1)
        + (wrapAround ? "，环形" : "，仅向后") + ")，重新拉取配置");
      fetchDomainsFromNetwork(true);
    } else {
      showDomainLoadFailure("ERR_002");
    }
  }

  private void loadActiveDomain() {
    // An empty entry is treated like a failed page load and moves failover to the next index.
    String domain = MiniDnsRequest.getDomainAt(this, activeDomainList, activeDomainIndex);
    if (TextUtils.isEmpty(domain)) {
      handleMainFrameLoadFailure();
      return;
    }
    MiniDnsRequest.setCurrentIndex(this, activeDomainIndex);
    mainFrameLoadFailed = false;
    // Marks the navigation so its onPageFinished clears isSwitchingLine.
    pendingSwitchNavigation = true;
    firstLoadedUrl = domain;
    Log.d(LOG_TAG, "加载入口 [" + (activeDomainIndex + 1) + "/" + activeDomainList.size() + "]: " + domain);
    // 导航到主页，由 WebView 于 onPageFinished 隐藏加载层；转义引号与反斜杠，避免域名内容破坏脚本
    String escapedDomain = domain.replace("\\", "\\\\").replace("'", "\\'");
    // window.location.replace swaps the current history entry, so Back does not return to the
    // failed or previous line.
    mAgentWeb.getWebCreator().getWebView().loadUrl(
      "javascript:window.location.replace('" + escapedDomain + "')");
  }

  private void handleMainFrameLoadFailure() {
    if (handlingFailover) {
      return;
    }
    handlingFailover = true;
    // If no round has built a list yet, a copy of the cached list is used.
    if (activeDomainList == null || activeDomainList.isEmpty()) {
      activeDomainList = new ArrayList<>(MiniDnsRequest.getCachedDomains(this));
    }
    if (activeDomainList.isEmpty()) {
      showDomainLoadFailure("ERR_004");
      handlingFailover = false;
      return;
    }
    if (!refetchAttempted) {
      Log.w(LOG_TAG, "当前线路 [" + (activeDomainIndex + 1) + "] 加载失败，开始环形检测本地所有备份线路...");
      // Starts at the entry after the failed one; with three entries and index 2, (2+1)%3 gives 0.
      int nextIndex = (activeDomainIndex + 1) % activeDomainList.size();
      probeDomainsFromIndex(nextIndex, true);
      handlingFailover = false;
    } else {
      // After a refetch in this round, a further failure ends on the error page without probing.
      showDomainLoadFailure("ERR_002");
      handlingFailover = false;
    }
  }

  private void showDomainLoadFailure(String errorCode) {
    // Clearing both switching flags re-enables the switch button and the retry button.
    pendingSwitchNavigation = false;
    isSwitchingLine = false;
    hideLoading();
    showErrorLayout();
    // Codes without a mapping, such as one passed through the errorMessage extra, are shown as
    // their raw text.
    String displayText = errorCode;
    if ("ERR_001".equals(errorCode)) {
      displayText = getString(R.string.err_code_001);
    } else if ("ERR_002".equals(errorCode)) {
      displayText = getString(R.string.err_code_002);
    } else if ("ERR_003".equals(errorCode)) {
      displayText = getString(R.string.err_code_003);
    } else if ("ERR_004".equals(errorCode)) {
      displayText = getString(R.string.err_code_004);
    } else if ("ERR_005".equals(errorCode)) {
      displayText = getString(R.string.err_no_network);
    }
    tv_error_msg.setText(displayText);
    Log.d(LOG_TAG, "检测到错误并展示: " + displayText);
  }

  /**
   * 用外部浏览器/应用打开链接
   * 注意：空链接和 file://（本地网页资源）不打开，仅提示
   */
  private void openBrowser(String url) {
    // 空链接或本地网页资源：提示无法打开
    if (TextUtils.isEmpty(url) || url.startsWith("file://")) {
      Toast.makeText(this, getString(R.string.browser_open_error, url), Toast.LENGTH_SHORT).show();
      return;
    }
    
    // startActivity throws when no app handles the Uri; the catch logs it and shows a toast
    // instead of crashing.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      startActivity(intent);
    } catch (Exception e) {
      String err = (e.getMessage() != null) ? e.getMessage() : "";
      Log.w(LOG_TAG, "外部跳转失败: " + url + " err=" + err);
      Toast.makeText(this, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 从URL中提取域名（小写，不含协议和端口）
   * 例如：https://example.com:8443/path?query=1 -> example.com
   */
  private String extractDomainFromUrl(String url) {
    // Null is returned for empty input or an unparsable host, and every comparison in
    // shouldOverrideUrlLoading treats null as no match.
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    
    try {
      // 确保URL有协议前缀
      String normalizedUrl = url;
      if (!url.startsWith("http://") && !url.startsWith("https://")) {
        normalizedUrl = "https://" + url;
      }
      
      Uri uri = Uri.parse(normalizedUrl);
      String host = uri.getHost();
      
      if (host != null) {
        // 提取纯域名（不含端口）
        int colonIndex = host.indexOf(':');
        String pureDomain = (colonIndex > 0) ? host.substring(0, colonIndex) : host;
        // Lower-casing makes the host comparisons case-insensitive.
        return pureDomain.toLowerCase(); // 转换为小写便于比较
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "提取域名失败: " + url + ", 错误: " + e.getMessage());
    }
    
    return null;
  }
  private static boolean isAboutBlankUrl(String url) {
    // Null or empty URLs count as blank, and so does a case variant such as ABOUT:BLANK#x after
    // trimming and lower-casing.
    if (url == null || url.isEmpty()) return true;
    String u = url.trim().toLowerCase();
    return "about:blank".equals(u) || u.startsWith("about:blank#") || u.startsWith("about:blank?");
  }
  private void showLoading(CharSequence message) {
    if (tvLoadingMessage != null) {
      // An empty message hides only the text line; the overlay itself is still shown.
      if (message != null && message.length() > 0) {
        tvLoadingMessage.setText(message);
        tvLoadingMessage.setVisibility(View.VISIBLE);
      } else {
        tvLoadingMessage.setVisibility(View.GONE);
      }
    }
    loadingLayout.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    loadingLayout.setVisibility(View.GONE);
    if (tvLoadingMessage != null) {
      tvLoadingMessage.setVisibility(View.GONE);
    }
  }

  /**
   * beginDomainLoad and loadBundledPage are the paths that swap these two views back.
   */
  private void showErrorLayout() {
    webContainer.setVisibility(View.GONE);
    errorLayout.setVisibility(View.VISIBLE);
  }

  /**
   * 错误页重试：本地有缓存则并发探测全部缓存线路；无缓存则从配置接口拉取
   */
  private void retryLoad() {
    // Unlike the switch button there is no isSwitchingLine guard here; setting the flag makes the
    // probe start at index 0.
    List<String> localDomains = MiniDnsRequest.getCachedDomains(this);
    if (localDomains.isEmpty()) {
      fetchDomainsFromNetwork();
      return;
    }
    isSwitchingLine = true;
    Log.d(LOG_TAG, "错误页重试(探测模式)：发起全员并发测速选优...");
    beginDomainLoad(localDomains, 0);
  }

  /**
   * The error layout is hidden directly, since this page does not go through the domain probe.
   */
  private void loadBundledPage() {
    webContainer.setVisibility(View.VISIBLE);
    errorLayout.setVisibility(View.GONE);
    String url = "file:///android_asset/html/xxxx.html";
    mAgentWeb.getUrlLoader().loadUrl(url);
  }

  // 把 Back 交给 mAgentWeb 处理，避免 WebView 没法正常返回页面的
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // When AgentWeb consumes Back, for example by going back in web history, the activity is not
    // finished.
    if (mAgentWeb.handleKeyEvent(keyCode, event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onPause() {
    // The WebView is paused before the activity's own onPause runs.
    mAgentWeb.getWebLifeCycle().onPause();
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    // The WebView resumes before the activity's own onResume runs.
    mAgentWeb.getWebLifeCycle().onResume();
    super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Web teardown runs after the activity's onDestroy.
    mAgentWeb.getWebLifeCycle().onDestroy();
  }

  /**
   * WebChromeClient 自定义实现，提供默认的视频封面图
   */
  private static class WebChromeClientCustomPoster extends WebChromeClient {
    
    /**
     * A new ARGB_8888 bitmap starts fully transparent, so videos without a poster show a blank
     * 10x10 image.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
      // 默认的视频封面图
      return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
  }
}
