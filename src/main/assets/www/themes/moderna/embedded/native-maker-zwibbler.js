/*
 * norroto.draw: drawing on a canvas laid over a MAKER page, driven by the viewer's DrawPopupWindow
 * (tools "pick", "square", "circle", "line", "arrow", "brush", "text", and the actions "undo",
 * "redo", "erase"). Drawings are kept per user, book and page in localStorage and drawn again by
 * init, which then asks /action/enableDrawButton.
 */
(function () {
  'use strict';

  const norroto = window.norroto;
  const SHAPES = ['square', 'circle', 'line', 'arrow', 'brush'];

  let canvas = null;
  let shapes = [];       // {type, color, width, x1, y1, x2, y2} | {type: 'brush', color, width, points}
                         // | {type: 'text', color, opacity, size, x, y, text}
  let undoStack = [];    // earlier states of shapes, as JSON
  let redoStack = [];
  let selected = -1;     // index of the shape picked with "pick"
  let gesture = null;    // the shape being drawn, or the picked shape being moved
  let editor = null;     // the textarea of the "text" tool

  const draw = norroto.draw = {
    enabled: false,
    tool: 'pick',
    color: '#F4C946',
    lineWidth: 3,
    textColor: '#000000',
    textOpacity: 1,
    textSize: 20,
    orientation: null
  };

  function save() {
    if (norroto.isReady()) {
      localStorage.setItem(norroto.storageKey('drawings'), JSON.stringify(shapes));
    }
  }

  /** Records the current state for undo, before a change. */
  function remember() {
    undoStack.push(JSON.stringify(shapes));
    redoStack = [];
  }

  function change(update) {
    remember();
    update();
    save();
    paint();
  }

  function bounds(s) {
    if (s.type === 'text') {
      const lines = s.text.split('\n');
      const width = Math.max.apply(null, lines.map(function (l) { return l.length; })) * s.size * 0.6;
      return { x1: s.x, y1: s.y, x2: s.x + width, y2: s.y + lines.length * s.size * 1.2 };
    }
    const xs = s.points ? s.points.map(function (p) { return p[0]; }) : [s.x1, s.x2];
    const ys = s.points ? s.points.map(function (p) { return p[1]; }) : [s.y1, s.y2];
    return {
      x1: Math.min.apply(null, xs), y1: Math.min.apply(null, ys),
      x2: Math.max.apply(null, xs), y2: Math.max.apply(null, ys)
    };
  }

  function move(s, dx, dy) {
    if (s.points) {
      s.points.forEach(function (p) { p[0] += dx; p[1] += dy; });
    } else if (s.type === 'text') {
      s.x += dx;
      s.y += dy;
    } else {
      s.x1 += dx; s.x2 += dx;
      s.y1 += dy; s.y2 += dy;
    }
  }

  function shapeAt(x, y) {
    for (let i = shapes.length - 1; i >= 0; i--) {
      const b = bounds(shapes[i]);
      const slack = 8 + (shapes[i].width || 0);
      if (x >= b.x1 - slack && x <= b.x2 + slack && y >= b.y1 - slack && y <= b.y2 + slack) {
        return i;
      }
    }
    return -1;
  }

  function paintShape(ctx, s) {
    ctx.save();
    ctx.strokeStyle = ctx.fillStyle = s.color;
    ctx.lineWidth = s.width;
    ctx.lineCap = ctx.lineJoin = 'round';
    ctx.beginPath();
    if (s.type === 'text') {
      ctx.globalAlpha = s.opacity;
      ctx.font = s.size + 'px sans-serif';
      ctx.textBaseline = 'top';
      s.text.split('\n').forEach(function (line, i) { ctx.fillText(line, s.x, s.y + i * s.size * 1.2); });
    } else if (s.type === 'brush') {
      s.points.forEach(function (p, i) { ctx[i ? 'lineTo' : 'moveTo'](p[0], p[1]); });
    } else if (s.type === 'square') {
      ctx.rect(s.x1, s.y1, s.x2 - s.x1, s.y2 - s.y1);
    } else if (s.type === 'circle') {
      ctx.ellipse((s.x1 + s.x2) / 2, (s.y1 + s.y2) / 2, Math.abs(s.x2 - s.x1) / 2, Math.abs(s.y2 - s.y1) / 2, 0, 0, 2 * Math.PI);
    } else {
      ctx.moveTo(s.x1, s.y1);
      ctx.lineTo(s.x2, s.y2);
      if (s.type === 'arrow') {
        const angle = Math.atan2(s.y2 - s.y1, s.x2 - s.x1);
        const head = 10 + 2 * s.width;
        [-0.5, 0.5].forEach(function (turn) {
          ctx.moveTo(s.x2, s.y2);
          ctx.lineTo(s.x2 - head * Math.cos(angle + turn), s.y2 - head * Math.sin(angle + turn));
        });
      }
    }
    ctx.stroke();
    ctx.restore();
  }

  function paint() {
    const ctx = canvas && canvas.getContext && canvas.getContext('2d');
    if (!ctx) {
      return;
    }
    ctx.clearRect(0, 0, canvas.width, canvas.height);
    shapes.concat(gesture && gesture.shape ? [gesture.shape] : []).forEach(function (s) { paintShape(ctx, s); });
    if (shapes[selected]) {
      const b = bounds(shapes[selected]);
      ctx.save();
      ctx.setLineDash([5, 5]);
      ctx.strokeStyle = '#2196f3';
      ctx.strokeRect(b.x1 - 6, b.y1 - 6, b.x2 - b.x1 + 12, b.y2 - b.y1 + 12);
      ctx.restore();
    }
  }

  /** Makes the canvas as large as the page; its coordinates are the page's CSS pixels. */
  function resize() {
    const page = document.documentElement;
    const width = Math.max(page.scrollWidth, page.clientWidth);
    const height = Math.max(page.scrollHeight, page.clientHeight);
    canvas.style.width = width + 'px';
    canvas.style.height = height + 'px';
    canvas.width = width;
    canvas.height = height;
    paint();
  }

  function point(event) {
    const rect = canvas.getBoundingClientRect();
    return [event.clientX - rect.left, event.clientY - rect.top];
  }

  function closeEditor() {
    if (!editor) {
      return;
    }
    const text = editor.value.replace(/\s+$/, '');
    const shape = editor.shape;
    editor.parentNode.removeChild(editor);
    editor = null;
    if (text) {
      shape.text = text;
      change(function () { shapes.push(shape); });
    }
  }

  function openEditor(p) {
    editor = document.createElement('textarea');
    editor.shape = { type: 'text', color: draw.textColor, opacity: draw.textOpacity, size: draw.textSize, x: p[0], y: p[1] };
    editor.setAttribute('style', 'position:absolute;z-index:100001;background:transparent;border:1px dashed #2196f3;' +
      'margin:0;padding:0;resize:both;font:' + draw.textSize + 'px sans-serif;color:' + draw.textColor + ';opacity:' + draw.textOpacity +
      ';left:' + (canvas.offsetLeft + p[0]) + 'px;top:' + (canvas.offsetTop + p[1]) + 'px');
    editor.addEventListener('blur', closeEditor);
    editor.addEventListener('keydown', function (event) {
      if (event.key === 'Enter' && !event.shiftKey) {
        event.preventDefault();
        closeEditor();
      }
    });
    canvas.parentNode.appendChild(editor);
    editor.focus();
  }

  function onPointerDown(event) {
    const p = point(event);
    event.preventDefault();
    if (canvas.setPointerCapture && event.pointerId !== undefined) {
      try { canvas.setPointerCapture(event.pointerId); } catch (e) { /* not an active pointer */ }
    }
    if (editor) {
      closeEditor();
    } else if (draw.tool === 'text') {
      gesture = { text: p };
    } else if (draw.tool === 'pick') {
      selected = shapeAt(p[0], p[1]);
      gesture = selected >= 0 ? { from: p, before: JSON.stringify(shapes), moved: false } : null;
      paint();
    } else if (draw.tool === 'brush') {
      gesture = { shape: { type: 'brush', color: draw.color, width: draw.lineWidth, points: [p] } };
    } else if (SHAPES.indexOf(draw.tool) >= 0) {
      gesture = { shape: { type: draw.tool, color: draw.color, width: draw.lineWidth, x1: p[0], y1: p[1], x2: p[0], y2: p[1] } };
    }
  }

  function onPointerMove(event) {
    if (!gesture || gesture.text) {
      return;
    }
    const p = point(event);
    if (gesture.shape && gesture.shape.points) {
      gesture.shape.points.push(p);
    } else if (gesture.shape) {
      gesture.shape.x2 = p[0];
      gesture.shape.y2 = p[1];
    } else {
      move(shapes[selected], p[0] - gesture.from[0], p[1] - gesture.from[1]);
      gesture.from = p;
      gesture.moved = true;
    }
    paint();
  }

  function onPointerUp(event) {
    if (!gesture) {
      return;
    }
    onPointerMove(event);
    const done = gesture;
    gesture = null;
    if (done.text) {
      openEditor(done.text);
    } else if (done.shape) {
      const b = bounds(done.shape);
      if (done.shape.points ? done.shape.points.length > 1 : Math.max(b.x2 - b.x1, b.y2 - b.y1) >= 3) {
        change(function () { shapes.push(done.shape); });
      }
    } else if (done.moved) {
      undoStack.push(done.before);
      redoStack = [];
      save();
    }
    paint();
  }

  function ensureCanvas() {
    if (canvas) {
      return;
    }
    canvas = document.createElement('canvas');
    canvas.setAttribute('data-norroto-draw', '');
    canvas.setAttribute('style', 'position:absolute;left:0;top:0;z-index:100000;pointer-events:none;touch-action:none');
    canvas.addEventListener('pointerdown', onPointerDown);
    canvas.addEventListener('pointermove', onPointerMove);
    canvas.addEventListener('pointerup', onPointerUp);
    canvas.addEventListener('pointercancel', onPointerUp);
    document.body.appendChild(canvas);
    window.addEventListener('resize', resize);
  }

  /** Lays the canvas over the page, draws the stored drawings, then enables the draw button. */
  draw.init = function (color, lineWidth, tool, orientation) {
    draw.useColor(color);
    draw.useLineWidth(lineWidth);
    draw.tool = tool || 'pick';
    draw.orientation = orientation;
    ensureCanvas();
    norroto.whenReady(function () {
      shapes = JSON.parse(localStorage.getItem(norroto.storageKey('drawings')) || '[]');
      undoStack = [];
      redoStack = [];
      selected = -1;
      resize();
      norroto.request('enableDrawButton');
    });
  };

  /** The canvas takes the touches: the page no longer scrolls or selects under it. */
  draw.enable = function () {
    ensureCanvas();
    resize();
    draw.enabled = true;
    canvas.style.pointerEvents = 'auto';
  };

  draw.disable = function () {
    closeEditor();
    draw.enabled = false;
    selected = -1;
    gesture = null;
    if (canvas) {
      canvas.style.pointerEvents = 'none';
      paint();
    }
  };

  draw.useTool = function (name) {
    closeEditor();
    if (name === 'undo' && undoStack.length) {
      redoStack.push(JSON.stringify(shapes));
      shapes = JSON.parse(undoStack.pop());
    } else if (name === 'redo' && redoStack.length) {
      undoStack.push(JSON.stringify(shapes));
      shapes = JSON.parse(redoStack.pop());
    } else if (name === 'erase' && shapes[selected]) {
      remember();
      shapes.splice(selected, 1);
    } else if (name === 'pick' || name === 'text' || SHAPES.indexOf(name) >= 0) {
      draw.tool = name;
    } else {
      return;
    }
    if (name === 'undo' || name === 'redo' || name === 'erase') {
      save();
    }
    selected = -1;
    paint();
  };

  draw.useColor = function (color) {
    draw.color = color || draw.color;
  };

  draw.useLineWidth = function (width) {
    draw.lineWidth = parseFloat(width) || draw.lineWidth;
  };

  draw.useTextColor = function (color) {
    draw.textColor = color || draw.textColor;
  };

  /** opacity: the popup's seek bar value, 0 to 100. */
  draw.useTextOpacity = function (opacity) {
    const value = parseFloat(opacity);
    draw.textOpacity = isNaN(value) ? draw.textOpacity : Math.min(Math.max(value / 100, 0), 1);
  };

  draw.useTextSize = function (size) {
    draw.textSize = parseFloat(size) || draw.textSize;
  };

  draw.clearAll = function () {
    closeEditor();
    if (shapes.length) {
      change(function () { shapes = []; });
    }
    selected = -1;
    paint();
  };
})();
