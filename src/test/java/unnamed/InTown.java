package unnamed;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;

/** Test cases that each begin with a new game, the opening played, in the town. */
abstract class InTown {

	BattleScene game;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Before
	public void newGame() throws Exception {
		Arrays.fill(BattleScene.smsBought, (byte) 0);
		game = Phone.newGame();
	}
}
