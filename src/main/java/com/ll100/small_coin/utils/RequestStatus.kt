/*
 * Three request states whose ordinals run PENDING 0, COMPLETED 1, REQUESTING 2.
 */
package com.ll100.small_coin.utils

enum class RequestStatus {
    PENDING, COMPLETED, REQUESTING;
}
