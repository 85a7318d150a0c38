package net.cybetec.devtools.control.script

/**
 * The JS preamble that `installGlobals` evaluates once per runtime. The host API
 * objects `cybetec` and `Response` are `Object.freeze`d.
 *
 *  - `cybetec.block(status, body?, contentType?)`  → block verdict object
 *  - `cybetec.mock(status, headers?, body?, contentType?)` → mock verdict object
 *  - `cybetec.drop()` → drop verdict
 *  - `cybetec.respond(status, body?, headers?)` → mock verdict
 *  - `cybetec.log(...)`, `cybetec.uuid()`
 *  - `Response.json(obj, init?)` → mock verdict with `content-type: application/json`
 *  - `__bmRunHook(fn, phase, inputJson, seed)` — resets the log, seed and global
 *    `ctx`, calls the hook with the phase-appropriate `req`/`res` view, and returns
 *    a JSON string `{ "verdict": …, "log": […] }`. A throw or a Promise return
 *    becomes a verdict of kind `__error` with a message.
 *
 * Body bytes are exchanged as base64 using the pure-JS helpers in the preamble; a string body a
 * script returns is encoded as UTF-8.
 */
object ScriptHarness {
    const val GLOBALS_SOURCE: String = """
    (function(g){
    "use strict";
    var __LOG_MAX_LINES = 16, __LOG_MAX_BYTES = 2048;
    // Fresh-per-call log ring; __bmRunHook resets these before each invocation.
    g.__bmLog = [];
    g.__bmLogBytes = 0;
    function __pushLog(args) {
      if (g.__bmLog.length >= __LOG_MAX_LINES || g.__bmLogBytes >= __LOG_MAX_BYTES) return;
      var s = args.map(function(a){ try { return typeof a === "string" ? a : JSON.stringify(a); } catch (e) { return String(a); } }).join(" ");
      if (s.length > 512) s = s.slice(0, 512) + "…";
      g.__bmLogBytes += s.length; g.__bmLog.push(s);
    }
    function __b64encode(bytes) {
      var t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      var out = "", i = 0;
      for (; i + 2 < bytes.length; i += 3) {
        var n = (bytes[i] << 16) | (bytes[i+1] << 8) | bytes[i+2];
        out += t[(n>>18)&63] + t[(n>>12)&63] + t[(n>>6)&63] + t[n&63];
      }
      var rem = bytes.length - i;
      if (rem === 1) { var n1 = bytes[i] << 16; out += t[(n1>>18)&63] + t[(n1>>12)&63] + "=="; }
      else if (rem === 2) { var n2 = (bytes[i]<<16)|(bytes[i+1]<<8); out += t[(n2>>18)&63] + t[(n2>>12)&63] + t[(n2>>6)&63] + "="; }
      return out;
    }
    function atob(s){ var t="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; var o="",i=0; s=s.replace(/=+${'$'}/,""); for(var bc=0,bs=0,bn=0;(bn=s.charAt(i++));){bn=t.indexOf(bn);if(bn<0)continue;bs=bc%4?bs*64+bn:bn;if(bc++%4){o+=String.fromCharCode(255&bs>>(-2*bc&6));}}return o; }
    function __strToBytes(s){ var a=new Uint8Array(s.length); for(var i=0;i<s.length;i++){a[i]=s.charCodeAt(i)&255;} return a; }
    // Frozen host-API global. `uuid` reads a per-call seed set by __bmRunHook.
    g.cybetec = Object.freeze({
      block: function(status, body, contentType) { return { __bm: "block", status: (status|0) || 403, body: body == null ? null : String(body), contentType: contentType || null }; },
      mock: function(status, headers, body, contentType) { return { __bm: "mock", status: (status|0) || 200, headers: headers || {}, body: body == null ? null : String(body), contentType: contentType || null }; },
      drop: function() { return { __bm: "drop" }; },
      respond: function(status, body, headers) { return { __bm: "mock", status: (status|0) || 200, headers: headers || {}, body: body == null ? null : String(body), contentType: null }; },
      log: function() { __pushLog(Array.prototype.slice.call(arguments)); },
      uuid: function() { return g.__bmSeed; },
    });
    g.Response = Object.freeze({
      json: function(obj, init) { init = init || {}; return { __bm: "mock", status: ((init.status|0)) || 200, headers: Object.assign({ "content-type": "application/json" }, init.headers || {}), body: JSON.stringify(obj), contentType: "application/json" }; },
    });
    function __mkBody(raw, b64) {
      return {
        text: function() { return raw == null ? "" : raw; },
        json: function() { return raw == null ? null : JSON.parse(raw); },
        bytes: function() { return b64 == null ? new Uint8Array(0) : __strToBytes(atob(b64)); },
      };
    }
    function __bodyToB64(b) {
      if (b == null) return null;
      return __b64encode(__strToBytes(unescape(encodeURIComponent(String(b)))));
    }
    function __interpret(r, phase) {
      if (r == null) return { kind: "pass" };
      if (typeof r !== "object") return { kind: "pass" };
      if (r.__bm === "block") return { kind: "block", status: r.status, body: r.body, contentType: r.contentType };
      if (r.__bm === "mock") return { kind: "mock", status: r.status, headers: r.headers || {}, body: r.body, contentType: r.contentType };
      if (r.__bm === "drop") return { kind: "drop" };
      if (phase === "request") {
        var out = { kind: "mutateRequest" };
        if (typeof r.method === "string") out.method = r.method;
        if (typeof r.url === "string") out.url = r.url;
        if (r.headers && typeof r.headers === "object") out.headers = r.headers;
        if (typeof r.body === "string") { out.bodyBase64 = __bodyToB64(r.body); }
        else if (r.body === null) { out.body = null; }
        return out;
      } else {
        var out2 = { kind: "mutateResponse" };
        if (typeof r.status === "number") out2.status = r.status | 0;
        if (r.headers && typeof r.headers === "object") out2.headers = r.headers;
        if (typeof r.body === "string") { out2.bodyBase64 = __bodyToB64(r.body); }
        else if (r.body === null) { out2.body = null; }
        return out2;
      }
    }
    // Per-call runner: reset ctx + log, build the req/res view, call the cached
    // hook, return a JSON STRING `{verdict, log}`. Any throw → __error (fail-open).
    g.__bmRunHook = function(hook, phase, inputJSON, seed) {
      g.__bmLog = [];
      g.__bmLogBytes = 0;
      g.__bmSeed = seed;
      // Fresh ctx as a GLOBAL the (separately-compiled) hook resolves at call time.
      g.ctx = { state: {}, log: g.cybetec.log };
      var verdict = { kind: "pass" };
      try {
        var input = JSON.parse(inputJSON);
        var inHeaders = input.headers || {};
        if (phase === "request") {
          if (typeof hook === "function") {
            var req = { method: input.method, url: input.url, host: input.host, path: input.path, headers: inHeaders, body: __mkBody(input.body, input.bodyBase64), bodyTooLarge: !!input.bodyTooLarge, deviceId: input.deviceId };
            var r = hook(req);
            if (r && typeof r.then === "function") { verdict = { kind: "__error", message: "async/Promise return not supported in v1" }; }
            else { verdict = __interpret(r, phase); }
          }
        } else {
          if (typeof hook === "function") {
            var res = { status: input.status, headers: inHeaders, body: __mkBody(input.body, input.bodyBase64), bodyTooLarge: !!input.bodyTooLarge, request: input.request || {} };
            var rq = input.request || {};
            var r2 = hook(res, rq);
            if (r2 && typeof r2.then === "function") { verdict = { kind: "__error", message: "async/Promise return not supported in v1" }; }
            else { verdict = __interpret(r2, phase); }
          }
        }
      } catch (e) {
        verdict = { kind: "__error", message: String(e && e.message || e) };
      }
      return JSON.stringify({ verdict: verdict, log: g.__bmLog });
    };
    })(this);
    """
}
