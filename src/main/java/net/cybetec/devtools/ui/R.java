package net.cybetec.devtools.ui;

public final class R {
  private R() {}
}
