/*
 * Runs an I/O action and retries it only when it fails with AccessDeniedException; any other
 * IOException propagates at once.
 */
package dev.valralin.supply;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

public final class SupplyFileWriter {
    @FunctionalInterface public interface Write { void run() throws IOException; }
    private SupplyFileWriter() {}

    // Retries a locked write up to three times with a growing pause.
    public static void write(Write action) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try { action.run(); return; }
            catch (AccessDeniedException locked) {
                if (attempt >= 3) throw locked;
                // Pauses are 20, 40 and 80 ms; a fourth failure rethrows the original exception,
                // and an interrupt restores the flag before aborting.
                try { Thread.sleep(20L << attempt); } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt(); throw new IOException("Snapshot retry interrupted", interrupted);
                }
            }
        }
    }
}
