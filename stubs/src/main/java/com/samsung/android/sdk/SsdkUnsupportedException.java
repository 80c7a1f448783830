/*
 * Stand-in for the Samsung Accessory SDK: thrown when the device lacks the accessory framework.
 * The stand-in framework is always there, so it is never thrown.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
