/*
 * Declares an empty final class with no fields or methods.
 */
package com.norvefen.globalprotect.background;

public final class BackgroundHelper {
}
