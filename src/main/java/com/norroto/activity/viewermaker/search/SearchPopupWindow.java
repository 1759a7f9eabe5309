/*
 * A popup form of the search screen that stays over the reader and drives highlighting through
 * local broadcasts instead of returning a result. The caller must call setPublication and
 * setProfile before the first query, because the submit listener reads both. After a search, the
 * first hit on the publication's current page is selected and broadcast as
 * "on-highlight-current-page". From then on startPosition tracks the selected row, and taps, next
 * and previous move the selection and send it again through highlight. The SearchView's clear
 * button empties the list and broadcasts "on-clear-search".
 */
package com.norroto.activity.viewermaker.search;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norroto.NorrotoApplication;
import com.norroto.R;
import com.norroto.json.PublicationJson;
import com.norroto.search.FullTextSearch;
import com.norroto.search.entity.SearchItem;
import com.norroto.util.view.TouchDelegateComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchPopupWindow extends PopupWindow {
    @BindView(R.id.searchView)
    SearchView searchView;
    @BindView(R.id.searchList)
    ListView searchList;
    @BindView(R.id.nextSearchItem)
    ImageButton nextSearchItem;
    @BindView(R.id.prevSearchItem)
    ImageButton prevSearchItem;

    TextView searchText;
    List<SearchItem> searchItems = new ArrayList<SearchItem>();
    String currentQuery;
    /**
     * The selected hit that highlight sends; a tap on the summary row also stores that row here.
     */
    SearchItem currentSearchItem;
    /**
     * Adapter position of the selected row, which next and previous step from; a search sets it to
     * the index of the first hit on the current page, or to the hit count when no hit is on that
     * page.
     */
    private int startPosition = 0;
    private PublicationJson publication;
    private String profile;

    public SearchPopupWindow(View view, int width, int height) {
        super(view, width, height);

        // A background together with outside touch lets a tap outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);

        // Binds into the given content view, so that view must be the inflated popup layout
        // containing every bound id.
        ButterKnife.bind(this, view);

        customizeSearchInput();
        // Widens the tap targets of the small next and previous arrows.
        TouchDelegateComposite.expandClickArea(nextSearchItem, 15);
        TouchDelegateComposite.expandClickArea(prevSearchItem, 15);

        // handling query input
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                searchView.clearFocus();
                searchItems.clear();
                // The old adapter still holds the cleared list, so this notify shows an empty list
                // until a new adapter is set.
                if (searchList.getAdapter() != null) {
                    ((SearchAdapter) searchList.getAdapter()).notifyDataSetChanged();
                }
                // Kept untrimmed; highlight sends this text with every later broadcast.
                currentQuery = query;

                if (query != null && query.trim().length() > 2) {
                    // Unlike SearchActivity, the id comes from the publication set on the popup.
                    List<Map<String, String>> occurrences = FullTextSearch.findOccurrences(query.trim(), getPublication().getId(), getProfile());
                    // Reset before the scan so the count starts from the top of the new result
                    // list.
                    startPosition = 0;

                    if (occurrences.size() > 0) {
                        searchItems = getSearchItems(occurrences);
                        // Counts the hits before the first one on the reader's current page; for
                        // hits on page indexes 1, 1, 4, 5 with the reader on 4, the loop stops
                        // with startPosition 2, then selects and broadcasts that hit. Later hits
                        // on the same page are not selected.
                        for (SearchItem item : searchItems) {
                            if (item.getPageIndex() != getPublication().getCurrentPage().getPageIndex()) {
                                startPosition++;
                                continue;
                            }

                            Intent highlightIntent = new Intent("on-highlight-current-page");
                            highlightIntent.putExtra("searchItem", item);
                            highlightIntent.putExtra("query", query);

                            // Stored so that a later tap, next or previous can deselect it.
                            currentSearchItem = item;
                            item.setSelected(true);
                            LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(highlightIntent);
                            break;
                        }

                        // The summary row is appended after the loop, so when no hit is on the
                        // current page, startPosition already equals this row's index and the list
                        // scrolls to it.
                        SearchItem searchItem = new SearchItem();
                        searchItem.setContent("Busca concluída");
                        searchItem.setPage(occurrences.size() + " resultado(s) encontrado(s).");
                        searchItem.setNoSearchItem(true);
                        searchItem.setPublication(publication);
                        searchItems.add(searchItem); // filler
                        searchList.setAdapter(new SearchAdapter(searchItems, searchList));

                        // scrolling to start position
                        searchList.setSelection(startPosition);
                        searchList.smoothScrollToPosition(startPosition);

                        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {
                                // removing selection
                                if (currentSearchItem != null) {
                                    currentSearchItem.setSelected(false);
                                }

                                // updating current search item
                                currentSearchItem = (SearchItem) adapterView.getAdapter().getItem(position);
                                // startPosition follows even a tap on the summary row; next then
                                // finds nothing after it, and previous steps back to the last hit.
                                startPosition = position;

                                if (currentSearchItem.isNoSearchItem()) { // not a search item (filler)
                                    return;
                                }

                                currentSearchItem.setSelected(true);
                                ((SearchAdapter) searchList.getAdapter()).notifyDataSetChanged();

                                if (!currentSearchItem.isNoSearchItem()) {
                                    highlight();
                                }
                            }
                        });
                    } else {
                        // With no hits the list holds only the summary row and no click listener
                        // is set, so a listener from an earlier search stays attached.
                        SearchItem searchItem = new SearchItem();
                        searchItem.setContent("Busca concluída");
                        searchItem.setPage("Nenhum resultado encontrado.");
                        searchItem.setNoSearchItem(true);
                        searchItem.setPublication(publication);
                        searchItems.add(searchItem); // filler
                        searchList.setAdapter(new SearchAdapter(searchItems, searchList));
                    }
                } else {
                    // A short query leaves the list empty and startPosition unchanged, so next and
                    // previous find no rows.
                    Toast.makeText(NorrotoApplication.getContext(), R.string.search_charaters_not_allowed, Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });
    }

    /**
     * Chooses the broadcast by page: a hit on the page the reader is showing goes out as
     * "on-highlight-current-page" and any other hit as "on-search-item-selected", each carrying
     * the item and currentQuery.
     */
    private void highlight () {
        Intent highlightIntent;
        if (currentSearchItem.getPageIndex() == getPublication().getCurrentPage().getPageIndex()) {
            highlightIntent = new Intent("on-highlight-current-page");
        } else {
            highlightIntent = new Intent("on-search-item-selected");
        }

        highlightIntent.putExtra("searchItem", currentSearchItem);
        highlightIntent.putExtra("query", currentQuery);
        LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(highlightIntent);
    }

    /**
     * Moves the selection one row down; for example, from startPosition 2 it deselects row 2,
     * selects row 3, scrolls there and broadcasts. It does nothing before the first search has set
     * an adapter.
     */
    @OnClick(R.id.nextSearchItem)
    void next () {
        SearchAdapter adapter = ((SearchAdapter)searchList.getAdapter());
        if (adapter == null) { return; }

        // Past the end getItem returns null, and the summary row is flagged, so the selection
        // never moves onto the summary row.
        SearchItem item = (SearchItem) adapter.getItem(startPosition + 1);

        if (item == null || item.isNoSearchItem()) {
            return;
        }

        // The row being left is found through startPosition, not through currentSearchItem.
        SearchItem current = (SearchItem) adapter.getItem(startPosition);
        startPosition++;

        current.setSelected(false);
        item.setSelected(true);
        adapter.notifyDataSetChanged();

        currentSearchItem = item;

        searchList.setSelection(startPosition);
        searchList.smoothScrollToPosition(startPosition);
        highlight();
    }

    /**
     * Mirrors next; at row 0 getItem(-1) returns null, so the selection stops at the first hit.
     */
    @OnClick(R.id.prevSearchItem)
    void previous () {
        SearchAdapter adapter = ((SearchAdapter)searchList.getAdapter());
        if (adapter == null) { return; }

        SearchItem item = (SearchItem) adapter.getItem(startPosition - 1);

        if (item == null || item.isNoSearchItem()) {
            return;
        }

        SearchItem current = (SearchItem) adapter.getItem(startPosition);
        startPosition--;

        current.setSelected(false);
        item.setSelected(true);
        adapter.notifyDataSetChanged();

        currentSearchItem = item;

        searchList.setSelection(startPosition);
        searchList.smoothScrollToPosition(startPosition);
        highlight();
    }

    /**
     * Dismissing only hides the popup; the results, the query and startPosition stay in the
     * fields.
     */
    @OnClick(R.id.closeSearch)
    void closeSearch () { dismiss(); }

    /**
     * One SearchItem per occurrence, in FullTextSearch order, each bound to the publication set on
     * the popup.
     */
    private List<SearchItem> getSearchItems (List<Map<String, String>> occurrences) {
        List<SearchItem> searchItems = new ArrayList<SearchItem>();

        for(int i = 0; i < occurrences.size(); i++) {
            searchItems.add(new SearchItem(occurrences.get(i), publication));
        }

        return searchItems;
    }

    /**
     * Returns the on-screen child when the position is visible, otherwise a new view built by the
     * adapter and not attached to the list; with first visible position 10 and 6 children,
     * positions 10 to 15 are live, and 12 maps to child 2.
     */
    public View getViewByPosition (int position, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * The same restyling as in SearchActivity, but the icons are replaced on every API level.
     */
    private void customizeSearchInput () {
        // search input customization
        int searchPlateId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        searchView.setQueryHint(Html.fromHtml("<font color = #6f6f6f>" + NorrotoApplication.getContext().getResources().getString(R.string.search_in_book) + "</font>"));
        View searchViewPlate = searchView.findViewById(searchPlateId);

        if (searchViewPlate != null) {
            int searchTextId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            searchText = searchViewPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        int closeButtonId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(closeButtonId);

        // Clearing empties the list shared with the current adapter; startPosition and
        // currentSearchItem keep their values.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // clearing
                searchItems.clear();
                searchText.setText("");

                // notifying views
                SearchAdapter adapter = (SearchAdapter) searchList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(new Intent("on-clear-search"));
            }
        });

        if (closeButton != null) {
            closeButton.setImageResource(R.drawable.close);
        }

        int searchBtnId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchButton = searchView.findViewById(searchBtnId);
        if (searchButton != null) {
            searchButton.setImageResource(R.drawable.ico_search_button);
        }
    }

    public String getProfile() {
        return profile;
    }

    /**
     * Passed to FullTextSearch with every query.
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    public PublicationJson getPublication() {
        return publication;
    }

    /**
     * Must be set before the first query; getSearchItems binds every item to this publication, and
     * highlight compares each hit with its current page.
     */
    public void setPublication(PublicationJson publicationJson) {
        this.publication = publicationJson;
    }
}
