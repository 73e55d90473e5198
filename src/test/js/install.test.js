// `cordova plugin add` puts the plugin into a new Cordova app, and the app's copy of the JS module
// calls the PosPay service's actions through cordova/exec.
const test = require('node:test');
const assert = require('node:assert');
const { execFileSync } = require('node:child_process');
const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');

const root = path.resolve(__dirname, '../../..');

test('cordova plugin add installs the feature and the module', () => {
    const app = path.join(fs.mkdtempSync(path.join(os.tmpdir(), 'pospay-')), 'app');
    const cordova = (cwd, ...args) => execFileSync(path.join(root, 'node_modules/.bin/cordova'), args, { cwd });
    cordova(os.tmpdir(), 'create', app, 'com.example.pospay', 'PosPayApp');
    cordova(app, 'platform', 'add', 'android@9.1.0');
    cordova(app, 'plugin', 'add', root);

    const main = path.join(app, 'platforms/android/app/src/main');
    assert.match(fs.readFileSync(path.join(main, 'res/xml/config.xml'), 'utf8'),
        /<feature name="PosPay">\s*<param name="android-package" value="org.apache.cordova.pospay.PosPayPlugin" \/>/);
    const calls = [];
    const exec = (...args) => calls.push(args);
    let posPay;
    new Function('cordova', fs.readFileSync(path.join(main, 'assets/www/plugins/cordova-plugin-pospay/www/PosPay.js'), 'utf8'))({
        define(id, factory) {
            const module = { exports: {} };
            factory((name) => name === 'cordova/exec' && exec, module.exports, module);
            posPay = module.exports;
        }
    });
    const order = { amt: 12.5, order_no: 'A1' };
    const success = () => {}, error = () => {};
    posPay.receiptCall(order, success, error);
    posPay.showToast('hello', success, error);
    assert.deepStrictEqual(calls, [
        [success, error, 'PosPay', 'receiptCall', [order]],
        [success, error, 'PosPay', 'showToast', ['hello']]
    ]);
    fs.rmSync(path.dirname(app), { recursive: true, force: true });
});
