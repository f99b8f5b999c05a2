package com.dalrivio.ccbw3;

import android.content.Context;
import android.content.Intent;

/**
 * Sends an app-internal broadcast. The action is what receivers filter on; the event type, the
 * user id, the state and the error go along as extras.
 */
public class CCBWBroadcast {
    public static void sendBroadcast(Context context, String senderTag, String action, String eventType, String userId, String state, String error) {
        Log.d(senderTag, "sendBroadcast(" + action + ", " + eventType + ", " + userId + ", " + state + ", " + error + ")");
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("EventType", eventType);
        intent.putExtra("userId", userId);
        intent.putExtra("state", state);
        intent.putExtra("error", error);
        context.sendBroadcast(intent);
    }
}
