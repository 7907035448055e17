/*
 * Checks the status-to-message mapping for the forgot and reset password calls, the order of the
 * reset body's keys, and the email and code shape checks.
 */
package com.bellezo.vpn.prototype.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForgotMessagesTest {
    @Test
    fun resultTextsAndShapes() {
        assertEquals(ForgotMessages.SENT, ForgotMessages.forgotResult(204))
        // Only 204 counts as sent; a 200 gets the unified failure text.
        assertEquals(ForgotMessages.UNIFIED_FAIL, ForgotMessages.forgotResult(200))
        assertEquals(ForgotMessages.RESET_OK, ForgotMessages.resetResult(200))
        assertEquals(ForgotMessages.RESET_OK, ForgotMessages.resetResult(204))
        assertEquals(ForgotMessages.RESET_FAIL, ForgotMessages.resetResult(400))
        assertEquals(listOf("email", "code", "password"), ForgotMessages.resetBodyKeys())
        // Spaces around the address are allowed.
        assertTrue(ForgotMessages.isEmailShape(" a.b@mail.example.com "))
        // Refused: empty text, no dot in the domain, an empty local part, a repeated or extra @, a
        // space, a domain starting or ending with a dot, and a 255-character address.
        for (bad in listOf("", "a@b", "@b.co", "a@@b.co", "a@b@c.co", "a b@c.co", "a@.co", "a@co.", "a@" + "b".repeat(250) + ".co")) {
            assertFalse(bad, ForgotMessages.isEmailShape(bad))
        }
        assertTrue(ForgotMessages.isCodeShape("012345"))
        // A code is exactly six digits: a leading zero is fine, a leading space is not.
        for (bad in listOf("12345", "1234567", "12a456", " 123456")) assertFalse(bad, ForgotMessages.isCodeShape(bad))
    }
}
