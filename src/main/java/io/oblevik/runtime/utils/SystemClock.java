/*
 * Clock that reads the real time from System.currentTimeMillis.
 */
package io.oblevik.runtime.utils;

public class SystemClock implements Clock {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
