/*
 * Stand-in for the Samsung Accessory SDK: the accessory package, whose initialization always
 * succeeds (the framework is there, with no watch attached).
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
