/*
 * Drives the app under Robolectric the way a device starts it, and gives the other tests shared
 * helpers. follow builds the activity an intent names and runs the main looper. It then takes the
 * next started intent from the activity's shadow, or else from the application's, and repeats
 * until none is left; launch feeds it the package's launcher intent. newProcess resets static
 * singletons, routing flags and caches so that the next launch routes from a clean start. waitFor
 * polls a condition while idling the main looper, and the start test prints the visible text and
 * saves a PNG of the decor view.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as a phone would: the manifest's Application, then its launcher
 * activity, following each screen that it opens. Prints the text on the screen and writes a
 * screenshot (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Launches the activity for the intent, then each activity it starts, and returns the last. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        // Stays null only when the first intent is null; the loop then never runs and null is
        // returned.
        Activity activity = null;
        while (intent != null) {
            // The intent must name an explicit component: the class is loaded by that name and
            // must extend Activity, or asSubclass throws ClassCastException; an intent without a
            // component fails here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, post-create, resume and visible, so
            // it is resumed before its started intents are read.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs work posted to the main thread, so a successor started from a posted Runnable
            // is also seen.
            ShadowLooper.idleMainLooper();
            // Each read removes the intent it returns, which is what moves the loop on; when the
            // activity's shadow reports nothing, the application's shadow is checked as a
            // fallback.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // The last activity built, the one that started nothing further.
        return activity;
    }

    /**
     * Starts from the launcher intent that the package manager resolves for this package; if there
     * is no such intent, follow gets null and returns null.
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** What a new process starts with: the engine stopped, no screen alive, no routing state and no images in memory. */
    public static void newProcess() {
        // Stops the engine and drops its main-activity reference before the screen singletons are
        // cleared.
        NotificationEngine.getInstance().stop();
        NotificationEngine.getInstance().setMainActivity(null);
        // Each static cleared from here on would otherwise make the next launch route as if a
        // screen, a first login or a handled action were still present.
        HomeActivity.setInstance(null);
        MainZangiActivity.setInstance(null);
        MainZangiActivity.firstLogin = false;
        MainZangiActivity.actionHandled = false;
        // The arguments map is emptied in place rather than replaced.
        MainZangiActivity.getArguments().clear();
        ActiveScreen.INSTANCE.clearState();
        // Evicting the in-memory image cache makes pictures load again instead of coming from
        // memory.
        ImageLoader.getImageCache().evictAll();
    }

    /** Waits for what another thread (the core's, the server's) brings about. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s of wall-clock time; between polls the main looper is idled, so
        // callbacks that other threads post to it can run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline passes and the condition is still
            // false.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle, so work posted just as the condition turned true has also run before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A user as registration leaves one: known to the stand-in server, its password stored. */
    public static void signUp(StandInServer server, String number) throws IOException {
        StickerWebService.getInstance().requestVerificationCode(number);
        String text = server.getSentText(number);
        // The code is the last four characters of the text the server sent, so a text ending in
        // 4821 gives "4821"; a text shorter than four characters makes substring throw.
        String password = StickerWebService.getInstance().verifyCode(number, text.substring(text.length() - 4));
        // Writes the number, the returned password and the host from getUrlByType(0) into the
        // configuration. It also sets the continue flag that the other tests set before launching.
        ConfigurationService config = NotificationEngine.getInstance().getConfigurationService();
        config.putString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", number, true);
        config.putString("IDENTITY_PASSWORD.com.bibimessenger.bibi.core.c.b", password, true);
        config.putString("RTMP_HOST_v330.com.bibimessenger.bibi.core.c.b", ZangiWrapper.getUrlByType(0), true);
        config.putBoolean("continue", true, true);
    }

    /** Stores a contact, an app user, with the number as given, as the contact lists keep it. */
    public static void storeContact(String name, String number) {
        ZangiContact contact = new ZangiContact();
        contact.setName(name);
        ZangiNumber zangiNumber = new ZangiNumber();
        zangiNumber.setNumber(number);
        // The same string goes into both number and full number; setZangi(true) marks it as an app
        // user before the contact service saves it.
        zangiNumber.setFullNumber(number);
        zangiNumber.setZangi(true);
        contact.getNumbers().add(zangiNumber);
        ZangiEngine.getInstance().getContactService().updateContact(contact, true);
    }

    /**
     * A depth-first walk that collects, in tree order and one per line, the text of each TextView
     * that is shown, has a visible rectangle and is not empty. Children are visited whatever their
     * parent's state, but isShown is already false for a child of a hidden parent.
     */
    public static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && view instanceof TextView
                && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.print(shownText(root));
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot system property overrides the default target/start.png; the folder must
        // already exist, or opening the stream fails.
        String path = System.getProperty("screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure fails the test rather than being declared.
            throw new AssertionError(e);
        }
        System.out.println("Screenshot: " + path);
    }
}
