/*
 * Shows a static screen from the activity_app_permissions layout; its only added behavior is
 * setting the toolbar title after the base creation step runs.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle

import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AccountInvalidException
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_app_permissions)
class AboutPermissionsActivity : BaseActivity() {
    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("客户端权限")
    }
}
