/*
 * Screen for one tone that lets the user play it for everyone, add callers picked in
 * CallerListActivity, remove single callers, or remove everything. Each change goes through
 * ToneController. The default "everyone" requests also disable the controls until their listener
 * replies. Per-caller and tone state changes come back as local broadcasts, which the receiver
 * applies to the adapter before calling updateScreen. updateScreen works out every block's
 * visibility from DataProvider.isAllCallers and the adapter's caller count. The tone must arrive
 * through safeSetArguments before onCreateView, since the view setup reads it at once.
 */
package br.com.fenrofen.rbt.tone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.CallerListActivity;
import br.com.fenrofen.rbt.caller.CallerLoader;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.ui.BaseFragment;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.WrappingLinearLayoutManager;
import com.fenrofen.lib.utils.MLog;

import java.util.ArrayList;
import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

/**
 * Screen for editing the callers of a tone.
 */
public class EditToneFragment extends BaseFragment {
    /**
     * Key for the serialized tone in the fragment arguments, in the intent to CallerListActivity,
     * in the info dialog bundle and in the share broadcast.
     */
    public static final String EXTRA_TONE = "EXTRA_TONE";
    /**
     * Request code matched in onRequestPermissionsResult for the contacts permission.
     */
    private static final int RBT_CONTACT_PERMISSION_RESPONSE = 0x0B;


    private Tone tone;
    private ArrayList<Caller> callers;
    private TextView tvTone;
    private TextView tvArtist;
    private EditToneCallerAdapter adapter;
    private android.widget.ImageView btToneInfo;
    private LinkButton btShareTone;
    private ProgressBar progressBar;
    private ProgressBar progressBarGeneral;
    private RecyclerView recyclerView;
    private BroadcastReceiver broadcastReceiver;
    private View rlMain;
    private View btDeactivate;
    private View btDeactivate2;
    private View btDeactivateAllCallers;
    private TextView btChooseCallersCallersList;
    private RelativeLayout rlAllCallers;
    private TextView btSetAllCallers;
    private LinearLayout tvAdd;
    private LinearLayout tvAddBlock;
    private View divisorAllCallers;
    private TextView tvMessageAllCallers;
    private TextView icActivated;
    /**
     * Only results carrying this code are handled in onActivityResult.
     */
    private int REQUEST_CODE_CALLER_LIST = 0x01;
    /**
     * Set when the contacts permission is refused. The back navigation is then done in onResume,
     * which clears the flag, rather than inside the permission callback.
     */
    private boolean finish = false;

    @Override
    public void onResume() {
        super.onResume();

        MLog.temp("EditTone 4");
        if (finish) {
            MLog.temp("EditTone 5");
            finish = false;
            RbtNavigationManager.getInstance().doBack(mActivity.getApplicationContext(),
                    mActivity.getSupportFragmentManager(), mActivity.getFlowId());
        }

        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_EDIT_TONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onCreateView, so each view lifetime has exactly one
        // registered receiver.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void safeSetArguments(Bundle args) {
        super.safeSetArguments(args);
        // The tone must be present here: onCreateView calls tone.getName() without a null check.
        this.tone = (Tone)args.getSerializable(EXTRA_TONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.rbt_tone_edit_fragment, null);

        rlMain = root.findViewById(R.id.rbt_toneEditFragment_rlMain);

        tvTone = root.findViewById(R.id.rbt_toneEditFragment_tvTone);
        tvTone.setText(tone.getName());

        tvArtist = root.findViewById(R.id.rbt_toneEditFragment_tvArtist);
        tvArtist.setText(tone.getArtistName());

        icActivated = root.findViewById(R.id.rbt_toneEditFragment_icActivated);

        progressBar = root.findViewById(R.id.rbt_toneEditFragment_progressBar);

        progressBarGeneral = root.findViewById(R.id.rbt_toneEditFragment_progressBarGeneral);

        tvMessageAllCallers = root.findViewById(R.id.rbt_toneEditFragment_tvMessageAllCallers);

        recyclerView = root.findViewById(R.id.rbt_toneEditFragment_rv);

        rlAllCallers = root.findViewById(R.id.rbt_toneEditFragment_rlAllCallersContent);
        btSetAllCallers = root.findViewById(R.id.rbt_toneEditFragment_btSetAllCallers);
        btSetAllCallers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(),
                        RbtAnalytics.PagesNames.HOME_EDIT_TONE, "everyone");
                sendAllCallers();
            }
        });

        tvAdd = root.findViewById(R.id.rbt_toneEditFragment_llAddNew);
        tvAddBlock = root.findViewById(R.id.rbt_toneEditFragment_llAddNewBlock);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCallerListFragment();
            }
        });

        divisorAllCallers = root.findViewById(R.id.rbt_toneEditFragment_divisorAllCallers);

        btDeactivate = root.findViewById(R.id.rbt_toneEditFragment_btDeactivateAll);
        btDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(),
                        RbtAnalytics.PagesNames.HOME_EDIT_TONE, "delete");
                // removeAll runs only if checkLastTone calls back remove(); both deactivate
                // buttons share this path.
                ToneController.checkLastTone(mActivity, new ToneController.LastToneCallback() {
                    @Override
                    public void remove() {
                        removeAll();
                    }
                }, true);
            }
        });

        btDeactivate2 = root.findViewById(R.id.rbt_toneEditFragment_btDeactivateAll2);
        btDeactivate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(),
                        RbtAnalytics.PagesNames.HOME_EDIT_TONE, "delete");
                ToneController.checkLastTone(mActivity, new ToneController.LastToneCallback() {
                    @Override
                    public void remove() {
                        removeAll();
                    }
                }, true);
            }
        });


        btChooseCallersCallersList = root.findViewById(R.id.rbt_toneEditFragment_btChooseCallersCallersList);
        btChooseCallersCallersList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCallerListFragment();
                RbtAnalytics.sendScreenWithSuffix(getActivity(),
                        RbtAnalytics.PagesNames.HOME_EDIT_TONE, "contacts");
            }
        });

        btDeactivateAllCallers = root.findViewById(R.id.rbt_toneEditFragment_btDeactivateAllCallers);
        btDeactivateAllCallers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(),
                        RbtAnalytics.PagesNames.HOME_EDIT_TONE, "delete");
                ArrayList<ToneBox> toneBoxes = DataProvider.getInstance().findToneBoxesByTone(tone);
                // If the tone's only tone box is the default one, removing it would leave the tone
                // unused, so checkLastTone confirms first. For example, [default] asks first,
                // while [default, other] or a list without the default box removes at once.
                if (toneBoxes != null && toneBoxes.size() == 1 && toneBoxes.get(0).isDefault()) {
                    ToneController.checkLastTone(mActivity, new ToneController.LastToneCallback() {
                        @Override
                        public void remove() {
                            removeToneDefault();
                        }
                    }, false);
                } else {
                    removeToneDefault();
                }
            }
        });

        btToneInfo = root.findViewById(R.id.rbt_toneEditFragment_tone_info);
        btToneInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_TONE, tone);
                ToneInfoDialog.showDialog(getActivity().getSupportFragmentManager(), bundle);
            }
        });

        btShareTone = root.findViewById(R.id.rbt_toneEditFragmen_bt_share_tone);

        // Sharing is switched on or off by a boolean resource; when it is off, the button is
        // hidden and gets no listener.
        if (getResources().getBoolean(R.bool.enable_tone_sharing)) {
            btShareTone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTone();
                }
            });
        } else {
            btShareTone.setVisibility(View.GONE);
        }

        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_screen_title_edit_tone);
        mActivity.hideLogo();
        mActivity.enableBackButton();
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).hideSearch();
        }

        // initScreen runs before registerReceiver so the adapter that the receiver updates already
        // exists.
        initScreen();

        registerReceiver();


        return root;
    }

    /**
     * Returns false when no one is logged in. When logged in, it returns true if the tone is
     * already activated or the subscription is not freemium. A freemium user may add only freemium
     * tones, and only while DataProvider holds fewer than 5 tones. For example, a freemium user
     * with 5 tones adding a new freemium tone gets the limit-reached broadcast and false, while a
     * non-freemium tone gets false with no broadcast.
     */
    private boolean canActivate() {
        if (UserController.getInstance().isLoggedIn()) {
            if (!DataProvider.getInstance().isActivated(tone)) {
                if (UserController.getInstance().isFreemiumSubscription()) {
                    if (ToneController.isFreemiumTone(tone)) {
                        if (DataProvider.getInstance().getTones().size() >= 5) {
                            ToneController.sendBroadcastFremiumToneLimitReached(getContext(), tone);
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Controls stay disabled until the default tone box request answers, whether it succeeds or
     * fails.
     */
    private void removeToneDefault() {
        disableAll();
        ToneController.removeToneDefault(getContext(), tone, new HttpListener<ToneBox>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, ToneBox o) {
                enableAll();
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, ToneBox o) {
                enableAll();
            }
        });
    }

    private void initScreen() {

        // Starts with an empty list so the adapter and updateScreen have something to read before
        // the contacts finish loading.
        callers = new ArrayList<>();


        recyclerView.setLayoutManager(new WrappingLinearLayoutManager(getContext()));
        adapter = new EditToneCallerAdapter(callers, tone, getActivity());
        recyclerView.setAdapter(adapter);

        // Callers already stored for the tone are merged with the device contacts in the
        // background. Only then do they replace the list and refresh the screen.
        final ArrayList<Caller> calleres = DataProvider.getInstance().findCallersFromTone(tone);
        if (calleres != null && calleres.size() > 0) {
            progressBarGeneral.setVisibility(View.VISIBLE);
            CallerLoader.readContactsAndOverWriteWithSelection(getContext(), calleres, new CallerLoader.ReadContactsListener() {
                @Override
                public void onFinish(@NonNull ArrayList<Caller> callerss) {

                    // Replaces the field with the loaded list; setContent hands the same list to
                    // the adapter.
                    callers = callerss;

                    setContent();

                    progressBarGeneral.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBarGeneral.setVisibility(View.GONE);
                }
            });
        }

        // Runs at once with the empty adapter so the screen is laid out while loading; onFinish
        // calls it again through setContent.
        updateScreen();

        // A tone without any caller is set for everyone, when allowed
        if (!DataProvider.getInstance().isAllCallers(tone) && (calleres == null || calleres.size() == 0)) {
            // A tone that has no callers and is not set for everyone has nothing to show. It
            // either goes back, when it cannot be activated, or is sent as the everyone tone.
            if (!canActivate()) {
                RbtNavigationManager.getInstance().doBack(mActivity.getApplicationContext(),
                        mActivity.getSupportFragmentManager(), mActivity.getFlowId());
            } else {
                sendAllCallers();
            }
        }


    }

    private void setContent() {
        adapter.setCallers(callers);
        updateScreen();
    }


    /**
     * Marks every listed caller REMOVING and sends one removal request for each. The local list
     * shadows the callers field and is read from the adapter instead.
     */
    private void removeCallers() {
        ArrayList<Caller> callers = adapter.getCallers();
        if (callers == null) {
            return;
        }

        for (Caller caller : callers) {
            adapter.updateCaller(caller, ToneController.CALLER_STATE_REMOVING);
            ToneController.removeCaller(
                    getContext(),
                    tone, caller);
        }
    }

    /**
     * If the tone is set for everyone, removes the default box too, with the controls disabled
     * while that request runs. Otherwise only the single callers are removed.
     */
    private void removeAll() {
        if (DataProvider.getInstance().isAllCallers(tone)) {
            disableAll();
            removeCallers();
            ToneController.removeToneDefault(getContext(), tone, new HttpListener<ToneBox>() {
                @Override
                public boolean onSuccess(HttpResponse httpResponse, ToneBox toneBox) {
                    enableAll();
                    return true;
                }

                @Override
                public void onGenericError(HttpResponse httpResponse, ToneBox toneBox) {
                    enableAll();
                }
            });
        } else {
            removeCallers();
        }
    }

    /**
     * Sets the tone for all callers. updateScreen runs only on success, so a failure leaves the
     * blocks as they were.
     */
    private void sendAllCallers() {
        disableAll();
        ToneController.addToneDefault(getContext(), tone, new HttpListener<ToneBox>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, ToneBox o) {
                enableAll();

                updateScreen();
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, ToneBox o) {
                enableAll();
            }
        });
    }


    /**
     * Opens the caller picker with the tone; the chosen callers come back in onActivityResult.
     */
    private void goToCallerListFragment() {
        Intent intent = new Intent(getContext(), CallerListActivity.class);
        intent.putExtra(EXTRA_TONE, tone);
        startActivityForResult(intent, REQUEST_CODE_CALLER_LIST);
    }

    private void doCallers(ArrayList<Caller> calleres) {

        // Passes on the returned list only when it holds at least one caller.
        if ((calleres != null && calleres.size() != 0) ||
                (callers == null && callers.size() != 0)) {
            addCallers(calleres);
        }
    }

    /**
     * Skips callers already in the tone, so picking a caller twice sends no second request. Each
     * new caller is marked ADDING, which disables its delete button until a broadcast changes its
     * state.
     */
    private void addCallers(ArrayList<Caller> calleres) {
        if (calleres != null) {
            for (Caller caller : calleres) {
                if (!DataProvider.getInstance().isCallerInTone(getContext(), tone, caller)) {
                    ToneController.addCaller(getContext(), tone, caller);
                    adapter.updateCaller(caller, ToneController.CALLER_STATE_ADDING);
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RBT_CONTACT_PERMISSION_RESPONSE:
                // An empty grantResults array counts as a refusal and leads back through the
                // finish flag.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rlMain.setVisibility(View.VISIBLE);
                    // Builds the list again now that the contacts can be read.
                    initScreen();
                } else {
                    finish = true;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or any other request code is ignored; the extra is cast to a caller
        // list unchecked.
        if (requestCode == REQUEST_CODE_CALLER_LIST && resultCode == Activity.RESULT_OK) {
            doCallers((ArrayList<Caller>) data.getSerializableExtra(CallerListActivity.EXTRA_CALLERS_TO_ADD_LIST));
        }

    }

    /**
     * Blocks every action that could start another request while a default tone request is
     * pending; the alpha dims the remove-everyone button.
     */
    private void disableAll() {
        recyclerView.setEnabled(false);
        btDeactivateAllCallers.setEnabled(false);
        btDeactivateAllCallers.setAlpha(0.3f);
        btDeactivate.setEnabled(false);
        btDeactivate2.setEnabled(false);
        btSetAllCallers.setEnabled(false);
        btChooseCallersCallersList.setEnabled(false);
        tvAdd.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Undoes every change made by disableAll, including the alpha and the progress bar.
     */
    private void enableAll() {
        recyclerView.setEnabled(true);
        btDeactivateAllCallers.setEnabled(true);
        btDeactivateAllCallers.setAlpha(1f);
        btDeactivate.setEnabled(true);
        btDeactivate2.setEnabled(true);
        btSetAllCallers.setEnabled(true);
        btChooseCallersCallersList.setEnabled(true);
        tvAdd.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }


    private void setActivated(boolean activated) {
        if (activated) {
            icActivated.setVisibility(View.VISIBLE);
            divisorAllCallers.setVisibility(View.VISIBLE);
        } else {
            icActivated.setVisibility(View.GONE);
            divisorAllCallers.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the everyone block. If the tone is set for everyone and has no callers, only
     * btDeactivate2 is shown, hiding btDeactivate that updateScreen just made visible. If it also
     * has callers, btDeactivateAllCallers is shown and btDeactivate keeps its state. If the tone
     * is not for everyone, the set-everyone button appears instead.
     */
    private void setAllCallersBlock() {
        if (DataProvider.getInstance().isAllCallers(tone)) {
            if (adapter.getCallers().size() == 0) {
                btDeactivate.setVisibility(View.GONE);
                btDeactivate2.setVisibility(View.VISIBLE);
                btDeactivateAllCallers.setVisibility(View.GONE);
            } else {
                btDeactivate2.setVisibility(View.GONE);
                btDeactivateAllCallers.setVisibility(View.VISIBLE);
            }

            tvMessageAllCallers.setVisibility(View.VISIBLE);
            rlAllCallers.setVisibility(View.VISIBLE);
            btSetAllCallers.setVisibility(View.GONE);
        } else {
            btDeactivate2.setVisibility(View.GONE);

            btSetAllCallers.setVisibility(View.VISIBLE);

            tvMessageAllCallers.setVisibility(View.GONE);
            rlAllCallers.setVisibility(View.VISIBLE);
            btDeactivateAllCallers.setVisibility(View.GONE);
        }
    }

    /**
     * With no callers, the choose-callers button takes the place of the list and the add-more row.
     */
    private void setCallerListBlock() {
        if (adapter.getCallers().size() == 0) {
            btChooseCallersCallersList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            tvAddBlock.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            btChooseCallersCallersList.setVisibility(View.GONE);
            tvAddBlock.setVisibility(View.VISIBLE);
        }
    }

    private void updateScreen() {
        // The tone counts as active if it plays for everyone or has at least one caller; for
        // example, 0 callers and not for everyone gives inactive.
        setActivated(DataProvider.getInstance().isAllCallers(tone) || adapter.getCallers().size() != 0);

        if (adapter.getCallers().size() == 0 && !DataProvider.getInstance().isAllCallers(tone)) {
            btDeactivate.setVisibility(View.GONE);
        } else {
            btDeactivate.setVisibility(View.VISIBLE);
        }

        setCallerListBlock();

        // Must run last: for a tone set for everyone with no callers, it overrides the
        // btDeactivate visibility set above.
        setAllCallersBlock();
    }

    private void registerReceiver() {

        // Ignores updates for other tones. Tone-level ADDED and REMOVED states only refresh the
        // screen. Any other state is a caller state, applied to the matching row before the
        // refresh.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();

                String toneId = bundle.getString(ToneController.BROADCAST_EXTRA_TONE_ID);
                int state = bundle.getInt(ToneController.BROADCAST_EXTRA_STATE);

                // Only an exact id match (comparison 0) concerns this screen.
                int comparision = tone.getId().compareTo(toneId);

                if (comparision != 0) {
                    return;
                }

                if (state == ToneController.TONE_STATE_ADDED) {
                    updateScreen();
                    return;
                } else if (state == ToneController.TONE_STATE_REMOVED) {
                    updateScreen();
                    return;
                }

                Caller caller = (Caller) bundle.getSerializable(ToneController.BROADCAST_EXTRA_CALLER);
                adapter.updateCaller(caller, state);
                updateScreen();


            }
        };

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(broadcastReceiver,
                        new IntentFilter(ToneController.TONE_BROADCAST_TONE_UPDATED));
    }

    /**
     * Does not share anything itself; it sends a local broadcast carrying the tone to whatever
     * receiver listens for the share action.
     */
    private void shareTone() {
        Intent intent = new Intent();
        intent.setAction(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE);
        intent.putExtra(EXTRA_TONE, tone);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
