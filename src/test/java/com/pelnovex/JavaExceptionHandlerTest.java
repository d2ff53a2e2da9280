/*
 * Checks that the handler set up by registerExceptionHandler appends one entry per uncaught
 * exception to the given file in the given directory, and passes each exception on to the default
 * handler that was in place before it. The JVM's default handler is saved when the test object is
 * built and put back after each test, so later tests in the process don't inherit this test's
 * handlers.
 */
package com.pelnovex;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class JavaExceptionHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Throws on a thread with the given name and waits for it, so the handler has finished before
     * this returns.
     */
    private static void crash(String threadName, String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, threadName);
        thread.start();
        thread.join();
    }

    @Test
    public void eachUncaughtExceptionIsAppendedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        File dir = new File(folder.getRoot(), "logs");
        // The "logs" directory doesn't exist yet; the handler creates it when it writes.
        JavaExceptionHandler.registerExceptionHandler(dir.getPath(), "crash.log");
        crash("worker-1", "first failure");
        // a second registration passes on to the same earlier handler
        JavaExceptionHandler.registerExceptionHandler(dir.getPath(), "crash.log");
        crash("worker-2", "second failure");

        String log = new String(Files.readAllBytes(new File(dir, "crash.log").toPath()), StandardCharsets.UTF_8);
        // Each entry starts with "<< ", so entries[0] is the empty text before the first one;
        // three pieces means each crash was logged exactly once, even after registering twice.
        String[] entries = log.split("<< ");
        assertEquals(3, entries.length);
        for(int i = 1; i <= 2; i++) {
            // Every entry holds a dd/MM/yyyy HH:mm:ss stamp, "From Java : " with the thread name,
            // the message, then the exception and its stack frames.
            assertTrue(entries[i].matches("(?s)\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d >>\\s+From Java : worker-" + i + "\\s+"
                    + (i == 1 ? "first" : "second") + " failure\\s+java.lang.IllegalStateException: .*\tat .*"));
        }
        assertEquals(2, passedOn.size());
        assertEquals("second failure", passedOn.get(1).getMessage());
    }
}
