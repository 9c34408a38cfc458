/*
 * Screen with a single button that leaves for the store listing of this app;
 * startForceUpdateActivity is its entry point and adds no extras or flags.
 */
package br.com.fenrofen.rbt.register.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.fenrofen.rbt.R;

/**
 * Shown when the server answers APP_UPGRADE_REQUIRED: this version must be updated. The button
 * opens the store page of the app's package.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    /**
     * Starts from the given activity, so the screen opens in that activity's task above it.
     */
    public static void startForceUpdateActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ForceUpdateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rbt_force_update_activity);

        findViewById(R.id.rbt_forceUpdateActivity_btUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
    }

    /**
     * The id is read from getPackageName at run time, so each build opens its own listing; with no
     * app handling market: URIs, startActivity throws ActivityNotFoundException.
     */
    private void openStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }
}
