/*
 * Tests OkHttpRequest.probeFirstAvailableAsync. Every line is a path on one MockWebServer whose
 * dispatcher answers /tok* with the token and /other* with a different body. /404* gets 404 and
 * everything else gets 500. The probe helper turns the callback into a future that returns the
 * chosen outcome, or null when onAllFailed fires.
 */
package com.talnerel.uieonm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The /check.txt probe over lines that are paths of one MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpRequestTest {
  private static final String TOKEN = "ba8a4ba6a60be3b58fcea1e6ee2b4d60";

  private final MockWebServer server = new MockWebServer();

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/tok")) {
          return new MockResponse().setBody(TOKEN);
        } else if (path.startsWith("/other")) {
          return new MockResponse().setBody("another body");
        }
        return new MockResponse().setResponseCode(path.startsWith("/404") ? 404 : 500);
      }
    });
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  @Test
  public void tokenLineWinsOverLinesThatAnsweredOtherwise() throws Exception {
    // Index 2, the only line with the token, wins over lines that come first but answered
    // otherwise.
    assertEquals(2, probe(Arrays.asList(line("404"), line("other"), line("tok")), 0, true).indexInList);
  }

  @Test
  public void withoutTokenAnAnsweringLineComesBackElseAllFail() throws Exception {
    // With no token anywhere, the 404 line and the other-body line are chosen over the 500 line. A
    // 500 and a refused connection both count as failures, which gives null.
    assertEquals(1, probe(Arrays.asList(line("500"), line("404")), 0, true).indexInList);
    assertEquals(1, probe(Arrays.asList(line("500"), line("other")), 0, true).indexInList);

    int closedPort;
    // Binding port 0 gets a free port. Closing the socket leaves nothing listening there, so
    // connecting is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertNull(probe(Arrays.asList(line("500"), "http://127.0.0.1:" + closedPort), 0, true));
  }

  @Test
  public void forwardOnlyNeverProbesEarlierLines() throws Exception {
    // Starting at 1 without wrapping only requests /tok1, although tok0 would also have answered
    // with the token.
    assertEquals(1, probe(Arrays.asList(line("tok0"), line("tok1")), 1, false).indexInList);
    assertEquals(1, server.getRequestCount());
    assertEquals("/tok1/check.txt", server.takeRequest().getPath());
  }

  @Test
  public void hostWithUnderscoreIsProbedWithRelaxedSsl() throws Exception {
    // The certificate is self-signed and names only localhost. The token reply is reached only if
    // the underscore host is probed without certificate checks.
    HeldCertificate untrusted = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    MockWebServer https = new MockWebServer();
    https.useHttps(new HandshakeCertificates.Builder().heldCertificate(untrusted).build().sslSocketFactory(), false);
    https.enqueue(new MockResponse().setBody(TOKEN));
    https.start();
    try {
      // line_a.test resolves to 127.0.0.1 through the test JVM's hosts file.
      String line = "https://line_a.test:" + https.getPort();
      // entryUrl is the line exactly as it was passed in.
      assertEquals(line, probe(List.of(line), 0, true).entryUrl);
    } finally {
      https.shutdown();
    }
  }

  private String line(String path) {
    // A line on the shared server whose path picks the dispatcher's reply.
    return "http://127.0.0.1:" + server.getPort() + "/" + path;
  }

  /** The line the probe chose, or null for onAllFailed. */
  private static OkHttpRequest.DomainCheckOutcome probe(List<String> lines, int start, boolean circular)
      throws Exception {
    CompletableFuture<OkHttpRequest.DomainCheckOutcome> result = new CompletableFuture<>();
    OkHttpRequest.probeFirstAvailableAsync(lines, start, circular, new OkHttpRequest.ProbeCallback() {
      @Override
      public void onFirstSuccess(OkHttpRequest.DomainCheckOutcome outcome) {
        result.complete(outcome);
      }

      @Override
      public void onAllFailed() {
        result.complete(null);
      }
    });
    return result.get(30, TimeUnit.SECONDS);
  }
}
