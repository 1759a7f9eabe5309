const test = require('node:test');
const assert = require('node:assert');
const { openPage, wait } = require('./page');

test('draw stores a square per page, undo removes it and redo brings it back', async () => {
  const page = openPage('<p>Texto</p>');
  const { window, document, requests } = page;
  const draw = window.norroto.draw;
  draw.init('#F4C946', '3', 'pick', 'portrait');
  page.initMaker(7);
  await wait(100);
  assert.ok(requests.includes('/action/enableDrawButton'));

  draw.enable();
  draw.useTool('square');
  draw.useColor('#ff0000');
  const canvas = document.querySelector('canvas[data-norroto-draw]');
  for (const [type, x, y] of [['pointerdown', 10, 20], ['pointermove', 60, 50], ['pointerup', 110, 80]]) {
    canvas.dispatchEvent(new window.MouseEvent(type, { clientX: x, clientY: y, bubbles: true }));
  }
  const stored = () => JSON.parse(window.localStorage.getItem('norroto.drawings.u1.B1.7'));
  assert.deepStrictEqual(stored(), [{ type: 'square', color: '#ff0000', width: 3, x1: 10, y1: 20, x2: 110, y2: 80 }]);

  draw.useTool('undo');
  assert.deepStrictEqual(stored(), []);
  draw.useTool('redo');
  assert.strictEqual(stored().length, 1);

  draw.useTool('pick');
  canvas.dispatchEvent(new window.MouseEvent('pointerdown', { clientX: 50, clientY: 20, bubbles: true }));
  canvas.dispatchEvent(new window.MouseEvent('pointerup', { clientX: 50, clientY: 20, bubbles: true }));
  draw.useTool('erase');
  assert.deepStrictEqual(stored(), []);
});
