package net.cybetec.devtools.pairing;

public final class R {
  private R() {}
}
