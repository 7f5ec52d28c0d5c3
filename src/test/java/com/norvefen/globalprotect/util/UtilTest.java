/*
 * Checks several utility classes under Robolectric, feeding each fixed input and comparing with
 * expected strings. The tests cover the XML parser fed one character at a time, the logger and
 * crash handler with a failing engine, the status report with stubbed memory and CPU readings, and
 * the MD5 and partner-password helpers.
 */
package com.norvefen.globalprotect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.background.BgTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BgTestApplication.class)
public class UtilTest {

    @Test
    public void xmlParserKeepsEveryAttributeAndTheSiblingAfterAClosingTag() {
        XmlParser p = new XmlParser();
        for (char c : "<response><entry a=\"1\" b=\"2\" c=\"3\" d=\"4\" e=\"5\">x</entry><status>ok</status></response> "
                .toCharArray()) {
            p.parseChar(c);
        }
        // Paths separate element names with a backslash; all five attributes must be kept, index 4
        // being the last, the status sibling after </entry> must still be found, and a path
        // through a missing element gives null.
        XmlParser.XmlNode entry = p.findNode("response\\entry");
        assertEquals(5, entry.getAttributeCount());
        assertEquals("5", entry.getAttribute(4).value);
        assertEquals("ok", p.findNode("response\\status").text);
        assertNull(p.findNode("response\\missing\\leaf"));
    }

    @Test
    public void failingEngineLogAndUncaughtExceptionEndNormally() {
        G.panJni = new PanJni() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void WriteLog(int level, String msg, String module, int facility) {
                // Every log write into the engine throws; with isReady true the call reaches it,
                // and Log.ERROR must catch the failure and write the exception's message under tag
                // GPS instead.
                throw new IllegalStateException("engine gone");
            }
        };
        Log.ERROR("one line");
        assertEquals("Exception:engine gone\n", ShadowLog.getLogsForTag("GPS").get(0).msg);

        BgTestApplication.newControl();
        List<Throwable> ended = new ArrayList<>();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that records what it gets, and is restored in
        // finally; the list comparison requires the crash to reach it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        Throwable crash = new IllegalStateException("crash");
        try {
            new GPUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertEquals(List.of(crash), ended);
    }

    @Test
    public void systemStatusReportsWithAShortMemoryLineAndAnOfflineCore() {
        SystemStatus status = new SystemStatus();
        status.memLine = "Mem: 2048M";
        // A memory line of 2048M must be reported as 2G.
        assertTrue(status.getStateReport().contains("MemoryTotal=2G"));

        SystemStatus twoCores = new SystemStatus() {
            @Override
            boolean isCpuFreqAvailable() {
                return true;
            }

            @Override
            int readIntFromFile(String filename) {
                // cpu0 runs at half its range, cpu1 is offline
                if (!filename.contains("/cpu0/")) {
                    return 0;
                }
                return filename.endsWith("max_freq") ? 2000 : filename.endsWith("cur_freq") ? 1000 : 0;
            }
        };
        // With 200% CPU and 100% idle, cpu0 at 1000 of its 2000 maximum and cpu1 reading 0 for
        // every file, the usage must come out as "25".
        twoCores.cpuLine = "200%cpu 100%idle";
        assertEquals("25", twoCores.getCpuUsage());
    }

    @Test
    public void md5KeepsLeadingZerosAndPartnerPasswordsDecryptForTheirPortal() {
        // The expected digest starts with 0, which a formatter dropping leading zeros would lose.
        assertEquals("05bbf1aa035c9925f411e5abda4597d4", StringUtils.genMD5("portal9"));

        GaDataParser parser = new GaDataParser();
        // A password encrypted for portal.example.com must decrypt back to the same text for that
        // portal.
        String encrypted = parser.encryptPassword("s3cret", null, "portal.example.com");
        assertEquals("s3cret", parser.decryptPassword(encrypted, null, "portal.example.com"));
    }
}
