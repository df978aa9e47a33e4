// Stand-in for the app's servers, which can't be had here: the live web host (the shell /in and its
// files, media, the update manifest and apk, /API/pronal_token, socket.io push), the pronal API
// (messages, users, the guest login) on this machine's loopback, over TLS with a self-signed
// certificate for localhost that cert.sh makes. It signs nothing as the root key.
// Settings: PORT (443), CERT_DIR (key.pem, cert.pem), APP_DIR (published apks), SEED (users, talks).
// Under /_run/ the run makes things happen (events, a release) and reads what the app sent.
'use strict';
const https = require('https');
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const dgram = require('dgram');
const { Server } = require('socket.io');

const PORT = +(process.env.PORT || 443);
const CERT_DIR = process.env.CERT_DIR || path.join(__dirname, 'target');
const APP_DIR = process.env.APP_DIR || path.join(CERT_DIR, 'app');
const WWW = path.join(__dirname, 'www');
const API = '/pronal';
const seed = JSON.parse(fs.readFileSync(process.env.SEED || path.join(__dirname, 'seed.json'), 'utf8'));
const users = new Map(seed.users.map(u => [u.pin, u]));
const talks = new Map(seed.talks.map(t => [t.id, t]));
const messages = [];      // every message sent, in order; its index is its min
const tokens = new Map(); // bearer token -> pin
const guests = new Map(); // guest challenge token -> nonce; entry keys -> session
const seen = [];          // what the app's sockets sent: {pin, event, data}
const STUN = [+(process.env.STUN1 || 3478), +(process.env.STUN2 || 3479)];
// What nodes send the mesh API, kept and answered by. Beacons, online keys, lists and admissions
// come only from the run (/_run/mesh), since only the root signs them.
const mesh = { beacon: null, admitted: null, proofs: [], handIns: [], cards: {} };
let manifest = publish();

const random = n => crypto.randomBytes(n).toString('hex');
const cookieOf = (header, name) => (new RegExp('(?:^|;\\s*)' + name + '=([^;]+)').exec(header || '') || [])[1];
const bySession = header => seed.users.find(u => u.session === cookieOf(header, 'session'));
const byBearer = req => users.get(tokens.get((/^Bearer (.+)$/.exec(req.headers.authorization || '') || [])[1]));
const card = u => ({ pin: u.pin, name: u.name, avatar: u.avatar, gender: u.gender });

// The newest apk in APP_DIR, named <anything>-<code>.apk, with the digest of its bytes as published.
function publish() {
  let best = null;
  for (const f of fs.existsSync(APP_DIR) ? fs.readdirSync(APP_DIR) : []) {
    const m = /-(\d+)\.apk$/.exec(f);
    if (m && (!best || +m[1] > best.code)) best = { code: +m[1], file: f };
  }
  if (!best) return { code: 0 };
  best.sha256 = crypto.createHash('sha256').update(fs.readFileSync(path.join(APP_DIR, best.file))).digest('hex');
  return best;
}

function send(res, code, body, type = 'application/json', headers = {}) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': data.length, ...headers });
  res.end(data);
}

const TYPES = { '.html': 'text/html; charset=utf-8', '.js': 'text/javascript', '.css': 'text/css', '.json': 'application/json',
  '.png': 'image/png', '.jpg': 'image/jpeg', '.svg': 'image/svg+xml', '.apk': 'application/vnd.android.package-archive' };

// A file with the validators the mirror revalidates by; a matching If-None-Match gets 304.
function file(req, res, full, body) {
  if (!full.startsWith(WWW + path.sep) && !full.startsWith(APP_DIR + path.sep) || !fs.existsSync(full) || !fs.statSync(full).isFile()) {
    return send(res, 404, { error: 'not found' });
  }
  body = body || fs.readFileSync(full);
  const etag = '"' + crypto.createHash('sha1').update(body).digest('hex') + '"';
  const headers = { ETag: etag, 'Last-Modified': fs.statSync(full).mtime.toUTCString(), 'Cache-Control': 'no-cache' };
  if (req.headers['if-none-match'] === etag) { res.writeHead(304, headers); return res.end(); }
  send(res, 200, body, TYPES[path.extname(full)] || 'application/octet-stream', headers);
}

// The shell's static files as the page's asset manifest {stamp, pack, files} names them, and their
// pack: gzip of a uint32be index length, the JSON index [{p, o, l, t}], then the bodies.
function assets() {
  const files = {};
  const bodies = [];
  for (const d of ['css', 'js']) {
    for (const f of fs.readdirSync(path.join(WWW, d)).sort()) {
      const body = fs.readFileSync(path.join(WWW, d, f));
      files['/' + d + '/' + f] = crypto.createHash('sha1').update(body).digest('hex');
      bodies.push(['/' + d + '/' + f, body]);
    }
  }
  const stamp = crypto.createHash('sha1').update(JSON.stringify(files)).digest('hex').slice(0, 16);
  let o = 0;
  const index = bodies.map(([p, b]) => { const e = { p, o, l: b.length, t: TYPES[path.extname(p)] }; o += b.length; return e; });
  const head = Buffer.from(JSON.stringify(index));
  const len = Buffer.alloc(4);
  len.writeUInt32BE(head.length);
  return { manifest: { stamp, pack: '/pack/' + stamp + '.bin', files }, pack: () => zlib.gzipSync(Buffer.concat([len, head, ...bodies.map(b => b[1])])) };
}

// The sockets of a user, or of the members of a talk.
// Gives how many sockets it reached.
function emit(room, event, data) {
  io.to(room).emit(event, data);
  return (io.sockets.adapter.rooms.get(room) || new Set()).size;
}

async function route(req, res, url, body) {
  const p = url.pathname;
  const q = url.searchParams;
  const fields = () => new URLSearchParams(body.toString());
  if (p === '/app/manifest-android.json') return send(res, 200, manifest);
  if (p.startsWith('/app/')) return file(req, res, path.join(APP_DIR, decodeURIComponent(p.slice(5))));
  if (p === '/_run/publish') return send(res, 200, manifest = publish());
  if (p === '/_run/emit') {
    const { pin, talk, event, data } = JSON.parse(body);
    return send(res, 200, { sent: emit(talk ? 'talk:' + talk : 'user:' + pin, event, data) });
  }
  if (p === '/_run/seen') return send(res, 200, { seen, messages });
  if (p === '/_run/mesh') {
    if (body.length) Object.assign(mesh, JSON.parse(body));
    return send(res, 200, mesh);
  }
  if (p === '/API/pronal_token' && req.method === 'POST') {
    const user = bySession(req.headers.cookie);
    if (!user || fields().get('csrf_token') !== user.csrf) return send(res, 403, { error: 'session' });
    const token = random(24);
    tokens.set(token, user.pin);
    return send(res, 200, { token });
  }
  if (p === API + '/API2/guest' && req.method === 'POST') return guest(res, url, JSON.parse(body.toString() || '{}'));
  if (p === '/guest/enter') {
    const session = guests.get('enter:' + q.get('key'));
    if (!session) return send(res, 403, { error: 'key' });
    guests.delete('enter:' + q.get('key'));
    res.writeHead(302, { 'Set-Cookie': 'session=' + session + '; Path=/; Secure', Location: '/in' });
    return res.end();
  }
  if (p.startsWith(API + '/')) {
    const user = byBearer(req);
    if (!user) return send(res, 401, { error: 'token' });
    const action = p.slice(API.length) + '?' + q.get('action');
    if (action === '/messages.php?send' && req.method === 'POST') {
      const f = fields();
      const talk = talks.get(f.get('talk_id'));
      if (!talk || !talk.members.includes(user.pin) || !f.get('content')) return send(res, 400, { success: false });
      const msg = { min: String(messages.length + 1), talk_id: talk.id, content: f.get('content'), sender: card(user), created: Date.now() };
      messages.push(msg);
      emit('talk:' + talk.id, 'message_received', msg);
      return send(res, 200, { success: true, min: msg.min });
    }
    if (p === API + '/mesh/beacon.php') return send(res, 200, mesh.beacon || {});
    if (p === API + '/mesh/admitted.php') return send(res, 200, { admitted: mesh.admitted });
    if (p === API + '/mesh/certificate.php' && req.method === 'POST') {
      // The key proof is kept; the certificate needs the root's signature, so none is given.
      const f = fields();
      mesh.proofs.push({ pin: user.pin, key: f.get('key'), proof: f.get('proof'), rulings: +f.get('rulings') });
      return send(res, 200, { certificate: null });
    }
    if (p === API + '/mesh/hand_in.php' && req.method === 'POST') return handIn(res, user, multipart(req, body));
    if (p === API + '/mesh/name_card.php') {
      const other = users.get(q.get('pin'));
      return other ? send(res, 200, mesh.cards[other.pin] || card(other)) : send(res, 404, { error: 'pin' });
    }
    if (p === API + '/talks/ice.php') return send(res, 200, { stunServers: STUN.map(port => 'stun:127.0.0.1:' + port) });
    if (action === '/users.php?get') {
      const other = users.get(q.get('pin'));
      return other ? send(res, 200, card(other)) : send(res, 404, { error: 'pin' });
    }
    return send(res, 404, { error: 'route' });
  }
  if (req.method !== 'GET') return send(res, 405, { error: 'method' });
  if (p === '/in/assets.json') return send(res, 200, assets().manifest);
  if (p.startsWith('/pack/')) {
    const a = assets();
    return p === a.manifest.pack ? send(res, 200, a.pack(), 'application/octet-stream') : send(res, 404, { error: 'pack' });
  }
  if (p === '/in' || p === '/in/') {
    const user = bySession(req.headers.cookie);
    const page = fs.readFileSync(path.join(WWW, 'in', 'index.html'), 'utf8').replace('{{CSRF}}', user ? user.csrf : '');
    return file(req, res, path.join(WWW, 'in', 'index.html'), Buffer.from(page));
  }
  return file(req, res, path.join(WWW, path.normalize(decodeURIComponent(p))));
}

// The named parts of a multipart/form-data body.
function multipart(req, body) {
  const boundary = (/boundary=(.+)$/.exec(req.headers['content-type'] || '') || [])[1];
  const parts = {};
  if (!boundary) return parts;
  const delim = Buffer.from('--' + boundary);
  for (let at = body.indexOf(delim); at >= 0;) {
    const start = at + delim.length + 2;
    const next = body.indexOf(delim, start);
    if (next < 0) break;
    const part = body.subarray(start, next - 2);
    const head = part.indexOf('\r\n\r\n');
    const name = (/name="([^"]+)"/.exec(part.subarray(0, head).toString()) || [])[1];
    if (name && head >= 0) parts[name] = part.subarray(head + 4);
    at = next;
  }
  return parts;
}

// Handed-in packets (16 bytes tag, 8 digits of day, uint32be body length, SHA-256 of the body, the
// body), one after another: each whole one of a day not after today (UTC+9, the nodes' clock) is
// held, others are refused. No receipt: only the root signs those.
function handIn(res, user, parts) {
  const data = parts.packets || Buffer.alloc(0);
  const today = new Date(Date.now() + 9 * 3600e3).toISOString().slice(0, 10).replace(/-/g, '');
  const results = {};
  for (let at = 0; at + 60 <= data.length;) {
    const end = at + 60 + data.readUInt32BE(at + 24);
    if (end > data.length) break;
    const hash = crypto.createHash('sha256').update(data.subarray(at + 60, end)).digest();
    const day = data.subarray(at + 16, at + 24).toString();
    const whole = hash.equals(data.subarray(at + 28, at + 60)) && /^\d{8}$/.test(day);
    results[hash.toString('hex')] = whole && day <= today ? 'held' : 'refused';
    at = end;
  }
  let receipts = [];
  try { receipts = JSON.parse((parts.receipts || '[]').toString()); } catch (e) {}
  mesh.handIns.push({ pin: user.pin, results, receipts });
  send(res, 200, { results, receipt: null });
}

// Guest login in two steps: a challenge that keeps its nonce, then the answer, checked by its token.
function guest(res, url, b) {
  if (b.step === 'android_challenge') {
    const token = random(16);
    const nonce = crypto.randomBytes(32);
    guests.set(token, nonce);
    return send(res, 200, { token, nonce: nonce.toString('base64') });
  }
  if (b.step !== 'android_answer' || !guests.has(b.token)) return send(res, 403, { error: 'token' });
  guests.delete(b.token);
  if (!Array.isArray(b.chain) || !b.chain.length || !b.android_id || !b.name) return send(res, 400, { error: 'answer' });
  let pin;
  do pin = String(crypto.randomInt(1e14, 1e15)); while (users.has(pin));
  const user = { pin, name: b.name, gender: b.gender, avatar: '', session: random(16), csrf: random(32) };
  seed.users.push(user);
  users.set(pin, user);
  const key = random(16);
  guests.set('enter:' + key, user.session);
  send(res, 200, { url: 'https://' + url.host + '/guest/enter?key=' + key });
}

const server = https.createServer({
  key: fs.readFileSync(path.join(CERT_DIR, 'key.pem')),
  cert: fs.readFileSync(path.join(CERT_DIR, 'cert.pem')),
}, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
    Promise.resolve(route(req, res, url, Buffer.concat(chunks))).catch(e => send(res, 500, { error: String(e) }));
  });
});

// Push: the session cookie of the upgrade request authenticates; each socket joins its user's room
// and the rooms of its talks. Calls and mesh signals are relayed to the user they name.
const io = new Server(server, { path: '/socket.io/' });
function join(socket) {
  socket.join('user:' + socket.data.pin);
  for (const t of talks.values()) if (t.members.includes(socket.data.pin)) socket.join('talk:' + t.id);
}
io.on('connection', socket => {
  const user = bySession(socket.handshake.headers.cookie);
  if (!user) { socket.emit('auth_error', { error: 'session' }); socket.disconnect(true); return; }
  socket.data.pin = user.pin;
  join(socket);
  socket.onAny((event, data) => seen.push({ pin: user.pin, event, data: data === undefined ? null : data }));
  socket.on('push_rejoin', () => join(socket));
  for (const event of ['call_offer', 'call_ice', 'call_cancel', 'call_end', 'call_reject', 'mesh_signal']) {
    socket.on(event, d => d && d.to && emit('user:' + d.to, event, { ...d, to: undefined, from: user.pin }));
  }
  socket.on('call_handled', () => socket.to('user:' + user.pin).emit('call_handled', {}));
  socket.emit('auth_ok', { pin: user.pin });
});

// STUN (RFC 5389): a Binding request is answered with the sender's address as XOR-MAPPED-ADDRESS.
for (const port of STUN) {
  const udp = dgram.createSocket('udp4');
  udp.on('message', (m, from) => {
    if (m.length < 20 || m.readUInt16BE(0) !== 0x0001 || m.readUInt32BE(4) !== 0x2112A442) return;
    const out = Buffer.alloc(32);
    out.writeUInt16BE(0x0101, 0);
    out.writeUInt16BE(12, 2);
    m.copy(out, 4, 4, 20);
    out.writeUInt16BE(0x0020, 20);
    out.writeUInt16BE(8, 22);
    out.writeUInt16BE(0x0001, 24);
    out.writeUInt16BE(from.port ^ 0x2112, 26);
    const ip = from.address.split('.').reduce((a, b) => (a << 8) + +b, 0) >>> 0;
    out.writeUInt32BE((ip ^ 0x2112A442) >>> 0, 28);
    udp.send(out, from.port, from.address);
  });
  udp.bind(port, '127.0.0.1');
}

server.listen(PORT, '127.0.0.1', () => console.log('listening on ' + PORT));
