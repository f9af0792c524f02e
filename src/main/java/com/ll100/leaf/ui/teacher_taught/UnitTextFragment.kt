/*
 * Shows a textbook's units as a list of chapter groups and passes a tapped chapter to a callback
 * supplied by the caller. The factory copies the layer's pairs into the arguments and sets the
 * callback. onLoadData then reads the textbook, the filtered chapter list and two maps keyed by
 * Long from the layer. It hands them all to UnitTextGroupAdapter and attaches the adapter on the
 * main thread.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.Layer
import com.ll100.leaf.model.Chapter
import com.ll100.leaf.model.CoursewareDetail
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseLeafFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.bundleOf

@ContentLayout(R.layout.fragment_study_unit_module)
class UnitTextFragment(): BaseLeafFragment() {

  companion object Factory {
    /**
     * Use this factory to create the fragment: onItemClick is lateinit, so a fragment made any
     * other way throws UninitializedPropertyAccessException on its first chapter click.
     */
    fun newInstance(layer: Layer, onItemClick: (Chapter) -> Unit): UnitTextFragment {
      return UnitTextFragment().apply {
        arguments = bundleOf(*layer.toPairs())
        this.onItemClick = onItemClick
      }
    }
  }

  lateinit var unitModule: Textbook
  val recyclerView by bindView<RecyclerView>(R.id.list)
  var unitTexts: List<Chapter> = mutableListOf()
  var  homeworkMapping: HashMap<Long, List<CoursewareDetail>> = hashMapOf()
  var  coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = hashMapOf()
  lateinit var onItemClick: (Chapter) -> Unit

  override fun onLoadData() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    // The cast means only TextbookByUnitTextActivity can host this fragment; any other host throws
    // ClassCastException here.
    recyclerView.addOnScrollListener(UnitTextScrollListener(activity as TextbookByUnitTextActivity))
    unitModule = layer.get<Any>("unitModule") as Textbook
    unitTexts = layer.getOrLoad<Any>("filterUnitTexts") as List<Chapter>
    coursewaresMapping = layer.getOrLoad<Any>("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
    homeworkMapping = layer.getOrLoad<Any>("homeworkMapping") as HashMap<Long, List<CoursewareDetail>>

    // A single emitted value runs the adapter setup on the main thread, and an exception thrown
    // while building the adapter goes to the error handler, which shows it through the activity.
    Observable.just("OK")
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
          val adapter = UnitTextGroupAdapter.create(unitModule.units.toMutableList(), { unitText, _ -> onItemClick(unitText) }, unitTexts, coursewaresMapping, homeworkMapping, userBaseActivity)
          recyclerView.adapter = adapter
          recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)

          adapter.notifyDataSetChanged()
      },{
        userBaseActivity.showError(it)
      })
  }

  // Pull-to-refresh only works at the top of the list; the divider shows once the list is scrolled
  class UnitTextScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      // canScrollVertically(-1) is true while content lies above the visible area, meaning the
      // list is not at its top.
      val canScrollUp = recyclerView.canScrollVertically(-1)
      activity.swipeRefreshLayout.isEnabled = !canScrollUp
      activity.dividerView.visibility = if(canScrollUp)  View.VISIBLE else View.GONE
    }
  }
}
