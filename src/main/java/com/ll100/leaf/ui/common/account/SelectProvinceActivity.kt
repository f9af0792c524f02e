/*
 * Loads the province list into a tappable list. Tapping a province opens SelectCityActivity with
 * that province and closes this screen, so going back from the city screen skips the province
 * list. Loading goes through onRefresh, which the swipe gesture triggers and which also runs once
 * after creation. Each load replaces the adapter.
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
import com.ll100.leaf.client.ProvincesRequest
import com.ll100.leaf.model.Province
import com.ll100.leaf.ui.teacher_workout.SkipLastItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.startActivity
import java.io.Serializable
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_select_province)
class SelectProvinceActivity : AuthenticatedActivity(),  SwipeRefreshLayout.OnRefreshListener {

    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)

    private fun showProvinces(provinces: ArrayList<Province>) {
        val adapter = ProvinceAdapter(provinces)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.setOnItemClickListener {  _: BaseQuickAdapter<*, *>, _: View, i: Int ->
            startActivity<SelectCityActivity>("province" to (provinces[i] as Serializable))
            // Finishing here removes this screen from the back stack, so the city screen's
            // onBackPressed returns past it.
            finish()
        }
    }

    override fun onRefresh() {
        val u = ProvincesRequest().apply {
            usePath()
        }
        request(u).observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    showProvinces(it)
                }) {
                    showError(it)
                }
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setToolbarTitle("选择省份")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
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
