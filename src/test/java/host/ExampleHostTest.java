/*
 * Runs the host with a valid and a misspelled /chsupply command and checks the startup line, the
 * empty status reply and the parse error.
 */
package host;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExampleHostTest {
    @Test void startsTheModAndRunsThePlayersCommands() {
        String out = ExampleHost.run(List.of("/chsupply status", "/chsupply stat"));
        assertTrue(out.contains("Colony Horizons connected to the MineColonies API"), out);
        assertTrue(out.contains("Protected supply: 0 huts, 0 routes."), out);
        assertTrue(out.contains("Incorrect argument for command"), out);
    }
}
