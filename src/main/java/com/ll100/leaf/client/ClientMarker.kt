/*
 * Declares an empty marker interface with no members; CommonPageRequest implements it.
 */
package com.ll100.leaf.client

interface ClientMarker
