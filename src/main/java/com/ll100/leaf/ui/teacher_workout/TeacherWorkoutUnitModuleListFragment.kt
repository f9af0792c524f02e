/*
 * Lets a teacher pick a schoolbook, then a module and a unit within it, and lists the public
 * coursewares for that unit grouped into sections, opening a publish screen when one is tapped.
 * onLoadData reads the arguments and triggers loadUnitModules. Its response restores the module
 * and unit from the saved ids, refreshes the labels and rebinds both picker sections. Every change
 * of module or unit goes through updateSelectionTexts, which also calls loadTextbooks, so each
 * selection issues a fresh search and rebuilds the adapter. The selected coursewares list is
 * shared with the adapter and the publish screens, and onClazzesLoaded refills it in place.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import lib.common.layout.ContentLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ll100.bang_math.R
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.CoursewareRef as ChoseCourseware
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.CoursewareCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseLeafFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.internals.AnkoInternals
import kotterknife.bindView
import java.io.Serializable

/**
 * The module and unit sections only respond to taps after loadUnitModules has answered, since
 * their click listeners are set there.
 */
@ContentLayout(R.layout.fragment_teacher_workathon_unit_module_list)
class TeacherWorkoutUnitModuleListFragment: BaseLeafFragment(), SwipeRefreshLayout.OnRefreshListener, ClazzesCallback {

    val filterModuleTextView: TextView by bindView(R.id.filter_module)
    val filterUnitTextView: TextView by bindView(R.id.filter_unit)

    val schoolbookSelectSection: RelativeLayout by bindView(R.id.schoolbook_select_section)
    val moduleSelectSection: RelativeLayout by bindView(R.id.module_select_section)
    val unitSelectSection: RelativeLayout by bindView(R.id.unit_select_section)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    var examMode = false

    lateinit var clazz: Clazz
    lateinit var schoolbookV3: Schoolbook
    lateinit var unitModules: List<Textbook>

    /**
     * These ids survive reloads of unitModules; selectedUnitModule and selectedUnit are looked up
     * from them each time loadUnitModules answers, and become null when no id matches.
     */
    var selectedUnitModuleId: Long? = null //模块
    var selectedUnitId: Long? = null  //单元
    var subjectId: Long = 0

    /**
     * Assigned only when a loadTextbooks response arrives, so onClazzesLoaded needs at least one
     * finished search before it is called.
     */
    lateinit var recyclerAdapterContainer: UnitGroupAdapter

    var selectedUnitModule: Textbook? = null
    var selectedUnit: Unit2? = null

    /**
     * Shared by reference with each UnitGroupAdapter and the publish intents; onClazzesLoaded
     * refills it rather than replacing it.
     */
    var choseCoursewares: ArrayList<ChoseCourseware> = arrayListOf() //发布的已选择课件

    /**
     * Opens the publish screen that matches textbook.lookupBy and passes it the current filters;
     * for example "grouping" opens PublishTextbookGroupingActivity, while null or any unlisted
     * value falls through to PublishTextbookCoursewareListActivity.
     */
    private fun startPublishActivity(textbook: CoursewareCategory) {
        val params = arrayOf("clazz" to clazz,
                "schoolbook" to schoolbookV3,
                "filterModule" to selectedUnitModule, //模块
                "filterUnit" to selectedUnit, //单元
                "textbook" to textbook,
                "unitModules" to unitModules,
                "choseCoursewares" to choseCoursewares,
                "filter" to "public",//here just search public coursewares
                "isExamMode" to examMode)
        val targetPublishActivity = when(textbook.lookupBy) {
            "unit_text" -> PublishTextbookUnitTextActivity::class.java
            "unit" -> PublishTextbookUnitActivity::class.java
            "grouping" -> PublishTextbookGroupingActivity::class.java
            else -> PublishTextbookCoursewareListActivity::class.java
        }
        // Started from the activity, so the result goes to the activity's onActivityResult, not to
        // this fragment's, which handles the schoolbook screen.
        userBaseActivity.startActivityForResult(AnkoInternals.createIntent(userBaseActivity, targetPublishActivity, params), 0)
    }

    /**
     * Shows placeholder labels for a null module or unit and then always reloads the coursewares,
     * so every call issues a network request.
     */
    private fun updateSelectionTexts() {
        filterModuleTextView.text = selectedUnitModule?.name?: "作业的模块"
        filterUnitTextView.text = selectedUnit?.name ?: "作业的单元"
        loadTextbooks()
    }

    fun showUnitModulePicker() {

        // This is -1 when no module has the saved id, and the picker then defaults to the first
        // row.
        val unitModuleIndex = unitModules.indexOfFirst { it.id == selectedUnitModuleId }

        // options1 is the row index in the single column, which lines up with unitModules because
        // the picker lists their names in the same order.
        val moduleCheckedListener = OnOptionsSelectListener { options1, _, _, _ ->

            val unitModule = unitModules[options1]
            // A module with no units leaves the unit unset; the selection below uses
            // firstOrNull for the same value.
            val unit = unitModule.units.firstOrNull()  //获取第一个单元

            // Picking the module already selected changes nothing and does not reload.
            if (selectedUnitModule != unitModule) {  //选择了不同的模块时更新选择并打开单元选择

                selectedUnitModuleId = unitModule.id
                selectedUnitId = unit?.id

                //选择的model unit
                selectedUnitModule = unitModule
                selectedUnit = selectedUnitModule?.units?.firstOrNull()

                updateSelectionTexts()  //更新选择的texts

                // Binds the new module's units to the unit section, so the next tap lists them;
                // the default row is the first unit, since selectedUnitId now holds its id.
                showUnitPicker(unitModule.units)
            }
        }

        val pickerBuilder = OptionsPickerBuilder(userBaseActivity, moduleCheckedListener)

        pickerBuilder.apply {
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))

            //设置默认选中的选项
            setSelectOptions(if (unitModuleIndex != -1)  unitModuleIndex else 0)
        }

        // The picker is built here but only shown when the module section is tapped; each call
        // replaces that section's click listener with one for a new picker.
        val modulePicker = pickerBuilder.build<String>()
        modulePicker.setPicker(unitModules.map { it.name }, null, null)

        val cancelListener = ModulePickerCancelListener(modulePicker)
        moduleSelectSection.setOnClickListener(cancelListener)
    }

    override fun onRefresh() {
        loadUnitModules()
    }

    /**
     * Works like the module picker but over the given units; any pick, even the current unit,
     * updates the selection and reloads the coursewares.
     */
    fun showUnitPicker(units: List<Unit2>) {

        val unitIndex = units.indexOfFirst { it.id == selectedUnitId }

        val unitCheckedListener = OnOptionsSelectListener { options1, _, _, _ ->
            val unit = units[options1]
            selectedUnitId = unit.id
            selectedUnit = unit
            updateSelectionTexts()
        }

        val pickerBuilder = OptionsPickerBuilder(userBaseActivity, unitCheckedListener)
        with(pickerBuilder) {
            setOutSideCancelable(true)
            setCancelText("取消")
            setCancelColor(ContextCompat.getColor(userBaseActivity, R.color.teacher_theme))
            setSubmitText("确定")
            setSubmitColor(ContextCompat.getColor(userBaseActivity, R.color.color_danger))
            setSelectOptions(if (unitIndex != -1)  unitIndex else 0)
        }
        val unitPicker = pickerBuilder.build<String>()
        unitPicker.setPicker(units.map { it.name }, null, null)

        val cancelListener = UnitPickerCancelListener(unitPicker)
        unitSelectSection.setOnClickListener(cancelListener)
    }

    /**
     * Both listener classes only show the picker they hold; a new instance replaces the section's
     * listener whenever a picker is rebuilt.
     */
    private class ModulePickerCancelListener(private val picker: OptionsPickerView<String>): View.OnClickListener {
        override fun onClick(v: View) {
            picker.show()
        }
    }

    private class UnitPickerCancelListener(private val picker: OptionsPickerView<String>): View.OnClickListener {
        override fun onClick(v: View) {
            picker.show()
        }
    }

    fun loadTextbooks() {
        val request = TeacherTextbookSearchRequest()
        request.setEndpoint()
        request.putSchoolbookId(this.schoolbookV3.id)
        request.putFilter("public")
        request.putFactions(listOf("unit"))
        request.putTagList(this.selectedUnit)
        // In exam mode the search is further narrowed by putCoursewareType.
        if (examMode) {
            request.putCoursewareType()
        }
        userBaseActivity.request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { response ->
                    swipeRefreshLayout.isRefreshing = false
                    // Entries with a null teacherGrouping go under "拓展"; for example groupings A,
                    // null, A give two groups: A with two entries and 拓展 with one.
                    val grouped = response.groupBy { element -> element.teacherGrouping?: "拓展" }
                    // A new adapter replaces the old one on every response, and each holds the
                    // same choseCoursewares list.
                    recyclerAdapterContainer = UnitGroupAdapter(grouped, choseCoursewares) { textbook ->
                        //这里最后是一个函数，点击调用该函数，带入参数textbook, 在使用lamda表达式时，当传入函数只有一个参数的时候，我们可以省略参数名称，使用默认参数it代替
                        startPublishActivity(textbook)
                    }
                    recyclerView.adapter = recyclerAdapterContainer
                }, { e -> userBaseActivity.showError(e) })
    }

    fun loadUnitModules() {
        val request = TeacherSchoolbookUnitModulesRequest()
        request.setEndpoint()
        request.putSchoolbook(this.schoolbookV3.id)

        userBaseActivity.request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { response ->
                    unitModules = response
                    // If the saved module id is -1, 0 or no longer present, both selections become
                    // null; if only the unit id is missing, just the unit becomes null, and the
                    // labels fall back to their placeholders.
                    selectedUnitModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }  //获取单元模块
                    selectedUnit = selectedUnitModule?.units?.firstOrNull { it.id == selectedUnitId }  //获取单元
                    updateSelectionTexts()  //更新选择的textView信息
                    // Both pickers are rebuilt from the new list; with no module selected, the
                    // unit section is left without a click listener, so tapping it does nothing.
                    showUnitModulePicker()
                    selectedUnitModule?.let { showUnitPicker(it.units) } ?: unitSelectSection.setOnClickListener(null)
                }, { e -> userBaseActivity.showError(e) })
    }

    /**
     * Clearing and refilling keeps the list object that the adapter and publish intents already
     * hold, so notifyDataSetChanged redraws with the new selection.
     */
    override fun onClazzesLoaded(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerAdapterContainer.notifyDataSetChanged()
    }

    /**
     * Redraws the list when the fragment is shown again, in case the shared selection changed in
     * the meantime; ?. skips this before the first search has set an adapter.
     */
    override fun onShow() {
        recyclerView.adapter?.notifyDataSetChanged()
        super.onShow()
    }

    companion object Factory {
        /**
         * Packs every argument into the bundle that onLoadData later reads back; the
         * choseCoursewares list is cast to Serializable for the bundle and read back as an
         * ArrayList.
         */
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook,
                        selectedUnitModuleId: Long?, selectedUnitId: Long?,
                        choseCoursewares: List<ChoseCourseware>, subjectId: Long, isExamMode: Boolean): TeacherWorkoutUnitModuleListFragment {
            val fragment = TeacherWorkoutUnitModuleListFragment()
            fragment.arguments = bundleOf("clazz" to clazz,
                    "schoolbook" to schoolbook,
                    "selectedUnitModuleId" to selectedUnitModuleId,
                    "selectedUnitId" to selectedUnitId,
                    "choseCoursewares" to choseCoursewares as Serializable,
                    "subjectId" to subjectId,
                    "examMode" to isExamMode)
            // examMode is put in the arguments and also set as a field, so it is kept if the system
            // recreates the fragment.
            fragment.examMode = isExamMode
            return  fragment
        }
    }

    /**
     * requestCode is not checked, and a result other than RESULT_OK keeps the current schoolbook
     * and selections.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            // data!! relies on the schoolbook screen returning an intent with a "schoolbook" extra
            // whenever it reports RESULT_OK.
            schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookNameTextView.text = schoolbookV3.fullname

            // Setting -1 drops the old module and unit ids, so loadUnitModules resolves both
            // selections to null unless an item has id -1, and the labels fall back to their
            // placeholders.
            selectedUnitModuleId = -1
            selectedUnitId = -1

            loadUnitModules()  //重新加载选择的课本
        }
    }

    /**
     * The fields must be read from the arguments first, since the listeners and the load below use
     * schoolbookV3.
     */
    override fun onLoadData() {
        clazz = arguments!!.getSerializable("clazz") as Clazz
        schoolbookV3  = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0)
        examMode = arguments!!.getBoolean("examMode")
        // A null id given to newInstance reads back as 0 here, because getLong returns its default
        // for a missing or null entry.
        selectedUnitModuleId = arguments!!.getLong("selectedUnitModuleId")
        selectedUnitId = arguments!!.getLong("selectedUnitId")
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Pull-to-refresh is turned off for the user; the layout only shows the spinner while
        // loading.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setOnRefreshListener(this)

        schoolbookSelectSection.setOnClickListener {
            val params = arrayOf("schoolbook" to schoolbookV3, "subjectId" to subjectId)
            // Started from the fragment, so the chosen schoolbook comes back through this
            // fragment's onActivityResult.
            startActivityForResult(AnkoInternals.createIntent(userBaseActivity, SchoolbookV3Activity::class.java, params), 0)
        }

        schoolbookNameTextView.text = schoolbookV3.fullname
        // Posting defers the spinner and the first load until the layout is attached; the chain
        // runs loadUnitModules, then updateSelectionTexts and loadTextbooks, whose success clears
        // the spinner.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }
}
