package com.bravimex.apps.isb14;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/*
 * Starts the app as its host does, not a test: grants the manifest's install-time permissions,
 * launches ISBApp and MainActivity -Dlaunches times over the same app data, taps Boost -Dtaps
 * times on the last launch, prints what the screen holds and saves it as target/screen.png.
 * Run: mvn -B test -Dtest=Launch -Dlaunches=N -Dtaps=N (the README has the whole command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		ActivityController<MainActivity> controller = null;
		for (int i = 0; i < Integer.getInteger("launches", 1); i++)
		{
			if (controller != null)
				controller.pause().stop().destroy();
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			Thread.sleep(1000); // the update check answers in the background
			shadowOf(Looper.getMainLooper()).idle();
		}

		MainActivity activity = controller.get();
		Button button = (Button)activity.findViewById(R.id.btnBoost);
		for (int i = 0; i < Integer.getInteger("taps", 0); i++)
		{
			button.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}

		System.out.println("Title:   " + activity.getTitle());
		System.out.println("Readout: " + ((EditText)activity.findViewById(R.id.etReadout)).getText().toString().replace("\n", " | "));
		System.out.println("Button:  " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
		System.out.println("Page:    " + shadowOf((WebView)activity.findViewById(R.id.wvMain)).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog:  " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			System.out.println("Buttons: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " / " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println("Log:     " + item.tag + ": " + item.msg);

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}
}
