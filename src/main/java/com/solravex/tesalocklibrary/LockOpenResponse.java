/*
 * Holds the outcome of a lock-open attempt. It carries the raw payload bytes, the OpenState stage
 * that produced them, the decoded LockMessage and optional extra data. Only getMessage is public;
 * the other accessors are package-private for use inside the library.
 */
package com.solravex.tesalocklibrary;

public class LockOpenResponse {
    /**
     * Outcome codes handed to app code through getMessage and TESALockCompletionCallback.
     */
    public enum LockMessage {
        AUTHORIZED_DOUBLE_USER,
        NEW_SPECIAL_CARD,
        AUTHORIZED_NEW_CARD,
        AUTHORIZED_KEY_PAD,
        AUTHORIZED_CARD_KEYPAD,
        AUTHORIZED,
        DOUBLE_USER_FIRST_AUTHORIZED_USER,
        AUTHORIZED_KEYPAD_CARD,
        OPENED_WITH_PUSH_BUTTON,
        OPEN_MODE,
        OPEN_END,
        LOCK_MODE,
        LOCK_END,
        SCAPE_END_RETURN,
        SCAPE_START_RETURN,
        CLIENT_MODE_ABORTED,
        PRIVACY_ON,
        PRIVACY_OFF,
        RF_MODULE_LINKED,
        LOW_BATTERY,
        USER_ADD,
        MODIFY_USER,
        DELETE_USER,
        ALERT_ACCESS_DURING_DURESS,
        REJECTED_CARD_OPENNINGS_OVERFLOW,
        REJECTED_CARD_OUT_OF_USE_REGISTER_ERROR,
        REJECTED_DAMAGED_KEY,
        REJECTED_COULD_NOT_ADD_USER,
        REJECTED_CARD_OUT_OF_USE_CLOSE_PLAN_ERROR,
        REJECTED_FORMAT_ERROR,
        REJECTED_UNINITIALIZED_KEY,
        REJECTED_EXPIRED_KEY,
        REJECTED_INVALID_PIN,
        REJECTED_DIFFERENT_USER_REQUIRED,
        REJECTED_NOT_ENABLED,
        REJECTED_PERMISSION_LACK,
        REJECTED_OLD_KEY,
        REJECTED_INVALID_EMERGENCY_CARD,
        REJECTED_OUT_OF_SCHEDULE,
        REJECTED_RETURN_OR_SCAPE_INACTIVE,
        REJECTED_VERY_LOW_BATTERY,
        REJECTED_OUT_OF_TIME_SCHEDULE,
        REJECTED_CANT_OPEN_LOCKED_DOORS,
        REJECTED_PRIVACY_DOES_NOT_EXPIRE,
        ERROR_COULD_NOT_COMMUNICATE_WITH_SECURE_AREA,
        ERROR_NOB_ON_WRONG_POSITION,
        ERROR_MEMORY_UPDATE_IS_INCOMPLETE,
        ERROR_CLOCK_UNSETTED,
        UNKNOWN_RESPONSE,
        REJECTED_CLOCK_STOPPED,
        OPENED,
        ERROR_BUSY

    }

    /**
     * Arrays are stored by reference. The constructor and setter keep the caller's arrays, so
     * later changes to them also show up here.
     */
    private byte[] payload;
    private byte[] extraData;

    private LockOpenTask.OpenState source;
    private LockMessage message;

    /**
     * Package-private, so only library code creates responses.
     */
    LockOpenResponse(byte[] payload, LockOpenTask.OpenState source, LockMessage message) {
        this.payload = payload;
        this.source = source;
        this.message = message;
    }

    /**
     * Builds a new response with the same payload, source and message plus the given extra data,
     * leaving the original unchanged. The payload array is shared between the two responses.
     */
    static LockOpenResponse withExtraData(LockOpenResponse response, byte[] extraData){
        LockOpenResponse newResponse = new LockOpenResponse(response.getPayload(), response.getSource(), response.getMessage());
        newResponse.setExtraData(extraData);
        return newResponse;
    }

    LockOpenTask.OpenState getSource() {
        return source;
    }

    public LockMessage getMessage() {
        return message;
    }

    byte[] getPayload() {
        return payload;
    }

    byte[] getExtraData() {
        return extraData;
    }

    void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }
}
