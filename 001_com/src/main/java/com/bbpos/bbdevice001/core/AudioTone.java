/*
 * Two tones the host may play: one for success, one alert.
 */
package com.bbpos.bbdevice001.core;

/** Contactless status tone the reader asks the host to play. */
public enum AudioTone {
	SUCCESS,
	ALERT
}
