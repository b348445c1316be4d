/*
 * Gives typed access to the eleven views of the item_ride layout, whose root is a LinearLayout:
 * two Buttons, a nested LinearLayout and eight TextViews. Instances come only from bind, reached
 * directly or through either inflate overload. bind either returns a binding with every field set
 * or throws naming the first absent id. The three-argument inflate can give the root its parent's
 * layout params while leaving attachment to the caller.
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

public final class ItemRideBinding implements ViewBinding {
  /**
   * The LinearLayout passed to bind, returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once from the lookup of the id sharing its name, so all eleven are
   * non-null on any instance.
   */
  @NonNull
  public final Button btnRetryUpload;

  @NonNull
  public final Button btnViewOnMap;

  /**
   * This LinearLayout lies beneath the root and is a separate view from rootView, even though both
   * have the same type.
   */
  @NonNull
  public final LinearLayout layoutUploadError;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFeedback;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvLaps;

  @NonNull
  public final TextView tvRideDate;

  @NonNull
  public final TextView tvSamples;

  @NonNull
  public final TextView tvUploadError;

  @NonNull
  public final TextView tvUploadStatus;

  /**
   * tvDuration through tvUploadStatus are all TextViews, so their order here must match the call
   * in bind; a swap would compile and cross two fields.
   */
  private ItemRideBinding(@NonNull LinearLayout rootView, @NonNull Button btnRetryUpload,
      @NonNull Button btnViewOnMap, @NonNull LinearLayout layoutUploadError,
      @NonNull TextView tvDuration, @NonNull TextView tvFeedback, @NonNull TextView tvFileSize,
      @NonNull TextView tvLaps, @NonNull TextView tvRideDate, @NonNull TextView tvSamples,
      @NonNull TextView tvUploadError, @NonNull TextView tvUploadStatus) {
    this.rootView = rootView;
    this.btnRetryUpload = btnRetryUpload;
    this.btnViewOnMap = btnViewOnMap;
    this.layoutUploadError = layoutUploadError;
    this.tvDuration = tvDuration;
    this.tvFeedback = tvFeedback;
    this.tvFileSize = tvFileSize;
    this.tvLaps = tvLaps;
    this.tvRideDate = tvRideDate;
    this.tvSamples = tvSamples;
    this.tvUploadError = tvUploadError;
    this.tvUploadStatus = tvUploadStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root is neither attached nor given layout params from its layout_
   * attributes.
   */
  @NonNull
  public static ItemRideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is always false here, so the inflater returns the item root itself; parent only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.item_ride, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRideBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order, and each sets id before searching, so the first null result
    // leaves that id for the error below.
    missingId: {
      id = R.id.btnRetryUpload;
      Button btnRetryUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryUpload == null) {
        break missingId;
      }

      id = R.id.btnViewOnMap;
      Button btnViewOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnViewOnMap == null) {
        break missingId;
      }

      // The variable is typed as LinearLayout, so a different widget class under this id fails at
      // this assignment with ClassCastException, not with a missing-id break.
      id = R.id.layoutUploadError;
      LinearLayout layoutUploadError = ViewBindings.findChildViewById(rootView, id);
      if (layoutUploadError == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFeedback;
      TextView tvFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedback == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvLaps;
      TextView tvLaps = ViewBindings.findChildViewById(rootView, id);
      if (tvLaps == null) {
        break missingId;
      }

      id = R.id.tvRideDate;
      TextView tvRideDate = ViewBindings.findChildViewById(rootView, id);
      if (tvRideDate == null) {
        break missingId;
      }

      id = R.id.tvSamples;
      TextView tvSamples = ViewBindings.findChildViewById(rootView, id);
      if (tvSamples == null) {
        break missingId;
      }

      id = R.id.tvUploadError;
      TextView tvUploadError = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadError == null) {
        break missingId;
      }

      id = R.id.tvUploadStatus;
      TextView tvUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadStatus == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed. The cast requires the root given to bind to
      // be a LinearLayout.
      return new ItemRideBinding((LinearLayout) rootView, btnRetryUpload, btnViewOnMap,
          layoutUploadError, tvDuration, tvFeedback, tvFileSize, tvLaps, tvRideDate, tvSamples,
          tvUploadError, tvUploadStatus);
    }
    // If tvLaps is absent but every earlier id is found, id is R.id.tvLaps, and the message ends
    // with a name of the form package:id/tvLaps.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
