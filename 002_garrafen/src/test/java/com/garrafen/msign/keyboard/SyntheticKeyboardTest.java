package com.garrafen.msign.keyboard;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Keyboard reports become Windows INPUT records handed to SendInput (here the User32 stand-in, which prints them).
 */
public class SyntheticKeyboardTest {

    @Test
    public void keysWithShiftAreSentAsScanCodes() {
        assertTrue(SyntheticKeyboard.send(new short[]{0x04, 0x1e}, true, true));
        assertTrue(SyntheticKeyboard.send(new short[]{0x04, 0x1e}, false, true));
    }
}
