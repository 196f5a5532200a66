/*
 * Starts a new game, then checks that the sound is off and that thirty frames run without an
 * exception.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest extends GameTestBase {

    @Test
    public void newGameReachesTheFirstMap() throws Exception {
        final GameCanvas game = start();
        newGame();
        assertEquals("sound off", 0, game.volumeLevel);

        framesRunClean(30);
    }
}
