/*
 * Shared key strings for a token-sent flag and a registration-complete event, so writers and
 * readers spell them alike.
 */
package com.talralor.chat;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
