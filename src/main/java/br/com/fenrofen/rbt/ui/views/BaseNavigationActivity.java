/*
 * Routes fragment navigation and back handling through the RbtNavigationManager singleton, passing
 * this activity's flowId on every call. It also shares a tone through the system chooser.
 * Subclasses supply getContentId, the container that the three-argument goToFragment uses. A back
 * press first asks the manager to pop a fragment, and it falls back to the default behaviour only
 * when the manager returns false.
 */
package br.com.fenrofen.rbt.ui.views;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.ui.BaseActivity;

import com.fenrofen.lib.utils.StringsUtil;

public abstract class BaseNavigationActivity extends BaseActivity {
    public static final String LOCAL_BROADCAST_SHARE_TONE = "br.com.fenrofen.rbt.main.MainActivity.LOCAL_BROADCAST_SHARE_TONE";

    /**
     * Passed to every navigation manager call; it stays 0 until setFlowId is called.
     */
    private int flowId;

    protected abstract int getContentId();

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public int getFlowId() {
        return this.flowId;
    }

    public void doBack() {
        // Makes the same call as popBackFragment but drops the result.
        RbtNavigationManager.getInstance().doBack(getApplicationContext(), getSupportFragmentManager(), flowId);
    }

    public void goToFragment(Fragment fragment, Bundle arguments, int stackId, int animation) {
        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                fragment, arguments, stackId, animation, flowId);
    }

    public void goToFragment(Fragment newFragment, Bundle arguments, int animation) {
        goToFragment(newFragment, arguments, getContentId(), animation);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only when the manager's doBack returns false.
        if (!popBackFragment()) {
            super.onBackPressed();
        }
    }

    public boolean popBackFragment() {
        return RbtNavigationManager.getInstance().doBack(getApplicationContext(), getSupportFragmentManager(), flowId);
    }


    /**
     * String resources and the analytics event use the given context, while the country string
     * uses the application context.
     */
    protected void shareTone(Context toneActivity, Tone tone) {
        RbtAnalytics.sendEvent(toneActivity, RbtAnalytics.Events.ACTIVATION_SHARE_TONE, "Share Tone");

        String toneId = tone.getId();

        String toneName = tone.getName();
        String artistName = tone.getArtistName();


        // The subject line comes from rbt_share_message_title, filled with the tone name and
        // artist name.
        String shareTitle = StringsUtil.getStringWithValue(toneActivity,
                R.string.rbt_share_message_title, toneName, artistName);

        String countryString = ConfigController.getInstance().getCountryString(getApplicationContext());

        StringBuilder shareMessageBuilder = new StringBuilder();
        // Body and URL are built once here for the plain-text extra.
        String textForContent = (StringsUtil.getStringWithValue(toneActivity,
                R.string.rbt_share_message_body, toneName, artistName));

        String textForRbt = (StringsUtil.getStringWithValue(toneActivity, R.string.rbt_share_url, toneId, countryString));

        // The HTML form formats the same body and URL again: body, newline, then the URL inside an
        // anchor whose visible text is the URL itself.
        shareMessageBuilder.append(StringsUtil.getStringWithValue(toneActivity,
                        R.string.rbt_share_message_body, toneName, artistName) + "\n")

                .append("<a href=\"")
                .append(StringsUtil.getStringWithValue(toneActivity, R.string.rbt_share_url, toneId, countryString))
                .append("\">")
                .append(StringsUtil.getStringWithValue(toneActivity, R.string.rbt_share_url, toneId, countryString))
                .append("</a>");

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);

        // The plain text is the body, a newline, then the URL.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, textForContent + "\n" + textForRbt);
        // EXTRA_HTML_TEXT exists from API 16 (Jelly Bean), so older devices receive only the plain
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, shareMessageBuilder.toString());
        }
        intent.setType("text/plain");
        // The chooser lets the user pick the target app and is titled from
        // rbt_share_intent_chooser_title.
        startActivity(Intent.createChooser(intent, this.getText(R.string.rbt_share_intent_chooser_title)));
    }

}
