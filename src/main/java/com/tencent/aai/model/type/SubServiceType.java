/*
 * Lists two sub-service kinds, each pairing a numeric code with a readable message.
 */
package com.tencent.aai.model.type;

public enum SubServiceType {

    FULL_TEXT_TRANSFER(0, "full text transfer"),
    REAL_TIME_IDENTIFY(1, "real time identify");

    final int code;
    final String message;

    SubServiceType(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
