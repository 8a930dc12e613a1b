// The map page's script, shared by the three map pages, each of which sets PLACE = {name, lat, lng}
// before it. The map shows SPAN degrees around the place; the app's bridge is "andromomap".
var SPAN = 0.5;
var bridge = window.andromomap;

function position(marker, lat, lng) {
  var x = 50 + (lng - PLACE.lng) / SPAN * 50, y = 50 - (lat - PLACE.lat) / SPAN * 50;
  marker.style.left = Math.max(0, Math.min(100, x)) + '%';
  marker.style.top = Math.max(0, Math.min(100, y)) + '%';
}

// Shows the own-location marker at the fix that the app holds, or hides it when there is none.
function showMyLocation() {
  var me = document.getElementById('me'), status = document.getElementById('status');
  if (bridge && bridge.isLocationAvailable()) {
    var lat = bridge.getLatitude(), lng = bridge.getLongitude();
    position(me, lat, lng);
    me.style.display = 'block';
    status.textContent = 'You: ' + lat.toFixed(5) + ', ' + lng.toFixed(5);
  } else {
    hideMyLocation();
  }
}

// Called by the app.
function hideMyLocation() {
  document.getElementById('me').style.display = 'none';
  document.getElementById('status').textContent = 'Your location is not shown.';
}

function refreshCurrentLocationMarker(better) {
  showMyLocation();
  document.getElementById('status').textContent += better ? ' (updated)' : ' (kept: the new fix was no better)';
}

function closeActiveInfoWindow() {
  document.getElementById('info').style.display = 'none';
}

function openInfoWindow() {
  var info = document.getElementById('info'), go = document.getElementById('navigate');
  go.style.display = bridge && bridge.isNavigationAppAvailable(PLACE.lat, PLACE.lng) ? 'inline' : 'none';
  info.style.display = 'block';
}

window.onload = function () {
  document.body.innerHTML = '<div id="map"><div id="place" class="marker"></div><div id="me" class="marker"></div>'
      + '<div id="info"><b id="name"></b><br><button id="navigate">Navigate</button> <button id="close">Close</button></div></div>'
      + '<div id="bar"><button id="locate">My location</button><span id="status"></span></div>';
  document.getElementById('name').textContent = PLACE.name;
  position(document.getElementById('place'), PLACE.lat, PLACE.lng);
  document.getElementById('place').onclick = openInfoWindow;
  document.getElementById('close').onclick = closeActiveInfoWindow;
  document.getElementById('navigate').onclick = function () { bridge.navigateToLocation(PLACE.lat, PLACE.lng); };
  document.getElementById('locate').onclick = function () { if (bridge) { bridge.refreshCurrentLocation(); } };
  showMyLocation();
};
