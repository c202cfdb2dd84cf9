// Stand-in for the Vungle ad SDK: an error with its code (9: not initialised, 10: nothing cached to play).
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int VUNGLE_NOT_INITIALIZED = 9;
    public static final int AD_UNABLE_TO_PLAY = 10;
    private final int code;

    public VungleException(int code) {
        super("Vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }
}
