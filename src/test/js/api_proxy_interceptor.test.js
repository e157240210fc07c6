// Job 9, the page's side: runs src/main/assets/api_proxy_interceptor.js in a small stand-in window whose
// AndroidApiProxy answers as ApiProxyBridge does, through window.__apiProxyCallback__(id, base64 JSON).
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/api_proxy_interceptor.js'), 'utf8');

class BrowserXhr extends EventTarget {
    open(method, url) { this.opened = [method, url]; this.readyState = 1; }
    setRequestHeader() {}
    send() { this.sentByBrowser = true; }
    dispatchEvent(event) {
        if (typeof this['on' + event.type] === 'function') this['on' + event.type](event);
        return super.dispatchEvent(event);
    }
}

function page() {
    const calls = [];
    const browserFetches = [];
    const window = new EventTarget();
    Object.assign(window, {
        location: new URL('http://www.mydata.com/index.html'),
        URL, Headers, Response, Event, TextDecoder, atob, Promise, JSON, Object, String, Date, Uint8Array,
        XMLHttpRequest: BrowserXhr,
        fetch: (url) => { browserFetches.push(String(url)); return Promise.resolve('browser'); },
        AndroidApiProxy: {
            logError: (...args) => calls.push({ logError: args }),
            logUnhandledRejection: (...args) => calls.push({ logUnhandledRejection: args }),
            proxyRequest(id, url, method, headersJson, body) {
                calls.push({ url, method, headers: JSON.parse(headersJson), body });
                const result = { success: true, status: 200, headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ echo: method + ' ' + new URL(url).pathname, 字: '香苞' }) };
                const base64 = Buffer.from(JSON.stringify(result), 'utf8').toString('base64');
                setTimeout(() => window.__apiProxyCallback__(id, base64), 0);
            },
        },
    });
    window.window = window;
    vm.createContext(window);
    vm.runInContext(script, window);
    vm.runInContext(script, window); // injected again on the same page: installs once
    return { window, calls, browserFetches };
}

test('fetch to the page host round-trips through proxyRequest and the callback', async () => {
    const { window, calls } = page();
    const response = await window.fetch('/api/user/profile', {
        method: 'post', headers: { 'X-Token': 'abc' }, body: '{"id":1}',
    });
    assert.deepStrictEqual(calls, [{ url: 'http://www.mydata.com/api/user/profile', method: 'POST',
        headers: { 'x-token': 'abc' }, body: '{"id":1}' }]);
    assert.strictEqual(response.status, 200);
    assert.strictEqual(response.headers.get('content-type'), 'application/json');
    assert.deepStrictEqual(await response.json(), { echo: 'POST /api/user/profile', 字: '香苞' });
});

test('XMLHttpRequest to the page host reaches readyState 4 with the proxied answer', async () => {
    const { window, calls } = page();
    const xhr = new window.XMLHttpRequest();
    const events = [];
    const done = new Promise((resolve) => { xhr.onload = resolve; });
    xhr.onreadystatechange = () => events.push('readystatechange:' + xhr.readyState);
    xhr.open('GET', 'http://www.mydata.com/api/list?page=2');
    xhr.setRequestHeader('Accept', 'application/json');
    xhr.send();
    await done;
    assert.strictEqual(xhr.sentByBrowser, undefined);
    assert.deepStrictEqual(calls[0], { url: 'http://www.mydata.com/api/list?page=2', method: 'GET',
        headers: { Accept: 'application/json' }, body: null });
    assert.deepStrictEqual(events, ['readystatechange:4']);
    assert.strictEqual(xhr.status, 200);
    assert.strictEqual(JSON.parse(xhr.responseText).echo, 'GET /api/list');
    assert.strictEqual(xhr.getResponseHeader('content-type'), 'application/json');
});

test('calls to another host are left to the browser', async () => {
    const { window, calls, browserFetches } = page();
    assert.strictEqual(await window.fetch('https://example.org/data.json'), 'browser');
    const xhr = new window.XMLHttpRequest();
    xhr.open('GET', 'https://example.org/data.json');
    xhr.send();
    assert.deepStrictEqual(browserFetches, ['https://example.org/data.json']);
    assert.strictEqual(xhr.sentByBrowser, true);
    assert.strictEqual(calls.length, 0);
});

test('a call that reached no server fails, and page errors reach the log methods', async () => {
    const { window, calls } = page();
    window.AndroidApiProxy.proxyRequest = (id) => {
        const result = { success: false, status: 0, error: 'connect failed' };
        setTimeout(() => window.__apiProxyCallback__(id, Buffer.from(JSON.stringify(result)).toString('base64')), 0);
    };
    await assert.rejects(window.fetch('/api/x'), { name: 'TypeError', message: 'Failed to fetch: connect failed' });

    window.dispatchEvent(Object.assign(new Event('error'),
        { message: 'boom', filename: 'app.js', lineno: 3, colno: 7, error: { stack: 'Error: boom' } }));
    window.dispatchEvent(Object.assign(new Event('unhandledrejection'), { reason: 'nope', promise: '[object Promise]' }));
    assert.deepStrictEqual(calls, [
        { logError: ['boom', 'app.js', '3', '7', 'Error: boom'] },
        { logUnhandledRejection: ['nope', '[object Promise]'] },
    ]);
});
