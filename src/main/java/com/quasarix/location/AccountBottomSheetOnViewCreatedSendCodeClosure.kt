/*
 * Runs as a suspend block on a CoroutineScope to request a sign-in code for the e-mail through
 * auth.initiateAuth and reacts to the returned Result. On success it stores the session on the
 * sheet, redraws the sheet's layouts and shows a confirmation. On failure it shows the error
 * message instead.
 */
package com.quasarix.location

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope

/**
 * Requests a sign-in code for the entered e-mail and updates the sheet with the outcome.
 */
internal class AccountBottomSheetOnViewCreatedSendCodeClosure(
    private val auth: CognitoAuthManager,
    private val email: String,
    private val btnSendCode: Button,
    private val sheet: AccountBottomSheet,
    private val subtitle: TextView,
    private val layoutSignedOut: LinearLayout,
    private val layoutOtp: LinearLayout,
    private val layoutSignedIn: LinearLayout,
    private val signedInAs: TextView,
    private val otpHint: TextView,
    private val etEmail: TextInputEditText,
    private val status: TextView
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        auth.initiateAuth(email)
            .onSuccess { session ->
                sheet.currentSession = session
                // Runs only after currentSession has been stored on the sheet it is passed, so the
                // redraw works from the new session.
                refreshLayout(auth, subtitle, layoutSignedOut, layoutOtp, layoutSignedIn, signedInAs, sheet, otpHint, etEmail)
                showStatus(status, "Code sent — check your email.")
            }.onFailure { e ->
                showStatus(status, "Failed to send code: ${e.message}", true)
            }
        // Runs after either branch, so the button is enabled again whether the request succeeded
        // or failed.
        btnSendCode.isEnabled = true
    }
}
