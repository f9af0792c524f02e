/*
 * Pairs a nullable row id with a mutable list of items of type T.
 */
package com.ll100.leaf.model

class Rows<T>(var rowId: String?, var data: ArrayList<T>): BaseModel() {
}
