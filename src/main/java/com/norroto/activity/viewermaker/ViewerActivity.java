/*
 * Shows one publication in a NorrotoWebView and drives the page's scripts from native controls by
 * running JavaScript through evaluateJavascript. onCreate looks up the publication by the
 * "friendlyId" extra, loads a start page and fills the summary list. onResume registers local
 * broadcast receivers, and onPause removes them; they turn page events into page turns, highlight
 * bars, drawing-tool calls and search jumps. Each navigation only loads a URL: the page later
 * reports an "on-page-change" broadcast, and onPageChanged then sets the current page and runs
 * initTools. Search hits that need a page load wait in mQuery, mPositionInPage and
 * highlightWhenLoaded until that initTools call, and delayed accessibility focus runs on the
 * single scheduler thread.
 */
package com.norroto.activity.viewermaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.Optional;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.activity.download.DownloadActivity;
import com.norroto.activity.viewermaker.search.SearchActivity;
import com.norroto.activity.viewermaker.search.SearchPopupWindow;
import com.norroto.entity.Publication;
import com.norroto.json.Page;
import com.norroto.json.PublicationJson;
import com.norroto.json.Section;
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.managers.PublicationManager;
import com.norroto.search.entity.SearchItem;
import com.norroto.util.view.TouchDelegateComposite;
import com.norroto.webview.nativewebview.DefaultViewerWebViewClient;
import com.norroto.webview.nativewebview.NorrotoWebView;

import org.json.JSONObject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ButterKnife binds the views below in onCreate. Fields marked Nullable may be absent from a given
 * layout, which is why several methods check them for null before touching them.
 */
public class ViewerActivity extends AppCompatActivity {

    private static final String TAG = "ViewerActivity";

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to decide
     * how to read the returned intent.
     */
    private static final int COMMENT_ACTIVITY = 1;
    private static final int SEARCH_ACTIVITY = 2;
    private static final int DOWNLOAD_ACTIVITY = 3;

    /**
     * Summary panel that slides in and out by translationX. It is hidden by moving it one pixel
     * further than the width of mSummarySide, then setting it to GONE once the animation ends.
     */
    @BindView(R.id.summary)
    ConstraintLayout mSummary;

    /**
     * Clicking this group runs deleteAnswers, which is also reachable through the "delete-answers"
     * broadcast.
     */
    @Nullable
    @BindView(R.id.deleteAnswersGroup)
    Group deleteAnswersGroup;

    @Nullable
    @BindView(R.id.teacherViewGroup)
    Group teacherViewGroup;

    @Nullable
    @BindView(R.id.btn_objects)
    Button mButtonObjects;

    @Nullable
    @BindView(R.id.search_large)
    ImageView mSearchButtonLarge;

    @Nullable
    @BindView(R.id.search)
    ImageView mButtonSearch;

    @Nullable
    @BindView(R.id.btn_index)
    ImageButton mButtonIndex;

    @Nullable
    @BindView(R.id.btn_draw)
    ImageView mDrawButton;

    @Nullable
    @BindView(R.id.btn_summary_no_object)
    Button mSummaryBtnNoObject;

    @BindView(R.id.cover)
    ImageView mCover;

    @BindView(R.id.book_title)
    TextView mBookTitle;

    @BindView(R.id.btn_summary)
    Button mButtonSummary;

    @BindView(R.id.list_summary)
    ListView mSummaryList;

    @Nullable
    @BindView(R.id.summary_side)
    View mSummarySide;

    @Nullable
    @BindView(R.id.close_summary)
    ImageButton mButtonCloseSummary;

    /**
     * Page-label field. Its IME send action and the goToPage button both pass its trimmed text to
     * handleGoToPage.
     */
    @Nullable
    @BindView(R.id.page)
    EditText mPage;

    @Nullable
    @BindView(R.id.prev_page)
    ImageButton mButtonPreviousPage;

    @Nullable
    @BindView(R.id.prev_page_n)
    ImageButton mButtonPreviousPageN;

    @Nullable
    @BindView(R.id.next_page)
    ImageButton mButtonNextPage;

    @Nullable
    @BindView(R.id.next_page_n)
    ImageButton mButtonNextPageN;

    @BindView(R.id.go_home)
    ImageButton mButtonHome;

    /**
     * mGroup and mGroupN are alternative control groups. onCreate swaps them when the publication
     * has no pages.
     */
    @BindView(R.id.group)
    Group mGroup;

    @BindView(R.id.group_n)
    Group mGroupN;

    @BindView(R.id.progress)
    ProgressBar progressBar;

    /**
     * The web view that every page load and every script call in this activity goes through.
     */
    @BindView(R.id.book)
    NorrotoWebView mWebview;

    @Nullable
    @BindView(R.id.highlight_top_bar)
    ConstraintLayout mHighlightTopBar;

    @Nullable
    @BindView(R.id.delete_highlight)
    ImageButton mDeleteHighlight;

    @Nullable
    @BindView(R.id.highlight)
    ImageButton mButtonHighlight;

    @Nullable
    @BindView(R.id.comment_highlight)
    ImageButton mButtonCommentHighlight;

    @Nullable
    @BindView(R.id.close_highlight)
    ImageButton mButtonCloseHighlight;

    @Nullable
    @BindView(R.id.default_top_bar)
    ConstraintLayout mDefaultTopBar;

    @Nullable
    @BindView(R.id.teacher_status)
    ImageView mTeacherStatus;

    @Nullable
    @BindView(R.id.goToPage)
    Button mGoToPageBtn;

    /**
     * Read from the "userId" extra and written into the page as norroto.currentUser.id when
     * "init-maker" arrives.
     */
    private String mUserId;

    /**
     * A pending search highlight made of mQuery, mPositionInPage and highlightWhenLoaded. These
     * are set just before goToPage, and initTools applies them once after the new page reports its
     * change, clearing the flag first.
     */
    String mQuery;

    /**
     * currentColor and currentThickness start at these values and are replaced by the color and
     * stroke broadcasts. initTools passes them to norroto.draw.init on every page, so a choice
     * carries over to later pages.
     */
    String currentColor = "#F4C946";
    String currentThickness = "3";
    boolean highlightWhenLoaded = false;
    int mPositionInPage = 0;

    /**
     * Parsed publication details. It also holds the current page, which onPageChanged updates and
     * which most navigation starts from.
     */
    private PublicationJson mPublication;

    /**
     * True when the stored publication's user profiles contain "prof". Only the summary adapter
     * receives it.
     */
    boolean teacherView;

    /**
     * Unit folder seen at the previous page change. It is null until the first change, which is
     * the one time onPageChanged calls updateTeacherViewStatus.
     */
    String lastUnitFolder = null;

    /**
     * Page index last sent to NorrotoAnalytics.pageView. Starting at -1 makes the first
     * initialized page count as new unless its index is also -1.
     */
    int lastPageIndexAfterInit = -1;

    /**
     * Section seen by the previous initTools call. It is compared by reference, so sectionView is
     * sent only when a different Section object comes back.
     */
    private Section lastSection = null;

    /**
     * Taken from the optional "pageLabel" extra. When it is set, loadBookContent opens that page
     * instead of the publication's stored current page.
     */
    private String pageLabelToOpen = null;

    /**
     * Make showHighlight expand each highlight-bar button's touch area once, not on every
     * selection.
     */
    boolean highlightDeleteFirstTime = true;
    boolean highlightFirstTime = true;

    /**
     * Last tool that isSelectable accepted, starting at "pick". initTools hands it to
     * norroto.draw.init so the tool survives page changes.
     */
    private String currentDrawTool = "pick";
    /**
     * JSON of the highlight under the current selection, parsed in showHighlight. It is null for a
     * plain selection, and comment and deleteHighlight read it.
     */
    JsonObject annotation;

    // One thread for the delayed tasks below; shut down at destroy, after which a late task
    // (an animation's end action) is dropped.
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 4 is the WebView permission request. The request held by the WebView is
        // granted only if the first permission was granted, and denied otherwise.
        if(requestCode == NorrotoWebView.PERMISSION_REQUEST_CODE)
        {
            // The length check covers an empty results array, which Android returns when the
            // request is cancelled. That case falls through to deny.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Grants exactly the resources the WebView asked for in its pending request.
                mWebview.getPermissionRequest().grant(mWebview.getPermissionRequest().getResources());
            }
            else
            {
                mWebview.getPermissionRequest().deny();
            }
        }
        // super runs for every request code, including those this method does not handle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The launching intent must carry extras, because getExtras() is dereferenced directly for
     * "friendlyId", "userId" and "pageLabel".
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Vector support from resources is switched on before setContentView, so views inflated
        // from the layout can use vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer_activity);

        // Binding happens after setContentView because ButterKnife looks the ids up in the
        // inflated layout.
        ButterKnife.bind(this);

        String friendlyId = getIntent().getExtras().getString("friendlyId");

        mUserId = getIntent().getExtras().getString("userId");

        pageLabelToOpen = getIntent().getExtras().getString("pageLabel", null);

        mPublication = new PublicationJson(PublicationDownloadManager.getPublicationDetailsByFriendlyId(friendlyId));


        if (mPublication == null) {
            return;
        }

        Publication publication = PublicationManager.getPublicationById(mPublication.getId());

        // Without a stored Publication record, onCreate returns before loading content, expanding
        // buttons or scheduling focus. onResume will still register the receivers.
        if (publication == null) {
            return;
        }

        teacherView = publication.getUserProfiles().contains("prof");

        if(mPublication != null){

            // Runs once the summary has real sizes, because it needs mSummarySide's measured size
            // to push the panel off screen before showing it.
            mSummary.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on the first call. Otherwise every later
                            // layout pass would slide the summary out again.
                            mSummary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                // Portrait uses the side view's height and landscape its width as
                                // the distance. The panel becomes VISIBLE only after it has moved
                                // away.
                                mSummary.animate().translationX(mSummarySide.getHeight()).withEndAction(
                                        () -> mSummary.setVisibility(View.VISIBLE)
                                );
                            } else {
                                mSummary.animate().translationX(mSummarySide.getWidth()).withEndAction(
                                        () -> mSummary.setVisibility(View.VISIBLE)
                                );
                            }
                        }
                    });

            // Publications without pages hide the regular controls in mGroup and show mGroupN
            // instead.
            if(!mPublication.hasPages()){
                if(mGroup != null) {
                    mGroup.setVisibility(View.GONE);
                }
                if(mGroupN != null) {
                    mGroupN.setVisibility(View.VISIBLE);
                }
            }
            loadBookContent();
        }

        // Touch areas are widened on start. The draw button stays disabled until the page sends
        // "enable-draw-button".
        expandButtons();
        disableDrawButton();

        // About one second after start, focus goes to the home button. Event type 8 is
        // TYPE_VIEW_FOCUSED. The activity's one scheduler thread runs it and ends at destroy.
        Runnable task = () -> mButtonHome.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        scheduler.schedule(task, 1, TimeUnit.SECONDS);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow cancels focus and expand tasks that have not run yet, so none of them
        // touches views after the activity is gone.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * setPressed(true) makes the button look held while it is not clickable. enableDrawButton
     * reverses both settings, and each page change disables the button again.
     */
    private void disableDrawButton() {
        if(mDrawButton != null) {
            mDrawButton.setClickable(false);
            mDrawButton.setPressed(true);
        }
    }

    private void enableDrawButton() {
        if(mDrawButton != null) {
            mDrawButton.setClickable(true);
            mDrawButton.setPressed(false);
        }
    }

    /**
     * Receivers are created and registered on every resume and removed in onPause, so broadcasts
     * only reach this activity while it is in the foreground.
     */
    @Override
    protected void onResume() {
        setListeners();
        super.onResume();
    }

    /**
     * Names the tools that become currentDrawTool. Any other script, for example "erase" or
     * "clear", is still sent to the page but is not remembered for the next page.
     */
    boolean isSelectable(String tool) {
        return "arrow".equals(tool) || "square".equals(tool) || "brush".equals(tool) ||
                "line".equals(tool) || "circle".equals(tool) ||"pick".equals(tool);
    }

    /**
     * Only the IME send action with non-empty text jumps to a page. Returning true for every
     * action consumes it, so the keyboard does not run its default behaviour.
     */
    TextView.OnEditorActionListener pageListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND && !mPage.getText().toString().isEmpty()) {
                handleGoToPage(mPage.getText().toString().trim());
            }
            return true;
        }
    };

    /**
     * Each receiver maps one local broadcast action to a method or a script call on the page.
     * Every instance is stored in a field so onPause can unregister the same object.
     */
    private void setListeners() {
        if(mPage != null) {
            mPage.setOnEditorActionListener(pageListener);
        }

        onPageChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "url" extra is the address the page reports after loading; onPageChanged
                // resolves it to a Page.
                onPageChanged(intent.getExtras().getString("url"));
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onPageChange, new IntentFilter("on-page-change"));

        enableDrawButton = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enableDrawButton();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(enableDrawButton, new IntentFilter("enable-draw-button"));

        onGoToPage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other screens can request a jump by label through the "page" extra. It goes
                // through the same lookup and availability checks as the typed label.
                handleGoToPage(intent.getStringExtra("page"));
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onGoToPage, new IntentFilter("on-go-to-page"));

        toggleTeacherView = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggleTeacherView();
            }
        };

        deleteAnswers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleteAnswers();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(deleteAnswers, new IntentFilter("delete-answers"));

        LocalBroadcastManager.getInstance(this).registerReceiver(toggleTeacherView, new IntentFilter("toggle-teacher-view"));

        manageDownloads = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                manageDownload();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(manageDownloads, new IntentFilter("manage-download"));

        onSelectionChangeShow = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showHighlight(intent);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onSelectionChangeShow, new IntentFilter("on-selection-change-show"));

        onClearSearch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebview.evaluateJavascript("window.removeSearchHighlight();");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onClearSearch, new IntentFilter("on-clear-search"));

        onSelectionChangeHide = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeHighlight();
            }
        };

        // next() is taken before the isLast check. On the last page a toast is shown, and
        // otherwise changePage deals with a null neighbour.
        nextPageRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Page nextPage = mPublication.getCurrentPage().next();
                if(mPublication.getCurrentPage().isLast()) {
                    Toast.makeText(ViewerActivity.this, R.string.book_last_page, Toast.LENGTH_LONG).show();
                } else {
                    changePage(nextPage);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(nextPageRequest, new IntentFilter("next-page"));

        previousPageRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mirrors nextPageRequest: the first page shows a toast, and a null previous page
                // leads to the download dialog in changePage.
                Page previousPage = mPublication.getCurrentPage().previous();
                if(mPublication.getCurrentPage().isFirst()) {
                    Toast.makeText(ViewerActivity.this, R.string.book_first_page, Toast.LENGTH_LONG).show();
                } else {
                    changePage(previousPage);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(previousPageRequest, new IntentFilter("previous-page"));

        LocalBroadcastManager.getInstance(this).registerReceiver(onSelectionChangeHide, new IntentFilter("on-selection-change-hide"));

        injectVariables = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Writes ids, profile, user, application id and version into the page's norroto
                // object. Each value goes through jsString, while the page index is wrapped in
                // single quotes, so index 12 gives norroto.currentPageIndex='12'.
                mWebview.evaluateJavascript("norroto.currentPublicationId="
                        + jsString(mPublication.getId()) + ";norroto.currentPublicationVersionId="
                        + jsString(mPublication.getPublicationVersionId()) + "; norroto.currentProfile="
                        + jsString(mPublication.getProfile()) + ";norroto.currentUser={id:"
                        + jsString(mUserId) + ", login: "
                        + jsString(NorrotoContext.getCurrentUserLogin()) + "};norroto.applicationId="
                        + jsString(NorrotoContext.getApplicationId()) + ";norroto.appVersion=" + jsString(NorrotoContext.getAppVersion()) +";norroto.currentPageIndex='"
                        + mPublication.getCurrentPage().getPageIndex() + "';");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(injectVariables, new IntentFilter("init-maker"));

        onSelectDrawingEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The "script" extra names the tool. Selectable tools are remembered so the next
                // page's draw.init restores them.
                String script = intent.getExtras().getString("script");
                if(isSelectable(script)) {
                    currentDrawTool = script;
                }

                // "erase" sends the tool only after the user confirms in the dialog. Every other
                // script is sent at once.
                if ("erase".equals(script)) {
                    new AlertDialog.Builder(ViewerActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Deseja apagar o desenho selecionado?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mWebview.evaluateJavascript("norroto.draw.useTool(" + jsString(intent.getExtras().getString("script")) + ")");
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    mWebview.evaluateJavascript("norroto.draw.useTool(" + jsString(intent.getExtras().getString("script")) + ")");
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onSelectDrawingEvent, new IntentFilter("on-select-drawing-event"));

        onCloseDrawing = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebview.evaluateJavascript("norroto.draw.disable()");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onCloseDrawing, new IntentFilter("on-close-drawing"));

        onColorPickedEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored so initTools can pass the same color to draw.init on the next page.
                currentColor = intent.getExtras().getString("color");
                mWebview.evaluateJavascript("norroto.draw.useColor(" + jsString(currentColor) + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onColorPickedEvent, new IntentFilter("on-color-picked-event"));

        onTextColorPickedEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Text color, opacity and size go straight to the page and are not stored, so
                // draw.init on a later page does not receive them.
                String color = intent.getExtras().getString("color");
                mWebview.evaluateJavascript("norroto.draw.useTextColor(" + jsString(color) + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onTextColorPickedEvent, new IntentFilter("on-text-color-picked-event"));

        onTextOpacityChangedEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String opacity = intent.getExtras().getString("opacity");
                mWebview.evaluateJavascript("norroto.draw.useTextOpacity(" + jsString(opacity) + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onTextOpacityChangedEvent, new IntentFilter("on-text-opacity-change-event"));

        onTextSizeChangedEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String size = intent.getExtras().getString("size");
                mWebview.evaluateJavascript("norroto.draw.useTextSize(" + jsString(size) + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onTextSizeChangedEvent, new IntentFilter("on-text-size-change-event"));

        onStrokePickedEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored so the same line width is restored by draw.init after each page change.
                currentThickness = intent.getExtras().getString("stroke");
                mWebview.evaluateJavascript("norroto.draw.useLineWidth(" + jsString(currentThickness) + ")");
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onStrokePickedEvent, new IntentFilter("on-stroke-picked-event"));


        onSearchItemSelected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Jumps to a search hit on another page. The highlight is stored as pending and
                // applied by initTools after the page change arrives, and a hit whose page is
                // unknown or unavailable is ignored.
                SearchItem searchItem = (SearchItem) intent.getExtras().get("searchItem");
                String query = intent.getExtras().getString("query");
                Page page = mPublication.fromPageIndex(searchItem.getPageIndex());
                if(page != null && page.isAvailable()) {
                    mQuery = query;
                    mPositionInPage = searchItem.getPositionInPage();
                    highlightWhenLoaded = true;
                    goToPage(page);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onSearchItemSelected, new IntentFilter("on-search-item-selected"));

        onHighlightCurrentPage = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Highlights a hit without navigating, for the page that is already open. The page
                // lookup is used only to check that the hit's page is available.
                SearchItem searchItem = (SearchItem) intent.getExtras().get("searchItem");
                String query = intent.getExtras().getString("query");
                Page page = mPublication.fromPageIndex(searchItem.getPageIndex());
                if(page != null && page.isAvailable()) {
                    highlightQuery(query, searchItem.getPositionInPage());
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onHighlightCurrentPage, new IntentFilter("on-highlight-current-page"));

        onDeleteAllDrawingEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clearing every drawing is sent to the page only when the user confirms with the
                // positive button.
                new AlertDialog.Builder(ViewerActivity.this)
                        .setTitle("Atenção")
                        .setMessage("Deseja apagar todos os desenhos?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mWebview.evaluateJavascript("norroto.draw.clearAll()");
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(onDeleteAllDrawingEvent, new IntentFilter("on-delete-all-event"));

        // Navigation and search controls swallow touches while the draw popup is showing, so they
        // cannot act during drawing.
        preventTouchOnDrawing(mSearchButtonLarge);
        preventTouchOnDrawing(mButtonIndex);
        preventTouchOnDrawing(mButtonPreviousPageN);
        preventTouchOnDrawing(mButtonNextPageN);
        preventTouchOnDrawing(mButtonNextPage);
        preventTouchOnDrawing(mButtonPreviousPage);
        preventTouchOnDrawing(mPage);
        preventTouchOnDrawing(mGoToPageBtn);
    }

    /**
     * Returning true consumes the touch, so no click is delivered while the popup shows. Otherwise
     * false lets normal handling proceed, and null views are skipped.
     */
    private void preventTouchOnDrawing(View view) {
        if(view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return drawPopupWindow != null && drawPopupWindow.isShowing();
                }
            });
        }
    }

    /**
     * Turns any value into a quoted, escaped JavaScript string literal. A null value becomes the
     * text "null", quoted as a string.
     */
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private void highlightQuery(String query, int positionInPage) {
        // The query is quoted as JSON. The position is sent as a single-quoted string, for example
        // window.NorrotoSearch("term", '3').
        mWebview.evaluateJavascript("window.NorrotoSearch(" + JSONObject.quote(query) + ", '"
                + positionInPage + "')");
    }

    /**
     * Swaps the default top bar for the highlight bar. A null "annotation" extra means a new
     * selection, so the highlight button shows; otherwise the delete button shows and the stored
     * highlight is kept for comment and delete.
     */
    private void showHighlight(Intent intent) {
        String jsonObject = intent.getStringExtra("annotation");
        Boolean comment = intent.getBooleanExtra("showCommentView", false);
        mDefaultTopBar.setVisibility(View.GONE);
        mHighlightTopBar.setVisibility(View.VISIBLE);
        if(jsonObject == null) {
            annotation = null;
            mDeleteHighlight.setVisibility(View.GONE);
            mButtonHighlight.setVisibility(View.VISIBLE);
        } else {
            mDeleteHighlight.setVisibility(View.VISIBLE);
            mButtonHighlight.setVisibility(View.GONE);

            annotation = new Gson().fromJson(jsonObject, JsonObject.class);

            if(highlightDeleteFirstTime) {
                TouchDelegateComposite.expandClickArea(mDeleteHighlight, 15);
            }

            // With "showCommentView" set, the comment editor opens right away for the existing
            // highlight.
            if(comment) {
                comment();
            }

            highlightDeleteFirstTime = false;
        }

        // The three buttons that are always on the bar get their wider touch areas on the first
        // selection of either kind.
        if(highlightFirstTime) {
            TouchDelegateComposite.expandClickArea(mButtonHighlight, 15);
            TouchDelegateComposite.expandClickArea(mButtonCloseHighlight, 15);
            TouchDelegateComposite.expandClickArea(mButtonCommentHighlight, 15);
            highlightFirstTime = false;
        }
    }

    @Optional
    @OnClick(R.id.deleteAnswersGroup)
    void deleteAnswers() {
        // The reset popup is requested only after the summary has slid out. The script first
        // checks that the page provides showPopupResetActivities, so pages without it do nothing.
        mSummary.animate().translationX(mSummarySide.getWidth() + 1).withEndAction(
                () -> mWebview.evaluateJavascript(
                        "if(NetexTemplateToolsApi && NetexTemplateToolsApi.showPopupResetActivities){NetexTemplateToolsApi.showPopupResetActivities();}"
                )
        );
    }

    @Optional
    @OnClick(R.id.search)
    void showSearchPhone() {
        // The result comes back in onActivityResult under SEARCH_ACTIVITY with a page index, a
        // position and the query.
        Intent intent = new Intent(ViewerActivity.this, SearchActivity.class);
        intent.putExtra("publicationId", mPublication.getId());
        intent.putExtra("profile", mPublication.getProfile());
        startActivityForResult(intent, SEARCH_ACTIVITY);
    }

    @Optional
    @OnClick(R.id.btn_objects)
    void manageDownload() {

        // DownloadActivity gets the friendly id. Its result can close the viewer or jump to a
        // page, and the summary slides out at the same time.
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("friendlyId", mPublication.getFriendlyId());
        startActivityForResult(intent, DOWNLOAD_ACTIVITY);
        int translate = mSummarySide.getWidth();
        mSummary.animate().translationX(translate + 1).withEndAction(
                () ->
                        mSummary.setVisibility(View.GONE)
        );
    }

    @Optional
    @OnClick(R.id.search_large)
    void showSearch() {
        // The popup is built once, 320 by 435 dp, and reused. The publication and profile are set
        // again on each call before it is shown 30 dp below the large search button.
        View popup = getLayoutInflater().inflate(R.layout.search, null);

        if(searchPopupWindow == null) {
            searchPopupWindow = new SearchPopupWindow(popup, getPixelsByDensity(320), getPixelsByDensity(435));
        }

        searchPopupWindow.setPublication(mPublication);

        searchPopupWindow.setProfile(mPublication.getProfile());

        if(!searchPopupWindow.isShowing()) {
            searchPopupWindow.showAsDropDown(mSearchButtonLarge, 0, getPixelsByDensity(30));
        }
    }

    BroadcastReceiver onPageChange;
    BroadcastReceiver onSelectionChangeShow;
    BroadcastReceiver onSelectionChangeHide;
    BroadcastReceiver onClearSearch;
    BroadcastReceiver injectVariables;
    BroadcastReceiver onSelectDrawingEvent;
    BroadcastReceiver onCloseDrawing;
    BroadcastReceiver onColorPickedEvent;
    BroadcastReceiver onStrokePickedEvent;
    BroadcastReceiver onSearchItemSelected;
    BroadcastReceiver onHighlightCurrentPage;
    BroadcastReceiver onDeleteAllDrawingEvent;
    BroadcastReceiver nextPageRequest;
    BroadcastReceiver enableDrawButton;
    BroadcastReceiver previousPageRequest;
    BroadcastReceiver manageDownloads;
    BroadcastReceiver toggleTeacherView;
    BroadcastReceiver onGoToPage;
    BroadcastReceiver deleteAnswers;
    BroadcastReceiver onTextColorPickedEvent;
    BroadcastReceiver onTextOpacityChangedEvent;
    BroadcastReceiver onTextSizeChangedEvent;


    /**
     * Assigned in loadBookContent and still null before that or when no start page was found.
     * onPageChanged checks for null, while updateTeacherViewStatus's callback does not.
     */
    SummaryAdapter summaryAdapter;
    SearchPopupWindow searchPopupWindow;
    DrawPopupWindow drawPopupWindow;

    /**
     * Back does the same as the home button and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        home();
    }

    @Override
    protected void onPause() {
        // Each of the 22 receivers registered in setListeners is unregistered here. A receiver
        // added there needs a matching line here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPageChange);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSelectionChangeShow);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onClearSearch);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSelectionChangeHide);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(injectVariables);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSelectDrawingEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onColorPickedEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onCloseDrawing);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSearchItemSelected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onHighlightCurrentPage);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onDeleteAllDrawingEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nextPageRequest);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(enableDrawButton);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(previousPageRequest);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(manageDownloads);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleTeacherView);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onGoToPage);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteAnswers);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTextColorPickedEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTextOpacityChangedEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTextSizeChangedEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onStrokePickedEvent);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Old touch delegates are removed before the layout changes. The new ones are added 500 ms
        // later, on the scheduler thread, once the new sizes are likely in place.
        removeButtonsDelegate();

        super.onConfigurationChanged(newConfig);

        Runnable task = () -> {
            expandButtons();
        };

        scheduler.schedule(task, 500, TimeUnit.MILLISECONDS);
    }

    private void removeButtonsDelegate() {
        TouchDelegateComposite.removeDelegates(mButtonHome);
        TouchDelegateComposite.removeDelegates(mButtonIndex);
        TouchDelegateComposite.removeDelegates(mDrawButton);
        TouchDelegateComposite.removeDelegates(mSearchButtonLarge);
        TouchDelegateComposite.removeDelegates(mButtonCloseSummary);
        TouchDelegateComposite.removeDelegates(mButtonPreviousPage);
        TouchDelegateComposite.removeDelegates(mButtonPreviousPageN);
        TouchDelegateComposite.removeDelegates(mButtonNextPage);
        TouchDelegateComposite.removeDelegates(mButtonNextPageN);
        TouchDelegateComposite.removeDelegates(mButtonSearch);
    }

    /**
     * Each listed button gets its click area widened by 15 through TouchDelegateComposite. Null
     * buttons from layouts that lack them are passed in as they are.
     */
    private void expandButtons() {
        TouchDelegateComposite.expandClickArea(mButtonHome, 15);
        TouchDelegateComposite.expandClickArea(mButtonIndex, 15);
        TouchDelegateComposite.expandClickArea(mDrawButton, 15);
        TouchDelegateComposite.expandClickArea(mSearchButtonLarge, 15);
        TouchDelegateComposite.expandClickArea(mButtonCloseSummary, 15);
        TouchDelegateComposite.expandClickArea(mButtonPreviousPage, 15);
        TouchDelegateComposite.expandClickArea(mButtonPreviousPageN, 15);
        TouchDelegateComposite.expandClickArea(mButtonNextPage, 15);
        TouchDelegateComposite.expandClickArea(mButtonNextPageN, 15);
        TouchDelegateComposite.expandClickArea(mButtonSearch, 15);
    }

    @OnClick(R.id.close_highlight)
    void closeHighlight() {
        // Restores the default bar and clears the page's selection ranges. The synthetic
        // selectionchange event lets page scripts react as if the user had cleared the selection.
        mDefaultTopBar.setVisibility(View.VISIBLE);
        mHighlightTopBar.setVisibility(View.GONE);
        mWebview.evaluateJavascript("norroto.highlighter.cleanRanges();");
        mWebview.evaluateJavascript("document.dispatchEvent(new Event('selectionchange'));");
    }

    @OnClick(R.id.highlight)
    void highlight() {
        mWebview.evaluateJavascript("norroto.highlighter.highlight();");
    }

    /**
     * Resolves the reported URL to a Page, first by URL inside its unit folder and then as an
     * object URL. An unknown URL leaves all state untouched; otherwise the current page, label
     * field, draw button and page tools are refreshed.
     */
    private void onPageChanged(String url) {
        Log.i(TAG, "onPageChanged: " + url);
        // An open draw popup is dismissed, because the new page starts with drawing set up again
        // by initTools.
        if(drawPopupWindow != null) {
            drawPopupWindow.dismiss();
        }

        String currentUnitFolder = getUnitFolder(url);

        Page page = mPublication.findPageByUrl(url, currentUnitFolder);

        if(page == null) {
            page = mPublication.findPageByObjectUrl(url);
        }

        if(page == null) {
            return;
        }

        mPublication.setCurrentPage(page);

        if(summaryAdapter != null) {
            summaryAdapter.notifyDataSetChanged();
        }

        if(mPage != null) {
            mPage.setText(page.getLabel());
        }

        disableDrawButton();

        initTools();

        // Only the first resolved page change, when lastUnitFolder is still null, asks the page
        // about teacher status.
        if(lastUnitFolder == null) {
            updateTeacherViewStatus();
        }

        lastUnitFolder = currentUnitFolder;
    }

    /**
     * Reads the WebView's current URL, takes what follows the first "file/" and keeps it up to the
     * next slash, so ".../file/u07/p12.html" gives "u07". The URL must contain "file/", or
     * indexing [1] throws.
     */
    private String getUnitFolder(String url) {
        return mWebview.getUrl().split("file/")[1].split("/")[0];
    }

    /**
     * Runs after every resolved page change and only sends scripts to the page. The 60 s and 1 s
     * timers run inside the page, and a pending search highlight, if any, is applied at the end.
     */
    private void initTools() {
        mWebview.evaluateJavascript("setTimeout(function() { NetexTemplateToolsApi.hideExpiredSession();console.log('Executado NetexTemplateToolsApi.hideExpiredSession()'); },60000);");

        mWebview.evaluateJavascript("norroto.currentPageIndex='"
                + mPublication.getCurrentPage().getPageIndex() + "';");

        // removeAll runs before load, so the new page starts from an empty highlight set.
        mWebview.evaluateJavascript("norroto.highlighter.removeAll();");
        String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";

        // With the defaults and portrait orientation this sends norroto.draw.init("#F4C946", "3",
        // "pick", 'portrait') after a 1000 ms page-side delay.
        mWebview.evaluateJavascript("setTimeout(function(){norroto.draw.init("
                + jsString(currentColor) + ", " + jsString(currentThickness) + ", " + jsString(currentDrawTool) + ", '" + orientation + "');}, 1000);");

        mWebview.evaluateJavascript("norroto.highlighter.load();");

        // Analytics are sent only when the current page belongs to a section.
        Section section = mPublication.getPublicationPartForPage(mPublication.getCurrentPage().getPageIndex(), null);

        if(section != null) {
            String partId = section.getId();
            String partPath = section.getPath();

            // A reload of the same index, for example after toggleTeacherView, does not send a
            // second pageView because the index equals lastPageIndexAfterInit.
            if(lastPageIndexAfterInit != mPublication.getCurrentPage().getPageIndex()) {
                mWebview.evaluateJavascript("NorrotoAnalytics.pageView(" + jsString(mPublication.getId()) + ","
                                + jsString(mPublication.getTitle()) + "," + jsString(partId) + ", " + jsString(partPath) + ", " + jsString(mPublication.getCurrentPage().getLabel()) + ")",
                        null);
                lastPageIndexAfterInit = mPublication.getCurrentPage().getPageIndex();
            }

            if(section != lastSection) {
                mWebview.evaluateJavascript("NorrotoAnalytics.sectionView(" + jsString(mPublication.getId()) + ","
                        + jsString(mPublication.getTitle()) + "," + jsString(partId) + ", " + jsString(partPath) + ")", null);
            }

            lastSection = section;
        }

        // Pages opened under the "prof" profile are switched to the teacher version.
        if("prof".equals(mPublication.getProfile())) {
            mWebview.evaluateJavascript("NetexTemplateToolsApi.showTeacherVersion();");
        }

        mWebview.evaluateJavascript("norroto.prepareExternalLink();");
        mWebview.evaluateJavascript("norroto.prepareExternalPdf();");

        // The flag is cleared before highlightQuery, so the pending highlight fires on this page
        // change only.
        if(highlightWhenLoaded) {
            highlightWhenLoaded = false;
            highlightQuery(mQuery, mPositionInPage);
        }
    }

    /**
     * Chooses the start page from pageLabelToOpen or the stored current page. If none is found it
     * returns before setting the web clients, loading a URL or creating summaryAdapter.
     */
    private void loadBookContent() {
        Page currentPage = null;

        if(pageLabelToOpen != null) {
            currentPage = mPublication.fromPageLabel(pageLabelToOpen);
        } else {
            currentPage = mPublication.getCurrentPage();
        }

        if(currentPage == null) {
            return;
        }

        mWebview.addViewerWebChromeClient();

        // The progress bar shows from page start until page finish; everything else is left to
        // DefaultViewerWebViewClient.
        mWebview.setWebViewClient(new DefaultViewerWebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        mWebview.loadUrl(currentPage.calculateUrl());

        // The adapter gets flattened sections, objects and the teacherView flag. onPageChanged
        // later tells it to refresh when the current page moves.
        SummaryAdapter adapter = new SummaryAdapter(mPublication.getFlatSections(), mPublication.getObjects(), teacherView);
        summaryAdapter = adapter;
        mSummaryList.setAdapter(adapter);
    }

    @OnClick(R.id.go_home)
    void home() {
        finish();
    }

    @Optional
    @OnClick(R.id.goToPage)
    void onGoToPage() {
        // Uses the typed label trimmed, the same path as the keyboard's send action.
        handleGoToPage(mPage.getText().toString().trim());
    }

    @Optional
    @OnClick(R.id.btn_index)
    void showIndex() {
        // The panel is made visible before it slides back to 0. After a second, accessibility
        // focus moves to the close button.
        mSummary.setVisibility(View.VISIBLE);
        mSummary.animate().translationX(0);
        mButtonCloseSummary.setFocusable(true);

        Runnable task = () -> mButtonCloseSummary.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        scheduler.schedule(task, 1, TimeUnit.SECONDS);
    }

    @Optional
    @OnClick(R.id.teacher_status)
    void toggleTeacherView() {
        // After the profile update, the current page is looked up again by its index and reloaded,
        // so the same index reopens in the other view.
        mPublication.updateLastAccessedProfile();
        Page currentPage = mPublication.getCurrentPage();
        Page newPage = mPublication.fromPageIndex(currentPage.getPageIndex());

        updateTeacherViewStatus();

        goToPage(newPage);
    }

    private void updateTeacherViewStatus() {
        // The script returns true only if the page has showPopupResetActivities. The callback
        // receives the result as text, so Boolean.valueOf gives true for "true" and false for
        // anything else.
        mWebview.evaluateJavascript("(function (){ " +
                "if(NetexTemplateToolsApi && NetexTemplateToolsApi.showPopupResetActivities) return true;" +
                " else return false;})();", value -> {
            summaryAdapter.setClearAnswerAPI(Boolean.valueOf(value));
            // The teacher status shows for every profile except "alu".
            summaryAdapter.updateTeacherViewStatus(!"alu".equals((mPublication.getProfile())));
        });
    }

    @Optional
    @OnClick({R.id.btn_summary_no_object, R.id.close_summary})
    void hideIndex() {
        // Slides the summary one pixel past the side width and hides it once the animation ends. A
        // second later the index button gets accessibility focus.
        int translate = mSummarySide.getWidth();
        mSummary.animate().translationX(translate + 1).withEndAction(
                () -> mSummary.setVisibility(View.GONE)
        );
        Runnable task = () -> mButtonIndex.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        scheduler.schedule(task, 1, TimeUnit.SECONDS);
    }

    @Optional
    @OnClick({R.id.prev_page, R.id.prev_page_n})
    void prevPage() {
        // On the first page only a toast appears. Otherwise previous() may be null, and changePage
        // turns that into the download dialog.
        Page currentPage = mPublication.getCurrentPage();
        if(!currentPage.isFirst()) {
            Page newPage = currentPage.previous();
            changePage(newPage);
        } else {
            Toast.makeText(this, R.string.book_first_page, Toast.LENGTH_LONG).show();
        }
    }

    @Optional
    @OnClick({R.id.next_page, R.id.next_page_n})
    void nextPage() {
        // Same as prevPage in the other direction, with the last-page toast.
        Page currentPage = mPublication.getCurrentPage();

        if(!currentPage.isLast()) {
            Page newPage = currentPage.next();
            changePage(newPage);
        } else {
            Toast.makeText(this, R.string.book_last_page, Toast.LENGTH_LONG).show();
        }
    }

    @OnItemClick(R.id.list_summary)
    void onSummaryItemSelected(int position) {
        // The adapter's mode decides whether list items are Section or Object entries. A target
        // page that is missing or unavailable yields a toast naming the item.
        if(summaryAdapter.isSectionMode()) {
            Section section = (Section) mSummaryList.getAdapter().getItem(position);
            Page newPage = mPublication.fromPageIndex(section.getPage());

            if(newPage == null || !newPage.isAvailable()) {
                Toast.makeText(this, "Parte " + section.getTitle() + " não baixada.", Toast.LENGTH_LONG).show();
            } else {
                goToPage(newPage);
            }
        } else {
            // The fully qualified name is needed because a bare Object would mean
            // java.lang.Object.
            com.norroto.json.Object obj = (com.norroto.json.Object) mSummaryList.getAdapter().getItem(position);
            Page newPage = mPublication.fromPageIndex(obj.getPage());

            if(newPage == null || !newPage.isAvailable()) {
                Toast.makeText(this, "Parte que contém o objeto '" + obj.getTitle() + "' não baixada.", Toast.LENGTH_LONG).show();
            } else {
                goToObject(obj, newPage);
            }
        }
    }

    @OnClick(R.id.delete_highlight)
    void deleteHighlight() {
        // Works only with a current annotation that has an "id". showHighlight sets one whenever
        // it shows the delete button.
        mWebview.evaluateJavascript("norroto.highlighter.removeCurrentHighlight("
                + jsString(annotation.get("id").getAsString()) +")");
    }

    @Optional
    @OnClick(R.id.btn_draw)
    void openDraw() {
        // The draw popup is built once, 650 by 60 dp. Drawing is enabled on the page only when the
        // popup goes from hidden to shown, so a second tap does not enable it again.
        View popup = getLayoutInflater().inflate(R.layout.draw, null);

        if(drawPopupWindow == null) {
            drawPopupWindow = new DrawPopupWindow(popup, getPixelsByDensity(650), getPixelsByDensity(60));
        }

        if(!drawPopupWindow.isShowing()) {
            drawPopupWindow.showAsDropDown(mDrawButton, 0, getPixelsByDensity(30));
            mWebview.evaluateJavascript("norroto.draw.enable();");
        }

        drawPopupWindow.getButtonReference().setFocusable(true);

        Runnable task = () -> drawPopupWindow.getButtonReference().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        scheduler.schedule(task, 1, TimeUnit.SECONDS);
    }

    /**
     * Like goToPage, but the URL comes from the object and its page. When the summary is open, the
     * load waits until the panel has slid away.
     */
    private void goToObject(com.norroto.json.Object obj, Page page) {
        if(mSummary.getVisibility() == View.VISIBLE) {
            int translate = mSummarySide.getWidth();

            mSummary.animate().translationX(translate + 1).withEndAction(() -> {
                mSummary.setVisibility(View.GONE);
                mWebview.loadUrl(obj.calculateUrl(page));
            });
        } else {
            mWebview.loadUrl(obj.calculateUrl(page));
        }
    }

    @OnClick(R.id.comment_highlight)
    void comment() {
        // The selection is highlighted before the editor opens, so the comment can be attached to
        // a highlight.
        mWebview.evaluateJavascript("norroto.highlighter.highlight(true)");

        Intent intent = new Intent(this, CommentHighlightActivity.class);

        // Existing text is offered for editing only when the highlight has a "note". Its
        // "semantics" and "link" are sent only in that case.
        if(annotation != null && annotation.get("note") != null) {
            intent.putExtra("note", annotation.get("note").getAsString());
            if(annotation.get("semantics") != null) {
                intent.putExtra("semantics", annotation.get("semantics").getAsString());
            }
            if(annotation.get("link") != null) {
                intent.putExtra("link", annotation.get("link").getAsString());
            }
        }

        startActivityForResult(intent, COMMENT_ACTIVITY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            // A new intent for the running viewer jumps to its "pageLabel", if present, without
            // reloading the publication.
            String pageLabel = intent.getExtras().getString("pageLabel", null);
            if(pageLabel != null) {
                goToPage(mPublication.fromPageLabel(pageLabel));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (COMMENT_ACTIVITY == requestCode && intent != null) {
            // The editor's "data" string is sent JSON-quoted. Without data, onCommentResult is
            // called with no argument.
            String data = intent.getExtras().getString("data");
            if(data != null) {
                mWebview.evaluateJavascript("norroto.highlighter.onCommentResult(" + JSONObject.quote(data) + ");");
            } else {
                mWebview.evaluateJavascript("norroto.highlighter.onCommentResult();");
            }
        } else if (SEARCH_ACTIVITY == requestCode && intent != null) {
            int pageIndex = intent.getExtras().getInt("pageIndex");
            int positionInPage = intent.getExtras().getInt("positionInPage");
            String query = intent.getExtras().getString("query");
            Page page = mPublication.fromPageIndex(pageIndex);
            if(page != null && page.isAvailable()) {
                // The current page is highlighted at once because no new page-change event will
                // come to run initTools. Another page is highlighted only after it loads.
                if(page.equals(mPublication.getCurrentPage())) {
                    highlightQuery(query, positionInPage);
                } else {
                    mQuery = query;
                    mPositionInPage = positionInPage;
                    highlightWhenLoaded = true;
                    goToPage(page);
                }
            }
        } else if (DOWNLOAD_ACTIVITY == requestCode && intent != null) {
            // A "finish" flag closes the viewer; otherwise an optional "pageLabel" opens that
            // page.
            Boolean closeViewer = intent.getExtras().getBoolean("finish", false);
            if(closeViewer) {
                finish();
            } else {
                String pageLabel = intent.getExtras().getString("pageLabel", null);
                if(pageLabel != null) {
                    goToPage(mPublication.fromPageLabel(pageLabel));
                }
            }
        }

        // Runs after every result, including unknown request codes or a null intent, so the
        // highlight bar is always closed on return.
        closeHighlight();
    }

    /**
     * A null page gets a dialog whose positive button opens DownloadActivity through
     * manageDownload. The prev and next paths reach this case when the neighbouring page is null.
     */
    private void changePage(Page newPage) {
        if(newPage != null) {
            Log.i(TAG, "change to page: " + newPage.getLabel());
            goToPage(newPage);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.access_chapters_not_downloaded)
                    .setPositiveButton(R.string.yes, (d, i) -> manageDownload())
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * When the summary is open, the page loads only after the slide-out ends, and focus then
     * returns to the index button. Either way this only loads the URL; state follows when
     * "on-page-change" arrives.
     */
    private void goToPage(Page page) {
        if(mSummary.getVisibility() == View.VISIBLE) {
            int translate = mSummarySide.getWidth();

            mSummary.animate().translationX(translate + 1).withEndAction(() -> {
                mSummary.setVisibility(View.GONE);
                mWebview.loadUrl(page.calculateUrl());
                Runnable task = () -> mButtonIndex.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                scheduler.schedule(task, 1, TimeUnit.SECONDS);
            });
        } else {
            mWebview.loadUrl(page.calculateUrl());
        }
    }

    /**
     * Converts dp to pixels and truncates; 30 dp at density 2.75 gives 82.5, stored as 82.
     */
    private int getPixelsByDensity(int dps) {
        return (int)(dps * getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a label, clears focus from the page field and hides the keyboard before acting. An
     * unknown label and an unavailable page get different toasts, and only an available page is
     * opened.
     */
    private void handleGoToPage(String pageStr) {
        Page page = mPublication.fromPageLabel(pageStr);

        if(mPage != null) {
            mPage.clearFocus();
        }

        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(page != null && page.isAvailable()) {
            goToPage(page);
        } else if (page == null) {
            Toast.makeText(this, R.string.page_not_found, Toast.LENGTH_SHORT).show();
        } else if (!page.isAvailable()) {
            Toast.makeText(this, R.string.page_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
