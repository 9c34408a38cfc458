/*
 * Shows a form where the user picks a suggestion type with a radio group, types a term and sends
 * it to the server through ToneController. Input unlocks in steps: the text field enables once a
 * type is chosen, and the confirm button enables once the field has text. While a request is
 * running, the form is locked and a progress bar is shown. The callbacks then restore the form and
 * show either a success dialog or an error toast.
 */
package br.com.fenrofen.rbt.tone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.model.Suggestion;
import br.com.fenrofen.rbt.requests.models.BaseResponse;
import br.com.fenrofen.rbt.ui.BaseFragment;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

public class FragmentToneSuggestion extends BaseFragment {

    private EditText etSuggestion;
    private RadioGroup radioGroup;
    private TextView btConfirm;
    private TextView btCancel;
    private ProgressBar progressBar;

    @Override
    public void onResume() {
        super.onResume();

        // Reported on each resume, not only when the view is first created.
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_ABOUT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_dialog_tone_suggestion, container, false);

        etSuggestion = v.findViewById(R.id.rbt_dialogToneSuggestion_suggestion);
        btConfirm = v.findViewById(R.id.rbt_dialogToneSuggestion_btConfirm);
        btCancel = v.findViewById(R.id.rbt_dialogToneSuggestion_btCancel);
        radioGroup = v.findViewById(R.id.rbt_dialogToneSuggestion_radioGroup);
        progressBar = v.findViewById(R.id.rbt_dialogToneSuggestion_progressBar);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so showing it later does
        // not shift the form.
        progressBar.setVisibility(View.INVISIBLE);

        // Both start disabled: the field waits for a type choice and the button waits for text.
        btConfirm.setEnabled(false);
        etSuggestion.setEnabled(false);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked option unlocks the field, and nothing here locks it again when the
                // choice changes.
                etSuggestion.setEnabled(true);
            }
        });

        etSuggestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Tracks emptiness only: typing the first character enables confirm, and deleting
                // the last one disables it again.
                if (etSuggestion.getText().toString().length() > 0) {
                    btConfirm.setEnabled(true);
                } else {
                    btConfirm.setEnabled(false);
                }

            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.doBack();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String suggestionTerm = etSuggestion.getText().toString();

                // An empty term shows the invalid-suggestion toast instead of sending anything.
                if (suggestionTerm != null && suggestionTerm.compareTo("") != 0) {
                    Suggestion suggestion = new Suggestion();
                    suggestion.setTerm(suggestionTerm);

                    // Only the first option maps to TONE; any other checked id, or none, sends
                    // NOMBRETONE.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rbt_dialogToneSuggestion_opt1) {
                        suggestion.setType(Suggestion.ToneType.TONE);
                    } else {
                        suggestion.setType(Suggestion.ToneType.NOMBRETONE);
                    }

                    // The form is locked while the request runs so the same suggestion cannot be
                    // sent twice.
                    progressBar.setVisibility(View.VISIBLE);
                    btConfirm.setEnabled(false);
                    radioGroup.setEnabled(false);
                    etSuggestion.setEnabled(false);

                    ToneController.sendSuggestion(getContext(), suggestion, new HttpListener<BaseResponse>() {
                        @Override
                        public boolean onSuccess(HttpResponse response, BaseResponse res) {
                            if (!isAdded()) return true; // the user left the form meanwhile
                            progressBar.setVisibility(View.INVISIBLE);
                            // Confirm stays disabled after success and only re-enables when the
                            // text is edited, because only the text watcher turns it back on.
                            btConfirm.setEnabled(false);
                            radioGroup.setEnabled(true);
                            etSuggestion.setEnabled(true);

                            DialogSuggestionSuccess.showDialog(getActivity().getSupportFragmentManager());
                            return true;
                        }

                        @Override
                        public void onGenericError(HttpResponse response, BaseResponse res) {
                            if (!isAdded()) return;
                            // A missing response, or one that reports a network connection, gets
                            // the generic error; otherwise the no-network message is shown.
                            if (response == null || response.isConnectToNetwork()) {
                                Util.showToastOnUIThread(getContext(), R.string.rbt_toast_error_generic);
                            } else {
                                Util.showToastOnUIThread(getContext(), R.string.rbt_toast_error_no_network_connection);
                            }

                            progressBar.setVisibility(View.INVISIBLE);
                            // Unlike the success path, failure re-enables confirm so the same term
                            // can be resent directly.
                            btConfirm.setEnabled(true);
                            radioGroup.setEnabled(true);
                            etSuggestion.setEnabled(true);
                        }
                    });

                } else {
                    Util.showToastOnUIThread(getContext(), R.string.rbt_toast_invalid_suggestion);
                }
            }
        });

        // The toolbar is set up as a titled sub-screen with a back button, the same way back as
        // the cancel button's doBack.
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_dialog_tone_suggestion_title);
        mActivity.hideLogo();
        mActivity.enableBackButton();

        return v;
    }
}
