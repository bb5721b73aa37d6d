package com.qihoo.gamelive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system for screen capture consent, hands the answer to LiveService and finishes. It
 * shows nothing of its own.
 */
public class StartCaptureScreenActivity extends Activity {

    private static final int REQUEST_CAPTURE_SCREEN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(LiveService.getMediaProjectionManager().createScreenCaptureIntent(), REQUEST_CAPTURE_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LiveService.getInstance().OnStartVideoRecorder(resultCode, data);
        finish();
    }
}
