package com.quasarix.location

/**
 * Dados de informação do inversor.
 */
data class InverterInfoData(
    val faults: Int,           // Faults do inversor
    val status: Int,           // Valor de status
    val humidity: Int,         // Humidade
    val mccData1Bad: Int,      // Erros de dados MCC
    val logicFw: String,       // Firmware lógico
    val gateFw: String,        // Firmware gate
    val hwVer: Int             // Versão de hardware
)
