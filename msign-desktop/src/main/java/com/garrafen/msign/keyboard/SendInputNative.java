package com.garrafen.msign.keyboard;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface SendInputNative extends Library {

    public static final SendInputNative INSTANCE = Native.loadLibrary("User32", SendInputNative.class);

    int SendInput(
            int nInputs,
            Input[] pInputs,
            int cbSize
    );

}
