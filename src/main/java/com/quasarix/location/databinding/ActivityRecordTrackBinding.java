/*
 * Exposes nine views from the activity_record_track layout, namely three buttons, a text field, a
 * toolbar and four text views, as public non-null fields. inflate builds the tree from the layout,
 * attaches it to a parent only when asked, and passes the root to bind; bind can also wrap a tree
 * that already exists. bind looks up each id in order and returns an instance only when all nine
 * are found; otherwise it throws, naming the first missing id.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class ActivityRecordTrackBinding implements ViewBinding {
  /**
   * Kept as a plain View, since bind stores the root without casting and accepts any root class.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button btnMoveGate;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final EditText etTrackName;

  /**
   * This is the androidx appcompat Toolbar, so a view with this id must be that class or a
   * subclass, not the platform Toolbar.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvGpsInfo;

  @NonNull
  public final TextView tvLapCounter;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvStatus;

  /**
   * Called only from bind, once every lookup has returned a view.
   */
  private ActivityRecordTrackBinding(@NonNull View rootView, @NonNull Button btnMoveGate,
      @NonNull Button btnSave, @NonNull Button btnStartStop, @NonNull EditText etTrackName,
      @NonNull Toolbar toolbar, @NonNull TextView tvGpsInfo, @NonNull TextView tvLapCounter,
      @NonNull TextView tvResult, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnMoveGate = btnMoveGate;
    this.btnSave = btnSave;
    this.btnStartStop = btnStartStop;
    this.etTrackName = etTrackName;
    this.toolbar = toolbar;
    this.tvGpsInfo = tvGpsInfo;
    this.tvLapCounter = tvLapCounter;
    this.tvResult = tvResult;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordTrackBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout parameters are not resolved against a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's root instead of the parent; the parent
    // still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_record_track, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordTrackBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the error.
    int id;
    // Each null lookup breaks out of this labelled block to the throw below. The return inside the
    // block is the only way out when all views exist.
    missingId: {
      id = R.id.btnMoveGate;
      // The found view is cast to Button on assignment, so a view of another class with this id
      // throws ClassCastException.
      Button btnMoveGate = ViewBindings.findChildViewById(rootView, id);
      if (btnMoveGate == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      Button btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.etTrackName;
      EditText etTrackName = ViewBindings.findChildViewById(rootView, id);
      if (etTrackName == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvGpsInfo;
      TextView tvGpsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsInfo == null) {
        break missingId;
      }

      id = R.id.tvLapCounter;
      TextView tvLapCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvLapCounter == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // No cast is applied to the root here, unlike bindings that declare a specific root class.
      return new ActivityRecordTrackBinding(rootView, btnMoveGate, btnSave, btnStartStop,
          etTrackName, toolbar, tvGpsInfo, tvLapCounter, tvResult, tvStatus);
    }
    // Looks up the full resource name of the id that failed, which is the first missing one in
    // lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
