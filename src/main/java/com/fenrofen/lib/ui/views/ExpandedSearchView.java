/*
 * Search field built from an inflated layout holding an edit text, a search icon and a clear
 * button, with setters that forward to the edit text. Every constructor runs init, so the inner
 * views exist before any forwarding method is called. A text watcher swaps the icon for the clear
 * button when an edit begins and swaps back once the text is empty.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrofen.libdownload.R;

public class ExpandedSearchView extends RelativeLayout {

    private EditText editText;
    private ImageView imgIc;
    private ImageView imgX;

    public ExpandedSearchView(Context context) {
        super(context);
        init();
    }

    public ExpandedSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandedSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void setHintTextColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setHint(int hintId) {
        editText.setHint(hintId);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }


    public void init() {
        inflate(getContext(), R.layout.imu_expanded_search_view, this);

        editText = findViewById(R.id.imu_ExpandedSearchView_edt);
        imgIc = findViewById(R.id.imu_ExpandedSearchView_ivIc);
        imgX = findViewById(R.id.imu_ExpandedSearchView_ivIX);
        // Clearing the text fires the watcher with an empty string, which brings the search icon
        // back.
        imgX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before each edit the icon is hidden and the clear button shown.
                if (s.length() >= 0) {
                    imgIc.setVisibility(INVISIBLE);
                    imgX.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the text is empty the icon returns and the clear button hides; typing "a"
                // and then deleting it ends in this state.
                if (s.length() < 1) {
                    imgIc.setVisibility(VISIBLE);
                    imgX.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

}
