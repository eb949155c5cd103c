// Stand-in for GitHub's REST API (releases, downloads, archives, file contents), serving repositories
// from a folder; used by tests and local runs, since GitHub cannot be reached here.
// Usage: node stubs/github/server.js <rootDir> [port]   (prints "listening <port>" once ready)
// Layout: <root>/<owner>/<repo>/tree/...  and  <root>/<owner>/<repo>/releases/<tag>/{release.json,assets/,source/}
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');

const root = path.resolve(process.argv[2] || '.');
let base = '';

// zlib.crc32 is there in this Node (20.15+); the table is a fallback for older builds.
const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
const crc32 = zlib.crc32 || ((buf) => {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
});

const isDir = (p) => { try { return fs.statSync(p).isDirectory(); } catch { return false; } };
const isFile = (p) => { try { return fs.statSync(p).isFile(); } catch { return false; } };
const iso = (date) => date.toISOString().replace(/\.\d{3}Z$/, 'Z');
const enc = encodeURIComponent;

function send(res, status, body, type, headers = {}) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': body.length, ...headers });
  res.end(body);
}
const json = (res, status, obj) => send(res, status, Buffer.from(JSON.stringify(obj)), 'application/json; charset=utf-8');
const notFound = (res) => json(res, 404, { message: 'Not Found' });

// Folder holding the files of a ref: "main" (or none) is tree/, a release tag is its source/ (else tree/).
function sourceDir(repoDir, ref) {
  const tree = path.join(repoDir, 'tree');
  if (!ref || ref === 'main') return isDir(tree) ? tree : null;
  const tagDir = path.join(repoDir, 'releases', ref);
  if (!isDir(tagDir)) return null;
  return [path.join(tagDir, 'source'), tree].find(isDir) || null;
}

function releases(owner, repo, repoDir) {
  const dir = path.join(repoDir, 'releases');
  if (!isDir(dir)) return [];
  return fs.readdirSync(dir, { withFileTypes: true }).filter((d) => d.isDirectory()).map(({ name: tag }) => {
    const tagDir = path.join(dir, tag), assetDir = path.join(tagDir, 'assets');
    const metaFile = path.join(tagDir, 'release.json');
    const meta = isFile(metaFile) ? JSON.parse(fs.readFileSync(metaFile, 'utf8')) : {};
    const files = isDir(assetDir) ? fs.readdirSync(assetDir).filter((f) => isFile(path.join(assetDir, f))).sort() : [];
    return {
      tag_name: tag,
      name: meta.name ?? tag,
      body: meta.body ?? '',
      published_at: meta.published_at ?? iso(fs.statSync(tagDir).mtime),
      html_url: `${base}/${owner}/${repo}/releases/tag/${enc(tag)}`,
      zipball_url: `${base}/repos/${owner}/${repo}/zipball/${enc(tag)}`,
      assets: files.map((name) => ({
        name,
        size: fs.statSync(path.join(assetDir, name)).size,
        content_type: 'application/octet-stream',
        browser_download_url: `${base}/${owner}/${repo}/releases/download/${enc(tag)}/${enc(name)}`,
      })),
    };
  }).sort((a, b) => Date.parse(b.published_at) - Date.parse(a.published_at));
}

function buildZip(dir, top) {
  const parts = [], central = [];
  let offset = 0;
  for (const rel of ['', ...fs.readdirSync(dir, { recursive: true }).sort()]) { // '' is the top folder itself
    const full = path.join(dir, rel), stat = fs.lstatSync(full), folder = stat.isDirectory(), mtime = stat.mtime;
    if (!folder && !stat.isFile()) continue; // skip symlinks and the like
    const name = Buffer.from(top + rel + (folder && rel ? '/' : ''));
    const raw = folder ? Buffer.alloc(0) : fs.readFileSync(full);
    const data = folder ? raw : zlib.deflateRawSync(raw), crc = crc32(raw);
    const time = (mtime.getHours() << 11) | (mtime.getMinutes() << 5) | (mtime.getSeconds() >> 1);
    const date = (Math.max(mtime.getFullYear() - 1980, 0) << 9) | ((mtime.getMonth() + 1) << 5) | mtime.getDate();
    const local = Buffer.alloc(30);
    local.writeUInt32LE(0x04034b50, 0); local.writeUInt16LE(20, 4); local.writeUInt16LE(0x0800, 6);
    local.writeUInt16LE(folder ? 0 : 8, 8); local.writeUInt16LE(time, 10); local.writeUInt16LE(date, 12);
    local.writeUInt32LE(crc, 14); local.writeUInt32LE(data.length, 18); local.writeUInt32LE(raw.length, 22);
    local.writeUInt16LE(name.length, 26);
    const cen = Buffer.alloc(46);
    cen.writeUInt32LE(0x02014b50, 0); cen.writeUInt16LE(0x0314, 4); local.copy(cen, 6, 4, 30);
    cen.writeUInt32LE(folder ? 0o40755 * 65536 + 0x10 : 0o100644 * 65536, 38); cen.writeUInt32LE(offset, 42);
    parts.push(local, name, data); central.push(cen, name);
    offset += 30 + name.length + data.length;
  }
  const cd = Buffer.concat(central), end = Buffer.alloc(22), count = central.length / 2;
  end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(count, 8); end.writeUInt16LE(count, 10);
  end.writeUInt32LE(cd.length, 12); end.writeUInt32LE(offset, 16);
  return Buffer.concat([...parts, cd, end]);
}

function sendZip(res, owner, repo, repoDir, ref) {
  const dir = sourceDir(repoDir, ref);
  if (!dir) return notFound(res);
  send(res, 200, buildZip(dir, `${owner}-${repo}-${ref}/`), 'application/zip',
    { 'Content-Disposition': `attachment; filename=${owner}-${repo}-${ref}.zip` });
}

function sendFile(req, res, file, type) {
  const size = fs.statSync(file).size, range = /^bytes=(\d+)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = size - 1, status = 200;
  const headers = { 'Content-Type': type, 'Accept-Ranges': 'bytes' };
  if (range) {
    start = Number(range[1]); end = range[2] ? Math.min(Number(range[2]), size - 1) : size - 1;
    if (start >= size || start > end) return send(res, 416, Buffer.alloc(0), type, { 'Content-Range': `bytes */${size}` });
    status = 206; headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  res.writeHead(status, { ...headers, 'Content-Length': end - start + 1 });
  if (size === 0 || req.method === 'HEAD') return res.end();
  fs.createReadStream(file, { start, end }).on('error', () => res.destroy()).pipe(res);
}

function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const segs = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (!['GET', 'HEAD'].includes(req.method) || segs.some((s) => s.includes('..') || /[\\/\0]/.test(s))) return notFound(res);
  const api = segs[0] === 'repos', [owner, repo, ...rest] = api ? segs.slice(1) : segs;
  const repoDir = owner && repo ? path.join(root, owner, repo) : null;
  if (!repoDir || !isDir(repoDir)) return notFound(res);
  const route = (api ? 'api/' : 'web/') + rest.join('/');

  if (api && rest.length === 0) {
    return json(res, 200, { name: repo, full_name: `${owner}/${repo}`, default_branch: 'main', html_url: `${base}/${owner}/${repo}` });
  }
  if (route === 'api/releases') {
    const perPage = Number(url.searchParams.get('per_page')) || 30, page = Number(url.searchParams.get('page')) || 1;
    const size = Math.min(Math.max(Math.floor(perPage), 1), 100), from = (Math.max(Math.floor(page), 1) - 1) * size;
    return json(res, 200, releases(owner, repo, repoDir).slice(from, from + size));
  }
  if (route === 'api/releases/latest') {
    const [latest] = releases(owner, repo, repoDir);
    return latest ? json(res, 200, latest) : notFound(res);
  }
  if (api && rest[0] === 'zipball' && rest.length <= 2) return sendZip(res, owner, repo, repoDir, rest[1] || 'main');
  if (api && rest[0] === 'contents' && rest.length >= 2) {
    const dir = sourceDir(repoDir, url.searchParams.get('ref')), rel = rest.slice(1).join('/');
    const file = dir && path.join(dir, ...rest.slice(1));
    if (!file || !isFile(file)) return notFound(res);
    if ((req.headers.accept || '').includes('raw')) return sendFile(req, res, file, 'application/octet-stream');
    const bytes = fs.readFileSync(file);
    return json(res, 200, { name: path.basename(file), path: rel, size: bytes.length, type: 'file', encoding: 'base64', content: bytes.toString('base64') });
  }
  if (!api && rest.length === 4 && rest[0] === 'releases' && rest[1] === 'download') {
    const file = path.join(repoDir, 'releases', rest[2], 'assets', rest[3]);
    return isFile(file) ? sendFile(req, res, file, 'application/octet-stream') : notFound(res);
  }
  const archive = /^web\/archive\/refs\/(heads|tags)\/([^/]+)\.zip$/.exec(route);
  if (archive && (archive[1] === 'heads') === (archive[2] === 'main')) return sendZip(res, owner, repo, repoDir, archive[2]);
  notFound(res);
}

const server = http.createServer((req, res) => {
  try { handle(req, res); } catch (err) {
    if (err instanceof URIError) return notFound(res);
    if (!res.headersSent) json(res, 500, { message: String(err.message || err) }); else res.destroy();
  }
});
server.listen(Number(process.argv[3]) || 0, '127.0.0.1', () => {
  const { port } = server.address();
  base = `http://127.0.0.1:${port}`;
  process.stdout.write(`listening ${port}\n`);
});
