// Stand-in for the taxi dispatch server that DriverLineService polls: a small working replacement,
// HTTPS on 127.0.0.1 only, no packages. It reads STATE.json afresh on every request, so editing the
// file changes the world, and writes back what the app posts.
//   node stubs/dispatch-server.js STATE.json [PORT] [CERT.pem] [KEY.pem]   (or PORT, CERT, KEY in the environment)
// Files under /files/NAME (APK and map downloads) come from stubs/files, without a token: the
// system's downloader, which fetches the APK, has none.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const [statePath, port = process.env.PORT || 8443, cert = process.env.CERT, key = process.env.KEY] = process.argv.slice(2);
const filesDir = path.join(__dirname, 'files');

function send(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(type === 'application/json' ? JSON.stringify(body) : body);
}

function handle(req, res, body) {
  const url = new URL(req.url, 'https://localhost');
  if (req.method === 'GET' && url.pathname.startsWith('/files/')) {
    const file = path.join(filesDir, path.basename(url.pathname));
    return fs.existsSync(file) ? send(res, 200, fs.readFileSync(file), 'application/octet-stream') : send(res, 404, {});
  }
  const state = JSON.parse(fs.readFileSync(statePath, 'utf8'));
  const token = (req.headers.authorization || '').replace(/^Bearer /, '');
  const me = (state.drivers || []).find((d) => d.token && d.token === token);
  if (!me) return send(res, 401, { error: 'unauthorized' });
  const now = new Date().toISOString();
  const route = `${req.method} ${url.pathname}`;
  if (route === 'GET /me') return send(res, 200, { id: me.id, role: me.role, online: me.online });
  if (route === 'GET /rides') {
    const rides = (state.rides || []).filter((r) => r.status === 'searching' || r.driver_id === me.id);
    return send(res, 200, rides.map((r) => ({ ...r, server_time: now })));
  }
  if (route === 'GET /ride-issues') {
    const own = new Map((state.rides || []).filter((r) => r.driver_id === me.id).map((r) => [r.id, r]));
    const issues = (state.issues || []).filter((i) => own.has(i.ride_id));
    // An issue without created_at counts as made now.
    return send(res, 200, issues.map((i) => ({ created_at: now, ...i, snapshot: { order_number: own.get(i.ride_id).order_number } })));
  }
  if (route === 'GET /app/android/latest') return send(res, 200, state.app || {});
  if (route === 'POST /driver/heartbeat' || route === 'POST /driver/location') {
    if (route.endsWith('heartbeat')) me.last_heartbeat = now;
    else Object.assign(me, { latitude: body.latitude, longitude: body.longitude, fixAt: body.fixAt });
    fs.writeFileSync(statePath, JSON.stringify(state, null, 2) + '\n');
    console.log(`${route} driver ${me.id}: ${JSON.stringify(body)}`);
    return send(res, 200, { ok: true });
  }
  send(res, 404, { error: 'not found' });
}

https.createServer({ cert: fs.readFileSync(cert), key: fs.readFileSync(key) }, (req, res) => {
  let data = '';
  req.on('data', (chunk) => (data += chunk));
  req.on('end', () => {
    try {
      handle(req, res, data ? JSON.parse(data) : {});
    } catch (e) {
      send(res, 500, { error: String(e) });
    }
  });
}).listen(Number(port), '127.0.0.1', () => console.log(`dispatch server: https://localhost:${port}`));
