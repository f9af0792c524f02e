/*
 * Shows one class's detail screen. On creation it reads the class from the intent, then
 * loadNotices runs two requests in parallel: for teachers it fetches teachership infos and
 * teacher-side notices, and for students it fetches the class's teacherships and notices. Both
 * results are written into the shared notices and teacherships fields before setupNoticeList
 * rebuilds the list. The student row opens the student list and becomes clickable only after the
 * first successful load. Returning from child screens with a matching result code reloads
 * everything.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_math.R
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.client.ClazzNoticeListRequest
import com.ll100.leaf.client.StudentClazzTeacherships
import com.ll100.leaf.client.TeacherClazzNotices
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.model.UserProfile as Clazz
import com.ll100.leaf.model.ExpiringNotice
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.BroadcastNoticeAdapter
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import lib.common.layout.ContentLayout

@ContentLayout(R.layout.activity_teacher_clazz_detail)
class ClazzActivity : AuthenticatedActivity() {

    companion object {
        /**
         * Serves as the request code for creating a notice, and is also compared against
         * resultCode in onActivityResult.
         */
        val refreshResultCode = 105
    }
    /**
     * Set in onSafeCreate before loadNotices, because every request builder reads clazz.id;
     * touching it earlier throws.
     */
    lateinit var clazz: Clazz
    /**
     * Replaced wholesale by each successful load; it stays empty until then.
     */
    var notices: List<ExpiringNotice>  = arrayListOf()
    var teacherships: MutableList<Teachership> = arrayListOf()
    val studentShipsRelativeLayout: RelativeLayout by bindView(R.id.teacher_clazz_detail_clazz_item_students)
    val teacherShipsRelativeLayout: RelativeLayout by bindView(R.id.teacher_clazz_detail_clazz_item_teachers)
    val createNoticeLayout: LinearLayout by bindView(R.id.clazz_detail_create_notice_layout)
    val noticesRecycle: RecyclerView by bindView(R.id.clazz_detail_notices_recycle_view)
    val noNoticeLayout: FrameLayout by bindView(R.id.clazz_detail_notices_layout)
    val totalNoticeTextView: TextView by bindView(R.id.clazz_detail_notices_total)

    /**
     * Builds a fresh adapter over the current notices on each call, so it must run after the
     * fields are filled. With zero notices the placeholder layout is shown and the list is hidden.
     */
    private fun setupNoticeList() {
        val adapter = BroadcastNoticeAdapter(notices, this) {
            openNoticeDetail(it)
        }

        if (notices.isEmpty()){
            noNoticeLayout.visibility = View.VISIBLE
            noticesRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticesRecycle.visibility = View.VISIBLE
        }
        // Vertical scrolling is turned off, so the list never scrolls inside its own bounds.
        noticesRecycle.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        noticesRecycle.adapter = adapter
        totalNoticeTextView.setOnClickListener {
            startActivityForResult(
                intentFor<NoticesListActivity>("clazz" to clazz),
                MainContainerFragment.NOTICE_REQUEST_CODE
            )
        }
    }

    private fun openStudentList() {
        val intent = Intent(this, StudentListActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        intent.putExtra("clazz", clazz)
        // Only teachers pass a teachership. find returns null when no loaded teachership has this
        // class's id, and that null is put into the extra.
        if (this.getCurrentAccount().isTeacher) {
            val teachership =
                teacherships.find { it.clazzId == clazz.id }
            intent.putExtra("teachership", teachership)
        }
        startActivity(intent)
    }

    private fun openNoticeDetail(notice: ExpiringNotice) {
        startActivityForResult(
            intentFor<NoticesDetailActivity>(
                "notice" to notice,
                "clazz" to clazz
            ), MainContainerFragment.NOTICE_REQUEST_CODE
        )
    }
    /**
     * Observable.zip emits once both requests have emitted, pairing their first results. If either
     * request fails, the error consumer runs instead and the fields are left unchanged.
     */
    private fun loadNotices() {
        showProgress("加载中.....")
        var zip: Observable<String>
        if (this.getCurrentAccount().isTeacher) {
            zip = Observable.zip(
                requestTeachershipInfos(),
                requestTeacherClazzNotices(),
                BiFunction<ArrayList<TeachershipInfo>, ArrayList<ExpiringNotice>, String> { t1: ArrayList<TeachershipInfo>, t2: ArrayList<ExpiringNotice> ->
                    teacherships.clear()
                    // The existing list object is cleared and refilled from each info's
                    // teachership, so its contents always match the latest response.
                    teacherships.addAll(t1.map { it.teachership })
                    notices = t2
                    "OK"
                })
        } else {
            zip = Observable.zip(
                requestClazzTeacherships(),
                requestClazzNotices(),
                BiFunction<ArrayList<Teachership>, ArrayList<ExpiringNotice>, String> { t1: ArrayList<Teachership>, t2: ArrayList<ExpiringNotice> ->
                    teacherships = t1
                    notices = t2
                    "OK"
                })
        }
        zip
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<String> {
                dismissCurrentDialog()
                setupNoticeList()
                // The listener is attached after data arrives, so openStudentList sees loaded
                // teacherships. Each reload attaches it again, replacing the earlier listener.
                studentShipsRelativeLayout.setOnClickListener {
                    openStudentList()
                }
            }, Consumer<Throwable> {
                // The progress dialog is dismissed on both outcomes, so a failed load does not
                // leave it showing.
                dismissCurrentDialog()
                showError(it)
            })
    }

    /**
     * Each request builder is configured inside apply and handed to request, which returns the
     * observable that loadNotices zips.
     */
    fun requestClazzNotices(): Observable<ArrayList<ExpiringNotice>> {
        return request(ClazzNoticeListRequest().apply {
            this.setPath()
            this.setClazzId(clazz.id)
            this.setFilterAvailable()
        })
    }

    fun requestClazzTeacherships(): Observable<ArrayList<Teachership>> {
        return request(StudentClazzTeacherships().apply {
            this.usePathTeacherships()
            this.setClazz(clazz.id)
        })
    }

    fun requestTeacherClazzNotices(): Observable<ArrayList<ExpiringNotice>> {
        return request(TeacherClazzNotices().apply {
            this.usePathNotices()
            this.setClazz(clazz.id)
            this.filterAvailable()
        })
    }

    /**
     * This is the only request that takes no class id; the teacher branch pairs its infos with
     * class notices.
     */
    fun requestTeachershipInfos(): Observable<ArrayList<TeachershipInfo>> {
        return request(TeacherTeachershipInfos().apply {
            this.usePathTeachershipInfos()
        })
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        clazz = this.intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle(clazz.fullname)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        loadNotices()
        // Only teachers see the create-notice entry. Creating a notice returns through
        // onActivityResult and can trigger a reload.
        if (this.getCurrentAccount().isTeacher) {
            createNoticeLayout.visibility = View.VISIBLE
            createNoticeLayout.setOnClickListener {
                startActivityForResult(
                    intentFor<CreateNoticeActivity>("clazz" to clazz),
                    refreshResultCode
                )
            }
        }
        teacherShipsRelativeLayout.setOnClickListener {
            val intent = Intent(this@ClazzActivity, TeacherListActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            intent.putExtra("clazz", clazz)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The reload is chosen by resultCode alone; requestCode is not checked, so any child
        // screen that returns one of these three values causes notices and teacherships to be
        // fetched again.
        if (resultCode == refreshResultCode || resultCode == MainContainerFragment.NOTICE_REQUEST_CODE ||
            resultCode == NoticesDetailActivity.getResultCode()
        ) {
            loadNotices()
        }
    }
}
