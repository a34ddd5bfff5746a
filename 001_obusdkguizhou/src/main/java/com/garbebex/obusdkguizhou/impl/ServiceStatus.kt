/*
 * Mutable result holder pairing a numeric service code with info and message text.
 */
package com.garbebex.obusdkguizhou.impl

data class ServiceStatus(var serviceCode: Int, var serviceInfo: String, var message: String)
