package net.cybetec.devtools.capture;

public final class R {
  private R() {}
}
