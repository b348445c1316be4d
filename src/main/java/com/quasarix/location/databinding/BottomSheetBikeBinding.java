/*
 * Gives typed access to the bottom_sheet_bike layout: its root LinearLayout, three buttons and
 * four text views. inflate creates the view tree and hands it to bind, which looks up each of the
 * seven children by id under the root. The instance is built only when all seven are found, so no
 * public field is null. A missing id stops binding with a NullPointerException that names the
 * absent view.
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

import com.quasarix.location.R;

public final class BottomSheetBikeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConnectDisconnect;

  @NonNull
  public final Button btnForgetBike;

  @NonNull
  public final Button btnOpenStark;

  @NonNull
  public final TextView tvBattery;

  @NonNull
  public final TextView tvBleStatus;

  @NonNull
  public final TextView tvOdo;

  @NonNull
  public final TextView tvSpeed;

  /**
   * Private, so bind is the only way to build an instance, which keeps the non-null promise of the
   * public fields.
   */
  private BottomSheetBikeBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnConnectDisconnect, @NonNull final Button btnForgetBike,
      @NonNull final Button btnOpenStark, @NonNull final TextView tvBattery,
      @NonNull final TextView tvBleStatus, @NonNull final TextView tvOdo,
      @NonNull final TextView tvSpeed) {
    this.rootView = rootView;
    this.btnConnectDisconnect = btnConnectDisconnect;
    this.btnForgetBike = btnForgetBike;
    this.btnOpenStark = btnOpenStark;
    this.tvBattery = tvBattery;
    this.tvBleStatus = tvBleStatus;
    this.tvOdo = tvOdo;
    this.tvSpeed = tvSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetBikeBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetBikeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing parent lets the inflater shape the root's layout parameters for that container while
    // attaching stays off; addView then attaches it only when requested, which requires a non-null
    // parent.
    final View root = inflater.inflate(R.layout.bottom_sheet_bike, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetBikeBinding bind(@NonNull final View rootView) {
    // Updated before each lookup so the code after the labeled block can report which id failed.
    int id;
    missingId: {
      id = R.id.btnConnectDisconnect;
      final Button btnConnectDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectDisconnect == null) {
        break missingId;
      }

      id = R.id.btnForgetBike;
      final Button btnForgetBike = ViewBindings.findChildViewById(rootView, id);
      if (btnForgetBike == null) {
        break missingId;
      }

      id = R.id.btnOpenStark;
      final Button btnOpenStark = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenStark == null) {
        break missingId;
      }

      id = R.id.tvBattery;
      final TextView tvBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvBattery == null) {
        break missingId;
      }

      id = R.id.tvBleStatus;
      final TextView tvBleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBleStatus == null) {
        break missingId;
      }

      id = R.id.tvOdo;
      final TextView tvOdo = ViewBindings.findChildViewById(rootView, id);
      if (tvOdo == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      final TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      // The cast expects the top view of the layout to be a LinearLayout; any other root type
      // throws ClassCastException here, after all seven lookups have passed.
      return new BottomSheetBikeBinding((LinearLayout) rootView, btnConnectDisconnect, btnForgetBike,
          btnOpenStark, tvBattery, tvBleStatus, tvOdo, tvSpeed);
    }
    // Reached only through a break; for example, a layout without tvOdo leaves id at R.id.tvOdo
    // and the message ends in id/tvOdo, while the later tvSpeed lookup is never made.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
