/*
 * Wraps a view tree inflated from the fragment_stark_dashboard layout, rooted at a ScrollView, so
 * callers reach its eighteen child views through typed final fields instead of repeated id
 * lookups. Both inflate overloads funnel into bind. Because the constructor is private, bind is
 * the only place an instance is built, and it resolves every id once. A binding is all-or-nothing:
 * either every view is found and the object is returned, or bind throws naming the first id it
 * could not find. No field changes after construction.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.quasarix.location.R;

public final class FragmentStarkDashboardBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind, cast to ScrollView; it stays private because
   * getRoot is its accessor.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is assigned once in the constructor from the view that bind found
   * under the R.id entry of the same name, so none is null on a constructed binding.
   */
  @NonNull
  public final Button btnManualConnect;

  @NonNull
  public final Button btnManualEntry;

  @NonNull
  public final Chip chipStatus;

  @NonNull
  public final EditText etManualVin;

  @NonNull
  public final LinearLayout llManualVinContainer;

  @NonNull
  public final RecyclerView rvBikeList;

  @NonNull
  public final TextView tvDcBus;

  @NonNull
  public final TextView tvMap;

  @NonNull
  public final TextView tvOdo;

  @NonNull
  public final TextView tvPin;

  @NonNull
  public final TextView tvRange;

  @NonNull
  public final TextView tvRideTime;

  @NonNull
  public final TextView tvRpm;

  @NonNull
  public final TextView tvScanStatus;

  @NonNull
  public final TextView tvSoc;

  @NonNull
  public final TextView tvSoh;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvThrottle;

  /**
   * The argument order here must match the call in bind. Many parameters share the TextView type,
   * so a swapped pair would still compile but wire the wrong view to a field.
   */
  private FragmentStarkDashboardBinding(@NonNull ScrollView rootView,
      @NonNull Button btnManualConnect, @NonNull Button btnManualEntry, @NonNull Chip chipStatus,
      @NonNull EditText etManualVin, @NonNull LinearLayout llManualVinContainer,
      @NonNull RecyclerView rvBikeList, @NonNull TextView tvDcBus, @NonNull TextView tvMap,
      @NonNull TextView tvOdo, @NonNull TextView tvPin, @NonNull TextView tvRange,
      @NonNull TextView tvRideTime, @NonNull TextView tvRpm, @NonNull TextView tvScanStatus,
      @NonNull TextView tvSoc, @NonNull TextView tvSoh, @NonNull TextView tvSpeed,
      @NonNull TextView tvThrottle) {
    this.rootView = rootView;
    this.btnManualConnect = btnManualConnect;
    this.btnManualEntry = btnManualEntry;
    this.chipStatus = chipStatus;
    this.etManualVin = etManualVin;
    this.llManualVinContainer = llManualVinContainer;
    this.rvBikeList = rvBikeList;
    this.tvDcBus = tvDcBus;
    this.tvMap = tvMap;
    this.tvOdo = tvOdo;
    this.tvPin = tvPin;
    this.tvRange = tvRange;
    this.tvRideTime = tvRideTime;
    this.tvRpm = tvRpm;
    this.tvScanStatus = tvScanStatus;
    this.tvSoc = tvSoc;
    this.tvSoh = tvSoh;
    this.tvSpeed = tvSpeed;
    this.tvThrottle = tvThrottle;
  }

  /**
   * Satisfies ViewBinding by returning the root given to bind, typed as ScrollView so callers need
   * no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout_ attributes get no parent to build params from, and the
   * root is left detached for the caller to add.
   */
  @NonNull
  public static FragmentStarkDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStarkDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout_ attributes resolve against it. Attach is
    // always false, so the inflater returns the new root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_stark_dashboard, parent, false);
    // Attaching is done by hand; when attachToParent is true the parent must be non-null, or
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing id throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentStarkDashboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Every lookup sets id first, so a break carries that lookup's id out. Lookups run in the
    // listed order, so when several views are absent only the earliest is reported.
    missingId: {
      id = R.id.btnManualConnect;
      // findChildViewById looks among the views beneath rootView and returns null when nothing
      // matches. Its result type comes from the variable, so a view of the wrong class fails here
      // with ClassCastException instead of being reported as missing.
      Button btnManualConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnManualConnect == null) {
        break missingId;
      }

      id = R.id.btnManualEntry;
      Button btnManualEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnManualEntry == null) {
        break missingId;
      }

      id = R.id.chipStatus;
      Chip chipStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipStatus == null) {
        break missingId;
      }

      id = R.id.etManualVin;
      EditText etManualVin = ViewBindings.findChildViewById(rootView, id);
      if (etManualVin == null) {
        break missingId;
      }

      id = R.id.llManualVinContainer;
      LinearLayout llManualVinContainer = ViewBindings.findChildViewById(rootView, id);
      if (llManualVinContainer == null) {
        break missingId;
      }

      id = R.id.rvBikeList;
      RecyclerView rvBikeList = ViewBindings.findChildViewById(rootView, id);
      if (rvBikeList == null) {
        break missingId;
      }

      id = R.id.tvDcBus;
      TextView tvDcBus = ViewBindings.findChildViewById(rootView, id);
      if (tvDcBus == null) {
        break missingId;
      }

      id = R.id.tvMap;
      TextView tvMap = ViewBindings.findChildViewById(rootView, id);
      if (tvMap == null) {
        break missingId;
      }

      id = R.id.tvOdo;
      TextView tvOdo = ViewBindings.findChildViewById(rootView, id);
      if (tvOdo == null) {
        break missingId;
      }

      id = R.id.tvPin;
      TextView tvPin = ViewBindings.findChildViewById(rootView, id);
      if (tvPin == null) {
        break missingId;
      }

      id = R.id.tvRange;
      TextView tvRange = ViewBindings.findChildViewById(rootView, id);
      if (tvRange == null) {
        break missingId;
      }

      id = R.id.tvRideTime;
      TextView tvRideTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRideTime == null) {
        break missingId;
      }

      id = R.id.tvRpm;
      TextView tvRpm = ViewBindings.findChildViewById(rootView, id);
      if (tvRpm == null) {
        break missingId;
      }

      id = R.id.tvScanStatus;
      TextView tvScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScanStatus == null) {
        break missingId;
      }

      id = R.id.tvSoc;
      TextView tvSoc = ViewBindings.findChildViewById(rootView, id);
      if (tvSoc == null) {
        break missingId;
      }

      id = R.id.tvSoh;
      TextView tvSoh = ViewBindings.findChildViewById(rootView, id);
      if (tvSoh == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvThrottle;
      TextView tvThrottle = ViewBindings.findChildViewById(rootView, id);
      if (tvThrottle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeed. The cast assumes the root is a ScrollView
      // and throws ClassCastException for any other root passed to bind.
      return new FragmentStarkDashboardBinding((ScrollView) rootView, btnManualConnect,
          btnManualEntry, chipStatus, etManualVin, llManualVinContainer, rvBikeList, tvDcBus, tvMap,
          tvOdo, tvPin, tvRange, tvRideTime, tvRpm, tvScanStatus, tvSoc, tvSoh, tvSpeed, tvThrottle);
    }
    // Turns the numeric id into its resource name. For example, if tvDcBus is found but tvMap is
    // not, id holds R.id.tvMap and the name has the form package:id/tvMap.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception message ends with that name, so the failure names the view rather than a raw
    // number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
