/*
 * Shows a teacher the coursewares of one textbook as a single scrolling list, each paired with the
 * homeworks already published for it. A refresh runs once automatically after creation and again
 * on each swipe. It fetches coursewares and published homeworks in parallel, stores both in the
 * activity's fields, and then, on the main thread, rebuilds the list with a fresh adapter. Tapping
 * a row passes that courseware and its homework bucket to openCourseware on the parent activity.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherCoursewares
import com.ll100.leaf.client.TeacherHomeworkList
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.CoursewareDetail
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_study_courseware)
class TextbookByCoursewareActivity : StudyTextbookActivity(),
  SwipeRefreshLayout.OnRefreshListener {
  val recyclerView : RecyclerView by bindView(R.id.study_textbooks_list_recycle)
  val dividerView : View by bindView(R.id.divider_view)
  var coursewares = ArrayList<Courseware>()
  var publishedHomeworks = ArrayList<CoursewareDetail>()

  override fun onSafeCreate(savedState: Bundle?) {
    super.onSafeCreate(savedState)

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    swipeRefreshLayout.setOnRefreshListener(this)

    // Posting delays the spinner and the first load until the layout is attached. Setting
    // isRefreshing from code does not call the listener, so onRefresh is called here explicitly to
    // start the first load.
    swipeRefreshLayout.post(object: Runnable {
      override fun run() {
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
      }
    })

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // canScrollVertically(-1) is true while the list is not at its top. Pull-to-refresh is
        // enabled only at the top, and the divider shows only once content has scrolled beneath
        // it.
        val canScrollDown = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScrollDown
        dividerView.visibility = if (canScrollDown) View.VISIBLE else View.INVISIBLE
      }
    })
  }

  override fun onRefresh() {
    // zip waits for one result from each request before combining them. If either request fails,
    // the error consumer runs and both fields keep their previous lists.
    Observable.zip(
      this.requestCoursewares(),
      this.requestPublishedHomeworks(),
      BiFunction<ArrayList<Courseware>, ArrayList<CoursewareDetail>, String> { coursewares, publishedHomeworks ->
        this.coursewares = coursewares
        this.publishedHomeworks = publishedHomeworks
        "OK"
      }
    )
      .observeOn(AndroidSchedulers.mainThread())
      .doOnTerminate {
        // This runs on the main thread because it follows observeOn, and it fires on both success
        // and error, so the spinner always stops.
        swipeRefreshLayout.isRefreshing = false
      }
      .subscribe(
        Consumer { res ->
          showCoursewares()
        },
        Consumer { error ->
          showError(error)
        })
  }

  fun requestCoursewares(): Observable<ArrayList<Courseware>> {
    val req = TeacherCoursewares()
    req.usePathCoursewares()

    // The textbook field belongs to the parent activity; at most 400 coursewares are requested.
    req.setTextbookId(textbook.id)
    req.setLimit(400)

    return request(req)
  }

  fun requestPublishedHomeworks(): Observable<ArrayList<CoursewareDetail>> {
    val req = TeacherHomeworkList()
    req.resolvePath()

    // Homeworks are scoped to both the current class and the current textbook.
    req.setClazzId(clazz.id)
    req.setTextbookId(textbook.id)
    req.setLimit(400)

    return request(req)
  }

  fun showCoursewares() {
    val activity = this

    // Only homeworks whose courseware is in the loaded list are kept
    val publishedCoursewareIds = coursewares.map { it.id }
    // For example, with loaded courseware ids [5, 9] and homeworks on 5, 7 and 9, the homework on
    // 7 is dropped. Every key in the mapping then matches a list row.
    val validPublishedHomeworks = publishedHomeworks.filter { publishedCoursewareIds.contains(it.coursewareId) }

    // Homeworks are bucketed by courseware id. A courseware with no homework gets no key, so the
    // click handler falls back to an empty list.
    val publisedHomeworksMapping = LinkedHashMap<Long, MutableList<CoursewareDetail>>()
    for (homework in validPublishedHomeworks) {
      val key = homework.coursewareId

      var bucket = publisedHomeworksMapping[key]
      if (bucket == null) {
        bucket = ArrayList()
        publisedHomeworksMapping[key] = bucket
      }

      bucket.add(homework)
    }

    val adapter = CoursewareListAdapter(coursewares, publisedHomeworksMapping)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val canScrollDown = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScrollDown
      }
    })
    // position indexes coursewares directly, which relies on the adapter's rows following the
    // order of the list it was given.
    adapter.setOnItemClickListener { _, _, position ->
      val courseware = coursewares[position]
      val homeworks = publisedHomeworksMapping[courseware.id] ?: ArrayList()
      activity.openCourseware(activity.textbook, courseware, activity.schoolbook, homeworks)
    }

    // The total counts every loaded courseware, whether or not it has published homework.
    textbookHeaderView.showTotalCount(coursewares.size)
  }

}
