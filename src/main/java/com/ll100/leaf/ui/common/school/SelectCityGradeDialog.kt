package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.app.AlertDialog
import com.ll100.leaf.base.AuthenticatedActivity
import com.ll100.leaf.model.User2
import com.ll100.leaf.ui.common.account.AccountSelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity
import org.jetbrains.anko.intentFor

/**
 * Asks a student who has joined no class to set the region and grade, which the app otherwise
 * cannot use to pick subjects and schoolbooks. Students in a class take both from the class.
 */
object SelectCityGradeDialog {

    /**
     * True when the account has no primary class and lacks a primary city or grade.
     */
    fun isNeeded(account: User2): Boolean {
        if (account.studentExtra?.primaryClazz != null) {
            return false
        }
        return account.primaryCity == null || account.primaryGrade == null
    }

    fun show(activity: AuthenticatedActivity, account: User2) {
        if (!isNeeded(account)) {
            return
        }
        val missingCity = account.primaryCity == null
        val missingGrade = account.primaryGrade == null
        val missing = listOfNotNull(if (missingCity) "地区" else null, if (missingGrade) "年级" else null).joinToString("和")

        val builder = AlertDialog.Builder(activity)
            .setTitle("完善资料")
            .setMessage("您尚未加入班级, 也未设置$missing, 设置后将为您推荐对应的教材。")
            .setCancelable(false)
            .setNegativeButton("以后再说", null)
        // The region picker goes province -> city and updates the profile itself; the grade
        // picker does the same for the grade.
        if (missingCity) {
            builder.setPositiveButton("设置地区") { _, _ ->
                activity.startActivity(activity.intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
        }
        if (missingGrade) {
            val grade = { activity.startActivity(activity.intentFor<AccountSelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) }
            if (missingCity) {
                builder.setNeutralButton("设置年级") { _, _ -> grade() }
            } else {
                builder.setPositiveButton("设置年级") { _, _ -> grade() }
            }
        }
        // Shown directly rather than through showDialog, which would dismiss the notice dialog
        // opened just before.
        builder.show()
    }
}
