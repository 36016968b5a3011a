/*
 * Drives the app end to end under Robolectric: each test starts MainActivity, serves media from a
 * fresh local MediaServer, and makes the page's calls on the bridge through page(), which runs
 * them on a background thread while it keeps the main looper idle. Results are read from the
 * events that PageShadow records. until() skips forward to the next event of a given type and
 * returns its state JSON, and it advances Robolectric's clock in 200 ms steps, so playback time
 * passes faster than real time. Every test depends on the setup in start() to reset state that
 * would otherwise leak between tests.
 */
package com.renleno.player;

import static com.renleno.player.PageShadow.page;
import static com.renleno.player.PageShadow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * One test for each thing the app does: MainActivity started by Robolectric, the page's calls
 * made on the RenlenoNative bridge from a background thread, events read as the page receives
 * them.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PageShadow.class)
public class MainActivityTest {
  private org.robolectric.android.controller.ActivityController<MainActivity> ctl;
  private MainActivity act;
  private MainActivity.Bridge bridge;
  private MediaServer media;

  @org.junit.Before
  public void start() throws Exception {
    // Media3 caches decoder lookups for the process, and clearing the cache makes the codecs
    // registered by the aspect test, or their absence, visible to each test.
    androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
    // This resets the recorded events and the read cursor, so until() sees only this test's
    // events.
    PageShadow.clear();
    media = new MediaServer();
    ctl = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
    act = ctl.get();
    bridge = PageShadow.bridge(act);
  }

  @org.junit.After
  public void end() {
    media.close();
  }

  private java.util.List<String> types() throws Exception {
    java.util.List<String> t = new java.util.ArrayList<>();
    for (org.json.JSONArray e : PageShadow.evs) t.add(e.getString(0));
    return t;
  }

  /**
   * The result is mono 8-bit PCM at 8000 Hz, so each second is 8000 one-byte samples after a
   * 44-byte header. For example, wav(3) gives n = 24000 and a 24044-byte array. The samples are
   * left as the zeros that allocate() writes.
   */
  private static byte[] wav(int sec) {
    int n = 8000 * sec;
    java.nio.ByteBuffer b =
        java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    // The header fields in order are: RIFF size 36+n, fmt chunk size 16, format 1 (PCM), 1
    // channel, 8000 Hz, 8000 bytes/s, block align 1, 8 bits, then a data chunk of n bytes.
    b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
        .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
    return b.array();
  }

  @org.junit.Test
  public void startShowsThePageWithItsBridge() throws Exception {
    assertEquals(R.style.RenlenoTheme, act.getThemeResId());
    assertEquals(act.getString(R.string.app_name), act.getTitle().toString());
    assertEquals(R.mipmap.ic_launcher, act.getApplicationInfo().icon);
    assertEquals(R.drawable.banner, act.getApplicationInfo().banner);
    android.webkit.WebView web = PageShadow.webView(act);
    assertTrue(web.getParent() instanceof android.widget.FrameLayout);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html",
                 org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
    try (java.io.InputStream in = act.getAssets().open("index.html")) {
      // PageShadow parses the app's RenlenoExo.ev(...) calls, so the page must define that object.
      assertTrue(new String(in.readAllBytes()).contains("window.RenlenoExo"));
    }
    assertNotNull(bridge);
  }

  @org.junit.Test
  public void openPlaysTsHlsAndPlainFiles() throws Exception {
    page(() -> bridge.open(media.url("/seg0.ts"), "", 0, false));
    assertTrue(until(20000, "ended").getDouble("dur") > 0);
    java.util.List<String> t = types();
    java.util.List<String> want = java.util.Arrays.asList(
        "loadstart", "loadedmetadata", "durationchange", "canplay", "playing", "ended");
    // retainAll drops the other event types, and the LinkedHashSet then keeps only the first
    // occurrence of each type in order. Repeats such as a second durationchange therefore don't
    // break the comparison.
    t.retainAll(want);
    assertEquals(want, new java.util.ArrayList<>(new java.util.LinkedHashSet<>(t)));
    // When the page passes an empty user agent, the request carries this default agent.
    assertTrue(media.seen.contains("/seg0.ts VLC/3.0.20 LibVLC/3.0.20"));
    // The surface sits behind the WebView, which lets it show through.
    android.view.ViewGroup root = PageShadow.root(act);
    assertTrue(root.getChildAt(0) instanceof android.view.SurfaceView);
    assertEquals(root.getChildAt(1), PageShadow.webView(act));
    assertEquals(android.graphics.Color.TRANSPARENT,
                 org.robolectric.Shadows.shadowOf(PageShadow.webView(act)).getBackgroundColor());

    page(() -> bridge.open(media.url("/index.m3u8"), "TestAgent/1", 0, false));
    assertNotNull(until(20000, "ended"));
    // seg1.ts is reached only through the playlist, so the given agent is used for segment
    // requests too.
    assertTrue(media.seen.contains("/seg1.ts TestAgent/1"));

    media.files.put("/a.wav", wav(3));
    page(() -> bridge.open(media.url("/a.wav"), "", 1.5, false));
    // The start offset is already reported at loadstart, and the 3-second file ends at pos 3.
    assertEquals(1.5, until(2000, "loadstart").getDouble("pos"), 0.01);
    assertEquals(3, until(20000, "ended").getDouble("pos"), 0.01);
  }

  @org.junit.Test
  public void controlsPauseSeekRateAndReplay() throws Exception {
    page(() -> bridge.open(media.url("/index.m3u8"), "", 0, false));
    until(20000, "playing");
    // At rate 2 the 2 s stream ends in about 1 s of the clock.
    page(() -> bridge.rate(2));
    // uptimeMillis follows Robolectric's clock, which until() moves forward, so this measures
    // simulated time, and the 1500 ms bound leaves slack over the expected 1 s.
    long t0 = android.os.SystemClock.uptimeMillis();
    until(20000, "ended");
    assertTrue(android.os.SystemClock.uptimeMillis() - t0 < 1500);

    // The seek comes after ended, and the test expects a seeking event with seeking true, then
    // seeked at the new position.
    page(() -> bridge.seek(1.0));
    assertTrue(until(2000, "seeking").getBoolean("seeking"));
    assertEquals(1.0, until(2000, "seeked").getDouble("pos"), 0.01);
    page(bridge::pause);
    assertTrue(until(2000, "pause").getBoolean("paused"));

    page(bridge::play);
    until(20000, "ended");
    // play after ended restarts from 0 and clears ended before playing is sent again.
    page(bridge::play);
    org.json.JSONObject st = until(2000, "play");
    assertEquals(0, st.getDouble("pos"), 0.01);
    assertFalse(st.getBoolean("ended"));
    assertNotNull(until(2000, "playing"));
  }

  @org.junit.Test
  public void tracksListsAndPicksTheTextTrack() throws Exception {
    page(() -> bridge.open(media.url("/index.m3u8"), "", 0, false));
    until(20000, "playing");
    // tracks() returns a JSON array whose first entry here is the stream's text track, which
    // starts off.
    org.json.JSONObject text = new org.json.JSONArray(page(bridge::tracks)).getJSONObject(0);
    assertEquals("text", text.getString("type"));
    assertFalse(text.getBoolean("on"));

    int group = text.getInt("group"), track = text.getInt("track");
    // Picked, turned off, then picked again: the pick turns the type back on.
    for (int g : new int[] {group, -1, group}) {
      page(() -> bridge.pick("text", g, track));
      until(2000, "tracks");
      // on must be true exactly when a real group was picked, and false after a pick with group
      // -1.
      assertEquals(g >= 0,
                   new org.json.JSONArray(page(bridge::tracks)).getJSONObject(0).getBoolean("on"));
    }
  }

  @org.junit.Test
  public void errorsAndLiveRecovery() throws Exception {
    page(() -> bridge.open(media.url("/missing.ts"), "", 0, false));
    org.json.JSONObject st = until(60000, "error");
    // MediaServer answers a missing path with 404, which Media3 reports as code 2004 with this
    // error-code name.
    assertEquals(2004, st.getInt("errCode"));
    assertTrue(st.getString("err").startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"));

    // A live stream that ends after playing is rebuilt, at most 8 times, then ends.
    page(() -> bridge.open(media.url("/seg0.ts"), "", 0, true));
    PageShadow.clear();
    assertNotNull(until(60000, "ended"));
    // Nine playing events means the first play plus the 8 rebuilds before the final ended.
    assertEquals(9, java.util.Collections.frequency(types(), "playing"));
    assertTrue(media.count("/seg0.ts") >= 9);

    // A live stream that fails after playing is retried silently, then reports the error.
    media.files.put("/live.ts", media.file("/seg0.ts"));
    page(() -> bridge.open(media.url("/live.ts"), "", 0, true));
    until(20000, "playing");
    // From here every request for the stream gets a 404 while the player keeps retrying.
    media.files.remove("/live.ts");
    PageShadow.clear();
    assertEquals(2004, until(120000, "error").getInt("errCode"));
    assertFalse(types().contains("ended"));
    assertTrue(media.count("/live.ts") > 8);

    // A live item that fails before it plays is reported at once, though an earlier item played.
    long tries = media.count("/missing.ts");
    PageShadow.clear();
    page(() -> bridge.open(media.url("/missing.ts"), "", 0, true));
    assertEquals(2004, until(60000, "error").getInt("errCode"));
    assertEquals(2 * tries, media.count("/missing.ts"));
  }

  // The device's part: a SurfaceView whose holder has a Surface, as a screen gives it.
  @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
  public static class ScreenSurface extends org.robolectric.shadows.ShadowSurfaceView {
    /**
     * The player gets a real Surface, backed by a SurfaceTexture, to render into, with an empty
     * frame rectangle.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
      final android.view.Surface s =
          new android.view.Surface(new android.graphics.SurfaceTexture(0));

      @Override
      public android.view.Surface getSurface() { return s; }

      @Override
      public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(); }
    };

    @org.robolectric.annotation.Implementation
    @Override
    protected android.view.SurfaceHolder getHolder() { return holder; }
  }

  @org.junit.Test
  @org.robolectric.annotation.Config(shadows = ScreenSurface.class, qualifiers = "w1280dp-h1024dp")
  public void aspectSizesTheSurfaceAndHardwareDecodes() throws Exception {
    // A software-only and a hardware H.264 decoder that pass frames through.
    android.media.MediaCodecInfo.CodecProfileLevel baseline =
        new android.media.MediaCodecInfo.CodecProfileLevel();
    baseline.profile = 1; // the clips' profile, up to level 6.2
    baseline.level = 0x10000;
    // Both decoders handle the clip, and the test expects the hardware one to be chosen.
    for (String name : new String[] {"sw.avc", "hw.avc"}) {
      org.robolectric.shadows.ShadowMediaCodecList.addCodec(
          org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName(name)
              .setIsSoftwareOnly(name.startsWith("sw"))
              .setIsHardwareAccelerated(name.startsWith("hw"))
              .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                  .newBuilder().setColorFormats(new int[] {0x7f420888})
                  .setMediaFormat(
                      android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                  .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {baseline})
                  .build())
              .build());
      // Each decoder copies its input buffer straight to its output, with 65536-byte buffers.
      org.robolectric.shadows.ShadowMediaCodec.addDecoder(name,
          new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
              65536, 65536, (in, out) -> out.put(in)));
    }
    page(() -> bridge.open(media.url("/index.m3u8"), "", 0, false));
    // The resize event reports the clip's 64x36 size and the name of the decoder in use.
    org.json.JSONObject st = until(20000, "resize");
    assertEquals(64, st.getInt("w"));
    assertEquals(36, st.getInt("h"));
    assertEquals("hw.avc", st.getString("dec"));

    // NativePlayer's layout() example: 16:9 on a 1280x1024 root; fit, the default, is laid out
    // on resize.
    android.view.View surface = PageShadow.root(act).getChildAt(0);
    // fit scales 16:9 to the full 1280 width, giving a height of 1280*9/16 = 720. zoom fills the
    // 1024 height, giving 1024*16/9 ≈ 1820 wide. fill uses -1 (MATCH_PARENT) in both directions.
    for (String want : new String[] {"fit 1280x720", "zoom 1820x1024", "fill -1x-1"}) {
      // fit is the default and is applied on resize, so only the other modes are sent.
      if (!want.startsWith("fit")) page(() -> bridge.aspect(want.split(" ")[0]));
      android.widget.FrameLayout.LayoutParams lp =
          (android.widget.FrameLayout.LayoutParams) surface.getLayoutParams();
      assertEquals(want, want.split(" ")[0] + " " + lp.width + "x" + lp.height);
      assertEquals(android.view.Gravity.CENTER, lp.gravity);
    }
  }

  @org.junit.Test
  public void stateThenStop() throws Exception {
    page(() -> bridge.open(media.url("/index.m3u8"), "", 0, false));
    until(20000, "playing");
    assertTrue(page(bridge::active));
    org.json.JSONObject st = new org.json.JSONObject(page(bridge::state));
    // The test expects every one of these keys in the state object while playing.
    for (String k : new String[] {"pos", "dur", "buf", "paused", "st", "playing", "seeking",
                                  "ended", "w", "h", "frames", "drop", "dec", "rebuf", "err",
                                  "errCode", "codec"}) {
      assertTrue(k, st.has(k));
    }

    page(bridge::stop);
    android.view.ViewGroup root = PageShadow.root(act);
    // After stop only the WebView is left in the frame, its background is black again, and state
    // is empty.
    assertEquals(1, root.getChildCount());
    assertEquals(android.graphics.Color.BLACK,
                 org.robolectric.Shadows.shadowOf(PageShadow.webView(act)).getBackgroundColor());
    assertEquals("{}", page(bridge::state));
    assertFalse(page(bridge::active));

    page(() -> bridge.open(media.url("/index.m3u8"), "", 0, false));
    until(20000, "playing");
    // Destroying the activity stops the player through onDestroy, which removes the surface just
    // as stop does.
    ctl.pause().stop().destroy();
    assertEquals(1, root.getChildCount());
    assertFalse(page(bridge::active));
  }
}
