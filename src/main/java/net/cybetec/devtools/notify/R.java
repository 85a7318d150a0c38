package net.cybetec.devtools.notify;

public final class R {
  private R() {}
}
