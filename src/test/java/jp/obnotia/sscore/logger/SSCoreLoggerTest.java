/*
 * Checks SSCoreLogger's level filter: a listener records level and message for each call that gets
 * through. With the level at WARN, only the warn and error calls pass. The same listener is then
 * attached to the shared DEVELOPMENT logger.
 */
package jp.obnotia.sscore.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSCoreLoggerTest {

    @Test
    public void passesOnlyMessagesAtOrAboveItsLevel() {
        final SSCoreLogger logger = new SSCoreLogger("Test");
        final List<String> passed = new ArrayList<>();
        logger.listener = (level, tag, text, e, extra) -> passed.add(level + " " + extra.get("message"));
        logger.level = SSCoreLogger.LogLevel.WARN;

        logger.debug("d");
        logger.warn("w");
        logger.error("e");

        assertEquals(Arrays.asList("WARN w", "ERROR e"), passed);

        // The development logger filters the same way once its level is lowered.
        passed.clear();
        SSCoreLogger.DEVELOPMENT.listener = logger.listener;
        SSCoreLogger.DEVELOPMENT.level = SSCoreLogger.LogLevel.WARN;
        SSCoreLogger.DEVELOPMENT.debug("d");
        SSCoreLogger.DEVELOPMENT.error("e", null);
        // DEVELOPMENT is static and outlives this test, so its level is set to OFF rather than
        // left at WARN before the assertion.
        SSCoreLogger.DEVELOPMENT.level = SSCoreLogger.LogLevel.OFF;
        assertEquals(Arrays.asList("ERROR e"), passed);
    }
}
