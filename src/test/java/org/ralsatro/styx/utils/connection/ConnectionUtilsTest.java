/*
 * Exercises ConnectionUtils against an HttpServer started per test on a free local port. Its
 * handler stores the method, URI and body of each request in seen and answers with a fixed JSON
 * body. The config routes the proxied setting through the same server, so both direct and proxied
 * calls can be checked by what the handler recorded. The last test uses two small fakes to count
 * closes and disconnects without any network.
 */
package org.ralsatro.styx.utils.connection;

import static org.junit.Assert.*;

import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionUtilsTest {

  /**
   * The handler's reply with the inner CRLF turned into a newline, the trailing CRLF dropped, and
   * ö decoded as UTF-8.
   */
  private static final String REPLY = "{\"city\":\n\"Köln\"}";
  private HttpServer server;
  private Config config;
  /**
   * Volatile because the handler runs on a server thread while the test thread reads it.
   */
  private volatile String seen;

  @Before
  public void start() throws IOException {
    // Port 0 lets the system choose a free port, which is read back through getAddress for URLs
    // and the proxy setting.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] reply = "{\"city\":\r\n\"Köln\"}\r\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    // The proxy host and port are this server itself, and only the proxied setting enables it, so
    // a proxied request still reaches the handler.
    config = ConfigFactory.parseString("ubisoft { timeout.default = 3000, proxy { host = localhost, port = "
        + server.getAddress().getPort() + ", to.direct.enabled = false, to.proxied.enabled = true } }");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void getsDirectlyAndReadsTheReply() throws Exception {
    String url = "http://localhost:" + server.getAddress().getPort() + "/profiles";
    HttpURLConnection conn = ConnectionUtils.openAndConfigureConnection(url, false, "direct", config);
    assertFalse(conn.getUseCaches());
    assertEquals(3000, conn.getConnectTimeout());
    assertEquals(3000, conn.getReadTimeout());
    InputStream in = conn.getInputStream();
    assertEquals(REPLY, ConnectionUtils.readJsonOnConnection(in));
    // A GET sends no body, so the recorded text ends in the space after the URI.
    assertEquals("GET /profiles ", seen);
  }

  @Test
  public void postsThroughTheProxy() throws Exception {
    HttpURLConnection conn =
        ConnectionUtils.openAndConfigureConnection("http://service.invalid/profiles", true, "proxied", config);
    ConnectionUtils.writeJsonOnConnection(conn.getOutputStream(), "{\"name\":\"Zoë\"}");
    assertEquals(REPLY, ConnectionUtils.readJsonOnConnection(conn.getInputStream()));
    // Through a proxy the request line carries the absolute URL, so the unresolvable host is never
    // contacted.
    assertEquals("POST http://service.invalid/profiles {\"name\":\"Zoë\"}", seen);
  }

  @Test
  public void rejectsAMalformedUrlAndAMissingKey() {
    assertThrows(MalformedURLException.class,
        () -> ConnectionUtils.openAndConfigureConnection("no url", false, "direct", config));
    // The config holds no entries for the name unknown, so the lookup is expected to throw
    // Missing.
    assertThrows(ConfigException.Missing.class,
        () -> ConnectionUtils.openAndConfigureConnection("http://localhost/", false, "unknown", config));
  }

  @Test
  public void closesWhatItIsGivenAndAlwaysDisconnects() {
    Stream json = new Stream(false), reader = new Stream(false), plain = new Stream(false);
    Conn conn = new Conn();
    ConnectionUtils.close(new JsonReader(new InputStreamReader(json)), new InputStreamReader(reader), conn);
    ConnectionUtils.close(plain, conn);
    assertTrue(json.closed && reader.closed && plain.closed);
    ConnectionUtils.close(new JsonReader(new InputStreamReader(new Stream(true))),
        new InputStreamReader(new Stream(true)), conn);
    ConnectionUtils.close(new Stream(true), conn);
    ConnectionUtils.close(null, null, conn);
    ConnectionUtils.close(null, conn);
    ConnectionUtils.close(null, null, null);
    ConnectionUtils.close(null, null);
    // Six calls pass a connection, including those with null or failing streams, and each must
    // disconnect once; the two calls with a null connection add nothing.
    assertEquals(6, conn.disconnects);
  }

  /** A stream that records its close, and fails it when asked to. */
  private static class Stream extends ByteArrayInputStream {
    final boolean fails;
    boolean closed;

    Stream(boolean fails) {
      // An empty buffer is enough, since only close is observed.
      super(new byte[0]);
      this.fails = fails;
    }

    @Override
    public void close() throws IOException {
      closed = true;
      if (fails) throw new IOException("close failed");
    }
  }

  /** A connection that counts its disconnects. */
  private static class Conn extends HttpURLConnection {
    int disconnects;

    Conn() {
      // A null URL is enough because connect does nothing and the URL is never read.
      super(null);
    }

    @Override
    public void disconnect() {
      disconnects++;
    }

    @Override
    public boolean usingProxy() {
      return false;
    }

    @Override
    public void connect() {}
  }
}
