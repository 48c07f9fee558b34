package se.prirodex.whereami;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
