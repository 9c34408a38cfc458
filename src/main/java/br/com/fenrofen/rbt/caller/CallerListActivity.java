/*
 * Lets the user pick contacts as callers for a tone and returns the newly picked ones to the
 * calling screen. Each resume loads the tone's current callers as the starting picks, then reads
 * device contacts merged with the stored callers asynchronously. When that finishes, a fresh
 * CallerAdapter is built, and the search field, fast scroller and Add button are wired to it. The
 * Add button stays off until the adapter reports a nonzero pick count. Tapping it finishes with
 * RESULT_OK and the new picks in EXTRA_CALLERS_TO_ADD_LIST.
 */
package br.com.fenrofen.rbt.caller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.ui.BaseActivity;

import com.fenrofen.lib.ui.fastscroll.SimpleFastScroll;
import com.fenrofen.lib.ui.views.ExpandedSearchView;

import java.util.ArrayList;

public class CallerListActivity extends BaseActivity {

    public static final String EXTRA_CALLERS_TO_ADD_LIST = "EXTRA_CALLERS_TO_ADD_LIST";
    public static final String EXTRA_TONE = "EXTRA_TONE";
    private static final int RBT_CONTACT_PERMISSION_RESPONSE = 1;
    private CallerAdapter mAdapter;
    private ArrayList<Caller> mSelectedContactsList;
    private Tone tone;
    private ExpandedSearchView searchView;
    private RecyclerView mRecyclerView;
    private SimpleFastScroll fastScroll;
    private TextView tvEmptyList;
    private ProgressBar progressBar;
    private TextView tvAdd;

    /**
     * Only getNewSelectedCallers is returned, so callers that were already on the tone are not
     * sent back.
     */
    private void finishWithResult() {
        Bundle conData = new Bundle();
        conData.putSerializable(EXTRA_CALLERS_TO_ADD_LIST, mAdapter.getNewSelectedCallers());
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RBT_CONTACT_PERMISSION_RESPONSE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    readCallers();
                else
                    finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rbt_caller_list_activity);

        // getExtras() must be non-null here, so this screen has to be started with extras.
        // EXTRA_TONE itself may be absent, which gives a null tone.
        tone = (Tone) getIntent().getExtras().getSerializable(EXTRA_TONE);

        mRecyclerView = findViewById(R.id.rbt_callerListActivity_list);
        searchView = findViewById(R.id.rbt_callerListActivity_search);
        searchView.setHintTextColor(getResources().getColor(R.color.rbt_contact_hint_color));
        searchView.setHint(R.string.rbt_caller_list_filter_hint);
        // Kept hidden until contacts load, because the text watcher below calls mAdapter, which is
        // only created then. A screen made again (turned, or after the process ended) gets its
        // saved text back before then, with no adapter to filter yet.
        searchView.setVisibility(View.INVISIBLE);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvEmptyList = findViewById(R.id.rbt_callerListActivity_empty);
        progressBar = findViewById(R.id.rbt_callerListActivity_progressBar);
        tvAdd = findViewById(R.id.rbt_contactListFragment_btAdd);
        // Stays disabled until the adapter's listener sees a nonzero pick count.
        tvAdd.setEnabled(false);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);

        fastScroll = findViewById(R.id.rbt_callerListActivity_fastScroll);
        Toolbar toolbar = findViewById(R.id.rbt_callerListActivity_toolbar);
        setSupportActionBar(toolbar);
        enableBackButton();
        hideLogo();
        enableTitle();
        setToolbarTitle(R.string.rbt_screen_title_callers);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no tone, every contact starts unpicked. A tone with no stored callers also gets an
        // empty list, because the adapter copies this list and needs it non-null.
        if (tone == null)
            mSelectedContactsList = new ArrayList<>();
        else {
            mSelectedContactsList = DataProvider.getInstance().findCallersFromTone(tone);
            if (mSelectedContactsList == null)
                mSelectedContactsList = new ArrayList<>();
        }

        progressBar.setVisibility(View.VISIBLE);
        // Runs on every resume, so contacts are read again and a new adapter replaces the old one,
        // with picks and the added count starting over.
        readCallers();
    }

    private void readCallers() {
        CallerLoader.readContactsAndMergeAsync(getApplicationContext(), DataProvider.getInstance().getCallers(), new CallerLoader.ReadContactsListener() {
            @Override
            public void onFinish(ArrayList<Caller> callers) {
                progressBar.setVisibility(View.INVISIBLE);

                // The adapter shares mSelectedContactsList, so picks made in the list also change
                // this list.
                mAdapter = new CallerAdapter(CallerListActivity.this, callers, mSelectedContactsList, new CallerAdapter.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(ArrayList<Caller> selectedCallers) {
                        if (mAdapter.getNAdded() != 0)
                            tvAdd.setEnabled(true);
                        else
                            tvAdd.setEnabled(false);
                    }
                });

                // An empty contact list shows the empty text instead of the list, and the adapter
                // is never attached to the RecyclerView.
                if (callers.size() == 0) {
                    showEmptyView();
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setAdapter(mAdapter);
                }

                fastScroll.setFastScrollListener(new SimpleFastScroll.FastScrollListener() {
                    @Override
                    public void onTouch(float inPercent) {
                        if (mAdapter.getItemCount() == 0)
                            return;

                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        // Maps the touch fraction to a row. With 200 rows, 0.5 gives row 100, and
                        // 1.0 gives 200, which is clamped to the last row, 199.
                        int position = (int) ((mAdapter.getItemCount() * inPercent));
                        if (position < 0)
                            position = 0;

                        if (position > mAdapter.getItemCount() - 1)
                            position = mAdapter.getItemCount() - 1;

                        layoutManager.scrollToPositionWithOffset(position, 0);

                        // The bubble shows the first letter of the row scrolled to.
                        fastScroll.setLetterText(mAdapter.getNameFirstLetter(position));
                    }
                });

                searchView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(final Exception e) {
                //not implemented
            }
        });
    }

    private void showEmptyView() {
        tvEmptyList.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Any menu item, the back arrow included, calls finish() without setResult, so the calling
     * screen gets RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
