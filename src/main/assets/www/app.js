/*
 * Interface web do leitor, servida pelo servidor local (server/HttpServer.java).
 * Rotas: sem hash = login; #!/bookshelf = estante; #!/download/<friendlyId> = downloads de um livro.
 * As pontes nativas (webview/Native*Extension) só existem na web view do app: toda chamada é protegida.
 * O lado nativo chama as funções globais onResume, refreshPublication, notifyProgress e
 * onAuthenticationSuccess (activity/main/MainActivity.java, activity/download/DownloadActivity.java).
 */
(function () {
  'use strict';

  const PAGE_SIZE = 12;
  const POLL_MS = 3000;
  const USER_KEY = 'norroto.user';
  const BRIDGES = ['NativeDeviceExtension', 'NativeViewExtension', 'NativeDownloadExtension', 'NativeApplicationLaunchExtension'];
  const STATUS_LABELS = {
    UNLOADED: 'Não baixado',
    PENDING: 'Na fila',
    DOWNLOADED: 'Baixado',
    ERROR: 'Erro no download',
    PAUSED: 'Pausado'
  };

  const view = document.getElementById('view');
  const topbar = document.getElementById('topbar');
  const logoutButton = document.getElementById('logout');
  const messageBox = document.getElementById('message');

  const state = {
    route: null,           // 'login' | 'bookshelf' | 'download'
    fromBookshelf: false,  // a página de download foi aberta a partir da estante desta página
    filter: { text: '', category: '{}', downloadedOnly: false, page: 1 },
    categories: {},        // rótulo -> JSON do filtro, acumulado das publicações vistas
    publications: {},      // id -> publicação mostrada na estante
    details: null          // publicação mostrada na página de download
  };

  // ---------- utilidades ----------

  function el(tag, props, children) {
    const node = document.createElement(tag);
    Object.keys(props || {}).forEach((key) => {
      if (key.startsWith('on')) node.addEventListener(key.slice(2), props[key]);
      else if (key in node) node[key] = props[key];
      else node.setAttribute(key, props[key]);
    });
    (children || []).forEach((child) => {
      if (child !== null && child !== undefined) node.append(child);
    });
    return node;
  }

  function params(values) {
    const result = new URLSearchParams();
    Object.keys(values).forEach((key) => {
      if (values[key] !== undefined && values[key] !== null) result.append(key, values[key]);
    });
    return result;
  }

  // GET com os parâmetros na query string (o servidor os lê de session.getParms()).
  function call(path, values) {
    return fetch(path + '?' + params(values || {}));
  }

  function bridge(name) {
    return window[name] || null;
  }

  function inApp() {
    return BRIDGES.some(bridge);
  }

  // Barra superior: escondida no login; "Sair" só na estante (a página de download também abre dentro do leitor).
  function showTopbar(title) {
    topbar.hidden = !title;
    topbar.querySelector('h1').textContent = title || '';
    logoutButton.hidden = state.route !== 'bookshelf';
  }

  function notify(text) {
    messageBox.textContent = text || '';
    messageBox.hidden = !text;
  }

  // O JSON do usuário (resposta do login) fica na memória e, se a web view tiver DOM storage, no localStorage.
  let user = null;

  function currentUser() {
    if (!user) {
      try {
        user = JSON.parse(localStorage.getItem(USER_KEY));
      } catch (e) {
        user = null;
      }
    }
    return user || {};
  }

  function storeUser(json) {
    try {
      user = typeof json === 'string' ? JSON.parse(json) : json;
    } catch (e) {
      user = null;
    }
    try {
      localStorage.setItem(USER_KEY, JSON.stringify(user || {}));
    } catch (e) {
      // sem DOM storage: fica só na memória
    }
  }

  function forgetUser() {
    user = null;
    try {
      localStorage.removeItem(USER_KEY);
    } catch (e) {
      // sem DOM storage
    }
  }

  function goToLogin(text) {
    forgetUser();
    history.replaceState(null, '', location.pathname);
    route();
    notify(text);
  }

  // ---------- dados de uma publicação ----------

  function rootUnit(pub) {
    return pub.downloadUnit || {};
  }

  function childUnits(pub) {
    return rootUnit(pub).downloadUnits || [];
  }

  // Uma unidade guarda só o último arquivo (PublicationDownloadManager.persistDownloadUnit).
  function fileIdOf(unit) {
    const files = unit.files || [];
    return files.length ? files[files.length - 1].id : null;
  }

  function profileOf(pub) {
    const profiles = (pub.userProfiles || []).map((p) => p.friendlyId);
    return profiles.includes('prof') ? 'prof' : (profiles[0] || 'alu');
  }

  function firstLabel(pub, unit) {
    if (pub.hasPages === false) return undefined;
    const fileId = fileIdOf(unit);
    const page = (pub.pages || []).find((p) => p.downloadUnit === fileId);
    return page ? page.label : undefined;
  }

  // Como PublicationManager.canOpen: a raiz e ao menos um capítulo baixados (ou um livro sem capítulos).
  function canOpen(pub) {
    const root = rootUnit(pub);
    return root.hasDownloads === true || (root.status === 'DOWNLOADED' && childUnits(pub).length === 0);
  }

  // Um capítulo baixado aparece como PENDING (100%) enquanto a raiz não termina (DownloadStatusManager).
  function unitStatus(unit) {
    return unit.status === 'PENDING' && unit.percentage >= 100 ? 'DOWNLOADED' : (unit.status || 'UNLOADED');
  }

  // A raiz (id = id da publicação) e os capítulos, cada um com o seu estado.
  function allUnits(pub) {
    return [Object.assign({}, rootUnit(pub), { id: pub.id })].concat(childUnits(pub));
  }

  function unitsIn(pub, statuses) {
    return allUnits(pub).filter((unit) => statuses.includes(unitStatus(unit)));
  }

  function publicationStatus(pub) {
    const root = rootUnit(pub);
    if (unitsIn(pub, ['PENDING']).length) return 'PENDING';
    if (root.hasError || root.status === 'ERROR') return 'ERROR';
    if (unitsIn(pub, ['PAUSED']).length) return 'PAUSED';
    return root.status || 'UNLOADED';
  }

  function isBusy(pub) {
    return publicationStatus(pub) === 'PENDING';
  }

  function statusText(status, downloading) {
    return downloading && status === 'PENDING' ? 'Baixando' : (STATUS_LABELS[status] || status);
  }

  // ---------- ações ----------

  // requests: [[rota, parâmetros], ...]; depois recarrega a publicação.
  async function act(pub, requests, question) {
    if (question && !window.confirm(question)) return;
    try {
      const answers = await Promise.all(requests.map((r) => call(r[0], r[1])));
      if (answers.some((res) => !res.ok)) throw new Error('status');
      await reloadPublication(pub);
    } catch (e) {
      notify('Não foi possível concluir a ação. Tente novamente.');
    }
  }

  async function reloadPublication(pub) {
    const res = await fetch('publicationDetailsByFriendlyId/' + encodeURIComponent(pub.friendlyId));
    if (res.ok) window.refreshPublication(await res.json());
  }

  async function openBook(pub, unit) {
    if (pub.type === 'MAKER') {
      const label = unit ? firstLabel(pub, unit) : undefined;
      await call('action/openMakerPublication', { friendlyId: pub.friendlyId, userId: currentUser().id, label: label });
      if (!inApp()) notify('O livro abre no leitor do aplicativo.');
      return;
    }
    const root = rootUnit(pub);
    const candidates = unit ? [unit] : childUnits(pub).concat([root]).filter((u) => u.status === 'DOWNLOADED');
    for (const candidate of candidates) {
      const fileId = fileIdOf(candidate);
      if (!fileId) continue;
      const res = await fetch('file/' + encodeURIComponent(fileId) + '/index.html', { method: 'HEAD' });
      if (res.ok) {
        await call('action/openHtml5View', { fileId: fileId, profile: profileOf(pub) });
        if (!inApp()) notify('O conteúdo abre no aplicativo.');
        return;
      }
    }
    notify('Este conteúdo não pode ser aberto aqui.');
  }

  function button(text, onclick, primary) {
    return el('button', { type: 'button', className: primary ? 'primary' : '', onclick: onclick }, [text]);
  }

  function downloadButton(pub, id) {
    return button('Baixar', () => {
      act(pub, [['downloadDownloadUnit', { downloadUnitId: id, publicationId: pub.id }]]);
    }, true);
  }

  // Pausar e retomar vão unidade por unidade: com o id da publicação o servidor pausaria (e depois
  // baixaria de novo) também as unidades já baixadas (PublicationDownloadManager.pause/resumeDownloadUnit).
  function pauseButton(pub, units) {
    return button('Pausar', () => {
      act(pub, units.map((u) => ['pauseDownloadUnit', { downloadUnitId: u.id }]));
    });
  }

  function resumeButton(pub, units) {
    return button('Retomar', () => {
      act(pub, units.map((u) => ['resumeDownloadUnit', { downloadUnitId: u.id }]));
    }, true);
  }

  // Remover com o id da publicação apaga todas as unidades dela.
  function removeButton(pub, id) {
    return button('Remover', () => {
      act(pub, [['removeDownloadUnit', { downloadUnitId: id }]], 'Remover os arquivos baixados?');
    });
  }

  function unitButtons(pub, unit) {
    const status = unitStatus(unit);
    const buttons = [];
    if (unit.status === 'DOWNLOADED') buttons.push(button('Abrir', () => openBook(pub, unit), true));
    if (status === 'UNLOADED') buttons.push(downloadButton(pub, unit.id));
    if (status === 'PENDING') buttons.push(pauseButton(pub, [unit]));
    if (status === 'PAUSED' || status === 'ERROR') buttons.push(resumeButton(pub, [unit]));
    if (status !== 'UNLOADED') buttons.push(removeButton(pub, unit.id));
    return buttons;
  }

  function publicationButtons(pub) {
    const root = rootUnit(pub);
    const pending = unitsIn(pub, ['PENDING']);
    const stopped = unitsIn(pub, ['PAUSED', 'ERROR']);
    const buttons = [];
    if (canOpen(pub)) buttons.push(button('Abrir', () => openBook(pub), true));
    if (root.isOutdated) {
      buttons.push(button('Atualizar', () => {
        act(pub, [['updatePublicationVersion', { publicationId: pub.id }]]);
      }));
    }
    if (!root.status || root.status === 'UNLOADED') buttons.push(downloadButton(pub, pub.id));
    if (pending.length) buttons.push(pauseButton(pub, pending));
    if (stopped.length) buttons.push(resumeButton(pub, stopped));
    if (root.status && root.status !== 'UNLOADED') buttons.push(removeButton(pub, pub.id));
    return buttons;
  }

  function publicationStatusLine(pub) {
    const root = rootUnit(pub);
    return statusText(publicationStatus(pub), root.isDownloading) + (root.isOutdated ? ' · nova versão disponível' : '');
  }

  function progressBar(attr, id, percentage) {
    const value = Number(percentage) || 0;
    const bar = el('progress', { max: 100, value: value });
    const text = el('span', {}, [Math.round(value) + '%']);
    const box = el('div', { className: 'progress' }, [bar, text]);
    box.setAttribute(attr, id);
    return box;
  }

  function setProgress(attr, id, percentage) {
    if (!isFinite(percentage)) return;
    const value = Math.max(0, Math.min(100, percentage));
    document.querySelectorAll('[' + attr + ']').forEach((box) => {
      if (box.getAttribute(attr) !== id) return;
      box.querySelector('progress').value = value;
      box.querySelector('span').textContent = Math.round(value) + '%';
    });
  }

  // ---------- login ----------

  function showLogin() {
    showTopbar(null);
    const error = el('p', { className: 'error', role: 'alert' });
    const login = el('input', { name: 'login', autocomplete: 'username' });
    const password = el('input', { name: 'password', type: 'password', autocomplete: 'current-password' });
    const submit = el('button', { type: 'submit', className: 'primary' }, ['Entrar']);
    const form = el('form', { className: 'login', onsubmit: async (event) => {
      event.preventDefault();
      notify('');
      if (!login.value.trim() || !password.value) {
        error.textContent = 'Preencha o login e a senha.';
        return;
      }
      submit.disabled = true;
      error.textContent = 'Entrando...';
      try {
        const values = { login: login.value.trim(), password: password.value };
        const res = await fetch('api/provisioning/login', { method: 'POST', body: params(values) });
        if (res.status === 401) {
          error.textContent = 'Login ou senha incorretos.';
        } else if (!res.ok) {
          error.textContent = 'Não foi possível entrar (erro ' + res.status + '). Verifique a conexão.';
        } else {
          storeUser(await res.text());
          await call('saveUser', values);
          location.hash = '#!/bookshelf';
          return;
        }
      } catch (e) {
        error.textContent = 'Não foi possível entrar. Verifique a conexão.';
      }
      submit.disabled = false;
    } }, [
      el('h1', {}, ['Entrar']),
      el('label', {}, ['Login', login]),
      el('label', {}, ['Senha', password]),
      error,
      submit
    ]);
    view.replaceChildren(form);
    login.focus();
  }

  // ---------- estante ----------

  function bookCard(pub) {
    const root = rootUnit(pub);
    const cover = /^[0-9A-F]{32}$/.test(pub.cover || '') && /^[0-9A-F]{32}$/.test(pub.id || '')
      ? el('img', { className: 'cover', alt: '', src: 'cover/' + pub.cover + '/' + pub.id })
      : el('div', { className: 'cover' });
    const showProgress = publicationStatus(pub) !== 'UNLOADED';
    const card = el('li', { className: 'book' }, [cover, el('div', {}, [
      el('h2', {}, [pub.title || '']),
      pub.subtitle ? el('p', { className: 'subtitle' }, [pub.subtitle]) : null,
      el('p', { className: 'status' }, [publicationStatusLine(pub)]),
      showProgress ? progressBar('data-pub', pub.id, root.percentage) : null,
      el('div', { className: 'actions' }, publicationButtons(pub)),
      el('a', { href: '#!/download/' + encodeURIComponent(pub.friendlyId) }, ['Capítulos e downloads'])
    ])]);
    card.dataset.id = pub.id;
    if (cover.tagName === 'IMG') cover.onerror = () => cover.removeAttribute('src');
    return card;
  }

  function collectCategories(pub) {
    const categories = pub.categories || {};
    Object.keys(categories).forEach((key) => {
      [].concat(categories[key]).forEach((value) => {
        const filter = {};
        filter[key] = value;
        state.categories[value] = JSON.stringify(filter);
      });
    });
  }

  function showBookshelf() {
    showTopbar('Minha estante');
    const filter = state.filter;
    const search = el('input', { type: 'search', placeholder: 'Buscar livros', value: filter.text });
    const category = el('select', {}, [el('option', { value: '{}' }, ['Todas as categorias'])]);
    const downloaded = el('input', { type: 'checkbox', checked: filter.downloadedOnly });
    const list = el('ul', { className: 'books' });
    const pager = el('div', { className: 'pager' });
    let timer = null;

    function fillCategories() {
      category.replaceChildren(category.options[0]);
      Object.keys(state.categories).sort().forEach((label) => {
        category.append(el('option', { value: state.categories[label] }, [label]));
      });
      category.value = filter.category;
    }

    async function load(forceUpdate) {
      list.replaceChildren(el('li', { className: 'empty' }, [forceUpdate ? 'Atualizando...' : 'Carregando...']));
      pager.replaceChildren();
      let res;
      try {
        res = await fetch('publications', { method: 'POST', body: params({
          stringFilter: filter.text,
          categories: filter.category,
          startingPage: filter.page,
          totalOfItems: PAGE_SIZE,
          forceUpdate: forceUpdate === true,
          downloadStatus: filter.downloadedOnly
        }) });
      } catch (e) {
        res = { ok: false, status: 0 };
      }
      if (state.route !== 'bookshelf') return;
      if (res.status === 401) return goToLogin('Sua sessão expirou. Entre novamente.');
      if (!res.ok) {
        list.replaceChildren(el('li', { className: 'empty' }, ['Não foi possível carregar os livros. Verifique a conexão.']));
        return;
      }
      const data = await res.json();
      // Cada item pode chegar como objeto ou como texto JSON (DownloadStatusManager devolve String).
      const pubs = (data.publications || []).map((p) => typeof p === 'string' ? JSON.parse(p) : p);
      state.publications = {};
      pubs.forEach((pub) => {
        state.publications[pub.id] = pub;
        collectCategories(pub);
      });
      fillCategories();
      list.replaceChildren(...(pubs.length ? pubs.map(bookCard) : [el('li', { className: 'empty' }, ['Nenhum livro encontrado.'])]));
      const pages = Math.ceil((data.size || 0) / PAGE_SIZE);
      if (pages > 1) {
        pager.replaceChildren(
          el('button', { type: 'button', disabled: filter.page <= 1, onclick: () => { filter.page--; load(); } }, ['Anterior']),
          el('span', {}, ['Página ' + filter.page + ' de ' + pages]),
          el('button', { type: 'button', disabled: filter.page >= pages, onclick: () => { filter.page++; load(); } }, ['Próxima'])
        );
      }
    }

    search.addEventListener('input', () => {
      clearTimeout(timer);
      timer = setTimeout(() => { filter.text = search.value; filter.page = 1; load(); }, 300);
    });
    category.addEventListener('change', () => { filter.category = category.value; filter.page = 1; load(); });
    downloaded.addEventListener('change', () => { filter.downloadedOnly = downloaded.checked; filter.page = 1; load(); });

    view.replaceChildren(
      el('div', { className: 'toolbar' }, [
        search,
        category,
        el('label', {}, [downloaded, ' Somente baixados']),
        button('Atualizar', () => { filter.page = 1; load(true); })
      ]),
      list,
      pager
    );
    fillCategories();
    load();
  }

  // ---------- downloads de um livro ----------

  function unitRow(pub, unit) {
    return el('li', { className: 'unit' }, [el('div', {}, [
      el('h3', {}, [unit.title || '']),
      el('p', { className: 'status' }, [statusText(unitStatus(unit), unit.isDownloading)]),
      progressBar('data-unit', unit.id, unit.percentage),
      el('div', { className: 'actions' }, unitButtons(pub, unit))
    ])]);
  }

  function renderDownload() {
    const pub = state.details;
    const root = rootUnit(pub);
    const units = childUnits(pub);
    view.replaceChildren(
      el('div', { className: 'download-header' }, [button('Voltar', goBack), el('h2', {}, [pub.title || ''])]),
      el('div', { className: 'download-summary' }, [
        el('p', { className: 'status' }, [publicationStatusLine(pub)]),
        progressBar('data-pub', pub.id, root.percentage),
        el('div', { className: 'actions' }, publicationButtons(pub))
      ]),
      units.length
        ? el('ul', { className: 'units' }, units.map((unit) => unitRow(pub, unit)))
        : el('p', { className: 'empty' }, ['Este livro não tem capítulos separados.'])
    );
  }

  async function showDownload(friendlyId) {
    showTopbar('Downloads');
    view.replaceChildren(el('p', { className: 'empty' }, ['Carregando...']));
    let res;
    try {
      res = await fetch('publicationDetailsByFriendlyId/' + encodeURIComponent(friendlyId));
    } catch (e) {
      res = { ok: false, status: 0 };
    }
    if (state.route !== 'download') return;
    if (!res.ok) {
      view.replaceChildren(
        el('div', { className: 'download-header' }, [button('Voltar', goBack)]),
        el('p', { className: 'empty' }, ['Livro não encontrado.'])
      );
      return;
    }
    state.details = await res.json();
    renderDownload();
  }

  // Na DownloadActivity do leitor, action/popDownloadToViewer fecha a tela; no navegador, volta à estante.
  function goBack() {
    if (state.fromBookshelf) history.back();
    else if (inApp()) call('action/popDownloadToViewer');
    else location.hash = '#!/bookshelf';
  }

  // ---------- rotas ----------

  function route() {
    const previous = state.route;
    const hash = location.hash;
    const match = hash.match(/^#!\/download\/(.+)$/);
    notify('');
    if (hash === '#!/bookshelf') {
      state.route = 'bookshelf';
      showBookshelf();
    } else if (match) {
      state.fromBookshelf = previous === 'bookshelf' || (previous === 'download' && state.fromBookshelf);
      state.route = 'download';
      // DownloadActivity codifica o id com URLEncoder (espaço vira '+').
      showDownload(decodeURIComponent(match[1].replace(/\+/g, ' ')));
    } else {
      state.route = 'login';
      showLogin();
    }
  }

  // ---------- funções chamadas pelo lado nativo ----------

  window.onResume = function () {
    if (state.route !== 'login') route();
  };

  window.refreshPublication = function (details) {
    if (!details || typeof details !== 'object') return;
    if (state.route === 'bookshelf' && state.publications[details.id]) {
      const pub = Object.assign({}, state.publications[details.id], details);
      state.publications[pub.id] = pub;
      view.querySelectorAll('.book').forEach((card) => {
        if (card.dataset.id === pub.id) card.replaceWith(bookCard(pub));
      });
    } else if (state.route === 'download' && state.details && state.details.id === details.id) {
      state.details = Object.assign({}, state.details, details);
      renderDownload();
    }
  };

  window.notifyProgress = function (publicationId, downloadUnitId, progress, unitPercentage, publicationPercentage) {
    setProgress('data-unit', downloadUnitId, unitPercentage);
    setProgress('data-pub', publicationId, publicationPercentage);
  };

  window.onAuthenticationSuccess = function (response) {
    storeUser(response);
    if (location.hash === '#!/bookshelf') route();
    else location.hash = '#!/bookshelf';
  };

  // Fora do app ninguém chama notifyProgress/refreshPublication: consulta os livros em download.
  setInterval(() => {
    if (inApp()) return;
    const pubs = state.route === 'download' && state.details ? [state.details]
      : state.route === 'bookshelf' ? Object.values(state.publications) : [];
    pubs.filter(isBusy).forEach((pub) => reloadPublication(pub).catch(() => {}));
  }, POLL_MS);

  // ---------- barra superior ----------

  // NativeViewExtension.openSendReport abre a tela ReportError; o botão só aparece onde a ponte existe.
  const report = document.getElementById('report');
  report.hidden = !bridge('NativeViewExtension');
  report.addEventListener('click', () => {
    if (bridge('NativeViewExtension')) bridge('NativeViewExtension').openSendReport();
  });

  logoutButton.addEventListener('click', async () => {
    try {
      await fetch('logout');
    } catch (e) {
      // sem servidor, sai mesmo assim
    }
    goToLogin('');
  });

  window.addEventListener('hashchange', route);
  route();
})();
