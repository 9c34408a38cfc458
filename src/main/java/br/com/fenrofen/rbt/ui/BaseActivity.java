package br.com.fenrofen.rbt.ui;

import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;

import com.fenrofen.lib.ui.views.MTypefaceSpan;

/**
 * Every helper goes through getSupportActionBar(). The activity therefore needs an action bar, or
 * these calls throw NullPointerException.
 */
public class BaseActivity extends AppCompatActivity {

    public void disableBackButton(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    public void enableBackButton(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void enableTitle(){
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    public void disableTitle(){
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void hideLogo(){
        getSupportActionBar().setDisplayUseLogoEnabled(false);
    }

    public void showLogo(){
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }


    public void setToolbarTitle(int textRes){
        setToolbarTitle(getString(textRes));
    }

    public void setToolbarTitle(String text){
        SpannableString spannableTitle= new SpannableString(text);
        // The span covers the whole title, from 0 to its length.
        spannableTitle.setSpan(new MTypefaceSpan(this), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(spannableTitle);
    }


}
