'use strict';
// Bundled console: plain DOM views over WoodoxE2ee requests and events.
(function () {
  var W = window.WoodoxE2ee, $ = function (id) { return document.getElementById(id); };
  var MAX_TEXT = 16000, MAX_FILES = 4, MAX_BYTES = 12 * 1024 * 1024;
  var STATES = { connecting: '正在连接', handshaking: '正在握手', waiting_approval: '等待电脑确认', connected: '已连接', reconnecting: '正在重连', closed: '已断开', revoked: '已被电脑移除' };
  var STATUS = { running: '运行中', stopped: '已停止' };
  var TURN = { idle: '空闲', working: '工作中', completed: '已完成', failed: '失败' };
  var KEYS = [['Enter', '回车'], ['Backspace', '退格'], ['Tab', 'Tab'], ['CtrlC', 'Ctrl+C'], ['Escape', 'Esc'], ['Up', '↑'], ['Down', '↓'], ['Left', '←'], ['Right', '→']];
  var tasks = [], cur = null, caps = null, msgs = {}, nextBefore = null, size = '', up = null, screenText = '';

  function el(tag, text, cls) {
    var e = document.createElement(tag);
    if (text != null) e.textContent = text;
    if (cls) e.className = cls;
    return e;
  }
  function btn(text, fn) { var b = el('button', text); b.type = 'button'; b.onclick = fn; return b; }
  function showError(code, message) {
    var list = $('errors');
    list.insertBefore(el('li', (code ? code + '：' : '') + (message || '操作没有完成，请重试。')), list.firstChild);
    while (list.children.length > 10) list.removeChild(list.lastChild);
    $('errbox').hidden = false;
  }
  // Resolves to the response data, or false after showing the error.
  function req(type, payload) {
    return W.request(type, payload).catch(function (e) { showError(e.code, e.message); return false; });
  }
  function note(t) { $('note').textContent = t; }
  function fmtBytes(n) { return n >= 1048576 ? (n / 1048576).toFixed(1) + ' MiB' : n >= 1024 ? Math.ceil(n / 1024) + ' KiB' : n + ' B'; }

  function renderTasks() {
    var ul = $('tasks');
    ul.textContent = '';
    if (!tasks.length) ul.appendChild(el('li', '没有任务'));
    tasks.forEach(function (t) {
      var li = el('li'), m = t.monitor;
      var text = (t.display_name || t.id) + '（' + t.provider + '）' + (STATUS[t.status] || t.status) +
        (m ? ' · ' + (TURN[m.state] || m.state) : '') + ' · ' + t.cwd;
      li.appendChild(el('span', text, t.id === cur ? 'open' : ''));
      li.appendChild(btn('打开', function () { openTask(t.id, t.display_name || t.id); }));
      li.appendChild(btn('停止', function () { req('task.stop', { taskId: t.id }); }));
      li.appendChild(btn('监控', function () { monitor(t.id); }));
      ul.appendChild(li);
    });
  }
  async function monitor(id) {
    var p = { session: id };
    if (await req('monitor.select', p) && await req('monitor.started', p)) note('已开始监控');
    else req('monitor.startFailed', p);
  }

  function openTask(id, name) {
    if (cur && cur !== id) req('terminal.unsubscribe', { taskId: cur });
    cur = id; caps = null; msgs = {}; nextBefore = null; size = ''; screenText = '';
    $('task').hidden = false;
    $('title').textContent = name;
    ['caps', 'screen', 'conv', 'proc', 'pstat'].forEach(function (k) { $(k).textContent = ''; });
    $('more').hidden = true;
    req('task.open', { taskId: id });
    req('task.capabilities', { taskId: id });
    req('terminal.subscribe', { taskId: id });
    loadHistory();
    resize();
    renderTasks();
  }
  function closeTask() {
    if (cur) req('terminal.unsubscribe', { taskId: cur });
    cur = null;
    $('task').hidden = true;
    renderTasks();
  }
  function loadHistory(before) {
    var p = { taskId: cur, limit: 20 };
    if (before != null) p.before = before;
    req('conversation.history', p);
  }
  function renderConv(d) {
    (d.messages || []).forEach(function (m) { msgs[m.index] = m; });
    if (nextBefore == null || d.next_before < nextBefore) { nextBefore = d.next_before; $('more').hidden = !d.has_more; }
    var ul = $('conv');
    ul.textContent = '';
    Object.keys(msgs).map(Number).sort(function (a, b) { return a - b; }).forEach(function (i) {
      var m = msgs[i], li = el('li', '#' + m.index + ' ' + (m.role === 'user' ? '我' : m.role) + '：' + m.text);
      (m.attachments || []).forEach(function (a) { li.appendChild(el('div', '附件：' + a.name + '（' + fmtBytes(a.size_bytes) + '）', 'sub')); });
      ul.appendChild(li);
    });
  }
  // Estimate the terminal grid from the <pre> size and a measured monospace cell.
  function resize() {
    if (!cur) return;
    var pre = $('screen'), probe = el('span', 'MMMMMMMMMM');
    pre.appendChild(probe);
    var r = probe.getBoundingClientRect();
    pre.removeChild(probe);
    pre.textContent = screenText;
    if (!r.width || !r.height) return;
    var cols = Math.max(1, Math.min(500, Math.floor((pre.clientWidth - 8) / (r.width / 10))));
    var rows = Math.max(1, Math.min(200, Math.floor((pre.clientHeight - 8) / r.height)));
    if (size === cols + 'x' + rows) return;
    size = cols + 'x' + rows;
    req('terminal.resize', { taskId: cur, columns: cols, rows: rows });
  }
  function showScreen(d) {
    var pre = $('screen'), fromBottom = pre.scrollHeight - pre.scrollTop;
    var atBottom = fromBottom - pre.clientHeight < 4;
    screenText = String(d.screen || '');
    pre.textContent = screenText;
    if (d.preserveScrollAnchor) pre.scrollTop = pre.scrollHeight - fromBottom;
    else if (atBottom) pre.scrollTop = pre.scrollHeight;
  }
  function renderProcs(d) {
    var lines = [];
    if (d.view === 'tree') {
      (function walk(n, depth) {
        if (!n) return;
        lines.push('  '.repeat(depth) + n.pid + ' ' + n.name + ' [' + n.status + ']');
        (n.children || []).forEach(function (c) { walk(c, depth + 1); });
      })(d.tree, 0);
    } else {
      (d.processes || []).forEach(function (p) { lines.push(p.pid + ' ← ' + p.parent_pid + ' ' + p.name + ' [' + p.status + ']'); });
    }
    $('proc').textContent = lines.length ? lines.join('\n') : '没有进程';
  }
  function renderHistory(d) {
    var ul = $('hlist');
    ul.textContent = '';
    var items = d.items || [];
    if (!items.length) ul.appendChild(el('li', '没有历史'));
    items.forEach(function (it) {
      var li = el('li', (it.display_name || it.thread_id) + ' · ' + (STATUS[it.status] || it.status) + ' · ' + it.cwd);
      li.appendChild(btn('恢复', function () { req('agentHistory.resume', { provider: d.provider, threadId: it.thread_id }); }));
      ul.appendChild(li);
    });
  }

  // Attachments: one upload at a time, driven by upload events.
  function b64u(bytes) {
    var s = '';
    for (var i = 0; i < bytes.length; i += 8192) s += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(s).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }
  async function upload(file, taskId) {
    var bytes = new Uint8Array(await file.arrayBuffer());
    var hash = new Uint8Array(await crypto.subtle.digest('SHA-256', bytes));
    var hex = Array.prototype.map.call(hash, function (b) { return (b < 16 ? '0' : '') + b.toString(16); }).join('');
    return new Promise(function (resolve, reject) {
      up = { bytes: bytes, name: file.name, resolve: resolve, reject: reject, id: null, sent: 0, committed: false };
      req('attachment.begin', { taskId: taskId, name: file.name, sizeBytes: bytes.length, sha256: hex }).then(function (ok) { if (!ok) abort(); });
    });
  }
  function abort(e) {
    if (!up) return;
    var u = up; up = null;
    u.reject(e || new Error('附件上传失败'));
  }
  function sendChunks(from) {
    var end = Math.min(up.total, from + up.ack);
    up.sent = end;
    for (var i = from; i < end; i++) {
      var start = i * up.chunk;
      req('attachment.chunk', { uploadId: up.id, chunkIndex: i, bytes: b64u(up.bytes.subarray(start, start + up.chunk)) })
        .then(function (ok) { if (!ok) abort(); });
    }
    $('pstat').textContent = '正在上传 ' + up.name + '（' + end + '/' + up.total + '）';
  }
  function commit() {
    up.committed = true;
    req('attachment.commit', { uploadId: up.id }).then(function (ok) { if (!ok) abort(); });
  }
  function onUpload(type, d) {
    if (!up) return;
    if (type === 'attachment_upload_ready' && !up.id) {
      up.id = d.upload_id;
      up.chunk = Math.max(1, Math.min(32768, d.chunk_bytes | 0));
      up.ack = Math.max(1, d.ack_interval | 0);
      up.total = Math.ceil(up.bytes.length / up.chunk);
      if (up.total) sendChunks(0); else commit();
    } else if (d.upload_id !== up.id) {
      return;
    } else if (type === 'attachment_progress') {
      var n = d.next_chunk_index;
      if (n >= up.total) { if (!up.committed) commit(); } else if (n >= up.sent) sendChunks(n);
    } else if (type === 'attachment_ready') {
      var u = up; up = null;
      u.resolve(d.attachment_id);
    }
  }
  async function submitPrompt() {
    var taskId = cur, text = $('ptext').value, files = Array.from($('files').files), st = $('pstat');
    var maxFiles = Math.min(MAX_FILES, caps && caps.max_attachments || MAX_FILES);
    var maxBytes = Math.min(MAX_BYTES, caps && caps.max_attachment_bytes || MAX_BYTES);
    if (!text.trim() && !files.length) return;
    if (up) return showError('', '已有附件正在上传，请稍候。');
    if (text.length > MAX_TEXT) return showError('', '提示内容不能超过 ' + MAX_TEXT + ' 个字符。');
    if (files.length && caps && !caps.attachments) return showError('', '这个任务不支持附件。');
    if (files.length > maxFiles) return showError('', '最多只能附加 ' + maxFiles + ' 个文件。');
    var big = files.filter(function (f) { return f.size > maxBytes; })[0];
    if (big) return showError('', big.name + ' 超过 ' + fmtBytes(maxBytes) + '。');
    var ids = [];
    try {
      for (var i = 0; i < files.length; i++) ids.push(await upload(files[i], taskId));
    } catch (e) {
      st.textContent = '附件上传失败';
      return;
    }
    st.textContent = '正在提交…';
    if (await req('prompt.submit', { taskId: taskId, text: text, attachmentIds: ids })) {
      st.textContent = '已提交';
      $('ptext').value = '';
      $('files').value = '';
      if (taskId === cur) loadHistory();
    } else st.textContent = '提交失败';
  }

  W.onEvent(function (type, d) {
    switch (type) {
      case 'connection.state':
        $('state').textContent = '连接：' + (STATES[d.state] || d.state) + (d.message ? ' — ' + d.message : '') +
          (d.attempt ? '（第 ' + d.attempt + ' 次重试' + (d.retryDelaySeconds ? '，' + d.retryDelaySeconds + ' 秒后' : '') + '）' : '');
        if (d.state === 'connected') req('task.refresh', {});
        break;
      case 'task_snapshot': tasks = d.tasks || []; renderTasks(); break;
      case 'command_accepted':
        note('电脑已接受：' + d.command);
        if (/^(launch_task|stop_task|resume_agent_history)$/.test(d.command)) req('task.refresh', {});
        break;
      case 'task_capabilities':
        if (d.task_id !== cur) break;
        caps = d.capabilities || {};
        $('caps').textContent = '终端' + (caps.terminal ? '可用' : '不可用') + ' · 提示' + (caps.prompt ? '可用' : '不可用') + ' · 附件' +
          (caps.attachments ? '可用（最多 ' + caps.max_attachments + ' 个，每个 ' + fmtBytes(caps.max_attachment_bytes) + '）' : '不可用');
        break;
      case 'conversation_history_page': if (d.task_id === cur) renderConv(d); break;
      case 'managed_process_snapshot': if (d.task_id === cur) renderProcs(d); break;
      case 'agent_history_snapshot': renderHistory(d); break;
      case 'terminal_event': if (d.task_id === cur && d.event_type === 'screen.snapshot') showScreen(d.data || {}); break;
      case 'attachment_upload_ready': case 'attachment_progress': case 'attachment_ready': onUpload(type, d); break;
      case 'task_request_error': showError(d.code, d.message); break;
      case 'error':
        showError(d.code, d.message);
        if (/^attachment_/.test(d.code || '')) abort();
        break;
    }
  });

  $('reconnect').onclick = function () { req('ui.reconnect', {}); };
  $('disconnect').onclick = function () { req('connection.disconnect', {}); };
  $('clearerr').onclick = function () { $('errors').textContent = ''; $('errbox').hidden = true; };
  $('refresh').onclick = function () { req('task.refresh', {}); };
  $('launch').onsubmit = function (e) {
    e.preventDefault();
    req('task.launch', { provider: $('provider').value.trim(), cwd: $('cwd').value.trim(), displayName: $('dname').value.trim() || $('cwd').value.trim() });
  };
  $('close').onclick = closeTask;
  $('older').onclick = function () { req('terminal.scrollback', { taskId: cur }); };
  $('copy').onclick = async function () {
    if (await req('ui.copyText', { text: screenText.slice(-MAX_TEXT) })) note(screenText.length > MAX_TEXT ? '已复制最后 ' + MAX_TEXT + ' 个字符' : '已复制');
  };
  $('input').onsubmit = async function (e) {
    e.preventDefault();
    var text = $('line').value, id = cur;
    if (text.length > MAX_TEXT) return showError('', '输入不能超过 ' + MAX_TEXT + ' 个字符。');
    if (text && !await req('terminal.input', { taskId: id, text: text })) return;
    $('line').value = '';
    req('terminal.key', { taskId: id, key: 'Enter' });
  };
  KEYS.forEach(function (k) { $('keys').appendChild(btn(k[1], function () { req('terminal.key', { taskId: cur, key: k[0] }); })); });
  $('prompt').onsubmit = function (e) { e.preventDefault(); submitPrompt(); };
  $('more').onclick = function () { if (nextBefore != null) loadHistory(nextBefore); };
  $('procs').onclick = function () { req('process.snapshot', { taskId: cur, limit: 100 }); };
  $('tree').onclick = function () { req('process.tree', { taskId: cur, limit: 100 }); };
  $('hist').onsubmit = function (e) { e.preventDefault(); req('agentHistory.list', { provider: $('hprov').value.trim(), limit: 20 }); };
  var timer = 0;
  window.addEventListener('resize', function () { clearTimeout(timer); timer = setTimeout(resize, 300); });
  window.addEventListener('pagehide', function () { if (cur) req('terminal.unsubscribe', { taskId: cur }); });

  // Refused before any connection exists: unconnected, not an error.
  W.request('ui.ready', {}).catch(function () { return {}; }).then(function (d) {
    if ($('state').textContent === '正在连接…') $('state').textContent = d.connected ? '连接：已连接' : '连接：未连接';
  });
})();
