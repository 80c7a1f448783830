/*
 * Stand-in for the Gracenote GNSDK (MusicID-File): the data matches of a query. The stand-in matches no file, so it never makes one.
 */
package com.gracenote.gnsdk;

public abstract class GnResponseDataMatches {
}
