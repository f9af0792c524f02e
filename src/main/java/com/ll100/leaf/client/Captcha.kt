/*
 * Holds a captcha key and image URL; reading either before assignment throws.
 */
package com.ll100.leaf.client

class Captcha {
    lateinit var captchaKey: String
    lateinit var captchaImageUrl: String
}
