/*
 * JNA union overlaying mouse, keyboard and hardware input records in shared memory, with a
 * by-reference variant.
 */
package com.garrafen.msign.keyboard;

import com.sun.jna.Structure;
import com.sun.jna.Union;

public class InputType extends Union {

    public static class ByReference extends InputType implements Structure.ByReference {
    }

    public MouseInput mi;
    public KeybdInput ki;
    public HardwareInput hi;

}
