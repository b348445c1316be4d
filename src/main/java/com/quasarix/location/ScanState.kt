package com.quasarix.location

enum class ScanState { SCANNING, NO_DEVICES, SELECTED }
