package net.cybetec.devtools.i18n;

public final class R {
  private R() {}
}
