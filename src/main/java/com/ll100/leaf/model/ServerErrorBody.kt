package com.ll100.leaf.model

/**
 * Body the server sends with a 503; reason is the message to show, when given.
 */
class ServerErrorBody : BaseModel() {
    var reason: String? = null
}
