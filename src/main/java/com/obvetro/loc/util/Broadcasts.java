/*
 * Keeps broadcast action names in one place. ACTION_MESSAGE is built from this class's upper-cased
 * name, and the IM actions and their extra keys are aliases of HeartBeatClient's constants, so the
 * sender and the receivers use the same values.
 */
package com.obvetro.loc.util;

import com.obvetro.loc.util.im.HeartBeatClient;

import java.util.Locale;

/**
 * Broadcast actions and their extra keys. The IM ones are HeartBeatClient's, which sends them.
 */
public final class Broadcasts {

    /** A message to show the user; the text is in the extra "EXTRA_STR_MSG". */
    public static final String ACTION_MESSAGE = Broadcasts.class.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_MESSAGE";

    public static final String ACTION_RECEIVE_NEW_MSG = HeartBeatClient.ACTION_RECEIVE_NEW_MSG;
    public static final String RNM_IMESSAGE = HeartBeatClient.RNM_IMESSAGE;
    public static final String ACTION_SEND_FAIL = HeartBeatClient.ACTION_SEND_FAIL;
    public static final String SEND_FAIL_IMSG = HeartBeatClient.SEND_FAIL_IMSG;
    public static final String ACTION_SEND_SUC = HeartBeatClient.ACTION_SEND_SUC;
    public static final String SEND_SUC_IMSG = HeartBeatClient.SEND_SUC_IMSG;
}
