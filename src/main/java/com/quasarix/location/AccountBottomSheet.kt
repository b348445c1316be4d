/*
 * Runs an email one-time-code sign-in inside a bottom sheet, showing one of three panels: signed
 * in, code entry or email entry. onViewCreated takes the auth manager from whichever host activity
 * offers one, wires the buttons and calls refreshLayout after each change of state so the visible
 * panel matches it. Sending a code hands the auth manager, email and views to a closure object
 * launched on lifecycleScope. Verifying passes email, session and code to respondToChallenge.
 * currentSession is the shared state that refreshLayout reads to decide whether the code-entry
 * panel is shown.
 */
package com.quasarix.location

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * Account sign-in sheet.
 *
 * State machine:
 *   Signed in  → show email + Sign Out
 *   Not signed in → email input → Send Code → OTP input → Verify → signed in
 */
class AccountBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "AccountBottomSheet"
    }

    // Cognito auth state (OTP session token)
    internal var currentSession: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_account, container, false)
    }

    @Suppress("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutSignedOut = view.findViewById<LinearLayout>(R.id.layoutSignedOut)
        val layoutOtp      = view.findViewById<LinearLayout>(R.id.layoutOtp)
        val layoutSignedIn = view.findViewById<LinearLayout>(R.id.layoutSignedIn)
        val etEmail        = view.findViewById<TextInputEditText>(R.id.etEmail)
        val etOtp          = view.findViewById<TextInputEditText>(R.id.etOtp)
        val btnSendCode    = view.findViewById<Button>(R.id.btnSendCode)
        val btnSkip        = view.findViewById<Button>(R.id.btnSkip)
        val btnVerifyOtp   = view.findViewById<Button>(R.id.btnVerifyOtp)
        val btnResendCode  = view.findViewById<Button>(R.id.btnResendCode)
        val btnSignOut     = view.findViewById<Button>(R.id.btnSignOut)
        val tvSignedInAs   = view.findViewById<TextView>(R.id.tvSignedInAs)
        val tvOtpHint      = view.findViewById<TextView>(R.id.tvOtpHint)
        val tvSubtitle     = view.findViewById<TextView>(R.id.tvSubtitle)
        val tvStatus       = view.findViewById<TextView>(R.id.tvStatus)

        // Reach into the host Activity for auth manager & uploader
        val main = activity as? MainActivity
        // If neither MainActivity nor RideHistoryActivity yields an auth manager, the sheet
        // dismisses itself and returns before any listener is attached.
        val auth = main?.cognitoAuth ?: (activity as? RideHistoryActivity)?.cognitoAuth ?: run {
            dismiss(); return
        }

        // Local helper shared by Send Code and Resend, so both apply the same check: an empty
        // string or text failing Patterns.EMAIL_ADDRESS only shows an error and never starts a
        // request.
        fun sendCode(email: String) {
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showStatus(tvStatus, "Please enter a valid email address.", isError = true)
                return
            }
            // The button is disabled before the coroutine starts so repeated taps cannot launch
            // overlapping requests; this function never re-enables it.
            btnSendCode.isEnabled = false
            showStatus(tvStatus, "Sending code…")
            lifecycleScope.launch(
                block = AccountBottomSheetOnViewCreatedSendCodeClosure(
                    auth, email, btnSendCode, this@AccountBottomSheet, tvSubtitle, layoutSignedOut,
                    layoutOtp, layoutSignedIn, tvSignedInAs, tvOtpHint, etEmail, tvStatus
                )
            )
        }

        // Chooses the starting panel from the current auth state and any session already held by
        // this fragment instance.
        refreshLayout(auth, tvSubtitle, layoutSignedOut, layoutOtp, layoutSignedIn, tvSignedInAs, this, tvOtpHint, etEmail)

        // Send Code
        btnSendCode.setOnClickListener {
            val email = etEmail.text?.toString()?.trim() ?: ""
            sendCode(email)
        }

        // Resend code
        btnResendCode.setOnClickListener {
            // The session is cleared before refreshing so the email panel shows while a new code
            // is requested for the address still in etEmail.
            currentSession = null
            refreshLayout(auth, tvSubtitle, layoutSignedOut, layoutOtp, layoutSignedIn, tvSignedInAs, this@AccountBottomSheet, tvOtpHint, etEmail)
            sendCode(etEmail.text?.toString()?.trim() ?: "")
        }

        // Continue as guest
        btnSkip.setOnClickListener { dismiss() }

        // Verify OTP
        btnVerifyOtp.setOnClickListener {
            val otp = etOtp.text?.toString()?.trim() ?: ""
            // With no session there is nothing to answer, so the tap is dropped without a message.
            val session = currentSession ?: return@setOnClickListener
            val email = etEmail.text?.toString()?.trim() ?: ""

            // Only the length is checked: "12345" is rejected here, while any six characters go on
            // to respondToChallenge.
            if (otp.length != 6) {
                showStatus(tvStatus, "Enter the full 6-digit code.", isError = true)
                return@setOnClickListener
            }
            btnVerifyOtp.isEnabled = false
            showStatus(tvStatus, "Verifying…")

            lifecycleScope.launch {
                val result = auth.respondToChallenge(email, session, otp)
                // On success, rides are then uploaded through the host MainActivity or, when the
                // host is another activity, StarkActivity.mainActivityInstance; if both are null,
                // no upload is requested.
                if (result.isSuccess) {
                    currentSession = null
                    refreshLayout(auth, tvSubtitle, layoutSignedOut, layoutOtp, layoutSignedIn, tvSignedInAs, this@AccountBottomSheet, tvOtpHint, etEmail)
                    showStatus(tvStatus, "Signed in successfully! 🎉")
                    // Trigger upload of any pending rides through the running MainActivity
                    (main ?: StarkActivity.mainActivityInstance)?.rideUploader?.uploadPending()
                } else {
                    showStatus(tvStatus, "Incorrect code or session expired.", isError = true)
                }
                // Re-enabled after both outcomes so a wrong code can be retried.
                btnVerifyOtp.isEnabled = true
            }
        }

        // Sign out
        btnSignOut.setOnClickListener {
            auth.signOut()
            // Dropping the session means the following refresh lands on the email panel rather
            // than the code panel.
            currentSession = null
            refreshLayout(auth, tvSubtitle, layoutSignedOut, layoutOtp, layoutSignedIn, tvSignedInAs, this@AccountBottomSheet, tvOtpHint, etEmail)
            // Hides any leftover success or error text from the earlier flow.
            tvStatus.visibility = View.GONE
        }
    }
}

/**
 * Writes the message, uses one colour for errors and another for normal progress, and makes the
 * status view visible, since it may have been hidden by Sign Out.
 */
internal fun showStatus(tvStatus: TextView, msg: String, isError: Boolean = false) {
    tvStatus.text = msg
    tvStatus.setTextColor(if (isError) 0xFFE74C3C.toInt() else 0xFF27AE60.toInt())
    tvStatus.visibility = View.VISIBLE
}

@Suppress("SetTextI18n")
internal fun refreshLayout(
    auth: CognitoAuthManager,
    tvSubtitle: TextView,
    layoutSignedOut: LinearLayout,
    layoutOtp: LinearLayout,
    layoutSignedIn: LinearLayout,
    tvSignedInAs: TextView,
    sheet: AccountBottomSheet,
    tvOtpHint: TextView,
    etEmail: TextInputEditText
) {
    // The branches are checked in order, so a signed-in state always wins over a stale session.
    // The code hint echoes whatever text etEmail holds at the moment of the refresh.
    when {
        auth.isSignedIn -> {
            tvSubtitle.visibility = View.GONE
            layoutSignedOut.visibility = View.GONE
            layoutOtp.visibility = View.GONE
            layoutSignedIn.visibility = View.VISIBLE
            tvSignedInAs.text = "Signed in as ${auth.email}"
        }
        sheet.currentSession != null -> {
            tvSubtitle.visibility = View.VISIBLE
            layoutSignedOut.visibility = View.GONE
            layoutOtp.visibility = View.VISIBLE
            layoutSignedIn.visibility = View.GONE
            tvOtpHint.text = "Enter the 6-digit code sent to ${etEmail.text}"
        }
        else -> {
            tvSubtitle.visibility = View.VISIBLE
            layoutSignedOut.visibility = View.VISIBLE
            layoutOtp.visibility = View.GONE
            layoutSignedIn.visibility = View.GONE
        }
    }
}
