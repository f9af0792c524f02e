package com.ll100.leaf.vendor.speech

/**
 * The engine's error 53001: the recording holds too little audio to be scored, so the user has to
 * record again.
 */
class NotEnoughDataException : Exception("音频数据量不足，请重新录音")
