/*
 * Plain holder of four int fields with no behaviour.
 */
package com.bbpos.bbdevice001;

class ToneParams {
    int offset;
    int length;
    int minValue;
    int maxValue;
}
