/*
 * Builds the suggestion form, where the user types an email and a message. These go to the same
 * help-suggestion service the error report uses, with the fixed comment type SUGESTION. A
 * TextChangeListener on each field reruns validateInputData after every edit. The send button is
 * enabled only when the email passes Util's format check and the message is not empty.
 * sendDataToServer builds the request from both fields and the user's msisdn and shows the
 * progress bar. On HTTP 200 it hides the input area and shows the success message; any other
 * outcome leaves the form in place and shows a toast.
 */
package br.com.fenrofen.rbt.main.help;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class HelpSugestionFragment extends MainBaseFragment {
    /**
     * Sent unchanged as the comment type, with no suffix added.
     */
    private static final String SUGESTION_COMMENT_TYPE = "SUGESTION";

    private View rootView;
    private EditText userEmailEt;
    private EditText userMessageEt;
    private TextView sendMessageButton;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rbt_help_sugestion_fragment, null);

        userEmailEt = rootView.findViewById(R.id.rbt_help_users_sugestions_email_input);
        userMessageEt = rootView.findViewById(R.id.rbt_help_users_sugestions_message_input);

        userEmailEt.addTextChangedListener(new TextChangeListener());
        userMessageEt.addTextChangedListener(new TextChangeListener());

        //setup progress Bar
        progressBar = rootView.findViewById(R.id.rbt_help_sugestions_proress_bar);
        Util.tintProgressBar(getContext(), progressBar, R.color.rbt_primary_color);

        // The success message is hidden in code at the start and shown again only after a 200
        // reply.
        rootView.findViewById(R.id.rbt_help_users_sugestions_send_success_message).setVisibility(View.GONE);

        sendMessageButton = rootView.findViewById(R.id.rbt_help_users_sugestions_send_button);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataToServer();

            }
        });

        // Disabled until both fields pass validation.
        sendMessageButton.setEnabled(false);

        mActivity.enableTitle();
        mActivity.setToolbarTitle(getString(R.string.rbt_suggestions_title));
        // Same chrome as the error-report form: drawer locked, back arrow shown, logo and search
        // hidden.
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();
        return rootView;
    }


    private boolean validateInputData() {
        // The email check runs first, so with an invalid email the message is never examined.
        if (!Util.validateEmailFormat(userEmailEt.getText().toString())) {
            return false;
        }

        // Only an exactly empty message fails, so a message of whitespace alone passes.
        if ("".equals(userMessageEt.getText().toString())) {
            return false;
        }

        return true;
    }


    private void sendDataToServer() {

        // The reply can arrive after the user has left this screen, when the fragment has no
        // context any more; its toasts use the one it had at sending.
        final Context context = getContext();
        // get user email and message
        SugestionRequestModel body = new SugestionRequestModel(getContext(), UserController.getInstance().getMsisdn());
        body.setCommentType(SUGESTION_COMMENT_TYPE);
        body.setUserEmail(userEmailEt.getText().toString());
        body.setMessageStr(userMessageEt.getText().toString());

        progressBar.setVisibility(View.VISIBLE);

        // Each of the two callbacks hides the progress bar before returning.
        ServiceRequests.postHelpSugestion(getContext(), new HttpListener<BaseResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, BaseResponse baseResponse) {
                // Any status other than 200 keeps the form on screen so the user can send again.
                if (response.getResponseCode() == 200) {
                    rootView.findViewById(R.id.rbt_suggestions_input_view).setVisibility(View.GONE);
                    rootView.findViewById(R.id.rbt_help_users_sugestions_send_success_message).setVisibility(View.VISIBLE);
                } else {
                    Util.showToast(context, context.getString(R.string.rbt_error_report_service_unavailable));
                }
                progressBar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, BaseResponse baseResponse) {
                // Offline errors get this screen's own check-internet text; with a network
                // connection the shared service-unavailable text is shown.
                if (response.isConnectToNetwork()) {
                    Util.showToast(context, context.getString(R.string.rbt_error_report_service_unavailable));
                } else {
                    Util.showToast(context, context.getString(R.string.rbt_suggestions_check_internet));
                }
                progressBar.setVisibility(View.GONE);
            }
        }, body);
    }


    /**
     * One instance is attached to each field; only afterTextChanged acts.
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
