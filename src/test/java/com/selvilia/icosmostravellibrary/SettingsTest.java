/*
 * Robolectric tests of the phone settings tab. Each control is expected to write its value at once
 * both to shared preferences and to the matching static Utilities field, which the tests read back
 * directly. Done, Cancel and the back key return to the very same lesson-list fragment, with Done
 * redrawing it in the new font and translation. Further tests cover clearing temporary image
 * files, buy and restore through StoreBilling's test ownership flag, and the interstitial shown
 * only in the free mode. tearDown restores every static field the tests change so they do not leak
 * between tests.
 */
package com.selvilia.icosmostravellibrary;

import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.selvilia.oteklibrary2.FileLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Restores the defaults the tests start from: one reading each, a 1000 ms read-all delay, font
     * size 0 and the Chinese translation constant.
     */
    @After
    public void tearDown() {
        StoreBilling.setOwnedForTest(false);
        Utilities.m_bIsFullVersion = false;
        Utilities.m_iPresetMainCategory = -1;
        Utilities.m_bAutoPlayNext = Utilities.m_bBackgroundPlay = Utilities.m_bAutoRecyclePlay = false;
        Utilities.m_iWordSentReadingTimes = Utilities.m_iUnitReadingTimes = 1;
        Utilities.m_readAllTimeDelay = 1000;
        Utilities.m_iFontSize = 0;
        Utilities.m_iTransLanguage = Constants.T_CHINESE_LANGUAGE;
    }

    private static MainActivity startAndOpenSettings() {
        MainActivity activity = TestApp.start().get();
        tap(activity, R.id.tabSettings);
        return activity;
    }

    /**
     * Each click is followed by idle(100) so work the click posts has run before assertions.
     */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.idle(100);
    }

    private static void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        TestApp.idle(100);
    }

    private static void assertBackOnLessonList(MainActivity activity, Object listBefore) {
        assertEquals(R.id.tabLessons, ((RadioGroup) activity.findViewById(R.id.tabBar)).getCheckedRadioButtonId());
        // assertSame checks the lesson-list fragment is the same instance as before settings, not
        // a new one.
        assertSame(listBefore, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listContentTable).getVisibility());
    }

    @Test
    public void settingsShowTheStoredValuesAndStoreEachChangeAtOnce() {
        // Values are stored before start so the settings screen must show them on first display.
        TestApp.prefs().edit().putBoolean("AutoPlayNext", true).putBoolean("BackgroundPlay", true)
                .putInt("WordSentReadingTimes", 3).putInt("UnitReadingTimes", 10).putLong("ReadAllTimeDelay", 500)
                .putInt("FontSize", 1).putInt("TransLanguage", 3).commit();
        MainActivity activity = startAndOpenSettings();

        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchAutoPlayNext)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switchBackgroundPlay)).isChecked());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switchAutoRecyclePlay)).isChecked());
        assertEquals("3", ((Spinner) activity.findViewById(R.id.spinnerWordSentReadingTimes)).getSelectedItem());
        assertEquals("10", ((Spinner) activity.findViewById(R.id.spinnerUnitReadingTimes)).getSelectedItem());
        // The delay is stored in milliseconds but listed in seconds: 500 shows as "0.5".
        assertEquals("0.5", ((Spinner) activity.findViewById(R.id.spinnerReadAllTimeDelay)).getSelectedItem());
        // Stored font size 1 checks the "bigger" button; the taps below show biggest stores 2 and
        // normal stores 0.
        assertTrue(((RadioButton) activity.findViewById(R.id.fontBigger)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.btnSimplifiedChinese)).isChecked());
        View autoPlayNextRow = activity.findViewById(R.id.layoutAutoPlayNext);
        assertEquals(View.VISIBLE, autoPlayNextRow.getVisibility());

        // Turning auto-recycle on hides the auto-play-next row; turning it off shows it again.
        tap(activity, R.id.switchAutoRecyclePlay);
        assertTrue(TestApp.prefs().getBoolean("AutoRecyclePlay", false));
        assertTrue(Utilities.m_bAutoRecyclePlay);
        assertEquals(View.GONE, autoPlayNextRow.getVisibility());
        tap(activity, R.id.switchAutoRecyclePlay);
        assertFalse(Utilities.m_bAutoRecyclePlay);
        assertEquals(View.VISIBLE, autoPlayNextRow.getVisibility());

        tap(activity, R.id.switchAutoPlayNext);
        // The default passed to getBoolean is true, so reading false proves the value was written
        // rather than defaulted.
        assertFalse(TestApp.prefs().getBoolean("AutoPlayNext", true));
        assertFalse(Utilities.m_bAutoPlayNext);
        tap(activity, R.id.switchBackgroundPlay);
        assertFalse(TestApp.prefs().getBoolean("BackgroundPlay", true));
        assertFalse(Utilities.m_bBackgroundPlay);

        // Reading-times spinners store position + 1: position 0 gives 1, position 4 gives 5.
        select(activity, R.id.spinnerWordSentReadingTimes, 0);
        assertEquals(1, TestApp.prefs().getInt("WordSentReadingTimes", 0));
        assertEquals(1, Utilities.m_iWordSentReadingTimes);
        select(activity, R.id.spinnerUnitReadingTimes, 4);
        assertEquals(5, TestApp.prefs().getInt("UnitReadingTimes", 0));
        assertEquals(5, Utilities.m_iUnitReadingTimes);
        // Delay spinner position 4 stores 4000 ms and position 0 stores 500 ms.
        select(activity, R.id.spinnerReadAllTimeDelay, 4);
        assertEquals(4000L, TestApp.prefs().getLong("ReadAllTimeDelay", 0));
        assertEquals(4000L, Utilities.m_readAllTimeDelay);
        select(activity, R.id.spinnerReadAllTimeDelay, 0);
        assertEquals(500L, TestApp.prefs().getLong("ReadAllTimeDelay", 0));
        assertEquals(500L, Utilities.m_readAllTimeDelay);

        tap(activity, R.id.fontBiggest);
        assertEquals(2, TestApp.prefs().getInt("FontSize", 0));
        assertEquals(2, Utilities.m_iFontSize);
        tap(activity, R.id.fontNormal);
        // Default -1 makes a stored 0 distinguishable from an absent key.
        assertEquals(0, TestApp.prefs().getInt("FontSize", -1));
        assertEquals(0, Utilities.m_iFontSize);
        // Traditional Chinese stores 2; simplified Chinese was preset as 3 above.
        tap(activity, R.id.btnTraditionalChinese);
        assertEquals(2, TestApp.prefs().getInt("TransLanguage", 0));
        assertEquals(2, Utilities.m_iTransLanguage);
    }

    @Test
    public void doneReturnsToTheLessonListRedrawnWithTheNewFontAndTranslation() {
        MainActivity activity = TestApp.start().get();
        Object listBefore = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        tap(activity, R.id.tabSettings);
        tap(activity, R.id.fontBiggest);
        tap(activity, R.id.btnSimplifiedChinese);

        tap(activity, R.id.btnDone);
        assertBackOnLessonList(activity, listBefore);
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        // The lesson row now joins the English title and the simplified Chinese one with a
        // newline.
        assertTrue(TestApp.visibleTexts(list).contains("1. Greetings\n问候"));
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.labelSource);
        // Biggest font gives 22 sp, so the pixel size is 22 times scaledDensity, within 0.01.
        assertEquals(22 * activity.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);
    }

    @Test
    public void doneOverALessonReopensItAtItsSectionInTheNewTranslation() {
        MainActivity activity = TestApp.start().get();
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        // Opens lesson row 1 and its conversation section before entering settings, so Done must
        // return to that lesson rather than the list.
        TestApp.tapRow(list, 1);
        TestApp.idle(1000);
        tap(activity, R.id.btnConversation);
        tap(activity, R.id.tabSettings);
        tap(activity, R.id.btnSimplifiedChinese);

        tap(activity, R.id.btnDone);
        TestApp.idle(1000);
        assertEquals(R.id.tabLessons, ((RadioGroup) activity.findViewById(R.id.tabBar)).getCheckedRadioButtonId());
        assertTrue(activity.findViewById(R.id.btnConversation).isSelected());
        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Done reloads the lesson page in simplified characters and drops the traditional form.
        assertTrue(page.contains("请给我看您的护照。"));
        assertFalse(page.contains("請給我看您的護照。"));
        activity.onBackPressed();
        TestApp.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listContentTable).getVisibility());
    }

    @Test
    public void cancelAndBackReturnToTheLessonList() {
        MainActivity activity = TestApp.start().get();
        Object listBefore = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        tap(activity, R.id.tabSettings);
        tap(activity, R.id.btnCancel);
        assertBackOnLessonList(activity, listBefore);

        tap(activity, R.id.tabSettings);
        // The back key is sent as a down and up pair, as the hardware would; the activity must not
        // be finishing, so settings consumed it instead of closing the app.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(100);
        assertBackOnLessonList(activity, listBefore);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearTemporaryFilesEmptiesTheImagesFolderAndTheLessonWritesItsPicturesAgain() throws Exception {
        MainActivity activity = TestApp.start().get();
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        // Opening lesson row 0 writes img01.jpg into the external images folder.
        TestApp.tapRow(list, 0);
        TestApp.idle(1000);
        File images = new File(FileLib.getExternalDataFileDir(activity) + "/images");
        File picture = new File(images, "img01.jpg");
        // A file in a subfolder is created by hand to check clearing only deletes files directly
        // in the images folder.
        File kept = new File(images, "sub/img02.jpg");
        kept.getParentFile().mkdirs();
        assertTrue(picture.exists() && kept.createNewFile());
        tap(activity, R.id.tabSettings);

        tap(activity, R.id.btnClearTemporaryFile);
        assertFalse(picture.exists());
        assertTrue(kept.exists());
        assertEquals(activity.getString(R.string.ClearTemporaryFileDoneKey), ShadowToast.getTextOfLatestToast());

        tap(activity, R.id.btnCancel);
        TestApp.idle(1000);
        // After leaving settings the lesson's picture is written again.
        assertTrue(picture.exists());
    }

    @Test
    public void buyAndRestoreUnlockOnlyWhenTheStoreSaysOwned() {
        MainActivity activity = startAndOpenSettings();
        // With the store not reporting ownership, neither buy nor restore unlocks, and the
        // purchase layout stays visible.
        tap(activity, R.id.btnPurchase);
        tap(activity, R.id.btnRestorePurchase);
        assertFalse(Utilities.m_bIsFullVersion);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPurchase).getVisibility());

        StoreBilling.setOwnedForTest(true);
        tap(activity, R.id.btnRestorePurchase);
        assertTrue(Utilities.m_bIsFullVersion);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPurchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRestorePurchase).getVisibility());

        tap(activity, R.id.btnCancel);
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        // Lesson seven sits at adapter position 6; full opacity shows it unlocked, and
        // performItemClick uses a fresh view so no layout is needed.
        View lessonSeven = list.getAdapter().getView(6, null, list);
        assertEquals(1.0f, lessonSeven.getAlpha(), 0.01f);
        list.performItemClick(lessonSeven, 6, 6);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The unlocked row opens without a prompt and presets main category 7.
        assertEquals(7, Utilities.m_iPresetMainCategory);

        tap(activity, R.id.tabSettings);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPurchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRestorePurchase).getVisibility());
    }

    @Test
    public void lessonScreenShowsAnInterstitialInTheFreeVersionOnly() {
        MainActivity activity = TestApp.start().get();
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        TestApp.tapRow(list, 0);
        TestApp.idle(1000);
        // In the free mode opening a lesson shows exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        StoreBilling.setOwnedForTest(true);
        activity.onBackPressed();
        TestApp.idle(0);
        // Passes the buy message to the activity the way the settings fragment would, so the app
        // learns the store now reports ownership.
        activity.passData("SettingFragment", "", "BUY_PRO_VERSION", "1", null);
        list = (ListView) activity.findViewById(R.id.listContentTable);
        TestApp.tapRow(list, 0);
        TestApp.idle(1000);
        // getShownDialogs accumulates over the test, so a size still of 1 means the second lesson
        // opening showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
