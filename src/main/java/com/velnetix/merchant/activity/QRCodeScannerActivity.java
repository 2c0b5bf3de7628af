package com.velnetix.merchant.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnetix.merchant.common.MyLogger;
import com.velnetix.merchant.databinding.ActivityQrCodeScannerBinding;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

/**
 * 二维码扫描页：相机在页面可见时运行，解出一个码后以 RESULT_OK 返回，文本放在 "scanned_data" 中；
 * 返回键以 RESULT_CANCELED 关闭。
 */
public class QRCodeScannerActivity extends Activity implements BarcodeCallback {
    private ActivityQrCodeScannerBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityQrCodeScannerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Only the first decoded code is delivered to barcodeResult.
        binding.barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        MyLogger.i("------QRCodeScannerActivity.barcodeResult-----" + result.getText());
        Intent data = new Intent();
        data.putExtra("scanned_data", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
