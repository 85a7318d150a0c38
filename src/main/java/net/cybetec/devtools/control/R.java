package net.cybetec.devtools.control;

public final class R {
  private R() {}
}
