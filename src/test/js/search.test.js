const test = require('node:test');
const assert = require('node:assert');
const { openPage } = require('./page');

test('NorrotoSearch marks the n-th occurrence, ignoring case and accents, as FullTextSearch counts', () => {
  const { window, document } = openPage('<p>Café com cafe.</p><div>Um ca<i>FÉ</i>   forte e cafeína.</div>');
  assert.strictEqual(window.NorrotoSearch('cafe', '3'), true);
  const marks = document.querySelectorAll('mark[data-norroto-search]');
  assert.deepStrictEqual([...marks].map((m) => m.textContent), ['ca', 'FÉ']);

  window.NorrotoSearch('CAFÉ', '4');
  assert.strictEqual(document.querySelector('mark').textContent, 'cafe');
  assert.strictEqual(document.querySelector('mark').nextSibling.data, 'ína.');
  assert.strictEqual(window.NorrotoSearch('cafe', '5'), false);

  window.NorrotoSearch('fé forte', 1);
  assert.strictEqual([...document.querySelectorAll('mark')].map((m) => m.textContent).join('|'), 'FÉ|   forte');

  window.removeSearchHighlight();
  assert.strictEqual(document.querySelectorAll('mark').length, 0);
  assert.strictEqual(document.body.textContent, 'Café com cafe.Um caFÉ   forte e cafeína.');
});

test('NorrotoSearch counts in the viewer\'s page, as the index reads it from its noscript', () => {
  const page = (n, text) => `<section><noscript data-page-title="Página ${n}"><div data-ntx-page-separator="pag ${n}"></div><p>${text}</p></noscript><p>${text}</p></section>`;
  const { window, document } = openPage(page(4, 'Um rio.') + page(5, 'Outro rio, o mesmo rio.'));
  window.eval("norroto.currentPageIndex='5';");
  assert.strictEqual(window.NorrotoSearch('rio', '2'), true);
  const mark = document.querySelector('mark[data-norroto-search]');
  assert.strictEqual(mark.nextSibling.data, '.');
  assert.strictEqual(mark.closest('section').textContent.includes('mesmo'), true);
});
