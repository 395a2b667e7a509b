/*
 * Starts the splash activity with no wallet stored, saves its drawn screen as a PNG and prints its
 * visible texts. It then checks that both buttons show and open the right screens. show measures
 * and lays out the view at a fixed 1080 x 1920 before drawing it, so the PNG has that size
 * whatever the window's own size was.
 */
package com.dalmetix.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetix.wallet.ui.activity.SplashActivity;
import com.dalmetix.wallet.ui.activity.create_import.ImportWalletActivity;
import com.dalmetix.wallet.ui.activity.password.SetPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, as Android does it: BaseApplication, then the launcher activity, with the
 * backend's stand-in running. Run alone (README) it is the start command: it writes the screen it
 * shows to target/screens/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithNoWalletShowsCreateAndImport() throws IOException {
        StandIn.get();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View screen = splash.getWindow().getDecorView().getRootView();
        show(screen, new File("target/screens/start.png"));

        View create = splash.findViewById(R.id.btn_createWallet);
        View importButton = splash.findViewById(R.id.btn_importWallet);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals(View.VISIBLE, importButton.getVisibility());

        create.performClick();
        // getNextStartedActivity takes the started intents in order, so each click's intent is
        // read right after that click.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pwd_pagefrom_createkey", next.getStringExtra("pwd_pagefrom_key"));
        importButton.performClick();
        assertEquals(ImportWalletActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Draws the screen into a PNG and prints its texts.
     */
    static void show(View screen, File png) throws IOException {
        // EXACTLY specs force the root to 1080 by 1920 pixels, matching the bitmap, whatever its
        // layout params ask for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Creates the target/screens directory if it is missing, so the stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + ", its texts:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, since its children are not shown
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text prints nothing; a Button is a TextView, so it prints its
        // label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
