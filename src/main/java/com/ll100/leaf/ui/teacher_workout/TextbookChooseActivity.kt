/*
 * Screen that shows one textbook's cover, name and description and sets up a vertical list, all
 * from values passed in the launching intent. onSafeCreate must run first, because it fills the
 * lateinit fields that the rest of the class reads. showEstimateTime adds up the chosen
 * coursewares' times and writes the count and the total to a text view.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareRef
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import kotterknife.bindView

open class TextbookChooseActivity : AuthenticatedActivity() {
    lateinit var filter: String
    lateinit var clazz: Clazz
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: CoursewareCategory
    lateinit var choseCoursewares: ArrayList<CoursewareRef>
    val textbookImage by bindView<ImageView>(R.id.textbook_image)
    val textbookSeries by bindView<TextView>(R.id.textbook_series)
    val textbookDescription by bindView<TextView>(R.id.textbook_description)
    val recycler by bindView<RecyclerView>(R.id.swipe_recycler)
    val swipeRefreshLayout by bindView<CustomSwipeToRefresh>(R.id.swipe_container)
    val containerLayout by bindView<LinearLayout>(R.id.viewpager_container)
    val viewPager by bindView<ViewPager>(R.id.text_viewpager)
    val tabLayout by bindView<TabLayout>(R.id.text_tab_layout)
    val estimateTimeTextView by bindView<TextView>(R.id.teachership_detail_text)
    val recycleContainerView by bindView<LinearLayout>(R.id.recycle_container)

    fun showEstimateTime(choseCoursewares: ArrayList<CoursewareRef>) {
        var estimateTimes = 0
        for (chose in choseCoursewares) {
            // When a partition is present, its time is used; otherwise the courseware's own time
            // counts.
            estimateTimes += (chose.partition?.estimateTime ?: chose.courseware.estimateTime)
        }
        // The sum is taken as seconds, so 125 gives 2 min 5 s.
        val minutes = estimateTimes / 60
        val seconds = estimateTimes % 60
        estimateTimeTextView.text = "已选择 ${choseCoursewares.size} 项, 预估时间 $minutes 分 $seconds 秒"
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        filter = intent.getStringExtra("filter")
        // These hard casts throw if an extra is missing or has another type, so callers must pass
        // clazz, schoolbook and textbook.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        textbook = intent.getSerializableExtra("textbook") as CoursewareCategory
        // The safe cast turns a missing or mistyped list into an empty one, so no courseware
        // starts out chosen.
        choseCoursewares = (intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareRef>) ?: arrayListOf()
        textbookSeries.text = textbook.name
        textbookDescription.text = textbook.description

        // Glide refuses to load into an activity that is already destroyed, so the cover load is
        // skipped in that case.
        if (!isFinishingOrDestroyed()) {
            Glide.with(this).load(textbook.coverUrl).into(textbookImage)
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // canScrollVertically(-1) is false only at the top. Pull-to-refresh therefore works
            // there and is turned off once the list scrolls down. This check runs on every scroll.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                //设置下拉刷新是否可用
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

}
