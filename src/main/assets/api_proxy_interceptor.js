// Injected by MainActivity on every www.mydata.com page: routes the page's fetch and XMLHttpRequest calls to
// its own host through AndroidApiProxy.proxyRequest (ApiProxyBridge), which answers through
// window.__apiProxyCallback__(requestId, base64 of UTF-8 JSON {success, status, headers, body, error?}),
// and reports the page's uncaught errors and unhandled rejections to AndroidApiProxy.
(function () {
    'use strict';
    if (window.__apiProxyInstalled__ || !window.AndroidApiProxy) {
        return;
    }
    window.__apiProxyInstalled__ = true;

    var proxy = window.AndroidApiProxy;
    var pending = {};
    var nextId = 0;
    var NULL_BODY_STATUSES = [101, 204, 205, 304];

    window.__apiProxyCallback__ = function (requestId, base64) {
        var settle = pending[requestId];
        if (!settle) {
            return;
        }
        delete pending[requestId];
        var binary = atob(base64);
        var bytes = new Uint8Array(binary.length);
        for (var i = 0; i < binary.length; i++) {
            bytes[i] = binary.charCodeAt(i);
        }
        settle(JSON.parse(new TextDecoder('utf-8').decode(bytes)));
    };

    function ownUrl(url) {
        var target = new URL(String(url), window.location.href);
        return target.host === window.location.host ? target.href : null;
    }

    // Resolves with the bridge's result; status 0 means the call reached no server.
    function proxyRequest(url, method, headers, body) {
        return new Promise(function (resolve) {
            var requestId = 'req_' + (++nextId) + '_' + Date.now();
            pending[requestId] = resolve;
            proxy.proxyRequest(requestId, url, method, JSON.stringify(headers),
                body === undefined || body === null ? null : String(body));
        });
    }

    var originalFetch = window.fetch;
    window.fetch = function (input, init) {
        var request = typeof Request !== 'undefined' && input instanceof Request ? input : null;
        var url = ownUrl(request ? request.url : input);
        if (!url) {
            return originalFetch.apply(this, arguments);
        }
        init = init || {};
        var method = String(init.method || (request && request.method) || 'GET').toUpperCase();
        var headers = {};
        new Headers(init.headers || (request && request.headers) || {}).forEach(function (value, name) {
            headers[name] = value;
        });
        return proxyRequest(url, method, headers, init.body).then(function (result) {
            if (!result.status) {
                throw new TypeError('Failed to fetch: ' + (result.error || 'network error'));
            }
            var body = NULL_BODY_STATUSES.indexOf(result.status) >= 0 ? null : result.body;
            return new Response(body, { status: result.status, headers: result.headers || {} });
        });
    };

    function fire(target, type) {
        target.dispatchEvent(new Event(type));
    }

    var XHR = window.XMLHttpRequest.prototype;
    var originalOpen = XHR.open;
    var originalSend = XHR.send;
    var originalSetRequestHeader = XHR.setRequestHeader;

    XHR.open = function (method, url) {
        var target = ownUrl(url);
        this.__apiProxy__ = target ? { method: String(method).toUpperCase(), url: target, headers: {} } : null;
        return originalOpen.apply(this, arguments);
    };

    XHR.setRequestHeader = function (name, value) {
        if (this.__apiProxy__) {
            this.__apiProxy__.headers[name] = String(value);
        }
        return originalSetRequestHeader.apply(this, arguments);
    };

    XHR.send = function (body) {
        var request = this.__apiProxy__;
        if (!request) {
            return originalSend.apply(this, arguments);
        }
        var xhr = this;
        proxyRequest(request.url, request.method, request.headers, body).then(function (result) {
            var reached = !!result.status;
            var text = reached ? (result.body || '') : '';
            var headers = reached ? (result.headers || {}) : {};
            var response = text;
            if (xhr.responseType === 'json') {
                try {
                    response = JSON.parse(text);
                } catch (e) {
                    response = null;
                }
            }
            var state = { readyState: 4, status: result.status || 0, responseURL: request.url,
                responseText: text, response: response };
            Object.keys(state).forEach(function (key) {
                Object.defineProperty(xhr, key, { value: state[key], configurable: true });
            });
            xhr.getResponseHeader = function (name) {
                var wanted = String(name).toLowerCase();
                for (var key in headers) {
                    if (key.toLowerCase() === wanted) {
                        return headers[key];
                    }
                }
                return null;
            };
            xhr.getAllResponseHeaders = function () {
                return Object.keys(headers).map(function (key) {
                    return key.toLowerCase() + ': ' + headers[key] + '\r\n';
                }).join('');
            };
            fire(xhr, 'readystatechange');
            fire(xhr, reached ? 'load' : 'error');
            fire(xhr, 'loadend');
        });
    };

    window.addEventListener('error', function (event) {
        proxy.logError(String(event.message), event.filename || null,
            event.lineno === undefined ? null : String(event.lineno),
            event.colno === undefined ? null : String(event.colno),
            event.error && event.error.stack ? String(event.error.stack) : null);
    });

    window.addEventListener('unhandledrejection', function (event) {
        var reason = event.reason;
        proxy.logUnhandledRejection(reason && reason.stack ? String(reason.stack) : String(reason),
            String(event.promise));
    });
})();
