// MRAID 2.0 for ads in MRAIDWebView (com.ralnoro.ia.android.sdk).
// To the SDK: navigations to mraid://<command>/<parameter>/..., one at a time (the SDK answers each with
// mraidBridge.sdkExecutionDone()); the ad's HTML through SASIA_MRAID.receiveInnerHTML.
// From the SDK: calls of window.mraidBridge.
(function () {
  var queue = [], busy = false, listeners = {}, ready = false;
  var state = 'loading', viewable = false, placement = 'inline', tracing = false;
  var features = {}, maxSize = {width: 0, height: 0}, screenSize = {width: 0, height: 0};
  var position = {x: 0, y: 0, width: 0, height: 0}, defaultPosition = position;
  var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
  var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

  function send(command) {
    var params = Array.prototype.slice.call(arguments, 1).map(function (p) { return encodeURIComponent(String(p)); });
    queue.push('mraid://' + command + (params.length ? '/' + params.join('/') : ''));
    next();
  }
  function next() {
    if (!busy && queue.length) {
      busy = true;
      window.location.href = queue.shift();
    }
  }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (l) { l.apply(null, args); });
  }

  window.mraidBridge = {
    sdkExecutionDone: function () { busy = false; next(); },
    setTracing: function (on) { tracing = on; },
    setMaxSize: function (w, h, sw, sh) { maxSize = {width: w, height: h}; screenSize = {width: sw, height: sh}; },
    setPosition: function (x, y, w, h) {
      var resized = w !== position.width || h !== position.height;
      position = {x: x, y: y, width: w, height: h};
      if (resized) fire('sizeChange', w, h);
    },
    setDefaultPosition: function () { defaultPosition = position; },
    setIsViewable: function (v) { viewable = v; fire('viewableChange', v); },
    setState: function (s) { state = s; fire('stateChange', s); },
    error: function (action, message) { fire('error', message, action); },
    sdkReady: function (customClose, interstitial, s, v, sms, tel, picture, calendar) {
      expandProperties.useCustomClose = customClose;
      placement = interstitial ? 'interstitial' : 'inline';
      state = s;
      viewable = v;
      features = {sms: sms, tel: tel, storePicture: picture, calendar: calendar, inlineVideo: true};
      if (!ready) {
        ready = true;
        fire('ready');
      }
    }
  };

  window.mraid = {
    getVersion: function () { return '2.0'; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      listeners[event] = listener ? (listeners[event] || []).filter(function (l) { return l !== listener; }) : [];
    },
    getState: function () { return state; },
    getPlacementType: function () { return placement; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return !!features[feature]; },
    getMaxSize: function () { return maxSize; },
    getScreenSize: function () { return screenSize; },
    getCurrentPosition: function () { return position; },
    getDefaultPosition: function () { return defaultPosition; },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (p) {
      for (var k in p) expandProperties[k] = p[k];
      send('setExpandProperties', expandProperties.width, expandProperties.height, expandProperties.useCustomClose, expandProperties.isModal);
    },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (p) {
      for (var k in p) resizeProperties[k] = p[k];
      var r = resizeProperties;
      send('setResizeProperties', r.offsetX, r.offsetY, r.width, r.height, r.customClosePosition, r.allowOffscreen);
    },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (p) {
      for (var k in p) orientationProperties[k] = p[k];
      send('setOrientationProperties', orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
    },
    useCustomClose: function (on) { expandProperties.useCustomClose = on; send('useCustomClose', on); },
    open: function (url) { send('open', url); },
    close: function () { send('close'); },
    expand: function (url) { if (url) send('expand', url); else send('expand'); },
    resize: function () { send('resize'); },
    playVideo: function (url) { send('playVideo', url); },
    storePicture: function (url) { send('storePicture', url); },
    createCalendarEvent: function (event) { send('createCalendarEvent', JSON.stringify(event)); },
    traceAd: function (message) { if (tracing) send('traceAd', message); }
  };

  function reportHTML() {
    if (window.SASIA_MRAID) window.SASIA_MRAID.receiveInnerHTML(document.documentElement.outerHTML);
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', reportHTML);
  } else {
    reportHTML();
  }
  send('loaded');
})();
