package com.example.firem3u;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int firem3u_brand_blue = 0x7f03000b;
    public static int firem3u_brand_purple = 0x7f03000c;
    public static int firem3u_launcher_background = 0x7f03000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_banner = 0x7f050001;
    public static int app_icon = 0x7f050002;
    public static int firem3u_brand_mark = 0x7f050054;
    public static int firem3u_launcher_foreground = 0x7f050055;
    public static int firem3u_tv_banner = 0x7f050056;
    public static int firem3u_tv_tile = 0x7f050057;
    public static int flag_brazil = 0x7f050058;
    public static int launch_backdrop = 0x7f05005f;
    public static int settings_app = 0x7f0500b9;
    public static int settings_connections = 0x7f0500ba;
    public static int settings_recent = 0x7f0500bb;
    public static int settings_weather = 0x7f0500bc;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int firem3u_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0f0000;
    public static int update_file_paths = 0x7f0f0001;
  }
}
