package cn.telroren.gateway.data;

public final class R {
  private R() {}
}
