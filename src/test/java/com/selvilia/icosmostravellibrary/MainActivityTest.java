/*
 * Robolectric tests of the lesson list that MainActivity shows at start: the eight lessons with
 * their translated subtitles, the purchase prompt and dimming of locked lessons in the free
 * version, unlocking when the store reports the item owned, and the highlight of the last chosen
 * lesson after a restart. StoreBilling's owned flag is reset after each test so every test starts
 * as the free version.
 */
package com.selvilia.icosmostravellibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.android.vending.billing.StoreBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        StoreBilling.setOwnedForTest(false);
    }

    private ListView lessonList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listContentTable);
    }

    @Test
    public void startShowsTheEightLessonsWithTheChosenTranslation() {
        // TransLanguage 3 gives simplified Chinese subtitles, each shown on a second line below
        // the English title.
        TestApp.prefs().edit()
                .putInt("TransLanguage", 3).commit();
        MainActivity activity = TestApp.start().get();

        ListView list = lessonList(activity);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(8, Utilities.m_arrayCategory.size());
        assertTrue(TestApp.visibleTexts(list).contains("1. Greetings\n问候"));
        assertTrue(TestApp.visibleTexts(list).contains("2. At the Airport\n在机场"));
    }

    @Test
    public void freeVersionLessonSevenShowsTheBuyPromptAndStaysLocked() {
        MainActivity activity = TestApp.start().get();
        assertFalse(Utilities.m_bIsFullVersion);

        ListView list = lessonList(activity);
        // Row 6 is lesson seven; confirming the prompt while the store does not report ownership
        // keeps the free version and sets no preset category.
        TestApp.tapRow(list, 6);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(prompt);
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(prompt).getMessage().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        assertFalse(Utilities.m_bIsFullVersion);
        assertEquals(-1, Utilities.m_iPresetMainCategory);
    }

    @Test
    public void buyingWhenTheStoreSaysOwnedUnlocksTheLessons() {
        MainActivity activity = TestApp.start().get();
        ListView list = lessonList(activity);
        // A locked row is drawn at alpha 0.4 and an unlocked one at 1.0.
        assertEquals(0.4f, list.getAdapter().getView(6, null, list).getAlpha(), 0.01f);

        StoreBilling.setOwnedForTest(true);
        TestApp.tapRow(list, 6);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);

        assertTrue(Utilities.m_bIsFullVersion);
        assertEquals(1.0f, lessonList(activity).getAdapter().getView(6, null, list).getAlpha(), 0.01f);
    }

    @Test
    public void lastChosenLessonIsHighlightedOnTheNextStart() {
        ActivityController<MainActivity> first = TestApp.start();
        ListView list = lessonList(first.get());
        TestApp.tapRow(list, 1);
        // The first activity is taken through pause, stop and destroy before the second start,
        // which must then pick up the chosen row; the 2000 ms idle lets the list draw its rows.
        first.pause().stop().destroy();

        MainActivity activity = TestApp.start().get();
        TestApp.idle(2000);
        list = lessonList(activity);
        assertSame(ContextCompat.getDrawable(activity, R.drawable.lessonindex_rowbkground_selected).getConstantState(),
                list.getChildAt(1).getBackground().getConstantState());
        assertSame(ContextCompat.getDrawable(activity, R.drawable.lessonindex_rowbkground).getConstantState(),
                list.getChildAt(0).getBackground().getConstantState());
    }
}
