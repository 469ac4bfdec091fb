/*
 * A manual launch harness. It builds SplashActivity and feeds the intent it started into
 * MainActivity. It then polls for up to 20 s, idling the main looper every 50 ms, until the error
 * layout appears or a javascript: navigation is loaded. It asserts nothing: it prints whether the
 * loading, error and web views are shown, with their texts and the last loaded URL.
 */
package com.talnerel.uieonm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host: the launcher starts SplashActivity, which starts
 * MainActivity. Not one of the tests: run it with the stub site up, `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void launch() throws InterruptedException {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
        .setup().get();
    WebView web = main.mAgentWeb.getWebCreator().getWebView();
    View error = main.findViewById(R.id.error_layout);
    // Hitting the deadline also ends the loop. The printout then shows whatever state was reached.
    long deadline = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < deadline && error.getVisibility() != View.VISIBLE
        && !String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:")) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("loading view: " + shown(main, R.id.loading_layout)
        + " | " + ((TextView) main.findViewById(R.id.tv_loading_message)).getText());
    System.out.println("error page:   " + shown(main, R.id.error_layout)
        + " | " + ((TextView) main.findViewById(R.id.tv_error_msg)).getText());
    System.out.println("web view:     " + shown(main, R.id.web_container)
        + " | last loaded URL: " + shadowOf(web).getLastLoadedUrl());
  }

  /**
   * Reports only VISIBLE as shown. INVISIBLE and GONE both print "gone".
   */
  private static String shown(MainActivity main, int id) {
    return main.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "gone";
  }
}
