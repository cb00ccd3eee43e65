/*
 * Builds ExpertSplashActivity under Robolectric and drives the TutorialView that screen gives for
 * the activity next returns. The single test runs in order, so each step expects the slide that
 * earlier steps left. Every slide check goes through assertSlide, which requires exactly one of
 * the six slide containers to be shown.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.seldalor.activity.ExpertSplashActivity;
import com.seldalor.fragment.tutorial.TutorialView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tutorial's slides: first steps, autoplay every 5 s, pause, forward, rewind, back, the last slide's video. */
public class TutorialTest extends AppTest {

    @Test
    public void slidesPlayPauseRewindForwardAndBack() throws Exception {
        FragmentActivity activity = next(Robolectric.buildActivity(ExpertSplashActivity.class).setup().get());
        TutorialView tutorial = (TutorialView) screen(activity);
        View v = tutorial.getView();
        assertTrue(v.findViewById(R.id.first_steps_container).isShown());

        v.findViewById(R.id.button).performClick(); // first steps: slide 1, playing
        assertSlide(v, 1);
        idle(5000);
        assertSlide(v, 2);

        v.findViewById(R.id.bt_pause).performClick();
        assertTrue(v.findViewById(R.id.bt_play).isShown());
        // Twelve seconds span more than two 5 s autoplay steps, so slide 2 still showing proves
        // the pause held.
        idle(12000);
        assertSlide(v, 2);

        v.findViewById(R.id.bt_forward).performClick();
        assertSlide(v, 3);
        v.findViewById(R.id.bt_rewind).performClick();
        // Forward then rewind cancel out, which leaves slide 2 for play to advance from.
        assertSlide(v, 2);
        v.findViewById(R.id.bt_play).performClick();
        idle(5000);
        assertSlide(v, 3);

        activity.onBackPressed(); // back rewinds one slide
        assertSlide(v, 2);
        assertFalse(activity.isFinishing());

        idle(4 * 5000 + 100); // autoplay goes on to the last slide, where the play controls go
        // From slide 2, four 5 s steps give 2 + 4 = 6; the extra 100 ms makes the wait pass the
        // last step.
        assertSlide(v, 6);
        assertEquals(View.GONE, v.findViewById(R.id.play_container).getVisibility());
        // The expected text is the string resource passed through Html.fromHtml, so the button
        // text is compared with its markup removed.
        assertEquals(android.text.Html.fromHtml(activity.getString(R.string.tutorial_first_health_alta_usuario)).toString(),
                ((android.widget.TextView) v.findViewById(R.id.btn_create_user)).getText().toString());

        v.findViewById(R.id.btn_show_video).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
    }

    private static void assertSlide(View v, int slide) {
        int[] ids = {R.id.content_slide_1, R.id.content_slide_2, R.id.content_slide_3, R.id.content_slide_4,
                R.id.content_slide_5, R.id.content_slide_6};
        for (int i = 0; i < ids.length; i++) {
            // For slide 2, only ids[1] may be shown; the "slide N" message names the container
            // that broke the rule.
            assertEquals("slide " + (i + 1), i + 1 == slide, v.findViewById(ids[i]).isShown());
        }
    }
}
