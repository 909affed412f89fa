package com.garrafen.msign.keyboard;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of Windows' KEYBDINPUT structure.
 */
public class KeybdInput extends Structure {

    public short wVk;
    public short wScan;
    public int dwFlags;
    public int time;
    public Pointer dwExtraInfo;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("wVk", "wScan", "dwFlags", "time", "dwExtraInfo");
    }

}
