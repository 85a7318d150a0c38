package net.cybetec.devtools.busybro;

public final class R {
  private R() {}
}
