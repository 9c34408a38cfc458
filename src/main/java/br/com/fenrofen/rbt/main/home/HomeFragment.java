/*
 * Home screen built as a ViewPager of tabs from the catalogs that the home request returns; one
 * FREEMIUM tab is shown or removed depending on login and subscription. getTabsContent shows a
 * spinner, requests the catalogs and, on success, builds a new MyPagerAdapter whose data-set
 * observer re-runs the tab check on every change. freemiumTabPosition is shared state: getItem
 * sets it when the pager first creates that page, and removeFreemiumTab resets it to -1. A local
 * broadcast receiver, registered in onResume and unregistered in onPause, lets other code jump to
 * that tab, hide it or reload all tabs.
 */
package br.com.fenrofen.rbt.main.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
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
import android.widget.ProgressBar;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.genericlist.RbtErrorStatus;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.main.models.HomeResponse;
import br.com.fenrofen.rbt.main.models.HomeTabResponse;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.list.ErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;
import br.com.fenrofen.rbt.caller.ToneController;

public class HomeFragment extends MainBaseFragment {

    public static final String LOCAL_BROADCAST_GO_TO_FREEMIUM_TAB = "LOCAL_BROADCAST_GO_TO_FREEMIUM_TAB";
    public static final String LOCAL_BROADCAST_HIDE_FREEMIUM_TAB = "LOCAL_BROADCAST_HIDE_FREEMIUM_TAB";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayout.Tab freemiumTab;
    private ErrorStatusView errorStatusView;
    private ProgressBar progressBar;
    private MyPagerAdapter adapterViewPager;
    /**
     * Index of the last page chosen by the user or by selectTab.
     */
    private int tabSelected = 0;
    /**
     * -1 means the FREEMIUM page has not been created yet or was removed, and gotoFreemiumTab does
     * nothing while it holds that value.
     */
    private int freemiumTabPosition = -1;

    private BroadcastReceiver receiver;

    /**
     * A new receiver is created on each call. onPause unregisters it, so each resume/pause pair
     * keeps one live registration.
     */
    private void registerReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(LOCAL_BROADCAST_GO_TO_FREEMIUM_TAB.equals(intent.getAction())) {
                    gotoFreemiumTab();
                } else if (LOCAL_BROADCAST_HIDE_FREEMIUM_TAB.equals(intent.getAction())) {
                    adapterViewPager.removeFreemiumTab();
                } else {
                    // The filter leaves HOME_BUTTON_PRESSED as the only other action, and it
                    // reloads every tab.
                    getTabsContent();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaseErrorStatusView.HOME_BUTTON_PRESSED);
        intentFilter.addAction(LOCAL_BROADCAST_GO_TO_FREEMIUM_TAB);
        intentFilter.addAction(LOCAL_BROADCAST_HIDE_FREEMIUM_TAB);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_home_fragment, null);
        mActivity.showLogo();
        mActivity.disableTitle();
        mActivity.enableBackButton();
        mActivity.unlockDrawer();
        mActivity.enableDrawerIndicator();
        mActivity.unlockBar();
        mActivity.showSearchView();

        tabLayout = view.findViewById(R.id.rbt_homeFragment_tabs);
        errorStatusView = view.findViewById(R.id.rbt_homeFragment_errorStatus);
        progressBar = view.findViewById(R.id.rbt_homeFragment_progressBar);

        viewPager = view.findViewById(R.id.rbt_homeFragment_content);
        // This first adapter is empty. getTabsContent replaces it once the request succeeds.
        adapterViewPager = new MyPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapterViewPager);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                tabSelected = i;
                // Search is hidden on the FREEMIUM tab and shown on the others. The cast is
                // checked because the host may be another activity type or null.
                if ("FREEMIUM".equals(adapterViewPager.getFragmentType(i))) {
                    if (HomeFragment.this.getActivity() instanceof MainActivity)
                        ((MainActivity) HomeFragment.this.getActivity()).hideSearch();
                } else {
                    if (HomeFragment.this.getActivity() instanceof MainActivity)
                        ((MainActivity) HomeFragment.this.getActivity()).showSearchView();
                }
                // Every page change broadcasts a stop to all tone playback.
                LocalBroadcastManager.getInstance(mActivity.getBaseContext()).sendBroadcast(new Intent(ToneController.TONE_BROADCAST_STOP_ALL));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Pages within three positions of the current one stay created. For example, with five
        // tabs all five fragments are kept.
        viewPager.setOffscreenPageLimit(3);

        getTabsContent();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();

        // Runs on every resume, possibly before tabs load. With the position still -1 and an empty
        // adapter, both branches change nothing.
        checkFreemiumLoginState();
    }

    /**
     * Logged-out users and freemium subscribers are sent to the tab, while other logged-in users
     * have it removed.
     */
    private void checkFreemiumLoginState() {
        if(UserController.getInstance().isLoggedIn()) {
            if (UserController.getInstance().isFreemiumSubscription()) {
                gotoFreemiumTab();
            } else { //If is not freemium, remove the freemium tab
                adapterViewPager.removeFreemiumTab();
            }
        } else {
            gotoFreemiumTab();
        }
    }

    /**
     * Same decision as checkFreemiumLoginState, but it switches to tab 0 before removing. The
     * context argument is not read.
     */
    private void updateFreemiumTab(Context context) {
        if(UserController.getInstance().isLoggedIn()) {
            if (UserController.getInstance().isFreemiumSubscription()) {
                gotoFreemiumTab();
            } else {
                selectTab(0);
                adapterViewPager.removeFreemiumTab();
            }
        } else {
            gotoFreemiumTab();
        }
    }

    private void getTabsContent() {
        Util.tintProgressBar(getContext(), progressBar, R.color.rbt_primary_color);
        progressBar.setVisibility(View.VISIBLE);
        errorStatusView.setVisibility(View.GONE);

        HttpListener<HomeResponse> homeTabsListener = new HttpListener<HomeResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, HomeResponse response) {
                // 200 and 204 count as success, and the response's catalogs are read directly.
                if (httpResponse.getResponseCode() == 200 || httpResponse.getResponseCode() == 204) {
                    viewPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    // Each successful load swaps in a fresh adapter, so observers registered on
                    // earlier loads stay on the discarded one.
                    adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                    viewPager.setAdapter(adapterViewPager);
                    adapterViewPager.setHomeTabResponses(response.getCatalogs());
                    progressBar.setVisibility(View.GONE);
                    adapterViewPager.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            updateFreemiumTab(getContext());
                        }

                        @Override
                        public void onInvalidated() {
                            super.onInvalidated();
                            updateFreemiumTab(getContext());
                        }
                    });
                    // Notifying after the observer is registered runs updateFreemiumTab once with the
                    // loaded tabs. Page fragments may not exist yet, so the freemium position is
                    // often still -1 here. getItem records it later and re-checks.
                    adapterViewPager.notifyDataSetChanged();
                    return true;
                } else {
                    onGenericError(httpResponse, response);
                    return false;
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, HomeResponse response) {
                tabLayout.setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                // The error view gets a retry action that repeats the whole load.
                RbtErrorStatus.showDefaultError(errorStatusView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTabsContent();
                    }
                }, httpResponse.isConnectToNetwork(), httpResponse.getResponseCode());
                progressBar.setVisibility(View.GONE);
            }
        };

        ServiceRequests.getHome(getContext(), homeTabsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The index is stored at once, but the page switch is posted so it runs after pending work
     * such as a notifyDataSetChanged from removeFreemiumTab.
     */
    private void selectTab(final int position) {
        tabSelected = position;
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position);
            }
        });
    }

    /**
     * Example: with the FREEMIUM tab at index 2 this selects page 2, and at -1 nothing happens.
     */
    public void gotoFreemiumTab() {
        if (freemiumTabPosition >= 0) {
            selectTab(freemiumTabPosition);
        }
    }

    /**
     * Page fragments are created lazily through getItem, one per entry in homeTabResponses.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<HomeTabResponse> homeTabResponses = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setHomeTabResponses(ArrayList<HomeTabResponse> responses) {
            // The given list is stored, not copied, so removeFreemiumTab edits the caller's list.
            homeTabResponses = responses;
        }

        @Override
        public int getCount() {
            return homeTabResponses.size();
        }

        @Override
        public Fragment getItem(int position) {
            HomeTabResponse tabResponse = homeTabResponses.get(position);
            HomeTabFragment fragment = HomeTabFactory.createHomeTabFragment(tabResponse);
            // Recorded when the pager first creates this page. The login check may then remove the
            // tab from inside getItem, so the page's response is read before it.
            if(fragment instanceof FreemiumTabFragment){
                freemiumTabPosition = position;
                checkFreemiumLoginState();
            }
            Bundle bundle = new Bundle();
            // Each page fragment receives its own tab response as a serializable argument.
            bundle.putSerializable(HomeTabFragment.KEY_TAB_CONTENT, tabResponse);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeTabResponses.get(position).getName();
        }

        public String getFragmentType(int position) {
            // The behavior string, such as "FREEMIUM", drives the search visibility and the
            // removal logic.
            return homeTabResponses.get(position).getBehavior();
        }

        public void removeFreemiumTab() {
            // Iterator removal avoids a ConcurrentModificationException while looping
            Iterator<HomeTabResponse> iterator = homeTabResponses.iterator();
            while (iterator.hasNext()) {
                HomeTabResponse response = iterator.next();
                // Matching is by behavior, so every FREEMIUM entry is removed, and each removal
                // triggers its own notify and switch to tab 0.
                if (response.getBehavior().equals("FREEMIUM")) {
                    iterator.remove();
                    freemiumTabPosition = -1;
                    // This re-enters updateFreemiumTab through the observer. The tab is already gone,
                    // so that nested pass removes nothing.
                    notifyDataSetChanged();
                    selectTab(0);
                }
            }
        }
    }
}
