/*
 * Declares an empty public class with no fields or methods.
 */
package com.garrafen.usbip.windows;

public class WindowsDriver {

}
