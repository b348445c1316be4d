/*
 * Exposes the two text views of the bike_list_item layout under a LinearLayout root; it is built
 * through inflate or bind, and bind throws, naming the id, if either text view is missing.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class BikeListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBikeName;

  @NonNull
  public final TextView tvMostRecent;

  private BikeListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView tvBikeName,
      @NonNull TextView tvMostRecent) {
    this.rootView = rootView;
    this.tvBikeName = tvBikeName;
    this.tvMostRecent = tvMostRecent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BikeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached row; the caller attaches getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BikeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the row root rather than the parent, and the parent still shapes
    // its layout parameters.
    View root = inflater.inflate(R.layout.bike_list_item, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BikeListItemBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the error.
    int id;
    // If tvBikeName is absent, the block breaks before tvMostRecent is looked up, so only the
    // first missing id is reported.
    missingId: {
      id = R.id.tvBikeName;
      TextView tvBikeName = ViewBindings.findChildViewById(rootView, id);
      if (tvBikeName == null) {
        break missingId;
      }

      id = R.id.tvMostRecent;
      TextView tvMostRecent = ViewBindings.findChildViewById(rootView, id);
      if (tvMostRecent == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups pass, so a different root class
      // throws ClassCastException here.
      return new BikeListItemBinding((LinearLayout) rootView, tvBikeName, tvMostRecent);
    }
    // Converts the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
