/*
 * Compound view that swaps a resend button for a countdown label. startCountDown hides the button,
 * shows the count group and starts an AsyncTask whose worker loop publishes the remaining seconds
 * about once a second, until the time runs out or cancelCountDown sets the shared cancel flag.
 * When the loop ends, onPostExecute restores the button, hides the count and calls the registered
 * SMSButtonListener. Enable state and click listeners set on this view are passed on to the inner
 * button. Each layout inflated here must hold the rbt_smsBtnResend, rbt_smsReverseCountGrp and
 * rbt_smsReverseCount ids, with the last one inside the group.
 */
package br.com.fenrofen.rbt.register.views.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

import java.text.DecimalFormat;

public class RbtSMSButton extends RelativeLayout {
    protected TextView sendButton;
    protected ViewGroup reverseCountGrp;
    protected TextView reverseCount;
    /**
     * The worker loop reads this and cancelCountDown sets it; startCountDown clears it, so a
     * cancel issued before a start has no effect.
     */
    private boolean cancel = false;
    private SMSButtonListener mCallback;

    private static final int REVERSE_COUNT_TIMEOUT = 5000;

    public RbtSMSButton(Context context) {
        this(context, null);
    }

    public RbtSMSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.rbt_register_sms_button, this, true);

        sendButton = findViewById(R.id.rbt_smsBtnResend);
        reverseCountGrp = findViewById(R.id.rbt_smsReverseCountGrp);
        reverseCount = (TextView) reverseCountGrp
                .findViewById(R.id.rbt_smsReverseCount);
    }

    /**
     * Lets subclasses inflate a different layout; res is a layout resource, not a style, and only
     * attrs reaches the parent constructor.
     */
    public RbtSMSButton(Context context, AttributeSet attrs, int res) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(res, this, true);

        sendButton = findViewById(R.id.rbt_smsBtnResend);
        reverseCountGrp = findViewById(R.id.rbt_smsReverseCountGrp);
        reverseCount = (TextView) reverseCountGrp
                .findViewById(R.id.rbt_smsReverseCount);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The visible button gets the same state as the container, since clicks land on the inner
        // button.
        sendButton.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        sendButton.setOnClickListener(l);
    }

    /**
     * countMillis is the total in milliseconds; the first label is truncated to whole seconds,
     * e.g. 59500 gives "59s".
     */
    public void startCountDown(final long countMillis) {
        sendButton.setVisibility(INVISIBLE);
        reverseCountGrp.setVisibility(VISIBLE);
        reverseCount.setText(formatTime(countMillis / 1000));
        cancel = false;

        @SuppressLint("StaticFieldLeak") AsyncTask<String, Long, Long> task = new AsyncTask<String, Long, Long>() {
            @Override
            protected Long doInBackground(String... params) {
                long startMillis, lastUpdate = startMillis = System.currentTimeMillis();
                long currentMillis = 0;
                while (!cancel) {
                    currentMillis = System.currentTimeMillis();
                    if (currentMillis - lastUpdate > 1000) {
                        lastUpdate = currentMillis;
                        // Remaining time is worked out from the start time rather than counted
                        // down tick by tick, so late ticks don't drift: for 60000 ms, a tick at
                        // 1001 ms elapsed gives 58999 ms, 58.999 s, rounded to 59.
                        long millisLeft = countMillis - (currentMillis - startMillis);
                        float seconds = ((float) millisLeft) / 1000f;
                        long secondsRound = Math.round(seconds);
                        this.publishProgress(secondsRound);
                    }
                    // This check comes after the tick, so the loop ends once elapsed time passes
                    // countMillis; a cancel instead ends it through the while condition.
                    if (currentMillis - startMillis > countMillis) {
                        break;
                    }
                }
                return currentMillis;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                reverseCount.setText(formatTime(values[0]));
            }

            @Override
            protected void onPostExecute(Long result) {
                // This runs after both a timeout and a cancel, so the listener is called in either
                // case.
                super.onPostExecute(result);
                sendButton.setVisibility(VISIBLE);
                reverseCountGrp.setVisibility(INVISIBLE);
                if (mCallback != null)
                    mCallback.onCountFinished(reverseCount);
            }
        };
        // The shared thread pool lets the countdown run beside other tasks instead of queuing on
        // AsyncTask's default serial executor; the "" argument is ignored.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Pads to at least two digits and appends "s": 5 gives "05s", 120 gives "120s".
     */
    private String formatTime(long seconds) {
        DecimalFormat formatter = new DecimalFormat("00");
        String value = formatter.format(seconds);
        StringBuilder str = new StringBuilder(value);
        str.append("s");
        return str.toString();
    }

    /**
     * This only sets the flag; the loop sees it on its next pass, and onPostExecute then restores
     * the button.
     */
    public void cancelCountDown() {
        cancel = true;
    }

    public void setCallback(SMSButtonListener callback) {
        mCallback = callback;
    }

    /**
     * Receives the count label so the caller can change it after the countdown ends.
     */
    public interface SMSButtonListener {
        public void onCountFinished(TextView reverseCount);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
