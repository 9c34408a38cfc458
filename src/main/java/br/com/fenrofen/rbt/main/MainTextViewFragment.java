/*
 * Shows one fixed text, with the title and text resource IDs taken from the fragment arguments.
 * When the view is built, it puts the host activity into a back-button, titled, locked-drawer mode
 * without logo or search.
 */
package br.com.fenrofen.rbt.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

public class MainTextViewFragment extends MainBaseFragment {

    public static final String EXTRA_TITLE_ID = "EXTRA_TITLE_ID";
    public static final String EXTRA_TEXT_ID = "EXTRA_TEXT_ID";

    private int title, text;

    @Override
    public void setArguments(final Bundle pBundle) {
        super.setArguments(pBundle);

        // getInt yields 0 when the key is absent, and setArguments must receive a non-null bundle,
        // because it is dereferenced here.
        this.title = pBundle.getInt(EXTRA_TITLE_ID);
        this.text = pBundle.getInt(EXTRA_TEXT_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_main_textview_fragment, null);
        TextView tv = v.findViewById(R.id.rbt_mainTextViewFragment_tv);
        // setText(int) treats the value as a string resource ID, so a missing extra (0) fails to
        // resolve.
        tv.setText(text);

        mActivity.enableBackButton();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(title);
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();

        return v;
    }





}
