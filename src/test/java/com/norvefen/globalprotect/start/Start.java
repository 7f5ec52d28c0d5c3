package com.norvefen.globalprotect.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * mvn -B test-compile exec:exec@start : starts the portal stand-in and the app under Robolectric
 * (Robolectric has no entry point but a test runner, so this runs {@link AppSession} through
 * JUnitCore), prints the texts on screen and saves screenshots under target/screenshots/.
 */
public final class Start {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppSession.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTestHeader() + ": " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
