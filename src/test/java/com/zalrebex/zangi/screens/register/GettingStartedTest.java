/*
 * Robolectric tests of the getting-started pager that a new user sees first. One test checks the
 * first page right after the app starts. The other checks that the second page keeps its text when
 * the screen turns. Both read the window's text through StartApp.shownText and compare it with the
 * page's string resource.
 */
package com.zalrebex.zangi.screens.register;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GettingStartedTest {

    @Test
    public void theLauncherTakesANewUserToTheFirstGettingStartedPage() throws Exception {
        // StartApp.launch returns the activity the launch ends on; with no registration stored,
        // that is the screen holding the getting-started fragment.
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();

        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof GettingStartedFragment);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        // INVISIBLE, not GONE: the proceed button keeps its place in the layout but cannot be seen
        // on the first page.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.proceed_button).getVisibility());
        assertEquals(activity.getString(R.string.getting_started_first_page) + "\n",
                StartApp.shownText(activity.getWindow().getDecorView()));
    }

    @Test
    public void theSecondPageStillShowsItsTextWhenTheScreenTurns() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainZangiActivity.class).setup().get();
        // The registration screen is built from the intent the launcher actually started, so it
        // gets the same extras as in the app.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        // recreate destroys and rebuilds the activity as a configuration change does, so the page
        // chosen on the line above must come back from saved state.
        controller.recreate();
        Activity turned = controller.get();
        assertEquals(turned.getString(R.string.getting_started_second_page) + "\n",
                StartApp.shownText(turned.getWindow().getDecorView()));
    }
}
