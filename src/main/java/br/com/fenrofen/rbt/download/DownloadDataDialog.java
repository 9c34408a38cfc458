/*
 * Shows a confirmation dialog for downloading a tone's full track, and first fetches the track's
 * price and displays it. If UserController already holds an msisdn, the OK button schedules the
 * download right away. Otherwise the dialog asks for a phone number, requests an SMS code for that
 * number and switches to a validation step; on confirm it logs in without subscribing and then
 * schedules the download. The tone arrives through setArguments, views are bound in onCreateView,
 * and a receiver registered in onCreateDialog fills in the code unless stopReceiving is set.
 */
package br.com.fenrofen.rbt.download;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.download.claromusica.ClaroMusicaController;
import br.com.fenrofen.rbt.download.claromusica.GetPriceResponse;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.SmsCodeReceiver;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.views.components.RbtSMSCMDialogButton;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;
import com.fenrofen.lib.ui.views.listeners.PhoneNumberTextWatcher;
import br.com.fenrofen.rbt.requests.ErrorMessages;
import br.com.fenrofen.rbt.tone.ToneBaseListItem;

/**
 * setArguments must run before onCreateView, because onCreateView reads tone straight away;
 * showDialog keeps that order.
 */
public class DownloadDataDialog extends DialogFragment {
    private TextView tvStatus;
    private EditText smsCode;
    private EditText edtPhoneNumber;
    private Tone tone;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayout;
    private TextView tvMessage;
    private RbtSMSCMDialogButton btNext;
    private SmsCodeReceiver receiver;
    /**
     * Countdown length in milliseconds passed to btNext.startCountDown (15_000 is 15 seconds). The
     * field is static and not final, so a change applies to every dialog created afterwards.
     */
    public static long COUNTDOWN_TIME = 15_000;
    /**
     * Number with its mask removed, captured by requestSMS. It is reused by the resend and login
     * calls and shown masked again in the validation step.
     */
    private String msisdn;
    private PhoneNumberTextWatcher phoneNumberTextWatcher;
    private LinkButton btResend;
    private View progress;
    /**
     * When true, codes delivered by the SMS receiver are ignored. The replay of a cached code in
     * onResume does not check it.
     */
    private boolean stopReceiving;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateDialog, made again with each view.
        receiver.unregister();
    }

    /**
     * Confirm and cancel buttons, visible in both pre-validation layouts and hidden in the
     * activation step.
     */
    private LinearLayout downloadDefaultButtonsLayout;
    /**
     * Holds btNext; it is visible only in the activation step.
     */
    private LinearLayout downloadActivateButtonsLayout;


    /**
     * Views switched on and off by the show*Controls methods. tvDownloadData is bound to the
     * artist-name view, and tvDownload to the price message view.
     */
    private TextView tvWifiNumberExplanation, tvWifiNumberExplanation2, tvTitleActivation, tvPhoneNumber,
            tvTitleRegister, tvValidationCodeExplanation, tvTitle, tvToneName, tvArtistName,
            tvDownloadData, tvDownload;
    private LinkButton btLinkCancel;

    @Override
    public void onResume() {
        super.onResume();
        relativeLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.GONE);
        // Putting a code UserController already holds into the field also cancels btNext's
        // countdown.
        if (UserController.getInstance().getValidationCode() != null) {
            onCodeReceived(UserController.getInstance().getValidationCode());
        }

        // The price URL is the tone's detail URL followed by "/ct/" and the configured country
        // string. This requires tone.getFullTrackInfo() to be non-null when the dialog resumes.
        ClaroMusicaController.getPrice(getContext(), new HttpListener<GetPriceResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, GetPriceResponse downloadResponse) {
                // A missing response, missing details or missing price goes through the same error
                // display as a failed request, so the dialog never shows a blank price.
                if (downloadResponse == null || downloadResponse.getDetails() == null || downloadResponse.getDetails().getPrice() == null) {
                    onGenericError(httpResponse, downloadResponse);
                } else {
                    tvMessage.setText(String.format(DownloadDataDialog.this.getString(R.string.rbt_my_downloads_price), downloadResponse.getDetails().getPrice()));
                    relativeLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.GONE);
                }

                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, GetPriceResponse downloadResponse) {
                // Error state: content hidden, spinner gone, status visible. The status text is
                // only set when an HttpResponse exists, with its code formatted in (for example
                // 500). Otherwise the status keeps its previous text.
                relativeLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (httpResponse != null) {
                    tvStatus.setText(String.format(getContext().getResources().getString(R.string.rbt_download_error_generic), httpResponse.getResponseCode() + ""));
                }
            }
        }, tone.getFullTrackInfo().getToneDetailUrl() + "/ct/" + ConfigController.getInstance().getCountryString(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.rbt_download_data_dialog, container);
        RbtPhoneFactory.getCreateHandlerInstance(getContext().getApplicationContext());
        relativeLayout = view.findViewById(R.id.rbt_downloadDataDialog_rlContent);
        progressBar = view.findViewById(R.id.rbt_downloadDataDialog_pb);
        tvStatus = view.findViewById(R.id.rbt_downloadDataDialog_tvStatus);
        tvMessage = view.findViewById(R.id.rbt_downloadDataDialog_tv);

        // These locals shadow the fields of the same name; the fields are bound to the same views
        // further down.
        TextView tvArtistName = view.findViewById(R.id.rbt_downloadDataDialog_tvArtistName);
        tvArtistName.setText(tone.getArtistName());
        TextView tvToneName = view.findViewById(R.id.rbt_downloadDataDialog_tvToneName);
        tvToneName.setText(tone.getName());

        //wifi
        edtPhoneNumber = view.findViewById(R.id.rbt_registerFragmentWifi_etPhoneNumber_download);
        edtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // btNext is assigned a few lines below, but this callback only runs on later
                // edits, by which time it is set. The button is enabled once the masked text
                // reaches the factory's minimum masked length.
                int minSize = RbtPhoneFactory.getMinMaskedPhoneLength();

                if (editable.length() < minSize){
                    btNext.setEnabled(false);
                }else{
                    btNext.setEnabled(true);
                }
            }
        });
        // The factory's watcher, which applies the phone mask, runs alongside the length check
        // above, so both see every edit.
        this.phoneNumberTextWatcher = RbtPhoneFactory.createPhoneNumberTextWatcher(edtPhoneNumber);
        edtPhoneNumber.addTextChangedListener(this.phoneNumberTextWatcher);
        //sms
        btNext = view.findViewById(R.id.rbt_downloadDataDialog_btConfirmDownload);
        smsCode = view.findViewById(R.id.rbt_registerValidateCode_etSMSCode);
        this.btLinkCancel = view.findViewById(R.id.rbt_downloadDataDialog_lnk_btCancel);
        this.btResend =  view.findViewById(R.id.rbt_registerValidateCode_resend);
        this.progress = view.findViewById(R.id.rbt_registerValidateCode_progressBar);


        // Touching the code field stops btNext's countdown so the user can type. Returning false
        // lets the touch still reach the EditText for focus and cursor placement.
        smsCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                btNext.cancelCountDown();
                setStopReceiving(stopReceiving);
                return false;
            }
        });

        // Starts disabled. The phone and code watchers both drive this button, and whichever field
        // changed last decides its state.
        this.btNext.setEnabled(false);
        smsCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Four or more characters enable the button. For example, "123" keeps it disabled
                // and "1234" enables it.
                if (editable.length() >= 4) {
                    btNext.setEnabled(true);
                } else {
                    btNext.setEnabled(false);
                }
            }
        });

        view.findViewById(R.id.rbt_downloadDataDialog_btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known msisdn this downloads immediately. Otherwise the same button starts
                // the SMS flow through requestSMS.
                if (candDownload()) {
                    if (tone != null && tone.getFullTrackInfo() != null && tone.getFullTrackInfo().getToneDownloadUrl() != null) {

                        // API 26 and above schedules a job service; older versions enqueue through
                        // the download-manager service. loginAndDownload repeats this choice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            RbtDownloadJobService.scheduleDownloadJobService(getContext(), tone);
                        } else {
                            RbtDownloadManagerService.enqueueDownload(getContext(), tone);
                        }
                        RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.DOWNLOAD_CONFIRM, tone.getId());
                        dismiss();
                    } else {
                        // When the full-track download URL is absent, a literal toast is shown and
                        // the dialog stays open.
                        Util.showToast(getContext(), "invalid download url");
                    }
                } else {
                    requestSMS();
                }
            }
        });
        view.findViewById(R.id.rbt_downloadDataDialog_btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel logs an analytics event before dismissing. The link cancel below
                // dismisses without an event.
                RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.DOWNLOAD_CANCEL, tone.getId());
                dismiss();
            }
        });

        btLinkCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadDataDialog.this.dismiss();
            }
        });

        this.btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length is checked again here because the phone watcher can also enable
                // btNext.
                if (DownloadDataDialog.this.smsCode.getText().length() < 4) {
                    Util.showToast(getContext(), R.string.rbt_toast_register_invalid_code);
                } else {
                    Util.closeKeyBoard(DownloadDataDialog.this.getActivity());
                    // Locks the button and field while the login runs. Its error callback unlocks
                    // both.
                    DownloadDataDialog.this.btNext.setEnabled(false);
                    DownloadDataDialog.this.smsCode.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    loginAndDownload(msisdn);
                }
            }
        });

        //layouts
        downloadDefaultButtonsLayout = view.findViewById(R.id.download_default_buttons_ll);
        downloadActivateButtonsLayout = view.findViewById(R.id.download_activate_buttons_ll);

        tvWifiNumberExplanation = view.findViewById(R.id.rbt_registerFragmentWifi_tv1);
        tvWifiNumberExplanation2 = view.findViewById(R.id.rbt_registerWifiDownload_tvExplanation2);

        tvTitleActivation = view.findViewById(R.id.rbt_downloadDataDialog_tvTitleActivation);
        tvPhoneNumber = view.findViewById(R.id.rbt_downloadDataDialog_tvPhoneNumber);
        tvTitleRegister = view.findViewById(R.id.rbt_downloadDataDialog_tvTitleRegister);
        tvValidationCodeExplanation = view.findViewById(R.id.rbt_validateCodeDownload_tvExplanation);

        tvTitle = view.findViewById(R.id.rbt_downloadDataDialog_tvTitle);
        this.tvToneName = view.findViewById(R.id.rbt_downloadDataDialog_tvToneName);
        this.tvArtistName = view.findViewById(R.id.rbt_downloadDataDialog_tvArtistName);
        tvDownloadData = view.findViewById(R.id.rbt_downloadDataDialog_tvArtistName);
        tvDownload = view.findViewById(R.id.rbt_downloadDataDialog_tv);

        showControls();
        // Keeps this fragment instance across configuration changes, so tone, msisdn and the
        // receiver reference survive while the views are rebuilt.
        setRetainInstance(true);
        return view;
    }


    /**
     * Whether the user counts as signed in is decided only by a non-null msisdn in UserController.
     */
    private boolean candDownload() {
        return UserController.getInstance().getMsisdn() != null;
    }

    private void showControls() {
        if (candDownload()) {
            showLoggedUserControls();
        } else {
            showWifiLoginControls();
        }
    }

    /**
     * Both this layout and the wifi layout keep downloadDefaultButtonsLayout visible. They differ
     * only in the phone-entry views.
     */
    private void showLoggedUserControls() {
        hideViews(tvWifiNumberExplanation, edtPhoneNumber, tvWifiNumberExplanation2,
                downloadActivateButtonsLayout, btLinkCancel, btResend);
        showViews(downloadDefaultButtonsLayout);
    }

    private void showWifiLoginControls() {
        hideViews(downloadActivateButtonsLayout, btLinkCancel, btResend);
        showViews(tvWifiNumberExplanation, edtPhoneNumber, tvWifiNumberExplanation2,
                downloadDefaultButtonsLayout);
    }

    /**
     * Switches to the code-entry step. When SMS can be read, the title says so and btNext's
     * countdown starts at the end. Otherwise a spinner stands in for the countdown during resends.
     */
    private void showActivationControls() {
        if (UserController.getInstance().canReadSMS(getContext())) {
            tvTitleRegister.setText(getContext().getResources().getString(R.string.rbt_register_validate_code_number_signin_download));
        } else {
            tvTitleRegister.setText(getContext().getResources().getString(R.string.rbt_register_validate_code_number_signin_download_no_sms));
        }

        hideViews(tvTitle, tvToneName, tvArtistName, tvDownloadData, tvDownload,
                downloadDefaultButtonsLayout, edtPhoneNumber, tvWifiNumberExplanation,
                tvWifiNumberExplanation2);
        showViews(tvTitleActivation, tvPhoneNumber, tvTitleRegister,
                tvValidationCodeExplanation, smsCode, downloadActivateButtonsLayout,
                btLinkCancel, btResend);

        // The listener is set each time this step is shown, replacing any earlier one.
        this.btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same split as above: a countdown when SMS is readable, the spinner
                // otherwise.
                if (UserController.getInstance().canReadSMS(getContext())) {
                    btNext.startCountDown(COUNTDOWN_TIME);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }
                Util.closeKeyBoard(getActivity());
                setStopReceiving(stopReceiving);
                UserController.getInstance().sendSMSRequest(getContext(), new HttpListener<LoginResponse>() {
                    @Override
                    public boolean onSuccess(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                        // Only HTTP 200 counts as success. Any other code goes through
                        // onGenericError and returns false.
                        if (httpResponse.getResponseCode() == 200) {
                            Util.showToast(DownloadDataDialog.this.getContext(), R.string.rbt_toast_register_resend_code_success);

                            progress.setVisibility(View.INVISIBLE);
                            return true;
                        } else {
                            onGenericError(httpResponse, authorizationResponse);
                        }
                        return false;
                    }

                    @Override
                    public void onGenericError(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                        // Undoes whichever indicator the click started.
                        if (UserController.getInstance().canReadSMS(getContext())) {
                            btNext.cancelCountDown();
                        } else {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }
                }, msisdn);
            }
        });

        if (UserController.getInstance().canReadSMS(getContext())) {
            this.btNext.startCountDown(COUNTDOWN_TIME);
        }
    }

    /**
     * Every view passed in must be non-null, or the loop throws.
     */
    private void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    private void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void goToValidateStep() {
        // Shows the stored msisdn with the phone mask put back before switching layouts.
        this.tvPhoneNumber.setText(RbtPhoneFactory.putMask(this.msisdn));
        showActivationControls();
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        tone = (Tone) args.getSerializable(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE);
    }

    public static void showDialog(FragmentManager fragmentManager, Bundle args) {

        DownloadDataDialog dialogFragment = new DownloadDataDialog();
        dialogFragment.setArguments(args);
        // Shows the dialog under the tag "DownloadDataDialog".
        dialogFragment.show(fragmentManager, "DownloadDataDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before content is added to the window, which is why it
        // happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The receiver is not registered with a Context: the manifest's SmsCodeReceiver delivers the SMS.
        registerReceiver();
        return dialog;
    }

    private void requestSMS() {
        // Takes the typed number with its mask removed. The spinner is tinted and shown, and the
        // field and btNext stay locked until the reply.
        this.msisdn = PhoneMaskHandler.getCleanNumbers(this.edtPhoneNumber.getText().toString());
        Util.tintProgressBar(getContext(), this.progressBar, R.color.rbt_subscription_loading_color);
        this.progressBar.setVisibility(View.VISIBLE);
        this.edtPhoneNumber.setEnabled(false);
        this.btNext.setEnabled(false);
        UserController.getInstance().sendSMSRequest(this.getContext() , new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                // On 200 the dialog moves to the validation step. Any other code shows a toast and
                // goes through onGenericError, which unlocks the inputs.
                if (httpResponse.getResponseCode() == 200) {
                    if (httpResponse.getResponseCode() == 200) {
                        goToValidateStep();
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    Util.showToast(DownloadDataDialog.this.getContext(), R.string.rbt_toast_register_sms_request_error);
                    onGenericError(httpResponse, authorizationResponse);
                    return false;
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                progressBar.setVisibility(View.GONE);
                btNext.setEnabled(true);
                edtPhoneNumber.setEnabled(true);
            }
        }, this.msisdn);

    }

    /**
     * The code is read from smsCode at call time; msisdn is the number captured by requestSMS.
     */
    private void loginAndDownload(String msisdn) {
        HttpListener http = new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                // On success both spinners are hidden, the download is scheduled as on the OK
                // button, an analytics event is logged and the dialog closes.
                progressBar.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    RbtDownloadJobService.scheduleDownloadJobService(getContext(), tone);
                } else {
                    RbtDownloadManagerService.enqueueDownload(getContext(), tone);
                }
                RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.DOWNLOAD_CONFIRM, tone.getId());
                dismiss();
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse authorizationResponse) {
                // The invalid-code message is chosen by comparing the error string with
                // ErrorMessages.INVALID_AUTHORIZATION_CODE. Any other failure, including a null
                // response, gets the generic toast.
                if (authorizationResponse != null && authorizationResponse.getError() != null && authorizationResponse.getError().compareTo(ErrorMessages.INVALID_AUTHORIZATION_CODE) == 0) {
                    Util.showToast(DownloadDataDialog.this.getContext(), R.string.rbt_toast_register_subscribe_wifi_wrong_code);
                } else {
                    Util.showToast(DownloadDataDialog.this.getContext(), R.string.rbt_toast_register_subscribe_wifi_error);
                }
                progressBar.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                // Re-enables the inputs so the user can correct the code and retry.
                btNext.setEnabled(true);
                smsCode.setEnabled(true);
            }
        };
        UserController.getInstance().loginWithoutSubscribe(this.getActivity(), http, this.smsCode.getText().toString(), msisdn);
    }

    private void registerReceiver() {
        // Called from onCreateDialog, so a fresh receiver replaces the field each time a dialog is
        // created.
        receiver = SmsCodeReceiver.createAndRegisterItSelf(getContext(), new SmsCodeReceiver.SmsReceiverListener() {
            @Override
            public void onSmsReceived(String code) {
                if (!stopReceiving) {
                    onCodeReceived(code);

                }
            }
        });
    }

    private void onCodeReceived(String message) {
        // Setting the text fires smsCode's watcher, so a code of four or more characters also
        // enables btNext.
        smsCode.setText(message);
        btNext.cancelCountDown();
    }

    private void setStopReceiving(boolean stopReceiving) {
        this.stopReceiving = stopReceiving;
    }

}
