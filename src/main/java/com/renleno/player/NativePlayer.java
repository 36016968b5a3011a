/*
 * Plays a URL with ExoPlayer on a SurfaceView placed behind the WebView, and reports each playback
 * change to page script as an event name plus a JSON snapshot of the player. open() first calls
 * stop() to tear down any previous session, then resets the per-session fields. It builds a player
 * from custom HTTP, extractor, codec-selector, load-error and buffering settings, and starts a 500
 * ms ticker that refreshes the snapshot. The ticker and the live retry both run on the main-looper
 * handler, and stop() cancels them before releasing the player. stop() also removes the surface,
 * restores the WebView background and resets state to "{}".
 */
package com.renleno.player;

/**
 * مشغل ExoPlayer على SurfaceView خلف WebView، يبلّغ الواجهة بأحداثه
 * وحالته عبر RenlenoExo.ev.
 */

class NativePlayer {
  private final MainActivity act;
  private final android.widget.FrameLayout root;
  private final android.webkit.WebView web;
  private final int webBg;
  /**
   * Runs both the ticker and the retry Runnable; stop() removes both callbacks so neither runs
   * against a released player.
   */
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

  private androidx.media3.exoplayer.ExoPlayer player;
  private android.view.SurfaceView surface;
  /**
   * Kept so that retry can set the same MediaItem again; stop() nulls it, which makes retry and
   * recover() do nothing.
   */
  private androidx.media3.common.MediaItem item;

  // وضع العرض: fit / fill / zoom. الدقة والنسبة تُحدَّثان من onVideoSizeChanged.
  private String aspect = "fit";
  /**
   * Video size in pixels, taken from onVideoSizeChanged; 0 means unknown, and layout() then falls
   * back to filling the root.
   */
  private int vw = 0, vh = 0;
  /**
   * Pixel aspect ratio; a reported value that is not positive is replaced by 1.
   */
  private float par = 1f;
  /**
   * Set by seek() and cleared at the next STATE_READY, which then emits "seeked".
   */
  private boolean seeking = false;
  /**
   * Makes loadedmetadata and durationchange fire only once per open(); also gates rebuffer
   * counting.
   */
  private boolean sentMeta = false;
  // wasPlaying: بدأ التشغيل فعلاً مرة واحدة على الأقل.
  private boolean wasPlaying = false;
  /**
   * Set only when STATE_ENDED is not turned into a live retry; play() restarts from 0 when it is
   * set, and seek() clears it.
   */
  private boolean ended = false;
  // حالة للتقرير: مكوّن فك الفيديو المُختار، عدد مرات انقطاع البث بعد
  // التشغيل، ونص الخطأ.
  private String error = "", decoder = "";
  private int rebuffers = 0;

  // إعادة بناء صامتة بدل نهاية أو خطأ في قناة Live حتى 8 محاولات؛
  // فترات التشغيل المستقرة (>60 ث) تجدّد المحاولات.
  private boolean live = false;
  private int retries = 0;
  /**
   * Wall-clock time of the first "playing" after the last open() or recover(); 0 means playback
   * has not restarted since then.
   */
  private long playingSince = 0;
  private final Runnable retry = new Runnable() {
    @Override
    public void run() {
      // Guards against a retry that fires after stop() or before any item is set.
      if (player == null || item == null) return;
      player.setMediaItem(item); // إعادة بناء تخلص من أي حالة نهاية عالقة
      player.prepare();
      player.setPlayWhenReady(true);
    }
  };
  // رمز PlaybackException الرقمي لآخر خطأ.
  private int errorCode = 0;

  /**
   * Volatile, so a reader on another thread sees the latest JSON string written by snapshot().
   */
  volatile String state = "{}";

  NativePlayer(MainActivity act, android.widget.FrameLayout root, android.webkit.WebView web,
               int webBg) {
    this.act = act;
    this.root = root;
    this.web = web;
    this.webBg = webBg;
  }

  // جدولة إعادة محاولة لقناة Live بتأخير متزايد (حتى 4 ث)؛ false إن لم تُجدول.
  private boolean recover() {
    if (!live || player == null || item == null) return false;
    // A failure after more than 60 s of uninterrupted playing resets the retry budget, so the next
    // delay is again 500 ms.
    if (playingSince > 0 && System.currentTimeMillis() - playingSince > 60000) retries = 0;
    // Delays for retries 1 to 8 are 500, 1000, 1500, 2000, 2500, 3000, 3500 and 4000 ms; a ninth
    // failure returns false and the caller reports "ended" or "error".
    if (retries >= 8) return false;
    retries++;
    // Restarts the stability window, so it is measured from when playing resumes after this retry.
    playingSince = 0;
    // Replaces any pending retry, so back-to-back failures never stack two rebuilds.
    ui.removeCallbacks(retry);
    ui.postDelayed(retry, Math.min(4000L, retries * 500L));
    emit("waiting");
    return true;
  }

  void open(String url, String ua, double startSec, boolean live) {
    stop();
    this.live = live;
    retries = 0;
    playingSince = 0;
    error = "";
    errorCode = 0;
    sentMeta = false;
    wasPlaying = false;
    ended = false;
    decoder = "";
    rebuffers = 0;
    seeking = false;
    vw = 0;
    vh = 0;
    par = 1f;
    // Index 0 puts the surface below the WebView among root's children; it fills root until
    // layout() knows the video size.
    surface = new android.view.SurfaceView(act);
    root.addView(surface, 0, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
    // The WebView becomes transparent so the video underneath shows through; stop() restores
    // webBg.
    web.setBackgroundColor(android.graphics.Color.TRANSPARENT);

    // A missing or empty user agent falls back to a fixed player-style string.
    String uaStr = (ua == null || ua.isEmpty()) ? "VLC/3.0.20 LibVLC/3.0.20" : ua;
    java.util.HashMap<String, String> hdrs = new java.util.HashMap<>();

    androidx.media3.datasource.DefaultHttpDataSource.Factory http =
        new androidx.media3.datasource.DefaultHttpDataSource.Factory()
            .setUserAgent(uaStr)
            .setAllowCrossProtocolRedirects(true)
            // حد زمن للقفل على مضيف ميت لا يرد.
            .setConnectTimeoutMs(12000)
            .setReadTimeoutMs(20000)
            .setDefaultRequestProperties(hdrs);

    // These TS flags let the extractor treat non-IDR frames as keyframes and detect access units
    // itself, for streams that lack IDR frames or access unit delimiters.
    androidx.media3.extractor.DefaultExtractorsFactory exf =
        new androidx.media3.extractor.DefaultExtractorsFactory()
            .setTsExtractorFlags(androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                                 | androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

    // مصدر وسائط مقاوم للقطع: حتى 10 محاولات لكل تحميل.
    androidx.media3.exoplayer.source.DefaultMediaSourceFactory msf =
        new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(http, exf)
            .setLoadErrorHandlingPolicy(
                new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(10));

    // تفضيل فك العتاد للفيديو: تُستبعد المفكّكات البرمجية إن وُجد بديل عتادي.
    androidx.media3.exoplayer.mediacodec.MediaCodecSelector vcs =
        new androidx.media3.exoplayer.mediacodec.MediaCodecSelector() {
          @Override
          public java.util.List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> getDecoderInfos(
              String mime, boolean req, boolean tun)
              throws androidx.media3.exoplayer.mediacodec.MediaCodecUtil.DecoderQueryException {
            java.util.List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> all =
                androidx.media3.exoplayer.mediacodec.MediaCodecSelector.DEFAULT
                    .getDecoderInfos(mime, req, tun);
            // Audio and other non-video MIME types keep the default decoder list untouched.
            if (mime == null || !mime.startsWith("video/")) return all;
            java.util.List<androidx.media3.exoplayer.mediacodec.MediaCodecInfo> hw =
                new java.util.ArrayList<>();
            for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo i : all) {
              if (!i.softwareOnly) hw.add(i);
            }
            // If every video decoder is software-only, the full list is returned so playback can
            // still start.
            return hw.isEmpty() ? all : hw;
          }
        };

    // Decoder fallback lets ExoPlayer try the next decoder in the selector's list when one fails
    // to initialise; extension renderers are disabled.
    androidx.media3.exoplayer.DefaultRenderersFactory rf =
        new androidx.media3.exoplayer.DefaultRenderersFactory(act)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(vcs)
            .setExtensionRendererMode(
                androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

    // Buffers at least 30 s and at most 90 s; playback starts after 5 s (live) or 2.5 s, and
    // resumes after a rebuffer at 12 s (live) or 5 s, with time limits taking priority over byte
    // limits.
    androidx.media3.exoplayer.DefaultLoadControl lc =
        new androidx.media3.exoplayer.DefaultLoadControl.Builder()
            .setBufferDurationsMs(30000, 90000,
                                  live ? 5000 : 2500,
                                  live ? 12000 : 5000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

    player = new androidx.media3.exoplayer.ExoPlayer.Builder(act, rf)
        .setMediaSourceFactory(msf)
        .setLoadControl(lc)
        .build();
    player.addAnalyticsListener(new androidx.media3.exoplayer.analytics.AnalyticsListener() {
      @Override
      public void onVideoDecoderInitialized(EventTime t, String decoderName,
                                            long initMs, long dur) {
        // Stored for the "dec" field of the snapshot.
        decoder = decoderName;
      }
    });
    player.setVideoSurfaceView(surface);
    player.addListener(new androidx.media3.common.Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int st) {
        // Every STATE_BUFFERING emits "waiting", including the initial load before any metadata.
        if (st == androidx.media3.common.Player.STATE_BUFFERING) {
          if (sentMeta) rebuffers++; // مكث بعد أول تشغيل = انقطاع فعلي
          emit("waiting");
        } else if (st == androidx.media3.common.Player.STATE_READY) {
          if (!sentMeta) {
            sentMeta = true;
            emit("loadedmetadata");
            emit("durationchange");
          }
          if (seeking) {
            seeking = false;
            emit("seeked");
          }
          // Emitted on every transition to READY, after any one-time metadata and seek events.
          emit("canplay");
        } else if (st == androidx.media3.common.Player.STATE_ENDED) {
          // For live, the end of the stream becomes a silent rebuild; only a declined recover()
          // marks the session ended.
          if (!recover()) { ended = true; emit("ended"); }
        }
      }

      @Override
      public void onIsPlayingChanged(boolean playing) {
        if (playing) {
          wasPlaying = true;
          // Only the first "playing" since a reset sets the time, so short stalls do not move the
          // start of the 60 s stability window.
          if (playingSince == 0) playingSince = System.currentTimeMillis();
          emit("playing");
        } else if (!player.getPlayWhenReady()) {
          emit("pause"); // إيقاف مؤقت لا دفقة buffering عابرة
        }
      }

      @Override
      public void onVideoSizeChanged(androidx.media3.common.VideoSize vs) {
        vw = vs.width;
        vh = vs.height;
        par = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
        layout();
        emit("resize");
      }

      // أخطاء 1002 و2000-2999 بعد بدء التشغيل تُعالج بإعادة المحاولة
      // في Live؛ ما عداها يُبلَّغ كخطأ.
      @Override
      public void onPlayerError(androidx.media3.common.PlaybackException ex) {
        // Error codes 1002 and 2000-2999 reach recover() only when playback has started
        // (short-circuit). For example, 2001 after playing on a live channel schedules a silent
        // retry; the same code before the first frame, or a 4001, is reported.
        if ((ex.errorCode != androidx.media3.common.PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
             && (ex.errorCode < 2000 || ex.errorCode >= 3000))
            || !wasPlaying || !recover()) {
          errorCode = ex.errorCode;
          // Builds the error name, followed by the cause's class and message when there is a
          // cause.
          error = ex.getErrorCodeName()
                  + (ex.getCause() != null ? ": " + ex.getCause().getClass().getSimpleName()
                                             + " " + ex.getCause().getMessage() : "");
          emit("error");
        }
      }

      @Override
      public void onTracksChanged(androidx.media3.common.Tracks tracks) {
        emit("tracks");
      }
    });

    androidx.media3.common.MediaItem.Builder mb =
        new androidx.media3.common.MediaItem.Builder().setUri(url);
    // Matching is case-insensitive. ".m3u8" anywhere, including the query, selects HLS; ".ts" must
    // end the path or come just before '?', so "a.TS?x=1" selects MPEG-TS. Anything else is left
    // for ExoPlayer to infer.
    String ul = url.toLowerCase();
    if (ul.contains(".m3u8")) {
      mb.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8);
    } else if (ul.matches(".*\\.ts(\\?.*)?$")) {
      mb.setMimeType(androidx.media3.common.MimeTypes.VIDEO_MP2T);
    }
    // Live: نبقى 6 ث خلف الحافة.
    if (live) {
      mb.setLiveConfiguration(
          new androidx.media3.common.MediaItem.LiveConfiguration.Builder()
              .setTargetOffsetMs(6000).build());
    }
    item = mb.build();
    // A positive start is converted to ms, so 12.5 becomes 12500; zero or negative leaves the
    // default position, which is the live offset for live items.
    player.setMediaItem(item, startSec > 0 ? (long) (startSec * 1000)
                                           : androidx.media3.common.C.TIME_UNSET);
    player.setPlayWhenReady(true);
    player.prepare();
    emit("loadstart");
    // Removing the callback before posting keeps a single ticker even if open() is called
    // repeatedly.
    ui.removeCallbacks(ticker);
    ui.post(ticker);
  }

  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      // The ticker ends itself once the player is gone; otherwise it reschedules every 500 ms.
      if (player == null) return;
      snapshot();
      // The snapshot is refreshed on every tick, but "timeupdate" is sent only while actually
      // playing.
      if (player.isPlaying()) emit("timeupdate");
      ui.postDelayed(this, 500);
    }
  };

  void play() {
    if (player != null) {
      if (ended) { // بعد النهاية: ابدأ من الأول
        player.seekTo(0);
        ended = false;
      }
      player.setPlayWhenReady(true);
      emit("play");
    }
  }

  void pause() {
    if (player != null) {
      player.setPlayWhenReady(false);
      emit("pause");
    }
  }

  void seek(double sec) {
    if (player == null) return;
    seeking = true;
    ended = false; // القفز يُلغي حالة النهاية
    // Seconds are truncated to whole milliseconds, so 1.9999 becomes 1999.
    player.seekTo((long) (sec * 1000));
    emit("seeking");
  }

  void rate(float r) {
    if (player != null)
      player.setPlaybackParameters(new androidx.media3.common.PlaybackParameters(r));
  }

  void aspect(String a) {
    // null becomes "fit"; layout() also handles any unknown string as "fit", because only "zoom"
    // and "fill" are special-cased.
    aspect = a != null ? a : "fit";
    layout();
  }

  void stop() {
    ui.removeCallbacks(ticker);
    ui.removeCallbacks(retry);
    item = null;
    if (player != null) {
      // Exceptions from release are ignored so that the surface removal and state reset still run.
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
    if (surface != null) {
      root.removeView(surface);
      surface = null;
    }
    web.setBackgroundColor(webBg);
    state = "{}";
  }

  boolean active() {
    return player != null;
  }

  // مسارات الصوت والترجمة المدعومة بصيغة JSON.
  String tracks() {
    org.json.JSONArray arr = new org.json.JSONArray();
    // With no player this yields "[]".
    if (player == null) return arr.toString();
    try {
      // gi counts every group, video included, so it matches the group index that pick() looks up
      // in getGroups().
      int gi = 0;
      for (androidx.media3.common.Tracks.Group g : player.getCurrentTracks().getGroups()) {
        int type = g.getType();
        if (type == androidx.media3.common.C.TRACK_TYPE_AUDIO
            || type == androidx.media3.common.C.TRACK_TYPE_TEXT) {
          for (int i = 0; i < g.length; i++) {
            // Unsupported tracks are skipped, but i keeps its raw position, which pick() passes to
            // the override.
            if (!g.isTrackSupported(i)) continue;
            androidx.media3.common.Format f = g.getTrackFormat(i);
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("type", type == androidx.media3.common.C.TRACK_TYPE_AUDIO ? "audio" : "text");
            o.put("group", gi);
            o.put("track", i);
            o.put("label", f.label != null ? f.label : "");
            o.put("lang", f.language != null ? f.language : "");
            o.put("on", g.isTrackSelected(i));
            arr.put(o);
          }
        }
        gi++;
      }
    } catch (Exception ignored) {}
    return arr.toString();
  }

  // pick: group سالب يعطّل نوع المسار، وإلا يُفرض المسار المختار.
  void pick(String type, int group, int track) {
    if (player == null) return;
    // Any type other than "audio" is treated as text.
    int ttype = "audio".equals(type) ? androidx.media3.common.C.TRACK_TYPE_AUDIO
                                     : androidx.media3.common.C.TRACK_TYPE_TEXT;
    if (group < 0) {
      player.setTrackSelectionParameters(
          player.getTrackSelectionParameters().buildUpon()
              .setTrackTypeDisabled(ttype, true).build());
      return;
    }
    try {
      androidx.media3.common.Tracks.Group g =
          player.getCurrentTracks().getGroups().get(group);
      player.setTrackSelectionParameters(
          player.getTrackSelectionParameters().buildUpon()
              .setTrackTypeDisabled(ttype, false)
              .setOverrideForType(new androidx.media3.common.TrackSelectionOverride(
                  g.getMediaTrackGroup(), track))
              .build());
    } catch (Exception ignored) {}
  }

  void layout() {
    if (surface == null) return;
    int sw = root.getWidth(), sh = root.getHeight();
    // "fill" and an unknown root or video size both stretch the surface to the whole root,
    // ignoring the aspect ratio.
    if (sw == 0 || sh == 0 || vw == 0 || vh == 0 || "fill".equals(aspect)) {
      surface.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
          android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
          android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
      return;
    }
    // أبعاد العرض الحقيقية بعد PAR.
    float vwd = vw * par, vhd = vh;
    boolean wantFit = !"zoom".equals(aspect);
    // Trace for 1920x1080 in a 1280x1024 root: 1.778 > 1.25, so the video is wider. "fit" gives
    // 1280x720, and "zoom" gives round(1024*1.778)=1820 by 1024, centered and larger than the
    // root.
    boolean fitByWidth = (vwd / vhd) > ((float) sw / sh);
    int w = wantFit == fitByWidth ? sw : Math.round(sh * (vwd / vhd));
    int h = wantFit == fitByWidth ? Math.round(sw / (vwd / vhd)) : sh;
    surface.setLayoutParams(new android.widget.FrameLayout
                                .LayoutParams(w, h, android.view.Gravity.CENTER));
  }

  private void snapshot() {
    if (player == null) {
      state = "{}";
      return;
    }
    try {
      org.json.JSONObject o = new org.json.JSONObject();
      long dur = player.getDuration();
      boolean isLive = player.isCurrentMediaItemLive();
      // Live أو مدة غير معروفة: dur = -1.
      o.put("pos", Math.max(0, player.getCurrentPosition()) / 1000.0);
      // Live streams and an unset duration both report -1.
      o.put("dur", isLive ? -1
                          : (dur == androidx.media3.common.C.TIME_UNSET ? -1 : dur / 1000.0));
      o.put("buf", Math.max(0, player.getBufferedPosition()) / 1000.0);
      o.put("paused", !player.getPlayWhenReady());
      o.put("st", player.getPlaybackState());
      o.put("playing", player.isPlaying());
      o.put("seeking", seeking);
      o.put("ended", ended);
      o.put("w", vw);
      o.put("h", vh);
      // عداد الإطارات المرسومة؛ بلا عدّادات: -1 قبل أول تشغيل و0 بعده.
      androidx.media3.exoplayer.DecoderCounters vc = player.getVideoDecoderCounters();
      o.put("frames", vc == null ? (wasPlaying ? 0 : -1) : vc.renderedOutputBufferCount);
      o.put("drop", vc != null ? vc.droppedBufferCount : 0);
      o.put("dec", decoder);
      o.put("rebuf", rebuffers);
      o.put("err", error);
      o.put("errCode", errorCode);
      androidx.media3.common.Format vf = player.getVideoFormat();
      o.put("codec", vf != null && vf.sampleMimeType != null ? vf.sampleMimeType : "");
      // State is replaced only when the whole object is built; after an exception, the previous
      // snapshot stays.
      state = o.toString();
    } catch (Exception ignored) {
    }
  }

  private void emit(String type) {
    // Refreshing first makes the payload describe the state at the moment of this event.
    snapshot();
    // The type is JSON-quoted and state is a JSON object literal, so both embed as JS arguments;
    // the call is skipped if RenlenoExo is not defined, and script errors are swallowed.
    String js = "try{window.RenlenoExo&&RenlenoExo.ev(" + org.json.JSONObject.quote(type)
                + "," + state + ")}catch(e){}";
    // A null callback means the script's result is not read.
    web.evaluateJavascript(js, null);
  }
}
