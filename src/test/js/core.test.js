const test = require('node:test');
const assert = require('node:assert');
const { openPage, wait } = require('./page');

test('core asks initMaker once loaded, and turns pages on arrow keys and swipes', async () => {
  const page = openPage('<p>Texto</p>');
  const { window, document, requests } = page;
  await wait(50);
  assert.deepStrictEqual(requests, ['/action/initMaker']);

  document.body.dispatchEvent(new window.KeyboardEvent('keydown', { key: 'ArrowRight', bubbles: true }));
  document.body.dispatchEvent(new window.KeyboardEvent('keydown', { key: 'ArrowLeft', bubbles: true }));
  const touch = (type, x, y) => {
    const event = new window.Event(type, { bubbles: true });
    event.touches = type === 'touchstart' ? [{ clientX: x, clientY: y }] : [];
    event.changedTouches = [{ clientX: x, clientY: y }];
    document.body.dispatchEvent(event);
  };
  touch('touchstart', 300, 200);
  touch('touchend', 100, 210);
  touch('touchstart', 100, 200);
  touch('touchend', 300, 150);
  touch('touchstart', 100, 200);
  touch('touchend', 140, 400);
  assert.deepStrictEqual(requests.slice(1),
    ['/action/nextPage', '/action/previousPage', '/action/nextPage', '/action/previousPage']);
});

test('core sends external links and unit PDFs to the viewer', () => {
  const { window, document, requests } = openPage(
    '<a id="out" href="https://example.com/a?b=1">fora</a><a id="pdf" href="docs/Guia%201.pdf">pdf</a>');
  window.norroto.prepareExternalLink();
  window.norroto.prepareExternalPdf();
  document.getElementById('out').click();
  document.getElementById('pdf').click();
  assert.deepStrictEqual(requests.filter((r) => r !== '/action/initMaker'), [
    '/action/openExternalLink?url=https://example.com/a?b=1',
    '/action/openExternalPdf?file=pages/docs/Guia 1.pdf&folderId=UNIT1'
  ]);
});
