/*
 * Builds a cart filter from a schoolbook, an optional unit module with one of its units, and an
 * optional question category, and returns them to the caller on confirm. Starting values come from
 * the launching intent. The unit modules for the current schoolbook are fetched into units, and
 * the module and unit rows open the selection dialog only once that fetch has succeeded. Each
 * picker reports back through onActivityResult, which updates the fields and labels; a schoolbook
 * change clears the unit choices and starts a new fetch.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterMainActivity
import com.ll100.leaf.ui.teacher_homework.PublishFilterDialog
import com.ll100.leaf.ui.teacher_workout.PublishFilterResult
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.jetbrains.anko.intentFor

@ContentLayout(R.layout.fragment_filter_by_unit)
class CartFilterByUnitActivity : AuthenticatedActivity() {
    lateinit internal var schoolbook: Schoolbook
    lateinit internal var subject: Subject
    internal var unitModule: Textbook? = null
    internal var unit: Unit2? = null
    internal var category: QuestionCategory? = null
    /**
     * Unit modules of the current schoolbook as last fetched. The list is empty until loadUnits
     * succeeds, and ids returned by the dialog are resolved against it.
     */
    internal var units: ArrayList<Textbook> = arrayListOf<Textbook>()

    val bookLayout: RelativeLayout by bindView(R.id.item_book)
    val textbookTextView: TextView by bindView(R.id.filter_schoolbook_tv)
    val unitModuleLayout: RelativeLayout by bindView(R.id.unit_module_layout)
    val unitLayout: RelativeLayout by bindView(R.id.unit_layout)
    val unitModuleTextView: TextView by bindView(R.id.filter_knowledge_tv)
    val unitTextView: TextView by bindView(R.id.filter_unit_tv)
    val categoryLayout: RelativeLayout by bindView(R.id.category_layout)
    val categoryTextView: TextView by bindView(R.id.filter_type_tv)

    private fun initClickListeners() {
        unitModuleLayout.setOnClickListener { openFilterDialog() }
        unitLayout.setOnClickListener { openFilterDialog() }
    }

    /**
     * Sends the whole module list plus the selected ids, which are null when nothing is chosen;
     * the dialog's answer is matched in onActivityResult by PublishFilterResult.resultCode.
     */
    fun openFilterDialog() {
        startActivityForResult(intentFor<PublishFilterDialog>(
                "unitModules" to units,
                "selectedUnitModuleId" to unitModule?.id,
                "selectedUnitId" to unit?.id
        ), 0)
    }

    /**
     * Only writes labels for non-null selections, so it never overwrites placeholder text that
     * onActivityResult has set for cleared values; the schoolbook label is always rewritten.
     */
    fun refreshLabels() {
        textbookTextView.text = schoolbook.fullname
        if (unitModule != null) {
            unitModuleTextView.text = unitModule?.name
        }
        if (unit != null) {
            unitTextView.text = unit?.name
        }
        if (category != null) {
            categoryTextView.text = category!!.name
        }
    }

    fun loadUnits() {
        val unitService = TeacherSchoolbookUnitModulesRequest()
        unitService.setEndpoint()
        unitService.putSchoolbook(schoolbook.id)
        // Results are handled on the main thread because the success path touches views by
        // attaching the click listeners; a failure is shown and leaves the previous list in place.
        request(unitService).observeOn(AndroidSchedulers.mainThread()).subscribe({ units ->
            this.units.clear()
            this.units = units
            this.initClickListeners()
        }, { e ->
            showError(e)
        })
    }

    override fun onSafeCreate(bundle: Bundle?) {
        super.onSafeCreate(bundle)

        setToolbarTitle("按单元")

        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        subject = intent.getSerializableExtra("subject") as Subject
        // Only schoolbook and subject are required by hard casts; the other filters fall back to
        // null when absent or of another type.
        unitModule = intent.getSerializableExtra("filterUnitModule") as? Textbook
        unit = intent.getSerializableExtra("filterUnit") as? Unit2
        category = intent.getSerializableExtra("category") as? QuestionCategory

        refreshLabels()
        loadUnits()

        bookLayout.setOnClickListener {
            startActivityForResult(intentFor<SchoolbookV3Activity>(
                    "schoolbook" to schoolbook,
                    "subjectId" to subject.id
            ), 0)
        }

        // The category picker uses FilterMainActivity.requestCode, so its answer is recognised by
        // request code, unlike the other pickers, which share request code 0.
        categoryLayout.setOnClickListener {
            startActivityForResult(intentFor<FilterCategoryActivity>(
                    "schoolbook" to schoolbook,
                    "category" to category
            ), FilterMainActivity.requestCode)
        }

        // The result carries the current selections, including nulls, under
        // CartFilterBySchoolbookActivity.resultCode.
        setMenuAction("确认") {
            val i = Intent()
            i.putExtra("schoolbook", schoolbook)
            i.putExtra("unitModule", unitModule)
            i.putExtra("unit", unit)
            i.putExtra("category", category)
            setResult(CartFilterBySchoolbookActivity.resultCode, i)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without data nothing changes, and the label refresh at the end is skipped too.
        if (data == null) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook

            unitModule = null
            unit = null
            unitModuleTextView.text = "请选择"
            unitTextView.text = "请选择"
            loadUnits()
        }
        if (resultCode == PublishFilterResult.resultCode) {
            // Ids default to -1 when absent. For example, module id 7 is looked up in units, and
            // the unit id is searched only inside that module's units, so an id that isn't found
            // gives null and the placeholder.
            val unitModuleId = data.getLongExtra("selectedUnitModuleId", -1)
            val unitId = data.getLongExtra("selectedUnitId", -1)
            unitModule = units.find { module -> module.id == unitModuleId }
            unit = unitModule?.units?.find { unit -> unit.id == unitId }
            unitModuleTextView.text = unitModule?.name ?: "请选择"
            unitTextView.text = unit?.name ?: "请选择"
        }
        // This branch keys on the request code, so it runs for any result with data from the
        // category picker; a null category shows 全部题型.
        if (requestCode == FilterMainActivity.requestCode) {
            category = data.getSerializableExtra("category") as? QuestionCategory
            categoryTextView.text = category?.name ?: "全部题型"
        }
        refreshLabels()
    }
}
