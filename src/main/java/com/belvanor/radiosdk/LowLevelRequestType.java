/*
 * Kinds of low-level request that LowLevelRequest builds from a subscriber's read type.
 */
package com.belvanor.radiosdk;

 enum LowLevelRequestType {
    LLRead,
    LLSubscribe,
    LLTimer
}
