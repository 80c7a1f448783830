/*
 * Stand-in for IabHelper of Google's In-app Billing v3 sample: the app only declares a field of
 * this type and never makes one.
 */
package com.android.vending.billing.util;

/**
 * Has no members, unlike the sample helper it imitates.
 */
public class IabHelper {
}
