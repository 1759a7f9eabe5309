const test = require('node:test');
const assert = require('node:assert');
const { openPage, wait } = require('./page');

test('a selection is highlighted, stored per user, book and page, shown again by load, and commented', async () => {
  const page = openPage('<p id="p">The <b>quick brown</b> fox jumps.</p>');
  const { window, document, requests } = page;
  const highlighter = window.norroto.highlighter;
  page.initMaker(12);
  await wait(50);
  requests.length = 0;

  // Select "quick brown fox" across the <b> element.
  const range = document.createRange();
  range.setStart(document.querySelector('b').firstChild, 0);
  range.setEnd(document.getElementById('p').lastChild, 4);
  window.getSelection().addRange(range);
  document.dispatchEvent(new window.Event('selectionchange'));
  await wait(300);
  assert.deepStrictEqual(requests, ['/action/showSelectionBar']);

  highlighter.highlight();
  assert.strictEqual(requests.at(-1), '/action/hideSelectionBar');
  const stored = JSON.parse(window.localStorage.getItem('norroto.highlights.u1.B1.12'));
  assert.deepStrictEqual(stored.map((h) => h.text), ['quick brown fox']);

  highlighter.removeAll();
  assert.strictEqual(document.querySelectorAll('[data-norroto-highlight]').length, 0);
  highlighter.load();
  const spans = document.querySelectorAll('[data-norroto-highlight]');
  assert.strictEqual([...spans].map((s) => s.textContent).join(''), 'quick brown fox');
  assert.strictEqual(document.body.textContent, 'The quick brown fox jumps.');

  // A tap on the highlight, then a comment saved by CommentHighlightActivity.
  spans[0].click();
  const id = stored[0].id;
  assert.strictEqual(requests.at(-1), `/action/showSelectionBar?annotation={"id":"${id}","text":"quick brown fox"}&showCommentView=false`);
  highlighter.highlight(true);
  highlighter.onCommentResult('{"semantics":"doubt","text":"Por quê?","link":""}');
  highlighter.cleanRanges();
  document.querySelector('[data-norroto-highlight]').click();
  const annotation = JSON.parse(requests.at(-1).match(/annotation=(.*)&/)[1]);
  assert.deepStrictEqual(annotation, { id, text: 'quick brown fox', note: 'Por quê?', semantics: 'doubt' });
  assert.match(requests.at(-1), /showCommentView=true$/);

  highlighter.removeCurrentHighlight(id);
  assert.deepStrictEqual(JSON.parse(window.localStorage.getItem('norroto.highlights.u1.B1.12')), []);
  assert.strictEqual(document.querySelectorAll('[data-norroto-highlight]').length, 0);
});
