/*
 * Stand-in for Google Play services Cast: a Cast receiver device, carried in a media route's
 * extras. The stand-in media router has one.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

public class CastDevice implements Serializable {

	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

	public static CastDevice getFromBundle(Bundle extras) {
		return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
	}

	public void putInBundle(Bundle bundle) {
		bundle.putSerializable(EXTRA_CAST_DEVICE, this);
	}
}
