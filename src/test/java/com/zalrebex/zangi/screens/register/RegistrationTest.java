/*
 * Robolectric tests of phone-number registration against a StandInServer. Each test walks the
 * getting-started pages, types a number, takes the code from the text the server sent, and checks
 * where the app ends up and what the configuration stores. A NativeService is built in setUp and
 * driven by hand with startCommand, because under Robolectric a requested service is not run by
 * itself. Activity results are also handed over by hand in finishRegistration. StartApp.newProcess
 * is called around each test and inside some tests, so the next launch behaves like a fresh start
 * over the settings already stored.
 */
package com.zalrebex.zangi.screens.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.zangi.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The number as the app stores it: digits only, with no plus sign. reachCodeStep types it as
     * "+374 91 123456", and the tests expect it to be stored in this form.
     */
    private static final String NUMBER = "37491123456";

    private StandInServer server;
    private ConfigurationService config;
    private ServiceController<NativeService> nativeService;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        config = NotificationEngine.getInstance().getConfigurationService();
        StartApp.newProcess();
        // The service that the engine's start asks for, run by the system as soon as it is asked.
        nativeService = Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        nativeService.destroy();
        StartApp.newProcess();
        server.stop();
    }


    /**
     * The registration screen shows each step as the fragment in android.R.id.content, so this
     * returns the step currently on screen.
     */
    private static Fragment step(Activity activity) {
        return ((RegistrationActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Takes the last four characters of the text the server sent to NUMBER as the code. The server
     * must already have sent that text, and the text must end with the code.
     */
    private String code() {
        String text = server.getSentText(NUMBER);
        return text.substring(text.length() - 4);
    }

    /** From the app's start through the four pages and the number to the code step. */
    private Activity reachCodeStep() throws Exception {
        Activity activity = StartApp.launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Pages 1 to 3 are selected in turn after page 0, so the pager passes through all four
        // pages before the proceed button is pressed.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
        }
        activity.findViewById(R.id.proceed_button).performClick();
        // Runs the queued main-thread work so the number step is on screen before its field is
        // looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.number_edit)).setText("+374 91 123456");
        activity.findViewById(R.id.send_button).performClick();
        // The code step appears only after the number is sent, so the test polls for it instead of
        // checking at once.
        waitFor(() -> step(activity) instanceof EnterCodeFragment);
        return activity;
    }

    /** RegistrationActivity's result reaches the launcher, which opens the next screen. */
    private Activity finishRegistration(Activity registration) throws Exception {
        // Registration ends by finishing its activity with a result. Robolectric does not pass
        // that result back, so the launcher's onActivityResult is called with the recorded result
        // code and intent.
        waitFor(registration::isFinishing);
        MainZangiActivity.getInstance().onActivityResult(4854, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        // StartApp.follow builds the activity named by the launcher's next started intent, here
        // the screen that comes after registration.
        return StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private void assertRegisteredAtHome(Activity activity) throws InterruptedException {
        assertTrue(activity instanceof HomeActivity);
        // Both flags are polled rather than read once, because they may become true only after
        // home is already showing.
        waitFor(() -> MainZangiActivity.getArguments().getBoolean("com.bibimessenger.bibi.fromLogin", false));
        waitFor(() -> config.getBoolean("continue", false));
        assertTrue(config.getBoolean("isRegistred", false));
        assertEquals(NUMBER, config.getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", null));
    }

    private Activity registerByTypedCode() throws Exception {
        Activity activity = reachCodeStep();
        ((EditText) activity.findViewById(R.id.code_edit)).setText(code());
        activity.findViewById(R.id.verify_button).performClick();
        return finishRegistration(activity);
    }

    @Test
    public void aNewUserRegistersWithTheCodeFromTheSms() throws Exception {
        Activity activity = reachCodeStep();

        // A system SMS broadcast carrying one PDU from a different number, whose body is the full
        // text the server sent, code included. The app must pick the code out itself and finish
        // registration with no typing.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{smsPdu("37410000000", server.getSentText(NUMBER))});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        assertRegisteredAtHome(finishRegistration(activity));
    }

    @Test
    public void aNewUserRegistersWithTheTypedCode() throws Exception {
        assertRegisteredAtHome(registerByTypedCode());
    }

    @Test
    public void aWrongCodeKeepsTheCodeStepWithAMessage() throws Exception {
        Activity activity = reachCodeStep();
        // One more than the real code, wrapped to four digits: a code of 1234 gives "1235", and
        // 9999 gives "0000". The guess therefore always has four digits and never matches.
        String wrong = String.format("%04d", (Integer.parseInt(code()) + 1) % 10000);
        ((EditText) activity.findViewById(R.id.code_edit)).setText(wrong);
        activity.findViewById(R.id.verify_button).performClick();

        TextView message = activity.findViewById(R.id.message_text);
        waitFor(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.registration_wrong_code), message.getText().toString());
        assertTrue(step(activity) instanceof EnterCodeFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anInvalidNumberStaysOnTheNumberStep() throws Exception {
        Activity activity = StartApp.launch();
        ((RegistrationActivity) activity).gettingStartedEnded();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.number_edit)).setText("12");
        // "12" is too short to be a valid number, and the message and step are asserted right
        // after the click, without waiting.
        activity.findViewById(R.id.send_button).performClick();

        assertEquals(activity.getString(R.string.invalid_number),
                ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        assertTrue(step(activity) instanceof EnterNumberFragment);
    }

    @Test
    public void startingTheAppAgainGoesStraightHome() throws Exception {
        // Finishing both activities and calling newProcess leaves only the stored registration, so
        // the next launch works like a cold start of an app that is already registered.
        registerByTypedCode().finish();
        MainZangiActivity.getInstance().finish();
        StartApp.newProcess();

        Activity home = StartApp.launch();
        // The running service gets the start that the engine asks for.
        nativeService.startCommand(0, 2);
        assertRegisteredAtHome(home);
    }

    /** The last number is filled in again on the registration screen that the launcher opens. */
    private void assertBackAtRegistrationWithTheLastNumber() throws Exception {
        Intent next;
        // Skips intents for other activities started in between until one for RegistrationActivity
        // comes up.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(RegistrationActivity.class.getName()));
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertTrue(step(activity) instanceof EnterNumberFragment);
        // The field shows the stored number with a plus sign in front, while the stored username
        // has been cleared.
        assertEquals("+" + NUMBER, ((EditText) activity.findViewById(R.id.number_edit)).getText().toString());
        assertEquals("", config.getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", ""));
    }

    @Test
    public void signOutReturnsToRegistrationKeepingTheLastNumber() throws Exception {
        registerByTypedCode().finish();
        MainZangiActivity.getInstance().finish();
        StartApp.newProcess();
        // With the dummy-user flag stored, the launch shows a dialog, and its positive button is
        // what leads back to registration.
        config.putBoolean("IS_DUMMY_USER.com.bibimessenger.bibi.core.c.b", true, true);

        StartApp.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertBackAtRegistrationWithTheLastNumber();
    }

    @Test
    public void aPasswordTheServerNoLongerKnowsResetsToRegistration() throws Exception {
        registerByTypedCode().finish();
        MainZangiActivity.getInstance().finish();
        StartApp.newProcess();
        // The number registers again elsewhere, so the server hands out a new password.
        StickerWebService.getInstance().requestVerificationCode(NUMBER);
        StickerWebService.getInstance().verifyCode(NUMBER, code());

        // The launcher alone: the refusal comes while home opens, and registration is started on top.
        Robolectric.buildActivity(MainZangiActivity.class).setup();
        nativeService.startCommand(0, 2);
        // The username is emptied once the refusal of the old password has been handled, which
        // marks the reset as done.
        waitFor(() -> config.getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "").isEmpty());

        assertBackAtRegistrationWithTheLastNumber();
    }

    /** A GSM SMS-DELIVER PDU from the number with the text. */
    private static byte[] smsPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length is the number of digits, here 11, not the number of bytes that
        // follow.
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd number of digits is padded with F so the digits can be taken in pairs.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its two digits swapped: "37410000000F" gives the bytes
            // 0x73, 0x14, 0x00, 0x00, 0x00, 0xF0.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] timestamp = {0x62, 0x21, 0x61, 0x51, 0x20, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        // The body is the text in the GSM 7-bit alphabet, packed into octets by the framework
        // helper, which also writes the septet count as its first byte.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
