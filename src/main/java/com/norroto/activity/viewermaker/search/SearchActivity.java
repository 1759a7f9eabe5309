/*
 * Runs a full-text search over one publication and lets the user pick a hit to return to the
 * caller. onCreate reads the publication id and profile from the launching intent, styles the
 * SearchView, and installs a submit listener that fills searchItems from FullTextSearch, appends
 * one summary row that ignores taps, and shows the rows through a SearchAdapter. Tapping a real
 * hit finishes the activity with result code 2 and the hit's page index, position in page and
 * query as extras. The clear button inside the SearchView empties the list and sends a local
 * "on-clear-search" broadcast.
 */
package com.norroto.activity.viewermaker.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.norroto.managers.PublicationDownloadManager;
import com.norroto.search.FullTextSearch;
import com.norroto.search.entity.SearchItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity {
    PublicationJson publication;
    @BindView(R.id.searchView)
    SearchView searchView;
    @BindView(R.id.searchList)
    ListView searchList;
    /**
     * Text field inside the SearchView, found by platform id in customizeSearchInput; it stays
     * null if the plate or the text view is not found.
     */
    TextView searchText;
    /**
     * Backing list of the current adapter; each successful search replaces it with a fresh list,
     * and the adapter built then holds that same list.
     */
    List<SearchItem> searchItems = new ArrayList<SearchItem>();
    String currentQuery;
    String profile;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        // Binding has to happen before customizeSearchInput and the listener setup, since both
        // read searchView and searchList.
        ButterKnife.bind(this);

        customizeSearchInput();

        // Read once here; the submit listener captures this id and passes it to FullTextSearch on
        // every query.
        final String publicationId = getIntent().getExtras().getString("publicationId");
        publication = new PublicationJson(PublicationDownloadManager.getPublicationDetailsByPublicationId(publicationId));
        profile = getIntent().getExtras().getString("profile");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {

                // searchItems is cleared before the length check, so a rejected query still
                // empties the backing list; the attached adapter is told so.
                searchView.clearFocus();
                searchItems.clear();
                if (searchList.getAdapter() != null) {
                    ((SearchAdapter) searchList.getAdapter()).notifyDataSetChanged();
                }
                // currentQuery is recorded even when the length check below rejects the query.
                currentQuery = query;

                // Queries must be at least 3 characters after trimming.
                if (query != null && query.trim().length() > 2) {

                    // Each occurrence is a key/value map; getSearchItems turns each one into a
                    // SearchItem bound to this publication.
                    List<Map<String, String>> occurrences = FullTextSearch.findOccurrences(query.trim(), publicationId, profile);

                    if (occurrences.size() > 0) {

                        // Reassigning the field leaves the list cleared above with the old
                        // adapter, and the new adapter gets its own list.
                        searchItems = getSearchItems(occurrences);

                        // The summary row is appended last, so 4 hits give 5 rows, with row 4
                        // reading "4 resultado(s) encontrado(s)."; it is flagged as noSearchItem
                        // so the click listener ignores it.
                        SearchItem searchItem = new SearchItem();
                        searchItem.setContent("Busca concluída");
                        searchItem.setPage(occurrences.size() + " resultado(s) encontrado(s).");
                        searchItem.setNoSearchItem(true);
                        searchItem.setPublication(publication);
                        searchItems.add(searchItem);
                        searchList.setAdapter(new SearchAdapter(searchItems, searchList));

                        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                // The item is read through the adapter so that it matches the row
                                // that was tapped.
                                SearchItem item = (SearchItem) adapterView.getAdapter().getItem(position);

                                if (item.isNoSearchItem()) {
                                    return;
                                }

                                Intent data = new Intent();
                                data.putExtra("positionInPage", item.getPositionInPage());
                                data.putExtra("pageIndex", item.getPageIndex());
                                // This is the raw submitted text, not the trimmed text that was
                                // searched.
                                data.putExtra("query", query);

                                // Result code 2 marks a chosen hit; closeSearch finishes without
                                // calling setResult.
                                setResult(2, data);
                                finish();
                            }
                        });
                    } else {
                        // With no hits the list holds only the summary row; no click listener is
                        // set here, so a listener from an earlier search stays attached and
                        // returns early on this row.
                        SearchItem filler = new SearchItem();
                        filler.setContent("Busca concluída");
                        filler.setPage("Nenhum resultado encontrado.");
                        filler.setNoSearchItem(true);
                        filler.setPublication(publication);
                        searchItems.add(filler);
                        searchList.setAdapter(new SearchAdapter(searchItems, searchList));
                    }

                } else {
                    // A rejected query only shows a toast; the list was already emptied above.
                    Toast.makeText(NorrotoApplication.getContext(), R.string.search_charaters_not_allowed, Toast.LENGTH_SHORT).show();
                }

                // Returning true tells the SearchView that the submit was handled, so it does not
                // run its default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });
    }

    /**
     * Restyles the SearchView through its internal platform views, found by name with
     * getIdentifier, and wires the clear button.
     */
    private void customizeSearchInput() {

        // search input customization
        int searchPlateId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        searchView.setQueryHint(Html.fromHtml("<font color = #6f6f6f>" + NorrotoApplication.getContext().getResources().getString(R.string.search_in_book) + "</font>"));
        View searchViewPlate = searchView.findViewById(searchPlateId);

        // If the plate is missing, the text is not recolored and searchText stays null.
        if (searchViewPlate != null) {
            int searchTextId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            searchText = searchViewPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        // close button customization
        int closeButtonId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = searchView.findViewById(closeButtonId);

        // The clear button empties the list that the current adapter shares with searchItems, so
        // the notify below shows an empty list.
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

        // The icons are replaced only on API level 21 and later.
        if (closeButton != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setImageResource(R.drawable.close);
        }

        int searchBtnId = NorrotoApplication.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchButton = searchView.findViewById(searchBtnId);
        if (searchButton != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            searchButton.setImageResource(R.drawable.ico_search_button);
        }
    }

    @OnClick(R.id.closeSearch)
    void closeSearch () { finish(); }

    /**
     * Builds one SearchItem per occurrence map, in the order FullTextSearch returned them.
     */
    private List<SearchItem> getSearchItems (List<Map<String, String>> occurrences) {
        List<SearchItem> searchItems = new ArrayList<SearchItem>();

        for(int i = 0; i < occurrences.size(); i++) {
            searchItems.add(new SearchItem(occurrences.get(i), publication));
        }

        return searchItems;
    }
}
