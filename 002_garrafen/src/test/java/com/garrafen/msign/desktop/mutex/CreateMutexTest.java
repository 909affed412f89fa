package com.garrafen.msign.desktop.mutex;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The single-instance rule MSignDesktop.setupExclusiveMutex rests on: the first holder of the name, then 183.
 */
public class CreateMutexTest {

    @Test
    public void secondHolderOfTheNameGetsAlreadyExists() {
        String name = "mutex-test-" + System.nanoTime();

        Pointer first = CreateMutexNative.INSTANCE.CreateMutexA(Pointer.NULL, true, name);
        int firstError = Native.getLastError();
        Pointer second = CreateMutexNative.INSTANCE.CreateMutexA(Pointer.NULL, true, name);
        int secondError = Native.getLastError();

        assertNotNull(first);
        assertNotEquals(183, firstError);
        assertNotNull(second);
        assertEquals(183, secondError);
    }
}
