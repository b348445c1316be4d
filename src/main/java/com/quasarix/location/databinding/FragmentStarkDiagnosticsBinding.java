/*
 * Binds the fragment_stark_diagnostics layout, a ScrollView whose named children are twenty
 * TextViews, to one object with a final field per TextView. Both inflate overloads build the tree
 * and hand its root to bind. bind is the single factory: it resolves all twenty ids in
 * alphabetical field order before calling the private constructor. If any id is not found beneath
 * the root, no binding is made and bind throws with that id's resource name, so the layout and
 * this class must declare the same ids.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quasarix.location.R;

public final class FragmentStarkDiagnosticsBinding implements ViewBinding {
  /**
   * The ScrollView handed to bind; it is private because getRoot is the accessor the ViewBinding
   * interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * All twenty public fields are TextViews, each set once from the lookup of the id sharing its
   * name, and none is null on a constructed binding.
   */
  @NonNull
  public final TextView tvAlertBits;

  @NonNull
  public final TextView tvBattFaults;

  @NonNull
  public final TextView tvBattFw;

  @NonNull
  public final TextView tvBattParams;

  @NonNull
  public final TextView tvBattSoc;

  @NonNull
  public final TextView tvBattTemps;

  @NonNull
  public final TextView tvBmsSignals;

  @NonNull
  public final TextView tvCharger;

  @NonNull
  public final TextView tvFaultBits;

  @NonNull
  public final TextView tvFirmwareUpdate;

  @NonNull
  public final TextView tvImu;

  @NonNull
  public final TextView tvIndicatorBits;

  @NonNull
  public final TextView tvInvInfo;

  @NonNull
  public final TextView tvInvSignals;

  @NonNull
  public final TextView tvLiveThrottle;

  @NonNull
  public final TextView tvMiscBits;

  @NonNull
  public final TextView tvRacing;

  @NonNull
  public final TextView tvTotals;

  @NonNull
  public final TextView tvVcuInfo;

  @NonNull
  public final TextView tvVcuVersions;

  /**
   * Every parameter after rootView is a TextView, so the compiler cannot catch a reordered
   * argument in the call from bind. The positional order here and there must stay in step.
   */
  private FragmentStarkDiagnosticsBinding(@NonNull ScrollView rootView,
      @NonNull TextView tvAlertBits, @NonNull TextView tvBattFaults, @NonNull TextView tvBattFw,
      @NonNull TextView tvBattParams, @NonNull TextView tvBattSoc, @NonNull TextView tvBattTemps,
      @NonNull TextView tvBmsSignals, @NonNull TextView tvCharger, @NonNull TextView tvFaultBits,
      @NonNull TextView tvFirmwareUpdate, @NonNull TextView tvImu, @NonNull TextView tvIndicatorBits,
      @NonNull TextView tvInvInfo, @NonNull TextView tvInvSignals, @NonNull TextView tvLiveThrottle,
      @NonNull TextView tvMiscBits, @NonNull TextView tvRacing, @NonNull TextView tvTotals,
      @NonNull TextView tvVcuInfo, @NonNull TextView tvVcuVersions) {
    this.rootView = rootView;
    this.tvAlertBits = tvAlertBits;
    this.tvBattFaults = tvBattFaults;
    this.tvBattFw = tvBattFw;
    this.tvBattParams = tvBattParams;
    this.tvBattSoc = tvBattSoc;
    this.tvBattTemps = tvBattTemps;
    this.tvBmsSignals = tvBmsSignals;
    this.tvCharger = tvCharger;
    this.tvFaultBits = tvFaultBits;
    this.tvFirmwareUpdate = tvFirmwareUpdate;
    this.tvImu = tvImu;
    this.tvIndicatorBits = tvIndicatorBits;
    this.tvInvInfo = tvInvInfo;
    this.tvInvSignals = tvInvSignals;
    this.tvLiveThrottle = tvLiveThrottle;
    this.tvMiscBits = tvMiscBits;
    this.tvRacing = tvRacing;
    this.tvTotals = tvTotals;
    this.tvVcuInfo = tvVcuInfo;
    this.tvVcuVersions = tvVcuVersions;
  }

  /**
   * Returns the root exactly as bind received it, typed as ScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root detached, so the root gets no layout params from
   * its layout_ attributes.
   */
  @NonNull
  public static FragmentStarkDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStarkDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params for the root. Attaching is deferred to the
    // next step, so the inflater returns the new root, never the parent.
    View root = inflater.inflate(R.layout.fragment_stark_diagnostics, parent, false);
    // With attachToParent true and parent null, addView fails with NullPointerException; when the
    // flag is false, parent is never touched.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is bound only after any attach, so a failing bind leaves an already-attached root
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentStarkDiagnosticsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The twenty lookups run top to bottom, and id is updated before each one. After a break, id
    // holds the id whose lookup just failed, and the code after the block reports it.
    missingId: {
      id = R.id.tvAlertBits;
      // A lookup searches only the views beneath rootView, and a null result means the id is
      // absent there. A view renamed in the layout therefore ends up here as missing.
      TextView tvAlertBits = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertBits == null) {
        break missingId;
      }

      id = R.id.tvBattFaults;
      TextView tvBattFaults = ViewBindings.findChildViewById(rootView, id);
      if (tvBattFaults == null) {
        break missingId;
      }

      id = R.id.tvBattFw;
      TextView tvBattFw = ViewBindings.findChildViewById(rootView, id);
      if (tvBattFw == null) {
        break missingId;
      }

      id = R.id.tvBattParams;
      TextView tvBattParams = ViewBindings.findChildViewById(rootView, id);
      if (tvBattParams == null) {
        break missingId;
      }

      id = R.id.tvBattSoc;
      TextView tvBattSoc = ViewBindings.findChildViewById(rootView, id);
      if (tvBattSoc == null) {
        break missingId;
      }

      id = R.id.tvBattTemps;
      TextView tvBattTemps = ViewBindings.findChildViewById(rootView, id);
      if (tvBattTemps == null) {
        break missingId;
      }

      id = R.id.tvBmsSignals;
      TextView tvBmsSignals = ViewBindings.findChildViewById(rootView, id);
      if (tvBmsSignals == null) {
        break missingId;
      }

      id = R.id.tvCharger;
      TextView tvCharger = ViewBindings.findChildViewById(rootView, id);
      if (tvCharger == null) {
        break missingId;
      }

      id = R.id.tvFaultBits;
      TextView tvFaultBits = ViewBindings.findChildViewById(rootView, id);
      if (tvFaultBits == null) {
        break missingId;
      }

      // Like every lookup, this one runs only if all earlier ones succeeded, so an absent
      // tvFirmwareUpdate hides any later absent ids.
      id = R.id.tvFirmwareUpdate;
      TextView tvFirmwareUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareUpdate == null) {
        break missingId;
      }

      id = R.id.tvImu;
      TextView tvImu = ViewBindings.findChildViewById(rootView, id);
      if (tvImu == null) {
        break missingId;
      }

      id = R.id.tvIndicatorBits;
      TextView tvIndicatorBits = ViewBindings.findChildViewById(rootView, id);
      if (tvIndicatorBits == null) {
        break missingId;
      }

      id = R.id.tvInvInfo;
      TextView tvInvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInvInfo == null) {
        break missingId;
      }

      id = R.id.tvInvSignals;
      TextView tvInvSignals = ViewBindings.findChildViewById(rootView, id);
      if (tvInvSignals == null) {
        break missingId;
      }

      id = R.id.tvLiveThrottle;
      TextView tvLiveThrottle = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveThrottle == null) {
        break missingId;
      }

      id = R.id.tvMiscBits;
      TextView tvMiscBits = ViewBindings.findChildViewById(rootView, id);
      if (tvMiscBits == null) {
        break missingId;
      }

      id = R.id.tvRacing;
      TextView tvRacing = ViewBindings.findChildViewById(rootView, id);
      if (tvRacing == null) {
        break missingId;
      }

      id = R.id.tvTotals;
      TextView tvTotals = ViewBindings.findChildViewById(rootView, id);
      if (tvTotals == null) {
        break missingId;
      }

      id = R.id.tvVcuInfo;
      TextView tvVcuInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVcuInfo == null) {
        break missingId;
      }

      // This is the last lookup. If only tvVcuVersions is absent, the nineteen earlier views are
      // found and then discarded by the throw.
      id = R.id.tvVcuVersions;
      TextView tvVcuVersions = ViewBindings.findChildViewById(rootView, id);
      if (tvVcuVersions == null) {
        break missingId;
      }

      // No lookup above checks the root's class, so a rootView that is not a ScrollView passes
      // every id check and fails here with ClassCastException.
      return new FragmentStarkDiagnosticsBinding((ScrollView) rootView, tvAlertBits, tvBattFaults,
          tvBattFw, tvBattParams, tvBattSoc, tvBattTemps, tvBmsSignals, tvCharger, tvFaultBits,
          tvFirmwareUpdate, tvImu, tvIndicatorBits, tvInvInfo, tvInvSignals, tvLiveThrottle,
          tvMiscBits, tvRacing, tvTotals, tvVcuInfo, tvVcuVersions);
    }
    // If tvImu is the first absent id, id equals R.id.tvImu at this point, and the name has the
    // form package:id/tvImu.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so nothing forces callers to handle it. concat joins the fixed
    // prefix with that name to build the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
