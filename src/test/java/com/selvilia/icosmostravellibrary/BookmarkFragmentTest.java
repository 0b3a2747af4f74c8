/*
 * Tests the bookmark tab under Robolectric by starting MainActivity through TestApp, saving
 * bookmarks straight into the user database in the form the lesson screen uses, and then checking
 * the listed texts, row backgrounds, opened-lesson presets, saved preferences, keep-screen-on flag
 * and the timing of playback. Each test calls start first, because the helpers read the activity
 * it stores. Tabs are switched by clicking the tab bar, so MainActivity's showTab builds a fresh
 * bookmark screen that reloads the database. tearDown puts back the static Utilities values that
 * tests change.
 */
package com.selvilia.icosmostravellibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.selvilia.icosmostravellibrary.data.BookmarkItem;
import com.selvilia.icosmostravellibrary.data.DialogData;
import com.selvilia.icosmostravellibrary.data.ExpressionGroup;
import com.selvilia.icosmostravellibrary.data.WordData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {

    /**
     * Set by start; every helper below reads it, so start must run before them.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // These values are static, so they outlive the activity and would carry one test's
        // language, size, reading and preset values into the next test.
        Utilities.m_iSourceLanguage = Constants.ENGLISH_LANGUAGE;
        Utilities.m_iTransLanguage = Constants.T_CHINESE_LANGUAGE;
        Utilities.m_iFontSize = 0;
        Utilities.m_bBackgroundPlay = false;
        Utilities.m_iWordSentReadingTimes = 1;
        Utilities.m_readAllTimeDelay = 1000;
        Utilities.m_iPresetMainCategory = Utilities.m_iPresetType = Utilities.m_iPresetIndexForScroll = -1;
        Utilities.m_iPresetSubIndexForScroll = Utilities.m_iPresetSubSubIndexForScroll = -1;
        // The foreground player is static too, so a reading left running is stopped here.
        Utilities.stopAudio();
    }

    /**
     * Hands back the controller so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = TestApp.start();
        activity = controller.get();
        return controller;
    }

    /** Saves the bookmarks {cat, type, i, j, k} as the lesson screen does, oldest first. */
    private void seed(int[]... marks) throws InterruptedException {
        Utilities ut = new Utilities();
        DataAccess data = new DataAccess(activity);
        for (int[] m : marks) {
            String line;
            // A type of 1 reads the VOCABULARY table, and any other type up to 2 reads KEYTERM.
            // Type 3 is a conversation sentence, and every higher type is a useful expression.
            if (m[1] <= 2) {
                List<WordData> words = new ArrayList<WordData>();
                data.readVocabulary(m[0], m[1] == 1 ? "VOCABULARY" : "KEYTERM", words);
                line = ut.getVocabularyTextData(words, m[2], m[3], m[4]);
            } else if (m[1] == 3) {
                List<DialogData> dialogs = new ArrayList<DialogData>();
                data.readConversationDialogs(m[0], dialogs);
                line = ut.getConversationTextData(dialogs, m[2], m[3], m[4]);
            } else {
                List<ExpressionGroup> groups = new ArrayList<ExpressionGroup>();
                data.readUsefulExpression(m[0], groups);
                line = ut.getUsefulExpressionTextData(groups, m[2], m[3], m[4]);
            }
            // For example, {1, 3, 0, 1, 0} is stored under the key "1-3-0-1-0" with the value
            // "1^3^0^1^0^" followed by that sentence's lesson line.
            new UserDataAccess(activity).addItemToBookmark(ut.getKeyFromIndexes(m[0], m[1], m[2], m[3], m[4]),
                    String.format("%d^%d^%d^%d^%d^", m[0], m[1], m[2], m[3], m[4]) + line);
            // This waits until the next whole second, so each bookmark gets its own creation time
            // and newest-first order is fixed. At 12345 ms it sleeps 655 ms.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000); // CREATE_TIME counts whole seconds
        }
    }

    private void showTab(int tab) {
        // Clicking the radio button checks it, and the group's listener then calls
        // MainActivity.showTab.
        activity.findViewById(tab).performClick();
        TestApp.idle(100);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.myListView);
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private void tapRow(int i) {
        // The ListView holds views only for visible rows, so the child index is the position minus
        // the first visible one. Row 6 with row 2 at the top is child 4.
        list().performItemClick(list().getChildAt(i - list().getFirstVisiblePosition()), i, i);
        TestApp.idle(0);
    }

    private void assertBackground(int drawable, View view) {
        // getDrawable builds a new Drawable on each call, so the comparison is on the shared
        // constant state, which is the same for the same resource.
        assertSame(ContextCompat.getDrawable(activity, drawable).getConstantState(),
                view.getBackground().getConstantState());
    }

    private void assertRow(int drawable, int i) {
        assertBackground(drawable, list().getChildAt(i - list().getFirstVisiblePosition()));
    }

    /** The voice last written for the player: its data ends with the voice id. */
    private static String voice() throws Exception {
        // ISO-8859-1 turns each byte into one character, so the file's trailing id can be compared
        // as text whatever bytes come before it.
        return new String(Files.readAllBytes(new File(Utilities.FILE_PATH + "word_audio_file.aac").toPath()), "ISO-8859-1");
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void tabListsTheBookmarksNewestFirstInTheChosenLanguageAndSize() throws Exception {
        // Written before start because onCreate's loadSettings reads these keys only at startup.
        TestApp.prefs().edit().putInt("TransLanguage", 3).putInt("FontSize", 1).commit();
        start();
        showTab(R.id.tabBookmarks);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEmptyContent).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutListView).getVisibility());

        // The bookmarks are added after the tab was built, so the tab is left and opened again to
        // reload. Newest first, {2, 4, 0, 1, 0} is listed first and {1, 1, 0, 0, 0} last.
        seed(new int[]{1, 1, 0, 0, 0}, new int[]{1, 3, 0, 1, 0}, new int[]{2, 4, 0, 1, 0});
        showTab(R.id.tabLessons);
        showTab(R.id.tabBookmarks);
        assertEquals(View.GONE, activity.findViewById(R.id.labelEmptyContent).getVisibility());
        List<String> texts = TestApp.visibleTexts(list());
        assertEquals(Arrays.asList("I'd like a window seat.", "我想要靠窗的座位。"), texts.subList(0, 2));
        assertEquals("Nice to meet you. I'm Yuki.", texts.get(2));
        assertEquals("很高兴认识你，我是由纪。", texts.get(3));
        assertEquals(Arrays.asList("Hello", "你好"), texts.subList(4, 6));
        // A font size of 1 gives every row the bigger row height and background.
        int bigger = activity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
        assertEquals(bigger, list().getChildAt(0).getHeight());
        assertRow(R.drawable.bookmark_rowbkground_bigger, 0);
    }

    @Test
    public void japaneseOriginalLosesItsReadingMarks() throws Exception {
        start();
        // loadSettings does not read the source language, so it is set directly after start and is
        // still in effect when the tab is built.
        Utilities.m_iSourceLanguage = Constants.JAPANESE_LANGUAGE;
        seed(new int[]{1, 2, 0, 0, 0}, new int[]{1, 1, 0, 0, 0});
        showTab(R.id.tabBookmarks);
        // Newest first: the key term {1, 2, 0, 0, 0} comes before the vocabulary word {1, 1, 0, 0,
        // 0}.
        assertEquals(Arrays.asList("今日は", "你好", "名前", "名字"), TestApp.visibleTexts(list()));
    }

    private static void assertPresets(int... expected) {
        // Both sides are compared as strings, so a failure shows all five values at once.
        assertEquals(Arrays.toString(expected), Arrays.toString(new int[]{Utilities.m_iPresetMainCategory,
                Utilities.m_iPresetType, Utilities.m_iPresetIndexForScroll, Utilities.m_iPresetSubIndexForScroll,
                Utilities.m_iPresetSubSubIndexForScroll}));
    }

    @Test
    public void tappingABookmarkOpensItsLessonSectionAndRow() throws Exception {
        start();
        seed(new int[]{1, 3, 0, 2, 0}, new int[]{2, 4, 1, 0, 1});
        showTab(R.id.tabBookmarks);

        // Row 0 is the newer bookmark, {2, 4, 1, 0, 1}, so the presets take its indexes as they
        // are.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertPresets(2, 4, 1, 0, 1);
        assertEquals(0, TestApp.prefs().getInt("LastBookmarkSelection", -1));
        TestApp.assertLessonOpensAt(activity, R.id.btnUsefulExpression, "table-1-0-1");

        // Back on a lesson screen shows the bookmark tab's screen again, and the wait lets it
        // reload before row 1 is tapped.
        activity.onBackPressed();
        TestApp.idle(1000);
        list().performItemClick(list().getChildAt(1), 1, 1); // a conversation sentence: (dialog, sentence, 0)
        assertPresets(1, 3, 0, 0, 2);
        assertEquals(1, TestApp.prefs().getInt("LastBookmarkSelection", -1));
        TestApp.assertLessonOpensAt(activity, R.id.btnConversation, "table-0-0-2");
    }

    @Test
    public void readAllReadsEachRowItsRepeatCountWithTheDelay() throws Exception {
        // Each row is read twice with 2000 ms between readings. The waits below are placed so that
        // each check falls either inside a reading or inside a pause.
        TestApp.prefs().edit().putInt("WordSentReadingTimes", 2).putLong("ReadAllTimeDelay", 2000).commit();
        start();
        seed(new int[]{1, 1, 1, 0, 0}, new int[]{1, 1, 0, 0, 0});
        showTab(R.id.tabBookmarks);

        button(R.id.btnReadAll).performClick();
        TestApp.idle(100);
        assertBackground(R.drawable.bookmark_stop_read, button(R.id.btnReadAll));
        assertTrue(keepsScreenOn());
        assertRow(R.drawable.bookmark_rowbkground_selected, 0);
        // Row 0 is the newer bookmark, {1, 1, 0, 0, 0}, so it is read first.
        assertTrue(voice().endsWith("1001"));
        TestApp.idle(500);
        assertTrue(Utilities.IsPlayingAudio());
        TestApp.idle(1000);
        assertFalse(Utilities.IsPlayingAudio());
        TestApp.idle(2000);
        assertTrue(Utilities.IsPlayingAudio()); // the second time
        assertTrue(voice().endsWith("1001"));

        TestApp.idle(1000);
        // After both readings of row 0 and their pauses, the highlight and the saved selection
        // move to row 1.
        assertTrue(voice().endsWith("1002"));
        assertRow(R.drawable.bookmark_rowbkground_selected, 1);
        assertRow(R.drawable.bookmark_rowbkground, 0);
        assertEquals(1, TestApp.prefs().getInt("LastBookmarkSelection", -1));
        TestApp.idle(1800);
        assertFalse(Utilities.IsPlayingAudio());
        TestApp.idle(200);
        assertTrue(Utilities.IsPlayingAudio());

        // After the last row the reading ends, the button shows Read All again and the screen may
        // turn off.
        TestApp.idle(5000);
        assertFalse(Utilities.IsPlayingAudio());
        assertBackground(R.drawable.bookmark_read_all, button(R.id.btnReadAll));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void loopRepeatsTheReadingATappedRowRestartsItAndStopEndsIt() throws Exception {
        start();
        seed(new int[]{1, 1, 1, 0, 0}, new int[]{1, 1, 0, 0, 0});
        showTab(R.id.tabBookmarks);
        // In loop mode, Read All starts again at row 0 after the last row. With the default single
        // reading and 1000 ms pause, this happens within the 3600 ms wait.
        button(R.id.btnPlayLoop).performClick();
        assertBackground(R.drawable.bookmark_loop_status, button(R.id.btnPlayLoop));

        button(R.id.btnReadAll).performClick();
        TestApp.idle(3600);
        assertTrue(voice().endsWith("1001")); // back to the first row
        assertRow(R.drawable.bookmark_rowbkground_selected, 0);
        TestApp.idle(1500);
        assertTrue(Utilities.IsPlayingAudio());

        // While a reading runs, tapping a row moves the reading to that row instead of opening its
        // lesson.
        tapRow(1);
        assertTrue(voice().endsWith("1002"));
        assertRow(R.drawable.bookmark_rowbkground_selected, 1);
        assertEquals(-1, Utilities.m_iPresetMainCategory); // the lesson is not opened
        TestApp.idle(600);
        assertTrue(Utilities.IsPlayingAudio());

        // A second press on the button stops the reading at once, and the 5000 ms wait shows that
        // nothing resumes.
        button(R.id.btnReadAll).performClick();
        assertFalse(Utilities.IsPlayingAudio());
        assertBackground(R.drawable.bookmark_read_all, button(R.id.btnReadAll));
        TestApp.idle(5000);
        assertFalse(Utilities.IsPlayingAudio());
        assertTrue(voice().endsWith("1002"));
    }

    @Test
    public void backgroundReadAllGoesThroughTheServiceAndItsHighlights() throws Exception {
        TestApp.prefs().edit().putBoolean("BackgroundPlay", true).commit();
        ActivityController<MainActivity> controller = start();
        // The oldest bookmark's lesson line has no voice key: it is listed but not read.
        new UserDataAccess(activity).addItemToBookmark("1-1-3-0-0", "1^1^3^0^0^再見;;再见;;さようなら;;Goodbye");
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        seed(new int[]{1, 1, 1, 0, 0}, new int[]{1, 1, 0, 0, 0});
        showTab(R.id.tabBookmarks);
        assertEquals(3, list().getCount());

        button(R.id.btnReadAll).performClick();
        assertTrue(Utilities.playMusicService.isPlaying());
        assertBackground(R.drawable.bookmark_stop_read, button(R.id.btnReadAll));
        // While the activity is paused, the service keeps playing and the foreground player stays
        // silent.
        controller.pause();
        TestApp.idle(1600);
        assertTrue(Utilities.playMusicService.isPlaying());
        assertFalse(Utilities.IsPlayingAudio());
        controller.resume();
        // On resume, the screen catches up with the service: row 1 is highlighted and saved as the
        // selection.
        assertTrue(voice().endsWith("1002"));
        assertRow(R.drawable.bookmark_rowbkground_selected, 1);
        assertEquals(1, TestApp.prefs().getInt("LastBookmarkSelection", -1));

        TestApp.idle(2500);
        assertFalse(Utilities.playMusicService.isPlaying());
        assertBackground(R.drawable.bookmark_read_all, button(R.id.btnReadAll));
    }

    private String removeText() {
        return button(R.id.btnRemove).getText().toString();
    }

    private int savedBookmarks() {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        // Counts every bookmark still saved, independent of what the list shows.
        new UserDataAccess(activity).readBookmarkItems("Table9999_99_99_99_99_99", items);
        return items.size();
    }

    private void confirmRemove(int button) {
        button(R.id.btnRemove).performClick();
        // The dialog's message is checked before its button is pressed, so the test confirms it is
        // the remove prompt.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.suretodeleteselected), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        TestApp.idle(100);
    }

    @Test
    public void editModeChecksRowsAndRemovesTheCheckedAfterConfirmation() throws Exception {
        start();
        // Newest first, so rows 0, 1 and 2 hold the vocabulary rows 0, 1 and 2 of category 1.
        seed(new int[]{1, 1, 2, 0, 0}, new int[]{1, 1, 1, 0, 0}, new int[]{1, 1, 0, 0, 0});
        showTab(R.id.tabBookmarks);

        button(R.id.btnEdit).performClick();
        TestApp.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionToolbar).getVisibility());
        assertEquals("Done", button(R.id.btnEdit).getText().toString());
        assertEquals("Remove (0)", removeText());
        assertFalse(button(R.id.btnRemove).isEnabled());
        tapRow(1);
        assertEquals("Remove (1)", removeText());
        assertTrue(button(R.id.btnRemove).isEnabled());
        assertRow(R.drawable.remove_bookmark_rowbkground_selected, 1);
        assertRow(R.drawable.remove_bookmark_rowbkground, 0);
        // In edit mode a tap checks or unchecks the row and does not open the lesson.
        assertEquals(-1, Utilities.m_iPresetMainCategory);
        tapRow(1);
        assertEquals("Remove (0)", removeText());
        assertFalse(button(R.id.btnRemove).isEnabled());
        assertRow(R.drawable.remove_bookmark_rowbkground, 1);

        button(R.id.btnSelectAll).performClick();
        TestApp.idle(0);
        assertEquals("Remove (3)", removeText());
        assertRow(R.drawable.remove_bookmark_rowbkground_selected, 2);
        button(R.id.btnUnselect).performClick();
        TestApp.idle(0);
        assertEquals("Remove (0)", removeText());
        assertFalse(button(R.id.btnRemove).isEnabled());
        assertRow(R.drawable.remove_bookmark_rowbkground, 2);

        tapRow(0);
        tapRow(1);
        assertEquals("Remove (2)", removeText());
        // Cancel keeps all three bookmarks. The confirmed removal then deletes rows 0 and 1 and
        // leaves row 2, "Good morning", while edit mode stays on.
        confirmRemove(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, savedBookmarks());
        confirmRemove(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, savedBookmarks());
        assertEquals(Arrays.asList("Good morning", "早安"), TestApp.visibleTexts(list()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionToolbar).getVisibility());
        assertEquals("Remove (0)", removeText());

        button(R.id.btnSelectAll).performClick();
        // Removing the last bookmarks also ends edit mode and shows the empty label again.
        confirmRemove(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, savedBookmarks());
        assertEquals(View.GONE, activity.findViewById(R.id.actionToolbar).getVisibility());
        assertEquals("Edit", button(R.id.btnEdit).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEmptyContent).getVisibility());
    }

    @Test
    public void scrollPositionAndSelectionComeBackWithTheTab() throws Exception {
        start();
        List<int[]> marks = new ArrayList<int[]>();
        // Categories 1 to 3 get vocabulary rows 0 to 3. For example, i = 5 gives {2, 1, 1, 0, 0}.
        for (int i = 0; i < 10; i++)
            marks.add(new int[]{1 + i / 4, 1, i % 4, 0, 0});
        seed(marks.toArray(new int[0][]));
        showTab(R.id.tabBookmarks);
        list().setSelection(2);
        TestApp.idle(100);

        showTab(R.id.tabLessons);
        showTab(R.id.tabBookmarks);
        // The saved scroll position is not applied at once. After 600 ms the list is back with row
        // 2 at the top.
        assertEquals(0, list().getFirstVisiblePosition());
        TestApp.idle(600);
        assertEquals(2, list().getFirstVisiblePosition());

        tapRow(6);
        showTab(R.id.tabLessons);
        showTab(R.id.tabBookmarks);
        // The tapped row's selection comes back with the tab, and only that row keeps the selected
        // background.
        TestApp.idle(2000);
        assertRow(R.drawable.bookmark_rowbkground_selected, 6);
        assertRow(R.drawable.bookmark_rowbkground, 5);
    }
}
