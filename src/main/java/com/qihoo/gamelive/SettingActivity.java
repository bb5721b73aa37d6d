package com.qihoo.gamelive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Settings screen opened from the float bar's more button. Its one entry opens "my videos". It is
 * tracked by GameliveApp so the close button can finish it.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        GameliveApp.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        GameliveApp.getInstance().popActivity(this);
        super.onDestroy();
    }

    public void onOpenMyVideo(View v) {
        Intent it = new Intent(this, MyVideoActivity.class);
        startActivity(it);
    }
}
