/*
 * Wraps the view tree built from the activity_main layout and exposes fourteen of its descendants
 * as typed, non-null public fields, so callers do not repeat id lookups. The constructor is
 * private, so an instance comes only from the static methods. inflate builds the tree from the
 * layout and hands its root to bind, and bind can also be called directly on a tree that already
 * exists. bind resolves every id before constructing anything, so an instance exists only when all
 * fourteen views were found. A missing view ends in an exception that names its id, and getRoot
 * returns the top of the tree, which the caller attaches to a window or parent.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quasarix.location.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView btnBike;

  @NonNull
  public final ImageView btnDashboardLock;

  @NonNull
  public final ImageView btnNavBack;

  @NonNull
  public final ImageView btnNavHome;

  @NonNull
  public final ImageView btnRacingSettings;

  /**
   * Unlike the image fields around it, this one is declared as a FrameLayout, so a view with this
   * id must be a FrameLayout or a subclass of it.
   */
  @NonNull
  public final FrameLayout btnStartStopRide;

  @NonNull
  public final ImageView btnTrackingSettings;

  @NonNull
  public final LinearLayout fallbackNavBar;

  @NonNull
  public final ImageView imgStartStopRide;

  @NonNull
  public final ImageView lockIcon;

  /**
   * lockOverlay and myRidesRecordingDot are declared only as View, so any view class in the layout
   * satisfies them.
   */
  @NonNull
  public final View lockOverlay;

  @NonNull
  public final WebView mapWebView;

  @NonNull
  public final View myRidesRecordingDot;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null.
   */
  private ActivityMainBinding(@NonNull View rootView, @NonNull BottomNavigationView bottomNav,
      @NonNull ImageView btnBike, @NonNull ImageView btnDashboardLock,
      @NonNull ImageView btnNavBack, @NonNull ImageView btnNavHome,
      @NonNull ImageView btnRacingSettings, @NonNull FrameLayout btnStartStopRide,
      @NonNull ImageView btnTrackingSettings, @NonNull LinearLayout fallbackNavBar,
      @NonNull ImageView imgStartStopRide, @NonNull ImageView lockIcon, @NonNull View lockOverlay,
      @NonNull WebView mapWebView, @NonNull View myRidesRecordingDot) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnBike = btnBike;
    this.btnDashboardLock = btnDashboardLock;
    this.btnNavBack = btnNavBack;
    this.btnNavHome = btnNavHome;
    this.btnRacingSettings = btnRacingSettings;
    this.btnStartStopRide = btnStartStopRide;
    this.btnTrackingSettings = btnTrackingSettings;
    this.fallbackNavBar = fallbackNavBar;
    this.imgStartStopRide = imgStartStopRide;
    this.lockIcon = lockIcon;
    this.lockOverlay = lockOverlay;
    this.mapWebView = mapWebView;
    this.myRidesRecordingDot = myRidesRecordingDot;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the same root reference that bind received.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML are not resolved against any
    // container, and the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the root's layout attributes become parameters suited to that container.
    // Passing false makes the inflater return the layout's own root rather than the parent, which
    // is the view bind expects, so attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException here, so callers asking for
      // attachment must supply the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view so a missing one can be named in the error.
    int id;
    // Each failed lookup breaks out of this labelled block and skips the constructor. When all
    // lookups succeed, the return inside exits first, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.bottomNav;
      // The generic lookup result is cast to the declared type on assignment. A view with this id
      // but of an incompatible class therefore throws ClassCastException here instead of the
      // missing-view error.
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      // Lookups run in a fixed order, so only the first absent view is reported. For example, with
      // btnBike and lockIcon both missing, the block breaks here and the message names btnBike.
      id = R.id.btnBike;
      ImageView btnBike = ViewBindings.findChildViewById(rootView, id);
      if (btnBike == null) {
        break missingId;
      }

      id = R.id.btnDashboardLock;
      ImageView btnDashboardLock = ViewBindings.findChildViewById(rootView, id);
      if (btnDashboardLock == null) {
        break missingId;
      }

      id = R.id.btnNavBack;
      ImageView btnNavBack = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBack == null) {
        break missingId;
      }

      id = R.id.btnNavHome;
      ImageView btnNavHome = ViewBindings.findChildViewById(rootView, id);
      if (btnNavHome == null) {
        break missingId;
      }

      id = R.id.btnRacingSettings;
      ImageView btnRacingSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnRacingSettings == null) {
        break missingId;
      }

      id = R.id.btnStartStopRide;
      FrameLayout btnStartStopRide = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStopRide == null) {
        break missingId;
      }

      id = R.id.btnTrackingSettings;
      ImageView btnTrackingSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnTrackingSettings == null) {
        break missingId;
      }

      id = R.id.fallbackNavBar;
      LinearLayout fallbackNavBar = ViewBindings.findChildViewById(rootView, id);
      if (fallbackNavBar == null) {
        break missingId;
      }

      id = R.id.imgStartStopRide;
      ImageView imgStartStopRide = ViewBindings.findChildViewById(rootView, id);
      if (imgStartStopRide == null) {
        break missingId;
      }

      id = R.id.lockIcon;
      ImageView lockIcon = ViewBindings.findChildViewById(rootView, id);
      if (lockIcon == null) {
        break missingId;
      }

      id = R.id.lockOverlay;
      View lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.mapWebView;
      WebView mapWebView = ViewBindings.findChildViewById(rootView, id);
      if (mapWebView == null) {
        break missingId;
      }

      id = R.id.myRidesRecordingDot;
      View myRidesRecordingDot = ViewBindings.findChildViewById(rootView, id);
      if (myRidesRecordingDot == null) {
        break missingId;
      }

      return new ActivityMainBinding(rootView, bottomNav, btnBike, btnDashboardLock, btnNavBack,
          btnNavHome, btnRacingSettings, btnStartStopRide, btnTrackingSettings, fallbackNavBar,
          imgStartStopRide, lockIcon, lockOverlay, mapWebView, myRidesRecordingDot);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    // It throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces at bind time as a NullPointerException carrying that name, rather
    // than later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
