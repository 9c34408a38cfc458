/*
 * Custom navigation drawer for MainActivity. init(activity) inflates the drawer layout, binds each
 * menu entry's views, wires its click handling and starts with HOME highlighted. Highlight state
 * is a single lastSelected entry, changed by clicks and by a local broadcast receiver that follows
 * the screen the navigation manager reports. goToFragment skips navigation when the target is
 * already the current screen by simple class name, and it always closes the drawer. init must run
 * before any selection or navigation, because it sets mainActivity and looks up the views each
 * menu entry holds.
 */
package br.com.fenrofen.rbt.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.Urls;

import com.fenrofen.lib.navigation.NavigationManager;

public class MainDrawerView extends RelativeLayout {

    private FloatingActionButton fabHelp ;

    /**
     * Each constant holds the view ids of one drawer row plus the screen it opens. Enum constants
     * are single instances, so the views stored by createView are shared and are replaced by
     * whichever drawer last calls it.
     */
    public enum DrawerHomeMenuItem{
        HOME(MainFragments.HOME,R.id.rbt_drawerViewItem_homeLl, R.id.rbt_drawerViewItem_homeView, R.id.rbt_drawerViewItem_homeTv),
        MY_ACCOUNT(MainFragments.MY_ACCOUNT,R.id.rbt_drawerViewItem_myAccountLl, R.id.rbt_drawerViewItem_myAccountView, R.id.rbt_drawerViewItem_myAccountTv),
        MY_DOWNLOADS(MainFragments.MY_DOWNLOADS,R.id.rbt_drawerViewItem_myDownloadsLl, R.id.rbt_drawerViewItem_myDownloads, R.id.rbt_drawerViewItem_myDownloadsTv),
        PLAN(MainFragments.PLAN,R.id.rbt_drawerViewItem_subscriptionLl, R.id.rbt_drawerViewItem_subscription, R.id.rbt_drawerViewItem_subscriptionTv),
        TERMS_AND_CONDITIONS(MainFragments.TERMS,R.id.rbt_drawerViewItem_terms_and_conditionsLl, R.id.rbt_drawerViewItem_terms_and_conditions, R.id.rbt_drawerViewItem_terms_and_conditionsTv);

        LinearLayout linearLayout;
        View view ;
        TextView textView;
        MainFragments mainFragment;
        int llId;
        int viewId;
        int tvId;

        DrawerHomeMenuItem(MainFragments mainFragment, int llId, int viewId, int tvId){
            this.mainFragment = mainFragment;
            this.llId = llId;
            this.viewId = viewId;
            this.tvId = tvId;
        }

        /**
         * Must run before setSelected, setUnselected or either click setter, because those use the
         * views looked up here; it returns the row's text view.
         */
        public TextView createView(View parent){

            linearLayout = parent.findViewById(llId);
            view = parent.findViewById(viewId);
            textView = parent.findViewById(tvId);

            return textView;
        }

        private String getFragmentName(){
            return mainFragment.getSimpleName();
        }

        /**
         * The selected look shows the indicator view and applies the selected background and
         * underline text color. setUnselected reverses all three and hides the indicator as
         * INVISIBLE, so the row keeps its layout space.
         */
        public void setSelected(){
            view.setVisibility(View.VISIBLE);
            linearLayout.setBackgroundColor(linearLayout.getContext().getResources().getColor(R.color.rbt_drawer_primary_background_color_selected));
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.rbt_drawer_menu_underline));
        }

        public void setUnselected(){
            view.setVisibility(View.INVISIBLE);
            linearLayout.setBackgroundColor(linearLayout.getContext().getResources().getColor(R.color.rbt_drawer_primary_background_color));
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.rbt_drawer_primary_text_color));
        }

        /**
         * The click highlights item, navigates to this constant's screen without the home path,
         * then logs page. The shown caller passes the constant itself as item, so the highlighted
         * row and the destination match.
         */
        public void setDefaultOnClick(final MainDrawerView mainDrawerView, final DrawerHomeMenuItem item, final Activity activity, final RbtAnalytics.PagesNames page){
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainDrawerView.setSelected(item);
                    mainDrawerView.goToFragment(mainFragment, false);
                    RbtAnalytics.sendScreen(activity, page);
                }
            });
        }

        /**
         * Replaces any listener set before, including one set by setDefaultOnClick.
         */
        public void setOnClick(OnClickListener onClick){
            linearLayout.setOnClickListener(onClick);
        }

    }

    private MainActivity mainActivity ;
    /**
     * The one highlighted entry, or null after clearSelection; setSelected(item) uses it to clear
     * the previous highlight.
     */
    private DrawerHomeMenuItem lastSelected ;

    public MainDrawerView(Context context) {
        super(context);
    }

    public MainDrawerView(Context contexto, AttributeSet atributos){
        super(contexto, atributos);
    }

    public MainDrawerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void goToFragment(MainFragments mainFragment, boolean isHome){
        goToFragment(mainFragment, isHome, null);
    }

    /**
     * Extras are used only on the non-home path. For example, with HelpFragment current, tapping
     * help again neither navigates nor touches the back stack, but it still closes the drawer. A
     * home request always calls goHome, even when home is already shown.
     */
    public void goToFragment(MainFragments mainFragment, boolean isHome, Bundle extras){
        String currentName = RbtNavigationManager.getInstance().getCurrentName();
        // The outer test passes when there is no current screen, the name differs, or home is
        // requested; the inner branches then give home priority.
        if(currentName == null || mainFragment.getSimpleName().compareTo(currentName) != 0 || isHome){
            if(isHome){
                RbtNavigationManager.getInstance().goHome(mainActivity.getApplicationContext(), mainActivity.getSupportFragmentManager());
            }else if(currentName == null || mainFragment.getSimpleName().compareTo(currentName) != 0){
                // transition flags for the navigation manager
                int flags = 0 ;
                // The two checks are exclusive, so exactly one value is used: add instead of
                // replace plus back stack when no transaction exists yet, back stack alone otherwise.
                if(RbtNavigationManager.getInstance().getTransactionsCount() == 0) flags |= NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE | NavigationManager.FRAG_TRANS_ADD_BACK_STACK ;
                if(RbtNavigationManager.getInstance().getTransactionsCount() != 0) flags |= NavigationManager.FRAG_TRANS_ADD_BACK_STACK ;
                mainActivity.goToFragment(mainFragment, extras, flags);
            }
        }
        // Runs in every case, including when navigation was skipped.
        mainActivity.closeDrawer();
    }

    /**
     * Used for screens that have no drawer entry, such as help, so that no row stays highlighted.
     */
    public void clearSelection(){
        if(lastSelected != null){
            lastSelected.setUnselected();
        }
        lastSelected = null ;
    }

    /**
     * mainActivity is set before inflating because the click handlers and setDefaultOnClick read
     * it.
     */
    public void init(MainActivity activity) {
        this.mainActivity = activity;
        init();
    }

    private BroadcastReceiver drawerBroadcastReceiver ;

    /**
     * Does nothing if no receiver was created; it unregisters through the LocalBroadcastManager of
     * the given context.
     */
    public void destroyNavigationReceiver(Context context){
        if(drawerBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(drawerBroadcastReceiver);
        }
    }

    /**
     * Each call keeps only the newest receiver in the field, so pair every call with
     * destroyNavigationReceiver before creating another.
     */
    public void createNavigationReceiver(Context context) {
        drawerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String fragmentName = intent.getStringExtra(NavigationManager.BROADCAST_EXTRA_FRAGMENT_NAME);
                // Broadcasts without a fragment name change nothing.
                if(fragmentName != null){
                    setSelected(fragmentName);
                }
            }
        };
        IntentFilter filter = new IntentFilter(NavigationManager.BROADCAST_CURRENT_SCREEN);
        LocalBroadcastManager.getInstance(context).registerReceiver(drawerBroadcastReceiver, filter);
    }

    /**
     * Compares the given name with every entry's screen class name, and an unknown name leaves the
     * highlight unchanged. TERMS uses MainWebViewFragment, so a broadcast from the POLICY screen
     * also highlights TERMS.
     */
    public void setSelected(String fragmentName) {
        for(final DrawerHomeMenuItem item : DrawerHomeMenuItem.values()){
            if(item.mainFragment != null && item.mainFragment.getSimpleName()!= null && item.mainFragment.getSimpleName().compareTo(fragmentName) == 0){
                setSelected(item);
                // lastSelected was just set to item, so this holds only when the match is HOME. It
                // restores the activity chrome that screens such as the tone editor lock or hide.
                if(lastSelected == DrawerHomeMenuItem.HOME){
                    mainActivity.showLogo();
                    mainActivity.disableTitle();
                    mainActivity.enableBackButton();
                    mainActivity.unlockDrawer();
                    mainActivity.enableDrawerIndicator();
                    mainActivity.unlockBar() ;
                    mainActivity.showSearchView();
                }
            }
        }
    }

    /**
     * Clears the previous entry's look before applying the new one; selecting the same entry again
     * just reapplies it.
     */
    public void setSelected(final DrawerHomeMenuItem item) {
        if(lastSelected != null){
            lastSelected.setUnselected();
        }
        item.setSelected();
        lastSelected = item ;
    }

    private void init() {
        // Inflating comes first so that the findViewById calls in createView and below find the
        // drawer's views; attachToRoot true adds them to this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.rbt_main_drawer_view, this, true);

        DrawerHomeMenuItem.HOME.createView(this);
        DrawerHomeMenuItem.HOME.setOnClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RbtAnalytics.sendScreen(mainActivity, RbtAnalytics.PagesNames.MENU_DESCADADOS);
                setSelected(DrawerHomeMenuItem.HOME);
                goToFragment(MainFragments.HOME, true);
            }
        });
        // Initial state: HOME is highlighted before any navigation broadcast arrives.
        setSelected(DrawerHomeMenuItem.HOME);

        DrawerHomeMenuItem.MY_ACCOUNT.createView(this);
        DrawerHomeMenuItem.MY_ACCOUNT.setOnClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RbtAnalytics.sendScreen(mainActivity, RbtAnalytics.PagesNames.MENU_MISTONOS);
                // The analytics screen is sent before this check, so taps by guests are logged
                // too. Guests stay unhighlighted: the target is saved on the activity, the
                // register dialog is shown with a dismiss callback that does nothing here, and the
                // drawer closes without navigating.
                if(UserController.getInstance().isLoggedIn()){
                    setSelected(DrawerHomeMenuItem.MY_ACCOUNT);
                    goToFragment(MainFragments.MY_ACCOUNT, false);
                }else{
                    mainActivity.saveGoToScree(MainFragments.MY_ACCOUNT);
                    MainGoToRegisterDialog.showGoToRegisterDialog(mainActivity, mainActivity.getSupportFragmentManager(), new MainGoToRegisterDialog.GoToRegisterDialogListener() {
                        @Override
                        public void onDismiss(boolean confirm) {

                        }
                    });
                    mainActivity.closeDrawer();
                }
            }
        });

        DrawerHomeMenuItem.MY_DOWNLOADS.createView(this);
        DrawerHomeMenuItem.MY_DOWNLOADS.setDefaultOnClick(this,DrawerHomeMenuItem.MY_DOWNLOADS, mainActivity, RbtAnalytics.PagesNames.MY_DOWNLOADS);

        // The views are bound even when the flag below is off, so setSelected(PLAN) still works;
        // the row just gets no click listener here.
        DrawerHomeMenuItem.PLAN.createView(this);
        if(getResources().getBoolean(R.bool.enable_subscription_link_on_drawer_menu)){
            DrawerHomeMenuItem.PLAN.setOnClick(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(UserController.getInstance().isLoggedIn()){
                        setSelected(DrawerHomeMenuItem.PLAN);
                        goToFragment(MainFragments.PLAN, false);
                        // Unlike MY_ACCOUNT, analytics is sent only for logged-in users, after
                        // navigating.
                        RbtAnalytics.sendScreen(mainActivity, RbtAnalytics.PagesNames.HOME_PLAN);
                    }else{
                        mainActivity.saveGoToScree(MainFragments.PLAN);
                        MainGoToRegisterDialog.showGoToRegisterDialog(mainActivity, mainActivity.getSupportFragmentManager(), new MainGoToRegisterDialog.GoToRegisterDialogListener() {
                            @Override
                            public void onDismiss(boolean confirm) {

                            }
                        });
                        mainActivity.closeDrawer();

                    }
                }
            });
        }

        DrawerHomeMenuItem.TERMS_AND_CONDITIONS.createView(this);

        // With this flag off, the row keeps its views but gets no click listener.
        if(getResources().getBoolean(R.bool.enable_terms_and_conditions_as_menu)) {
            DrawerHomeMenuItem.TERMS_AND_CONDITIONS.setOnClick(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelected(DrawerHomeMenuItem.TERMS_AND_CONDITIONS);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_TITLE_ID", R.string.rbt_about_conditions);

                    // Only logged-in freemium users get the freemium terms URL; everyone else,
                    // guests included, gets the standard one.
                    if(UserController.getInstance().isLoggedIn()){
                        if(UserController.getInstance().isFreemiumSubscription()){
                            bundle.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTermsFreemium(getContext()));
                        }else{
                            bundle.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTerms(getContext()));
                        }
                    }else{
                        bundle.putString(MainWebViewFragment.EXTRA_URL_CONTENT, Urls.getUrlTerms(getContext()));
                    }

                    // The headers travel with the URL to the web view fragment as a Serializable
                    // extra keyed by the literal EXTRA_HEADERS.
                    bundle.putSerializable("EXTRA_HEADERS", Urls.getCtHeader(getContext()));
                    goToFragment(MainFragments.TERMS, false, bundle);
                }
            });
        }

        FloatingActionButton fabHelp = findViewById(R.id.rbt_fab_help_drawer_menu);
        fabHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help has no drawer row, so the highlight is cleared before navigating.
                clearSelection();
                goToFragment(MainFragments.HELP, false);
                RbtAnalytics.sendScreen(mainActivity, RbtAnalytics.PagesNames.MENU_AYUDA);
            }
        });
        // Raises the button above its siblings in this RelativeLayout's drawing order, then
        // requests a redraw so that it shows on top.
        fabHelp.bringToFront();
        fabHelp.invalidate();
    }

}
