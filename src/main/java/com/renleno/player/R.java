package com.renleno.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 0x7f040000;
    public static int banner_christmas = 0x7f040001;
    public static int banner_eid_adha = 0x7f040002;
    public static int banner_eid_fitr = 0x7f040003;
    public static int banner_ramadan = 0x7f040004;
    public static int banner_spring = 0x7f040005;
    public static int splash_bg = 0x7f040012;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_christmas = 0x7f080001;
    public static int ic_launcher_eid_adha = 0x7f080002;
    public static int ic_launcher_eid_fitr = 0x7f080003;
    public static int ic_launcher_ramadan = 0x7f080004;
    public static int ic_launcher_spring = 0x7f080005;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090000;
    private string() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0c0000;
    private xml() {}
  }

  public static final class style {
    public static int RenlenoTheme = 0x7f0a0000;
    private style() {}
  }

}
