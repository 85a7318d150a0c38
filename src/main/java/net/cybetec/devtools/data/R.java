package net.cybetec.devtools.data;

public final class R {
  private R() {}
}
