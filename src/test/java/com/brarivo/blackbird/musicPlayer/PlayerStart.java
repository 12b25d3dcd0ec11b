package com.brarivo.blackbird.musicPlayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eu.brarivo.ui.Skin;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player as Android does, under Robolectric, and writes a picture of its window to
 * target/start.png, then one in the Redbird skin to target/start-redbird.png. Run it with:
 * mvn -B test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

	@Test
	public void start() throws Exception {
		ActivityController<PlayerActivity> player = PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		write(player.get(), "target/start.png");
		Skin.setCurrentSkin("Redbird");
		player.pause().resume();
		PlayerHost.idle();
		write(player.get(), "target/start-redbird.png");
	}

	private static void write(PlayerActivity activity, String file) throws Exception {
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
