/*
 * Base for screens that have a back arrow and show the bed's status. Each screen subscribes in
 * onCreate to the local ACTION_DATA_AVAILABLE broadcast that BleUtils sends after every valid
 * status frame. It passes each broadcast to notifyBleDataChanged, which subclasses override to
 * read MSPProtocol. The subscription is dropped in onDestroy.
 */
package com.jx.sleepxy.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.jx.sleepxy.ble.BleUtils;

/**
 * 界面基类：布局、标题栏（带返回箭头）、控件绑定，以及床的状态更新
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private final BroadcastReceiver bleDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyBleDataChanged(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from creation to destruction rather than only while visible, so a screen
        // behind another one still receives every status update.
        LocalBroadcastManager.getInstance(this).registerReceiver(bleDataReceiver,
                new IntentFilter(BleUtils.ACTION_DATA_AVAILABLE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleDataReceiver);
        super.onDestroy();
    }

    protected void setLayout(int layoutResId) {
        setContentView(layoutResId);
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // The arrow shown here sends android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 查找并设置界面上的控件
     */
    public abstract void bindView();

    /**
     * Empty default; a subclass that sets this activity as a view's click listener handles the
     * click by overriding it.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * 床每上报一次状态调用一次（主线程），数据在 MSPProtocol 中
     */
    protected void notifyBleDataChanged(Intent intent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
