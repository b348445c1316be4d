package com.quasarix.location

/**
 * Dados de sinais do inversor.
 */
data class InverterSignalsData(
    val dcBus: Int,    // Tensão barramento DC
    val iqRef: Int,    // Corrente Q referência
    val idRef: Int,    // Corrente D referência
    val iq: Int,       // Corrente Q actual
    val id: Int,       // Corrente D actual
    val vq: Int,       // Tensão Q
    val vd: Int        // Tensão D
)
