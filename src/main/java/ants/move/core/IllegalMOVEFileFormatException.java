/*
 * Checked exception thrown by both Constants.init overloads when move.properties cannot be loaded.
 */
package ants.move.core;

public class IllegalMOVEFileFormatException extends java.lang.Exception {

}
