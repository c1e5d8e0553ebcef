package com.dortarel.jia;

/**
 * A failed REST call. The code is one of Error's codes: ERR_NETWORK and ERR_DATA_PARSING from the
 * client itself, otherwise the code the server answered.
 */
public class JiverException extends Exception {
    private final int code;

    public JiverException(int code, String message) {
        super(message);
        this.code = code;
    }

    public JiverException(int code, Throwable cause) {
        super(cause.toString(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
