/*
 * Full-text search on a MAKER page: window.NorrotoSearch(query, position) marks the position-th
 * occurrence of query (counted from 1) in the viewer's page and scrolls to it;
 * window.removeSearchHighlight() clears it.
 * Occurrences are counted as FullTextSearch.findOccurrences counts them in the page's indexed text
 * (Jsoup's text(): whitespace collapsed, a space between blocks): lower-cased, accents stripped
 * (NFD without combining marks), each search starting query.length characters after the last hit.
 */
(function () {
  'use strict';

  const ATTRIBUTE = 'data-norroto-search';
  const SKIPPED = /^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|TEMPLATE)$/;
  const BLOCKS = /^(ADDRESS|ARTICLE|ASIDE|BLOCKQUOTE|DD|DIV|DL|DT|FIELDSET|FIGCAPTION|FIGURE|FOOTER|FORM|H[1-6]|HEADER|HR|LI|MAIN|NAV|OL|P|PRE|SECTION|TABLE|TBODY|TD|TFOOT|TH|THEAD|TR|UL)$/;

  function fold(text) {
    return text.toLowerCase().normalize('NFD').replace(/[\u0300-\u036f]/g, '');
  }

  function blockOf(node) {
    let el = node.parentNode;
    while (el !== document.body && !BLOCKS.test(el.nodeName)) {
      el = el.parentNode;
    }
    return el;
  }

  /**
   * The element that holds the viewer's page (norroto.currentPageIndex): the index reads a page
   * from a noscript[data-page-title] whose separator is "pag N" (FullTextModernaExtractor), so its
   * occurrences are counted in that noscript's parent; a file without them counts in the body.
   */
  function pageRoot() {
    const index = window.norroto ? parseInt(window.norroto.currentPageIndex, 10) : NaN;
    for (const page of document.querySelectorAll('noscript[data-page-title]')) {
      const holder = page.querySelector('[data-ntx-page-separator]');
      const separator = holder ? holder.getAttribute('data-ntx-page-separator')
        : (/data-ntx-page-separator="([^"]*)"/.exec(page.textContent) || [])[1];
      if (separator && parseInt(separator.replace(/pag/g, '').split('\u20ac')[0].trim().split(',')[0], 10) === index) {
        return page.parentNode;
      }
    }
    return document.body;
  }

  /**
   * The page's text as the index holds it, folded, with where each of its characters comes from
   * ({node, from, to} in a text node, or null for a space put between two blocks).
   */
  function pageText(root) {
    const walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, {
      acceptNode: function (node) {
        for (let el = node.parentNode; el !== document.body; el = el.parentNode) {
          if (SKIPPED.test(el.nodeName)) {
            return NodeFilter.FILTER_REJECT;
          }
        }
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    let text = '';
    const origin = [];
    let space = null;       // where the pending space comes from, once text has started
    let lastBlock = null;
    for (let node = walker.nextNode(); node; node = walker.nextNode()) {
      const block = blockOf(node);
      if (text && block !== lastBlock && !space) {
        space = { between: true };
      }
      lastBlock = block;
      for (let i = 0; i < node.data.length;) {
        const char = String.fromCodePoint(node.data.codePointAt(i));
        const at = { node: node, from: i, to: i + char.length };
        i += char.length;
        if (/\s/.test(char)) {
          if (text && (!space || space.between)) {
            space = at;
          }
          continue;
        }
        if (space) {
          text += ' ';
          origin.push(space.between ? null : space);
          space = null;
        }
        const folded = fold(char);
        text += folded;
        for (let k = 0; k < folded.length; k++) {
          origin.push(at);
        }
      }
    }
    return { text: text, origin: origin };
  }

  /** Wraps the characters origin[start..end) in <mark> elements, one per text node. */
  function mark(origin, start, end) {
    const parts = new Map();
    origin.slice(start, end).forEach(function (at) {
      if (at) {
        const part = parts.get(at.node);
        parts.set(at.node, part ? { from: Math.min(part.from, at.from), to: Math.max(part.to, at.to) } : { from: at.from, to: at.to });
      }
    });
    const marks = [];
    parts.forEach(function (part, node) {
      if (part.to < node.data.length) {
        node.splitText(part.to);
      }
      if (part.from > 0) {
        node = node.splitText(part.from);
      }
      const element = document.createElement('mark');
      element.setAttribute(ATTRIBUTE, '');
      element.style.backgroundColor = '#ff9600';
      element.style.color = 'inherit';
      node.parentNode.insertBefore(element, node);
      element.appendChild(node);
      marks.push(element);
    });
    return marks;
  }

  window.removeSearchHighlight = function () {
    document.querySelectorAll('[' + ATTRIBUTE + ']').forEach(function (element) {
      const parent = element.parentNode;
      while (element.firstChild) {
        parent.insertBefore(element.firstChild, element);
      }
      parent.removeChild(element);
      parent.normalize();
    });
  };

  /** Marks the position-th occurrence of query (position may come as a string, e.g. '3'). */
  window.NorrotoSearch = function (query, position) {
    window.removeSearchHighlight();
    const wanted = parseInt(position, 10);
    const folded = fold(String(query || ''));
    if (!folded || !(wanted > 0)) {
      return false;
    }
    const page = pageText(pageRoot());
    let at = -1;
    for (let count = 0, from = 0; count < wanted; count++, from = at + query.length) {
      at = page.text.indexOf(folded, from);
      if (at < 0) {
        return false;
      }
    }
    const marks = mark(page.origin, at, at + folded.length);
    if (marks.length && marks[0].scrollIntoView) {
      marks[0].scrollIntoView({ block: 'center' });
    }
    return marks.length > 0;
  };
})();
