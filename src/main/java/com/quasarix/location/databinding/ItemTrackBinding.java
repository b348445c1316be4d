/*
 * Binds the item_track layout, a LinearLayout root holding an ImageButton and two TextViews, to
 * final fields so that each view is looked up once. Both inflate overloads end in bind. bind
 * checks the three ids in order and either builds the binding or throws naming the first missing
 * one.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class ItemTrackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnTrackMenu;

  @NonNull
  public final TextView tvTrackDist;

  @NonNull
  public final TextView tvTrackName;

  /**
   * tvTrackDist and tvTrackName share a type, so swapping them in the call from bind would compile
   * and silently cross the two fields.
   */
  private ItemTrackBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnTrackMenu,
      @NonNull TextView tvTrackDist, @NonNull TextView tvTrackName) {
    this.rootView = rootView;
    this.btnTrackMenu = btnTrackMenu;
    this.tvTrackDist = tvTrackDist;
    this.tvTrackName = tvTrackName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned view is the item root; the parent, if any, only
    // supplies its layout params.
    View root = inflater.inflate(R.layout.item_track, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each of the three lookups, so a break carries out the id that was not
    // found.
    missingId: {
      id = R.id.btnTrackMenu;
      ImageButton btnTrackMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnTrackMenu == null) {
        break missingId;
      }

      id = R.id.tvTrackDist;
      TextView tvTrackDist = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackDist == null) {
        break missingId;
      }

      id = R.id.tvTrackName;
      TextView tvTrackName = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackName == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException for any other root
      // passed to bind.
      return new ItemTrackBinding((LinearLayout) rootView, btnTrackMenu, tvTrackDist, tvTrackName);
    }
    // For example, with btnTrackMenu found but tvTrackDist absent, id is R.id.tvTrackDist, and the
    // message ends with a name of the form package:id/tvTrackDist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
