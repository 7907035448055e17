/*
 * Runs LoginActivity under Robolectric against AccountApiStub. Each test starts from a reset
 * process and server and checks that the package's launch intent opens this activity. It then
 * fills the form and clicks, and awaits network results with Harness.await, which also drains the
 * main looper. The tests cover form checks that send nothing, the password toggle, a good sign-in
 * that finishes and saves the session, a wrong password, and the forgot-password dialog.
 */
package com.bellezo.vpn.prototype.ui

import android.app.Activity
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bellezo.vpn.prototype.R
import com.bellezo.vpn.prototype.api.ForgotMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AccountApiStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var api: AccountApiStub
    private lateinit var activity: Activity

    @Before
    fun launch() {
        api = Harness.freshProcess()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun submit(email: String, password: String) {
        v<EditText>(R.id.loginEmail).setText(email)
        v<EditText>(R.id.loginPassword).setText(password)
        v<Button>(R.id.loginSubmit).performClick()
    }

    @Test
    fun formChecksSendNothingAndToggleShowsPassword() {
        val error = v<TextView>(R.id.loginError)
        assertEquals(View.GONE, error.visibility)
        // A whitespace-only email counts as empty and is caught before any request.
        submit("  ", PASSWORD)
        assertEquals("请输入邮箱", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        submit(EMAIL, "")
        // Any posted work runs first. The progress bar stays hidden and nobody is signed in, so no
        // request went out.
        Harness.idle()
        assertEquals("请输入密码", error.text.toString())
        assertEquals(View.GONE, v<View>(R.id.loginProgress).visibility)
        assertFalse(AppState.loggedIn)

        val password = v<EditText>(R.id.loginPassword)
        val toggle = v<Button>(R.id.loginTogglePassword)
        toggle.performClick()
        // The toggle switches the input between visible and masked password and relabels itself to
        // match.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        assertEquals("隐藏密码", toggle.text.toString())
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertEquals("显示密码", toggle.text.toString())
    }

    @Test
    fun goodCredentialsSignInLoadHomeAndFinish() {
        // The padded email is trimmed before sending: the server looks accounts up by exact
        // address, and the signed-in address equals EMAIL.
        submit(" $EMAIL ", PASSWORD)
        Harness.await("finish") { activity.isFinishing }
        assertTrue(AppState.loggedIn)
        assertEquals(EMAIL, AppState.email())
        assertEquals(AppState.LinesState.LOADED, AppState.linesState)
        assertTrue(File(activity.noBackupFilesDir, "session.v1.bin").isFile)
    }

    @Test
    fun wrongPasswordShowsTheUnauthorizedText() {
        submit(EMAIL, "wrong")
        val error = v<TextView>(R.id.loginError)
        Harness.await("error") { error.visibility == View.VISIBLE }
        // The server answers a wrong password with 401, which shows the same text as an expired
        // session; the activity stays open and submit is enabled.
        assertEquals("登录已失效，请重新登录。", error.text.toString())
        assertFalse(activity.isFinishing)
        assertFalse(AppState.loggedIn)
        assertTrue(v<Button>(R.id.loginSubmit).isEnabled)
    }

    @Test
    fun forgotDialogStaysOpenWhenEmptyAndPostsTheAddress() {
        v<TextView>(R.id.loginForgot).performClick()
        Harness.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = findEditText(dialog.window!!.decorView)
        input.setText("")
        // An empty address must leave the dialog showing after the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idle()
        assertTrue(dialog.isShowing)
        input.setText("other@example.com")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idle()
        assertFalse(dialog.isShowing)
        // The toast text must be ForgotMessages.SENT, and the server must have recorded exactly
        // the typed address.
        Harness.await("toast") { ShadowToast.getTextOfLatestToast() == ForgotMessages.SENT }
        assertEquals(listOf("other@example.com"), api.resetRequests)
    }

    /**
     * Depth-first search for the first EditText. A leaf that isn't one throws, and runCatching
     * turns that into null so that firstNotNullOf moves on. A group with none throws
     * NoSuchElementException, which its parent skips the same way; at the top, that exception
     * fails the test.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }
        else -> error("none")
    }
}
