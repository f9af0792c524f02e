/*
 * Lists the cities of the province passed in the intent. When one is tapped, it saves that city as
 * the user's primary city and goes back. Loading goes through onRefresh, which the swipe gesture
 * triggers and which also runs once after creation. Each load builds a fresh adapter over the
 * returned list. A tap sends a profile update, stores the returned account in the session, and
 * only then leaves.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.CitiesRequest
import com.ll100.leaf.client.ProfileUpdateRequest
import com.ll100.leaf.model.Province
import com.ll100.leaf.ui.teacher_workout.SkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_select_province)
class SelectCityActivity: AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)
    /**
     * This is assigned in onSafeCreate before the posted first refresh runs, because onRefresh
     * reads it.
     */
    lateinit var province: Province

    private fun updateUserCity(city: Province) {
        showProgress("正在更新用户信息")
        val u = ProfileUpdateRequest().also {
            it.setPath()
            it.setPrimaryCityId(city.id)
        }
        request(u).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dismissCurrentDialog)
                .subscribe({
                    // Keeps the session's account in line with the updated profile from the server
                    // before leaving.
                    this.session.updateAccount(it)
                    // observeOn already moved this onto the main thread, so runOnUiThread runs the
                    // block at once.
                    runOnUiThread {
                        this.onBackPressed()
                    }
                }, {
                    showError(it)
                })
    }

    override fun onRefresh() {
        val u = CitiesRequest().apply {
            usePath()
            // This sets the request's province from this activity's province.
            setProvince(this@SelectCityActivity.province)
        }
        request(u).observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    // A new adapter replaces the old one on every refresh, so the listener below
                    // indexes into the list from the latest load.
                    val adapter = CityAdapter(it)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = LinearLayoutManager(this)
                    adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                        override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                            // Here it is the city list from the response, not the adapter, and
                            // position indexes into that list.
                            updateUserCity(it[position])
                        }
                    })
                }) {
                    showError(it)
                }
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择城市")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The cast throws if the extra is missing or is not a Province.
        province = intent.getSerializableExtra("province") as Province
        recyclerView.addItemDecoration(SkipLastItemDecoration(this, 1))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted to the view's queue, so the spinner shows and the first load starts after
        // onSafeCreate returns.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
