package com.renleno.player;

/**
 * The start command (README): starts MainActivity as the launcher would, opens -Durl (and
 * -Dlive=true) on the page bridge as the page does, and prints each event the app sends to the page
 * until ended or error, at most a minute. Not matched by the test run.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PageShadow.class)
public class Launch {
  @org.junit.Test
  public void start() throws Exception {
    MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    PageShadow.echo = true;
    MainActivity.Bridge bridge = PageShadow.bridge(a);
    String url = System.getProperty("url");
    PageShadow.page(() -> bridge.open(url, "", 0, Boolean.getBoolean("live")));
    PageShadow.until(60000, "ended", "error");
    PageShadow.page(bridge::stop);
  }
}
