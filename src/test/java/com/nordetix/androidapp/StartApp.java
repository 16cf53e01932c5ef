package com.nordetix.androidapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): runs the app as the host does, prints the texts on screen and writes
 * target/start.png. Named so that the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		// Waits up to 20 s for the main contents to get their first child, which shows the start
		// screen has loaded.
		pumpUntil(() -> main.findViewById(R.id.main_contents) != null
				&& ((ViewGroup) main.findViewById(R.id.main_contents)).getChildCount() > 0, 20000);
		// The condition is never true, so this just runs the looper for the full 3 s to let
		// loading settle.
		pumpUntil(() -> false, 3000);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The first frame starts the start screen's fade-out (anim_start); the picture is taken after it.
		drawNow(root, bitmap);
		// Two seconds let the fade-out run to its end before the second frame is drawn.
		pumpUntil(() -> false, 2000);
		drawNow(root, bitmap);
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	/** Draws the window as a frame at the looper's current time, so that running animations move on. */
	private static void drawNow(View root, Bitmap bitmap) {
		// Animations take their time from View.getDrawingTime, which reads this field; calling
		// draw() directly leaves it at its old value.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
				SystemClock.uptimeMillis());
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[screen] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
