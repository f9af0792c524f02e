/*
 * Lets a teacher choose a module and then one of its units from a list passed in the launching
 * intent, and returns the two ids as the activity result. onCreate reads the initial ids and list,
 * shows the preselected names, and sets up one option picker per text view. Picking a different
 * module resets the unit to that module's first unit and rebuilds the unit picker. Confirm sends
 * both ids back with PublishFilterResult.resultCode; cancel closes without a result.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.widget.Button
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.teacher_workout.PublishFilterResult
import com.xw.repo.VectorCompatTextView
import kotterknife.bindView

class PublishFilterDialog : BaseActivity() {
  val moduleText by bindView<VectorCompatTextView>(R.id.module_text)
  val unitText by bindView<VectorCompatTextView>(R.id.unit_text)
  val cancelButton by bindView<Button>(R.id.filter_cancel)
  val confirmButton by bindView<Button>(R.id.filter_confirm)

  var selectedUnitModuleId: Long? = null
  var selectedUnitId: Long? = null
  var unitModules: ArrayList<Textbook> = arrayListOf()
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.teacher_publish_filter_dialog)

    // Missing extras come back as -1, not null, so both ids hold a value once onCreate has run.
    selectedUnitModuleId = intent.getLongExtra("selectedUnitModuleId", -1)
    selectedUnitId = intent.getLongExtra("selectedUnitId", -1)
    unitModules.addAll(intent.getSerializableExtra("unitModules") as ArrayList<Textbook>)

    // The unit is searched only inside the matched module, and names are shown only when both
    // lookups succeed.
    val selectedModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
    val selectedUnit = selectedModule?.units?.firstOrNull { it.id == selectedUnitId }

    if (selectedModule != null && selectedUnit != null) {
      moduleText.text = selectedModule.name
      unitText.text = selectedUnit.name
    }
    // Both pickers are bound even with no match; the unit picker then gets null and its click
    // shows only a toast.
    bindModulePicker(selectedModule)
    bindUnitPicker(selectedModule?.units)

    cancelButton.setOnClickListener {
      finish()
    }
    confirmButton.setOnClickListener {
      if (selectedUnitModuleId != null && selectedUnitId != null) {
        val intent = Intent()
        intent.putExtra("selectedUnitModuleId", selectedUnitModuleId!!)
        intent.putExtra("selectedUnitId", selectedUnitId!!)
        setResult(PublishFilterResult.resultCode, intent)
        finish()
      } else {
        showToast("")
      }
    }
  }

  fun bindModulePicker(selectedModule: Textbook?) {
    // A -1 result here falls back to the first row in setSelectOptions.
    val selectedOptionPosition = unitModules.indexOfFirst { it.id == selectedUnitModuleId }
    val pvOptions = OptionsPickerBuilder(this) { gradeNum, option2, options3, v ->
      val module = unitModules[gradeNum]
      // first() throws on a module with no units, so each module must have at least one.
      val unit = module.units.first()
      // Choosing the module already selected keeps the current unit.
      if (module.id != selectedUnitModuleId) {
        selectedUnitModuleId = module.id
        moduleText.text = module.name
        selectedUnitId = unit.id
        unitText.text = unit.name
        // The old unit picker holds the previous module's list, so it is replaced with one built
        // from the new module's units.
        bindUnitPicker(module.units)
      }
    }.setOutSideCancelable(true)
      .setCancelText("")
      .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
      .setSubmitText("")
      .setSubmitColor(ContextCompat.getColor(this, R.color.red))
      .setSelectOptions(if (selectedOptionPosition != -1) selectedOptionPosition else 0)
      .build<String>()
    val optionList: List<String> = unitModules.map{
      it.name
    }
    // Only one level of options is used, so only the first index in the callback matters.
    pvOptions.setPicker(optionList, null, null)
    moduleText.setOnClickListener {
      pvOptions.show()
    }
  }

  fun bindUnitPicker(unitOptions: List<Unit2>?) {
    if (unitOptions == null) {
      unitText.setOnClickListener {
        showToast("")
      }
      return
    }
    val selectedOptionPosition = unitOptions.indexOfFirst { it.id == selectedUnitId }
    // options1 indexes unitOptions, the list captured when this picker was built.
    val pvOptions = OptionsPickerBuilder(this) { options1, option2, options3, v ->
      val unit = unitOptions[options1]
      selectedUnitId = unit.id
      unitText.text = unit.name
    }.setOutSideCancelable(true)
      .setCancelText("")
      .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
      .setSubmitText("")
      .setSubmitColor(ContextCompat.getColor(this, R.color.red))
      .setSelectOptions(if (selectedOptionPosition != -1) selectedOptionPosition else 0)
      .build<String>()
    val optionList: List<String> = unitOptions.map{
      it.name
    }
    pvOptions.setPicker(optionList, null, null)
    unitText.setOnClickListener {
      pvOptions.show()
    }
  }
}
