/*
 * Release record; every field is lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package com.ll100.small_coin.model

import com.ll100.leaf.model.Mappable
import java.io.Serializable
import java.util.Date

class AppVersion: Mappable, Serializable {
    lateinit var version: String
    lateinit var revision: String
    lateinit var changelogs: String
    lateinit var downloadUrl: String
    lateinit var publishedOn: Date
}
