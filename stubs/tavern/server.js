// Stand-in for the tavern server, a host program that no registry serves: the app lays it out as its core
// folder and runs it with node. It keeps the user data tree and answers HTTP on the given port.
const http = require('http');
const fs = require('fs');
const path = require('path');

const args = process.argv.slice(2);
const port = Number(args[args.indexOf('--port') + 1]) || 8000;
const version = require('./package.json').version;

for (const dir of ['characters', 'chats', 'extensions', 'groups', 'worlds']) {
    fs.mkdirSync(path.join(__dirname, 'data', 'default-user', dir), { recursive: true });
}

http.createServer((req, res) => {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ status: 'ok', version }));
}).listen(port, '127.0.0.1', () => console.log(`listening ${port}`));
