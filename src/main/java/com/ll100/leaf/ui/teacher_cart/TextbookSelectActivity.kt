/*
 * Lets a teacher pick one courseware from the textbooks of a given schoolbook and returns it to
 * the caller. A refresh first fetches the schoolbook's textbooks and then the coursewares of those
 * textbooks. groupItems then rebuilds a three-level list of group, textbook and courseware, with
 * the courseware passed in pre-selected. The adapter shares groupedItems, so that list is changed
 * in place and the adapter is notified. The confirm action reads the selected courseware row back
 * from the adapter and finishes with resultCode.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.layout_courseware_selected)
class TextbookSelectActivity : AuthenticatedActivity(),
  SwipeRefreshLayout.OnRefreshListener {

  private val swipeRefreshLayout: SwipeRefreshLayout by lazy { findViewById(R.id.swipe_refresh_layout) }
  private val recyclerView: RecyclerView by lazy { findViewById(R.id.recyclerview) }

  lateinit var schoolbook: Schoolbook

  /**
   * The pre-selection passed in by the caller; confirming overwrites it with the user's pick, and
   * it may be null in both cases.
   */
  var courseware: Courseware? = null
  lateinit var adapter: CoursewareFilterAdapter
  var textbooks: List<CoursewareCategory> = ArrayList()
  var coursewares: List<Courseware> = ArrayList()
  /**
   * Handed to CoursewareFilterAdapter in onSafeCreate, so changing this list changes what the
   * adapter shows.
   */
  private val groupedItems = LinkedList<SelectableItem>()

  private fun groupItems() {
    groupedItems.clear()
    adapter.notifyDataSetChanged()
    // groupBy keeps first-seen order, and textbooks without a grouping share the fallback label;
    // for example A("X"), B(null), C("X") gives X:[A, C] and then fallback:[B].
    val groups = textbooks.groupBy { it.teacherGrouping ?: "其他" }
    groups.forEach { (group, textbooks) ->
      val groupItem = TextbookGroupItem(Pair(group, textbooks), false)
      textbooks.forEach {
        val textbookItem = TextbookItem2(it, false)
        // Each courseware goes under the textbook whose id equals its textbookId and is marked
        // selected only if its id matches the pre-selection; a courseware whose textbook is not in
        // the list is not shown.
        coursewares.forEach { courseware1 ->
          if (courseware1.textbookId == it.id) {
            textbookItem.addSubItem(CoursewareItem(courseware1, courseware?.id == courseware1.id))
          }
        }
        groupItem.addSubItem(textbookItem)
      }
      groupedItems.add(groupItem)
      adapter.notifyDataSetChanged()
    }
  }

  private fun selectCourseware(data: List<SelectableItem>): Courseware? {
    // Returns the first selected courseware row, or null when none is selected, and confirm then
    // passes null back as the extra.
    return (data
      .filter { it.getItemType() == CoursewareItem.coursewareType }
      .firstOrNull { it.isSelected } as? CoursewareItem)
      ?.courseware
  }

  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)

    setStatusBarColor(-0x1)
    setToolbarTitle("辅导书")

    // The schoolbook extra is required and this cast throws without it, while the courseware extra
    // is optional because of as?.
    schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
    courseware = intent.getSerializableExtra("courseware") as? Courseware

    recyclerView.layoutManager = LinearLayoutManager(this)
    adapter = CoursewareFilterAdapter(groupedItems)
    recyclerView.adapter = adapter

    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post{
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }

    setMenuAction("确认") {
      val intent = Intent()
      courseware = selectCourseware(adapter.data)
      intent.putExtra("courseware", courseware as? Serializable)
      intent.putExtra("schoolbook", schoolbook as Serializable)
      setResult(TextbookSelectActivity.resultCode, intent)
      finish()
    }
  }

  override fun onRefresh() {
    // Textbooks are fetched first because fetchCoursewares builds its filter from this.textbooks.
    fetchTextbooks().flatMap {
      this.textbooks = it
      fetchCoursewares()
    }.observeOn(AndroidSchedulers.mainThread())
      .doFinally {
      swipeRefreshLayout.isRefreshing = false
    }.subscribe({
      this.coursewares = it
      groupItems()
    }, {
      // On failure the error is shown and the screen stays open with the previous list.
      this.showError(it)
    })
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
    val coursewaresRequest = TeacherCoursewares()
    coursewaresRequest.usePathCoursewares()
    coursewaresRequest.addTextbookIds(textbooks)
    // Caps the request at 400 coursewares across all textbooks together.
    coursewaresRequest.setLimit(400)
    return request(coursewaresRequest)
  }

  fun fetchTextbooks(): Observable<ArrayList<CoursewareCategory>> {
    return TeacherTextbookSearchRequest()
      .apply {
        setEndpoint()
        putSchoolbookId(schoolbook.id)
      }.let {
      request(it)
    }
  }

  companion object {
    /**
     * The result code set on confirm, which the calling screen matches in its result handling.
     */
    val resultCode = 105
  }
}
