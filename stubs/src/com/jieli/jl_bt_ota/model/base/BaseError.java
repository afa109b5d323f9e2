package com.jieli.jl_bt_ota.model.base;

/**
 * Stand-in for the light's firmware-upgrade library (JieLi OTA): an upgrade error with a code and a
 * message; toString is what the firmware screen shows.
 */
public class BaseError {
    private final int mCode;
    private final String mMessage;

    public BaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage + " (" + mCode + ")";
    }
}
