/*
 * An activity laid out as a dialog that turns the teacher's cart of questions into a new test
 * paper. On creation it reads the school, schoolbook and question list from intent extras and
 * loads the schoolbook's modules. Once they arrive, a module picker is wired up, and picking a
 * module builds the unit picker; the chosen ids and the share switch state are kept in fields.
 * Confirming sends all of these, with the title and question ids, in one create request. On
 * success it posts cart events, clears the session's selected ids and finishes with a result.
 */
package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.ll100.bang_math.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.StorehouseTestPaperCreateRequest
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.model.Product
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.xw.repo.VectorCompatTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import kotlin.properties.ReadOnlyProperty
import org.greenrobot.eventbus.EventBus

@ContentLayout(R.layout.dialog_cart_create)
class CartCreateDialog : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * Null when the "school" extra is absent; in that case the create request gets a null school
     * id.
     */
    var school: Product? = null
        private set
    val titleTextView: EditText by bindView(R.id.cart_test_paper_title)
    private val moduleTextViewProperty: ReadOnlyProperty<CartCreateDialog, VectorCompatTextView> =
        bindView(R.id.cart_test_paper_title_module)
    val moduleTextView: VectorCompatTextView by moduleTextViewProperty
    private val unitTextViewProperty: ReadOnlyProperty<CartCreateDialog, VectorCompatTextView> =
        bindView(R.id.cart_test_paper_title_unit)
    val unitTextView: VectorCompatTextView by unitTextViewProperty
    private val cancelButtonProperty: ReadOnlyProperty<CartCreateDialog, Button> =
        bindView(R.id.filter_cancel)
    val cancelButton: Button by cancelButtonProperty
    private val confirmButtonProperty: ReadOnlyProperty<CartCreateDialog, Button> =
        bindView(R.id.filter_confirm)
    val confirmButton: Button by confirmButtonProperty

    private val switcherProperty: ReadOnlyProperty<CartCreateDialog, SwitchCompat> =
        bindView(R.id.cart_test_paper_switcher)
    val switcher: SwitchCompat by switcherProperty

    /**
     * Set only through the pickers. unitId stays null until a module is first picked, and it is
     * passed to the create request as is.
     */
    var moduleId: Long? = null
    var unitId: Long? = null
    /**
     * Mirrors the switcher through onCheckedChanged and is read only when confirm is pressed.
     */
    var switchChecked = false
        private set
    lateinit var schoolbook: Schoolbook
    /**
     * Replaced with the loaded list. The module picker's option indexes map straight onto this
     * list's positions.
     */
    var modules = arrayListOf<Textbook>()
    var questionBoxes = arrayListOf<QuestionInterpretation>()
        private set

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        this.school = intent.getSerializableExtra("school") as Product?
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // Required extra: the cast fails when it is missing.
        val teachership: Teachership = intent.getSerializableExtra("teachership") as Teachership
        questionBoxes = intent.getSerializableExtra("questionBoxes") as ArrayList<QuestionInterpretation>

        val unitModulesRequest = TeacherSchoolbookUnitModulesRequest()
        unitModulesRequest.setEndpoint()
        unitModulesRequest.putSchoolbook(schoolbook.id)
        // The result is handled on the main thread: map swaps in the new module list, then
        // subscribe builds the picker, so the picker always sees the loaded modules.
        request(unitModulesRequest).observeOn(AndroidSchedulers.mainThread())
            .map {
                modules.clear()
                modules = it
            }
            .subscribe(
                {
                    // The module text view gets its click listener only here, so the picker opens
                    // only after the modules have loaded.
                    showModulePicker()
                },
                ::showError
            )

        switcher.setOnCheckedChangeListener(this)

        cancelButton.setOnClickListener {
            finish()
        }
        confirmButton.setOnClickListener {
            showProgress("正在生成试卷")
            // The empty-title check comes after showProgress, so on this path the progress dialog
            // is closed again and no request is sent.
            if (titleTextView.text.isEmpty()) {
                dismissCurrentDialog()
                showToast("请填写课件名称")
                return@setOnClickListener
            }
            val paperTest = StorehouseTestPaperCreateRequest()
            // Question ids are sent in the same order as the cart's question boxes.
            val newList = questionBoxes.map { it.question.id }
            paperTest.useStorehouseEndpoint()
            paperTest.setTitle(titleTextView.text.toString())
            paperTest.setSchoolbookId(schoolbook.id)
            paperTest.setShared(switchChecked)
            paperTest.setErrorbagUnitId(unitId)
            paperTest.setSchoolId(school?.id)
            paperTest.setQuestionIds(newList)
            // doFinally closes the progress dialog on both success and error.
            request(paperTest).observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    dismissCurrentDialog()
                }
                .subscribe(
                    {
                        // Success path: announce the deletion, take the selected ids out of the
                        // session, announce the change, set the result for the calling list
                        // screen, then close.
                        EventBus.getDefault().post(CartDeleteEvent())
                        session.selectedCartQuestionIds.getAndRemove()
                        EventBus.getDefault().post(CartChangedEvent())
                        setResult(CartQuestionListActivity.getFinishRequestCode())
                        finish()
                    },
                    {
                        showError(it)
                    }
                )

        }
    }


    fun showModulePicker() {
        // Gives -1 when moduleId is null or no longer among the modules, and the picker then falls
        // back to the first row.
        val selectedIndex : Int = modules.indexOfFirst { it.id == moduleId }


        val pickerView = OptionsPickerBuilder(
            this,
            OnOptionsSelectListener { options1, options2, options3, v ->
                val moduleItem = modules[options1]
                // Picking a module preselects that module's first unit.
                val unitItem = moduleItem.units.first()
                // Picking the current module again changes nothing, so an earlier unit choice
                // survives. For example, with moduleId 5, picking 5 is ignored, while picking 7
                // sets unitId to the first unit of 7 and rebuilds the unit picker.
                if (moduleId == null || moduleId != moduleItem.id) {
                    moduleId = moduleItem.id
                    moduleTextView.text = moduleItem.name
                    unitId = unitItem.id
                    unitTextView.text = unitItem.name
                    showUnitPicker(moduleItem.units)
                }
            }).setOutSideCancelable(true)
            .setCancelText("取消")
            .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
            .setSubmitText("确定")
            .setSubmitColor(ContextCompat.getColor(this, R.color.color_danger))
            .setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
            .build<String>()
        // Only the first column is filled, so options1 in the listener is an index into modules.
        pickerView.setPicker(modules.map { it.name }, null, null)
        moduleTextView.setOnClickListener {
            pickerView.show()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        switchChecked = isChecked
    }

    /**
     * Builds a one-column picker over the given units and binds it to the unit text view. A null
     * list instead binds a hint toast.
     */
    fun showUnitPicker(units: List<Unit2>?) {
        if (null == units) {
            unitTextView.setOnClickListener {
                showToast("请先选择模块")
            }
            return
        }

        // Right after a module change, unitId is that module's first unit, so the picker opens on
        // row 0.
        val selectedIndex = units.indexOfFirst { it.id == unitId }

        val pickerview =
            OptionsPickerBuilder(this, object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {

                    // options1 indexes units, because the picker rows are built from the same list
                    // in the same order.
                    val unitItem = units[options1]
                    unitId = unitItem.id
                    unitTextView.text = unitItem.name
                }
            }).setOutSideCancelable(true)
                .setCancelText("取消")
                .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
                .setSubmitText("确定")
                .setSubmitColor(ContextCompat.getColor(this, R.color.color_danger))
                .setSelectOptions(if (selectedIndex != -1) selectedIndex else 0)
                .build<String>()

        pickerview.setPicker(units.map { it.name }, null, null)

        // Each call replaces the earlier listener, so tapping the unit field always opens the
        // picker for the latest module.
        unitTextView.setOnClickListener {
            pickerview.show()
        }
    }
}
