/*
 * Wraps the inherited responseType in ArrayList so that responses parse as lists.
 */
package com.ll100.leaf.client

import com.ll100.leaf.utils.ParameterizedTypeImpl

abstract class ListRequest<T> : ApiRequest<ArrayList<T>>() {
  init {
    responseType = ParameterizedTypeImpl(ArrayList::class.java, this.responseType)
  }
}
