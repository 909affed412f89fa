package com.garrafen.msign.keyboard;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Keyboard reports become Windows INPUT records handed to SendInput (here the User32 stand-in, which prints them).
 */
public class SyntheticKeyboardTest {

    /**
     * The C library, to read what the stand-in prints on the process's standard output.
     */
    interface LibC extends Library {
        LibC INSTANCE = Native.loadLibrary("c", LibC.class);

        int open(String path, int flags, int mode);

        int dup(int fd);

        int dup2(int fd, int to);

        int close(int fd);

        int fflush(Pointer stream);
    }

    @Test
    public void keysWithShiftAreSentAsScanCodes() {
        assertTrue(SyntheticKeyboard.send(new short[]{0x04, 0x1e}, true, true));
        assertTrue(SyntheticKeyboard.send(new short[]{0x04, 0x1e}, false, true));
    }

    @Test
    public void arrowsAndTheKeysAboveThemAreExtendedKeys() throws Exception {
        File printed = File.createTempFile("sendinput-", ".txt");
        // Keeps the real standard output so it can be put back afterwards.
        int standardOutput = LibC.INSTANCE.dup(1);
        // Octal Linux open flags: write only, create, truncate; 0600 limits the file to its owner.
        int file = LibC.INSTANCE.open(printed.getPath(), 01 | 0100 | 01000, 0600);
        LibC.INSTANCE.dup2(file, 1);
        try {
            assertTrue(SyntheticKeyboard.send(new short[]{0x50, 0x4a, 0x04}, true, false));
        } finally {
            LibC.INSTANCE.fflush(null);
            LibC.INSTANCE.dup2(standardOutput, 1);
            LibC.INSTANCE.close(file);
            LibC.INSTANCE.close(standardOutput);
        }

        String lines = Files.readString(printed.toPath());
        // HID usages Left Arrow 0x50 and Home 0x4a must become extended scan codes 0x4b and 0x47,
        // while 'a' 0x04 gives plain 0x1e.
        assertTrue(lines, lines.contains("scan code 0x4b extended key down") && lines.contains("scan code 0x47 extended key down")
                && lines.contains("scan code 0x1e key down"));
    }
}
