if (!window.Evrevia) {
    (function () {
        var pending = {};
        var listeners = {};
        var nextId = 1;
        var sdk = {};
        sdk.request = function (method, params) {
            return new Promise(function (resolve, reject) {
                var id = nextId++;
                pending[id] = {resolve: resolve, reject: reject};
                try {
                    EvreviaBridgeDesktop.runFunction(JSON.stringify({id: id, method: method, params: params}));
                } catch (e) {
                    delete pending[id];
                    reject(e);
                }
            });
        };
        sdk._responseFromEvrevia = function (json) {
            var m = typeof json === 'string' ? JSON.parse(json) : json;
            if (m.event) {
                (listeners[m.event] || []).slice().forEach(function (fn) { fn(m.result); });
                return;
            }
            var p = pending[m.id];
            if (!p) {
                return;
            }
            delete pending[m.id];
            if (m.error) {
                var e = new Error(m.error.message);
                e.code = m.error.code;
                p.reject(e);
            } else {
                p.resolve(m.result);
            }
        };
        var eth = {isEvrevia: true};
        eth.request = function (args) {
            return sdk.request(args.method, args.params);
        };
        eth.on = function (event, fn) {
            (listeners[event] = listeners[event] || []).push(fn);
            return eth;
        };
        eth.removeListener = function (event, fn) {
            var l = listeners[event] || [];
            var i = l.indexOf(fn);
            if (i >= 0) {
                l.splice(i, 1);
            }
            return eth;
        };
        window.Evrevia = sdk;
        window.ethereum = eth;
    })();
}
