/*
 * Holds typed references to the views of the bottom_sheet_account layout so that callers can reach
 * its email and code fields, buttons, three LinearLayout sections and text views without looking
 * them up by id. Both inflate overloads end in bind. bind finds each of the fourteen child views
 * under the root and only then calls the private constructor, so every public field of a returned
 * instance is non-null. A layout lacking any of those ids makes bind throw rather than return a
 * partial binding.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.quasarix.location.R;

public final class BottomSheetAccountBinding implements ViewBinding {
  /**
   * The outermost view of the layout, kept private and exposed through getRoot; bind casts the
   * view it is given to LinearLayout, so a root of another type fails at that cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnResendCode;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final Button btnSignOut;

  @NonNull
  public final Button btnSkip;

  @NonNull
  public final Button btnVerifyOtp;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etOtp;

  @NonNull
  public final LinearLayout layoutOtp;

  @NonNull
  public final LinearLayout layoutSignedIn;

  @NonNull
  public final LinearLayout layoutSignedOut;

  @NonNull
  public final TextView tvOtpHint;

  @NonNull
  public final TextView tvSignedInAs;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * Reached only from bind after all fourteen lookups have succeeded; the views are stored once in
   * final fields, so they never change for the life of the binding.
   */
  private BottomSheetAccountBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnResendCode, @NonNull final Button btnSendCode,
      @NonNull final Button btnSignOut, @NonNull final Button btnSkip,
      @NonNull final Button btnVerifyOtp, @NonNull final TextInputEditText etEmail,
      @NonNull final TextInputEditText etOtp, @NonNull final LinearLayout layoutOtp,
      @NonNull final LinearLayout layoutSignedIn, @NonNull final LinearLayout layoutSignedOut,
      @NonNull final TextView tvOtpHint, @NonNull final TextView tvSignedInAs,
      @NonNull final TextView tvStatus, @NonNull final TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnResendCode = btnResendCode;
    this.btnSendCode = btnSendCode;
    this.btnSignOut = btnSignOut;
    this.btnSkip = btnSkip;
    this.btnVerifyOtp = btnVerifyOtp;
    this.etEmail = etEmail;
    this.etOtp = etOtp;
    this.layoutOtp = layoutOtp;
    this.layoutSignedIn = layoutSignedIn;
    this.layoutSignedOut = layoutSignedOut;
    this.tvOtpHint = tvOtpHint;
    this.tvSignedInAs = tvSignedInAs;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left detached and gets no layout parameters from a
   * container; the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static BottomSheetAccountBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAccountBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The inflater is told not to attach, but it still receives parent so it can build layout
    // parameters suited to that container; attaching is done by hand below, and only when asked.
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    final View root = inflater.inflate(R.layout.bottom_sheet_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds to an already inflated view tree; rootView must be the LinearLayout at the top of
   * bottom_sheet_account, or the cast before the constructor throws.
   */
  @NonNull
  public static BottomSheetAccountBinding bind(@NonNull final View rootView) {
    // Set before each lookup, so that when a lookup returns null and the block is left early, id
    // still names the view that was missing.
    int id;
    // Lookups run in a fixed order and stop at the first missing view, so only that one is
    // reported even when several are absent.
    missingId: {
      id = R.id.btnResendCode;
      final Button btnResendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnResendCode == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      final Button btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSignOut;
      final Button btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      final Button btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.btnVerifyOtp;
      final Button btnVerifyOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyOtp == null) {
        break missingId;
      }

      id = R.id.etEmail;
      final TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etOtp;
      final TextInputEditText etOtp = ViewBindings.findChildViewById(rootView, id);
      if (etOtp == null) {
        break missingId;
      }

      id = R.id.layoutOtp;
      final LinearLayout layoutOtp = ViewBindings.findChildViewById(rootView, id);
      if (layoutOtp == null) {
        break missingId;
      }

      id = R.id.layoutSignedIn;
      final LinearLayout layoutSignedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutSignedIn == null) {
        break missingId;
      }

      id = R.id.layoutSignedOut;
      final LinearLayout layoutSignedOut = ViewBindings.findChildViewById(rootView, id);
      if (layoutSignedOut == null) {
        break missingId;
      }

      id = R.id.tvOtpHint;
      final TextView tvOtpHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpHint == null) {
        break missingId;
      }

      id = R.id.tvSignedInAs;
      final TextView tvSignedInAs = ViewBindings.findChildViewById(rootView, id);
      if (tvSignedInAs == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      final TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      final TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      return new BottomSheetAccountBinding((LinearLayout) rootView, btnResendCode, btnSendCode,
          btnSignOut, btnSkip, btnVerifyOtp, etEmail, etOtp, layoutOtp, layoutSignedIn,
          layoutSignedOut, tvOtpHint, tvSignedInAs, tvStatus, tvSubtitle);
    }
    // Turns the numeric id into its resource name for the message; for example, if btnSendCode is
    // absent, id still holds R.id.btnSendCode and the exception text ends in id/btnSendCode.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
