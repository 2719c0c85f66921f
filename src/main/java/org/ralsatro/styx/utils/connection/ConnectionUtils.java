package org.ralsatro.styx.utils.connection;

import com.google.gson.stream.JsonReader;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionUtils {

  private static Config appConf = ConfigFactory.load();
  final static Logger LOGGER = LoggerFactory.getLogger(ConnectionUtils.class);

  /**
   * Builds an url and opens a connection to it, through the configured proxy when the proxy is enabled for the target.
   * @param url the url to open
   * @param post true for a POST request, false for a GET request
   * @param target the name used to look up whether the proxy is enabled
   * @param config the configuration holding timeout and proxy settings
   * @return the configured connection
   * @throws Exception if the url is malformed or the connection cannot be opened
   */
  public static HttpURLConnection openAndConfigureConnection(String url, boolean post, String target, Config config) throws Exception {

    HttpURLConnection conn;
    // Timeout and proxy settings are read before the URL is parsed, so a missing config key throws
    // the config library's exception before any MalformedURLException or IOException is logged.
    int timeout = config.getInt("ubisoft.timeout.default");
    // The key is built from the target name, so each target needs its own enabled flag; an unknown
    // target fails here.
    boolean allowProxy = config.getBoolean("ubisoft.proxy.to." + target + ".enabled");
    String proxyHost = config.getString("ubisoft.proxy.host");
    int proxyPort = config.getInt("ubisoft.proxy.port");

    try {

      URL parsedUrl = new URL(url);
      if (allowProxy) {
        conn = (HttpURLConnection) parsedUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
      } else {
        conn = (HttpURLConnection) parsedUrl.openConnection();
      }

      conn.setUseCaches(false);
      conn.setDefaultUseCaches(false);
      // The configured value, in milliseconds, bounds both the connect and the read.
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);

      if (post) {
        conn.setRequestMethod("POST");
        // setDoOutput must be set before the output stream is requested, or getOutputStream
        // refuses to write the POST body.
        conn.setDoOutput(true);
      } else {
        conn.setRequestMethod("GET");
      }

      return conn;

    } catch (MalformedURLException e) {
      LOGGER.error("An error happened while building the url : " + url, e);
      throw e;
    } catch (IOException e) {
      LOGGER.error("An error happened while opening a connection with the url : " + url, e);
      throw e;
    }
  }

  /**
   * Attempts to close the provided parameters
   */
  public static void close(JsonReader jsonReader, InputStreamReader inputStreamReader, HttpURLConnection conn) {
    try {
      if (null != jsonReader) {
        jsonReader.close();
      }
    } catch (IOException exception) {
      LOGGER.error("An error happened while closing a JsonReader ", exception);
    }

    try {
      if (null != inputStreamReader) {
        inputStreamReader.close();
      }
    } catch (IOException exception) {
      LOGGER.error("An error happened while closing an InputStreamReader ", exception);
    }

    // Disconnect runs even when closing the readers failed, because each close failure is only
    // logged.
    if (null != conn) {
      conn.disconnect();
    }
  }

  /**
   * Attempts to close the provided parameters
   */
  public static void close(InputStream inputStream, HttpURLConnection conn) {
    try {
      if (null != inputStream) {
        inputStream.close();
      }
    } catch (IOException exception) {
      LOGGER.error("An error happened while closing an InputStreamReader ", exception);
    }

    if (null != conn) {
      conn.disconnect();
    }
  }

  /**
   * Writes the json on the given output stream.
   */
  public static void writeJsonOnConnection(OutputStream outputStream, String json) throws IOException {

    // JSON on the wire is UTF-8, whatever the platform default encoding.
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    try {
      outputStreamWriter.write(json);
      // Closing the writer flushes its buffer and also closes the underlying connection stream. If
      // write throws, the writer is left open.
      outputStreamWriter.close();
    } catch (IOException e) {
      LOGGER.error("An error happened while writing json on a connection");
      throw e;
    }
  }

  /**
   * Reads json on the given input stream.
   */
  public static String readJsonOnConnection(InputStream inputStream) throws IOException {
    // The body is decoded as UTF-8, whatever the platform default encoding.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    // Line breaks are normalised to "\n" and no trailing newline is kept, so "a\r\nb\n" becomes
    // "a\nb".
    String json = reader.lines().collect(Collectors.joining("\n"));
    reader.close();

    return json;
  }
}
