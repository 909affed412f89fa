/*
 * Declares an empty class with no fields or methods.
 */
package com.garrafen.msign.desktop.resources;

public class Resource {
}
