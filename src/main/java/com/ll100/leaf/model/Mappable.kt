package com.ll100.leaf.model

/**
 * Marks a type whose fields map one to one onto JSON (through GsonHelper) or onto a plain map, so
 * it can be sent to the server, a JS bridge or another screen as it is.
 */
interface Mappable
