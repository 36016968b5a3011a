package com.renleno.player;

/**
 * Serves the test media (src/test/resources/media, or bytes a test puts in files) on 127.0.0.1
 * with Range requests, and records each request's path and user agent.
 */
final class MediaServer implements AutoCloseable {
  private static final java.util.regex.Pattern RANGE =
      java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)");
  final java.util.Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
  final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final com.sun.net.httpserver.HttpServer http;

  MediaServer() throws java.io.IOException {
    http = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      seen.add(path + " " + x.getRequestHeaders().getFirst("User-Agent"));
      byte[] b = file(path);
      if (b == null) {
        x.sendResponseHeaders(404, -1);
        x.close();
        return;
      }
      int from = 0, to = b.length - 1;
      String range = x.getRequestHeaders().getFirst("Range");
      java.util.regex.Matcher m = RANGE.matcher(range == null ? "" : range);
      boolean part = m.matches();
      if (part) {
        from = Integer.parseInt(m.group(1));
        if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
      }
      x.sendResponseHeaders(part ? 206 : 200, to - from + 1);
      x.getResponseBody().write(b, from, to - from + 1);
      x.close();
    });
    http.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + path;
  }

  // The bytes served for the path: a test's file, else the media resource, else null.
  byte[] file(String path) throws java.io.IOException {
    byte[] b = files.get(path);
    if (b != null) return b;
    try (java.io.InputStream in = MediaServer.class.getResourceAsStream("/media" + path)) {
      return in == null ? null : in.readAllBytes();
    }
  }

  // How many requests asked for the path.
  long count(String path) {
    return seen.stream().filter(s -> s.startsWith(path + " ")).count();
  }

  @Override
  public void close() {
    http.stop(0);
  }
}
