/*
 * Thrown on a 401 response or on a 400 response whose body reports invalid_grant.
 */
package com.ll100.leaf.client

class ClientUnauthorizedException(detailMessage: String) : ClientRequestException(detailMessage)
