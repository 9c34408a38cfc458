/*
 * Main screen of the app: it hosts a content frame for fragments, a left navigation drawer, a
 * right catalog drawer and a floating search button. onCreate starts an asynchronous catalog
 * request, wires the drawers and then either hands off to the forced-update screen or shows HOME,
 * possibly stacking an edit-tone screen and the register flow. Between onResume and onPause three
 * local broadcast receivers turn events from lists, dialogs and requests into dialogs and fragment
 * navigation. State shared across those flows is toneExtra, toneBoxExtra and the preference key
 * KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO. saveGoToScree writes that key, and restoreGoToScreen reads it
 * once in onPostResume and removes it.
 */
package br.com.fenrofen.rbt.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.account.RbtAccountManager;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.CallerLoader;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.download.DownloadDataDialog;
import br.com.fenrofen.rbt.download.SimpleTextOkDialog;
import br.com.fenrofen.rbt.main.catalog.Catalog;
import br.com.fenrofen.rbt.main.help.TutorialActivity;
import br.com.fenrofen.rbt.main.models.CatalogsResponse;
import br.com.fenrofen.rbt.main.views.CatalogDrawerView;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.ForceUpdateActivity;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.tone.FreemiumToneLimitDialog;
import br.com.fenrofen.rbt.tone.FreemiumUpgradeDialog;
import br.com.fenrofen.rbt.tone.PreviewToneActivationSuggestionDialog;
import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;

import java.util.ArrayList;
import br.com.fenrofen.rbt.download.RbtDownloadManagerService;
import br.com.fenrofen.rbt.pushing.RbtGcmListener;
import br.com.fenrofen.rbt.requests.RBTRequest;
import br.com.fenrofen.rbt.tone.SelectableToneAdapter;
import br.com.fenrofen.rbt.tone.ToneBaseListItem;
import br.com.fenrofen.rbt.tone.ToneListItem;
import br.com.fenrofen.rbt.tone.ToneMusicBoxItem;

/**
 * Navigation goes through RbtNavigationManager under the default flow id. Every fragment change
 * targets the content frame returned by getContentId.
 */
public class MainActivity extends BaseNavigationActivity {
    /**
     * Action handled by the actions receiver. It reopens the music box dialog if a tone box is
     * pending, and otherwise replays the saved destination screen.
     */
    public static final String BROADCAST_RETRY_RESTORE_SCREEN = "com.fenrofen.rbt.BROADCAST_RETRY_RESTORE_SCREEN";
    private final static int RBT_SMS_PERMISSION_RESPONSE = 1;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View catalogView;
    private MainDrawerView mainDrawerView;
    private CatalogDrawerView catalogDrawerView;
    private BroadcastReceiver mainActivityActionsReceiver;
    private BroadcastReceiver listItemMenuStateReceiver;
    /**
     * Last tone seen in a broadcast or passed to setToneExtra. restoreGoToScreen needs it for an
     * EDIT_TONE destination, and the freemium-activated broadcast only navigates when it is set.
     */
    private Tone toneExtra;
    private BroadcastReceiver loginReceiver;
    private AppBarLayout appBarLayout;
    /**
     * Stays null until the catalog request succeeds, so getCatalogs can return null early on or
     * after a failed request.
     */
    private ArrayList<Catalog> catalogs;
    private View searchView;
    private FloatingActionButton fbaSearchButton;
    private Toolbar toolbar;
    private boolean ignorePreviousState = false;
    /**
     * Scroll flags saved by lockBar. -1 means nothing has been saved, and unlockBar then does
     * nothing.
     */
    private int temporaryFlags = -1;
    /**
     * Tone box remembered when the freemium upgrade dialog opens from a music box item.
     * restoreMusicBoxItem shows it once and clears it.
     */
    private ToneBox toneBoxExtra;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rbt_main_activity);
        setFlowId(RbtNavigationManager.DEFAULT_FLOW_ID);
        Util.setStatusBarColor(this, R.color.rbt_primary_color);
        Util.tintAllProgressBars(getApplicationContext(), new ProgressBar(getApplicationContext()), R.color.rbt_primary_color);

        appBarLayout = findViewById(R.id.rbt_mainActivity_appBarLayout);

        // Only starts the request here. The listener looks up and fills the catalog drawer itself
        // once the response arrives.
        loadCatalogs();

        configureNavigationDrawer();

        // Extras of an intent launched from a push notification are copied and passed on as
        // campaign data.
        if ((getIntent() != null) && (getIntent().getBooleanExtra(RbtGcmListener.EXTRA_COMES_FROM_PUSH, false))) {
            RbtAnalytics.setCampaignData(new Bundle(getIntent().getExtras()));
        }

        // The force-update flag works once: it is cleared before launching the update screen, so a
        // later launch runs normally. finish() skips every step below.
        if (RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_APP_FORCE_UPDATE", false)) {
            RbtPreferences.savePreference(getApplicationContext(), "KEY_APP_FORCE_UPDATE", false);
            ForceUpdateActivity.startForceUpdateActivity(this);
            finish();
        }
        else {

            // HOME is placed first, so any screen opened below stacks on top of it.
            RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                    MainFragments.HOME.getInstance(),
                    null,
                    getContentId(),
                    NavigationManager.FRAG_TRANS_IS_TOP);

            // Skipped when the app was opened from an external link. onResume handles that case by
            // showing TONE_PREVIEW and clearing the flag.
            if (!RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_COMES_FROM_EXTERNAL_LINK", false)) {
                // The intent's data URI is resolved to a caller. Only the first tone assigned to
                // that caller opens the edit screen, and an empty list opens nothing.
                if ((getIntent() != null) && (getIntent().getData() != null)) {
                    Caller caller = CallerLoader.getCallerByUri(getApplicationContext(), getIntent().getData());
                    ArrayList<Tone> callerToneList = DataProvider.getInstance().getTonesFromCaller(caller);
                    if (callerToneList.size() > 0) {
                        Bundle extras = new Bundle();
                        extras.putSerializable("EXTRA_TONE", callerToneList.get(0));
                        goToEditToneFragment(extras, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                    }
                }
                // A logged-out user gets the freemium tab via local broadcast and then the
                // register screen. A logged-in user gets an account added.
                if (!UserController.getInstance().isLoggedIn()) {
                    RbtAnalytics.setSendHomeAnalytics(false);
                    Intent intent = new Intent("LOCAL_BROADCAST_GO_TO_FREEMIUM_TAB");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    if (UserController.getInstance().getMsisdn() != null) {
                        intent.putExtra(RegisterActivity.EXTRA_KEY_IS3G, true);
                    }
                    RegisterActivity.startRegisterActivity(this);
                }
                else {
                    RbtAnalytics.setSendHomeAnalytics(true);
                    RbtAccountManager.addNewAccount(this);
                }
            }
            // The tutorial opens only if it was neither seen nor disabled and the resource flag
            // allows embedded video tutorials.
            if ((!RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_SEEN_TUTORIAL", false))
                    && (!RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_DISABLE_TUTORIAL", false))
                    && getResources().getBoolean(R.bool.allow_embedded_video_tutorial)) {
                startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the navigation state kept under the flow id that onCreate set.
        RbtNavigationManager.getInstance().clear(RbtNavigationManager.DEFAULT_FLOW_ID);
    }

    /**
     * Shows the music box dialog for the pending tone box, then nulls it so a second call shows
     * nothing.
     */
    public void restoreMusicBoxItem() {
        if (toneBoxExtra != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX, toneBoxExtra);
            MusicBoxDialog.showDialog(getSupportFragmentManager(), bundle);
            toneBoxExtra = null;
        }
    }

    /**
     * Missing or empty saved destination means nothing happens. A logged-out user keeps only a
     * value equal to HOME's simple name, which leads to goHome. Any other value is dropped without
     * navigating.
     */
    public void restoreGoToScreen() {
        String goToFragment = RbtPreferences.getPreference(getApplicationContext(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO");

        if ((goToFragment != null) && (goToFragment.compareTo("") != 0)) {
            if(!UserController.getInstance().isLoggedIn()) {
                if (!goToFragment.equals(MainFragments.HOME.getSimpleName())) {
                    RbtPreferences.removePreference(getApplicationContext(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO");
                    return;
                }
                else {
                    RbtNavigationManager.getInstance().goHome(getApplicationContext(), getSupportFragmentManager());
                }
            }

            // Removed before navigating so each saved destination is used once, even though this
            // runs on every onPostResume.
            RbtPreferences.removePreference(getApplicationContext(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO");

            // PLAN resolves by subscription: logged-in freemium subscribers get PLAN_FREEMIUM,
            // everyone else PLAN.
            if (goToFragment.compareTo(MainFragments.PLAN.name()) == 0) {
                if ((UserController.getInstance().isLoggedIn()) && (UserController.getInstance().isFreemiumSubscription())) {
                    goToFragment(MainFragments.PLAN_FREEMIUM, NavigationManager.FRAG_TRANS_TRANSLATION);
                }
                else {
                    goToFragment(MainFragments.PLAN, NavigationManager.FRAG_TRANS_TRANSLATION);
                }
            }
            else if (goToFragment.compareTo(MainFragments.MY_ACCOUNT.name()) == 0) {
                goToFragment(MainFragments.MY_ACCOUNT, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
            }
            else if (goToFragment.compareTo(MainFragments.EDIT_TONE.name()) == 0) {
                // EDIT_TONE needs a remembered tone and a login. Freemium subscribers only reach
                // it for freemium tones; in every other case the destination is dropped without
                // navigating.
                if ((toneExtra != null) && UserController.getInstance().isLoggedIn()) {
                    if (UserController.getInstance().isFreemiumSubscription()) {
                        if (ToneController.isFreemiumTone(toneExtra)) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("EXTRA_TONE", toneExtra);
                            goToFragment(MainFragments.EDIT_TONE, bundle, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                        }
                    }
                    else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("EXTRA_TONE", toneExtra);
                        goToFragment(MainFragments.EDIT_TONE, bundle, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                    }
                }
            }
        }
    }

    /**
     * Convenience overloads default extras to null and animation to 0, and all of them end in the
     * three-argument version.
     */
    public void goToFragment(MainFragments mainFragment){
        goToFragment(mainFragment, null);
    }

    public void goToFragment(MainFragments mainFragment, Bundle extras){
        goToFragment(mainFragment, extras, 0);
    }

    public void goToFragment(MainFragments mainFragment, int animation) {
        goToFragment(mainFragment, null, animation);
    }

    /**
     * Always places a new instance of the chosen fragment in the main content frame, with the
     * given extras and transition.
     */
    public void goToFragment(MainFragments mainFragment, Bundle extras, int animation) {
        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                mainFragment.getInstance(),
                extras,
                R.id.rbt_mainActivity_contentFrag,
                animation);
    }

    /**
     * Wires the toolbar, the catalog toggle, the search button and both drawers. It must run
     * before onPostCreate and onConfigurationChanged, which use mDrawerToggle.
     */
    private void configureNavigationDrawer() {

        toolbar = findViewById(R.id.rbt_mainActivity_toolbar);
        catalogView = findViewById(R.id.rbt_mainActivity_catalog);
        // The catalog view toggles the right (END) drawer: it closes the drawer if open and opens
        // it otherwise.
        catalogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    mDrawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        fbaSearchButton = findViewById(R.id.rbt_fba_search_button);
        fbaSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this.getApplicationContext(), SearchActivity.class));
            }
        });

        // The left navigation drawer view gets this activity so it can navigate; its broadcast
        // receiver is created and destroyed in onResume and onPause.
        mainDrawerView = findViewById(R.id.rbt_mainActivity_navigationDrawer);
        mainDrawerView.init(this);

        // Must come before getSupportActionBar() below, which would otherwise have no action bar
        // to return.
        setSupportActionBar(toolbar);

        mDrawerLayout = findViewById(R.id.rbt_mainActivity_drawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.rbt_register_wifi_number,  /* "open drawer" description */
                R.string.rbt_register_wifi_already_user  /* "close drawer" description */
        );

        // The help button is kept above the drawers while they slide. Its scale changes are
        // relative: opening adds 1 and closing subtracts 1, so a button at scale 0 goes to 1 on
        // open and back to 0 on close.
        final FloatingActionButton fabHelp = mDrawerLayout.findViewById(R.id.rbt_fab_help_drawer_menu);
        DrawerLayout.SimpleDrawerListener listener = new DrawerLayout.SimpleDrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                fabHelp.bringToFront();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                fabHelp.animate().setDuration(100).scaleXBy(1.0f).scaleYBy(1.0f).start();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                fabHelp.animate().setDuration(100).scaleXBy(-1.0f).scaleYBy(-1.0f).start();
            }

            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };

        // The custom listener and the drawer toggle both receive drawer events, the toggle through
        // setDrawerListener.
        mDrawerLayout.addDrawerListener(listener);

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        getSupportActionBar().setLogo(R.drawable.rbt_logo);

        fabHelp.bringToFront();
    }

    /**
     * Same effect as goToFragment(MY_ACCOUNT, bundle, animation).
     */
    public void goToMyAccountFragment(Bundle bundle, int animation) {
        Fragment accountFragment = MainFragments.MY_ACCOUNT.getInstance();

        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), accountFragment, bundle, R.id.rbt_mainActivity_contentFrag, animation);
    }

    /**
     * Stores the enum name as the screen to open later. restoreGoToScreen compares against name()
     * and consumes the key.
     */
    public void saveGoToScree(MainFragments mainFragmentsDestiny) {
        RbtPreferences.savePreference(getApplicationContext(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO", mainFragmentsDestiny.name());
    }

    /**
     * Back closes the left drawer first, then the right one. Only with both closed does it fall
     * through to normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            closeCatalogDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Undoes every registration made in onResume, so these broadcasts are only handled while the
     * activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mainDrawerView.destroyNavigationReceiver(getApplicationContext());
        unregisterInvalidTokenReceiver();
        unregisterMainActivityActionsReceiver();
        unregisterListItemMenuStateReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // External-link entry is handled once: the flag is removed, the drawer selection cleared,
        // and TONE_PREVIEW shown with the freemium option hidden.
        if (RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_COMES_FROM_EXTERNAL_LINK", false)) {
            RbtPreferences.removePreference(this, "KEY_COMES_FROM_EXTERNAL_LINK");

            mainDrawerView.clearSelection();

            Bundle bundle = new Bundle();

            bundle.putBoolean(RegisterActivity.EXTRA_KEY_HIDE_FREEMIUM_OPTION, true);
            if (UserController.getInstance().getMsisdn() != null) {
                bundle.putBoolean(RegisterActivity.EXTRA_KEY_IS3G, true);
            }
            RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                    MainFragments.TONE_PREVIEW.getInstance(),
                    bundle,
                    getContentId(),
                    0);

        }
        // New receiver objects are created on each resume, replacing the fields that onPause used
        // to unregister the previous ones.
        mainDrawerView.createNavigationReceiver(getApplicationContext());
        registerLoginReceiver();
        registerMainActivityActionsReceiver();
        registerListItemMenuStateReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Opens a new EDIT_TONE fragment in the content frame. The bundle normally carries the tone
     * under "EXTRA_TONE".
     */
    private void goToEditToneFragment(Bundle bundle, int anim) {
        Fragment editToneFrag = MainFragments.EDIT_TONE.getInstance();
        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), editToneFrag, bundle, R.id.rbt_mainActivity_contentFrag, anim);
    }

    @Override
    protected int getContentId() {
        return R.id.rbt_mainActivity_contentFrag;
    }

    /**
     * One receiver dispatches on the action string. Each of the eleven actions in the filter below
     * has its own branch.
     */
    private void registerMainActivityActionsReceiver() {
        mainActivityActionsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Download failures always show the same generic message; the intent's extras are
                // not used.
                if (intent.getAction().compareTo(RbtDownloadManagerService.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_ERROR) == 0) {
                    intent.getExtras();
                    SimpleTextOkDialog.showSimpleTextOkDialog(
                            getSupportFragmentManager(),
                            getApplicationContext().getResources().getString(R.string.rbt_download_error_generic_no_error));
                }
                else if (intent.getAction().compareTo(ToneBaseListItem.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_DATA) == 0) {
                    Bundle extras = intent.getExtras();
                    DownloadDataDialog.showDialog(getSupportFragmentManager(), extras);
                }
                else if (intent.getAction().compareTo(ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX) == 0) {
                    Bundle extras = intent.getExtras();
                    MusicBoxDialog.showDialog(getSupportFragmentManager(), extras);
                }

                else if (intent.getAction().compareTo(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG) == 0) {
                    Bundle extras = intent.getExtras();

                    // With a tone, a freemium subscriber goes straight to the editor for freemium
                    // tones and sees the upgrade dialog otherwise. A logged-in subscriber of
                    // another plan gets no reaction here.
                    if(extras != null && extras.containsKey(MainGoToRegisterDialog.KEY_TONE_PARAM)){
                        toneExtra = (Tone) intent.getSerializableExtra(MainGoToRegisterDialog.KEY_TONE_PARAM);

                        if (UserController.getInstance().isLoggedIn()) {
                            if (UserController.getInstance().isFreemiumSubscription()) {
                                if(ToneController.isFreemiumTone(toneExtra)){
                                    goToEditToneFragment(intent.getExtras(), 0);
                                }
                                else  {
                                    FreemiumUpgradeDialog.showDialog(getSupportFragmentManager(), true, intent.getExtras());
                                    saveGoToScree(MainFragments.EDIT_TONE);
                                }
                            }

                        }
                        else {
                            // A logged-out user sees one of two register dialogs. In both cases
                            // EDIT_TONE is saved so the editor can reopen after login.
                            if(ToneController.isFreemiumTone(toneExtra)) {
                                MainGoToRegisterDialogFreemium.showGoToRegisterDialog(MainActivity.this, getSupportFragmentManager(), extras);
                            }
                            else {
                                // Only the register dialog for non-freemium tones asks for a
                                // freemium upgrade on login.
                                extras.putBoolean("ARG_UPGRADE_FREEMIUM_ON_LOGIN", true);
                                MainGoToRegisterDialog.showGoToRegisterDialog(MainActivity.this, getSupportFragmentManager(), extras);
                            }

                            saveGoToScree(MainFragments.EDIT_TONE);
                        }
                    }
                    else {
                        // Without a tone, logged-in freemium subscribers get the upgrade dialog
                        // with the upgrade flag set. The return keeps the register dialog from
                        // also opening.
                        if (UserController.getInstance().isLoggedIn()
                                && UserController.getInstance().isFreemiumSubscription()
                                ) {
                            if (extras == null) {
                                extras = new Bundle();
                            }

                            extras.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                            // The tone box is kept for restoreMusicBoxItem, which the
                            // retry-restore broadcast calls.
                            if (extras.containsKey(ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX)) {
                                toneBoxExtra = (ToneBox) intent.getSerializableExtra(ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX);
                            }
                            FreemiumUpgradeDialog.showDialog(getSupportFragmentManager(), true, extras);
                            return;
                        }

                        MainGoToRegisterDialog.showGoToRegisterDialog(MainActivity.this, getSupportFragmentManager(), extras);
                    }
                }
                else if (intent.getAction().compareTo(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT) == 0) {
                    // The transition comes from the extras and defaults to 0.
                    int animation = intent.getIntExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);
                    goToEditToneFragment(intent.getExtras(), animation);
                }
                else if (intent.getAction().compareTo(ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED) == 0) {
                    // Runs only when the resource flag enables suggestions. The tone is
                    // remembered, and the dialog opens only if the tone is not yet activated.
                    if (getResources().getBoolean(R.bool.suggest_tone_activation_after_preview)) {
                        toneExtra = (Tone) intent.getSerializableExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE);
                        String previewFlowSource = intent.getStringExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE_TAG);

                        openToneActivationSuggestionDialog(toneExtra, previewFlowSource);
                    }
                }

                else if (intent.getAction().compareTo(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE) == 0) {
                    toneExtra = (Tone) intent.getSerializableExtra("EXTRA_TONE");
                    shareTone(context, toneExtra);
                }
                else if (intent.getAction().compareTo(SelectableToneAdapter.LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED) == 0) {
                    SimpleTextOkDialog.showSimpleTextOkDialog(getSupportFragmentManager(), getApplicationContext().getResources().getString(R.string.rbt_tone_max_selection_size_reached));
                }
                else if (intent.getAction().compareTo(BaseErrorStatusView.HOME_BUTTON_PRESSED) == 0) {
                    RbtNavigationManager.getInstance().goHome(getApplicationContext(), getSupportFragmentManager());
                }
                else if (intent.getAction().compareTo("br.com.imusca.rbt.BROADCAST_FREMIUM_TONES_LIMIT_REACHED") == 0) {
                    Bundle extras = intent.getExtras();

                    if(extras != null && extras.containsKey(MainGoToRegisterDialog.KEY_TONE_PARAM)) {
                        MainActivity.this.toneExtra = (Tone) intent.getSerializableExtra(MainGoToRegisterDialog.KEY_TONE_PARAM);
                        saveGoToScree(MainFragments.EDIT_TONE);
                    }
                    FreemiumToneLimitDialog.showDialog(getSupportFragmentManager(), true, intent.getExtras());
                }
                else if (intent.getAction().compareTo(BROADCAST_RETRY_RESTORE_SCREEN) == 0) {
                    // A pending tone box takes priority over the saved destination screen.
                    if (toneBoxExtra != null) {
                        MainActivity.this.restoreMusicBoxItem();
                    } else {
                        MainActivity.this.restoreGoToScreen();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
        intentFilter.addAction(RbtDownloadManagerService.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_ERROR);
        intentFilter.addAction(BaseErrorStatusView.HOME_BUTTON_PRESSED);
        intentFilter.addAction(ToneBaseListItem.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_DATA);
        intentFilter.addAction(ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX);
        intentFilter.addAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
        intentFilter.addAction(ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED);
        intentFilter.addAction(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE);
        intentFilter.addAction(SelectableToneAdapter.LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED);
        intentFilter.addAction("br.com.imusca.rbt.BROADCAST_FREMIUM_TONES_LIMIT_REACHED");
        intentFilter.addAction(BROADCAST_RETRY_RESTORE_SCREEN);

        // Registered on the app-wide LocalBroadcastManager, so only in-process broadcasts arrive
        // here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mainActivityActionsReceiver, intentFilter);
    }

    private void unregisterMainActivityActionsReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mainActivityActionsReceiver);
    }

    /**
     * Handles account and version events. The final else covers the invalid-token and no-plan
     * actions, which send the user home and into the register screen.
     */
    private void registerLoginReceiver() {
        loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A required upgrade replaces this activity with the force-update screen.
                if (intent.getAction().compareTo(RBTRequest.LOCAL_BROADCAST_APP_UPGRADE_REQUIRED) == 0) {
                    ForceUpdateActivity.startForceUpdateActivity(MainActivity.this);
                    finish();
                }
                else if (intent.getAction().compareTo(RegisterActivity.LOCAL_BROADCAST_REGISTER_VALIDATE_COMPLETED) == 0) {
                    int animation = intent.getIntExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);
                    goToEditToneFragment(intent.getExtras(), animation);
                }
                else if (intent.getAction().compareTo("br.com.fenrofen.rbt.register.controllers.LOCAL_BROADCAST_FREEMIUM_ACTIVATED") == 0) {
                    // Freemium activation opens the editor only if a tone was remembered earlier.
                    // The fragment's extras come from this broadcast.
                    if (toneExtra != null) {
                        int animation = intent.getIntExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);
                        goToEditToneFragment(intent.getExtras(), animation);
                    }
                }
                else {
                    RbtNavigationManager.getInstance().goHome(getApplicationContext(), getSupportFragmentManager());
                    RegisterActivity.startRegisterActivity(MainActivity.this);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RBTRequest.LOCAL_BROADCAST_INVALID_TOKEN);
        intentFilter.addAction(RBTRequest.LOCAL_BROADCAST_APP_UPGRADE_REQUIRED);
        intentFilter.addAction(UserController.LOCAL_BROADCAST_NO_PLAN);
        intentFilter.addAction(RegisterActivity.LOCAL_BROADCAST_REGISTER_VALIDATE_COMPLETED);
        intentFilter.addAction("br.com.fenrofen.rbt.register.controllers.LOCAL_BROADCAST_FREEMIUM_ACTIVATED");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loginReceiver, intentFilter);
    }

    private void unregisterInvalidTokenReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * Expands the bar and stops it scrolling away.
     */
    public void lockBar() {

        // expand the app bar and remember its scroll flags before disabling scrolling
        appBarLayout.setExpanded(true, true);

        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        int flags = toolbarLayoutParams.getScrollFlags();

        // Only non-zero flags are saved. With flags of 5, a first call stores 5 and sets 0, a
        // second call reads 0 and keeps 5, so unlockBar still restores 5.
        if (flags != 0) {
            temporaryFlags = flags;
        }

        toolbarLayoutParams.setScrollFlags(0);
        toolbar.setLayoutParams(toolbarLayoutParams);

    }

    /**
     * Does nothing until lockBar has saved flags. temporaryFlags is not reset, so repeated calls
     * reapply the same flags.
     */
    public void unlockBar() {
        if (temporaryFlags != -1) {
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.setScrollFlags(temporaryFlags);
            toolbar.setLayoutParams(toolbarLayoutParams);
        }
    }

    public void hideSearch() {
        // INVISIBLE hides the button but keeps its layout space.
        fbaSearchButton.setVisibility(View.INVISIBLE);
    }

    public void showSearchView() {
        fbaSearchButton.setVisibility(View.VISIBLE);
    }

    public void closeDrawer(){
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void closeCatalogDrawer(){
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * Closes both drawers; calling this on an already closed drawer is harmless.
     */
    public void closeAllDrawers(){
        mDrawerLayout.closeDrawer(Gravity.START);
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    public void lockDrawer() {
        // setDrawerLockMode(int) applies to every drawer edge, so both drawers stay shut and
        // swipes are ignored.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Toggles whether the toolbar shows the drawer indicator; the drawers themselves stay usable.
     */
    public void disableDrawerIndicator() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    public void enableDrawerIndicator() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        //restore save screen after login succeed
        restoreGoToScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Any item the toggle does not consume also pops the current fragment before default
        // handling.
        popBackFragment();

        return super.onOptionsItemSelected(item);
    }

    public ArrayList<Catalog> getCatalogs() {
        return catalogs;
    }

    /**
     * On success the list is stored and the catalog drawer is filled only when the list is
     * non-null. Errors are ignored, leaving catalogs null.
     */
    private void loadCatalogs() {
        final MainActivity mainActivity = this;
        ServiceRequests.getCatalogs(getApplicationContext(), new HttpListener<CatalogsResponse>() {

            @Override
            public boolean onSuccess(HttpResponse response, CatalogsResponse content) {
                catalogs = content.getCatalogs();
                catalogDrawerView = findViewById(R.id.rbt_mainActivity_catalogDrawer);
                if (catalogs != null) {
                    catalogDrawerView.init(mainActivity, catalogs);
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, CatalogsResponse content) {

            }
        }, true);
    }

    /**
     * Listens for tone list item menus opening or closing so the search button does not cover
     * them.
     */
    public void registerListItemMenuStateReceiver() {
        listItemMenuStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switchSearchButtonState(intent.getAction());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_SHOW);
        intentFilter.addAction(ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_HIDE);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(listItemMenuStateReceiver, intentFilter);
    }

    public void unregisterListItemMenuStateReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(listItemMenuStateReceiver);
    }

    /**
     * Opening a menu always hides the search button. Closing one shows it again only when the
     * current screen is HOME.
     */
    synchronized private void switchSearchButtonState(String intentAction) {

        if (intentAction.compareTo(ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_SHOW) == 0) {
            hideSearch();
        } else if (intentAction.compareTo(ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_HIDE) == 0) {
            if (MainFragments.HOME.getSimpleName().equals(RbtNavigationManager.getInstance().getCurrentName())) {
                showSearchView();
            }
        }
    }

    private void openToneActivationSuggestionDialog(Tone tone, String previewFlowSource) {
        // only suggest activation for tones that are not activated yet
        if (!DataProvider.getInstance().isActivated(tone)) {
            // previewFlowSource is passed through unchanged so the dialog knows which preview flow
            // triggered it.
            PreviewToneActivationSuggestionDialog.showDialog(getSupportFragmentManager(), tone, previewFlowSource);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Lets other screens set the tone used by restoreGoToScreen and by the freemium-activated
     * broadcast.
     */
    public void setToneExtra(Tone tone) {
        this.toneExtra = tone;
    }
}
