/*
 * Robolectric tests that drive MainActivity's search tab through its real views. Each test starts
 * the app with TestApp, taps the search tab, types a keyword and presses find. It then reads the
 * result rows from the list adapter, the highlighted spans, the recent-keyword list, or the
 * Utilities preset fields that tapping a result writes for the lesson screen. The StoreBilling
 * owned flag and the Utilities presets are static and so shared between tests, which is why
 * tearDown puts them back after every test.
 */
package com.selvilia.icosmostravellibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Set only by openSearch; every helper below reads views through it, so each test must call
     * openSearch first.
     */
    private MainActivity activity;

    /**
     * The preset fields are static and outlive a test in the same JVM; -1 is what assertPresets
     * expects when no result was opened, as in the buy-prompt test.
     */
    @After
    public void tearDown() {
        StoreBilling.setOwnedForTest(false);
        Utilities.m_iPresetMainCategory = -1;
        Utilities.m_iPresetType = -1;
        Utilities.m_iPresetIndexForScroll = -1;
        Utilities.m_iPresetSubIndexForScroll = -1;
        Utilities.m_iPresetSubSubIndexForScroll = -1;
    }

    /**
     * TestApp.idle(0) follows the click so the tab switch it triggers has run before the caller
     * looks up views.
     */
    private void tapTab(int tabId) {
        activity.findViewById(tabId).performClick();
        TestApp.idle(0);
    }

    private void openSearch() {
        activity = TestApp.start().get();
        tapTab(R.id.tabSearch);
    }

    private EditText input() {
        return (EditText) activity.findViewById(R.id.editInputWord);
    }

    /**
     * No idle follows the click, and tests read results straight afterwards, so the search must
     * complete inside the click handler.
     */
    private void find(String keyword) {
        input().setText(keyword);
        activity.findViewById(R.id.btnFind).performClick();
    }

    private void tap(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        TestApp.tapRow(list, position);
    }

    /** Each row's texts, joined by " | ". */
    private List<String> rows(int listId) {
        // Views come from adapter.getView with no recycled view rather than from list children, so
        // rows off screen are included and no layout pass is needed.
        ListView list = (ListView) activity.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" | ", TestApp.visibleTexts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    /** The highlighted parts of one column of a result row. */
    private List<String> highlighted(int row, int columnId) {
        // Returns an empty list when the column text is plain rather than Spanned, as for a column
        // the keyword was not searched in.
        ListView list = (ListView) activity.findViewById(R.id.myListView);
        CharSequence text = ((TextView) list.getAdapter().getView(row, null, list).findViewById(columnId)).getText();
        List<String> parts = new ArrayList<String>();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ForegroundColorSpan span : spanned.getSpans(0, text.length(), ForegroundColorSpan.class)) {
                // Any highlight span of another colour fails the test here instead of being
                // counted as a match.
                assertEquals(0xFFA52A2A, span.getForegroundColor());
                parts.add(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            }
        }
        return parts;
    }

    private void assertPresets(int... expected) {
        // Comparing Arrays.toString forms makes a failure print all five values in order: main
        // category, type, index, sub index, sub-sub index.
        assertEquals(Arrays.toString(expected), Arrays.toString(new int[]{Utilities.m_iPresetMainCategory,
                Utilities.m_iPresetType, Utilities.m_iPresetIndexForScroll,
                Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll}));
    }

    /** The search screen shown again: English checked, these results, and once laid out, that row selected. */
    private void assertEnglishResultsComeBack(List<String> results, int selectedRow) {
        assertTrue(((RadioButton) activity.findViewById(R.id.btnLanguage2)).isChecked());
        assertEquals(results, rows(R.id.myListView));
        // The selected-row background is only checked after idle(1000) and a layout; getChildAt
        // indexes laid-out children, so selectedRow must be among the visible rows. Drawables are
        // compared by constant state because getDrawable returns a new instance each call.
        TestApp.idle(1000);
        ListView list = (ListView) activity.findViewById(R.id.myListView);
        assertSame(activity.getDrawable(R.drawable.bookmark_rowbkground_selected).getConstantState(),
                list.getChildAt(selectedRow).getBackground().getConstantState());
    }

    @Test
    public void findListsMatchesInEitherLanguageAndHighlightsTheSearchedColumn() {
        openSearch();

        // Searching in the default language: all three phrases containing the keyword are listed,
        // and in row 2 only the TransItem column carries a highlight.
        find("你好");
        assertEquals(Arrays.asList("Hello | 你好", "Hello, I'm Tom. | 你好，我是湯姆。", "How are you? | 你好嗎？"),
                rows(R.id.myListView));
        assertEquals(Arrays.asList("你好"), highlighted(2, R.id.TransItem));
        assertEquals(new ArrayList<String>(), highlighted(2, R.id.WordItem));

        activity.findViewById(R.id.btnLanguage2).performClick();
        // After switching to the second language, an upper-case keyword still matches "Hello" in
        // two rows, so matching ignores case; the Enter key triggers the search just as the find
        // button does.
        input().setText("HELLO");
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Hello | 你好", "Hello, I'm Tom. | 你好，我是湯姆。"), rows(R.id.myListView));
        assertEquals(Arrays.asList("Hello"), highlighted(1, R.id.WordItem));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myListView).getVisibility());
    }

    @Test
    public void aKeywordWithNoMatchShowsNotFoundAndAnEmptyOneDoesNothing() {
        openSearch();
        // An empty keyword opens no dialog at all.
        find("");
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btnLanguage2).performClick();
        // A keyword with no match shows a dialog titled for the selected language and leaves the
        // result list with no adapter.
        find("zebra");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No phrase contains this keyword.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Search in English",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(((ListView) activity.findViewById(R.id.myListView)).getAdapter());
    }

    @Test
    public void eachLanguageKeepsItsRecentKeywordsMostRecentFirst() {
        openSearch();
        find("你好");
        activity.findViewById(R.id.btnLanguage2).performClick();
        find("hello");
        find("thank");
        find("hello");
        // History ends as hello, thank: the repeated "hello" is kept once and moved to the front,
        // and "zebra", which matched nothing, is not stored.
        find("zebra");

        // Tapping the input swaps the results for the recent-keyword panel.
        input().performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRecentSearch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myListView).getVisibility());
        assertEquals(Arrays.asList("hello", "thank"), rows(R.id.listViewRecentSearch));
        activity.findViewById(R.id.btnLanguage1).performClick();
        assertEquals(Arrays.asList("你好"), rows(R.id.listViewRecentSearch));

        activity.findViewById(R.id.btnLanguage2).performClick();
        // Tapping a history row copies that keyword into the input.
        tap(R.id.listViewRecentSearch, 1);
        assertEquals("thank", input().getText().toString());
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("", input().getText().toString());

        // Clearing history empties the lists of both languages, as the check after switching
        // language shows.
        activity.findViewById(R.id.btnClearHistory).performClick();
        assertEquals(new ArrayList<String>(), rows(R.id.listViewRecentSearch));
        activity.findViewById(R.id.btnLanguage1).performClick();
        assertEquals(new ArrayList<String>(), rows(R.id.listViewRecentSearch));
    }

    @Test
    public void tappingAResultOpensTheLessonScreenAtItsRow() {
        openSearch();
        activity.findViewById(R.id.btnLanguage2).performClick();
        find("Where are you from");
        List<String> results = rows(R.id.myListView);
        tap(R.id.myListView, 0);
        // The first result of "Where are you from" presets main category 1, type 3 and indexes 0,
        // 0, 2; the last three reappear in the anchor id the lesson opens at.
        assertPresets(1, 3, 0, 0, 2);

        TestApp.assertLessonOpensAt(activity, R.id.btnConversation, "table-0-0-2");
        activity.onBackPressed();
        TestApp.idle(0);
        // Back from the lesson shows the same English results with the tapped row 0 selected.
        assertEnglishResultsComeBack(results, 0);
    }

    @Test
    public void aConversationResultPointsAtTheRowOfTheSearchedLanguage() {
        openSearch();
        find("你好");
        tap(R.id.myListView, 1);
        // In the default language, row 1 presets type 3 with sub index 1, while row 2 presets type
        // 4 with sub-sub index 2 replaced by 1, as asserted.
        assertPresets(1, 3, 0, 1, 0);
        // The lesson screen is given time to open before back returns to the results.
        TestApp.idle(1000);
        activity.onBackPressed();
        TestApp.idle(0);
        tap(R.id.myListView, 2);
        assertPresets(1, 4, 0, 0, 1);
    }

    @Test
    public void freeVersionResultInLessonSevenShowsTheBuyPromptInstead() {
        openSearch();
        activity.findViewById(R.id.btnLanguage2).performClick();
        find("museum");
        // Row 1 of "museum" lies in lesson seven; without ownership it shows the buy prompt and
        // writes no presets.
        tap(R.id.myListView, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.IfPurchaseNowKey), shadowOf(prompt).getMessage().toString());
        assertPresets(-1, -1, -1, -1, -1);

        StoreBilling.setOwnedForTest(true);
        // Once the store reports ownership, the prompt's positive button unlocks; idle(100) lets
        // that finish before the same row is tapped again and presets 7, 3, 0, 0, 0.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        tap(R.id.myListView, 1);
        assertPresets(7, 3, 0, 0, 0);
    }

    @Test
    public void theLastKeywordAndItsResultsComeBackWhenTheTabIsShownAgain() {
        openSearch();
        activity.findViewById(R.id.btnLanguage2).performClick();
        find("hello");
        tap(R.id.myListView, 1);
        // Leaving and returning to the search tab must restore the keyword, the result rows and
        // the selected row 1, with the recent panel hidden.
        tapTab(R.id.tabLessons);
        tapTab(R.id.tabSearch);

        assertEquals("hello", input().getText().toString());
        assertEnglishResultsComeBack(Arrays.asList("Hello | 你好", "Hello, I'm Tom. | 你好，我是湯姆。"), 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myListView).getVisibility());
        assertFalse(activity.findViewById(R.id.layoutRecentSearch).getVisibility() == View.VISIBLE);
    }
}
