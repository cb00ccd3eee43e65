/*
 * Drives the PIN lock through the app's own screens, building on AppTest's path from the splash to
 * HomeView and on registering a user. Each test registers a fresh user and sets a key through the
 * settings' block tab with setKey. It then brings up the block form in one of two ways: by
 * expiring access between a pause and a resume, or by tapping the padlock button. Key status is
 * read from the BlockHelper singleton, which AppTest resets before each test. openBlockTab and
 * setKey click views of the HomeView held in home, so home() must run first.
 */
package com.seldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.seldalor.util.BlockHelper;

import org.junit.Test;

/** The PIN lock: set and remove the key, the block form after 15 idle minutes, unlock, forget. */
public class BlockTest extends AppTest {

    @Test
    public void keyLocksAfterIdleAndUnlocksOnlyWithTheRightKey() throws Exception {
        home();
        newUser();
        setKey("1234");
        assertTrue(home.getView().findViewById(R.id.btn_block).isShown());

        // The lock is expired between a pause and a resume, and the test then expects the resumed
        // activity to show the block form; expiring it without that pause and resume is not what
        // this test exercises.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(homeActivity);
        BlockHelper.getInstance().expireAccess(homeActivity); // 15 minutes and more go by
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(homeActivity);
        View block = homeActivity.findViewById(R.id.block_container);
        assertTrue(block.isShown());
        View error = block.findViewById(R.id.error_msg);

        // An empty key leaves the form up with no error shown, unlike the wrong key tried next,
        // which shows the error text.
        block.findViewById(R.id.btn_accept).performClick(); // empty: nothing
        assertTrue(block.isShown());
        assertFalse(error.isShown());
        type(block, R.id.input_key, "9999");
        block.findViewById(R.id.btn_accept).performClick();
        assertTrue(block.isShown());
        assertEquals(homeActivity.getString(R.string.block_enter_key_error_message), ((TextView) error).getText().toString());
        type(block, R.id.input_key, "1234");
        block.findViewById(R.id.btn_accept).performClick();
        assertFalse(block.isShown());

        // Unchecking the lock box asks for confirmation first; only after the positive answer is
        // the status NO and the padlock button hidden.
        openBlockTab();
        ((CheckBox) form(R.id.datos_block_container).findViewById(R.id.input_check)).setChecked(false);
        answer(DialogInterface.BUTTON_POSITIVE); // sure: remove it
        assertEquals(BlockHelper.Status.NO, BlockHelper.getInstance().getStatus(homeActivity));
        assertFalse(home.getView().findViewById(R.id.btn_block).isShown());
    }

    @Test
    public void forgetWipesUsersAndShowsLogin() throws Exception {
        home();
        newUser();
        setKey("1234");
        // No pause or expiry is needed here, so the block form can be checked right after setKey.
        home.getView().findViewById(R.id.btn_block).performClick(); // the padlock locks at once
        View block = homeActivity.findViewById(R.id.block_container);
        assertTrue(block.isShown());
        block.findViewById(R.id.forget_key).performClick();
        // until keeps the looper running because the logout finishes later; the access form shown
        // is HomeView's login panel.
        until("nobody logged", () -> app().user.id == 0 && form(R.id.access_container).isShown());
        assertFalse(block.isShown());
        // The app remembers to ask for a key again once someone logs in.
        assertTrue(app().isShowBlockFormAfterLogin());
    }

    @Test
    public void forgetInTheMainScreenReturnsHomeToLogin() throws Exception {
        home();
        newUser();
        setKey("1234");
        FragmentActivity main = openTab(Color.YELLOW);
        // The same pause, expire and resume sequence as on HomeView, here on the main activity
        // that openTab started.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        BlockHelper.getInstance().expireAccess(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.block_container).findViewById(R.id.forget_key).performClick();
        until("the main screen closed", main::isFinishing);
        // The parent never gets the finished main screen's result on its own here, so it is handed
        // back with the component cleared, to match the intent as the parent started it.
        shadowOf(homeActivity).receiveResult(main.getIntent().setComponent(null), Activity.RESULT_OK, shadowOf(main).getResultIntent());
        until("nobody logged", () -> app().user.id == 0 && form(R.id.access_container).isShown());
    }

    private void openBlockTab() {
        home.getView().findViewById(R.id.btn_config).performClick();
        // Gives the settings panel time to open before its block tab button is looked up inside
        // the login panel container.
        idle(1000);
        form(R.id.block_btn).performClick();
    }

    /** Sets the key in the settings' block tab: a short one is refused first. */
    private void setKey(String key) throws Exception {
        openBlockTab();
        View tab = form(R.id.datos_block_container);
        ((CheckBox) tab.findViewById(R.id.input_check)).setChecked(true);
        // A two-digit key is refused with a length message, which answer returns once the dialog
        // is dismissed.
        type(tab, R.id.input_key, "12");
        tab.findViewById(R.id.btn_save).performClick();
        assertEquals(homeActivity.getString(R.string.block_dialog_check_lenght_message), answer(DialogInterface.BUTTON_POSITIVE));
        type(tab, R.id.input_key, key);
        tab.findViewById(R.id.btn_save).performClick();
        // Lets the panel close after saving; the register form must not come back and the status
        // must then read YES.
        idle(1500);
        assertFalse(home.isRegisterShowed());
        assertEquals(BlockHelper.Status.YES, BlockHelper.getInstance().getStatus(homeActivity));
    }
}
