/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): lets event handlers see whether the query was cancelled.
 */
package com.gracenote.gnsdk;

public interface IGnCancellable {

	boolean isCancelled();
}
