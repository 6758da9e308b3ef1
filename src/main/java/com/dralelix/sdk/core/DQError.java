/*
 * An Error that carries a numeric code and a message; the code constructors map known codes to
 * fixed text and append any non-empty extra information after a colon.
 */
package com.dralelix.sdk.core;

/**
 * Internal Error Handling
 */
public class DQError extends Error {
    public int errorCode;
    public String message;

    /* Constructors */
    public DQError(String messageText){
        // errorCode keeps its default of 0 and the message is used as given.
        message = messageText;
    }
    public DQError(int code){
        // With null extra information the message is only the code's fixed text.
        this(code,null);
    }
    public DQError(int code, String additionalInfo){
        this.errorCode = code;

        switch (this.errorCode){
            case Integer.MAX_VALUE:
                message = "Generic error:";
                break;
            case 1:
                message  = "Timeout";
                break;
            case 2:
                message = "Unsupported Feature";
                break;
            case 3:
                message = "Feature not enabled";
                break;
            // Any other code, including 0 and negatives, gets this text.
            default:
                message = "Unknown error";
        }

        // For example, code 1 with "read" gives "Timeout: read".
        if ((additionalInfo != null) && (additionalInfo.length()!=0)){
            message += ": " + additionalInfo;
        }
    }
}
