/*
 * Stand-in for the Samsung Accessory File Transfer SDK: the package, whose initialization always
 * succeeds.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
