/*
 * Scans a barcode with a DecoratedBarcodeView driven by a CaptureManager. onCreate builds the
 * manager from the launching intent and any saved state, then starts decoding. After that, each
 * lifecycle callback is forwarded to the manager so the camera pauses, resumes and is released
 * along with the activity. The title back button just finishes the screen.
 */
package com.dalmetix.wallet.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dalmetix.wallet.R;
import com.dalmetix.wallet.ui.base.BaseActivity;

public class CustomScanActivity extends BaseActivity implements View.OnClickListener, DecoratedBarcodeView.TorchListener{

    private DecoratedBarcodeView barcodeView;
    private CaptureManager capture;

    @Override
    public void initView() {
        ImageButton back = (ImageButton) findViewById(R.id.title_ib_left);
        TextView mUserTitle = (TextView) findViewById(R.id.tv_user_title);
        back.setOnClickListener(this);
        mUserTitle.setText(R.string.scan_code);
    }

    @Override
    public void initData() {

    }

    @Override
    public int layoutId() {
        return R.layout.activity_custom_scan;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.dbv_custom);
        barcodeView.setTorchListener(this);
        // The manager must exist before the lifecycle methods below run, since each of them calls
        // it.
        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees key presses first, and only keys it does not consume reach the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_ib_left:
                finish();
                break;
        }
    }
}
