/*
 * Mutable holder for one public int that starts at 0; callers increment and read it themselves.
 */
package util;

/**
 * Counts the tabs a screen has made so far, so the screen can tell the first one.
 */
public class TabCounter {
	public int count = 0;
}
