package org.ralsatro.styx.utils.connection;

import com.typesafe.config.ConfigFactory;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** A short caller: main(TARGET URL [JSON]) sends a GET, or a POST of the JSON, and prints the reply. */
public class ConnectionExample {

  public static void main(String[] args) throws Exception {
    boolean post = args.length > 2;
    HttpURLConnection conn = ConnectionUtils.openAndConfigureConnection(args[1], post, args[0], ConfigFactory.load());
    if (post) {
      ConnectionUtils.writeJsonOnConnection(conn.getOutputStream(), args[2]);
    }
    System.out.println(conn.getResponseCode());
    InputStream inputStream = conn.getInputStream();
    System.out.println(ConnectionUtils.readJsonOnConnection(inputStream));
    ConnectionUtils.close(inputStream, conn);
  }
}
