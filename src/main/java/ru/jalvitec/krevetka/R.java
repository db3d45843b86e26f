package ru.jalvitec.krevetka;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_bg = 0x7f050082;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f0700f3;
    public static int krevetka_angry = 0x7f0700f4;
    public static int krevetka_crown = 0x7f0700f5;
    public static int krevetka_fly = 0x7f0700f6;
    public static int krevetka_gold = 0x7f0700f7;
    public static int krevetka_legendary = 0x7f0700f8;
    public static int krevetka_pull = 0x7f0700f9;
    public static int krevetka_shock = 0x7f0700fa;
    public static int krevetka_sleep = 0x7f0700fb;
    public static int krevetka_soft = 0x7f0700fc;
    public static int krevetka_wink = 0x7f0700fd;
    public static int shrimp_hero = 0x7f07015e;
  }

  public static final class layout {
    private layout() {}

    public static int player_view = 0x7f0c02a4;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
    public static int widget_description = 0x7f100106;
  }

  public static final class style {
    private style() {}

    public static int Theme_Krevetka = 0x7f110178;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130001;
    public static int krevetka_widget_info = 0x7f130002;
  }
}
