/*
 * Edits three error-list filters (time range, wrong rate and question category) and hands them
 * back to the caller. Starting values come from the intent extras. Time and rate are picked from
 * fixed lists in dialogs, while category is picked in FilterCategoryActivity and received in
 * onActivityResult. The confirm menu action returns all three with RESULT_OK, including any that
 * are still null.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.internals.AnkoInternals

@ContentLayout(R.layout.activity_teacher_filter)
class FilterMainActivity : AuthenticatedActivity() {
    // Views bound lazily by id
    val timeTextView: TextView by bindView(R.id.time_value)

    val timeLayout: RelativeLayout by bindView(R.id.time_layout)

    val wrongPercentTextView: TextView by bindView(R.id.wrong_percent_value)

    val wrongPercentLayout: RelativeLayout by bindView(R.id.wrong_percent_layout)

    val categoryTextView: TextView by bindView(R.id.category_value)

    val categoryLayout: RelativeLayout by bindView(R.id.category_layout)

    /**
     * Each pair holds the code sent back as the time extra and the label shown. Order matters
     * because dialog choices are taken by index.
     */
    val timeOptions = listOf(
        "1" to "昨天",
        "7" to "一周内",
        "30" to "一个月内",
        "90" to "三个月内",
        "180" to "六个月内"
    )

    /**
     * Same shape as timeOptions, used for the wrong rate filter.
     */
    val wrongPercentOptions = listOf(
        "10" to "10%以上",
        "20" to "20%以上",
        "30" to "30%以上",
        "40" to "40%以上",
        "50" to "50%以上"
    )

    lateinit var schoolbook: Schoolbook
    /**
     * Null means no filter has been chosen yet; in that case the label lookup below finds nothing
     * and the text is set to null.
     */
    var time: String? = null
    var wrongPercent: String? = null
    var category: QuestionCategory? = null
        private set

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("筛选条件")
        time = intent.getStringExtra("time")
        wrongPercent = intent.getStringExtra("wrongPercent")
        category = intent.getSerializableExtra("category") as? QuestionCategory
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        setMenuAction("确认", View.OnClickListener {
            val intent = Intent().apply {
                putExtra("time", time)
                putExtra("wrongPercent", wrongPercent)
                putExtra("category", category)
            }
            this.setResult(Activity.RESULT_OK, intent)
            finish()
        })

        // Maps the stored code to its label; for example, time "30" shows 一个月内. A code missing
        // from the list shows no text.
        timeTextView.text = timeOptions.find { it.first == time }?.second
        wrongPercentTextView.text = wrongPercentOptions.find { it.first == wrongPercent }?.second
        categoryTextView.text = category?.name ?: "全部题型"

        // Passes the current category so the picker knows the present choice; the result comes
        // back matched by requestCode.
        categoryLayout.setOnClickListener {
            startActivityForResult(
                AnkoInternals.createIntent(this, FilterCategoryActivity::class.java, arrayOf("schoolbook" to schoolbook, "category" to category)),
                requestCode
            )
        }
        timeLayout.setOnClickListener {
            // The labels are built from timeOptions in order, so which indexes straight back into
            // the same pair.
            val items = timeOptions.map { it.second }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("请选择时间")
                .setItems(items) { dialog, which ->
                    time = timeOptions[which].first
                    timeTextView.text = timeOptions[which].second
                }
                .show()
        }
        wrongPercentLayout.setOnClickListener {
            val items = wrongPercentOptions.map { it.second }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("请选择错误率")
                .setItems(items) { dialog, which ->
                    wrongPercent = wrongPercentOptions[which].first
                    wrongPercentTextView.text = wrongPercentOptions[which].second
                }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The qualified name is needed because the parameter shadows the companion constant.
        // resultCode is not checked, since the picker returns RESULT_CANCELED. Leaving without a
        // pick gives null data, which keeps the current category.
        if (requestCode == FilterMainActivity.requestCode && data != null) {
            category = data.getSerializableExtra("category") as? QuestionCategory
            categoryTextView.text = category?.name ?: "全部题型"
        }
    }

    companion object {
        val requestCode = 103
    }
}
