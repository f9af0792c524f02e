package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.teacher_workout.PublishFilterResult
import com.xw.repo.VectorCompatTextView
import kotterknife.bindView
import lib.common.layout.ContentLayout

/**
 * Picks a unit module ("unitModules" extra) and one of its units, starting from the
 * "selectedUnitModuleId" and "selectedUnitId" extras; confirming returns both ids under
 * PublishFilterResult.resultCode.
 */
@ContentLayout(R.layout.teacher_publish_filter_dialog)
class PublishFilterDialog : BaseActivity() {
    val moduleText: VectorCompatTextView by bindView(R.id.module_text)
    val unitText: VectorCompatTextView by bindView(R.id.unit_text)
    val cancelButton: Button by bindView(R.id.filter_cancel)
    val confirmButton: Button by bindView(R.id.filter_confirm)

    // -1 means nothing chosen yet.
    var selectedUnitModuleId: Long = -1
    var selectedUnitId: Long = -1
    var unitModules: ArrayList<Textbook> = arrayListOf()

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)
        unitModules = intent.getSerializableExtra("unitModules") as ArrayList<Textbook>
        selectedUnitModuleId = intent.getLongExtra("selectedUnitModuleId", -1)
        selectedUnitId = intent.getLongExtra("selectedUnitId", -1)

        val selectedModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
        val selectedUnit = selectedModule?.units?.firstOrNull { it.id == selectedUnitId }
        if (selectedModule != null && selectedUnit != null) {
            moduleText.text = selectedModule.name
            unitText.text = selectedUnit.name
        }
        bindModulePicker()
        bindUnitPicker(selectedModule?.units)

        cancelButton.setOnClickListener {
            finish()
        }
        confirmButton.setOnClickListener {
            if (selectedUnitModuleId != -1L && selectedUnitId != -1L) {
                val intent = Intent()
                intent.putExtra("selectedUnitModuleId", selectedUnitModuleId)
                intent.putExtra("selectedUnitId", selectedUnitId)
                setResult(PublishFilterResult.resultCode, intent)
                finish()
            } else {
                showToast("请选择单元")
            }
        }
    }

    /**
     * Choosing another module also selects its first unit and rebuilds the unit picker.
     */
    private fun bindModulePicker() {
        val selectedIndex = unitModules.indexOfFirst { it.id == selectedUnitModuleId }
        val picker = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, _, _, _ ->
            val module = unitModules[options1]
            if (module.id != selectedUnitModuleId) {
                selectedUnitModuleId = module.id
                moduleText.text = module.name
                val unit = module.units.firstOrNull()
                selectedUnitId = unit?.id ?: -1
                unitText.text = unit?.name ?: ""
                bindUnitPicker(module.units)
            }
        }).setOutSideCancelable(true)
            .setCancelText("取消")
            .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
            .setSubmitText("确定")
            .setSubmitColor(ContextCompat.getColor(this, R.color.color_danger))
            .setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
            .build<String>()
        picker.setPicker(unitModules.map { it.name }, null, null)
        moduleText.setOnClickListener {
            picker.show()
        }
    }

    /**
     * With no module chosen there are no units to offer, so tapping the unit label asks for a
     * module first.
     */
    private fun bindUnitPicker(units: List<Unit2>?) {
        if (units == null) {
            unitText.setOnClickListener {
                showToast("请先选择模块")
            }
            return
        }
        val selectedIndex = units.indexOfFirst { it.id == selectedUnitId }
        val picker = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, _, _, _ ->
            val unit = units[options1]
            selectedUnitId = unit.id
            unitText.text = unit.name
        }).setOutSideCancelable(true)
            .setCancelText("取消")
            .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
            .setSubmitText("确定")
            .setSubmitColor(ContextCompat.getColor(this, R.color.color_danger))
            .setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
            .build<String>()
        picker.setPicker(units.map { it.name }, null, null)
        unitText.setOnClickListener {
            picker.show()
        }
    }
}
