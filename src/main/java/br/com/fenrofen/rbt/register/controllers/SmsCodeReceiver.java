package br.com.fenrofen.rbt.register.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import br.com.fenrofen.rbt.teste.AppSignatureHelper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SmsCodeReceiver extends BroadcastReceiver{

    private static final String TAG = "SmsCodeReceiver";
    /**
     * Static, so an instance made with the no-arg constructor still delivers to the listener from
     * the latest createAndRegisterItSelf call. Each call replaces it for every instance, and
     * unregister clears it.
     */
    private static SmsReceiverListener smsReceiverListener;
    private SmsReceiverListener ownListener;
    private SmsRetrieverClient client;

    /**
     * Lets Android build the receiver itself. Such an instance has no client.
     */
    public SmsCodeReceiver() {
    }

    private SmsCodeReceiver(SmsReceiverListener smsReceiverListener, SmsRetrieverClient client) {

        this.smsReceiverListener = smsReceiverListener;
        this.ownListener = smsReceiverListener;
        this.client = client;
    }

    /**
     * Drops the listener this receiver was made with, unless a later createAndRegisterItSelf call
     * replaced it, so a screen that is gone is neither kept nor given later codes.
     */
    public void unregister() {
        if (smsReceiverListener == ownListener) {
            smsReceiverListener = null;
        }
    }


    /**
     * Starts the retriever and returns the receiver. No registerReceiver call happens here.
     */
    public static SmsCodeReceiver createAndRegisterItSelf(Context context, SmsReceiverListener smsReceiverListener){

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsCodeReceiver smsCodeReceiver = new SmsCodeReceiver(smsReceiverListener, SmsRetriever.getClient(context));
        // Starts SmsRetriever, which waits for ONE matching SMS message until timeout.
        // The matching SMS message will be sent via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = smsCodeReceiver.client.startSmsRetriever();

        // Listen for success/failure of the start Task. If in a background thread, this
        // can be made blocking using Tasks.await(task, [timeout]);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.i(TAG, "SmsCodeReceiver started successfully!");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever, inspect Exception for more details
                Log.e(TAG, "SmsCodeReceiver failded to start!", e);
            }
        });


        // The signatures are only logged, not stored or returned.
        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(context);
        // This hash will be used in the SMS recieve
        for (String signature : appSignatureHelper.getAppSignatures()) {
            Log.i(TAG, "Signature: " + signature);
        }

        return smsCodeReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Message received!");

        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Action SMS_RETRIEVED_ACTION");
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            Log.i(TAG, "Status code: " + status.getStatusCode());
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    Log.i(TAG, "Code success!");

                    // The code is the text after the first colon up to the next newline, trimmed.
                    // "Code: 4821\nThanks" gives "4821". A message with no colon has no code.
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    //Get the onetime code:
                    String[] parts = message.split(":");
                    String onetimeCode = parts.length > 1 ? parts[1].split("\n")[0].trim() : null;
                    // With no listener set, or no code, nothing is delivered.
                    if(smsReceiverListener != null && onetimeCode != null) {
                        smsReceiverListener.onSmsReceived(onetimeCode);
                    }
                    break;
                // A timeout is only logged and the listener is not told. Other status codes are
                // ignored.
                case CommonStatusCodes.TIMEOUT:
                    Log.i(TAG, "Code timeout!");
                    break;
            }
        }
    }

    public interface SmsReceiverListener {
        void onSmsReceived(String code);
    }
}
