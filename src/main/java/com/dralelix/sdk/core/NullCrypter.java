/*
 * Pass-through Codec: encode and decode return the array they receive, and block size is 0.
 */
package com.dralelix.sdk.core;

class NullCrypter implements Codec
{

	@Override
	public int getBlockSize() {
		return 0;
	}

	@Override
	public byte[] encode(byte[] data) {
		return data;
	}

	@Override
	public byte[] decode(byte[] payload) {
		return payload;
	}

}
