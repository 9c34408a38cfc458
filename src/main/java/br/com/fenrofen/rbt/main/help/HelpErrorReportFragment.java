/*
 * Builds the error-report form, where the user picks an error kind from a radio group, types an
 * email and a message, and sends them to the help service. The radio listener and one
 * TextChangeListener per text field all rerun validateInputData after each change, and they enable
 * the send button only while every check passes. A click reads the checked button's label.
 * sendDataToServer posts that label with the email, the message and the user's msisdn. On HTTP 200
 * it swaps the form for a success message, and otherwise it shows a toast.
 */
package br.com.fenrofen.rbt.main.help;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.main.help.model.SugestionRequestModel;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

public class HelpErrorReportFragment extends MainBaseFragment {

    /**
     * Prefix of the comment type sent to the server; the chosen error's label is appended to it.
     */
    private static final String ERROR_COMMENT_TYPE = "ERROR";
    private View rootView;
    private EditText userEmailEt;
    private EditText userMessageEt;
    private RadioGroup radioGroup;
    private TextView sendMessageButton;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rbt_help_error_report_fragment, null);
        userEmailEt = rootView.findViewById(R.id.rbt_error_report_email_input);
        userMessageEt = rootView.findViewById(R.id.rbt_error_report_message_input);
        radioGroup = rootView.findViewById(R.id.rbt_error_report_radio_group);

        userEmailEt.addTextChangedListener(new TextChangeListener());
        userMessageEt.addTextChangedListener(new TextChangeListener());

        // Changing the chosen error kind reruns the same checks as typing, so picking an option
        // after filling both fields enables the button.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (validateInputData()) {
                    sendMessageButton.setEnabled(true);
                } else {
                    sendMessageButton.setEnabled(false);
                }
            }
        });

        //setup progress Bar
        progressBar = rootView.findViewById(R.id.rbt_help_report_error_proress_bar);
        Util.tintProgressBar(getContext(), progressBar, R.color.rbt_primary_color);


        sendMessageButton = rootView.findViewById(R.id.rbt_report_error_bt_next);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is looked up by the checked id, and its label text, not the id, is
                // what reaches the server.
                RadioButton radioButton = rootView.findViewById(radioGroup.getCheckedRadioButtonId());
                String errorTypeStr = radioButton.getText().toString();
                sendDataToServer(errorTypeStr);

            }
        });

        // Starts disabled because the form starts empty; the listeners above are what turn it on.
        sendMessageButton.setEnabled(false);

        // Sets the host activity's chrome for a sub-screen: title and back arrow shown, drawer
        // locked with its indicator off, logo and search hidden.
        mActivity.enableTitle();
        mActivity.setToolbarTitle(getString(R.string.rbt_error_report_title));
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();
        return rootView;
    }


    private boolean validateInputData() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, so any id at or below zero
        // means no error kind was chosen.
        if (radioGroup.getCheckedRadioButtonId() <= 0) {
            return false;
        }

        if (!Util.validateEmailFormat(userEmailEt.getText().toString())) {
            return false;
        }

        // Only an exactly empty message fails; a message made of spaces alone passes.
        if ("".equals(userMessageEt.getText().toString())) {
            return false;
        }

        return true;
    }


    private void sendDataToServer(String type) {

        // The reply can arrive after the user has left this screen, when the fragment has no
        // context any more; its toasts use the one it had at sending.
        final Context context = getContext();
        // get user email and message
        SugestionRequestModel body = new SugestionRequestModel(getContext(), UserController.getInstance().getMsisdn());
        // For a radio label "Crash" the type sent is "ERROR - Crash".
        body.setCommentType(ERROR_COMMENT_TYPE + " - " + type);
        body.setUserEmail(userEmailEt.getText().toString());
        body.setMessageStr(userMessageEt.getText().toString());

        // Stays visible until one of the two callbacks below hides it again.
        progressBar.setVisibility(View.VISIBLE);

        ServiceRequests.postHelpSugestion(getContext(), new HttpListener<BaseResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, BaseResponse baseResponse) {
                // A success callback with any status other than 200 keeps the form visible, so the
                // user can send again.
                if (response.getResponseCode() == 200) {
                    rootView.findViewById(R.id.rbt_error_report_input_view).setVisibility(View.GONE);
                    rootView.findViewById(R.id.rbt_error_report_send_success_message).setVisibility(View.VISIBLE);
                } else {
                    Util.showToast(context, context.getString(R.string.rbt_error_report_service_unavailable));
                }
                progressBar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, BaseResponse baseResponse) {
                // With a network connection the failure is reported as the service being
                // unavailable; without one the user is asked to check the internet.
                if (response.isConnectToNetwork()) {
                    Util.showToast(context, context.getString(R.string.rbt_error_report_service_unavailable));
                } else {
                    Util.showToast(context, context.getString(R.string.rbt_error_report_check_internet));
                }
                progressBar.setVisibility(View.GONE);
            }
        }, body);
    }


    /**
     * Shared by both text fields; only afterTextChanged acts, rechecking the whole form after each
     * edit.
     */
    private class TextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (validateInputData()) {
                sendMessageButton.setEnabled(true);
            } else {
                sendMessageButton.setEnabled(false);
            }
        }
    }

}
