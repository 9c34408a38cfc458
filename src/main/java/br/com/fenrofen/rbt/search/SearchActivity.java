/*
 * Runs the search screen: a toolbar SearchView, a panel of past queries and a content container
 * that starts with the search result fragment. Typed, submitted and picked queries are kept in the
 * query field, saved into the suggestion adapter and, when SearchController accepts them, handed
 * to a SearchSender that runs between onResume and onPause. A local broadcast receiver, registered
 * in onResume and removed in onPause, turns actions from child fragments and list items into
 * dialogs or into fragments pushed into the same container. searchView is assigned only when the
 * options menu is created, so code that uses it relies on that having happened.
 */
package br.com.fenrofen.rbt.search;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.download.SimpleTextOkDialog;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialogFreemium;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.tone.FreemiumToneLimitDialog;
import br.com.fenrofen.rbt.tone.PreviewToneActivationSuggestionDialog;
import br.com.fenrofen.rbt.tone.SearchEditToneFragment;
import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;
import br.com.fenrofen.rbt.tone.SelectableToneAdapter;
import br.com.fenrofen.rbt.tone.ToneBaseListItem;
import br.com.fenrofen.rbt.tone.ToneMusicBoxItem;

public class SearchActivity extends BaseNavigationActivity {

    public static String BROADCAST_EXTRA_NEW_QUERY = "BROADCAST_EXTRA_NEW_QUERY";

    /**
     * Intent extra key for an int of extra navigation flags; the singer-detail, singer-list and
     * tone-list branches of the receiver OR it into their fragment transaction, and a missing
     * extra counts as 0.
     */
    public final static String LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES =
                                                        "br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES";
    public final static String LOCAL_BROADCAST_UPDATE_QUERY =               "br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_UPDATE_QUERY";
    /**
     * The receiver handles each of the three go-to actions below by pushing a SearchFragments
     * instance into the content container.
     */
    public static final String LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT =
                                                        "br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT";
    public static final String LOCAL_BROADCAST_GO_TO_SINGER_LIST_FRAGMENT =
                                                        "br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_SINGER_LIST_FRAGMENT";
    public static final String LOCAL_BROADCAST_GO_TO_TONE_LIST_FRAGMENT =
                                                        "br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_TONE_LIST_FRAGMENT";

    private FrameLayout fragmentContent;
    private Toolbar toolbar;
    private SearchView searchView;
    private TextView tvNoSearchMessage;
    private RecyclerView rvSuggestions;

    /**
     * Holds the query history shown in rvSuggestions; entries are added on submit and when the
     * field loses focus, and the show and hide helpers pair the panel's visibility with
     * filterToAll or filterToEmpty.
     */
    private SearchSuggestionAdapter mAdapter;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Queue of queries to search. It is created once, on the first onResume.
     */
    private SearchSender searchSender;

    /**
     * Latest text from the search view: set on every text change, on submit and on a suggestion
     * click, and read back by the focus listener and by onResume to restore the field.
     */
    private String query;

    /**
     * Last tone read from a broadcast; each receiver branch that uses a tone sets it first, so no
     * branch reads a value left by an earlier broadcast.
     */
    private Tone toneExtra;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rbt_search_activity);

        setFlowId(RbtNavigationManager.FLOW_ID_SEARCH);

        fragmentContent = findViewById(R.id.rbt_searchActivity_content);
        toolbar = findViewById(R.id.rbt_searchActivity_toolbar);
        tvNoSearchMessage = findViewById(R.id.rbt_searchActivity_noSearchMessage);
        rvSuggestions = findViewById(R.id.rbt_searchActivity_rvSuggestions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rvSuggestions.setLayoutManager(layoutManager);
        mAdapter = new SearchSuggestionAdapter(getApplicationContext(), new SearchSuggestionAdapter.OnSuggestionItemClickListener() {

            @Override
            public void onClick(View view, String suggestion) {
                // The field is set before submitting, so query already holds the suggestion when
                // setQuery(..., true) fires onQueryTextSubmit, which saves it, records it and, if
                // it is valid, sends it.
                setQuery(suggestion);
                searchView.setQuery(suggestion, true);
                hideSuggestions();
            }

            @Override
            public void onClickDel(View view, String suggestion) {
                // On a delete click, if the adapter then reports no suggestions, the panel is
                // hidden rather than left empty.
                if(mAdapter.getSuggestionsCount() == 0) {
                    hideSuggestions();
                }
            }
        });

        rvSuggestions.setAdapter(mAdapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        enableBackButton();
        disableTitle();
        hideLogo();

        // Starts with the no-search message shown and the results container invisible until a
        // valid query arrives through onQueryTextChange.
        showTvNoSearchMessage();

        // The result fragment becomes the top fragment of the container that getContentId returns,
        // the same one every receiver navigation targets.
        Fragment mFragmentArea = SearchFragments.SEARCH_RESULT.getInstance();

        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), mFragmentArea, null, getContentId(),
                NavigationManager.FRAG_TRANS_IS_TOP,
                RbtNavigationManager.FLOW_ID_SEARCH);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is written into the field and submitted, which runs onQueryTextSubmit;
            // sendQueryBroadcast then hands it to the sender without the isValidQuery check that
            // the listeners apply.
            searchView.setQuery(query, true);
            sendQueryBroadcast(query);
        }
    }

    private void sendQueryBroadcast(String query) {
        // searchSender is created in the first onResume, quit in onPause and started again in the
        // next onResume, which sends a query added while paused.
        searchSender.addQuery(query);
    }

    /**
     * Only stores the text; it neither changes the search view nor starts a search.
     */
    public void setQuery(String newQuery) {
        query = newQuery;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView is assigned only here, so handleIntent and the restore in onResume depend on
        // the menu having been created; hideSearch and showSearch check for null instead.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.rbt_search_hint));

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // This call and setIconifiedByDefault(false) below keep the field expanded instead of
        // collapsed to an icon.
        searchView.setIconified(false);

        // Collapse the magnifier icon inside the search field
        ImageView searchIcon = searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
        searchIcon.getLayoutParams().height = 0;
        searchIcon.getLayoutParams().width = 0;

        // MATCH_PARENT layout plus an unbounded max width let the field span the whole toolbar.
        searchView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus and holds a valid query, that query is saved to
                // history and recorded as a search screen view; query is whatever the last text
                // change stored.
                if(!hasFocus && SearchController.isValidQuery(query)) {
                    mAdapter.add(getApplicationContext(), query);
                    RbtAnalytics.sendScreenWithSuffix(SearchActivity.this, RbtAnalytics.PagesNames.SEARCH_MAIN,
                            query);
                }
            }
        });

        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Any non-null query is saved and recorded, even one isValidQuery rejects; only
                // valid ones are sent for searching.
                if(query != null){
                    mAdapter.add(getApplicationContext(), query);
                    RbtAnalytics.sendScreenWithSuffix(SearchActivity.this, RbtAnalytics.PagesNames.SEARCH_MAIN,
                            query);
                    setQuery(query);
                }

                if(SearchController.isValidQuery(query))
                sendQueryBroadcast(query);

                // The keyboard and the suggestion panel are closed after every submit, valid or
                // not.
                Util.closeKeyBoard(SearchActivity.this);
                hideSuggestions();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(newText != null) {

                    // Empty text with stored history hides the results and, if the
                    // show_suggestion_button_on_search resource is set, opens the suggestion
                    // panel; the no-search message is left as it was.
                    if(newText.length() == 0 && mAdapter.getSuggestionsCount() > 0) {
                        if(getResources().getBoolean(R.bool.show_suggestion_button_on_search))
                        showSuggestions();
                        fragmentContent.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // Otherwise, including empty text when there is no history, isValidQuery
                        // picks between the message and the results, and the panel closes.
                        if(!SearchController.isValidQuery(newText))
                        showTvNoSearchMessage();
                        else
                        hideTvNoSearchMessage();
                        hideSuggestions();
                    }

                    // Every change is stored and each valid one is queued, so searching runs as
                    // the user types, not only on submit.
                    setQuery(newText);
                    if(SearchController.isValidQuery(newText))
                    sendQueryBroadcast(newText);
                }

                return true;
            }
        });

        // The field is cleared after the listeners are attached, so any change callback this
        // causes goes through the handler above.
        searchView.setQuery("", false);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves suggestion select and click to the SearchView's default
                // handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return false;
            }
        });

        return true;
    }

    /**
     * Results are made INVISIBLE, not GONE, so the container keeps its layout space while the
     * message shows.
     */
    private void showTvNoSearchMessage() {
        tvNoSearchMessage.setVisibility(View.VISIBLE);
        fragmentContent.setVisibility(View.INVISIBLE);
    }

    private void hideTvNoSearchMessage() {
        tvNoSearchMessage.setVisibility(View.GONE);
        fragmentContent.setVisibility(View.VISIBLE);
    }

    /**
     * The null checks cover calls made before onCreateOptionsMenu has created searchView.
     */
    public void hideSearch() {
        if(searchView != null)
        searchView.setVisibility(View.GONE);
    }

    public void showSearch() {
        if(searchView != null)
        searchView.setVisibility(View.VISIBLE);
    }

    private void hideSuggestions() {
        rvSuggestions.setVisibility(View.GONE);
        mAdapter.filterToEmpty();
    }

    private void showSuggestions() {
        rvSuggestions.setVisibility(View.VISIBLE);
        mAdapter.filterToAll();
    }

    /**
     * Each call builds a new receiver; onResume calls this and onPause unregisters the current
     * instance, so only one is registered at a time while resumed.
     */
    private void registerReceiver() {

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // compareTo returning 0 means the strings are equal. This first branch shows the
                // freemium limit dialog with the broadcast's extras.
                if(intent.getAction().compareTo("br.com.imusca.rbt.BROADCAST_FREMIUM_TONES_LIMIT_REACHED") == 0) {

                    FreemiumToneLimitDialog.showDialog(getSupportFragmentManager(), true, intent.getExtras());
                }
                else if(intent.getAction().compareTo(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG) == 0) {

                    Bundle bundle = intent.getExtras();

                    // With a tone: a logged-in freemium user sees the register dialog with the
                    // upgrade flag, and only for a non-freemium tone, while a logged-in user on
                    // another plan sees nothing; a logged-out user sees the plain dialog for a
                    // non-freemium tone and the freemium variant for a freemium one.
                    if(bundle != null
                            && bundle.containsKey(MainGoToRegisterDialog.KEY_TONE_PARAM)) {
                        toneExtra = (Tone) intent.getSerializableExtra(MainGoToRegisterDialog.KEY_TONE_PARAM);
                        if(UserController.getInstance().isLoggedIn()) {
                            if(UserController.getInstance().isFreemiumSubscription()) {
                                if(!ToneController.isFreemiumTone(toneExtra)) {
                                    bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                                    MainGoToRegisterDialog.showGoToRegisterDialog(SearchActivity.this, getSupportFragmentManager(), bundle);
                                }
                            }
                        }
                        else {
                            if(!ToneController.isFreemiumTone(toneExtra)) {
                                MainGoToRegisterDialog.showGoToRegisterDialog(SearchActivity.this, getSupportFragmentManager(), bundle);
                            }
                            else {
                                MainGoToRegisterDialogFreemium.showGoToRegisterDialog(SearchActivity.this, getSupportFragmentManager(), bundle);
                            }
                        }
                    }
                    else {
                        // Without a tone the register dialog always shows; logged-in freemium
                        // users also get the upgrade flag, in a new Bundle if the broadcast had no
                        // extras.
                        if(UserController.getInstance().isLoggedIn()
                                && UserController.getInstance().isFreemiumSubscription()) {
                            if(bundle == null)
                            bundle = new Bundle();
                            bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                        }
                        MainGoToRegisterDialog.showGoToRegisterDialog(SearchActivity.this, getSupportFragmentManager(), bundle);
                    }
                }
                else if(intent.getAction().compareTo(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE) == 0) {

                    // Share broadcasts carry the tone under the EXTRA_TONE key.
                    toneExtra = (Tone) intent.getSerializableExtra("EXTRA_TONE");
                    shareTone(context, toneExtra);
                }
                else if(intent.getAction().compareTo(BaseErrorStatusView.HOME_BUTTON_PRESSED) == 0) {
                    // A home button press from an error view closes the whole search screen.
                    finish();
                }
                else if(intent.getAction().compareTo(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT) == 0) {
                    // Edit builds a new SearchEditToneFragment and reads its flags from
                    // ToneBaseListItem's extra key, not from this class's key.
                    Fragment mFragment = new SearchEditToneFragment();

                    int extraProperties;

                    Bundle lParams = intent.getExtras();

                    // The sender's bits are OR-ed onto the two fixed flags. They can add to the fixed
                    // bits but never clear them, and a missing extra adds nothing.
                    extraProperties = intent.getIntExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);

                    // Example: with the extra absent the int is 0, so the flags are exactly
                    // FRAG_TRANS_ADD_BACK_STACK | FRAG_TRANS_ADD_INSTEAD_OF_REPLACE.
                    RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), mFragment, lParams, R.id.rbt_searchActivity_content,
                            NavigationManager.FRAG_TRANS_ADD_BACK_STACK | NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE | extraProperties,
                            RbtNavigationManager.FLOW_ID_SEARCH);
                }
                else if(intent.getAction().compareTo(LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT) == 0) {
                    // The whole extras bundle, flag int included, is passed on as the new
                    // fragment's parameters.
                    Fragment mFragment = SearchFragments.SINGER_DETAIL.getInstance();

                    int extraProperties;

                    Bundle lParams = intent.getExtras();

                    extraProperties = intent.getIntExtra(LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);

                    RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), mFragment, lParams, R.id.rbt_searchActivity_content,
                            NavigationManager.FRAG_TRANS_ADD_BACK_STACK | NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE | extraProperties,
                            RbtNavigationManager.FLOW_ID_SEARCH);
                }
                else if(intent.getAction().compareTo(LOCAL_BROADCAST_GO_TO_SINGER_LIST_FRAGMENT) == 0) {
                    Fragment mFragment = SearchFragments.SINGER_LIST.getInstance();

                    int extraProperties;

                    Bundle lParams = intent.getExtras();

                    extraProperties = intent.getIntExtra(LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);

                    RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), mFragment, lParams, R.id.rbt_searchActivity_content,
                            NavigationManager.FRAG_TRANS_ADD_BACK_STACK | NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE | extraProperties,
                            RbtNavigationManager.FLOW_ID_SEARCH);
                }
                else if(intent.getAction().compareTo(LOCAL_BROADCAST_GO_TO_TONE_LIST_FRAGMENT) == 0) {
                    Fragment mFragment = SearchFragments.TONE_LIST.getInstance();

                    int extraProperties;

                    Bundle lParams = intent.getExtras();

                    extraProperties = intent.getIntExtra(LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);

                    RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), mFragment, lParams, R.id.rbt_searchActivity_content,
                            NavigationManager.FRAG_TRANS_ADD_BACK_STACK | NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE | extraProperties,
                            RbtNavigationManager.FLOW_ID_SEARCH);
                }
                else if(intent.getAction().compareTo(SelectableToneAdapter.LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED) == 0) {
                    // The application context is used only to load the message string.
                    SimpleTextOkDialog.showSimpleTextOkDialog(getSupportFragmentManager(), getApplicationContext().getResources().getString(R.string.rbt_tone_max_selection_size_reached));
                }
                else if(intent.getAction().compareTo(ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX) == 0) {

                    Bundle lParams = intent.getExtras();

                    MusicBoxDialog.showDialog(getSupportFragmentManager(), lParams);
                }
                else if(intent.getAction().compareTo(ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED) == 0) {

                    // The suggest_tone_activation_after_preview resource turns this on or off;
                    // when it is off, the broadcast is ignored.
                    if(getResources().getBoolean(R.bool.suggest_tone_activation_after_preview)) {
                        toneExtra = (Tone) intent.getSerializableExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE);

                        String tabTag = intent.getStringExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE_TAG);

                        openToneActivationSuggestionDialog(toneExtra, tabTag);
                    }
                }
            }
        };

        // Each action handled in onReceive is added here, and the filter matches on action alone,
        // so routing depends only on the action string.
        IntentFilter intentFilter = new IntentFilter(LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT);
        intentFilter.addAction(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
        intentFilter.addAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
        intentFilter.addAction(LOCAL_BROADCAST_GO_TO_SINGER_LIST_FRAGMENT);
        intentFilter.addAction(LOCAL_BROADCAST_GO_TO_TONE_LIST_FRAGMENT);
        intentFilter.addAction(BaseErrorStatusView.HOME_BUTTON_PRESSED);
        intentFilter.addAction(SelectableToneAdapter.LOCAL_BROADCAST_MAX_SELECTION_SIZE_REACHED);
        intentFilter.addAction(ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX);
        intentFilter.addAction(ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED);
        intentFilter.addAction("br.com.imusca.rbt.BROADCAST_FREMIUM_TONES_LIMIT_REACHED");
        intentFilter.addAction(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE);

        // LocalBroadcastManager delivers only broadcasts sent through it inside this app's
        // process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, home/up included, first tries popBackFragment; the activity finishes
        // only when that returns false.
        if(!popBackFragment()){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so broadcasts reach the activity only while it is
        // resumed.
        registerReceiver();

        if(searchSender == null) {
            searchSender = new SearchSender(getApplicationContext());
        }
        searchSender.start();

        // Restores the stored text without submitting, so onQueryTextSubmit is not called.
        if(query != null)
        searchView.setQuery(query, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        Util.closeKeyBoard(this);
        searchSender.quit();
    }

    private void openToneActivationSuggestionDialog(Tone tone, String tabTag) {
        // The suggestion dialog is offered only for tones that DataProvider does not report as
        // already activated.
        if (!DataProvider.getInstance().isActivated(tone)) {
            PreviewToneActivationSuggestionDialog.showDialog(getSupportFragmentManager(), tone, tabTag);
        }
    }

    @Override
    protected int getContentId() {
        // The container for every fragment in this activity: the starting result fragment and all
        // receiver navigation use it.
        return R.id.rbt_searchActivity_content;
    }
}
