/*
 * Feeds the summary list: row 0 is a header built from the first section's publication, and the
 * rows after it show either the sections or the objects, chosen by isSectionMode. The header's
 * Summary and Objects buttons flip that flag and call notifyDataSetChanged, so getCount, getItem
 * and getView all switch lists together; each list is read at position - 1 to skip the header.
 * Header actions are not handled here but sent as local broadcasts for a receiver elsewhere. The
 * header view is kept in a field so updateTeacherViewStatus can change it later, and
 * setClearAnswerAPI decides whether that method may show the delete-answers group.
 */
package com.norroto.activity.viewermaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norroto.NorrotoApplication;
import com.norroto.NorrotoContext;
import com.norroto.R;
import com.norroto.json.PublicationJson;
import com.norroto.json.Section;

import java.nio.charset.Charset;
import java.util.List;

public class SummaryAdapter extends BaseAdapter {
    private List<Section> sections;
    private List<com.norroto.json.Object> objects;
    /**
     * True lists sections, false lists objects; starts on sections and only the header's tab
     * buttons change it.
     */
    private boolean isSectionMode = true;
    private boolean teacherView;
    /**
     * Set each time row 0 is built; updateTeacherViewStatus reads it, so it can only be called
     * once the header has been inflated.
     */
    private View header;
    /**
     * Starts false, so the delete-answers group stays hidden until setClearAnswerAPI(true)
     * precedes a status update.
     */
    private boolean clearAnswerAPI;

    public SummaryAdapter(List<Section> sections, List<com.norroto.json.Object> objects, boolean teacherView) {
        this.sections = sections;
        this.objects = objects;
        this.teacherView = teacherView;
    }

    public boolean isSectionMode() {
        return isSectionMode;
    }

    /**
     * One more than the active list's size for the header row; 3 sections in section mode give 4.
     */
    public int getCount() {
        return (isSectionMode ? sections.size() : objects.size()) + 1;
    }

    /**
     * Shifts by one to skip the header, so position 1 is the first element; position 0 would index
     * -1 and throw IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return isSectionMode ? sections.get(position - 1) : objects.get(position - 1);
    }

    /**
     * Turning on reveals delete-answers only when hasClearAnswerAPI is true and otherwise leaves
     * its visibility as it was; turning off always hides it.
     */
    public void updateTeacherViewStatus(boolean enable) {
        ImageView teacherStatus = header.findViewById(R.id.teacher_status);
        Group deleteAnswersGroup = header.findViewById(R.id.deleteAnswersGroup);

        if (enable) {
            teacherStatus.setBackgroundResource(R.drawable.img_on);
            if (hasClearAnswerAPI()) {
                deleteAnswersGroup.setVisibility(View.VISIBLE);
            }
        } else {
            teacherStatus.setBackgroundResource(R.drawable.img_off);
            deleteAnswersGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The header is rebuilt on every call, which refreshes the header field and registers its
     * listeners again.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        LayoutInflater vi = (LayoutInflater) NorrotoApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Position 0 is the header; the remaining rows are sections or objects
        if (position == 0) {
            // The publication is read from the first section, so sections must be non-empty even
            // while objects are shown.
            PublicationJson publication = sections.get(0).getPublication();
            view = vi.inflate(R.layout.summary_header, null);
            header = view;

            // Any profile other than "alu", a null profile included, shows the teacher status as
            // on.
            boolean enableTvStatus = !"alu".equals(publication.getProfile());
            updateTeacherViewStatus(enableTvStatus);

            Button goToPageBtn = view.findViewById(R.id.goToPage);
            EditText pageEt = view.findViewById(R.id.page);

            if (!teacherView) {
                view.findViewById(R.id.teacherViewGroup).setVisibility(View.GONE);
            }

            Group summaryGoToPageGroup = view.findViewById(R.id.summaryGoToPageGroup);
            Button btnNoObj = view.findViewById(R.id.btn_summary_no_object);
            if (!publication.hasPages() && summaryGoToPageGroup != null) {
                summaryGoToPageGroup.setVisibility(View.GONE);
            }

            View btnTeacherView = view.findViewById(R.id.btn_teacher_view);
            View btnManageDownload = view.findViewById(R.id.btn_manage_download);
            View btnSummary = view.findViewById(R.id.btn_summary);
            View btnObjects = view.findViewById(R.id.btn_objects);
            View btnDeleteAnswers = view.findViewById(R.id.btn_delete_answers);

            // The box starts at the current page's label; go-to-page later sends its text unparsed
            // as the "page" extra.
            if (pageEt != null) pageEt.setText(publication.getCurrentPage().getLabel());

            // LocalBroadcastManager delivers only to receivers registered in this app process.
            btnTeacherView.setOnClickListener(v -> LocalBroadcastManager.getInstance(NorrotoApplication.getContext())
                .sendBroadcast(new Intent("toggle-teacher-view")));

            if (goToPageBtn != null) {
                goToPageBtn.setOnClickListener((v) -> {
                    Intent intent = new Intent("on-go-to-page");
                    intent.putExtra("page", pageEt.getText().toString());
                    LocalBroadcastManager.getInstance(NorrotoApplication.getContext()).sendBroadcast(intent);
                });
            }

            btnManageDownload.setOnClickListener((v) -> LocalBroadcastManager.getInstance(NorrotoApplication.getContext())
                    .sendBroadcast(new Intent("manage-download")));

            btnDeleteAnswers.setOnClickListener((v) -> LocalBroadcastManager.getInstance(NorrotoApplication.getContext())
                    .sendBroadcast(new Intent("delete-answers")));

            // Background 0 clears the inactive tab, so only the active one is shaded light gray.
            if (this.isSectionMode) {
                btnObjects.setBackgroundResource(0);
                btnSummary.setBackgroundResource(R.color.lightGray);
            } else {
                btnSummary.setBackgroundResource(0);
                btnObjects.setBackgroundResource(R.color.lightGray);
            }

            // With no objects both tabs become INVISIBLE, keeping their space, and the no-object
            // button takes their place; the mode then stays on sections.
            if (objects.size() > 0) {
                btnObjects.setOnClickListener((View v) -> {
                    isSectionMode = false;
                    notifyDataSetChanged();
                });
                btnSummary.setOnClickListener((View v) -> {
                    isSectionMode = true;
                    notifyDataSetChanged();
                });
            } else {
                btnNoObj.setVisibility(View.VISIBLE);
                btnObjects.setVisibility(View.INVISIBLE);
                btnSummary.setVisibility(View.INVISIBLE);
            }

            TextView bookTitle = view.findViewById(R.id.book_title);
            ImageView cover = view.findViewById(R.id.cover);

            bookTitle.setText(publication.getTitle());

            // decodeFile returns null if the thumbnail can't be read; the cover is then left
            // empty. The image is scaled to a width of 512 with the aspect ratio kept. For
            // example, a 1024x1536 thumbnail gives a ratio of 0.5 and a 512x768 result.
            Bitmap b = BitmapFactory.decodeFile(NorrotoContext.getFilePath(publication.getThumbnail()));
            if (b != null) {
                double ratio = 512d / b.getWidth();
                int height = (int) (b.getHeight() * ratio);
                Bitmap bitmap = Bitmap.createScaledBitmap(b, 512, height, true);
                cover.setImageBitmap(bitmap);
            }
        } else {
            // Rows from position 1 go to the builder for the active list.
            view = isSectionMode ? getSectionView(position, convertView, vi) : getObjectView(position, convertView, vi);
        }

        return view;
    }

    private View getObjectView(int position, View convertView, LayoutInflater vi) {
        View view = vi.inflate(R.layout.object_item, null);

        com.norroto.json.Object object = objects.get(position - 1);
        ImageView iconType = view.findViewById(R.id.iconType);
        TextView objTitle = view.findViewById(R.id.objTitle);
        TextView objType = view.findViewById(R.id.objType);

        iconType.setBackgroundResource(object.getType().getResource());
        // Titles are parsed as HTML; API 24 and later take a mode flag, older versions the
        // one-argument form. A null title hides the view.
        if (object.getTitle() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                objTitle.setText(Html.fromHtml(object.getTitle(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                objTitle.setText(Html.fromHtml(object.getTitle()));
            }
        } else {
            objTitle.setVisibility(View.GONE);
        }

        String type = object.getType().getLabel();
        // When the publication has pages the type label gets a page suffix, e.g. "Quiz" on page 12
        // shows "Quiz - p. 12".
        objType.setText(object.publicationHasPages() ? type + " - p. " + object.getPage() : type);

        return view;
    }

    /**
     * Level 1 and level 2 sections each inflate their own layout, which replaces convertView, so
     * rows are not reused.
     */
    private View getSectionView(int position, View convertView, LayoutInflater vi) {
        Section section = sections.get(position - 1);

        if (section.getLevel() == 1) {
            convertView = vi.inflate(R.layout.summary_item_level_1, null);
        } else if (section.getLevel() == 2) {
            convertView = vi.inflate(R.layout.summary_item_level_2, null);
        }

        Group selectedGroup = convertView.findViewById(R.id.selectedGroup);
        // The current section gets the summary background and a visible marker; others get light
        // gray with the marker INVISIBLE so it still holds its space.
        if (section.isCurrent()) {
            convertView.setBackgroundColor(NorrotoApplication.getContext().getResources().getColor(R.color.summary_background_color));
            selectedGroup.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundColor(NorrotoApplication.getContext().getResources().getColor(R.color.lightGray));
            selectedGroup.setVisibility(View.INVISIBLE);
        }

         TextView title = convertView.findViewById(R.id.sectionTitle);
         TextView subtitle = convertView.findViewById(R.id.sectionSubtitle);
         TextView titleSingle = convertView.findViewById(R.id.sectionTitleSingle);

         // With a subtitle, title and subtitle show as a pair; without one, titleSingle shows
         // alone. Hidden views use INVISIBLE, not GONE, so the layout does not shift.
         if (section.getSubtitle() != null) {
            subtitle.setText(section.getSubtitle());
            titleSingle.setVisibility(View.INVISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            title.setText(new String(section.getTitle().getBytes(Charset.forName("UTF-8"))));
         } else {
            titleSingle.setVisibility(View.VISIBLE);
            title.setVisibility(View.INVISIBLE);
            subtitle.setVisibility(View.INVISIBLE);
            titleSingle.setText(new String(section.getTitle().getBytes(Charset.forName("UTF-8"))));
         }

        return convertView;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public boolean hasClearAnswerAPI() {
        return clearAnswerAPI;
    }

    public void setClearAnswerAPI(boolean clearAnswerAPI) {
        this.clearAnswerAPI = clearAnswerAPI;
    }
}
