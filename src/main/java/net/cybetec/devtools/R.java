package net.cybetec.devtools;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name;
    static { app_name = 2131427331; }
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config;
    static { network_security_config = 2131623936; }
  }
}
