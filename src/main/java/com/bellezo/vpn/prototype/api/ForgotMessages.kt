package com.bellezo.vpn.prototype.api

/**
 * Forgot/reset password flow: endpoint paths, request body keys, result copy and
 * input shape checks.
 */
object ForgotMessages {
    const val FORGOT_PATH = "/api/v1/customer/auth/password/forgot"
    const val RESET_PATH = "/api/v1/customer/auth/password/reset"

    /** /forgot 204 — code sent copy. */
    const val SENT =
        "如果该邮箱已注册，重置验证码已发送。请查收邮件（含垃圾邮件箱），验证码将在 10 分钟后失效。"

    /** /forgot any status other than 204 — send failure copy. */
    const val UNIFIED_FAIL = "验证码发送失败，请稍后再试。"

    /** /reset 200/204 success copy. */
    const val RESET_OK = "密码已重置，请使用新密码登录。"

    /** /reset any other status — invalid/expired code. */
    const val RESET_FAIL = "验证码无效或已过期，请重新获取。"

    /** /forgot request JSON body keys. */
    fun forgotBodyKeys(): List<String> = listOf("email")

    /** /reset request JSON body keys. */
    fun resetBodyKeys(): List<String> = listOf("email", "code", "password")

    /** /forgot result copy: 204 = sent, anything else = failure. */
    fun forgotResult(status: Int): String =
        if (status == 204) SENT else UNIFIED_FAIL

    /** /reset result copy: 200 or 204 = success, anything else = failure. */
    fun resetResult(status: Int): String =
        if (status == 200 || status == 204) RESET_OK else RESET_FAIL

    /** Not blank, at most 254 chars, no spaces, exactly one '@' and a dotted domain part. */
    fun isEmailShape(email: String): Boolean {
        val e = email.trim()
        return e.isNotEmpty() && e.length <= 254 && !e.contains(' ') &&
            e.indexOf('@') > 0 && e.indexOf('@') == e.lastIndexOf('@') &&
            e.substring(e.indexOf('@') + 1).let { it.contains('.') && !it.startsWith('.') && !it.endsWith('.') }
    }

    /** Reset code must be exactly six digits. */
    fun isCodeShape(code: String): Boolean =
        code.matches(Regex("^\\d{6}$"))

    /** No login-code paths are known; always empty. */
    fun guessedLoginCodePaths(): List<String> = emptyList()
}
