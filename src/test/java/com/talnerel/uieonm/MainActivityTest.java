/*
 * Robolectric tests that drive MainActivity against one MockWebServer on port 8080. The server
 * acts as both the config endpoint (/config.json) and the two lines (/l0, /l1). Its dispatcher
 * counts config and check requests. It answers a line's /check.txt with the token only when that
 * line's path is in goodLines, and returns 500 otherwise. Each test seeds goodLines and sometimes
 * the cache, then launches the activity through SplashActivity or with a domain or errorMessage
 * extra. waitFor idles the main looper while polling, so work posted from background callbacks
 * gets to run. A chosen line shows up as a javascript: location.replace loaded into the WebView.
 */
package com.talnerel.uieonm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talnerel.uieonm.http.MiniDnsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** MainActivity's jobs; the config server and the lines are one MockWebServer on config_url's port. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The body a good line's /check.txt returns.
   */
  private static final String TOKEN = "ba8a4ba6a60be3b58fcea1e6ee2b4d60";
  private static final String LINE0 = "http://127.0.0.1:8080/l0";
  private static final String LINE1 = "http://127.0.0.1:8080/l1";
  /**
   * Only a Domestic list, whose Schme and Host pairs join to LINE0 and LINE1 in that order.
   */
  private static final String CONFIG = "{\"Domestic\":[{\"Schme\":\"http\",\"Host\":\"127.0.0.1:8080/l0\"},"
      + "{\"Schme\":\"http\",\"Host\":\"127.0.0.1:8080/l1\"}]}";

  private final MockWebServer server = new MockWebServer();
  /**
   * The dispatcher reads this set on server threads while tests change it, so it is a concurrent
   * set.
   */
  private final Set<String> goodLines = ConcurrentHashMap.newKeySet();
  /**
   * Atomic for the same reason: the counters are bumped on server threads and read by the test
   * thread.
   */
  private final AtomicInteger configRequests = new AtomicInteger();
  private final AtomicInteger checkRequests = new AtomicInteger();
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("/config.json".equals(path)) {
          configRequests.incrementAndGet();
          return new MockResponse().setBody(CONFIG);
        }
        checkRequests.incrementAndGet();
        // Strips /check.txt from the path, so "/l1/check.txt" is good when "/l1" is in goodLines.
        boolean good = goodLines.contains(path.replace("/check.txt", ""));
        return good ? new MockResponse().setBody(TOKEN) : new MockResponse().setResponseCode(500);
      }
    });
    // A fixed port, because the URLs in CONFIG and LINE0/LINE1 name 8080.
    server.start(8080);
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void coldStartWithoutCacheFetchesConfigAndNavigatesToTheGoodLine() throws Exception {
    goodLines.add("/l1");
    MainActivity activity = launchFromSplash();
    assertEquals(replace(LINE1), awaitNavigation(activity));
    // The cache holds both lines in config order.
    assertEquals(Arrays.asList(LINE0, LINE1), MiniDnsRequest.getCachedDomains(context));
  }

  @Test
  public void coldStartWithCacheProbesFromTheSavedIndexAndWraps() throws Exception {
    cacheLines();
    MiniDnsRequest.saveLastSuccessIndex(context, 1);
    goodLines.add("/l0");
    MainActivity activity = launchFromSplash();
    assertEquals(replace(LINE0), awaitNavigation(activity));
    // The single config request is the one cacheLines made, so the cached lines were probed
    // without fetching the config again.
    assertEquals(1, configRequests.get());
  }

  @Test
  public void startLoadsTheDomainExtraOrShowsTheErrorCode() {
    MainActivity withDomain = start(new Intent().putExtra("domain", "http://site.test/"));
    assertEquals("http://site.test/", shadowOf(webView(withDomain)).getLastLoadedUrl());
    assertEquals(View.GONE, withDomain.findViewById(R.id.error_layout).getVisibility());

    MainActivity bare = start(new Intent());
    assertEquals(View.VISIBLE, bare.findViewById(R.id.error_layout).getVisibility());
    assertEquals(bare.getString(R.string.err_code_003), errorText(bare));

    MainActivity coded = start(new Intent().putExtra("errorMessage", "ERR_001"));
    assertEquals(coded.getString(R.string.err_code_001), errorText(coded));
  }

  @Test
  public void retryShowsNoNetworkOrFetchesTheConfig() throws Exception {
    MainActivity activity = start(new Intent());
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    // With no active network, retry shows err_no_network and goes no further.
    shadowOf(cm).setActiveNetworkInfo(null);
    activity.findViewById(R.id.retry_button).performClick();
    assertEquals(activity.getString(R.string.err_no_network), errorText(activity));

    // Once the network is back, retry fetches the config, navigates to l1 and hides the error
    // layout.
    shadowOf(cm).setActiveNetworkInfo(network);
    goodLines.add("/l1");
    activity.findViewById(R.id.retry_button).performClick();
    assertEquals(replace(LINE1), awaitNavigation(activity));
    assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
  }

  @Test
  public void btn1LoadsTheBundledPage() {
    MainActivity activity = start(new Intent());
    activity.findViewById(R.id.btn1).performClick();
    assertEquals("file:///android_asset/html/xxxx.html", shadowOf(webView(activity)).getLastLoadedUrl());
    assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.web_container).getVisibility());
  }

  @Test
  public void switchLineProbesTheCacheAndIgnoresTapsWhileSwitching() throws Exception {
    cacheLines();
    goodLines.add("/l1");
    MainActivity activity = start(new Intent().putExtra("domain", LINE0));
    View switchLine = activity.findViewById(R.id.btn_switchLine);
    switchLine.performClick();
    assertEquals(replace(LINE1), awaitNavigation(activity));
    // The request count can lag behind the navigation, so the test waits until both checks are
    // recorded.
    waitFor(() -> checkRequests.get() == 2);

    switchLine.performClick();
    // Gives any wrongly started probe time to reach the server before the count is checked.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, checkRequests.get());

    WebView web = webView(activity);
    // The page finishing ends the switch, so the next tap is accepted again.
    shadowOf(web).getWebViewClient().onPageFinished(web, LINE1);
    switchLine.performClick();
    waitFor(() -> checkRequests.get() == 4);
  }

  @Test
  public void refreshReloadsTheWebView() {
    MainActivity activity = start(new Intent().putExtra("domain", LINE0));
    activity.findViewById(R.id.btn_refresh).performClick();
    // The refresh button reloads once rather than loading a new URL.
    assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
  }

  @Test
  public void clearCacheClearsBothCachesThenReloadsAndToastsAfterThreeSeconds() throws Exception {
    MainActivity activity = start(new Intent().putExtra("domain", LINE0));
    File cached = new File(activity.getCacheDir(), "page.bin");
    assertTrue(cached.createNewFile());
    activity.findViewById(R.id.btn_clear).performClick();
    WebView web = webView(activity);
    assertTrue(shadowOf(web).wasClearCacheCalled());
    assertFalse(cached.exists());
    assertNull(ShadowToast.getLatestToast());

    // After 3 s of looper time the success toast shows and exactly one reload has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(activity.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void linkRulesKeepKnownHostsAndSendTheRestOutside() throws Exception {
    cacheLines();
    MainActivity activity = start(new Intent().putExtra("domain", "http://site.test/"));
    WebView web = webView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, "http://site.test/", null);

    assertFalse(client.shouldOverrideUrlLoading(web, request("http://site.test/page", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:9/x", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.test/r", true, true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.test/f", false, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("javascript:void(0)", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A line URL inside the query string does not make an outside link count as known, and mailto:
    // leaves the WebView too.
    for (String outside : new String[] {"https://other.test/", "https://other.test/?r=" + LINE0, "mailto:a@other.test"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(outside, true, false)));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(outside, intent.getDataString());
    }

    // A file: URL is consumed but starts no activity. The user gets the browser_open_error toast
    // naming the URL.
    assertTrue(client.shouldOverrideUrlLoading(web, request("file:///sdcard/a.html", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(activity.getString(R.string.browser_open_error, "file:///sdcard/a.html"),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mainFrameFailureFailsOverThenShowsErr002() throws Exception {
    goodLines.add("/l1");
    MainActivity activity = launchFromSplash();
    assertEquals(replace(LINE1), awaitNavigation(activity));
    WebView web = webView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Finishing the first page settles the loading state before the errors arrive.
    client.onPageFinished(web, LINE1);

    WebResourceResponse serverError = new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null);
    client.onReceivedHttpError(web, request(LINE1 + "/a.js", false, false), serverError);
    // An HTTP error on a.js, which is not the main frame, leaves the loading view hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());

    goodLines.clear();
    goodLines.add("/l0");
    client.onReceivedHttpError(web, request(LINE1, true, false), serverError);
    waitFor(() -> replace(LINE0).equals(shadowOf(web).getLastLoadedUrl()));

    goodLines.clear();
    client.onReceivedError(web, request(LINE0, true, false), new WebResourceError() {
      @Override
      public int getErrorCode() {
        return WebViewClient.ERROR_CONNECT;
      }

      @Override
      public CharSequence getDescription() {
        return "refused";
      }
    });
    waitFor(() -> activity.getString(R.string.err_code_002).equals(errorText(activity)));
    // Two config requests: the cold-start fetch plus one more made during the failures.
    assertEquals(2, configRequests.get());
  }

  @Test
  public void pageFinishHidesLoadingAndSavesTheLineIndex() throws Exception {
    cacheLines();
    goodLines.add("/l1");
    MainActivity activity = launchFromSplash();
    assertEquals(replace(LINE1), awaitNavigation(activity));
    WebView web = webView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    View loading = activity.findViewById(R.id.loading_layout);

    client.onPageStarted(web, LINE1, null);
    assertEquals(View.VISIBLE, loading.getVisibility());
    client.onPageFinished(web, LINE1);
    assertEquals(View.GONE, loading.getVisibility());
    assertEquals(1, MiniDnsRequest.getPreferredStartIndex(context));

    client.onPageStarted(web, "about:blank", null);
    assertEquals(View.GONE, loading.getVisibility());
  }

  @Test
  public void backGoesBackAndLifecycleReachesTheWebView() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("domain", LINE0)).setup();
    WebView web = webView(controller.get());
    shadowOf(web).setCanGoBack(true);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // Back is consumed and sent to the WebView's goBack when it can go back.
    assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    // setup() has already resumed the activity, so the WebView saw onResume. Pause, stop and
    // destroy are forwarded in turn.
    assertTrue(shadowOf(web).wasOnResumeCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void versionLabelAndVideoPoster() {
    MainActivity activity = start(new Intent().putExtra("domain", LINE0));
    // The version label formats current_version with "4.0.2". The chrome client supplies a 10 by
    // 10 poster bitmap.
    assertEquals(activity.getString(R.string.current_version, "4.0.2"),
        ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    Bitmap poster = shadowOf(webView(activity)).getWebChromeClient().getDefaultVideoPoster();
    assertEquals(10, poster.getWidth());
    assertEquals(10, poster.getHeight());
  }

  /**
   * Checks that the splash finished, then starts MainActivity with the exact intent the splash
   * fired, from_splash extra included.
   */
  private MainActivity launchFromSplash() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertTrue(splash.isFinishing());
    return start(shadowOf(splash).getNextStartedActivity());
  }

  private static MainActivity start(Intent intent) {
    // setup() runs create, start and resume before the test touches the views.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Caches the lines through the app's own config fetch. */
  private void cacheLines() throws Exception {
    // onError is ignored, so a failed fetch shows up as the 10 s latch timing out.
    CountDownLatch done = new CountDownLatch(1);
    new MiniDnsRequest(context, new MiniDnsRequest.DomainResolveCallback() {
      @Override
      public void onDomainsResolved(List<String> domains) {
        done.countDown();
      }

      @Override
      public void onError(String errorCode) {
      }
    }).resolveAsync();
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  private static WebView webView(MainActivity activity) {
    // Reaches the WebView through the activity's mAgentWeb field.
    return activity.mAgentWeb.getWebCreator().getWebView();
  }

  private static String errorText(MainActivity activity) {
    return ((TextView) activity.findViewById(R.id.tv_error_msg)).getText().toString();
  }

  private static String replace(String line) {
    // The form a chosen line is loaded in: location.replace in a javascript: URL, which replaces
    // the current history entry.
    return "javascript:window.location.replace('" + line + "')";
  }

  private static String awaitNavigation(MainActivity activity) throws InterruptedException {
    WebView web = webView(activity);
    // Accepts any javascript: load. The caller compares the returned URL with the line it expects.
    waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:"));
    return shadowOf(web).getLastLoadedUrl();
  }

  /**
   * Polls for up to 15 s in 20 ms steps, idling the main looper each round. It fails with "timed
   * out" once the deadline passes.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * A fixed WebResourceRequest that always reports a gesture and the GET method, with null
   * headers.
   */
  private static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override
      public boolean isForMainFrame() {
        return mainFrame;
      }

      @Override
      public boolean isRedirect() {
        return redirect;
      }

      @Override
      public boolean hasGesture() {
        return true;
      }

      @Override
      public String getMethod() {
        return "GET";
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return null;
      }
    };
  }
}
