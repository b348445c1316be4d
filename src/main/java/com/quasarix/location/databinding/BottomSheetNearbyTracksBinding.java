/*
 * Binds the bottom_sheet_nearby_tracks layout to typed fields: a record button, a progress bar, a
 * RecyclerView and two text views under a LinearLayout root. inflate builds the views from the
 * layout and passes the root to bind. bind resolves the five children in a set order and creates
 * the instance only if none is missing. Callers then reach the views through the public fields and
 * the root through getRoot.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class BottomSheetNearbyTracksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRecordNewTrack;

  @NonNull
  public final ProgressBar progressNearby;

  @NonNull
  public final RecyclerView rvNearbyTracks;

  @NonNull
  public final TextView tvNearbyEmpty;

  @NonNull
  public final TextView tvNearbyTitle;

  private BottomSheetNearbyTracksBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnRecordNewTrack, @NonNull final ProgressBar progressNearby,
      @NonNull final RecyclerView rvNearbyTracks, @NonNull final TextView tvNearbyEmpty,
      @NonNull final TextView tvNearbyTitle) {
    this.rootView = rootView;
    this.btnRecordNewTrack = btnRecordNewTrack;
    this.progressNearby = progressNearby;
    this.rvNearbyTracks = rvNearbyTracks;
    this.tvNearbyEmpty = tvNearbyEmpty;
    this.tvNearbyTitle = tvNearbyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetNearbyTracksBinding inflate(@NonNull final LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching, leaving placement of the root to
    // the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetNearbyTracksBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent is used only for layout parameters here; the manual addView below runs only for
    // attachToParent true and then needs a non-null parent.
    final View root = inflater.inflate(R.layout.bottom_sheet_nearby_tracks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetNearbyTracksBinding bind(@NonNull final View rootView) {
    // Holds the id of the current lookup; after a break it identifies the missing view for the
    // error message.
    int id;
    missingId: {
      id = R.id.btnRecordNewTrack;
      final Button btnRecordNewTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordNewTrack == null) {
        break missingId;
      }

      id = R.id.progressNearby;
      final ProgressBar progressNearby = ViewBindings.findChildViewById(rootView, id);
      if (progressNearby == null) {
        break missingId;
      }

      id = R.id.rvNearbyTracks;
      // The lookup's return type comes from the variable it is assigned to, so a view with this id
      // that is not a RecyclerView fails with ClassCastException rather than a null.
      final RecyclerView rvNearbyTracks = ViewBindings.findChildViewById(rootView, id);
      if (rvNearbyTracks == null) {
        break missingId;
      }

      id = R.id.tvNearbyEmpty;
      final TextView tvNearbyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyEmpty == null) {
        break missingId;
      }

      id = R.id.tvNearbyTitle;
      final TextView tvNearbyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyTitle == null) {
        break missingId;
      }

      return new BottomSheetNearbyTracksBinding((LinearLayout) rootView, btnRecordNewTrack,
          progressNearby, rvNearbyTracks, tvNearbyEmpty, tvNearbyTitle);
    }
    // The message uses the resource name rather than the number; a layout lacking progressNearby,
    // for instance, yields text ending in id/progressNearby, and the lookups after it are skipped.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
