package ru.milario.apps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.Stubs;

/**
 * The app's start here: `mvn test -Dtest=Start` launches the launcher activity under Robolectric
 * against the stand-in servers, prints the texts of the first screen and saves its picture to
 * target/start-screen.png. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Stubs.start();
		Activity activity = Launch.launcher().get();
		Launch.waitUntil("the first screen", () -> activity.findViewById(R.id.btSelectLetter) != null);
		View screen = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		Launch.collectTexts(screen, texts);
		System.out.println("Экран " + activity.getClass().getSimpleName() + ":");
		for (String text : texts)
			System.out.println("  " + text);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Снимок экрана: target/start-screen.png");
	}
}
