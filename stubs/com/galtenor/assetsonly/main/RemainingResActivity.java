package com.galtenor.assetsonly.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtenor.assetsonly.base.BwbxUtilHelper;
import com.valnotor.android.abyss.resources.R;

/**
 * Stand-in for the asset-download SDK core's remaining-resources page (small working
 * replacement): the SDK's background with the download's progress; asks BGService for the
 * remaining resources and closes when they are all there.
 */
public class RemainingResActivity extends Activity {
    private TextView progress;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int proportion = intent.getIntExtra("proportion", 0);
            progress.setText(proportion + "%");
            if (proportion >= 100) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.lebian_main_background_normal);
        progress = new TextView(this);
        long total = BwbxUtilHelper.getTotalSize(this, true);
        progress.setText((total > 0 ? BwbxUtilHelper.getCurrentDlSize(this) * 100 / total : 0) + "%");
        root.addView(progress);
        setContentView(root);
        IntentFilter filter = new IntentFilter(BwbxUtilHelper.ACTION_PROPORTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        if (BwbxUtilHelper.isDownloadFinished(this)) {
            finish();
            return;
        }
        Intent intent = new Intent(BwbxUtilHelper.ACTION_DOWNLOAD).setComponent(new ComponentName(this, BGService.class));
        startService(intent.putExtra("dlsType", 1).putExtra("downloadingCheck", true));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
