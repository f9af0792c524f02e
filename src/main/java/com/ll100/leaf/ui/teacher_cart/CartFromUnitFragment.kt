/*
 * Lets a teacher narrow question boxes by module, by unit within that module and, optionally, by
 * question category. onLoadData fetches the schoolbook's modules into unitModules and builds the
 * module picker. Choosing a different module resets the unit to that module's first one and builds
 * the unit picker. The category comes back from FilterCategoryActivity through onActivityResult.
 * Every choice calls refreshData to update the labels, and requestQuestionBoxes sends the chosen
 * unit's tag list and the category id with each page request.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.ll100.bang_math.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxesRequest
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Rows
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.internals.AnkoInternals

@ContentLayout(R.layout.fragment_cart_from_unit)
class CartFromUnitFragment: BaseCartAddFragment() {

    val moduleLayout: RelativeLayout by bindView(R.id.module_layout)
    val moduleText: TextView by bindView(R.id.module_text)
    val unitLayout: RelativeLayout by bindView(R.id.unit_layout)
    val unitText: TextView by bindView(R.id.unit_text)
    val categoryLayout: LinearLayout by bindView(R.id.category_layout)
    val categoryTextView: TextView by bindView(R.id.category_text)
    /**
     * Assigned only when the module request succeeds, so showModulePicker must not run before
     * that.
     */
    lateinit var unitModules: List<Textbook>

    override fun refreshData() {
        super.refreshData()
        moduleText.setText(suiteDetail?.name ?: "请选择模块")
        unitText.setText(interpretation?.name ?: "请选择单元")
        // selectedUnit holds a QuestionCategory, so this label shows the category name, or the
        // all-types placeholder when it is null.
        categoryTextView.setText(selectedUnit?.name ?: "全部题型")
    }

    @Throws(AccountInvalidException::class)
    override fun onLoadData() {
        super.onLoadData()
        // On success the module list is replaced and the picker is rebuilt. On failure the error
        // goes to showError and unitModules stays unassigned.
        userBaseActivity.request(TeacherSchoolbookUnitModulesRequest().also {
            it.setEndpoint()
            it.putSchoolbook(schoolbook.id)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            unitModules = it
            showModulePicker()
        }, Consumer { e -> userBaseActivity.showError(e) })
        // Uses request code 0. onActivityResult does not check requestCode, so any result is
        // treated as a category.
        categoryLayout.setOnClickListener {
            startActivityForResult(AnkoInternals.createIntent(userBaseActivity, FilterCategoryActivity::class.java, arrayOf(
                    "schoolbook" to schoolbook,
                    "category" to selectedUnit
            )), 0)
        }
    }

    fun showModulePicker() {
        // preselect the current module, or the first one when it is not in the list
        var index = -1
        // Example: with module ids [4, 7, 9] and current id 7, index becomes 1. If nothing matches
        // or suiteDetail is null, index stays -1 and the picker opens at 0.
        for(id in unitModules.map { it.id }) {
            if (id == suiteDetail?.id) {
                index = unitModules.indexOf(unitModules.find { it.id == id })
                break
            }
        }

        val pvOptions = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, options2, options3, v ->
            val suite = unitModules[options1]
            // Picking the module already chosen changes nothing, so the current unit and its
            // picker are kept.
            if (suiteDetail != suite) {
                // a new module resets the unit to its first one
                suiteDetail = suite
                // This is null when the module has no units, and requestQuestionBoxes then returns
                // no rows.
                interpretation = suiteDetail!!.units.firstOrNull()
                refreshData()
                // The unit row gets its click listener only here, after a module change.
                showUnitPicker(suite.units)
            }
        }).let {
            it.setOutSideCancelable(true)
            it.setCancelText("取消")
            it.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
            it.setSubmitText("确定")
            it.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
            it.setSelectOptions(if (index != -1) index else 0)
            it
        }.build<String>()
        // The names are in the same order as unitModules, so options1 indexes both lists.
        pvOptions.setPicker(unitModules.map { it.name }, null, null)
        // Each call replaces the earlier listener, so a tap always shows the latest picker.
        moduleLayout.setOnClickListener {
            pvOptions.show()
        }
    }

    fun showUnitPicker(units: List<Unit2>) {
        // preselect the current unit, or the first one when it is not in the list
        var index = -1
        for (id in units.map { it.id }) {
            if (id == interpretation?.id) {
                index = units.indexOf(units.find { it.id == id })
                break
            }
        }

        val pvOptions = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { options1, options2, options3, v ->
            val unit = units!![options1]
            interpretation = unit
            refreshData()
        }).let {
            it.setOutSideCancelable(true)
            it.setCancelText("取消")
            it.setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
            it.setSubmitText("确定")
            it.setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
            it.setSelectOptions(if (index != -1) index else 0)
            it
        }.build<String>()
        pvOptions.setPicker(units!!.map { it.name }, null, null)
        unitLayout.setOnClickListener {
            pvOptions.show()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-null result replaces the category whatever the result code. A missing or
        // mistyped "category" extra sets it to null through as?.
        if (data == null) return
        selectedUnit = data.getSerializableExtra("category") as? QuestionCategory
        refreshData()
    }

    companion object {
        fun newInstance(schoolbook: Schoolbook): CartFromUnitFragment {
            val fragment = CartFromUnitFragment()
            fragment.arguments = bundleOf("schoolbook" to schoolbook)

            return fragment
        }
    }

    override fun requestQuestionBoxes(beforeRowId: String?): Observable<Rows<QuestionInterpretation>> {
        // Until a unit is set, no request is sent and the list gets no rows.
        if (interpretation == null) return Observable.empty()
        return userBaseActivity.request(QuestionBoxesRequest().also {
            it.setQuestionBoxesPath()
            it.setSchoolbookId(schoolbook.id)
            it.setPrimary(true)
            it.setLimit(pageSize)
            // The first page passes null. Later pages pass a row id to continue after it, with at
            // most pageSize rows each.
            it.setBeforeRowId(beforeRowId)
            it.setTagList(interpretation?.tagList)
            // A null category id means the request is not narrowed to a category.
            it.setCategoryId(selectedUnit?.id)
        })
    }
}
