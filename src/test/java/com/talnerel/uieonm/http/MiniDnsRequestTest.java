/*
 * Tests MiniDnsRequest against a MockWebServer on port 8080, which config_url must point at, and
 * tests its index and list helpers. The locale and time zone are set to China so the Domestic list
 * is picked. They are restored after each test because both are JVM-wide defaults.
 */
package com.talnerel.uieonm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MiniDnsRequestTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final Locale locale = Locale.getDefault();
  private final TimeZone timeZone = TimeZone.getDefault();

  @After
  public void restoreRegion() {
    Locale.setDefault(locale);
    TimeZone.setDefault(timeZone);
  }

  @Test
  public void resolveCachesTheRegionLinesAndKeepsThemOnError() throws Exception {
    Locale.setDefault(Locale.CHINA);
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().setBody("{\"Domestic\":[{\"Schme\":\"https\",\"Host\":\"a.test\"},"
        + "{\"Schme\":\"http\",\"Host\":\"b.test\"}],\"Foreign\":[{\"Host\":\"c.test\"}]}"));
    // A second, failing reply lets the test show that an error keeps the earlier cache.
    server.enqueue(new MockResponse().setResponseCode(500));
    server.start(8080);
    try {
      List<String> lines = Arrays.asList("https://a.test", "http://b.test");
      assertEquals(lines, resolve());
      assertEquals(lines, MiniDnsRequest.getCachedDomains(context));
      // The 500 reply becomes ERR_001, and the cached lines stay as before.
      assertEquals("ERR_001", resolve());
      assertEquals(lines, MiniDnsRequest.getCachedDomains(context));
      // The first recorded request went to /config.json.
      assertEquals("/config.json", server.takeRequest().getPath());
    } finally {
      server.shutdown();
    }
  }

  @Test
  public void lineIndexesAndListRules() {
    // Fresh preferences give 0. A current index of 2 gives 2, and a saved last success of 1 then
    // takes precedence.
    assertEquals(0, MiniDnsRequest.getPreferredStartIndex(context));
    MiniDnsRequest.setCurrentIndex(context, 2);
    assertEquals(2, MiniDnsRequest.getPreferredStartIndex(context));
    MiniDnsRequest.saveLastSuccessIndex(context, 1);
    assertEquals(1, MiniDnsRequest.getPreferredStartIndex(context));

    List<String> lines = MiniDnsRequest.dedupeDomainList(Arrays.asList(" https://a.test ", "", "https://a.test", "https://b.test"));
    assertEquals(Arrays.asList("https://a.test", "https://b.test"), lines);
    assertEquals("https://b.test", MiniDnsRequest.getDomainAt(context, lines, 1));
    assertNull(MiniDnsRequest.getDomainAt(context, lines, 2));
    // A null list falls back to the cache, which holds no lines in this test, so the result is
    // null.
    assertNull(MiniDnsRequest.getDomainAt(context, null, 0));
  }

  /** The lines resolved, or the error code. */
  private Object resolve() throws Exception {
    CompletableFuture<Object> result = new CompletableFuture<>();
    new MiniDnsRequest(context, new MiniDnsRequest.DomainResolveCallback() {
      @Override
      public void onDomainsResolved(List<String> domains) {
        result.complete(domains);
      }

      @Override
      public void onError(String errorCode) {
        result.complete(errorCode);
      }
    }).resolveAsync();
    return result.get(15, TimeUnit.SECONDS);
  }
}
