/*
 * A validation failure whose message is the first error message; it keeps all the errors and the
 * response headers.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ValidationErrors

class ClientRequestInvalidException(errors: ValidationErrors, headers: HashMap<String, String>) :
    ClientRequestException(errors.firstErrorMessage()) {

    init {
        this.headers = headers
        this.errors = errors
    }
}
