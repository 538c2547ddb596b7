// Stand-in for the HTML-to-styled-text converter of an unserved library (short name i.a.a.b_2):
// turns an HTML string into styled text, handing the work on to android.text.Html.
package i.a.a;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class b_2 {

    /**
     * @return the styled text of the given HTML, as an editable SpannableStringBuilder
     */
    public Spannable a(String html) {
        return new SpannableStringBuilder(Html.fromHtml(html));
    }
}
