/*
 * Stand-in for the AgentWeb library (com.just.agentweb), which no registry reached here serves.
 * Only the members the app calls, working on a plain android.webkit.WebView.
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AgentWeb {

  public enum SecurityType { DEFAULT_CHECK, STRICT_CHECK }

  private final WebView webView;
  private final WebCreator webCreator = new WebCreator();
  private final UrlLoader urlLoader = new UrlLoader();
  private final WebLifeCycle webLifeCycle = new WebLifeCycle();

  private AgentWeb(WebView webView) {
    this.webView = webView;
  }

  public static Builder with(Activity activity) {
    return new Builder(activity);
  }

  public WebCreator getWebCreator() {
    return webCreator;
  }

  public UrlLoader getUrlLoader() {
    return urlLoader;
  }

  public WebLifeCycle getWebLifeCycle() {
    return webLifeCycle;
  }

  public void clearWebCache() {
    webView.clearCache(true);
  }

  /** Back goes back in the WebView while it can; any other key is left to the caller. */
  public boolean handleKeyEvent(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  public final class WebCreator {
    public WebView getWebView() {
      return webView;
    }
  }

  public final class UrlLoader {
    public void loadUrl(String url) {
      webView.loadUrl(url);
    }
  }

  public final class WebLifeCycle {
    public void onPause() {
      webView.onPause();
    }

    public void onResume() {
      webView.onResume();
    }

    public void onDestroy() {
      webView.destroy();
    }
  }

  /** Carries the whole chain from with() to go(). */
  public static final class Builder {
    private final Activity activity;
    private ViewGroup parent;
    private ViewGroup.LayoutParams layoutParams;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    // Kept only: there is no indicator, security check or scheme filter to drive here.
    private boolean defaultIndicator;
    private SecurityType securityType = SecurityType.DEFAULT_CHECK;
    private boolean interceptUnknownUrl;
    private AgentWeb agentWeb;

    private Builder(Activity activity) {
      this.activity = activity;
    }

    public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
      this.parent = parent;
      this.layoutParams = layoutParams;
      return this;
    }

    public Builder useDefaultIndicator() {
      defaultIndicator = true;
      return this;
    }

    public Builder setWebViewClient(WebViewClient client) {
      webViewClient = client;
      return this;
    }

    public Builder setWebChromeClient(WebChromeClient client) {
      webChromeClient = client;
      return this;
    }

    public Builder setSecurityType(SecurityType type) {
      securityType = type;
      return this;
    }

    public Builder interceptUnkownUrl() {
      interceptUnknownUrl = true;
      return this;
    }

    public Builder createAgentWeb() {
      // Only JavaScript and the given clients are set, on a bare WebView added straight to the
      // parent. AgentWeb itself applies its own default settings and nests the view with its
      // progress indicator.
      WebView webView = new WebView(activity);
      webView.getSettings().setJavaScriptEnabled(true);
      if (webViewClient != null) {
        webView.setWebViewClient(webViewClient);
      }
      if (webChromeClient != null) {
        webView.setWebChromeClient(webChromeClient);
      }
      parent.addView(webView, layoutParams);
      agentWeb = new AgentWeb(webView);
      return this;
    }

    /**
     * Returns this same Builder, unlike AgentWeb, whose ready() moves on to a separate PreAgentWeb
     * step that carries go().
     */
    public Builder ready() {
      return this;
    }

    public AgentWeb go(String url) {
      agentWeb.getUrlLoader().loadUrl(url);
      return agentWeb;
    }
  }
}
