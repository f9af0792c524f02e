/*
 * Hosts the student homework screen: a ViewPager of three list pages with tabs, plus a subject
 * filter icon that opens a dimmed dropdown of subjects. onLoadData registers for EventBus events,
 * loads the subjects, builds the tabs from an ordered title map, and onDestroy unregisters.
 * Choosing a subject stores selectedSubject, clears homeworkStatus and asks the current page's
 * HomeworkListFragment to refresh. HomeworkStatus events feed the badge on the second tab, and the
 * other two event types clear homeworkStatus so the next status is taken as new.
 */
package com.ll100.leaf.ui.student_workout

import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.PopupWindow

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_math.R
import com.ll100.leaf.model.HomeworkPaperStatistic
import com.ll100.leaf.model.HomeworkStatus
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.utils.EventBusUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import kotterknife.bindView

import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.joda.time.DateTime

@ContentLayout(R.layout.fragment_homework_container)
class HomeworkContainerFragment : BaseLeafFragment() {
  /**
   * Created in onLoadData; the subject click handler reads its fragments by the pager's current
   * index, so it must not run before onLoadData.
   */
  lateinit var recycleAdapter: PagesPagerAdapter
  /**
   * Null means no subject filter; it is handed to SubjectAdapter so the list can show the current
   * choice.
   */
  var selectedSubject: Subject2? = null
  /**
   * Latest status from EventBus. Null means the next HomeworkStatus event is accepted whatever its
   * ids.
   */
  var homeworkStatus: HomeworkStatus? = null
  /**
   * Reset to the current time on every subject change, new status ids, paper statistic or refresh
   * event.
   */
  var lastRefreshTime = DateTime.now()

  private fun showSubjectPopup(subjects: ArrayList<Subject2>) {
    val popup = PopupWindow(userBaseActivity)
    val recyclerView = LayoutInflater.from(userBaseActivity).inflate(R.layout.pop_workout_recycle, null)
    popup.contentView = recyclerView
    popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
    popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
    // Focusable and outside-touchable, so a tap outside dismisses the popup and fires the listener
    // that removes the dimming.
    popup.setBackgroundDrawable(ColorDrawable(0x00000000))
    popup.isFocusable = true
    popup.isTouchable = true
    popup.isOutsideTouchable = true
    val window = userBaseActivity.window
    val attributes = window.attributes
    // Dims the whole activity window while the popup is open; DimDismissListener reverses both the
    // alpha and the flag.
    attributes.alpha = .9f
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    window.attributes = attributes
    popup.setOnDismissListener(DimDismissListener(window))
    popup.showAsDropDown(subjectFilter, userBaseActivity.dip(0), userBaseActivity.dip(0))
    val view = popup.contentView.findViewById<RecyclerView>(R.id.recycler)
    val allSubject = Subject2()
    allSubject.name = "全部"
    // The prepended entry comes first in the list. The click handler treats any entry with id 0L
    // as clearing the filter.
    val list = arrayListOf<Subject2>()
    list.add(allSubject)
    list.addAll(subjects)

    val subjectAdapter: BaseQuickAdapter<Subject2, BaseViewHolder> = SubjectAdapter(list, selectedSubject)
    view.adapter = subjectAdapter
    view.layoutManager = LinearLayoutManager(userBaseActivity)
    subjectAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
      override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        val subject = adapter.data[i] as Subject2
        if (subject.id == 0L) {
          subjectFilter.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter))
        } else {
          subjectFilter.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_filter_full))
        }
        // Filter state is changed before startRefresh is called, and homeworkStatus is cleared so
        // the next status event updates the badge.
        selectedSubject = if (subject.id == 0L) null else subject
        lastRefreshTime = DateTime.now()
        homeworkStatus = null
        (recycleAdapter.fragments.get(viewPager.currentItem) as HomeworkListFragment).startRefresh()
        popup.dismiss()
      }
    })
  }

  // Restores the window dimming applied while the subject popup was shown.
  private class DimDismissListener(private val window: Window) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
      val attributes = window.attributes
      attributes.alpha = 1f
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      window.attributes = attributes
    }
  }

  val subjectFilter: ImageView by bindView(R.id.subject_filter)
  val viewPager: ViewPager by bindView(R.id.teacher_homework_view_pager)
  val tabLayout: TabLayout by bindView(R.id.homework_tab_layout)
  val dividerView: View by bindView(R.id.divider_view)

  fun updateTabBadge() {
    // Index 1 is the second entry of the ordered tabTitles map. The !! assumes onLoadData has
    // already set up the tabs.
    val tabAt = tabLayout.getTabAt(1)!!
    if ((homeworkStatus?.unrevisedCount ?: 0) > 0) {
      tabAt.text = "待订正 "
      val drawable = tabAt.getOrCreateBadge()
      drawable.setBackgroundColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
    } else {
      tabAt.text = "待订正"
      tabAt.removeBadge()
    }
  }

  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  @Subscribe
  fun onEventMainThread(event: HomeworkStatus) {
    if (this.homeworkStatus == null) {
      this.homeworkStatus = event
      updateTabBadge()
    } else {
      // Status events whose ids match the stored ones are ignored, so repeated identical events
      // neither reset lastRefreshTime nor redraw the badge.
      if (event.ids != this.homeworkStatus!!.ids) {
        lastRefreshTime = DateTime.now()
        this.homeworkStatus = event
        updateTabBadge()
      }
    }
  }

  override fun onLoadData() {
    EventBusUtils.registerIfNeeded(this)
    val popup = PopupMenu(userBaseActivity, subjectFilter)
    // observeOn posts the result to the main thread, so the VISIBLE set below runs first. A
    // single-subject result then hides the icon; otherwise a click opens the popup.
    userBaseActivity.session.subjects.getDefault().observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<ArrayList<Subject2>> {
      override fun accept(subjects: ArrayList<Subject2>) {
        if (subjects.size == 1) {
          subjectFilter.visibility = View.GONE
        } else {
          subjectFilter.setOnClickListener {
            showSubjectPopup(subjects)
          }
        }
      }
    })
    // A linked map keeps insertion order, so the tabs appear as unfinished, unrevised, all, which
    // matches the index used by updateTabBadge.
    val tabTitles = linkedMapOf<String, String>(
        "unfinished" to "未完成 ",
        "unrevised" to "待订正",
        "" to "全部"
    )
    subjectFilter.visibility = View.VISIBLE

    recycleAdapter = PagesPagerAdapter(childFragmentManager, tabTitles)
    viewPager.adapter = recycleAdapter
    // With three pages, a limit of 3 keeps every page fragment alive while the user swipes between
    // them.
    viewPager.offscreenPageLimit = 3
    tabLayout.setupWithViewPager(viewPager)
    var i = 0
    val childCount = tabLayout.childCount
    while (i <= childCount) {
      val view = tabLayout.getChildAt(i)
      if (view is ViewGroup) {
        // Lets each tab container draw its children outside its own bounds.
        view.clipChildren = false
      }
      i++
    }

    // The tint stays on the ImageView, so it also applies to the filter icons set later by the
    // click handler.
    subjectFilter.setColorFilter(ContextCompat.getColor(userBaseActivity, R.color.student_theme), PorterDuff.Mode.SRC_IN)
  }

  @Subscribe
  fun onEventMainThread(homeworkPaper: HomeworkPaperStatistic) {
    // Clearing homeworkStatus lets the next HomeworkStatus event through even if its ids match the
    // old ones.
    lastRefreshTime = DateTime.now()
    homeworkStatus = null
  }

  @Subscribe
  fun onEventMainThread(event: HomeworkRefreshEvent) {
    lastRefreshTime = DateTime.now()
    homeworkStatus = null
  }
}
