/*
 * Shows one caller's name and picture and the tones assigned to that caller, each of which can be
 * removed. The caller comes from the intent's data URI when there is one, and otherwise from the
 * serialized EXTRA_CALLER extra. While the screen is in the foreground, a local broadcast receiver
 * follows tone updates. It moves the adapter's rows between added, removing and removed, and
 * closes the screen once no tones are left.
 */
package br.com.fenrofen.rbt.caller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.tone.RemovableToneAdapter;
import br.com.fenrofen.rbt.ui.BaseActivity;

import java.util.ArrayList;

public class CallerDetailActivity extends BaseActivity {

    public static final String EXTRA_CALLER = "EXTRA_CALLER";
    private Caller caller;
    private RemovableToneAdapter mAdapter;
    private RecyclerView recyclerView;
    private ImageView ivImage;
    private Toolbar toolbar;
    private BroadcastReceiver broadcastReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rbt_caller_detail_activity);

        ivImage = findViewById(R.id.rbt_callerDetailActivity_ivImage);
        toolbar = findViewById(R.id.rbt_callerDetailActivity_toolbar);
        recyclerView = findViewById(R.id.rbt_callerDetailActivity_list);

        // Both getIntent() and, in the else branch, getExtras() must give non-null values, or the
        // screen fails before showing anything.
        if (getIntent() != null && getIntent().getData() != null)
            caller = CallerLoader.getCallerByUri(getApplicationContext(), getIntent().getData());
        else
            caller = (Caller) getIntent().getExtras().getSerializable(EXTRA_CALLER);

        // A caller without a name is titled by its msisdn.
        if (caller.getName() == null)
            ((TextView) findViewById(R.id.rbt_callerListActivity_title)).setText(caller.getMsisdn());
        else
            ((TextView) findViewById(R.id.rbt_callerListActivity_title)).setText(caller.getName());

        CallerLoader.setContactImage(ivImage, caller, R.drawable.rbt_caller_place_holder, false, false);

        // The tone list is read once here; later changes reach it only through the broadcasts
        // handled below.
        ArrayList<Tone> mListSong = DataProvider.getInstance().getTonesFromCaller(caller);
        mAdapter = new RemovableToneAdapter(mListSong, caller);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        setSupportActionBar(toolbar);
        enableBackButton();
        hideLogo();
        disableTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so updates apply only while the screen is
        // visible; each resume makes a new receiver object.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    private void registerReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                int state = extras.getInt(ToneController.BROADCAST_EXTRA_STATE);
                Tone tone = (Tone) extras.getSerializable(ToneController.BROADCAST_EXTRA_TONE);

                // On removal, the tone is dropped only when the broadcast's caller has the same
                // msisdn as this one. The empty check runs for any removal, so a list already
                // emptied also closes the screen.
                if (state == ToneController.CALLER_STATE_REMOVED) {
                    Caller c = (Caller) extras.getSerializable(ToneController.BROADCAST_EXTRA_CALLER);
                    if (caller.getMsisdn().compareTo(c.getMsisdn()) == 0)
                        mAdapter.removeToneById(tone.getId());
                    if (mAdapter.getItemCount() == 0)
                        finish();
                } else if (state == ToneController.CALLER_STATE_REMOVED_ERROR) {
                    // A failed removal puts the tone back to added; a removal in progress marks
                    // the row as removing.
                    mAdapter.setToneState(tone.getId(), RemovableToneAdapter.STATE_ADDED);
                } else if (state == ToneController.CALLER_STATE_REMOVING) {
                    mAdapter.setToneState(tone.getId(), RemovableToneAdapter.STATE_REMOVING);
                }
            }
        };

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter(ToneController.TONE_BROADCAST_TONE_UPDATED));
    }

    /**
     * Any menu item, the toolbar back arrow included, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
