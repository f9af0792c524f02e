/*
 * Empty subclass of Item that adds no fields or behaviour.
 */
package com.ll100.leaf.model

class StubModel : Item()
