package cn.telroren.gateway;

/**
 * Android resource IDs.
 */
public final class R {
  private R() {}
  public static final class string { private string() {}; public static int app_name = 2131492892; }
  public static final class drawable { private drawable() {}; public static int ic_gateway = 2131165279; public static int button_primary = 2131165271; public static int button_secondary = 2131165272; public static int panel_background = 2131165293; }
  public static final class color { private color() {}; public static int paper = 2131034184; public static int ground = 2131034165; public static int ink = 2131034168; public static int muted = 2131034181; public static int brand_blue = 2131034145; public static int brand_red = 2131034146; public static int success = 2131034199; }
  public static final class id { private id() {}; public static int autoStartButton = 2131230783; public static int batteryButton = 2131230785; public static int deviceName = 2131230802; public static int grantSmsButton = 2131230813; public static int loginButton = 2131230828; public static int loginPassword = 2131230829; public static int loginUsername = 2131230830; public static int logoutButton = 2131230831; public static int openStudioButton = 2131230843; public static int pairButton = 2131230844; public static int pairingCode = 2131230845; public static int pairingStatus = 2131230846; public static int resetButton = 2131230855; public static int serverUrl = 2131230873; public static int serviceStatus = 2131230874; public static int startServiceButton = 2131230885; public static int stopServiceButton = 2131230886; public static int webView = 2131230922; public static int progressBar = 2131230850; public static int backButton = 2131230784; public static int connectionLabel = 2131230795; public static int editionLabel = 2131230807; public static int accountStatus = 2131230759; public static int permissionStatus = 2131230849; public static int pairingTitle = 2131230847; }
  public static final class layout { private layout() {}; public static int activity_main = 2131427356; public static int activity_studio = 2131427357; }
  public static final class style { private style() {}; public static int Theme_BabyCardGateway = 2131558666; }
}
