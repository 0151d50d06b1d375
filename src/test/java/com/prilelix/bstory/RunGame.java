package com.prilelix.bstory;

import com.prilelix.gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the game the way a user does (mvn -B -q test -Dtest=RunGame): the launcher activity
 * with the device stand-ins and the game server stand-in, for -Dgame.seconds seconds, writing
 * the screen once a second to -Dgame.shots as screen-NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunGame {
	@Test
	public void play() throws Exception {
		int seconds = Integer.parseInt(System.getProperty("game.seconds", "12"));
		File shots = new File(System.getProperty("game.shots", "target/screens"));
		GameServer.start();
		try {
			Device device = Device.start(null);
			for (int second = 0; second < seconds; second++) {
				device.run(1000);
				device.png(new File(shots, String.format("screen-%02d.png", second)));
			}
			device.controller.pause().stop().destroy();
		} finally {
			GameServer.stop();
		}
	}
}
