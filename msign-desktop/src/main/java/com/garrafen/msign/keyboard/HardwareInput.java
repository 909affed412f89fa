package com.garrafen.msign.keyboard;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of Windows' HARDWAREINPUT structure.
 */
public class HardwareInput extends Structure {

    public int uMsg;
    public short wParamL;
    public short wParamH;

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out the native memory from this list, so it must match HARDWAREINPUT's field
        // order.
        return Arrays.asList("uMsg", "wParamL", "wParamH");
    }

}
