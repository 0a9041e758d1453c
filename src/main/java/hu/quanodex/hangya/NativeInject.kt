/*
 * Holds a JavaScript snippet, kept as a Kotlin constant, for a WebView page that exposes a
 * HangyaNative bridge object. A boot flag makes it run only once per page, and it exits early if
 * the bridge is missing. It installs callbacks the native side calls to push GPS fixes and
 * Bluetooth snapshots, which are routed to Hangya.geo or the Hangya.bus event bus. It then swaps
 * navigator.vibrate and, once present, the Hangya.geo location methods for bridge calls.
 */
package hu.quanodex.hangya

/**
 * A WebView-ba injektált JS, amely a `window.HangyaNative` hídon át natív rezgést
 * és natív GPS-t ad a `Hangya.geo` felületnek. Híd nélkül nem csinál semmit.
 */
object NativeInject {

    /**
     * Hangya.geo may appear after this script runs, so patchGeo is retried every 250 ms and stops
     * after success or the 41st tick (about 10 s). The vibrate hook takes a number as is, or else
     * the first array item, falling back to 40 ms. once() resolves on the next pushed fix, or
     * polls getGpsJson after 600 ms if no fix has arrived by then.
     */
    const val JS = """
(function () {
  if (window.__hangyaNativeBoot) return;
  window.__hangyaNativeBoot = true;
  var N = window.HangyaNative;
  if (!N) return;
  var Hangya = (window.Hangya = window.Hangya || {});
  Hangya.isNativeApp = true;

  Hangya.onNativeGeo = function (fix) {
    try {
      if (Hangya.geo && typeof Hangya.geo._fromNative === 'function') {
        Hangya.geo._fromNative(fix);
        return;
      }
    } catch (e) {}
    if (Hangya.bus) Hangya.bus.emit('geo:update', fix);
  };
  Hangya.onNativeBluetooth = function (snap) {
    if (Hangya.bus) Hangya.bus.emit('bt:update', snap);
  };

  function patchGeo() {
    if (!Hangya.geo || Hangya.geo.__nativePatched) return false;
    Hangya.geo.__nativePatched = true;
    Hangya.geo._fromNative = function (fix) {
      if (Hangya.bus) Hangya.bus.emit('geo:update', fix);
      Hangya.geo._lastNative = fix;
      if (typeof Hangya.geo._onceWait === 'function') {
        var w = Hangya.geo._onceWait;
        Hangya.geo._onceWait = null;
        w(fix);
      }
    };
    Hangya.geo.isSecure = function () { return true; };
    Hangya.geo.isSupported = function () { return true; };
    Hangya.geo.getLast = function () {
      return Hangya.geo._lastNative || null;
    };
    Hangya.geo.once = function () {
      return new Promise(function (resolve) {
        Hangya.geo._onceWait = resolve;
        try { N.requestGps(); } catch (e) { resolve(null); }
        setTimeout(function () {
          try {
            var raw = N.getGpsJson();
            if (raw && Hangya.geo._onceWait) Hangya.geo._fromNative(JSON.parse(raw));
          } catch (e2) {}
        }, 600);
      });
    };
    Hangya.geo.watch = function () {
      try { N.startGpsWatch(); } catch (e) {}
      return function () { try { N.stopGpsWatch(); } catch (e2) {} };
    };
    Hangya.geo.stop = function () { try { N.stopGpsWatch(); } catch (e) {} };
    return true;
  }

  function patchVibrate() {
    var orig = navigator.vibrate && navigator.vibrate.bind(navigator);
    navigator.vibrate = function (pattern) {
      var ms = 40;
      if (typeof pattern === 'number') ms = pattern;
      else if (pattern && pattern.length) ms = pattern[0] || 40;
      try { N.vibrate(ms); } catch (e) {}
      if (orig) {
        try { orig(pattern); } catch (e2) {}
      }
      return true;
    };
  }

  patchVibrate();
  if (!patchGeo()) {
    var n = 0;
    var t = setInterval(function () {
      n += 1;
      if (patchGeo() || n > 40) clearInterval(t);
    }, 250);
  }
})();
"""
}
