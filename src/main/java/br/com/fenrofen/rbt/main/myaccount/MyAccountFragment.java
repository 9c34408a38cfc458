/*
 * Hosts the account screen: it configures the activity's toolbar and drawer, then fills a two-tab
 * ViewPager whose first tab lists the user's tones and second lists callers. Switching tabs sends
 * a local broadcast with ToneController's stop-all action. A contact-permission result either
 * rebuilds the tabs inside rlMain or sets the finish flag, which the next onResume turns into a
 * back navigation. When a user is logged in, view creation also fires a subscription info request
 * whose result is not handled here.
 */
package br.com.fenrofen.rbt.main.myaccount;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.caller.ToneController;

public class MyAccountFragment extends MainBaseFragment {

    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private static final int RBT_CONTACT_PERMISSION_RESPONSE = 11;

    private RelativeLayout rlMain;
    /**
     * Set when contact permission is denied; read and cleared in onResume.
     */
    private boolean finish = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.rbt_my_account_fragment, null);

        // UI
        mActivity.hideLogo();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_screen_title_myAccount);
        mActivity.unlockDrawer();
        mActivity.enableDrawerIndicator();
        mActivity.lockBar();
        mActivity.hideSearch();

        rlMain = view.findViewById(R.id.rbt_myAccountFragment_mainRl);
        setContent(view);

        if (UserController.getInstance().isLoggedIn()) {
            // controllers
            UserController.getInstance().getUserSubscriptionInfo(getContext(), null);
        }

        return view;
    }

    private void setContent(View view) {
        // UI
        TabLayout tabLayout = view.findViewById(R.id.rbt_myAccountFragment_tabs);
        ViewPager pager = view.findViewById(R.id.rbt_myAccountFragment_content);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // stops every tone playing when the tab changes
                Intent intent = new Intent(ToneController.TONE_BROADCAST_STOP_ALL);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With only two pages, a limit of one keeps both tab fragments alive while either is
        // shown.
        pager.setOffscreenPageLimit(1);

        pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        // Runs after setAdapter, so the tabs are built at once from the adapter's two page titles.
        tabLayout.setupWithViewPager(pager);
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count; getItem and getPageTitle only distinguish positions 0 and 1.
         */
        private int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gives the caller list; every other position, including 0, gives the tone
            // list.
            Fragment fragment = null;
            if (position == 1) {
                fragment = new MyAccountCallerFragment();
            } else {
                fragment = new MyAccountToneFragment();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            int titleRes = 0;

            switch (pos) {
                case 0:
                    titleRes = R.string.rbt_my_account_tab_tonos;
                    break;
                case 1:
                    titleRes = R.string.rbt_my_account_tab_contactos;
                    break;
            }

            return getContext().getResources().getString(titleRes);

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag before navigating back means one denial triggers at most one back
        // step.
        if (finish) {
            finish = false;
            RbtNavigationManager.getInstance().doBack(mActivity.getApplicationContext(), mActivity.getSupportFragmentManager(), mActivity.getFlowId());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RBT_CONTACT_PERMISSION_RESPONSE: {
                // An empty result array counts as a denial, as Android returns one when the
                // request is cancelled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted: show the content

                    rlMain.setVisibility(View.VISIBLE);
                    // rlMain is passed as the root, so it must contain the tab layout and pager
                    // ids that setContent looks up.
                    setContent(rlMain);

                } else {

                    // permission denied: leave the screen on the next resume
                    finish = true;

                }
                return;
            }

        }
    }
}
