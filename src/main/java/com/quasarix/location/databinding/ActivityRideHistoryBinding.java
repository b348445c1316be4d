/*
 * Exposes nine views from the activity_ride_history layout as public non-null fields, with a
 * LinearLayout as the root of the tree. The fields include a RecyclerView, an empty-state text
 * view and a group of recording views made of a panel, a dot, a status text and a timer text.
 * inflate creates the tree, attaches it to a parent only on request, and passes the root to bind,
 * which can also wrap an existing tree. bind resolves all nine ids before constructing anything
 * and throws, naming the first missing id, if any lookup fails.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class ActivityRideHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAccount;

  /**
   * Declared as Button here, so a view with this id must be a Button or subclass.
   */
  @NonNull
  public final Button btnStartStopRide;

  /**
   * Declared only as View, so any view class with this id is accepted.
   */
  @NonNull
  public final View recordingDot;

  /**
   * A second LinearLayout that is distinct from the root and found by its own id.
   */
  @NonNull
  public final LinearLayout recordingPanel;

  @NonNull
  public final RecyclerView rvRides;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRecordingStatus;

  @NonNull
  public final TextView tvRecordingTimer;

  /**
   * Reached only from bind, after all nine lookups succeed.
   */
  private ActivityRideHistoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnAccount,
      @NonNull Button btnStartStopRide, @NonNull View recordingDot,
      @NonNull LinearLayout recordingPanel, @NonNull RecyclerView rvRides,
      @NonNull Toolbar toolbar, @NonNull TextView tvEmpty, @NonNull TextView tvRecordingStatus,
      @NonNull TextView tvRecordingTimer) {
    this.rootView = rootView;
    this.btnAccount = btnAccount;
    this.btnStartStopRide = btnStartStopRide;
    this.recordingDot = recordingDot;
    this.recordingPanel = recordingPanel;
    this.rvRides = rvRides;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
    this.tvRecordingStatus = tvRecordingStatus;
    this.tvRecordingTimer = tvRecordingTimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRideHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree; the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRideHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the layout's own root rather than the parent, while the parent
    // still supplies layout parameters for it.
    View root = inflater.inflate(R.layout.activity_ride_history, parent, false);
    if (attachToParent) {
      // Requesting attachment without a parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRideHistoryBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the error.
    int id;
    // A failed lookup breaks out of this labelled block. Success returns from inside it, so the
    // lines after it run only for a missing view.
    missingId: {
      id = R.id.btnAccount;
      Button btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      id = R.id.btnStartStopRide;
      Button btnStartStopRide = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStopRide == null) {
        break missingId;
      }

      id = R.id.recordingDot;
      View recordingDot = ViewBindings.findChildViewById(rootView, id);
      if (recordingDot == null) {
        break missingId;
      }

      id = R.id.recordingPanel;
      LinearLayout recordingPanel = ViewBindings.findChildViewById(rootView, id);
      if (recordingPanel == null) {
        break missingId;
      }

      id = R.id.rvRides;
      // The result is cast to RecyclerView on assignment, so a different class under this id
      // throws ClassCastException.
      RecyclerView rvRides = ViewBindings.findChildViewById(rootView, id);
      if (rvRides == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvRecordingStatus;
      TextView tvRecordingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingStatus == null) {
        break missingId;
      }

      id = R.id.tvRecordingTimer;
      TextView tvRecordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingTimer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every lookup passes. A tree with a different
      // root class therefore throws ClassCastException here rather than the missing-view error.
      return new ActivityRideHistoryBinding((LinearLayout) rootView, btnAccount, btnStartStopRide,
          recordingDot, recordingPanel, rvRides, toolbar, tvEmpty, tvRecordingStatus,
          tvRecordingTimer);
    }
    // Turns the failing id into its full package:type/entry name; an id unknown to these resources
    // throws Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
