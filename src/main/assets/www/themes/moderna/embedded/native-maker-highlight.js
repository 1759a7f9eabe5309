/*
 * norroto.highlighter: text highlights and their comments on a MAKER page.
 * A text selection asks /action/showSelectionBar (no annotation: a new selection), a tap on a
 * highlight asks it with the highlight's annotation JSON ({id, note, semantics, link}), and an
 * emptied selection asks /action/hideSelectionBar. Highlights are kept per user, book and page in
 * localStorage as offsets in the page's whole text (see norroto.textNodes).
 */
(function () {
  'use strict';

  const norroto = window.norroto;
  const ATTRIBUTE = 'data-norroto-highlight';
  const COLOR = 'rgba(255, 214, 0, 0.45)';

  let highlights = [];       // this page's highlights: {id, start, end, text, note, semantics, link}
  let selection = null;      // {start, end, text} of the new selection the bar was shown for
  let currentId = null;      // the highlight the bar or the comment screen is about
  let barShown = null;       // null, 'selection' or 'annotation'
  let selectionTimer = null;

  function save() {
    localStorage.setItem(norroto.storageKey('highlights'), JSON.stringify(highlights));
  }

  function find(id) {
    return highlights.filter(function (h) { return h.id === id; })[0];
  }

  function spansOf(id) {
    return Array.prototype.filter.call(document.querySelectorAll('[' + ATTRIBUTE + ']'), function (span) {
      return !id || span.getAttribute(ATTRIBUTE) === id;
    });
  }

  function unwrap(span) {
    const parent = span.parentNode;
    while (span.firstChild) {
      parent.insertBefore(span.firstChild, span);
    }
    parent.removeChild(span);
    parent.normalize();
  }

  function style(span, h) {
    span.style.backgroundColor = COLOR;
    span.style.borderBottom = h.note ? '2px dotted #e65100' : '';
    span.title = h.note || '';
  }

  /** Wraps the text between h.start and h.end in spans carrying the highlight's id. */
  function render(h) {
    norroto.textNodes().forEach(function (entry) {
      const from = Math.max(h.start, entry.start) - entry.start;
      const to = Math.min(h.end, entry.end) - entry.start;
      if (from >= to || !entry.node.data.slice(from, to).trim()) {
        return;
      }
      let node = entry.node;
      if (to < node.data.length) {
        node.splitText(to);
      }
      if (from > 0) {
        node = node.splitText(from);
      }
      const span = document.createElement('span');
      span.setAttribute(ATTRIBUTE, h.id);
      style(span, h);
      node.parentNode.insertBefore(span, node);
      span.appendChild(node);
    });
  }

  /** The JSON the viewer reads: note, semantics and link only once the highlight has a comment. */
  function annotation(h) {
    const data = { id: h.id, text: h.text };
    if (h.semantics) {
      data.note = h.note || '';
      data.semantics = h.semantics;
      if (h.link) {
        data.link = h.link;
      }
    }
    return data;
  }

  function hideBar() {
    barShown = null;
    norroto.request('hideSelectionBar');
  }

  function checkSelection() {
    const current = window.getSelection();
    if (current.rangeCount && !current.isCollapsed && current.toString().trim()) {
      const range = current.getRangeAt(0);
      if (!document.body.contains(range.commonAncestorContainer)) {
        return;
      }
      const entries = norroto.textNodes();
      selection = {
        start: norroto.textOffset(range.startContainer, range.startOffset, entries),
        end: norroto.textOffset(range.endContainer, range.endOffset, entries),
        text: current.toString()
      };
      currentId = null;
      barShown = 'selection';
      norroto.request('showSelectionBar');
    } else if (barShown === 'selection') {
      selection = null;
      hideBar();
    }
  }

  document.addEventListener('selectionchange', function () {
    clearTimeout(selectionTimer);
    selectionTimer = setTimeout(checkSelection, 250);
  });

  document.addEventListener('click', function (event) {
    const span = event.target.closest ? event.target.closest('[' + ATTRIBUTE + ']') : null;
    if (span && window.getSelection().isCollapsed) {
      const h = find(span.getAttribute(ATTRIBUTE));
      if (h) {
        clearTimeout(selectionTimer);
        selection = null;
        currentId = h.id;
        barShown = 'annotation';
        norroto.request('showSelectionBar', {
          annotation: JSON.stringify(annotation(h)),
          showCommentView: !!h.note
        });
      }
    } else if (barShown === 'annotation' && window.getSelection().isCollapsed) {
      currentId = null;
      hideBar();
    }
  });

  norroto.highlighter = {
    /** Shows this page's stored highlights (once the init-maker values are here). */
    load: function () {
      norroto.whenReady(function () {
        norroto.highlighter.removeAll();
        highlights = JSON.parse(localStorage.getItem(norroto.storageKey('highlights')) || '[]');
        highlights.forEach(render);
      });
    },

    /** Takes the shown highlights off the page; what is stored stays. */
    removeAll: function () {
      spansOf().forEach(unwrap);
      highlights = [];
      selection = null;
      currentId = null;
    },

    /**
     * Highlights the current selection. With a comment, the comment screen follows and its
     * result comes to onCommentResult; without, the selection bar is closed.
     */
    highlight: function (withComment) {
      if (selection) {
        const h = {
          id: 'h' + Date.now().toString(36) + Math.random().toString(36).slice(2, 6),
          start: Math.min(selection.start, selection.end),
          end: Math.max(selection.start, selection.end),
          text: selection.text
        };
        highlights.push(h);
        save();
        render(h);
        currentId = h.id;
        selection = null;
      }
      barShown = withComment ? 'annotation' : null;
      window.getSelection().removeAllRanges();
      if (!withComment) {
        hideBar();
      }
    },

    /** Deletes a highlight and its comment. */
    removeCurrentHighlight: function (id) {
      highlights = highlights.filter(function (h) { return h.id !== id; });
      save();
      spansOf(id).forEach(unwrap);
      currentId = null;
      hideBar();
    },

    /** Forgets the selection and the highlight the bar was about (the viewer closed its bar). */
    cleanRanges: function () {
      clearTimeout(selectionTimer);
      window.getSelection().removeAllRanges();
      selection = null;
      currentId = null;
      barShown = null;
    },

    /** data: CommentHighlightActivity's JSON {semantics, text, link}; none when nothing was saved. */
    onCommentResult: function (data) {
      const h = find(currentId);
      if (!data || !h) {
        return;
      }
      const comment = JSON.parse(data);
      h.note = comment.text;
      h.semantics = comment.semantics;
      h.link = comment.link || null;
      save();
      spansOf(h.id).forEach(function (span) { style(span, h); });
    }
  };
})();
