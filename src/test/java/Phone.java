import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone, in this JVM, and waits on it. */
public class Phone {

    interface Condition {
        boolean holds();
    }

    static void start() throws InterruptedException {
        // The system class loader lets the tests read the same Game statics the MIDlet changes.
        Headless.main(new String[] {"--usesystemclassloader", "Game"});
        waitFor(() -> Game.menuActive);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Waits at most 200 × 25 ms = 5 s before failing.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.holds());
    }
}
