/*
 * A text view in the library's default font that shows its starting text underlined, like a link.
 * Each constructor underlines the text present at construction. Text set later with setText shows
 * without underline, and setTextUnderlined parses HTML, so its underline comes only from the
 * markup.
 */
package br.com.fenrofen.rbt.ui.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.fenrofen.lib.ui.views.DefaultFontTextView;

public class LinkButton extends DefaultFontTextView {

    public LinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        SpannableString content = new SpannableString(getText());
        // The span covers every character from 0 to the end; for empty text it has zero length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        setText(content);
    }

    public void setTextUnderlined(String text) {
        // Html.fromHtml turns tags such as <u> into spans; this method adds no underline of its
        // own.
        setText(Html.fromHtml(text));
    }

}
