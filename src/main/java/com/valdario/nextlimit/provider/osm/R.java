package com.valdario.nextlimit.provider.osm;

public final class R {
  private R() {}
}
