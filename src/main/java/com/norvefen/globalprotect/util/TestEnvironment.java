package com.norvefen.globalprotect.util;

/**
 * This class identifies whether the code is running in test environment.
 */
public final class TestEnvironment {
    /**
     * Throws even when invoked through reflection, so no instance can exist.
     */
    private TestEnvironment() {
        throw new AssertionError("TestEnvironment is a utility class and should not be instantiated");
    }

    public static boolean isInstrumentationAvailable() {
        try {
            // Detection rests only on whether this class can be loaded. It does not check that a
            // test is actually running.
            Class.forName("androidx.test.platform.app.InstrumentationRegistry");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static boolean isProductionEnvironment() {
        return ! TestEnvironment.isTestEnvironment();
    }

    public static boolean isTestEnvironment() {
        return (isInstrumentationAvailable() || isUnitTestEnvironment());
    }

    public static boolean isUnitTestEnvironment() {
        /*
         * A unit test is assumed when JUnit is on the class path but the
		 * instrumentation registry is not.
		 */
        try {
            Class.forName("org.junit.runner.RunWith");
            // Instrumentation wins: when both are on the class path this returns false, so this
            // method and isInstrumentationAvailable are never both true.
            return !isInstrumentationAvailable();
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}
