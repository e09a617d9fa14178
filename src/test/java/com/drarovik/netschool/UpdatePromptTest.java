/*
 * Robolectric tests of the update prompt and the download page it opens. The first test has
 * UpdateManager show its dialog over a WebViewActivity. It checks that the negative button only
 * closes the dialog, while the positive button also starts a WebViewActivity. The second test
 * stores an address under apk_m_url in the newcourse preferences and checks that the page loads it
 * with JavaScript enabled. It then checks that the return button pops a back-stack entry while two
 * are stacked and finishes the page when one is left.
 */
package com.drarovik.netschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    /**
     * Reads the most recent dialog that Robolectric recorded, so it must run right after
     * checkUpdateInfo; the title check confirms it is the update prompt and not some other dialog.
     */
    private AlertDialog prompt(WebViewActivity screen) {
        new UpdateManager(screen).checkUpdateInfo();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void downloadOpensTheDownloadPageAndLaterJustCloses() {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        AlertDialog dialog = prompt(screen);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the click, such as the dismissal, before the state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity consumes what it returns, so null here shows the negative button
        // started nothing, and the positive check below sees only its own start.
        assertNull(shadowOf(screen).getNextStartedActivity());

        dialog = prompt(screen);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void downloadPageLoadsTheStoredAddressAndReturnCloses() {
        // The address is committed synchronously before the page is built, because the test
        // expects the page to load it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("newcourse", Context.MODE_PRIVATE)
                .edit().putString("apk_m_url", "https://school.test/app.apk").commit();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals("https://school.test/app.apk", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // Two entries are stacked so that the first press can show a pop that leaves one entry,
        // without the page finishing.
        page.getSupportFragmentManager().beginTransaction().add(new Fragment(), "a").addToBackStack("a").commit();
        page.getSupportFragmentManager().beginTransaction().add(new Fragment(), "b").addToBackStack("b").commit();
        page.getSupportFragmentManager().executePendingTransactions();
        page.findViewById(R.id.btn_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(page.isFinishing());

        // With one entry left, the press finishes the page; isFinishing turns true at finish(), so
        // no idling is needed first.
        page.findViewById(R.id.btn_return).performClick();
        assertTrue(page.isFinishing());
    }
}
