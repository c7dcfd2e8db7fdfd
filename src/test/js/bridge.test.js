// Runs the bridge asset against a fake window and native object: node --test src/test/js/
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

const asset = path.join(__dirname, "../../main/assets/murtapp-native-bridge.js");

function loadBridge() {
  const posted = [];
  const window = { __MurtBridge_test: { postMessage: (message) => posted.push(JSON.parse(message)) } };
  const script = fs.readFileSync(asset, "utf8").replaceAll("__NATIVE_BRIDGE_NAME__", "__MurtBridge_test")
    .replaceAll("__NATIVE_BRIDGE_TOKEN__", "page-token");
  vm.runInNewContext(script, { window });
  return { window, posted };
}

test("each command posts {id, command, payload} to the native object", () => {
  const { window, posted } = loadBridge();
  window.MurtApp.showNotification("Hi", "Body", { channelKey: "alerts" });
  window.MurtApp.vibrate([100, 50, 100]);
  window.MurtApp.keepAwake(true);
  window.MurtApp.getAppInfo();
  assert.deepStrictEqual(posted.map((m) => [m.command, JSON.stringify(m.payload)]), [
    ["showNotification", '{"title":"Hi","body":"Body","options":{"channelKey":"alerts"}}'],
    ["vibrate", '{"value":[100,50,100]}'],
    ["keepAwake", '{"enabled":true}'],
    ["getAppInfo", "{}"],
  ]);
  assert.strictEqual(new Set(posted.map((m) => m.id)).size, 4);
  assert.ok(posted.every((m) => m.token === "page-token"));
  for (const name of ["requestNotificationPermission", "getPermissionStatus", "requestLocation", "openSettings"]) {
    window.MurtApp[name]();
    assert.strictEqual(posted.at(-1).command, name);
  }
});

test("answers resolve with data or reject with the message and code", async () => {
  const { window, posted } = loadBridge();
  const info = window.MurtApp.getAppInfo();
  const location = window.MurtApp.requestLocation();
  const [first, second] = posted;
  window.__MurtAppNativeReceive(JSON.stringify({ id: second.id, ok: false, code: "origin_denied", message: "Not allowed" }));
  window.__MurtAppNativeReceive(JSON.stringify({ id: first.id, ok: true, data: { appName: "MurtApp" } }));
  assert.strictEqual((await info).appName, "MurtApp");
  await assert.rejects(location, (error) => error.message === "Not allowed" && error.code === "origin_denied");
});
