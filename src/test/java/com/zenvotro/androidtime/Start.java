/*
 * Runs the app's launch path under Robolectric with native graphics, so drawing a view yields real
 * pixels. The intent that the launcher starts is handed on to AndroidTimeCard, and each pager page
 * is then made current, laid out and drawn into a bitmap.
 */
package com.zenvotro.androidtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: LauncherActivity, then the activity it starts,
 * with a PNG of each page written to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher is expected to start the next activity; its intent is reused so
		// AndroidTimeCard gets the same extras.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		AndroidTimeCard app = Robolectric.buildActivity(AndroidTimeCard.class, next).setup().get();
		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
		{
			// Switches without animation; idle lets the page lay out before it is drawn.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			View decor = app.getWindow().getDecorView();
			// The decor view has a size only because setup has already laid out the window.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// Numbering starts at 1, so page 0 becomes "1-" followed by its title and ".png".
			File file = new File(dir, (i + 1) + "-" + pager.getAdapter().getPageTitle(i) + ".png");
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: " + file.getAbsolutePath());
		}
	}
}
