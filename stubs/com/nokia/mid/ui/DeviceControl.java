package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which is not served. There is no vibrator here,
 * so the call is printed.
 */
public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        // This stub has no range check; Nokia's throws IllegalArgumentException for a frequency
        // outside 0-100 or a negative duration.
        System.out.println("vibra " + freq + " " + duration);
    }
}
