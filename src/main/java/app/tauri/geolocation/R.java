package app.tauri.geolocation;

public final class R {
  private R() {}
}
