/*
 * A request exception for a captcha-required status, carrying the parsed Captcha body together
 * with the response headers.
 */
package com.ll100.leaf.client

class ClientCaptchaRequiredException : ClientRequestException {
    val captchaErrorObject: Captcha

    constructor(
        errors: String,
        headers: HashMap<String, String>,
        captchaErrorObject: Captcha
    ) : super(errors, headers) {
        this.captchaErrorObject = captchaErrorObject
    }
}
