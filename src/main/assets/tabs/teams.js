// A STAND-IN for reading Teams in the browser, which can't be had here: it reads a plain page instead.
//   [data-signin]                                  shown while not signed in
//   [data-chat=KEY][data-title][data-group]        one chat, holding
//     [data-msg=ID][data-from][data-addr][data-at=ms][data-mine]   its messages, text inside
//     textarea[data-compose], [data-send]           its compose box and send button
//   [data-logout]                                  signs out
// What it hands the app (the functions and the message shape) is the real contract.
(function () {
  var J = window.__jalberen, born = Date.now();
  J.account = "__ACCOUNT__";

  function all(root, sel) { return Array.prototype.slice.call(root.querySelectorAll(sel)); }

  function chat(key) {
    var c = all(document, '[data-chat]').filter(function (c) { return c.dataset.chat === key; })[0];
    if (!c) throw new Error('No such chat.');
    return c;
  }

  function msgs(c) {
    return all(c, '[data-msg]').map(function (m) {
      return { id: m.dataset.msg, chat: c.dataset.chat, title: c.dataset.title || '',
        from: m.dataset.from || '', addr: m.dataset.addr || '', text: m.textContent.trim(),
        at: Number(m.dataset.at), mine: m.dataset.mine === 'true', group: c.dataset.group === 'true' };
    });
  }

  function type(c, text) {
    var box = c.querySelector('textarea[data-compose]');
    if (!box) throw new Error("This chat can't be written to.");
    box.value = text;
    box.dispatchEvent(new Event('input', { bubbles: true }));
  }

  J.poll = function (since) {
    return J.ready().then(function () {
      var out = [];
      all(document, '[data-chat]').forEach(function (c) {
        msgs(c).forEach(function (m) { if (m.at >= since) out.push(m); });
      });
      return out.sort(function (a, b) { return a.at - b.at; });
    });
  };
  J.thread = function (key, n) {
    return J.ready().then(function () { return msgs(chat(key)).slice(-n); });
  };
  J.reply = function (key, text) {
    return J.ready().then(function () {
      var c = chat(key);
      type(c, text);
      c.querySelector('[data-send]').click();
      return true;
    });
  };
  J.draft = function (key, text) {
    return J.ready().then(function () { type(chat(key), text); return true; });
  };
  J.logout = function () {
    var out = document.querySelector('[data-logout]');
    if (out) out.click();
    return true;
  };

  function look() {
    if (document.querySelector('[data-chat]')) J.setState('ready');
    else if (document.querySelector('[data-signin]')) J.setState('qr');
    else J.setState(Date.now() - born < 60000 ? 'loading' : 'changed');
  }
  look();
  setInterval(look, 1000);
})();
