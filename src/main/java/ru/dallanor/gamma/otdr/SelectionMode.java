/*
 * Two int constants, 0 and 1, for create and open modes.
 */
package ru.dallanor.gamma.otdr;

public class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
};
