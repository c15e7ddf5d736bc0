/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which hosts the Unity game in a
 * real build. Only UnitySendMessage is called (by OffersUnity, through reflection): it records
 * each message so the host example and the tests can show what would reach the Unity objects.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as "object.method(message)", in arrival order */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String object, String method, String message) {
        synchronized (messages) {
            messages.add(object + "." + method + "(" + message + ")");
        }
    }
}
