/*
 * Robolectric tests that drive the lesson content screen of MainActivity from start to finish.
 * Each test starts the app through TestApp and opens a lesson, either by tapping a row of the
 * lesson list or by passing SHOW_LESSON_CONTENT. It then clicks buttons and hands link URLs and
 * page-finished events straight to the WebView's client. Results are read from the HTML and the
 * javascript URL that the shadow WebView last received. Audio is checked by polling every 50 ms
 * whether Utilities or the play service is playing, and by reading the id at the end of the
 * prepared AAC file when playback starts. Preferences are written before the activity starts, and
 * the static Utilities fields and StoreBilling's owned flag that tests change are put back in
 * tearDown.
 */
package com.selvilia.icosmostravellibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.ads.AdView;
import com.selvilia.icosmostravellibrary.data.BookmarkItem;
import com.selvilia.icosmostravellibrary.fragment.ContentFragment;
import com.selvilia.icosmostravellibrary.fragment.ContentTableFragment;
import com.selvilia.oteklibrary2.FileLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    /**
     * Set by openLesson or directly by a test; every helper below reads it, so a test must start
     * an activity before calling any of them.
     */
    private MainActivity activity;

    /**
     * Resets the statics that tests change, so the next test starts as the free version with an
     * English source, no preset row, no auto recycle and speed index 1.
     */
    @After
    public void tearDown() {
        StoreBilling.setOwnedForTest(false);
        Utilities.m_iSourceLanguage = Constants.ENGLISH_LANGUAGE;
        Utilities.m_iPresetMainCategory = Utilities.m_iPresetType = -1;
        Utilities.m_iPresetIndexForScroll = Utilities.m_iPresetSubIndexForScroll = Utilities.m_iPresetSubSubIndexForScroll = -1;
        Utilities.m_bAutoRecyclePlay = false;
        Utilities.m_iReadSpeed = 1;
    }

    /** Starts the app and taps lesson row on the Lessons tab. */
    private void openLesson(int row) {
        // Starts a fresh activity on each call, so a second call in one test replaces the earlier
        // activity; the 1000 ms idle gives the content page time to be built and loaded.
        activity = TestApp.start().get();
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        TestApp.tapRow(list, row);
        TestApp.idle(1000);
    }

    private void showLesson() {
        // Opens the content page without tapping the list, so the lesson and section come from the
        // Utilities presets or the saved LastLesson preferences, as the tests below show.
        activity.passData("", "", "SHOW_LESSON_CONTENT", "0", null);
        TestApp.idle(1000);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The 100 ms idle after the click lets work that the click posts run before the test asserts.
     */
    private void click(int id) {
        view(id).performClick();
        TestApp.idle(100);
    }

    private WebView webView() {
        return (WebView) view(R.id.webView);
    }

    private String page() {
        // Holds only the last loadDataWithBaseURL call, so after any reload it returns the new
        // page.
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    private String js() {
        // The fragment drives scrolling and highlighting through javascript: URLs, and only the
        // last one is kept, so each check must come before the next call overwrites it.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Taps a link of the page. */
    private void tap(String url) {
        // Calls the client's shouldOverrideUrlLoading directly, as a link tap would, with the same
        // vid:, bookmark:, go: and img: URLs that the page's links carry.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        TestApp.idle(100);
    }

    private void pageFinished() {
        // Tests call this by hand after a load; the scroll to the saved or preset row and the
        // hiding of the loading panel only happen after it.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "");
    }

    /**
     * Sends down, move to the midpoint and up at 20 ms steps on one horizontal line; swipe(300,
     * 20) moves 280 px leftwards, which the tests show opens the next lesson, and swipe(20, 300)
     * goes back.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        webView().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        webView().onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        webView().onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        TestApp.idle(100);
    }

    private boolean drawn(int id, int drawable) {
        // Compares constant states, not drawables, because each getDrawable call returns a new
        // object while drawables from the same resource share a state.
        return ContextCompat.getDrawable(activity, drawable).getConstantState() == view(id).getBackground().getConstantState();
    }

    private boolean playing() {
        PlayMusicService service = Utilities.playMusicService;
        // Checks both paths, because background read-all plays through the service while Utilities
        // reports no audio; when Utilities reports nothing, playMusicService must be set or this
        // throws.
        return Utilities.IsPlayingAudio() || (service.m_player != null && service.m_player.isPlaying());
    }

    /** The audio id of the AAC file last prepared: each sample clip ends with its id. */
    private static String audioId() throws Exception {
        // Reads the whole file, skips its first 13 bytes and decodes the rest as ASCII, so the
        // trailing id comes back; a file shorter than 13 bytes throws.
        byte[] data = Files.readAllBytes(new File(Utilities.FILE_PATH + "word_audio_file.aac").toPath());
        return new String(data, 13, data.length - 13, "US-ASCII");
    }

    /** Runs ms forward and lists the audio of each clip that starts playing meanwhile. */
    private List<String> plays(long ms) throws Exception {
        // Samples every 50 ms and records a clip only on a change from silent to playing, so
        // plays(500) takes 10 samples; back-to-back clips count separately only if a sample lands
        // in the gap between them, which the 100 ms ReadAllTimeDelay in the read-all tests allows.
        List<String> ids = new ArrayList<String>();
        boolean was = playing();
        for (long t = 0; t < ms; t += 50) {
            TestApp.idle(50);
            boolean now = playing();
            if (now && !was)
                ids.add(audioId());
            was = now;
        }
        return ids;
    }

    private List<BookmarkItem> bookmarks() {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();
        // Fills the list with whatever rows that bookmark table holds; callers must not assume
        // their order.
        new UserDataAccess(activity).readBookmarkItems("Table9999_99_99_99_99_99", items);
        return items;
    }

    @Test
    public void lessonRowOpensTheVocabularyPageAndBackReturnsToTheList() {
        openLesson(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ContentFragment);
        String html = page();
        String images = FileLib.getExternalDataFileDir(activity) + "/images/";
        assertTrue(html.contains("1. Greetings"));
        assertTrue(html.contains("<img src=\"" + images + "img01.jpg\""));
        assertTrue(new File(images + "img01.jpg").isFile());
        // Row links have the form vid:voice id^^table element id^^number.
        assertTrue(html.contains("href=\"vid:1001^^table-0-0-0^^0\""));
        assertTrue(html.contains("function scrollToTable(") && html.endsWith("</body></html>"));
        // (?s) lets . match newlines, so the whole page is searched for a % followed by a
        // lowercase letter.
        assertFalse(html.matches("(?s).*%[a-z].*"));

        activity.onBackPressed();
        TestApp.idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ContentTableFragment);
    }

    @Test
    public void withoutPresetTheSavedLessonSectionAndScrollAreRestored() {
        // Category 2 with type 3 and scroll 120 should open the second lesson on its conversation
        // section and scroll to 120.
        TestApp.prefs().edit().putInt("LastLessonCategory", 2).putInt("LastLessonType", 3)
                .putInt("LastLessonContentScrollPosition", 120).commit();
        activity = TestApp.start().get();
        showLesson();
        assertTrue(page().contains("2. At the Airport") && page().contains("Checking In"));
        assertTrue(view(R.id.btnConversation).isSelected());
        pageFinished();
        // The int scroll position of 120 is written into the javascript as the float 120.0.
        assertEquals("javascript:window.scrollTo(0.0, 120.0);", js());
        assertEquals(View.GONE, view(R.id.layoutLoadingPanel).getVisibility());

        // Switching to useful expression before leaving stores type 4, so the saved section
        // follows the last button chosen.
        click(R.id.btnUsefulExpression);
        activity.onBackPressed();
        TestApp.idle(100);
        assertEquals(2, TestApp.prefs().getInt("LastLessonCategory", 0));
        assertEquals(4, TestApp.prefs().getInt("LastLessonType", 0));
    }

    @Test
    public void presetOpensItsSectionHighlightsAndScrollsToTheRowAndMakesItCurrent() throws Exception {
        activity = TestApp.start().get();
        // Preset 1 and 4 with indices 0, 1, 1 gives indicator-0-1-1 and table-0-1-1; that row
        // becomes current, so Read plays its clip 1034.
        Utilities.m_iPresetMainCategory = 1;
        Utilities.m_iPresetType = 4;
        Utilities.m_iPresetIndexForScroll = 0;
        Utilities.m_iPresetSubIndexForScroll = 1;
        Utilities.m_iPresetSubSubIndexForScroll = 1;
        showLesson();
        assertTrue(view(R.id.btnUsefulExpression).isSelected());
        pageFinished();
        // The indicator is set as the page finishes, but the scroll comes later, hence the 200 ms
        // idle before checking it.
        assertEquals("javascript:showindicator('indicator-0-1-1');", js());
        TestApp.idle(200);
        assertEquals("javascript:scrollToTable(\"table-0-1-1\", \"table-0-1-1\", 0)", js());
        click(R.id.btnRead);
        assertEquals(Arrays.asList("1034"), plays(600));

        // A conversation translation row makes its source row current.
        activity.onBackPressed();
        Utilities.m_iPresetMainCategory = 1;
        Utilities.m_iPresetType = 3;
        Utilities.m_iPresetIndexForScroll = 0;
        Utilities.m_iPresetSubIndexForScroll = 1;
        Utilities.m_iPresetSubSubIndexForScroll = 2;
        showLesson();
        pageFinished();
        TestApp.idle(200);
        assertEquals("javascript:scrollToTable(\"table-0-1-2\", \"table-0-1-2\", 0)", js());
        click(R.id.btnRead);
        assertEquals(Arrays.asList("1023"), plays(600));
    }

    @Test
    public void sectionButtonsShowTheirPagesInTheChosenTranslation() {
        // TransLanguage 3 gives the simplified Chinese forms, so 谢谢 appears and 謝謝 does not.
        TestApp.prefs().edit().putInt("TransLanguage", 3).commit();
        openLesson(0);
        String images = FileLib.getExternalDataFileDir(activity) + "/images/";
        assertTrue(page().contains("谢谢") && !page().contains("謝謝"));
        assertTrue(page().contains("<img src=\"" + images + "img11.jpg\""));

        click(R.id.btnKeyTerm);
        assertTrue(view(R.id.btnKeyTerm).isSelected() && !view(R.id.btnVocabulary).isSelected());
        assertTrue(page().contains("Mr. / Ms.") && page().contains("先生／女士"));
        // Splitting on the table id and then on the first </table> cuts out just that row's HTML.
        String row1 = page().split("id=\"table-1-0-0\"")[1].split("</table>")[0];
        assertFalse(row1.contains("<img"));
        assertTrue(page().contains("img05.jpg"));

        click(R.id.btnConversation);
        assertTrue(page().contains("Meeting Someone New") && page().contains("初次见面"));
        String source = page().split("id=\"table-0-0-0\"")[1].split("</table>")[0];
        assertTrue(source.contains(">A</td>") && source.contains("Hello, I'm Tom."));
        assertTrue(page().split("id=\"table-0-1-0\"")[1].split("</table>")[0].contains("你好，我是汤姆。"));
        assertTrue(page().contains("<img src=\"" + images + "img13.jpg\" width=\"32\">"));

        click(R.id.btnUsefulExpression);
        assertTrue(page().contains("基本问候") && page().contains("白天") && page().contains("下午好。"));
        assertTrue(page().contains("<img src=\"" + images + "img14.jpg\""));

        click(R.id.btnUsefulInformation);
        // The useful information page is loaded with an asset folder as base URL, so its relative
        // picture paths resolve there.
        assertEquals("file:///android_asset/UsefulImformation_jpg/", shadowOf(webView()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("打招呼") && page().contains("href=\"go:nextlesson\""));
        assertFalse(page().matches("(?s).*%[a-z].*"));

        // The second lesson has no key term or useful information section, so those buttons are
        // hidden there.
        tap("go:nextlesson");
        assertTrue(page().contains("2. At the Airport"));
        assertEquals(View.GONE, view(R.id.btnKeyTerm).getVisibility());
        assertEquals(View.GONE, view(R.id.btnUsefulInformation).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnConversation).getVisibility());
    }

    @Test
    public void rowLinkPlaysItsAudioAndReadPlaysTheCurrentRow() throws Exception {
        openLesson(0);
        // Opens voice 1002 of table-1-0-0: the row is highlighted, its clip plays once and Read
        // turns into a stop button.
        tap("vid:1002^^table-1-0-0^^1");
        assertEquals("javascript:showindicator('indicator-1-0-0');", js());
        assertEquals(Arrays.asList("1002"), plays(500));
        assertTrue(drawn(R.id.btnRead, R.drawable.stop_read));

        // The first Read click stops the clip and restores the read icon; the second replays the
        // current row once, and nothing more follows in 1500 ms.
        click(R.id.btnRead);
        assertFalse(playing());
        assertTrue(drawn(R.id.btnRead, R.drawable.read));
        click(R.id.btnRead);
        assertEquals(Arrays.asList("1002"), plays(500));
        assertEquals(Arrays.asList(), plays(1500));
    }

    @Test
    public void readAllRepeatsEachRowAndTheUnitThenReadsTheNextSection() throws Exception {
        // With each row read twice and the unit read twice, the three key term rows 1011 to 1013
        // give 6 plays per unit and 12 in all; clip 1020 then starts the conversation section, 13
        // entries.
        TestApp.prefs().edit().putInt("WordSentReadingTimes", 2).putInt("UnitReadingTimes", 2)
                .putLong("ReadAllTimeDelay", 100).commit();
        openLesson(0);
        click(R.id.btnKeyTerm);
        click(R.id.btnReadAll);
        // While reading all, the Read All button is disabled and the screen is kept on; Read stops
        // both.
        assertFalse(view(R.id.btnReadAll).isEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        List<String> row = Arrays.asList("1011", "1011", "1012", "1012", "1013", "1013");
        List<String> expected = new ArrayList<String>(row);
        expected.addAll(row);
        expected.add("1020");
        assertEquals(expected, plays(16000).subList(0, 13));
        assertTrue(view(R.id.btnConversation).isSelected());

        click(R.id.btnRead);
        assertFalse(playing());
        assertTrue(view(R.id.btnReadAll).isEnabled());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void readAllWithLoopOnStartsTheSectionAgain() throws Exception {
        // With loop on, reading returns to 1011 after the last row 1013 and the key term section
        // stays selected.
        TestApp.prefs().edit().putLong("ReadAllTimeDelay", 100).commit();
        openLesson(0);
        click(R.id.btnKeyTerm);
        click(R.id.btnPlayLoop);
        assertTrue(drawn(R.id.btnPlayLoop, R.drawable.loop_status));
        click(R.id.btnReadAll);
        assertEquals(Arrays.asList("1011", "1012", "1013", "1011", "1012"), plays(5600));
        assertTrue(view(R.id.btnKeyTerm).isSelected());
    }

    @Test
    public void afterTheLastSectionReadAllGoesToTheNextLessonOrBackToVocabulary() throws Exception {
        // Row 4 is the fifth lesson; after its last section, useful expression, AutoPlayNext moves
        // reading to the sixth lesson, starting with clip 6001.
        TestApp.prefs().edit().putBoolean("AutoPlayNext", true).putLong("ReadAllTimeDelay", 100).commit();
        openLesson(4);
        click(R.id.btnUsefulExpression);
        click(R.id.btnReadAll);
        assertEquals(Arrays.asList("5021", "5022", "6001"), plays(4000));
        assertTrue(page().contains("6. Transport"));

        // With auto recycle on, after the sixth lesson's last row 6022 reading returns to 6001 on
        // the vocabulary section of the same lesson.
        Utilities.m_bAutoRecyclePlay = true;
        assertEquals(Arrays.asList("6002", "6011", "6012", "6021", "6022", "6001"), plays(10000).subList(0, 6));
        assertTrue(page().contains("6. Transport") && view(R.id.btnVocabulary).isSelected());
    }

    @Test
    public void backgroundReadAllGoesThroughTheServiceWhichMovesTheHighlight() throws Exception {
        // With BackgroundPlay the service plays the clips, so Utilities reports no audio while the
        // page highlight still moves row by row.
        TestApp.prefs().edit().putBoolean("BackgroundPlay", true).putLong("ReadAllTimeDelay", 100).commit();
        openLesson(0);
        click(R.id.btnKeyTerm);
        click(R.id.btnReadAll);
        assertEquals(Arrays.asList("1011"), plays(1450));
        assertFalse(Utilities.IsPlayingAudio());
        assertEquals("javascript:scrollToTable(\"table-1-0-0\", \"table-1-0-0\", 0)", js());
        assertEquals(Arrays.asList("1012", "1013", "1020"), plays(3500));
        assertTrue(view(R.id.btnConversation).isSelected());
        assertTrue(Utilities.playMusicService.isPlaying());
    }

    @Test
    public void backgroundReadAllSkipsARowWhoseVoiceIsMissing() throws Exception {
        TestApp.prefs().edit().putBoolean("BackgroundPlay", true).putLong("ReadAllTimeDelay", 100).commit();
        openLesson(0);
        // Removing the voice row of 1012 makes background read-all go from 1011 straight to 1013.
        TestApp.changeContent("DELETE FROM VOICEDATA WHERE VID = '1012'");
        click(R.id.btnKeyTerm);
        click(R.id.btnReadAll);
        assertEquals(Arrays.asList("1011", "1013", "1020"), plays(5000).subList(0, 3));
    }

    @Test
    public void aVoiceThatCannotBeWrittenIsReportedAsNotFound() {
        activity = TestApp.start().get();
        // Creating a directory at the AAC path keeps the voice from being written to that file,
        // and getVoiceData then returns -1.
        assertTrue(new File(Utilities.FILE_PATH + "word_audio_file.aac").mkdirs());
        assertEquals(-1, new DataAccess(activity).getVoiceData("1001", "word_audio_file.aac", "word_audio_file.mp3"));
    }

    @Test
    public void stoppingOrLeavingBeforeTheNextSectionIsReadCancelsItsReadAll() throws Exception {
        TestApp.prefs().edit().putLong("ReadAllTimeDelay", 100).commit();
        openLesson(0);
        TestApp.readKeyTermsUntilTheNextSectionIsQueued(activity);
        // Stopping with Read, or leaving with back, while the next section is queued must leave 2
        // s of silence.
        click(R.id.btnRead);
        assertEquals(Arrays.asList(), plays(2000));

        TestApp.readKeyTermsUntilTheNextSectionIsQueued(activity);
        activity.onBackPressed();
        assertEquals(Arrays.asList(), plays(2000));
    }

    @Test
    public void readAndReadAllOfASectionWithoutReadableRowsReadNothing() throws Exception {
        openLesson(3);
        // Keeps each sentence of category 4 only from its first '##' on, so the Ordering
        // conversation of lesson row 3 has nothing to read.
        TestApp.changeContent("UPDATE CONVERSATION SET SENTENCE = substr(SENTENCE, instr(SENTENCE, '##')) WHERE CATEGORY = 4");
        click(R.id.btnConversation);
        assertTrue(page().contains("Ordering"));
        click(R.id.btnReadAll);
        click(R.id.btnRead);
        assertEquals(Arrays.asList(), plays(1000));
        assertTrue(view(R.id.btnReadAll).isEnabled());
    }

    @Test
    public void speedButtonCyclesTheSpeedAndStoresIt() {
        // Starting from speed 1, one click gives 2 with the 0.85x icon, four clicks give 0 with
        // the 1.2x icon and five give 1 again; each value is stored in PlaySoundSpeed.
        openLesson(0);
        assertEquals(View.VISIBLE, view(R.id.btnPlaySpeed).getVisibility());
        click(R.id.btnPlaySpeed);
        assertEquals(2, Utilities.m_iReadSpeed);
        assertEquals(2, TestApp.prefs().getInt("PlaySoundSpeed", 0));
        assertTrue(drawn(R.id.btnPlaySpeed, R.drawable.speed_085x));
        click(R.id.btnPlaySpeed);
        click(R.id.btnPlaySpeed);
        click(R.id.btnPlaySpeed);
        assertEquals(0, Utilities.m_iReadSpeed);
        assertTrue(drawn(R.id.btnPlaySpeed, R.drawable.speed_120x));
        click(R.id.btnPlaySpeed);
        assertEquals(1, TestApp.prefs().getInt("PlaySoundSpeed", 0));
    }

    @Test
    public void bookmarkLinkAddsAndRemovesTheRowAsBookmarksReadsIt() {
        TestApp.prefs().edit().putInt("LastBookmarkSelection", 3).commit();
        openLesson(0);
        // The bookmark link of a row not yet saved has class s1_phrase.
        assertTrue(page().contains("class=\"s1_phrase\" href=\"bookmark:1-1-1-0-0\""));
        tap("bookmark:1-1-1-0-0");
        click(R.id.btnConversation);
        tap("bookmark:1-3-0-1-0");
        List<BookmarkItem> items = bookmarks();
        assertEquals(2, items.size());
        // The two rows come back in no given order, so the word is picked by its primary key.
        BookmarkItem word = items.get(0).sPrimaryKey.equals("1-1-1-0-0") ? items.get(0) : items.get(1);
        BookmarkItem sentence = items.get(0) == word ? items.get(1) : items.get(0);
        // The stored data repeats the key with ^ separators, then the texts split by ;; and the
        // voice id last.
        assertEquals("1^1^1^0^0^謝謝;;谢谢;;ありがとう;;Thank you;;1002", word.sData);
        assertEquals("1-3-0-1-0", sentence.sPrimaryKey);
        assertTrue(sentence.sData.startsWith("1^3^0^1^0^很高興認識你，我是由紀。;;"));
        assertTrue(sentence.sData.endsWith(";;Nice to meet you. I'm Yuki.;;1022"));
        // Adding a bookmark clears the stored LastBookmarkSelection.
        assertFalse(TestApp.prefs().contains("LastBookmarkSelection"));

        click(R.id.btnVocabulary);
        // Once saved, the row's link has class s2, and tapping it again removes that bookmark.
        assertTrue(page().contains("class=\"s2\" href=\"bookmark:1-1-1-0-0\""));
        tap("bookmark:1-1-1-0-0");
        assertEquals(1, bookmarks().size());
    }

    @Test
    public void swipesAndLessonLinksMoveBetweenLessonsUpToTheFreeLimit() {
        openLesson(0);
        // On the first lesson the previous link only shows a toast; the left swipe opens the
        // second lesson on its vocabulary page.
        tap("go:prevlesson");
        assertEquals(activity.getString(R.string.AlreadyFirstLessonKey), ShadowToast.getTextOfLatestToast());
        swipe(300, 20);
        assertTrue(page().contains("2. At the Airport") && view(R.id.btnVocabulary).isSelected());
        tap("go:prevlesson");
        assertTrue(page().contains("1. Greetings"));
        // Swiping right from the first lesson shows the same toast, making two in all.
        swipe(20, 300);
        assertEquals(2, ShadowToast.shownToastCount());

        // Row 5 is the sixth lesson; in the free version its next link shows the purchase prompt
        // and the page stays on lesson 6.
        openLesson(5);
        tap("go:nextlesson");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(prompt).getMessage().toString());
        assertTrue(page().contains("6. Transport"));
    }

    @Test
    public void purchaseRemovesTheBannerAndOpensTheLockedLessons() {
        openLesson(5);
        ViewGroup ads = (ViewGroup) view(R.id.adContainer);
        assertTrue(ads.getChildAt(0) instanceof AdView && ads.getChildAt(0).getVisibility() == View.VISIBLE);
        swipe(300, 20);
        // The owned flag is set before the prompt is confirmed, so the purchase succeeds and the
        // banner view is removed.
        StoreBilling.setOwnedForTest(true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        assertEquals(0, ads.getChildCount());

        tap("go:nextlesson");
        assertTrue(page().contains("7. Sightseeing"));
        // The second next link reaches lesson 8, and the third shows the last-lesson toast.
        tap("go:nextlesson");
        tap("go:nextlesson");
        assertTrue(page().contains("8. Emergencies"));
        assertEquals(activity.getString(R.string.AlreadyLastLessonKey), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureLinkOpensThePictureEnlarged() {
        openLesson(0);
        // Takes the first img: link of the page; the enlarged picture opens in a dialog fragment
        // tagged "dialog".
        Matcher link = Pattern.compile("href=\"(img:[^\"]+)\"").matcher(page());
        assertTrue(link.find());
        tap(link.group(1));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) dialog.getView()).getDrawable();
        // 16 is the width of the sample picture behind that link.
        assertEquals(16, picture.getBitmap().getWidth());
    }

    @Test
    public void audioPanelOpensAndClosesAndClosingStopsReadAll() {
        openLesson(0);
        // The panel starts open, and the hiragana button is hidden for an English source.
        assertEquals(View.VISIBLE, view(R.id.layoutAudioPanel).getVisibility());
        assertEquals(View.GONE, view(R.id.btnDisplayHiragana).getVisibility());
        click(R.id.btnReadAll);
        // Closing the panel during read-all stops it and re-enables Read All.
        click(R.id.btnClosePanel);
        assertEquals(View.GONE, view(R.id.layoutAudioPanel).getVisibility());
        assertTrue(drawn(R.id.btnSwitchPanel, R.drawable.open_panel));
        assertTrue(view(R.id.btnReadAll).isEnabled());
        click(R.id.btnSwitchPanel);
        assertEquals(View.VISIBLE, view(R.id.layoutAudioPanel).getVisibility());
        // Two switch clicks leave the panel closed, which back saves as LessonOpenPanel false, so
        // the reopened lesson shows it closed.
        click(R.id.btnSwitchPanel);

        activity.onBackPressed();
        TestApp.idle(100);
        assertFalse(TestApp.prefs().getBoolean("LessonOpenPanel", true));
        showLesson();
        assertEquals(View.GONE, view(R.id.layoutAudioPanel).getVisibility());
    }

    @Test
    public void hiraganaButtonOfAJapaneseSourceSwitchesTheRubyText() {
        // With a Japanese source the page shows each reading in a ruby rt element; the button
        // removes them and the hidden state is saved on back.
        Utilities.m_iSourceLanguage = Constants.JAPANESE_LANGUAGE;
        openLesson(0);
        assertEquals(View.VISIBLE, view(R.id.btnDisplayHiragana).getVisibility());
        assertTrue(page().contains("<ruby class=\"TWOBYTEPHR1\">今日<rt class=\"RTWORD\">こんにち</rt></ruby>は"));
        click(R.id.btnDisplayHiragana);
        assertTrue(page().contains(">今日は<") && !page().contains("こんにち"));
        assertTrue(drawn(R.id.btnDisplayHiragana, R.drawable.hiragana_closed));

        activity.onBackPressed();
        TestApp.idle(100);
        assertFalse(TestApp.prefs().getBoolean("LessonShowHiragana", true));
    }

    @Test
    public void hiraganaButtonOnTheUsefulInformationPageReloadsThatPage() {
        Utilities.m_iSourceLanguage = Constants.JAPANESE_LANGUAGE;
        openLesson(0);
        click(R.id.btnUsefulInformation);
        pageFinished();
        Object shown = shadowOf(webView()).getLastLoadDataWithBaseURL();
        click(R.id.btnDisplayHiragana);
        assertTrue(shown != shadowOf(webView()).getLastLoadDataWithBaseURL());
        assertTrue(page().contains("href=\"go:nextlesson\""));
        pageFinished();
        assertEquals(View.GONE, view(R.id.layoutLoadingPanel).getVisibility());
    }
}
