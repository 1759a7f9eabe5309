// Opens a MAKER page in jsdom with the page scripts injected as HttpServer.appendModernaScripts
// does; the /action/... requests they make are recorded instead of sent.
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const EMBEDDED = path.join(__dirname, '../../main/assets/www/themes/moderna/embedded');
const SCRIPTS = ['native-analytics.js', 'native-maker-core.js', 'native-maker-zwibbler.js',
  'search-highlight.js', 'native-maker-highlight.js'];

function openPage(body) {
  const virtualConsole = new VirtualConsole();
  virtualConsole.on('jsdomError', (error) => {
    if (!/Not implemented/.test(error.message)) console.error(error);
  });
  const dom = new JSDOM(`<!DOCTYPE html><html><head></head><body>${body}</body></html>`, {
    url: 'http://127.0.0.1:8000/file/UNIT1/pages/index_alu.html',
    runScripts: 'outside-only',
    pretendToBeVisual: true,
    virtualConsole
  });
  const window = dom.window;
  const requests = [];
  window.XMLHttpRequest = class {
    open(method, url) { this.url = url; }
    send() { requests.push(decodeURIComponent(this.url)); }
  };
  window.eval('window.NorrotoAPI={getUserId: function(){return "u1"}}');
  for (const name of SCRIPTS) {
    window.eval(fs.readFileSync(path.join(EMBEDDED, name), 'utf8'));
  }
  return {
    window,
    document: window.document,
    requests,
    // What ViewerActivity evaluates on the init-maker broadcast.
    initMaker(pageIndex = 12) {
      window.eval(`norroto.currentPublicationId="B1";norroto.currentPublicationVersionId="V1"; norroto.currentProfile="alu";norroto.currentUser={id:"u1", login: "ana"};norroto.applicationId="app";norroto.appVersion="1";norroto.currentPageIndex='${pageIndex}';`);
    }
  };
}

const wait = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

module.exports = { openPage, wait };
