/*
 * The `norroto` namespace of a MAKER page shown in ViewerActivity.
 * The viewer fills it on the "init-maker" broadcast (currentPublicationId, currentUser,
 * currentPageIndex, ...), which this script asks for with GET /action/initMaker once the page has
 * loaded. It also turns link clicks, swipes and arrow keys into the server's /action/... requests
 * and holds the helpers that the other page scripts share.
 */
(function () {
  'use strict';

  const norroto = window.norroto = window.norroto || {};

  /** GET /action/<action>?<params>; the local server answers "Ok" and sends a broadcast. */
  norroto.request = function (action, params) {
    const query = Object.keys(params || {})
      .map(function (name) { return encodeURIComponent(name) + '=' + encodeURIComponent(params[name]); })
      .join('&');
    const xhr = new XMLHttpRequest();
    xhr.open('GET', '/action/' + action + (query ? '?' + query : ''));
    xhr.send();
  };

  /** True once the init-maker values have arrived. */
  norroto.isReady = function () {
    return !!(norroto.currentUser && norroto.currentPublicationId);
  };

  let waiting = [];
  let waitTimer = null;

  /** Runs fn now if the init-maker values are here, else as soon as they arrive. */
  norroto.whenReady = function (fn) {
    if (norroto.isReady()) {
      fn();
      return;
    }
    waiting.push(fn);
    if (!waitTimer) {
      waitTimer = setInterval(function () {
        if (!norroto.isReady()) {
          return;
        }
        clearInterval(waitTimer);
        waitTimer = null;
        const ready = waiting;
        waiting = [];
        ready.forEach(function (f) { f(); });
      }, 50);
    }
  };

  /** localStorage key of one kind of data, per user, book and page, e.g. norroto.highlights.u1.b1.12 */
  norroto.storageKey = function (kind) {
    const user = norroto.currentUser || {};
    let userId = user.id && user.id !== 'null' ? user.id : user.login;
    if (!userId && window.NorrotoAPI) {
      userId = window.NorrotoAPI.getUserId();
    }
    return ['norroto', kind, userId, norroto.currentPublicationId, norroto.currentPageIndex].join('.');
  };

  const SKIPPED = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1, TEMPLATE: 1 };

  /** The page's text nodes in document order, each with its start in the page's whole text. */
  norroto.textNodes = function () {
    const walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
      acceptNode: function (node) {
        for (let el = node.parentNode; el && el !== document.body; el = el.parentNode) {
          if (SKIPPED[el.nodeName]) {
            return NodeFilter.FILTER_REJECT;
          }
        }
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    const entries = [];
    let start = 0;
    for (let node = walker.nextNode(); node; node = walker.nextNode()) {
      entries.push({ node: node, start: start, end: start + node.data.length });
      start += node.data.length;
    }
    return entries;
  };

  /** Offset in the page's whole text of a DOM point (container, offset). */
  norroto.textOffset = function (container, offset, entries) {
    entries = entries || norroto.textNodes();
    for (const entry of entries) {
      if (entry.node === container) {
        return entry.start + offset;
      }
    }
    const point = document.createRange();
    point.setStart(container, offset);
    for (const entry of entries) {
      if (point.comparePoint(entry.node, 0) >= 0) {
        return entry.start;
      }
    }
    return entries.length ? entries[entries.length - 1].end : 0;
  };

  /* Links: one listener, armed by the viewer's prepareExternalLink / prepareExternalPdf calls. */

  let externalLinks = false;
  let externalPdf = false;
  let linkListener = false;

  function onLinkClick(event) {
    const link = event.target.closest ? event.target.closest('a[href]') : null;
    if (!link || event.defaultPrevented) {
      return;
    }
    const url = new URL(link.getAttribute('href'), location.href);
    if (url.protocol === 'javascript:') {
      return;
    }
    if (url.origin !== location.origin) {
      if (externalLinks) {
        event.preventDefault();
        norroto.request('openExternalLink', { url: url.href });
      }
      return;
    }
    // A unit's file is served as /file/<folderId>/<path inside the unit>.
    const unitFile = url.pathname.match(/^\/file\/([^/]+)\/(.+\.pdf)$/i);
    if (externalPdf && unitFile) {
      event.preventDefault();
      norroto.request('openExternalPdf', {
        file: decodeURIComponent(unitFile[2]),
        folderId: decodeURIComponent(unitFile[1])
      });
    }
  }

  function listenToLinks() {
    if (!linkListener) {
      linkListener = true;
      document.addEventListener('click', onLinkClick);
    }
  }

  /** A link that leaves the local server asks /action/openExternalLink?url= */
  norroto.prepareExternalLink = function () {
    externalLinks = true;
    listenToLinks();
  };

  /** A link to a PDF in the unit asks /action/openExternalPdf?file=&folderId= */
  norroto.prepareExternalPdf = function () {
    externalPdf = true;
    listenToLinks();
  };

  /* Page turns: a horizontal swipe or an arrow key. */

  function busy() {
    return (norroto.draw && norroto.draw.enabled) || String(window.getSelection()) !== '';
  }

  let touchStart = null;

  document.addEventListener('touchstart', function (event) {
    const touch = event.touches.length === 1 ? event.touches[0] : null;
    touchStart = touch ? { x: touch.clientX, y: touch.clientY } : null;
  }, { passive: true });

  document.addEventListener('touchend', function (event) {
    const start = touchStart;
    touchStart = null;
    if (!start || !event.changedTouches.length || busy()) {
      return;
    }
    const dx = event.changedTouches[0].clientX - start.x;
    const dy = event.changedTouches[0].clientY - start.y;
    if (Math.abs(dx) >= 80 && Math.abs(dx) > 2 * Math.abs(dy)) {
      norroto.request(dx < 0 ? 'nextPage' : 'previousPage');
    }
  });

  document.addEventListener('keydown', function (event) {
    const target = event.target;
    if (event.altKey || event.ctrlKey || event.metaKey || busy() ||
        /^(INPUT|TEXTAREA|SELECT)$/.test(target.nodeName) || target.isContentEditable) {
      return;
    }
    if (event.key === 'ArrowRight') {
      norroto.request('nextPage');
    } else if (event.key === 'ArrowLeft') {
      norroto.request('previousPage');
    }
  });

  /* Ask the viewer for the init-maker values once the page has loaded. */

  if (document.readyState === 'complete') {
    norroto.request('initMaker');
  } else {
    window.addEventListener('load', function () { norroto.request('initMaker'); });
  }
})();
