package com.priderio.omthing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priderio.omthing.data.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (the host's part, not a test): builds and registers the connection service, attaches
 * the headset stand-in (-Dheadset), copies -Dfirmware to the firmware path, starts -Dscreen,
 * clicks each of -Dclicks (a view id name or a visible text), then prints what the screen shows
 * and writes target/screens/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "AutoPlayActivity");
        Headset headset = new Headset(System.getProperty("headset", "EO010 Buds"));
        String firmware = System.getProperty("firmware");
        if (firmware != null) {
            Files.copy(Paths.get(firmware), Paths.get(AppConfig.resolvePath(AppConfig.DEFAULT_OTA_FIRMWARE_FILE)),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        String folder = name.contains("Ota") || name.contains("OTA") ? ".ota." : ".activity.";
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + folder + name)
                .asSubclass(Activity.class);
        Activity activity = headset.open(screen);
        settle();
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (!click.isEmpty()) {
                View view = find(activity.getWindow().getDecorView(), click, activity);
                System.out.println("click " + click + (view == null ? ": not found" : ""));
                if (view != null) {
                    view.performClick();
                    settle();
                }
            }
        }
        System.out.println("screen " + name + (activity.isFinishing() ? " (closed)" : ""));
        print(activity.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started " + next.getComponent().getClassName());
        }
        System.out.println("headset: auto-play level " + headset.autoPlayLevel + ", bands "
                + Arrays.toString(headset.bands) + ", 0xAA firmware bytes " + headset.otaData.size()
                + ", EO010 image " + Arrays.toString(Arrays.copyOf(headset.image, Math.min(8, headset.image.length)))
                + (headset.image.length > 8 ? "... (" + headset.image.length + " bytes)" : ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the link's threads work, then 30 s of the app's clock so delayed messages fire. */
    private static void settle() {
        Headset.run(2000);
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        Headset.run(500);
    }

    private static View find(View view, String click, Activity activity) {
        int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
        if (id != 0 && view.findViewById(id) != null) {
            return view.findViewById(id);
        }
        if (view instanceof TextView && click.contentEquals(((TextView) view).getText())) {
            return view.isClickable() || !(view.getParent() instanceof View) ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), click, activity);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getResources() != null && view.getId() > 0 && !(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
