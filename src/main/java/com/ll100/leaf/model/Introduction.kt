package com.ll100.leaf.model

/**
 * The notice a student sends to a parent to introduce a paid feature, as created by the server.
 */
class Introduction : BaseModel()
