package com.dorvera.moblibexcomgateway.interfaces

/**
 * A response of the box: its [body] bytes and an [extra] (the HTTP headers, or the publish service
 * a publish socket opened).
 */
class ECGResponse<T>(val body: ByteArray?, val extra: T?)
