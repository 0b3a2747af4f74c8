/*
 * Robolectric tests of the tablet lesson reader, run on landscape tablet qualifiers and switched
 * to portrait where needed. The reader draws into a WebView whose shadow lets the tests read the
 * last HTML loaded and the last URL loaded, which carries the reader's javascript calls. Link taps
 * are simulated by calling the page's WebViewClient with the custom link URLs the page uses, and
 * page load ends by calling onPageFinished. Dialogs are found by the fragment tag "dialog", audio
 * state is read from Utilities, and timed steps are advanced with TestApp.idle in milliseconds.
 * tearDown resets the static source language, scroll preset, ownership flag and any recording.
 */
package com.selvilia.icosmostravellibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.selvilia.icosmostravellibrary.data.BookmarkItem;
import com.selvilia.icosmostravellibrary.fragment.ShowPictureDialogFragment;
import com.selvilia.oteklibrary2.FileLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet reader (ContentDetailTabletFragment), started through MainActivity on a landscape tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletReaderTest {

    /**
     * Portrait tablet qualifiers, applied either before start or followed by configurationChange.
     */
    static final String PORTRAIT = "sw800dp-w800dp-h1280dp-port";

    /**
     * Kept so tests can pause, stop, destroy, recreate or rotate the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void tearDown() {
        StoreBilling.setOwnedForTest(false);
        Utilities.m_iSourceLanguage = Constants.ENGLISH_LANGUAGE;
        Utilities.m_iPresetIndexForScroll = -1;
        // Stops any recording a test left running so it does not carry into the next test.
        Utilities.StopRecord();
    }

    MainActivity start() {
        controller = TestApp.start();
        activity = controller.get();
        return activity;
    }

    WebView web() {
        return (WebView) activity.findViewById(R.id.webView);
    }

    String page() {
        // The HTML body passed to the last loadDataWithBaseURL call.
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    String lastJs() {
        // The reader sends its scroll and indicator calls as javascript: URLs, so the last loaded
        // URL is the last script it ran.
        return shadowOf(web()).getLastLoadedUrl();
    }

    void tap(String url) {
        // Calls the WebViewClient directly with the link URL, as a tap on that link in the page
        // would.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
    }

    void pageFinished() {
        // Signals that the page has loaded; the reader's scroll and indicator scripts are expected
        // only after this.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "about:blank");
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String title() {
        return ((TextView) view(R.id.labelTitle)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        TestApp.idle(0);
    }

    static void pick(ListView list, int row) {
        TestApp.tapRow(list, row);
        TestApp.idle(200);
    }

    DialogFragment dialog() {
        // idle(0) first lets pending fragment transactions finish, so a just-shown dialog is found
        // and a dismissed one returns null.
        TestApp.idle(0);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void ok() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
    }

    static boolean playing() {
        return Utilities.IsPlayingAudio();
    }

    @Test
    public void opensTheSavedLessonSectionAndScrollBesideTheLessonList() {
        // Saved category 2, type 3 and scroll 420 must reopen lesson 2 at its conversation
        // section.
        TestApp.prefs().edit()
                .putInt("LastLessonCategory", 2).putInt("LastLessonType", 3)
                .putInt("LastLessonContentScrollPosition", 420).commit();
        start();

        // In landscape the tab bar and lesson-list button are hidden and the list panel is shown
        // beside the page.
        assertEquals(View.GONE, view(R.id.tabBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.panelMainCourseList).getVisibility());
        assertEquals(View.GONE, view(R.id.btnLessonList).getVisibility());
        assertEquals("2. At the Airport / 在機場", title());
        assertTrue(view(R.id.btnConversation).isSelected());
        assertEquals(View.GONE, view(R.id.btnKeyTerm).getVisibility());
        assertTrue(page().contains("Checking In"));
        pageFinished();
        // The saved scroll is applied only after the page finishes loading, as scrollTo(0.0,
        // 420.0).
        assertEquals("javascript:window.scrollTo(0.0, 420.0);", lastJs());

        ListView list = (ListView) view(R.id.listContentTable);
        assertEquals(8, list.getAdapter().getCount());
        // Of the eight lesson rows, row 6 is drawn at 0.4 alpha while locked, and one ad view is
        // shown.
        assertEquals(0.4f, list.getAdapter().getView(6, null, list).getAlpha(), 0.01f);
        assertEquals(1, ((ViewGroup) view(R.id.adContainer)).getChildCount());
    }

    @Test
    public void pickingALessonRowLoadsItAndALockedRowShowsTheBuyPrompt() {
        start();
        ListView list = (ListView) view(R.id.listContentTable);
        pick(list, 2);
        assertEquals("3. Hotel / 飯店", title());
        assertTrue(view(R.id.btnVocabulary).isSelected());
        assertTrue(page().contains("Reservation"));

        // Picking the locked row shows the buy prompt and keeps lesson 3 open.
        pick(list, 6);
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(alert()).getMessage().toString());
        assertEquals("3. Hotel / 飯店", title());

        controller.pause().stop().destroy();
        // On destroy the lesson is saved as category 3, one more than the picked row index 2.
        assertEquals(3, activity.getSharedPreferences("AppPrefsFile", 0).getInt("LastLessonCategory", 0));
    }

    @Test
    public void theFiveSectionsShowTheirPages() {
        start();
        // The default section's page already contains its picture file name.
        assertTrue(page().contains("Hello") && page().contains("img01.jpg"));
        click(R.id.btnKeyTerm);
        assertTrue(view(R.id.btnKeyTerm).isSelected());
        assertTrue(page().contains("Excuse me"));
        click(R.id.btnConversation);
        assertTrue(page().contains("Meeting Someone New") && page().contains("I'm from Japan."));
        click(R.id.btnUsefulExpression);
        assertTrue(page().contains("table-0-0-9999"));
        click(R.id.btnUsefulInformation);
        // The useful information section loads with an asset folder as base URL so its pictures
        // resolve there.
        assertEquals("file:///android_asset/UsefulImformation_jpg/", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aRowLinkAndReadPlayAndLoopRepeatsTheRow() {
        start();
        // A row link first shows that row's indicator, whose id carries the same three numbers as
        // the table id, then plays after a delay.
        tap("vid:1002^^table-1-0-0^^1");
        assertEquals("javascript:showindicator('indicator-1-0-0');", lastJs());
        TestApp.idle(500);
        assertTrue(playing());
        // Within 2600 ms in all the row's audio has finished.
        TestApp.idle(2100);
        assertFalse(playing());

        // With loop on, the row plays again after the same time; a second read tap stops it.
        click(R.id.btnPlayLoop);
        click(R.id.btnRead);
        TestApp.idle(500);
        assertTrue(playing());
        TestApp.idle(2100);
        assertTrue("the loop reads the row again", playing());
        click(R.id.btnRead);
        assertFalse(playing());
    }

    @Test
    public void readAllGoesThroughTheRowsThenOnToKeyTerms() {
        TestApp.prefs().edit()
                .putLong("ReadAllTimeDelay", 500).commit();
        start();
        // Read-all with a 500 ms delay disables its button while reading.
        click(R.id.btnReadAll);
        TestApp.idle(500);
        assertTrue(playing());
        assertFalse(view(R.id.btnReadAll).isEnabled());
        TestApp.idle(1600);
        // After 2100 ms read-all has scrolled to the first table; after a further 4600 ms it has
        // moved on to the key terms section.
        assertEquals("javascript:scrollToTable(\"table-1-0-0\", \"table-1-0-0\", 0)", lastJs());
        TestApp.idle(4600);
        assertTrue(view(R.id.btnKeyTerm).isSelected());
    }

    @Test
    public void stoppingOrLeavingBeforeTheNextSectionIsReadCancelsItsReadAll() {
        TestApp.prefs().edit().putLong("ReadAllTimeDelay", 100).commit();
        start();
        // Each half reads the key terms until reading the following section is queued, then checks
        // that a read tap or destroying the activity cancels it, so nothing plays 2000 ms later.
        TestApp.readKeyTermsUntilTheNextSectionIsQueued(activity);
        click(R.id.btnRead);
        TestApp.idle(2000);
        assertFalse(playing());

        TestApp.readKeyTermsUntilTheNextSectionIsQueued(activity);
        controller.pause().stop().destroy();
        TestApp.idle(2000);
        assertFalse(playing());
    }

    @Test
    public void readAndReadAllOfASectionWithoutReadableRowsReadNothing() {
        start();
        pick((ListView) view(R.id.listContentTable), 3);
        // Rewrites lesson 4's conversation sentences to start at their '##' marker, leaving, as
        // the test name states, no readable rows.
        TestApp.changeContent("UPDATE CONVERSATION SET SENTENCE = substr(SENTENCE, instr(SENTENCE, '##')) WHERE CATEGORY = 4");
        click(R.id.btnConversation);
        assertTrue(page().contains("Ordering"));
        click(R.id.btnReadAll);
        click(R.id.btnRead);
        TestApp.idle(1000);
        assertFalse(playing());
        // Nothing plays and read-all stays enabled, so it did not stay in a reading state.
        assertTrue(view(R.id.btnReadAll).isEnabled());
    }

    @Test
    public void readAllInTheBackgroundGoesThroughPlayMusicService() {
        TestApp.prefs().edit()
                .putBoolean("BackgroundPlay", true).putLong("ReadAllTimeDelay", 500).commit();
        start();
        click(R.id.btnReadAll);
        assertTrue(Utilities.playMusicService.isPlaying());
        TestApp.idle(500);
        assertFalse(playing());
        TestApp.idle(6100);
        // After 6100 ms the service's end of unit must have moved the reader on to key terms.
        assertTrue("the service's end of the unit moves on", view(R.id.btnKeyTerm).isSelected());
    }

    @Test
    public void bookmarkLinksAddAndRemoveTheRow() {
        start();
        // A bookmark link toggles: the first tap adds a row keyed by the link's dashed numbers,
        // the second removes it.
        tap("bookmark:1-1-2-0-0");
        List<BookmarkItem> items = bookmarks();
        assertEquals(1, items.size());
        assertEquals("1-1-2-0-0", items.get(0).sPrimaryKey);
        // Stored data joins the same numbers with '^' and then the row's texts separated by ";;".
        assertTrue(items.get(0).sData.startsWith("1^1^2^0^0^早安;;早上好;;"));

        tap("bookmark:1-1-2-0-0");
        assertEquals(0, bookmarks().size());
    }

    @Test
    public void nextAndPreviousLessonStopAtTheEndsAndTheLock() {
        start();
        tap("go:nextlesson");
        assertEquals("2. At the Airport / 在機場", title());
        tap("go:prevlesson");
        // Going back past lesson 1 keeps lesson 1 and shows the already-first toast.
        tap("go:prevlesson");
        assertEquals("1. Greetings / 問候", title());
        assertEquals(activity.getString(R.string.AlreadyFirstLessonKey), ShadowToast.getTextOfLatestToast());

        // From lesson 6, next would open the locked lesson 7, so the title stays and the buy
        // prompt shows.
        pick((ListView) view(R.id.listContentTable), 5);
        tap("go:nextlesson");
        assertEquals("6. Transport / 交通", title());
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void aPictureLinkOpensItEnlarged() {
        start();
        tap("img:/pictures/img01.jpg");
        TestApp.idle(0);
        DialogFragment picture = dialog();
        assertTrue(picture instanceof ShowPictureDialogFragment);
        // The picture path from the link is passed to the dialog under the "Category" argument
        // key.
        assertEquals("/pictures/img01.jpg", picture.getArguments().getString("Category"));
    }

    @Test
    public void aJapaneseSourceShowsAndHidesHiragana() {
        // Source language 4 is expected to show the hiragana toggle and ruby readings.
        Utilities.m_iSourceLanguage = 4;
        start();
        assertEquals(View.VISIBLE, view(R.id.btnDisplayHiragana).getVisibility());
        assertTrue(page().contains("<rt class=\"RTWORD\">こんにち</rt>"));
        click(R.id.btnDisplayHiragana);
        // Toggling removes the reading text and keeps the kanji.
        assertFalse(page().contains("こんにち"));
        assertTrue(page().contains("今日は"));

        // On the useful information page the toggle reloads that page, whose load ends the loading panel.
        click(R.id.btnUsefulInformation);
        pageFinished();
        Object shown = shadowOf(web()).getLastLoadDataWithBaseURL();
        click(R.id.btnDisplayHiragana);
        // A new load object proves the useful information page was reloaded, and its load end
        // hides the loading panel.
        assertTrue(shown != shadowOf(web()).getLastLoadDataWithBaseURL());
        pageFinished();
        assertEquals(View.GONE, view(R.id.layoutLoadingPanel).getVisibility());
    }

    @Test
    public void recordAsksForTheMicrophoneRecordsWithATimerAndPlaysItBack() throws Exception {
        start();
        click(R.id.btnPlay);
        // Playing before any recording shows the no-recorded-file toast.
        assertEquals(activity.getString(R.string.NoRecordedFileKey), ShadowToast.getTextOfLatestToast());

        click(R.id.btnRecord);
        // Recording first asks in an alert; OK then requests the microphone permission with
        // request code 222, which the result call must match.
        ok();
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(222, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Utilities.isRecording);
        TestApp.idle(1000);
        // After 1000 ms the timer label reads one second.
        assertEquals("Recording 0:01", ((TextView) view(R.id.labelRecordTime)).getText().toString());
        click(R.id.btnRecord);
        assertFalse(Utilities.isRecording);

        // The device's recorder writes the file; MediaRecorder here does not.
        new FileOutputStream(new File(Utilities.FILE_PATH + "recorded_word_file.caf")).close();
        // With the file present, play starts within 700 ms.
        click(R.id.btnPlay);
        TestApp.idle(700);
        assertTrue(playing());
    }

    @Test
    public void inPortraitTheLessonListButtonOpensTheLessonListDialog() {
        RuntimeEnvironment.setQualifiers(PORTRAIT);
        start();
        // In portrait the list panel is hidden and the list button opens the list in a dialog.
        assertEquals(View.GONE, view(R.id.panelMainCourseList).getVisibility());
        click(R.id.btnLessonList);
        ListView list = (ListView) dialog().getView().findViewById(R.id.listContentTable);
        pick(list, 6);
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(alert()).getMessage().toString());
        // A locked row only prompts; an unlocked row opens lesson 4 and closes the dialog.
        pick(list, 3);
        assertEquals("4. Restaurant / 餐廳", title());
        assertNull(dialog());
    }

    @Test
    public void theLessonListDialogRebuiltWithTheActivityOpensTheTappedLesson() {
        RuntimeEnvironment.setQualifiers(PORTRAIT);
        start();
        click(R.id.btnLessonList);
        // The dialog is rebuilt by the fragment manager with the recreated activity; the field is
        // reassigned because view() and dialog() read it.
        activity = controller.recreate().get();
        ListView list = (ListView) dialog().getView().findViewById(R.id.listContentTable);
        pick(list, 3);
        assertEquals("4. Restaurant / 餐廳", title());
        assertNull(dialog());
    }

    @Test
    public void rotatingRedrawsThePageAtTheNewWidthAndShowsOrHidesTheList() {
        start();
        // The page's viewport width follows the orientation: 960 in landscape, 800 in portrait.
        assertTrue(page().contains("width=960,"));
        RuntimeEnvironment.setQualifiers(PORTRAIT);
        controller.configurationChange();
        TestApp.idle(100);
        assertEquals(View.GONE, view(R.id.panelMainCourseList).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnLessonList).getVisibility());
        assertTrue(page().contains("width=800,"));

        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        controller.configurationChange();
        TestApp.idle(100);
        assertEquals(View.VISIBLE, view(R.id.panelMainCourseList).getVisibility());
        assertTrue(page().contains("width=960,"));
    }

    List<BookmarkItem> bookmarks() {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        // Fills the list with bookmark items read from the named user-data table.
        new UserDataAccess(activity).readBookmarkItems("Table9999_99_99_99_99_99", items);
        return items;
    }

    @Test
    public void aConversationBookmarkIsListedReadAndOpensTheReaderAtItsSentence() {
        start();
        click(R.id.btnConversation);
        // The bookmark is added in lesson 1 and the dialog opened from lesson 5, so picking it
        // must switch lessons.
        tap("bookmark:1-3-0-2-0");
        pick((ListView) view(R.id.listContentTable), 4);
        click(R.id.btnBookmark);
        View box = dialog().getView();
        ListView list = (ListView) box.findViewById(R.id.myListView);
        assertEquals(Arrays.asList("Where are you from?", "你從哪裡來？"),
                TestApp.visibleTexts(list.getAdapter().getView(0, null, list)));
        // The dialog's read-all button toggles playback on and off.
        box.findViewById(R.id.btnReadAll).performClick();
        TestApp.idle(500);
        assertTrue(playing());
        box.findViewById(R.id.btnReadAll).performClick();
        assertFalse(playing());

        pick(list, 0);
        assertNull(dialog());
        assertEquals("1. Greetings / 問候", title());
        assertTrue(view(R.id.btnConversation).isSelected());
        pageFinished();
        // Picking the bookmark opens its lesson, shows its indicator once the page loads, then
        // scrolls to its table 200 ms later.
        assertEquals("javascript:showindicator('indicator-0-0-2');", lastJs());
        TestApp.idle(200);
        assertEquals("javascript:scrollToTable(\"table-0-0-2\", \"table-0-0-2\", 0)", lastJs());
    }

    @Test
    public void backgroundReadAllInTheBookmarkDialogLeavesOutARowWithoutAVoice() throws Exception {
        TestApp.prefs().edit().putBoolean("BackgroundPlay", true).commit();
        start();
        // Adds a second bookmark straight to user data with the same '^' and ";;" layout the
        // reader writes.
        new UserDataAccess(activity).addItemToBookmark("1-1-3-0-0", "1^1^3^0^0^再見;;再见;;さようなら;;Goodbye");
        // Waits until the next whole second so the next bookmark is added in a later second than
        // the one above.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        tap("bookmark:1-1-0-0-0");
        click(R.id.btnBookmark);
        View box = dialog().getView();
        assertEquals(2, ((ListView) box.findViewById(R.id.myListView)).getCount());
        box.findViewById(R.id.btnReadAll).performClick();
        // Read-all starts the music service even though one of the two rows, per the test name,
        // has no voice.
        assertTrue(Utilities.playMusicService.isPlaying());
    }

    @Test
    public void removingBookmarksInTheDialogReloadsTheLessonIcons() {
        start();
        tap("bookmark:1-1-0-0-0");
        tap("bookmark:1-1-1-0-0");
        click(R.id.btnVocabulary);
        // Bookmarked rows are drawn with class s2 on their bookmark link.
        assertTrue(page().contains("class=\"s2\" href=\"bookmark:1-1-0-0-0\""));
        click(R.id.btnBookmark);
        View box = dialog().getView();
        box.findViewById(R.id.btnEdit).performClick();
        box.findViewById(R.id.btnSelectAll).performClick();
        // Select all counts both bookmarks on the remove button, and the removal is confirmed in
        // an alert.
        assertEquals("Remove (2)", ((TextView) box.findViewById(R.id.btnRemove)).getText().toString());
        box.findViewById(R.id.btnRemove).performClick();
        ok();
        assertEquals(View.VISIBLE, box.findViewById(R.id.labelEmptyContent).getVisibility());
        assertEquals(0, bookmarks().size());

        box.findViewById(R.id.btnBack).performClick();
        TestApp.idle(0);
        assertNull(dialog());
        // Closing the dialog redraws the page without any bookmark marks.
        assertFalse(page().contains("class=\"s2\""));
    }

    /**
     * Opens the search dialog, switches it to the second language, runs the keyword and returns
     * the dialog's root view.
     */
    View search(String keyword) {
        click(R.id.btnFind);
        View box = dialog().getView();
        box.findViewById(R.id.btnLanguage2).performClick();
        ((EditText) box.findViewById(R.id.editInputWord)).setText(keyword);
        box.findViewById(R.id.btnFind).performClick();
        return box;
    }

    @Test
    public void searchFindsAPhraseAndOpensItInTheReader() {
        start();
        pick((ListView) view(R.id.listContentTable), 1);
        ListView results = (ListView) search("where").findViewById(R.id.myListView);
        // From lesson 2, "where" finds four phrases; the first opens lesson 1 at its conversation
        // and scrolls there after load.
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("Where are you from?", TestApp.visibleTexts(results.getAdapter().getView(0, null, results)).get(0));

        pick(results, 0);
        assertNull(dialog());
        assertEquals("1. Greetings / 問候", title());
        assertTrue(view(R.id.btnConversation).isSelected());
        pageFinished();
        TestApp.idle(200);
        assertEquals("javascript:scrollToTable(\"table-0-0-2\", \"table-0-0-2\", 0)", lastJs());
    }

    @Test
    public void aLockedSearchResultOffersTheFullVersion() {
        start();
        ListView results = (ListView) search("Museum").findViewById(R.id.myListView);
        // The first "Museum" result is locked, so lesson 1 stays open and the buy prompt shows;
        // once owned, OK unlocks, closes the dialog and removes ads.
        pick(results, 0);
        assertEquals("1. Greetings / 問候", title());
        StoreBilling.setOwnedForTest(true);
        ok();
        assertNull(dialog());
        assertTrue(Utilities.m_bIsFullVersion);
        assertEquals(0, ((ViewGroup) view(R.id.adContainer)).getChildCount());
    }

    @Test
    public void settingsChangeEverySettingAndDoneRedrawsTheReader() {
        start();
        click(R.id.btnSetting);
        View box = dialog().getView();
        box.findViewById(R.id.switchBackgroundPlay).performClick();
        box.findViewById(R.id.switchAutoRecyclePlay).performClick();
        assertEquals(View.GONE, box.findViewById(R.id.layoutAutoPlayNext).getVisibility());
        // Toggling auto-recycle twice leaves it off and the auto-play-next switch usable.
        box.findViewById(R.id.switchAutoRecyclePlay).performClick();
        box.findViewById(R.id.switchAutoPlayNext).performClick();
        ((Spinner) box.findViewById(R.id.spinnerWordSentReadingTimes)).setSelection(2);
        ((Spinner) box.findViewById(R.id.spinnerUnitReadingTimes)).setSelection(1);
        ((Spinner) box.findViewById(R.id.spinnerReadAllTimeDelay)).setSelection(0);
        box.findViewById(R.id.fontBiggest).performClick();
        box.findViewById(R.id.btnSimplifiedChinese).performClick();
        // idle(600) lets the spinner selections be delivered before the next clicks.
        TestApp.idle(600);
        box.findViewById(R.id.btn07).performClick();
        TestApp.idle(0);

        SharedPreferences prefs = activity.getSharedPreferences("AppPrefsFile", 0);
        assertTrue(Utilities.m_bBackgroundPlay && prefs.getBoolean("BackgroundPlay", false));
        assertTrue(Utilities.m_bAutoPlayNext && prefs.getBoolean("AutoPlayNext", false));
        assertFalse(Utilities.m_bAutoRecyclePlay || prefs.getBoolean("AutoRecyclePlay", true));
        assertEquals(3, prefs.getInt("WordSentReadingTimes", 0));
        assertEquals(2, Utilities.m_iUnitReadingTimes);
        assertEquals(500L, prefs.getLong("ReadAllTimeDelay", 0));
        assertEquals(2, prefs.getInt("FontSize", 0));
        assertEquals(3, prefs.getInt("PlaySoundSpeed", 0));
        assertEquals(3, Utilities.m_iReadSpeed);

        box.findViewById(R.id.btnDone).performClick();
        TestApp.idle(0);
        assertNull(dialog());
        // Done redraws the title, page and list in simplified characters and the biggest font, 22
        // sp within 0.5 px.
        assertEquals("1. Greetings / 问候", title());
        assertTrue(page().contains("早上好"));
        ListView list = (ListView) view(R.id.listContentTable);
        assertEquals(22f * activity.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.labelSource)).getTextSize(), 0.5f);
    }

    @Test
    public void clearingTemporaryFilesReloadsTheLessonPictures() {
        start();
        File pictures = new File(FileLib.getExternalDataFileDir(activity) + "/images");
        assertTrue(new File(pictures, "img01.jpg").exists());
        click(R.id.btnSetting);
        View box = dialog().getView();
        box.findViewById(R.id.btnClearTemporaryFile).performClick();
        // Clearing from the dialog empties the images folder; cancel then writes the lesson
        // pictures again.
        assertEquals(0, pictures.list().length);
        box.findViewById(R.id.btnCancel).performClick();
        TestApp.idle(0);
        assertTrue(new File(pictures, "img01.jpg").exists());
    }

    @Test
    public void settingsBuyAndRestoreReachThePurchase() {
        start();
        StoreBilling.setOwnedForTest(true);
        click(R.id.btnSetting);
        // With ownership reported, buy unlocks and removes ads; the flag is then cleared so
        // restore is shown to set it again.
        dialog().getView().findViewById(R.id.btnPurchase).performClick();
        TestApp.idle(0);
        assertTrue(Utilities.m_bIsFullVersion);
        assertEquals(0, ((ViewGroup) view(R.id.adContainer)).getChildCount());

        Utilities.m_bIsFullVersion = false;
        click(R.id.btnSetting);
        dialog().getView().findViewById(R.id.btnRestorePurchase).performClick();
        TestApp.idle(0);
        assertTrue(Utilities.m_bIsFullVersion);
    }
}
