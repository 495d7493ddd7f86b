/*
 * Tests that the Docker auth HTTP client context answers a 401 challenge with the right
 * Authorization header. Each get call starts a local HTTP server that returns 401 with the given
 * WWW-Authenticate challenge unless the request carries the expected Authorization value. It then
 * runs one GET through an anonymous context subclass whose token methods record their arguments in
 * asked and return fixed tokens instead of fetching them. A status of 200 shows the client ended
 * up sending the expected header.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class DockerAuthHttpClientContextTest
{
  /**
   * Filled by the overridden token methods, so a test can see which method ran and with what
   * realm, service and scope; cleared by hand before a second get in the same test.
   */
  private final List<String> asked = new ArrayList<>();

  private HttpServer server;

  @After
  public void stop() {
    // JUnit runs this after each test, and tests may also call it mid-test, so get must already
    // have created a server.
    server.stop(0);
  }

  private int get(String challenge, String authorization) throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the request URI.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // getFirst yields null when the header is absent, so the first, unauthenticated request
      // always fails the equals check and gets the challenge.
      boolean ok = authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!ok) {
        exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
      }
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(ok ? 200 : 401, -1);
      exchange.close();
    });
    server.start();
    URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/v2/");
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      return client.execute(new HttpGet(uri), new DockerAuthHttpClientContext(uri)
      {
        @Override
        protected String retrieveToken() {
          asked.add("token");
          return "t1";
        }

        @Override
        protected String retrieveBearerToken(String realm, String service, String scope) {
          asked.addAll(asList(realm, service, scope));
          return "b1";
        }
      }).getStatusLine().getStatusCode();
    }
  }

  @Test
  public void bearerChallengeIsAnsweredWithTokenFromRealm() throws Exception {
    assertEquals(200, get("Bearer realm=\"https://auth/token\",service=\"reg\",scope=\"repository:a:pull\"",
        "Bearer b1"));
    assertEquals(asList("https://auth/token", "reg", "repository:a:pull"), asked);
    stop();
    asked.clear();
    // The challenge has no realm, so no bearer token is fetched, asked stays empty and the 401
    // stands.
    assertEquals(401, get("Bearer service=\"reg\",scope=\"repository:a:pull\"", "Bearer b1"));
    assertEquals(List.of(), asked);
  }

  @Test
  public void tokenChallengeIsAnsweredWithToken() throws Exception {
    assertEquals(200, get("Token realm=\"reg\"", "Token t1"));
    assertEquals(List.of("token"), asked);
  }
}
