/*
 * Declares a final class whose only method, noOp, does nothing.
 */
package com.norvefen.globalprotect.background;

public final class PlaceholderHelper {
    public static void noOp() {
    }
}
