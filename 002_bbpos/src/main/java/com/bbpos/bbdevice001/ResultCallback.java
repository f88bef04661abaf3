/*
 * Completion listener with one success and one failure notification, neither carrying data.
 */
package com.bbpos.bbdevice001;

/** internal use
 */
interface ResultCallback {
	void onComplete();
	void onError();
}
