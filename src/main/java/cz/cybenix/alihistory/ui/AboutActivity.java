/*
 * Shows the About screen. Two string resources are turned into Spannable text by i.a.a.b_2().a,
 * stripped of leading and trailing newlines, and set on their labels. The privacy label also gets
 * link handling so its spans react to taps.
 */
package cz.cybenix.alihistory.ui;

import alihistory.price.app.R;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.base.BaseToolbarActivity;

public class AboutActivity extends BaseToolbarActivity {
    /**
     * Counts the newlines at each end on a plain copy, then deletes that many characters from the
     * spannable in place, so spans on the remaining text survive. The argument must really be a
     * SpannableStringBuilder because of the cast. For example, "\n\nabc\n" gives counts 2 and 1
     * and leaves "abc", and "\n\n" gives 2 and 0 and leaves an empty text.
     */
    public final SpannableStringBuilder trimNewlines(Spannable text) {
        SpannableStringBuilder sb = (SpannableStringBuilder) text;
        String plainText = text.toString();

        int trimStartCount = 0, trimEndCount = 0;
        while (plainText.length() > 0 && plainText.startsWith("\n")) {
            plainText = plainText.substring(1);
            ++trimStartCount;
        }
        while (plainText.length() > 0 && plainText.endsWith("\n")) {
            plainText = plainText.substring(0, plainText.length() - 1);
            ++trimEndCount;
        }

        // sb and text are the same object, so text.length() in the second delete already reflects
        // the first one and the end range falls on the shortened text.
        return sb.delete(0, trimStartCount)
                .delete(text.length() - trimEndCount, text.length());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // APP description
        TextView labelDescription = findViewById(R.id.label_app_description);
        Spannable textDescription = new i.a.a.b_2().a(getString(R.string.app_description));
        labelDescription.setText(trimNewlines(textDescription));

        // Privacy policy link
        TextView linkPrivacyPolicy = findViewById(R.id.link_privacy_policy);
        Spannable textPrivacyPolicy = new i.a.a.b_2().a(getString(R.string.link_privacy_policy));
        linkPrivacyPolicy.setText(trimNewlines(textPrivacyPolicy));
        linkPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
