'use strict';
// Bridge between native (WoodoxMobileUi / receive) and app.js.
(function () {
  var pending = {}, seq = 0, handler = null, queue = [];
  function decode(s) {
    s = String(s).replace(/-/g, '+').replace(/_/g, '/');
    while (s.length % 4) s += '=';
    var bin = atob(s), bytes = new Uint8Array(bin.length);
    for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
    return JSON.parse(new TextDecoder().decode(bytes));
  }
  function fail(code, message) {
    var e = new Error(message || '操作没有完成，请重试。');
    e.code = code || 'bridge_error';
    return e;
  }
  function emit(type, data) {
    if (handler) handler(type, data); else queue.push([type, data]);
  }
  window.WoodoxE2ee = {
    receive: function (b64u) {
      var m;
      try { m = decode(b64u); } catch (e) { return; }
      if (!m || typeof m !== 'object') return;
      if (m.kind === 'response') {
        var p = pending[m.requestId];
        var err = m.error || {};
        if (!p) { if (m.ok === false) emit('error', { code: err.code, message: err.message }); return; }
        delete pending[m.requestId];
        if (m.ok) p.resolve(m.data || {}); else p.reject(fail(err.code, err.message));
      } else if (m.kind === 'event' && typeof m.type === 'string') {
        emit(m.type, m.data || {});
      }
    },
    request: function (type, payload) {
      return new Promise(function (resolve, reject) {
        var id = 'r' + (++seq) + '-' + Math.random().toString(36).slice(2, 10);
        pending[id] = { resolve: resolve, reject: reject };
        try {
          window.WoodoxMobileUi.postMessage(JSON.stringify({ requestId: id, type: type, payload: payload || {} }));
        } catch (e) {
          delete pending[id];
          reject(fail('bridge_error', '手机端桥接不可用。'));
        }
      });
    },
    onEvent: function (fn) {
      handler = fn;
      while (queue.length) { var q = queue.shift(); fn(q[0], q[1]); }
    }
  };
})();
