/*
 * Lists the WeChat authentication resources handed to it by the starting intent in a vertical
 * RecyclerView.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Resource
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_wechat)
class WechatAuthenticationActivity: AuthenticatedActivity() {
    private var wechatAuthentications = ArrayList<Resource>()

    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setToolbarTitle("微信列表")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The starting intent must carry a serialized list of Resource under this key.
        wechatAuthentications = intent.extras!!.getSerializable("wechatAuthentications") as ArrayList<Resource>

        recyclerView.adapter = WechatAuthenticationAdapter(wechatAuthentications)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The view is bound lazily, so declaring it after onSafeCreate is fine: it is looked up the
     * first time the adapter is set.
     */
    val recyclerView: RecyclerView by bindView(R.id.wechat_authentication_list)
}
