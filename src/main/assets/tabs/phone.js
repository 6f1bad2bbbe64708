// The part of every chat tab's script that talks to the app. It comes first; the provider's
// script after it sets the account and adds poll, thread, reply, draft and logout.
// Out: "chat-reply" {account, req, ok, data} answers question req; "chat-state" {account, state}
// tells a change of state: loading, qr (not signed in), ready, changed (the page can't be read).
// Both go through Tauri's event emit, which the app's shim hands to JalberenTab.emit.
(function () {
  var J = window.__jalberen = { kind: "__KIND__", account: "", state: "" };

  function emit(event, payload) {
    return window.__TAURI_INTERNALS__.invoke('plugin:event|emit', { event: event, payload: payload });
  }

  // Answers question req with what fn gives, a promise's value once it settles. A throw or a
  // rejection answers ok false, with its message as data.
  J.run = function (req, fn) {
    new Promise(function (done) { done(fn()); }).then(function (data) {
      emit('chat-reply', { account: J.account, req: req, ok: true, data: data === undefined ? null : data });
    }, function (e) {
      emit('chat-reply', { account: J.account, req: req, ok: false, data: String(e && e.message || e) });
    });
  };

  // Only a change goes out.
  J.setState = function (state) {
    if (state === J.state) return;
    J.state = state;
    emit('chat-state', { account: J.account, state: state });
  };

  // Settles once the page is ready; fails when it is not signed in, can't be read or stays
  // loading for 15 s.
  J.ready = function () {
    return new Promise(function (done, fail) {
      var tries = 0;
      (function look() {
        if (J.state === 'ready') return done();
        if (J.state === 'qr') return fail(new Error('Not signed in.'));
        if (J.state === 'changed' || ++tries > 30) return fail(new Error("The page can't be read."));
        setTimeout(look, 500);
      })();
    });
  };
})();
