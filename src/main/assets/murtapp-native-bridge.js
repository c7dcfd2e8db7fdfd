// Gives the page window.MurtApp. Each command posts {id, command, payload, token} as a JSON string to
// the native interface (its name and the token are put in place of __NATIVE_BRIDGE_NAME__ and
// __NATIVE_BRIDGE_TOKEN__ at launch) and returns a Promise that window.__MurtAppNativeReceive settles
// with the native answer of the same id. The app ignores a message without the token.
(function () {
  var nativeBridge = window["__NATIVE_BRIDGE_NAME__"];
  var token = "__NATIVE_BRIDGE_TOKEN__";
  var pending = {};
  var lastId = 0;

  function call(command, payload) {
    return new Promise(function (resolve, reject) {
      var id = "murt-" + Date.now() + "-" + (++lastId);
      pending[id] = { resolve: resolve, reject: reject };
      try {
        nativeBridge.postMessage(JSON.stringify({ id: id, command: command, payload: payload || {}, token: token }));
      } catch (error) {
        delete pending[id];
        reject(error);
      }
    });
  }

  // Answers: {id, ok: true, data} or {id, ok: false, code, message}, as a JSON string.
  window.__MurtAppNativeReceive = function (json) {
    var answer = typeof json === "string" ? JSON.parse(json) : json;
    var entry = pending[answer.id];
    if (!entry) return;
    delete pending[answer.id];
    if (answer.ok) {
      entry.resolve(answer.data);
    } else {
      var error = new Error(answer.message);
      error.code = answer.code;
      entry.reject(error);
    }
  };

  window.MurtApp = {
    showNotification: function (title, body, options) {
      return call("showNotification", { title: title, body: body, options: options });
    },
    requestNotificationPermission: function () { return call("requestNotificationPermission"); },
    vibrate: function (value) { return call("vibrate", { value: value }); },
    keepAwake: function (enabled) { return call("keepAwake", { enabled: enabled }); },
    getAppInfo: function () { return call("getAppInfo"); },
    getPermissionStatus: function () { return call("getPermissionStatus"); },
    requestLocation: function () { return call("requestLocation"); },
    openSettings: function () { return call("openSettings"); }
  };
})();
