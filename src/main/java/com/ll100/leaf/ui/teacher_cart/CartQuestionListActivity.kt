/*
 * Shows the teacher's cart of chosen questions for the primary teachership's schoolbook, and lets
 * the teacher reorder them by drag, clear them all, add more or go on to create from them. At
 * creation, and again on every CartRefreshEvent, it reads the primary teachership and calls
 * loadSchoolbook. That method chains the schoolbook request into a fetch of the question ids kept
 * in the session. Then, on the main thread, it stores the list, applies the schoolbook, rebuilds
 * the adapter and wires the menu and buttons. Child screens report back through onActivityResult:
 * a returned schoolbook is applied, and finishRequestCode closes this screen too.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxListRequest
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.Product
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.utils.EventBusUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import lib.common.layout.ContentLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

@ContentLayout(R.layout.activity_cart_question_list)
class CartQuestionListActivity : AuthenticatedActivity() {

    /**
     * Read from the teacher account in onSafeCreate and only passed on to CartCreateDialog as
     * "school".
     */
    var primarySchool: Product? = null
        private set
    var teachership: Teachership? = null
        private set
    /**
     * Filled in by loadSchoolbook and replaced by applySchoolbook; the current value is what the
     * adapter, SchoolbookV3Activity, CartAddListActivity and CartCreateDialog receive.
     */
    var schoolbook: Schoolbook? = null
    var questionAdapter: CartQuestionBoxAdapter? = null
        private set
    /**
     * Replaced as a whole on each successful load and emptied in place by clearCart.
     */
    var questions: MutableList<QuestionInterpretation> = mutableListOf()
    val schoolbookTextView: TextView by bindView(R.id.filter_schoolbook_text)
    val schoolbookLayout: RelativeLayout by bindView(R.id.schoolbook_select_section)
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)
    val amountTextView: TextView by bindView(R.id.cart_amount_text)
    val cartCreateButton: Button by bindView(R.id.cart_question_publish)
    val handleAllTextView: TextView by bindView(R.id.cart_handle_all)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Uses request code 0, like the create dialog; onActivityResult tells the two apart only by
     * result code.
     */
    private fun openSchoolbook() {
        startActivityForResult(
            AnkoInternals.createIntent(
                this,
                SchoolbookV3Activity::class.java,
                arrayOf(
                    "schoolbook" to schoolbook,
                    "subjectId" to schoolbook?.subjectId
                )
            ),
            0)
    }


    @Subscribe
    fun onEventMainThread(questionChanged: CartRefreshEvent) {
        teachership = getTeacherAccount().teacherExtra!!.primaryTeachership
        if (this.teachership != null) {
            loadSchoolbook()
        } else {
            showToast("您尚未加入班级")
        }
    }

    /**
     * Builds a new adapter on every call rather than updating the old one, so the empty view is
     * set only when the list is empty at build time.
     */
    fun refreshQuestionList() {
        questionAdapter = CartQuestionBoxAdapter(questions, this, schoolbook)
        if (questions.isEmpty()) {
            val view = layoutInflater.inflate(R.layout.sh_empty_view, recyclerView.parent as ViewGroup, false)
            questionAdapter?.setEmptyView(view)
        }
        // The touch helper is attached before the adapter is installed, so dragging works as soon
        // as rows appear.
        val callback = ItemDragAndSwipeCallback(questionAdapter)
        val touchHelper = ItemTouchHelper(callback)
        questionAdapter?.enableDragItem(touchHelper)
        questionAdapter?.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragMoving(viewHolder: RecyclerView.ViewHolder?, pos: Int, target: RecyclerView.ViewHolder?, targetPos: Int) {
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // Rebind every row of the list
                questionAdapter?.notifyItemRangeChanged(0, questions.size)
            }
        })
        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = questionAdapter
        // For example, 5 questions show "共5题".
        amountTextView.text = "共${questions.size}题"
    }

    /**
     * Drops the stored id list from the session and posts CartChangedEvent for other subscribers,
     * then empties the local list and resets the count label.
     */
    private fun clearCart() {
        session.selectedCartQuestionIds.getAndRemove()
        EventBus.getDefault().post(CartChangedEvent())
        questions.clear()
        questionAdapter?.notifyDataSetChanged()
        amountTextView.text = "共0题"
    }

    /**
     * With no stored ids, or an empty set, it emits an empty list without a request, so the screen
     * still builds and shows its empty view.
     */
    private fun fetchCartQuestions(): Observable<MutableList<QuestionInterpretation>> {
        val ids = session.selectedCartQuestionIds.get()
        if (ids == null || ids.isEmpty()) {
            return Observable.just(mutableListOf())
        } else {
            return request(QuestionBoxListRequest().apply {
                setPath()
                addQuestionIds(ids)
            }).map<MutableList<QuestionInterpretation>> { it }
        }
    }

    /**
     * The questions are fetched only after the schoolbook arrives, and the UI work runs on the
     * main thread after observeOn. The current dialog is dismissed whether the chain succeeds or
     * fails. The menu and button handlers are set again on every successful load.
     */
    private fun loadSchoolbook() {
        request(SchoolbookRequest().apply {
            useSchoolbookEndpoint()
            setTeachership(teachership!!.id)
        }).flatMap(fun(_schoolbook: Schoolbook): Observable<MutableList<QuestionInterpretation>> {
            this.schoolbook = _schoolbook
            this.schoolbookLayout.isEnabled = true
            return fetchCartQuestions()
        }).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
            dismissCurrentDialog()
        }
            .subscribe({ list ->
                questions = list
                // Safe to force here because the flatMap step has already stored the schoolbook.
                applySchoolbook(schoolbook!!)
                refreshQuestionList()
                // The schoolbook is read when the action runs, so a schoolbook picked later is the
                // one passed.
                setMenuAction("增加习题") {
                    startActivity(
                            AnkoInternals.createIntent(this, CartAddListActivity::class.java,
                                arrayOf("schoolbook" to schoolbook)
                        )
                    )
                }

                cartCreateButton.setOnClickListener {
                    if (warnIfNoQuestions()) {
                        return@setOnClickListener
                    }
                    // Takes the adapter's current data, so the order left by any drag is what the
                    // dialog receives.
                    val questionBoxes = questionAdapter?.data
                    startActivityForResult(AnkoInternals.createIntent(this, CartCreateDialog::class.java,
                            arrayOf(
                                "school" to primarySchool,
                                "schoolbook" to schoolbook,
                                "teachership" to teachership,
                                "questionBoxes" to questionBoxes)), 0)
                }

                handleAllTextView.setOnClickListener {
                   if (warnIfNoQuestions()) {
                       return@setOnClickListener
                   }
                   // The dialog can't be cancelled, so the teacher must pick a button, and only
                   // the positive one clears the cart.
                   val builder = AlertDialog.Builder(this)
                   builder.setCancelable(false)
                   builder.setTitle("是否删除")
                   builder.setMessage("您将删除列表中的所有题目")
                   builder.setPositiveButton("确定") { dialog, which ->
                       clearCart()
                   }
                   builder.setNegativeButton("取消") { dialog, which -> }
                   builder.show()
                }
            }, {
                showError(it)
            })
    }

    /**
     * Requires teachership to be set; both callers are reached only after a teachership was found.
     */
    private fun applySchoolbook(schoolbook: Schoolbook) {
        // Store the chosen schoolbook as the default one and as the one of the current teachership
        session.selectedSchoolbookIds.put2("DEFAULT", schoolbook.id)
        session.selectedSchoolbookIds.put2(teachership!!.toCacheKey(), schoolbook.id)
        this.schoolbook = schoolbook
        schoolbookLayout.setOnClickListener {
            openSchoolbook()
        }
        schoolbookTextView.text = schoolbook.fullname
    }


    @Throws(AccountInvalidException::class)
    override fun onSafeCreate(savedInstanceState: Bundle?) {
        super.onSafeCreate(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("组题袋")
        EventBusUtils.registerIfNeeded(this)
        // Set once here, because refreshQuestionList replaces only the adapter.
        recyclerView.layoutManager = LinearLayoutManager(this)
        primarySchool = getTeacherAccount().teacherExtra!!.primarySchool
        teachership = getTeacherAccount().teacherExtra!!.primaryTeachership
        if (teachership != null) {
            loadSchoolbook()
        } else {
            showToast("您尚未加入班级")
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The divider shows only once the list is scrolled away from its top
                val canScroll = recyclerView.canScrollVertically(-1)
                dividerView.visibility = if (canScroll) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    /**
     * RESULT_OK must carry a Serializable "schoolbook" extra, or the cast fails. finishRequestCode
     * is compared against resultCode, so the screen finishes with finishResultCode and its own
     * caller can close in turn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val _schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            applySchoolbook(_schoolbook)
        }
        if (resultCode == finishRequestCode) {
            setResult(finishResultCode)
            finish()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onSafeCreate.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Returns true after a toast when there is no adapter or it holds no rows, and callers then
     * stop.
     */
    fun warnIfNoQuestions(): Boolean {
        val questionBoxes = questionAdapter?.data ?: mutableListOf()
        if (questionBoxes.isEmpty()) {
            showToast("没有题目可供操作")
            return true
        } else {
            return false
        }
    }

    companion object {
        // A child screen returning finishRequestCode closes this screen, which passes finishResultCode on
        private val finishRequestCode = 102
        private val finishResultCode = 103

        /**
         * Lets other screens return or check these codes without reaching the private fields.
         */
        fun getFinishRequestCode(): Int {
            return finishRequestCode
        }

        fun getFinishResultCode(): Int {
            return finishResultCode
        }
    }
}
