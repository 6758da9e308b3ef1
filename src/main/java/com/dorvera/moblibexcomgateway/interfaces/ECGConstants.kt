package com.dorvera.moblibexcomgateway.interfaces

/**
 * The codes of the gateway: the handler's message kinds and the outcomes handed to the callers.
 * An HTTP answer of the box that is not 2xx comes as an outcome whose code is its status (100..599).
 */
object ECGConstants {

    enum class AssertMessages(val code: Int, val description: String) {
        ECG_SUCCESS(0, "Success"),
        WRITE_OK(1, "Request written"),
        CONNECTION_STATE_CHANGE(2, "Connection state changed"),
        CONNECTION_DONE(3, "Connection done"),
        BT_STATE_CHANGE(4, "Bluetooth state changed"),
        MESSAGE_WEB_VIEW_DID_FINISH_LOADING(5, "The WebView finished loading")
    }

    enum class ErrorMessages(val code: Int, val description: String) {
        ECG_ERROR(-1, "Generic error"),
        CONNECTION_ERROR(-2, "Connection to the device failed"),
        CONNECTION_LOST_ERROR(-3, "Connection to the device lost"),
        PAIRING_ERROR(-4, "Pairing failed"),
        BT_NOT_SUPPORTED_ERROR(-5, "Bluetooth is not supported"),
        BT_IS_OFF_ERROR(-6, "Bluetooth is off"),
        NO_PAIRED_DEVICES_ERROR(-7, "No paired devices"),
        MAXIMUM_ATTEMPTS_REACHED_ERROR(-8, "Maximum connection attempts reached"),
        APP_NOT_FOUND_ERROR(-9, "Application not found"),
        TIMEOUT_ERROR(-10, "Request timed out"),
        CANNOT_START_BTLE_SCAN_ERROR(-11, "Cannot start the Bluetooth LE scan")
    }

    /**
     * The outcome of an operation; without a message it is a generic error until code and
     * description are set.
     */
    class Outcome(message: AssertMessages? = null) {
        var code: Int = message?.code ?: ErrorMessages.ECG_ERROR.code
        var description: String = message?.description ?: ErrorMessages.ECG_ERROR.description
    }
}
