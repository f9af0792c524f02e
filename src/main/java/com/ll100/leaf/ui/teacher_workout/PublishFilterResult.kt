package com.ll100.leaf.ui.teacher_workout

import android.app.Activity

/**
 * Result code PublishFilterDialog answers with once a unit module and unit are confirmed; the ids
 * come back as the "selectedUnitModuleId" and "selectedUnitId" extras.
 */
object PublishFilterResult {
    val resultCode = Activity.RESULT_FIRST_USER
}
