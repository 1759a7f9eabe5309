/*
 * Connects ViewerActivity's view fields and click handlers to the views under a root, using
 * ButterKnife's Utils helpers. The constructor looks up each id, casts the view to the field's
 * type and stores it on the activity, then attaches a listener that calls an activity method; the
 * view each listener sits on is also kept in a private field so unbind can remove it. Views
 * fetched with findRequiredView must exist or binding fails, while views fetched with plain
 * findViewById may be absent, in which case their listener and cleanup are skipped. unbind may run
 * once; it clears the activity's fields, detaches every stored listener and drops the stored
 * views.
 */
package com.norroto.activity.viewermaker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norroto.R;
import com.norroto.webview.nativewebview.NorrotoWebView;

public class ViewerActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound; unbind sets it to null, which is how a second unbind is detected.
     */
    private ViewerActivity target;

    /**
     * Views that carry listeners, kept only so unbind can detach them; the ones for optional views
     * stay null when binding did not find them.
     */
    private View summaryListView;
    private View deleteHighlightView;
    private View drawView;
    private View searchLargeView;
    private View searchView;
    private View goHomeView;
    private View indexView;
    private View closeSummaryView;
    private View prevPageView;
    private View prevPageNView;
    private View nextPageView;
    private View nextPageNView;
    private View goToPageView;
    private View highlightView;
    private View closeHighlightView;
    private View commentHighlightView;
    private View deleteAnswersView;
    private View manageDownloadView;
    private View teacherViewToggleView;
    private View bookSideView;

    public ViewerActivity_ViewBinding(ViewerActivity target) {
        // Uses the window's decor view as the root, so any view in the activity's content can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    public ViewerActivity_ViewBinding(final ViewerActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an IllegalStateException, naming the field from the quoted
        // text, when the id is missing or the view is not of the given class.
        target.mWebview = Utils.findRequiredViewAsType(source, R.id.book, "field 'mWebview'", NorrotoWebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
        // findOptionalViewAsType leaves the field null when the id is not in the layout instead of
        // failing.
        target.mPage = Utils.findOptionalViewAsType(source, R.id.page, "field 'mPage'", EditText.class);
        target.mSummary = Utils.findRequiredViewAsType(source, R.id.summary, "field 'mSummary'", ConstraintLayout.class);
        // Plain findViewById with no type check; null when the layout has no summary_side.
        target.mSummarySide = source.findViewById(R.id.summary_side);
        View mSummaryListView;
        // The description names both the field and the method so a missing id reports both; the
        // click's id argument is dropped and only the row position reaches onSummaryItemSelected.
        mSummaryListView = Utils.findRequiredView(source, R.id.list_summary, "field 'mSummaryList' and method 'onSummaryItemSelected'");
        target.mSummaryList = Utils.castView(mSummaryListView, R.id.list_summary, "field 'mSummaryList'", ListView.class);
        summaryListView = mSummaryListView;
        ((AdapterView<?>) mSummaryListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                target.onSummaryItemSelected(position);
            }
        });
        target.mButtonSummary = Utils.findOptionalViewAsType(source, R.id.btn_summary, "field 'mButtonSummary'", Button.class);
        View mDeleteHighlight;
        mDeleteHighlight = Utils.findRequiredView(source, R.id.delete_highlight, "field 'mDeleteHighlight' and method 'deleteHighlight'");
        target.mDeleteHighlight = Utils.castView(mDeleteHighlight, R.id.delete_highlight, "field 'mDeleteHighlight'", ImageButton.class);
        deleteHighlightView = mDeleteHighlight;
        // ButterKnife's DebouncingOnClickListener ignores further clicks until the main thread has
        // run again, so a quick double tap triggers deleteHighlight once.
        mDeleteHighlight.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.deleteHighlight();
            }
        });
        target.mButtonObjects = Utils.findOptionalViewAsType(source, R.id.btn_objects, "field 'mButtonObjects'", Button.class);
        target.mDefaultTopBar = Utils.findRequiredViewAsType(source, R.id.default_top_bar, "field 'mDefaultTopBar'", ConstraintLayout.class);
        target.mHighlightTopBar = Utils.findRequiredViewAsType(source, R.id.highlight_top_bar, "field 'mHighlightTopBar'", ConstraintLayout.class);
        target.mBookTitle = Utils.findOptionalViewAsType(source, R.id.book_title, "field 'mBookTitle'", TextView.class);
        target.mCover = Utils.findOptionalViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        target.mTeacherStatus = Utils.findOptionalViewAsType(source, R.id.teacher_status, "field 'mTeacherStatus'", ImageView.class);
        View mDrawButton;
        // Optional view: findViewById may return null, castView is still called, and the listener
        // and the reference kept for unbind are set only when the view exists.
        mDrawButton = source.findViewById(R.id.btn_draw);
        target.mDrawButton = Utils.castView(mDrawButton, R.id.btn_draw, "field 'mDrawButton'", ImageView.class);
        if (mDrawButton != null) {
            drawView = mDrawButton;
            mDrawButton.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.openDraw();
                }
            });
        }
        View mSearchButtonLarge;
        mSearchButtonLarge = source.findViewById(R.id.search_large);
        target.mSearchButtonLarge = Utils.castView(mSearchButtonLarge, R.id.search_large, "field 'mSearchButtonLarge'", ImageView.class);
        if (mSearchButtonLarge != null) {
            searchLargeView = mSearchButtonLarge;
            mSearchButtonLarge.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.showSearch();
                }
            });
        }
        View mButtonSearch;
        mButtonSearch = source.findViewById(R.id.search);
        target.mButtonSearch = Utils.castView(mButtonSearch, R.id.search, "field 'mButtonSearch'", ImageView.class);
        if (mButtonSearch != null) {
            searchView = mButtonSearch;
            mButtonSearch.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.showSearchPhone();
                }
            });
        }
        // These groups, the no-object button and the header fields above are optional and only
        // stored; no listeners are attached to them here.
        target.mGroupN = Utils.findOptionalViewAsType(source, R.id.group_n, "field 'mGroupN'", Group.class);
        target.mGroup = Utils.findOptionalViewAsType(source, R.id.group, "field 'mGroup'", Group.class);
        target.teacherViewGroup = Utils.findOptionalViewAsType(source, R.id.teacherViewGroup, "field 'teacherViewGroup'", Group.class);
        target.deleteAnswersGroup = Utils.findOptionalViewAsType(source, R.id.deleteAnswersGroup, "field 'deleteAnswersGroup'", Group.class);
        target.mSummaryBtnNoObject = Utils.findOptionalViewAsType(source, R.id.btn_summary_no_object, "field 'mSummaryBtnNoObject'", Button.class);
        View mButtonHome;
        // Required: a layout without go_home fails binding here rather than on the first click.
        mButtonHome = Utils.findRequiredView(source, R.id.go_home, "field 'mButtonHome' and method 'home'");
        target.mButtonHome = Utils.castView(mButtonHome, R.id.go_home, "field 'mButtonHome'", ImageButton.class);
        goHomeView = mButtonHome;
        mButtonHome.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.home();
            }
        });
        View mButtonIndex;
        mButtonIndex = Utils.findRequiredView(source, R.id.btn_index, "field 'mButtonIndex'");
        target.mButtonIndex = Utils.castView(mButtonIndex, R.id.btn_index, "field 'mButtonIndex'", ImageButton.class);
        indexView = mButtonIndex;
        mButtonIndex.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.showIndex();
            }
        });
        View mButtonCloseSummary;
        // close_summary and, further down, book_side both call hideIndex, so either one closes
        // what showIndex opened.
        mButtonCloseSummary = Utils.findRequiredView(source, R.id.close_summary, "field 'mButtonCloseSummary'");
        target.mButtonCloseSummary = Utils.castView(mButtonCloseSummary, R.id.close_summary, "field 'mButtonCloseSummary'", ImageButton.class);
        closeSummaryView = mButtonCloseSummary;
        mButtonCloseSummary.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.hideIndex();
            }
        });
        View mButtonPreviousPage;
        mButtonPreviousPage = Utils.findRequiredView(source, R.id.prev_page, "field 'mButtonPreviousPage'");
        target.mButtonPreviousPage = Utils.castView(mButtonPreviousPage, R.id.prev_page, "field 'mButtonPreviousPage'", ImageButton.class);
        prevPageView = mButtonPreviousPage;
        mButtonPreviousPage.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.prevPage();
            }
        });
        View mButtonPreviousPageN;
        // When present, prev_page_n and next_page_n call the same prevPage and nextPage as the
        // required buttons, giving two controls with the same effect.
        mButtonPreviousPageN = source.findViewById(R.id.prev_page_n);
        target.mButtonPreviousPageN = Utils.castView(mButtonPreviousPageN, R.id.prev_page_n, "field 'mButtonPreviousPageN'", ImageButton.class);
        if (mButtonPreviousPageN != null) {
            prevPageNView = mButtonPreviousPageN;
            mButtonPreviousPageN.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.prevPage();
                }
            });
        }
        View mButtonNextPage;
        mButtonNextPage = Utils.findRequiredView(source, R.id.next_page, "field 'mButtonNextPage'");
        target.mButtonNextPage = Utils.castView(mButtonNextPage, R.id.next_page, "field 'mButtonNextPage'", ImageButton.class);
        nextPageView = mButtonNextPage;
        mButtonNextPage.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.nextPage();
            }
        });
        View mButtonNextPageN;
        mButtonNextPageN = source.findViewById(R.id.next_page_n);
        target.mButtonNextPageN = Utils.castView(mButtonNextPageN, R.id.next_page_n, "field 'mButtonNextPageN'", ImageButton.class);
        if (mButtonNextPageN != null) {
            nextPageNView = mButtonNextPageN;
            mButtonNextPageN.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.nextPage();
                }
            });
        }
        View mGoToPageBtn;
        // The activity's own goToPage button calls onGoToPage; the summary header inflated by
        // SummaryAdapter uses the same id but broadcasts on-go-to-page instead.
        mGoToPageBtn = source.findViewById(R.id.goToPage);
        target.mGoToPageBtn = Utils.castView(mGoToPageBtn, R.id.goToPage, "field 'mGoToPageBtn'", Button.class);
        if (mGoToPageBtn != null) {
            goToPageView = mGoToPageBtn;
            mGoToPageBtn.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.onGoToPage();
                }
            });
        }
        View mButtonHighlight;
        // The highlight button and the close and comment buttons of the highlight bar are all
        // required, so each layout used with this activity must contain them.
        mButtonHighlight = Utils.findRequiredView(source, R.id.highlight, "field 'mButtonHighlight' and method 'highlight'");
        target.mButtonHighlight = Utils.castView(mButtonHighlight, R.id.highlight, "field 'mButtonHighlight'", ImageButton.class);
        highlightView = mButtonHighlight;
        mButtonHighlight.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.highlight();
            }
        });
        View mButtonCloseHighlight;
        mButtonCloseHighlight = Utils.findRequiredView(source, R.id.close_highlight, "field 'mButtonCloseHighlight' and method 'closeHighlight'");
        target.mButtonCloseHighlight = Utils.castView(mButtonCloseHighlight, R.id.close_highlight, "field 'mButtonCloseHighlight'", ImageButton.class);
        closeHighlightView = mButtonCloseHighlight;
        mButtonCloseHighlight.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.closeHighlight();
            }
        });
        View mButtonCommentHighlight;
        mButtonCommentHighlight = Utils.findRequiredView(source, R.id.comment_highlight, "field 'mButtonCommentHighlight' and method 'comment'");
        target.mButtonCommentHighlight = Utils.castView(mButtonCommentHighlight, R.id.comment_highlight, "field 'mButtonCommentHighlight'", ImageButton.class);
        commentHighlightView = mButtonCommentHighlight;
        mButtonCommentHighlight.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.comment();
            }
        });
        View mDeleteAnswersButton;
        // These four views get a listener but no activity field; their ids match the summary
        // header's buttons, which send delete-answers, manage-download and toggle-teacher-view
        // broadcasts in SummaryAdapter.
        mDeleteAnswersButton = source.findViewById(R.id.btn_delete_answers);
        if (mDeleteAnswersButton != null) {
            deleteAnswersView = mDeleteAnswersButton;
            mDeleteAnswersButton.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.deleteAnswers();
                }
            });
        }
        View mButtonManageDownload;
        mButtonManageDownload = source.findViewById(R.id.btn_manage_download);
        if (mButtonManageDownload != null) {
            manageDownloadView = mButtonManageDownload;
            mButtonManageDownload.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.manageDownload();
                }
            });
        }
        View mButtonTeacherViewToggle;
        mButtonTeacherViewToggle = source.findViewById(R.id.btn_teacher_view);
        if (mButtonTeacherViewToggle != null) {
            teacherViewToggleView = mButtonTeacherViewToggle;
            mButtonTeacherViewToggle.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.toggleTeacherView();
                }
            });
        }
        View mBookSide;
        // Taps on book_side hide the index, so touching outside the summary closes it.
        mBookSide = source.findViewById(R.id.book_side);
        if (mBookSide != null) {
            bookSideView = mBookSide;
            mBookSide.setOnClickListener(new DebouncingOnClickListener() {
                public void doClick(View v) {
                    target.hideIndex();
                }
            });
        }
    }

    /**
     * Clears target before anything else and throws on a second call, so the cleanup below runs at
     * most once per binding.
     */
    public void unbind() {
        ViewerActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's fields stops it from holding the views after unbind; the four
        // listener-only views have no field to clear.
        target.mWebview = null;
        target.progressBar = null;
        target.mPage = null;
        target.mSummary = null;
        target.mSummarySide = null;
        target.mSummaryList = null;
        target.mButtonSummary = null;
        target.mDeleteHighlight = null;
        target.mButtonObjects = null;
        target.mDefaultTopBar = null;
        target.mHighlightTopBar = null;
        target.mBookTitle = null;
        target.mCover = null;
        target.mTeacherStatus = null;
        target.mDrawButton = null;
        target.mSearchButtonLarge = null;
        target.mButtonSearch = null;
        target.mGroupN = null;
        target.mGroup = null;
        target.teacherViewGroup = null;
        target.deleteAnswersGroup = null;
        target.mSummaryBtnNoObject = null;
        target.mButtonHome = null;
        target.mButtonIndex = null;
        target.mButtonCloseSummary = null;
        target.mButtonPreviousPage = null;
        target.mButtonPreviousPageN = null;
        target.mButtonNextPage = null;
        target.mButtonNextPageN = null;
        target.mGoToPageBtn = null;
        target.mButtonHighlight = null;
        target.mButtonCloseHighlight = null;
        target.mButtonCommentHighlight = null;

        ((AdapterView<?>) summaryListView).setOnItemClickListener(null);
        summaryListView = null;
        deleteHighlightView.setOnClickListener(null);
        deleteHighlightView = null;
        if (drawView != null) {
            drawView.setOnClickListener(null);
            drawView = null;
        }
        if (searchLargeView != null) {
            searchLargeView.setOnClickListener(null);
            searchLargeView = null;
        }
        if (searchView != null) {
            searchView.setOnClickListener(null);
            searchView = null;
        }
        goHomeView.setOnClickListener(null);
        goHomeView = null;
        indexView.setOnClickListener(null);
        indexView = null;
        closeSummaryView.setOnClickListener(null);
        closeSummaryView = null;
        prevPageView.setOnClickListener(null);
        prevPageView = null;
        if (prevPageNView != null) {
            prevPageNView.setOnClickListener(null);
            prevPageNView = null;
        }
        nextPageView.setOnClickListener(null);
        nextPageView = null;
        if (nextPageNView != null) {
            nextPageNView.setOnClickListener(null);
            nextPageNView = null;
        }
        // Like the other optional buttons, goToPage is detached only if binding stored it.
        if (goToPageView != null) {
            goToPageView.setOnClickListener(null);
            goToPageView = null;
        }
        highlightView.setOnClickListener(null);
        highlightView = null;
        closeHighlightView.setOnClickListener(null);
        closeHighlightView = null;
        commentHighlightView.setOnClickListener(null);
        commentHighlightView = null;
        if (deleteAnswersView != null) {
            deleteAnswersView.setOnClickListener(null);
            deleteAnswersView = null;
        }
        if (manageDownloadView != null) {
            manageDownloadView.setOnClickListener(null);
            manageDownloadView = null;
        }
        if (teacherViewToggleView != null) {
            teacherViewToggleView.setOnClickListener(null);
            teacherViewToggleView = null;
        }
        // book_side is the last stored view; after this nothing in the binding refers to the
        // activity or its views.
        if (bookSideView != null) {
            bookSideView.setOnClickListener(null);
            bookSideView = null;
        }
    }
}
