/*
 * Exposes eight views from the activity_place_gate layout as public non-null fields, with a
 * ScrollView as the root of the tree. inflate builds the tree, attaches it to a parent only when
 * asked, and passes the root to bind; bind can also be called directly on an existing tree. bind
 * looks up the eight ids in order and either builds the instance or throws, naming the first id it
 * could not find.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class ActivityPlaceGateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCreateTrack;

  @NonNull
  public final EditText etBearing;

  @NonNull
  public final EditText etTrackName;

  @NonNull
  public final SeekBar seekWidth;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvGpsPosition;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvWidthLabel;

  /**
   * Reached only from bind after all eight lookups have succeeded.
   */
  private ActivityPlaceGateBinding(@NonNull ScrollView rootView, @NonNull Button btnCreateTrack,
      @NonNull EditText etBearing, @NonNull EditText etTrackName, @NonNull SeekBar seekWidth,
      @NonNull Toolbar toolbar, @NonNull TextView tvGpsPosition, @NonNull TextView tvResult,
      @NonNull TextView tvWidthLabel) {
    this.rootView = rootView;
    this.btnCreateTrack = btnCreateTrack;
    this.etBearing = etBearing;
    this.etTrackName = etTrackName;
    this.seekWidth = seekWidth;
    this.toolbar = toolbar;
    this.tvGpsPosition = tvGpsPosition;
    this.tvResult = tvResult;
    this.tvWidthLabel = tvWidthLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaceGateBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree whose root has no parent-based layout parameters; the caller attaches
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaceGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout's root rather than the parent, which bind needs;
    // attachment happens on the next lines instead.
    View root = inflater.inflate(R.layout.activity_place_gate, parent, false);
    if (attachToParent) {
      // Asking for attachment with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaceGateBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the error.
    int id;
    // A break leaves this block for the error path; a full run returns from inside it.
    missingId: {
      id = R.id.btnCreateTrack;
      Button btnCreateTrack = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateTrack == null) {
        break missingId;
      }

      id = R.id.etBearing;
      EditText etBearing = ViewBindings.findChildViewById(rootView, id);
      if (etBearing == null) {
        break missingId;
      }

      id = R.id.etTrackName;
      EditText etTrackName = ViewBindings.findChildViewById(rootView, id);
      if (etTrackName == null) {
        break missingId;
      }

      id = R.id.seekWidth;
      // The assignment casts the found view, so a non-SeekBar with this id throws
      // ClassCastException.
      SeekBar seekWidth = ViewBindings.findChildViewById(rootView, id);
      if (seekWidth == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvGpsPosition;
      TextView tvGpsPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsPosition == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvWidthLabel;
      TextView tvWidthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWidthLabel == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after all lookups. A tree whose root is another
      // class passes every lookup and then throws ClassCastException.
      return new ActivityPlaceGateBinding((ScrollView) rootView, btnCreateTrack, etBearing,
          etTrackName, seekWidth, toolbar, tvGpsPosition, tvResult, tvWidthLabel);
    }
    // Converts the last id tried into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
