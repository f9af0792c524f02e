/*
 * Gives Gson the full ArrayList<Courseware> type for parsing courseware lists.
 */
package com.ll100.leaf.client

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.Courseware

class CoursewareListToken: TypeToken<ArrayList<Courseware>>()
