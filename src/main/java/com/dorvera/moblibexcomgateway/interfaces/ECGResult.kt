package com.dorvera.moblibexcomgateway.interfaces

/**
 * What a gateway call hands its callback: the [outcome] and, where there is one, its [extra].
 */
class ECGResult<out O, out E>(val outcome: O, val extra: E? = null)
