// Shared by every page: the query string, the #out area, opening a page, and the javascript:
// functions the Java calls on more than one page.

function q(name) { return new URLSearchParams(location.search).get(name) || ""; }
function val(id) { return document.getElementById(id).value; }
function show() { document.getElementById("out").textContent += Array.prototype.join.call(arguments, " ") + "\n"; }
// Opens a page of web/html over this one in the same WebActivity, newWindow in a new WebActivity
// (WebActivity only takes file:///android_asset/web/ URLs).
function openPage(page, newWindow) {
    var href = new URL(page, location.href).href;
    if (newWindow) { java.newPgae(href); } else { activity.newWebView(href); }
}

// WebActivity calls these on whichever page it shows.
function onMessage() { show("onMessage"); }
function confirmCallBack(ok) { show("confirmCallBack", ok); }
function alertCallBack() { show("alertCallBack"); }
function showLocation(lat, lng) { show("showLocation", lat, lng); }
function locationFailed() { show("locationFailed"); }
function onNativePhoneNumber(number) { show("onNativePhoneNumber", number); }
function playRecordOver() { show("playRecordOver"); }
function reloadBalance() { show("reloadBalance"); }
function onPlaySuccess() { show("onPlaySuccess"); }
function onPlayError() { show("onPlayError"); }
function requestReceived() { show("requestReceived"); }
// The request made with requestNew is over: clear the in-request flag it set.
function onUserBusy() { show("onUserBusy"); activity.requestCancel(); }
function onRefuse() { show("onRefuse"); activity.requestCancel(); }
function onAccept() { show("onAccept"); activity.requestCancel(); }
// Back was pressed while a mode was on: leave the mode so that Back works again.
function javaHideFullScreenImage() { show("javaHideFullScreenImage"); activity.fullScreenImageHide(); }
function quitEditMIGModel() { show("quitEditMIGModel"); }
function exitPhotoSwiteView() { show("exitPhotoSwiteView"); activity.setInPhotoSwipe("false"); }

// The live activities call these on livePlay and livePush.
function onLiveMsg(data, fromId) { show("onLiveMsg", fromId, data); }
function onNewView(data, fromId) { show("onNewView", fromId, data); }
function onViewerQuit(data, fromId) { show("onViewerQuit", fromId, data); }
function onGift(data, fromId) { show("onGift", fromId, data); }

// CallInviteActivity and CallRequestActivity call this when they close.
function setInValid() {
    show("setInValid");
    var buttons = document.getElementsByTagName("button");
    for (var i = 0; i < buttons.length; i++) buttons[i].disabled = true;
}
