/*
 * Wraps the bottom_sheet_tracking layout and exposes btnToggle, the EditText fields etGroupCode
 * and etNickname, and the text views tvNtfyLink and tvStatus beside the LinearLayout root. The
 * inflate overloads produce the view tree, and bind resolves the five children by id. The binding
 * is built only when every one of them exists; otherwise a NullPointerException names the first
 * view that is missing.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class BottomSheetTrackingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnToggle;

  @NonNull
  public final EditText etGroupCode;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final TextView tvNtfyLink;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private and called only from bind once every lookup has returned a view, so each final field
   * is set exactly once and never null.
   */
  private BottomSheetTrackingBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnToggle, @NonNull final EditText etGroupCode,
      @NonNull final EditText etNickname, @NonNull final TextView tvNtfyLink,
      @NonNull final TextView tvStatus) {
    this.rootView = rootView;
    this.btnToggle = btnToggle;
    this.etGroupCode = etGroupCode;
    this.etNickname = etNickname;
    this.tvNtfyLink = tvNtfyLink;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetTrackingBinding inflate(@NonNull final LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetTrackingBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, since parent is used directly; with
    // false, parent only informs the layout parameters.
    final View root = inflater.inflate(R.layout.bottom_sheet_tracking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetTrackingBinding bind(@NonNull final View rootView) {
    int id;
    // Any null lookup breaks out to the throw below, and control cannot fall through past the
    // block because the block ends in a return.
    missingId: {
      id = R.id.btnToggle;
      final Button btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.etGroupCode;
      final EditText etGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (etGroupCode == null) {
        break missingId;
      }

      id = R.id.etNickname;
      final EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.tvNtfyLink;
      final TextView tvNtfyLink = ViewBindings.findChildViewById(rootView, id);
      if (tvNtfyLink == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      final TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new BottomSheetTrackingBinding((LinearLayout) rootView, btnToggle, etGroupCode,
          etNickname, tvNtfyLink, tvStatus);
    }
    // For example, if etNickname is absent, btnToggle and etGroupCode were found, but id holds
    // R.id.etNickname and the message ends in id/etNickname.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
