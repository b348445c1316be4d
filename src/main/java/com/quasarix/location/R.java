package com.quasarix.location;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int curve_indices = 0x7f030000;
    public static int lock_types = 0x7f030001;
    public static int map_indices = 0x7f030002;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_bike_btn = 0x7f080079;
    public static int ic_all_inclusive = 0x7f080087;
    public static int ic_electric_bike = 0x7f080091;
    public static int ic_lock = 0x7f080093;
    public static int ic_lock_open = 0x7f080094;
    public static int ic_more_vert = 0x7f080098;
    public static int ic_my_rides = 0x7f08009d;
    public static int ic_nav_coach = 0x7f08009e;
    public static int ic_nav_racing = 0x7f08009f;
    public static int ic_nav_tracking = 0x7f0800a0;
    public static int ic_record = 0x7f0800a1;
    public static int ic_settings = 0x7f0800a3;
    public static int ic_share_location = 0x7f0800a4;
    public static int ic_stop = 0x7f0800a5;
  }

  public static final class id {
    private id() {}

    public static int appBarLayout = 0x7f09004a;
    public static int bottomNav = 0x7f090058;
    public static int btnAccount = 0x7f09005a;
    public static int btnBike = 0x7f09005b;
    public static int btnChargerRead = 0x7f09005c;
    public static int btnChargerWrite = 0x7f09005d;
    public static int btnConnectDisconnect = 0x7f09005e;
    public static int btnCreateTrack = 0x7f09005f;
    public static int btnDashboardLock = 0x7f090060;
    public static int btnForgetBike = 0x7f090061;
    public static int btnLockRead = 0x7f090062;
    public static int btnLockSave = 0x7f090063;
    public static int btnLockWrite = 0x7f090064;
    public static int btnManualConnect = 0x7f090065;
    public static int btnManualEntry = 0x7f090066;
    public static int btnMapRead = 0x7f090067;
    public static int btnMapWrite = 0x7f090068;
    public static int btnMoveGate = 0x7f090069;
    public static int btnNavBack = 0x7f09006a;
    public static int btnNavHome = 0x7f09006b;
    public static int btnOpenStark = 0x7f09006c;
    public static int btnRacingSettings = 0x7f09006d;
    public static int btnRecordNewTrack = 0x7f09006e;
    public static int btnResendCode = 0x7f09006f;
    public static int btnRetryUpload = 0x7f090070;
    public static int btnSave = 0x7f090071;
    public static int btnSendCode = 0x7f090072;
    public static int btnSignOut = 0x7f090073;
    public static int btnSkip = 0x7f090074;
    public static int btnStartStop = 0x7f090075;
    public static int btnStartStopRide = 0x7f090076;
    public static int btnToggle = 0x7f090077;
    public static int btnTrackMenu = 0x7f090078;
    public static int btnTrackingSettings = 0x7f090079;
    public static int btnVerifyOtp = 0x7f09007a;
    public static int btnViewOnMap = 0x7f09007b;
    public static int chipStatus = 0x7f090087;
    public static int etBearing = 0x7f0900c2;
    public static int etChargeCurrent = 0x7f0900c3;
    public static int etChargeMaxSoc = 0x7f0900c4;
    public static int etChargePower = 0x7f0900c5;
    public static int etEmail = 0x7f0900c6;
    public static int etGroupCode = 0x7f0900c7;
    public static int etLockTimeout = 0x7f0900c8;
    public static int etManualVin = 0x7f0900c9;
    public static int etNickname = 0x7f0900ca;
    public static int etOtp = 0x7f0900cb;
    public static int etTrackName = 0x7f0900cc;
    public static int fallbackNavBar = 0x7f0900d1;
    public static int imgStartStopRide = 0x7f0900f4;
    public static int layoutOtp = 0x7f090100;
    public static int layoutSignedIn = 0x7f090101;
    public static int layoutSignedOut = 0x7f090102;
    public static int layoutUploadError = 0x7f090103;
    public static int llManualVinContainer = 0x7f09010c;
    public static int lockIcon = 0x7f09010d;
    public static int lockOverlay = 0x7f09010e;
    public static int mapWebView = 0x7f090110;
    public static int myRidesRecordingDot = 0x7f09014d;
    public static int nav_coach = 0x7f09014e;
    public static int nav_racing = 0x7f09014f;
    public static int nav_tracking = 0x7f090150;
    public static int progressNearby = 0x7f090181;
    public static int recordingDot = 0x7f090186;
    public static int recordingPanel = 0x7f090187;
    public static int rvBikeList = 0x7f090191;
    public static int rvNearbyTracks = 0x7f090192;
    public static int rvRides = 0x7f090193;
    public static int seekWidth = 0x7f0901a8;
    public static int sliderRegen = 0x7f0901b3;
    public static int sliderTorque = 0x7f0901b4;
    public static int spinnerLockType = 0x7f0901bb;
    public static int spinnerMapCurve = 0x7f0901bc;
    public static int spinnerMapIndex = 0x7f0901bd;
    public static int switchLock = 0x7f0901d1;
    public static int tabLayout = 0x7f0901d2;
    public static int toolbar = 0x7f0901f6;
    public static int tvAlertBits = 0x7f090205;
    public static int tvBattFaults = 0x7f090206;
    public static int tvBattFw = 0x7f090207;
    public static int tvBattParams = 0x7f090208;
    public static int tvBattSoc = 0x7f090209;
    public static int tvBattTemps = 0x7f09020a;
    public static int tvBattery = 0x7f09020b;
    public static int tvBikeName = 0x7f09020c;
    public static int tvBleStatus = 0x7f09020d;
    public static int tvBmsSignals = 0x7f09020e;
    public static int tvCharger = 0x7f09020f;
    public static int tvDcBus = 0x7f090210;
    public static int tvDuration = 0x7f090211;
    public static int tvEmpty = 0x7f090212;
    public static int tvFaultBits = 0x7f090213;
    public static int tvFeedback = 0x7f090214;
    public static int tvFileSize = 0x7f090215;
    public static int tvFirmwareUpdate = 0x7f090216;
    public static int tvGpsInfo = 0x7f090217;
    public static int tvGpsPosition = 0x7f090218;
    public static int tvImu = 0x7f090219;
    public static int tvIndicatorBits = 0x7f09021a;
    public static int tvInvInfo = 0x7f09021b;
    public static int tvInvSignals = 0x7f09021c;
    public static int tvLapCounter = 0x7f09021d;
    public static int tvLaps = 0x7f09021e;
    public static int tvLiveThrottle = 0x7f09021f;
    public static int tvMap = 0x7f090220;
    public static int tvMiscBits = 0x7f090221;
    public static int tvMostRecent = 0x7f090222;
    public static int tvNearbyEmpty = 0x7f090223;
    public static int tvNearbyTitle = 0x7f090224;
    public static int tvNtfyLink = 0x7f090225;
    public static int tvOdo = 0x7f090226;
    public static int tvOtpHint = 0x7f090227;
    public static int tvPin = 0x7f090228;
    public static int tvRacing = 0x7f090229;
    public static int tvRange = 0x7f09022a;
    public static int tvRecordingStatus = 0x7f09022b;
    public static int tvRecordingTimer = 0x7f09022c;
    public static int tvResult = 0x7f09022d;
    public static int tvRideDate = 0x7f09022e;
    public static int tvRideTime = 0x7f09022f;
    public static int tvRpm = 0x7f090230;
    public static int tvSamples = 0x7f090231;
    public static int tvScanStatus = 0x7f090232;
    public static int tvSignedInAs = 0x7f090233;
    public static int tvSoc = 0x7f090234;
    public static int tvSoh = 0x7f090235;
    public static int tvSpeed = 0x7f090236;
    public static int tvStatus = 0x7f090237;
    public static int tvSubtitle = 0x7f090238;
    public static int tvThrottle = 0x7f090239;
    public static int tvTotals = 0x7f09023a;
    public static int tvTrackDist = 0x7f09023b;
    public static int tvTrackName = 0x7f09023c;
    public static int tvUploadError = 0x7f09023d;
    public static int tvUploadStatus = 0x7f09023e;
    public static int tvVcuInfo = 0x7f09023f;
    public static int tvVcuVersions = 0x7f090240;
    public static int tvWidthLabel = 0x7f090241;
    public static int viewPager = 0x7f090247;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
    public static int activity_place_gate = 0x7f0c001d;
    public static int activity_record_track = 0x7f0c001e;
    public static int activity_ride_history = 0x7f0c001f;
    public static int activity_stark = 0x7f0c0020;
    public static int bike_list_item = 0x7f0c0021;
    public static int bottom_sheet_account = 0x7f0c0022;
    public static int bottom_sheet_bike = 0x7f0c0023;
    public static int bottom_sheet_nearby_tracks = 0x7f0c0024;
    public static int bottom_sheet_tracking = 0x7f0c0025;
    public static int fragment_stark_config = 0x7f0c0036;
    public static int fragment_stark_dashboard = 0x7f0c0037;
    public static int fragment_stark_diagnostics = 0x7f0c0038;
    public static int item_ride = 0x7f0c003b;
    public static int item_track = 0x7f0c003c;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
  }
}
