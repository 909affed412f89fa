package com.garrafen.msign.keyboard;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of Windows' INPUT structure handed to SendInput.
 */
public class Input extends Structure {

    public int type;
    public InputType typeData;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("type", "typeData");
    }

}
