/*
 * Declares the seven connection states of the Stark BLE link; this enum enforces no transitions
 * between them.
 */
package com.quasarix.location

// ──────────────────────────────────────────────
// Stark BLE Connection State Machine
// ──────────────────────────────────────────────

enum class StarkState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCOVERING,
    READY,
    RUNNING,
    ERROR
}
