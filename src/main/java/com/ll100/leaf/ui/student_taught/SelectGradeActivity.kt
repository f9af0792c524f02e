/*
 * Lets the user pick a grade from the default grade list and returns it to the calling activity.
 * Loading starts right after creation and again on each pull-to-refresh. Every successful load
 * replaces the list's adapter, and the adapter also receives the grade code passed in by the
 * caller. A tap sends the chosen grade back and closes the screen.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_select_grade)
class SelectGradeActivity : AuthenticatedActivity(), SwipeRefreshLayout.OnRefreshListener {
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

  /**
   * Set from the "gradeCode" extra in onSafeCreate; onRefresh reads it, so it must be assigned
   * before the first refresh runs.
   */
  lateinit var selectedGradeCode: String

  companion object {
    val RESULT_CODE = 301
  }

  @Throws(AccountInvalidException::class)
  override fun onSafeCreate(savedInstanceState: Bundle?) {
    super.onSafeCreate(savedInstanceState)
    setToolbarTitle("选择年级")
    selectedGradeCode = intent.getStringExtra("gradeCode")
    swipeRefreshLayout.setOnRefreshListener(this)
    // Setting isRefreshing in code does not fire the listener, so onRefresh is called by hand;
    // posting defers both until the view is attached.
    swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true; onRefresh() }
  }

  override fun onRefresh() {
    this.session.grades.fetchDefault()
      .observeOn(AndroidSchedulers.mainThread())
      // hide the refresh indicator once loading ends
      .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ grades ->
        with(selectedGradeCode) {
          // Inside with, this is the selected grade code string, not the activity, hence the
          // qualified this for the layout manager.
          val adapter = SelectGradeAdapter(grades, this)
          recyclerView.adapter = adapter
          recyclerView.layoutManager = LinearLayoutManager(this@SelectGradeActivity)
          // hand the tapped grade back to the caller
          adapter.setOnItemClickListener({ _, _, position ->
            val resultIntent = Intent()
            resultIntent.putExtra("grade", grades[position] as Serializable)
            setResult(RESULT_CODE, resultIntent)
            finish()
          }) }
      }, this::showError)
  }

}
