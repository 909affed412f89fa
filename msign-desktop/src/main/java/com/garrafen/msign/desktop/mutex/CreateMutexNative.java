/*
 * JNA binding that loads Kernel32 when the interface is first used and exposes its CreateMutexA
 * function.
 */
package com.garrafen.msign.desktop.mutex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface CreateMutexNative extends Library {
    CreateMutexNative INSTANCE = Native.loadLibrary("Kernel32", CreateMutexNative.class);

    Pointer CreateMutexA(Pointer lpSecurityAttr, boolean bInitialOwner, String lpName);
}
