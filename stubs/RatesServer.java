/*
 * Stand-in for the vendor's rates server, which can't be had here. It listens on 127.0.0.1 on the
 * port it is given, takes the POST "Branch=<name>" that ResponseFetcher sends and answers
 * "Exchange=<rates>" with the rates in the file <name>.rates of its folder (stubs/ by default), in
 * the form "CODE= rate;" per one US dollar. A branch with no rates file gets "Error: ...".
 * Start: java stubs/RatesServer.java PORT [FOLDER]
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class RatesServer {
  /* Number of requests received, so that a test can tell whether the app asked. */
  public static volatile int posts = 0;

  public static HttpServer start(int port, final File folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/currency/currency", exchange -> {
      posts++;
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String branch = body.startsWith("Branch=") ? body.substring("Branch=".length()).trim() : "";
      File rates = new File(folder, branch + ".rates");
      String reply;
      if (branch.matches("\\w+") && rates.isFile()) {
        reply = "Exchange=" + String.join("", Files.readAllLines(rates.toPath()));
      } else {
        reply = "Error: no rates for branch \"" + branch + "\"";
      }
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
    System.out.println("Rates server stand-in on http://127.0.0.1:" + args[0] + "/currency/currency");
  }
}
