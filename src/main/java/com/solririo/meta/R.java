package com.solririo.meta;

public final class R {
  private R() {}
}
