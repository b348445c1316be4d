package androidx.fragment.testing;

public final class R {
  private R() {}
}
