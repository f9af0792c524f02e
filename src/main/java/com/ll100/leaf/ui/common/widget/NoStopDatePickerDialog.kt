/*
 * Wraps DatePickerDialog so that stopping the dialog skips the base class's stop handling.
 */
package com.ll100.leaf.ui.common.widget

import android.app.DatePickerDialog
import android.content.Context

/**
 * onStop 时不调用 DatePickerDialog 的默认处理
 */
class NoStopDatePickerDialog : DatePickerDialog {
	constructor(context: Context, listener: DatePickerDialog.OnDateSetListener?, year: Int, month: Int, dayOfMonth: Int) : super(context, listener, year, month, dayOfMonth) {

	}

	/**
	 * The body is empty and does not call super, so none of the base onStop logic runs when the
	 * dialog stops.
	 */
	override fun onStop() {
	}
}
