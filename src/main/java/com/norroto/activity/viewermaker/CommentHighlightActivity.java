/*
 * Shows a form for a highlight's comment: a type chosen by radio button, free text and an optional
 * link. Extras in the launching intent prefill the form in onCreate. saveComment packs the current
 * values into a JSON string under the "data" extra, returns it with result code 1 and finishes.
 * openLink lets the user open the typed link in another app before saving. close finishes without
 * setting a result.
 */
package com.norroto.activity.viewermaker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.norroto.R;

public class CommentHighlightActivity extends Activity {

    @BindView(R.id.radio_group)
    RadioGroup commentTypeGroup;

    @BindView(R.id.comment)
    EditText comment;

    @BindView(R.id.link)
    EditText link;

    @BindView(R.id.doubt)
    RadioButton doubt;

    @BindView(R.id.note)
    RadioButton note;

    @BindView(R.id.explanation)
    RadioButton explanation;

    @OnClick(R.id.openLink)
    void openLink() {
        final String linkParam = link.getText().toString();
        if (link.getText() != null && linkParam.length() > 0) {
            String finalLink = linkParam;
            if (!finalLink.startsWith("http://") && !finalLink.startsWith("https://")) {
                finalLink = "http://" + finalLink;
            }
            if (Patterns.WEB_URL.matcher(finalLink).matches()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink)));
            } else {
                Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right );
        setContentView(R.layout.activity_comment_highlight);

        ButterKnife.bind(this);

        // The form is prefilled only when a "note" extra is present; the semantics and link extras
        // are read only in that case. A semantics of "note" or "doubt" checks the matching button,
        // and any other value checks explanation.
        if (getIntent().getExtras() != null) {
            String noteText = getIntent().getExtras().getString("note");
            if (noteText != null) {
                comment.setText(noteText);
                String semantics = getIntent().getExtras().getString("semantics");
                switch (semantics) {
                    case "note":
                        note.setChecked(true);
                        break;
                    case "doubt":
                        doubt.setChecked(true);
                        break;
                    default:
                        explanation.setChecked(true);
                }
                String linkValue = getIntent().getExtras().getString("link");
                if (linkValue != null) {
                    link.setText(linkValue);
                }
            }
        }

    }

    @OnClick(R.id.save_comment)
    void saveComment() {
        int selectedId = commentTypeGroup.getCheckedRadioButtonId();

        // The checked button is looked up by id so that its visible label can be mapped to a
        // semantics value.
        RadioButton selectedRadioButton = findViewById(selectedId);

        JsonObject dataJson = new JsonObject();

        String radioValue = selectedRadioButton.getText().toString();

        // The label is compared exactly, so any label other than the two matched strings is saved
        // as "note". The explanation button is stored as "clarification", which onCreate, reading
        // it back, treats through its default branch as explanation.
        dataJson.addProperty("semantics",
                (radioValue.equals("Dúvida") ?
                        "doubt" :
                        radioValue.equals("Explicação") ?
                                "clarification" :
                                "note"));

        dataJson.addProperty("text", comment.getText().toString());

        dataJson.addProperty("link", link.getText().toString());

        Intent intent = new Intent();
        intent.putExtra("data", dataJson.toString());
        // Result code 1 equals Activity.RESULT_FIRST_USER; the caller reads the JSON from the
        // "data" extra.
        setResult(1, intent);

        finish();
    }

    @OnClick(R.id.btn_close_highlight)
    void close(){
        // Finishing without setResult leaves the result as RESULT_CANCELED.
        finish();
    }

}
