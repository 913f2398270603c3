package live.varyag.maps;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165349;
    public static int ic_launcher_foreground = 2131165350;
    private drawable() {}
  }

  public static final class id {
    public static int webview = 2131231173;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    private mipmap() {}
  }

  public static final class raw {
    public static int alert_voice = 2131689472;
    public static int task_voice = 2131689473;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755036;
    private string() {}
  }

  public static final class style {
    public static int Theme_VaryagMaps = 2131821172;
    private style() {}
  }
}
