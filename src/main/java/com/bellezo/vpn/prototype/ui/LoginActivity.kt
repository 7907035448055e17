/*
 * Runs the customer sign-in screen: it reads an email and password, rejects either when empty, and
 * hands them to AppState.login, finishing the activity when the callback reports no error and
 * otherwise showing the humanized error. A loading flag, together with disabled inputs, keeps a
 * second submit from starting while one is pending. A separate dialog posts a password-reset
 * request on a plain background thread and reports the outcome in a toast whose text comes from
 * ForgotMessages. Results from background work are moved back to the UI thread before any view is
 * touched.
 */
package com.bellezo.vpn.prototype.ui

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bellezo.vpn.prototype.R
import com.bellezo.vpn.prototype.api.ApiError
import com.bellezo.vpn.prototype.api.ForgotMessages

/**
 * Customer login — a thin UI shell over [AppState.login] / [AppState.client].
 * On success the activity finishes.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var toggle: Button
    private lateinit var submit: Button
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView

    /**
     * Guards onLogin against re-entry. It is set true before AppState.login is called and cleared
     * only inside that call's callback.
     */
    private var loading = false
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session persistence is installed first, ahead of the saved-email read below.
        AppState.installSessionPersistence(this)
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.loginEmail)
        password = findViewById(R.id.loginPassword)
        toggle = findViewById(R.id.loginTogglePassword)
        submit = findViewById(R.id.loginSubmit)
        progress = findViewById(R.id.loginProgress)
        error = findViewById(R.id.loginError)

        // Prefill the saved email (never the password).
        AppState.email()?.let { email.setText(it) }

        toggle.setOnClickListener {
            passwordVisible = !passwordVisible
            // The selection end is captured before the input type changes and restored afterwards,
            // so the cursor stays where it was when visibility flips.
            val selection = password.selectionEnd
            password.inputType = if (passwordVisible)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            toggle.text = getString(if (passwordVisible) R.string.login_hide_password else R.string.login_show_password)
            password.setSelection(selection)
        }

        submit.setOnClickListener { onLogin() }

        findViewById<TextView>(R.id.loginForgot).setOnClickListener { showForgotDialog() }
    }

    private fun onLogin() {
        if (loading) return
        // The email is trimmed but the password is taken exactly as typed, so spaces at either end
        // of a password are kept.
        val e = email.text?.toString()?.trim().orEmpty()
        val p = password.text?.toString().orEmpty()
        if (e.isEmpty()) { showError(getString(R.string.login_err_email_required)); return }
        if (p.isEmpty()) { showError(getString(R.string.login_err_password_required)); return }

        setLoading(true)
        // The callback body is wrapped in runOnUiThread so the views are updated on the main
        // thread, whatever thread AppState reports from. A null err means success.
        AppState.login(e, p) { err ->
            runOnUiThread {
                setLoading(false)
                if (err == null) {
                    finish()
                } else {
                    showError(AppState.humanize(err))
                }
            }
        }
    }

    /**
     * Ask the service for a password-reset email for the address entered here,
     * on the device.
     */
    private fun showForgotDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.login_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(email.text?.toString()?.trim().orEmpty())
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.forgot_title)
            .setMessage(R.string.forgot_prompt)
            .setView(input)
            .setNegativeButton(R.string.forgot_close, null)
            .setPositiveButton(R.string.forgot_send, null)
            .create()
        // The positive button's listener is replaced once the dialog is shown, so an empty address
        // leaves the dialog open instead of it closing on every click.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val mail = input.text?.toString()?.trim().orEmpty()
                if (mail.isEmpty()) return@setOnClickListener
                dialog.dismiss()
                sendForgot(mail)
            }
        }
        dialog.show()
    }

    private fun sendForgot(mail: String) {
        Thread {
            val msg = try {
                AppState.client.request("POST", ForgotMessages.FORGOT_PATH,
                    mapOf("email" to mail))
                // A request that returns without throwing is mapped as status 204. An ApiError
                // without a status maps as 0, and any other throwable gives the unified failure
                // text.
                ForgotMessages.forgotResult(204)
            } catch (e: ApiError) {
                ForgotMessages.forgotResult(e.status ?: 0)
            } catch (t: Throwable) {
                ForgotMessages.UNIFIED_FAIL
            }
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        }.start()
    }

    /**
     * Flips every input, the spinner and the button label together, so the loading flag always
     * matches what the user can press.
     */
    private fun setLoading(value: Boolean) {
        loading = value
        submit.isEnabled = !value
        email.isEnabled = !value
        password.isEnabled = !value
        toggle.isEnabled = !value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        submit.text = getString(if (value) R.string.login_in_progress else R.string.login_submit)
    }

    private fun showError(text: String) {
        error.text = text
        error.visibility = View.VISIBLE
    }
}
