/*
 * The runtime's page script: the widget object that the native side calls into with
 * "javascript:widget...." URLs. The page sets the handlers left null here.
 */
var widget = {
	/* set by the page: called with each message's id and data */
	onmessagereceived: null,

	/* the service queued messages and calls this: hand each one to the page */
	onmessage: function() {
		var message;
		while ((message = IWidgetService.getMessage()) != null) {
			if (widget.onmessagereceived) {
				widget.onmessagereceived(message.getMessageId(), message.getMessageData());
			}
		}
	},

	ui: {
		control: {
			list: { onclick: null },
			photogrid: { onclick: null },
			photogallery: { onclick: null },
			/* navigation bar item ids (see ISysatroNavigationBar.setup) to functions */
			navbar: { callbacks: {} },
			map: { searchDone: null }
		}
	},

	geolocation: {
		_current: [],
		_watches: {},
		_nextWatchId: 1,

		getCurrentPosition: function(success, error, options) {
			this._current.push({ success: success, error: error });
			ISysatroLocation.getCurrentPosition(JSON.stringify(options || {}));
		},
		watchPosition: function(success, error, options) {
			var id = this._nextWatchId++;
			this._watches[id] = { success: success, error: error };
			ISysatroLocation.watchPosition(id, JSON.stringify(options || {}));
			return id;
		},
		clearWatch: function(id) {
			delete this._watches[id];
			ISysatroLocation.clearWatch(id);
		},
		_notify: function(callbacks, ok, result) {
			var f = callbacks && (ok ? callbacks.success : callbacks.error);
			if (f) {
				f(result);
			}
		},
		_notifyGetCurrentPosition: function(ok, result) {
			this._notify(this._current.shift(), ok, result);
		},
		_notifyWatchPosition: function(id, ok, result) {
			this._notify(this._watches[id], ok, result);
		}
	},

	multimedia: {
		/* replaced by the page: the snapshot's file name, none when it failed */
		onCameraCaptured: function(name) {
		}
	},

	social: {
		Facebook: {
			_callback: null,

			/* callback(ok, uid, sessionKey, sessionSecret, expires) */
			connect: function(key, secret, callback) {
				this._callback = callback;
				ISysatroSocial.facebookConnect(key, secret);
			},
			__connected: function(ok, uid, sessionKey, sessionSecret, expires) {
				this.__connectCallback(ok, uid, sessionKey, sessionSecret, expires);
			},
			__connectCallback: function(ok, uid, sessionKey, sessionSecret, expires) {
				if (this._callback) {
					this._callback(ok, uid, sessionKey, sessionSecret, expires);
				}
			}
		}
	}
};
