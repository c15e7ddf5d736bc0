package tv.ouya.console.api;

import android.util.SparseIntArray;

/**
 * Stand-in for the OUYA controller API: players are numbered 0, 1, ... in the order their
 * controllers (input device ids) are first seen.
 */
public class OuyaController {
    private static final SparseIntArray playerByDevice = new SparseIntArray();

    public static synchronized int getPlayerNumByDeviceId(int deviceId) {
        int index = playerByDevice.indexOfKey(deviceId);
        if (index < 0) {
            playerByDevice.put(deviceId, playerByDevice.size());
            return playerByDevice.size() - 1;
        }
        return playerByDevice.valueAt(index);
    }
}
