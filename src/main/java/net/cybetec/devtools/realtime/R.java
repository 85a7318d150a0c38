package net.cybetec.devtools.realtime;

public final class R {
  private R() {}
}
