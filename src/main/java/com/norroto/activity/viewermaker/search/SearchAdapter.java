/*
 * Shows search results in a ListView, inflating one search_item row per SearchItem, with the
 * item's content rendered as HTML in the title and a page label or summary text in the
 * description. The list passed to the constructor is stored, not copied, so the caller's changes
 * appear after notifyDataSetChanged.
 */
package com.norroto.activity.viewermaker.search;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.NorrotoApplication;
import com.norroto.R;
import com.norroto.search.entity.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private List<SearchItem> items = new ArrayList<SearchItem>();
    private ListView list;

    public SearchAdapter(List<SearchItem> items, ListView list) {
        this.items = items;
        this.list = list;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        // Returns null for an empty list, a negative position or a position equal to the size;
        // SearchPopupWindow.previous relies on this null to stop at row 0.
        if(this.items.size() == 0 || position == this.items.size() || position < 0) {
            return null;
        }

        return this.items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so the id given to click listeners carries no information.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when the ListView has no recycled view to reuse.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) NorrotoApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_item, parent, false);
        }

        SearchItem item = this.items.get(position);
        TextView itemTitle = convertView.findViewById(R.id.itemTitle);
        TextView itemDescription = convertView.findViewById(R.id.itemDescription);

        if (item.getPublication().hasPages()) {
            itemDescription.setText("Página " + item.getPage());
        } else {
            itemDescription.setText("");
        }
        // Summary rows replace the description with their page text, such as "Nenhum resultado
        // encontrado.", instead of a "Página" label.
        if (item.isNoSearchItem()) { // case of displaying the total amount of occurrences
            itemDescription.setText(item.getPage());
        }

        String desc = item.getContent();
        // The background is set in both branches because a recycled row keeps the color of the
        // item it last showed.
        if (item.isSelected()) {
            convertView.setBackgroundColor(Color.BLACK);
        } else {
            convertView.setBackgroundResource(R.color.darkGray);
        }

        // The content is parsed as HTML, so any markup in it is rendered rather than shown as
        // text.
        itemTitle.setText(Html.fromHtml(desc));

        return convertView;
    }
}
