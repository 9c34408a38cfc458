/*
 * Builds the About screen from resource flags and login state. The terms and privacy links open a
 * web view fragment with a title, URL and headers, and an optional contact link opens an external
 * viewer. The app version is appended to a label, and a country selector appears only with the
 * CENAM phone mask handler. The logout entry appears only for a logged-in user and opens
 * AboutDialogLogout. After inflating, the code sets up the hosting activity's toolbar and drawer
 * for a back-navigable sub-screen.
 */
package br.com.fenrofen.rbt.main.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.phone.CenamPhoneMaskHandler;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.CountryCodes;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.SplashActivity;
import br.com.fenrofen.rbt.requests.Urls;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.navigation.NavigationManager;
import br.com.fenrofen.rbt.main.MainWebViewFragment;

public class AboutFragment extends MainBaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_ABOUT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rbt_about_fragment, null);

        LinkButton tvConditions = view.findViewById(R.id.rbt_aboutFragment_tvConditions);
        // When terms are offered as a menu entry instead, this link is hidden and gets no
        // listener.
        if (getResources().getBoolean(R.bool.enable_terms_and_conditions_as_menu))
            tvConditions.setVisibility(View.GONE);
        else {
            tvConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt("EXTRA_TITLE_ID", R.string.rbt_about_conditions);
                    // The freemium terms URL is chosen only for a logged-in freemium subscriber.
                    // Every other case, including a logged-out user, gets the standard terms URL.
                    if (UserController.getInstance().isLoggedIn()) {
                        if (UserController.getInstance().isFreemiumSubscription()) {
                            b.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTermsFreemium(getContext()));
                        } else {
                            b.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTerms(getContext()));
                        }
                    } else {
                        b.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTerms(getContext()));
                    }
                    // The title id, URL and headers are the three extras the web view destination
                    // receives, and the privacy link below passes the same three keys.
                    b.putSerializable("EXTRA_HEADERS", Urls.getCtHeader(getContext()));
                    mActivity.goToFragment(MainFragments.TERMS, b, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                }
            });
        }

        LinkButton tvPrivacy = view.findViewById(R.id.rbt_aboutFragment_tvPrivacy);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("EXTRA_TITLE_ID", R.string.rbt_about_privacy_policy);
                b.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlPrivacyPolicy(getContext()));
                b.putSerializable("EXTRA_HEADERS", Urls.getCtHeader(getContext()));
                mActivity.goToFragment(MainFragments.POLICY, b, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
        });

        // With the flag off, the whole contact container is hidden. With it on, a tap opens the
        // rbt_about_url string through ACTION_VIEW in whatever app resolves it.
        if (!getResources().getBoolean(R.bool.show_contact_email_url_on_help)) {
            view.findViewById(R.id.rbt_aboutFragment_tvContactEmailContainer).setVisibility(View.GONE);
        } else {
            View tvContactEmail = view.findViewById(R.id.rbt_aboutFragment_tvContactEmail);
            tvContactEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.rbt_about_url)));

                    startActivity(intent);
                }
            });
        }

        TextView tvVersion = view.findViewById(R.id.rbt_aboutFragment_tvVersion);
        String tvVersionText = getString(R.string.rbt_about_version);
        // If the package lookup fails, the stack trace is printed and the label keeps only the
        // base text with no version suffix. For example, a base text of "Version" and a
        // versionName of "2.1" give "Version 2.1".
        try {
            tvVersionText = tvVersionText + " " + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVersion.setText(tvVersionText);


        final View changeCountry = view.findViewById(R.id.change_country_container);
        // The country selector exists only for the CENAM mask handler, and any other handler hides
        // its container.
        if (RbtPhoneFactory.getMaskHandlerInstance() instanceof CenamPhoneMaskHandler) {
            // The saved country code preference is mapped back to a CountryCodes value, whose ct
            // is later passed to the splash screen.
            final CountryCodes currentCountry =  CountryCodes.getByCt(RbtPreferences.getPreference(getContext(), "KEY_COUNTRY_CODE"));
            ImageView flag = view.findViewById(R.id.rbt_country_flag_image_view);
            // Each listed country sets its own flag drawable. A value not listed here leaves the
            // image view with whatever the layout provides.
            switch (currentCountry){
                case NICARAGUA:
                    flag.setImageResource(CountryCodes.NICARAGUA.flagDrawable);
                    break;
                case COSTA_RICA:
                    flag.setImageResource(CountryCodes.COSTA_RICA.flagDrawable);
                    break;
                case HONDURAS:
                    flag.setImageResource(CountryCodes.HONDURAS.flagDrawable);
                    break;
                case EL_SALVADOR:
                    flag.setImageResource(CountryCodes.EL_SALVADOR.flagDrawable);
                    break;
                case GUATEMALA:
                    flag.setImageResource(CountryCodes.GUATEMALA.flagDrawable);
                    break;
            }

            // Changing country is allowed only while logged out. When logged in, the link text is
            // hidden and the container is disabled, so the flag shows but a tap does nothing.
            if (!UserController.getInstance().isLoggedIn()) {
                changeCountry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored country is reset first. Then SplashActivity starts with the
                        // previous code under countryCode, and this activity is finished so back
                        // does not return to it.
                        UserController.getInstance().resetCountry(getContext());
                        Intent i = new Intent(getContext(), SplashActivity.class);
                        Bundle b = new Bundle();
                        b.putString("countryCode", currentCountry.ct);
                        i.putExtras(b);
                        startActivity(i);
                        getActivity().finish();
                    }
                });
            } else {
                TextView tvSetting = view.findViewById(R.id.rbt_change_country_text_link);
                tvSetting.setVisibility(View.GONE);
                changeCountry.setEnabled(false);
            }
        } else {
            changeCountry.setVisibility(View.GONE);
        }

        // The quit entry gets a listener and is shown only for a logged-in user; otherwise it is
        // hidden.
        if (UserController.getInstance().isLoggedIn()) {
            view.findViewById(R.id.rbt_aboutFragment_quit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutDialogLogout.showDialog(mActivity.getSupportFragmentManager());
                }
            });
            view.findViewById(R.id.rbt_aboutFragment_quit).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.rbt_aboutFragment_quit).setVisibility(View.GONE);
        }

        // These calls set up a back-navigable sub-screen: a titled toolbar, a locked drawer with
        // no indicator, no logo, no search, and a locked bar.
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_screen_title_about);
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();

        return view;
    }


}
