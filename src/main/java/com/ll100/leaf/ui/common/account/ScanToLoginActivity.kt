/*
 * Shows a full-screen barcode camera view and hands the scanned text back to the caller as the
 * perishableToken extra with result code 1, then closes. Camera permission is requested on
 * creation, and a denial only shows an alert. The camera runs only between onResume and onPause.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import com.google.zxing.Result
import com.ll100.leaf.base.BaseActivity
import com.yanzhenjie.permission.AndPermission
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanToLoginActivity : BaseActivity(), ZXingScannerView.ResultHandler {
    lateinit var zXingScannerView: ZXingScannerView

    override fun handleResult(result: Result) {
        val intent = Intent().apply {
            putExtra("perishableToken", result.text)
        }
        // Result code 1 is not RESULT_OK (-1), so the caller has to check for 1.
        setResult(1, intent)
        finish()
    }

    override fun setupContentView() {
        super.setupContentView()

        zXingScannerView = ZXingScannerView(this)
        setContentView(zXingScannerView)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        AndPermission.with(this)
                .runtime()
                .permission("android.permission.CAMERA")
                .onGranted { }
                .onDenied { permissions ->
                    showAlertDialog("请在设置中开启本程序相机权限!")
                }.start()
        zXingScannerView.setAutoFocus(true)
        zXingScannerView.setResultHandler(this)
    }

    override fun onPause() {
        super.onPause()
        zXingScannerView.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        // The handler is registered again before each camera start.
        zXingScannerView.setResultHandler(this)
        zXingScannerView.startCamera()
    }
}
