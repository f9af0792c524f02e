/*
 * Empty interface with no members, implemented as a tag by the request classes.
 */
package com.ll100.leaf.client

interface RequestMarker
