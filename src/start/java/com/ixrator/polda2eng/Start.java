/*
 * Runs one Robolectric test, either under JUnit or as a program through main, which prints each
 * failure's trace and exits 0 on success and 1 otherwise. The test prepares the shadow environment
 * first, a mounted external card with free space and an active Wi-Fi network, before the activity
 * is built. It then builds the activity through its full setup and drains the main looper. Finally
 * it prints either the latest showing alert dialog or the visible text and buttons of the
 * activity's window.
 */
package com.ixrator.polda2eng;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the game as a new user would, with Robolectric as the host: a phone with mounted external
 * storage on Wi-Fi, where Polda2Eng is created, started and resumed. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        // Running through JUnitCore keeps the Robolectric runner named in @RunWith.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start()
    {
        File card = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // Registers the card as 2000000 blocks with 1000000 free and 1000000 available, so it
        // reports free space.
        ShadowStatFs.registerStats(card, 2000000, 1000000, 1000000);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name field directly, so the network's type name reads WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        Polda2Eng activity = Robolectric.buildActivity(Polda2Eng.class).setup().get();
        // Drains the tasks posted during setup, so any dialog or screen they open is in place
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was shown and then dismissed is skipped, and the window is printed
        // instead.
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            // Only the visible buttons are printed, each in brackets.
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
                if (dialog.getButton(which).getVisibility() == View.VISIBLE)
                    System.out.println("[" + dialog.getButton(which).getText() + "]");
        }
        else
            print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        // An invisible view hides its whole subtree. Buttons are checked before TextView because
        // Button extends TextView. Views that are neither text nor groups print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button)
            System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
