package com.garrafen.msign.keyboard;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of Windows' MOUSEINPUT structure.
 */
public class MouseInput extends Structure {

    public int dx;
    public int dy;
    public int mouseData;
    public int dwFlags;
    public int time;
    public Pointer dwExtraInfo;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("dx", "dy", "mouseData", "dwFlags", "time", "dwExtraInfo");
    }

}
