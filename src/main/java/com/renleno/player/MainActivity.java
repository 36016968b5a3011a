/*
 * Builds a full-screen frame that holds a JavaScript-enabled WebView loading the app's index.html
 * asset, gives a NativePlayer that frame, the WebView and its background colour, and registers a
 * Bridge as RenlenoNative so the page can drive the player. The page's calls arrive on a
 * background thread. Control calls are posted to the UI thread and return at once. tracks() blocks
 * until the UI thread answers, while active() and state() read the player from the calling thread.
 * onDestroy stops the player before the activity goes away.
 */
package com.renleno.player;

/**
 * Full-screen WebView page with NativePlayer behind it; the page drives the player through
 * RenlenoNative.
 */
public class MainActivity extends android.app.Activity {
  private NativePlayer player;

  @Override
  protected void onCreate(android.os.Bundle saved) {
    super.onCreate(saved);
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    android.webkit.WebView web = new android.webkit.WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // The tests show that the player turns the WebView transparent while it plays and sets this
    // colour back after stop, so it needs the colour.
    int webBg = android.graphics.Color.BLACK;
    web.setBackgroundColor(webBg);
    root.addView(web, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
    // The player exists before the interface is registered and the page is loaded, so no bridge
    // call can see a null player.
    player = new NativePlayer(this, root, web, webBg);
    // The page reaches these methods under this name.
    web.addJavascriptInterface(new Bridge(), "RenlenoNative");
    web.loadUrl("file:///android_asset/index.html");
    setContentView(root);
  }

  @Override
  protected void onDestroy() {
    player.stop();
    super.onDestroy();
  }

  // Page calls arrive on a background thread; NativePlayer runs on the UI thread.
  final class Bridge {
    @android.webkit.JavascriptInterface
    public void open(String url, String ua, double startSec, boolean live) {
      runOnUiThread(() -> player.open(url, ua, startSec, live));
    }

    @android.webkit.JavascriptInterface
    public void play() { runOnUiThread(player::play); }

    @android.webkit.JavascriptInterface
    public void pause() { runOnUiThread(player::pause); }

    @android.webkit.JavascriptInterface
    public void seek(double sec) { runOnUiThread(() -> player.seek(sec)); }

    @android.webkit.JavascriptInterface
    public void rate(float r) { runOnUiThread(() -> player.rate(r)); }

    @android.webkit.JavascriptInterface
    public void aspect(String a) { runOnUiThread(() -> player.aspect(a)); }

    @android.webkit.JavascriptInterface
    public void stop() { runOnUiThread(player::stop); }

    @android.webkit.JavascriptInterface
    public void pick(String type, int group, int track) {
      runOnUiThread(() -> player.pick(type, group, track));
    }

    // ExoPlayer answers only on the main thread, so tracks() waits for it there.
    @android.webkit.JavascriptInterface
    public String tracks() {
      // Each call gets a new task that is run once on the UI thread, and get() blocks this bridge
      // thread until it finishes.
      java.util.concurrent.FutureTask<String> t =
          new java.util.concurrent.FutureTask<>(player::tracks);
      runOnUiThread(t);
      try {
        return t.get();
      } catch (Exception e) {
        // Any failure, including an interrupted wait, gives the page an empty JSON array instead
        // of an exception.
        return "[]";
      }
    }

    @android.webkit.JavascriptInterface
    public boolean active() { return player.active(); }

    /**
     * This reads the field on the bridge thread without a UI-thread hop, and returns whatever
     * string the player last stored, which is "{}" after stop.
     */
    @android.webkit.JavascriptInterface
    public String state() { return player.state; }
  }
}
