/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): network status of a query. The stand-in makes no network calls, so it reports none.
 */
package com.gracenote.gnsdk;

public enum GnStatus {
}
