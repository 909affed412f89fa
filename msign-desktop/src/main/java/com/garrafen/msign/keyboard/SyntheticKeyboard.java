package com.garrafen.msign.keyboard;

import com.sun.jna.Pointer;

public class SyntheticKeyboard {

    public static boolean send(short keyScanCodes[], boolean press, boolean shift) {

        int pos = 0;
        int len = keyScanCodes.length;

        if (shift) {
            len++;
        }

        Input inputs[] = (Input[]) new Input().toArray(len);

        //*********************************************************************
        // add shift (if it must be applied on everything)
        if (shift) {
            inputs[pos].type = 1;                                   // keyboard input
            inputs[pos].typeData = new InputType();
            inputs[pos].typeData.setType(KeybdInput.class);
            inputs[pos].typeData.ki = new KeybdInput();
            inputs[pos].typeData.ki.wVk = 0x0;
            inputs[pos].typeData.ki.wScan = 0x2a;					// shift
            inputs[pos].typeData.ki.dwFlags = 8;                    // scan code
            inputs[pos].typeData.ki.time = 0;
            inputs[pos].typeData.ki.dwExtraInfo = Pointer.NULL;
            pos++;
        }

        //*********************************************************************
        // key down/key up type messages
        for (int i = 0; i < keyScanCodes.length; i++) {

            inputs[pos].type = 1;                                   // keyboard input
            inputs[pos].typeData = new InputType();
            inputs[pos].typeData.setType(KeybdInput.class);
            inputs[pos].typeData.ki = new KeybdInput();
            inputs[pos].typeData.ki.wVk = 0x0;
            inputs[pos].typeData.ki.wScan = convertScanCode(keyScanCodes[i]);
            // scan code, and extended key for insert, home, page up, delete, end, page down and the arrows
            inputs[pos].typeData.ki.dwFlags = keyScanCodes[i] >= 0x49 && keyScanCodes[i] <= 0x52 ? 9 : 8;
            inputs[pos].typeData.ki.time = 0;
            inputs[pos].typeData.ki.dwExtraInfo = Pointer.NULL;

            pos++;

        }

        // If we don't need to press, we need to raise the scan code again instead.
        if (!press) {
            for (int i = 0; i < inputs.length; i++) {
                inputs[i].typeData.ki.dwFlags |= 2;                 // key up
            }
        }

        int ret = SendInputNative.INSTANCE.SendInput(inputs.length, inputs, Pointer.SIZE == 8 ? 40 : 28);

        return (ret == inputs.length);
    }

    // Maps USB HID usage codes to set 1 scan codes.
    private static short convertScanCode(short usbCode) {

        switch (usbCode) {
// key 0x0 doesn't exist
            case (short) 0x00:
                return (short) 0x4c;			// keypad '5'
            case (short) 0x04:
                return (short) 0x1e;			// 'a'
            case (short) 0x05:
                return (short) 0x30;			// 'b'
            case (short) 0x06:
                return (short) 0x2e;			// 'c'
            case (short) 0x07:
                return (short) 0x20;			// 'd'
            case (short) 0x08:
                return (short) 0x12;			// 'e'
            case (short) 0x09:
                return (short) 0x21;			// 'f'
            case (short) 0x0a:
                return (short) 0x22;			// 'g'
            case (short) 0x0b:
                return (short) 0x23;			// 'h'
            case (short) 0x0c:
                return (short) 0x17;			// 'i'
            case (short) 0x0d:
                return (short) 0x24;			// 'j'
            case (short) 0x0e:
                return (short) 0x25;			// 'k'
            case (short) 0x0f:
                return (short) 0x26;			// 'l'
            case (short) 0x10:
                return (short) 0x32;			// 'm'
            case (short) 0x11:
                return (short) 0x31;			// 'n'
            case (short) 0x12:
                return (short) 0x18;			// 'o'
            case (short) 0x13:
                return (short) 0x19;			// 'p'
            case (short) 0x14:
                return (short) 0x10;			// 'q'
            case (short) 0x15:
                return (short) 0x13;			// 'r'
            case (short) 0x16:
                return (short) 0x1f;			// 's'
            case (short) 0x17:
                return (short) 0x14;			// 't'
            case (short) 0x18:
                return (short) 0x16;			// 'u'
            case (short) 0x19:
                return (short) 0x2f;			// 'v'
            case (short) 0x1a:
                return (short) 0x11;			// 'w'
            case (short) 0x1b:
                return (short) 0x2d;			// 'x'
            case (short) 0x1c:
                return (short) 0x15;			// 'y'
            case (short) 0x1d:
                return (short) 0x2c;			// 'z'
            case (short) 0x1e:
                return (short) 0x02;			// '1'
            case (short) 0x1f:
                return (short) 0x03;			// '2'
            case (short) 0x20:
                return (short) 0x04;			// '3'
            case (short) 0x21:
                return (short) 0x05;			// '4'
            case (short) 0x22:
                return (short) 0x06;			// '5'
            case (short) 0x23:
                return (short) 0x07;			// '6'
            case (short) 0x24:
                return (short) 0x08;			// '7'
            case (short) 0x25:
                return (short) 0x09;			// '8'
            case (short) 0x26:
                return (short) 0x0a;			// '9'
            case (short) 0x27:
                return (short) 0x0b;			// '0'
            case (short) 0x28:
                return (short) 0x1c;			// enter
            case (short) 0x29:
                return (short) 0x01;			// esc
            case (short) 0x2a:
                return (short) 0x0e;			// backspace
            case (short) 0x2b:
                return (short) 0x0f;			// tab
            case (short) 0x2c:
                return (short) 0x39;			// space
            case (short) 0x2d:
                return (short) 0x0c;			// -
            case (short) 0x2e:
                return (short) 0x0d;			// =
            case (short) 0x2f:
                return (short) 0x1a;			// [
            case (short) 0x30:
                return (short) 0x1b;			// ]
            case (short) 0x31:
                return (short) 0x2b;			// backslash
            case (short) 0x33:
                return (short) 0x27;			// ;
            case (short) 0x34:
                return (short) 0x28;			// '
            case (short) 0x35:
                return (short) 0x29;			// `
            case (short) 0x36:
                return (short) 0x33;			// ,
            case (short) 0x37:
                return (short) 0x34;			// .
            case (short) 0x38:
                return (short) 0x35;			// /
            case (short) 0x39:
                return (short) 0x3a;			// capslock
            case (short) 0x3a:
                return (short) 0x3b;			// f1
            case (short) 0x3b:
                return (short) 0x3c;			// f2
            case (short) 0x3c:
                return (short) 0x3d;			// f3
            case (short) 0x3d:
                return (short) 0x3e;			// f4
            case (short) 0x3e:
                return (short) 0x3f;			// f5
            case (short) 0x3f:
                return (short) 0x40;			// f6
            case (short) 0x40:
                return (short) 0x41;			// f7
            case (short) 0x41:
                return (short) 0x42;			// f8
            case (short) 0x42:
                return (short) 0x43;			// f9
            case (short) 0x43:
                return (short) 0x44;			// f10
            case (short) 0x44:
                return (short) 0x57;			// f11
            case (short) 0x45:
                return (short) 0x58;			// f12
            case (short) 0x46:
                return (short) 0x37;			// print screen
            case (short) 0x47:
                return (short) 0x46;			// scrolllock
            case (short) 0x48:
                return (short) 0x00;			// break / pause ... no scan code
            case (short) 0x49:
                return (short) 0x52;			// insert
            case (short) 0x4a:
                return (short) 0x47;			// home
            case (short) 0x4b:
                return (short) 0x49;			// pgup
            case (short) 0x4c:
                return (short) 0x53;			// delete
            case (short) 0x4d:
                return (short) 0x4f;			// end
            case (short) 0x4e:
                return (short) 0x51;			// pgdn
            case (short) 0x4f:
                return (short) 0x4d;			// right
            case (short) 0x50:
                return (short) 0x4b;			// left
            case (short) 0x51:
                return (short) 0x50;			// down
            case (short) 0x52:
                return (short) 0x48;			// up
            case (short) 0x53:
                return (short) 0x45;			// numlockclear
            case (short) 0x56:
                return (short) 0x4a;			// keypad '-'
            case (short) 0x57:
                return (short) 0x4e;			// keypad '+'
            case (short) 0xe0:
                return (short) 0x1d;			// (modifier) left ctrl
            case (short) 0xe1:
                return (short) 0x2a;			// left shift
            case (short) 0xe2:
                return (short) 0x38;			// left alt (may be labeled as "option")
            case (short) 0xe5:
                return (short) 0x36;			// right shift
            default:
                return (short) 0x0;

        }
    }

}
