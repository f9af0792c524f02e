/*
 * A request failure with a message. Its lateinit headers and errors throw if read before being
 * set, for example headers after the one-argument constructor.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ValidationErrors

open class ClientRequestException : LeafException {

    constructor(detailMessage: String) : super(detailMessage)

    constructor(detailMessage: String, headers: HashMap<String, String>) : super(detailMessage) {
        this.headers = headers
    }

    lateinit var errors: ValidationErrors
    lateinit var headers: HashMap<String, String>
}
