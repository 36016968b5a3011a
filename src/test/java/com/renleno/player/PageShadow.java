package com.renleno.player;

/**
 * The host's part of the page: Robolectric runs no JavaScript, so this WebView shadow records each
 * RenlenoExo.ev(type, state) call that the app evaluates, as the page would receive it.
 */
@org.robolectric.annotation.Implements(android.webkit.WebView.class)
public class PageShadow extends org.robolectric.shadows.ShadowWebView {
  static final java.util.List<org.json.JSONArray> evs = new java.util.ArrayList<>();
  static boolean echo = false;
  private static int next = 0;

  static void clear() {
    evs.clear();
    next = 0;
  }

  @org.robolectric.annotation.Implementation
  @Override
  protected void evaluateJavascript(String js, android.webkit.ValueCallback<String> cb) {
    super.evaluateJavascript(js, cb);
    try {
      org.json.JSONArray ev = new org.json.JSONArray(
          "[" + js.substring(js.indexOf(".ev(") + 4, js.lastIndexOf(")}catch")) + "]");
      evs.add(ev);
      if (echo) System.out.println("RenlenoExo.ev(" + ev.get(0) + ", " + ev.get(1) + ")");
    } catch (org.json.JSONException e) {
      throw new AssertionError(js, e);
    }
  }

  // The bridge that MainActivity registered on its WebView as RenlenoNative.
  static MainActivity.Bridge bridge(MainActivity a) {
    return (MainActivity.Bridge) org.robolectric.Shadows.shadowOf(webView(a))
        .getJavascriptInterface("RenlenoNative");
  }

  static android.webkit.WebView webView(MainActivity a) {
    android.view.ViewGroup root = root(a);
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof android.webkit.WebView) {
        return (android.webkit.WebView) root.getChildAt(i);
      }
    }
    return null;
  }

  static android.view.ViewGroup root(MainActivity a) {
    android.view.ViewGroup content = a.findViewById(android.R.id.content);
    return (android.view.ViewGroup) content.getChildAt(0);
  }

  // Makes a page call on a background thread, as the page's calls come, while the main looper runs.
  static <T> T page(java.util.concurrent.Callable<T> call) throws Exception {
    java.util.concurrent.FutureTask<T> f = new java.util.concurrent.FutureTask<>(call);
    new Thread(f, "JavaBridge").start();
    do {
      Thread.sleep(1);
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    } while (!f.isDone());
    return f.get();
  }

  static void page(Runnable call) throws Exception {
    page(java.util.concurrent.Executors.callable(call));
  }

  /**
   * Lets the main looper run, and Robolectric's clock with it, until the next event of one of the
   * types (its state is returned; the events before it are passed) or ms of real time pass (null).
   */
  static org.json.JSONObject until(long ms, String... types) throws Exception {
    java.util.List<String> want = java.util.Arrays.asList(types);
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      while (next < evs.size()) {
        org.json.JSONArray ev = evs.get(next++);
        if (want.contains(ev.getString(0))) return ev.getJSONObject(1);
      }
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
          .idleFor(java.time.Duration.ofMillis(200));
      Thread.sleep(5);
    }
    return null;
  }
}
