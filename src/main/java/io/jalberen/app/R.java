package io.jalberen.app;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131296256;
    private string() {}
  }

  public static final class color {
    public static int paper = 2130837510;
    private color() {}
  }

  public static final class style {
    public static int Theme_Jalberen = 2131361797;
    private style() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968576;
    /** The Pilot notification icon. */
    public static int ic_pilot = 2130968577;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    private mipmap() {}
  }
}
