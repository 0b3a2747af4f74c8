package com.selvilia.icosmostravellibrary;

import android.webkit.WebView;
import android.widget.ListView;

import com.selvilia.icosmostravellibrary.fragment.ContentFragment;
import com.selvilia.icosmostravellibrary.fragment.ContentTableFragment;
import com.selvilia.oteklibrary2.FileLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    private MainActivity activity;

    /** Starts the app and taps lesson row on the Lessons tab. */
    private void openLesson(int row) {
        activity = TestApp.start().get();
        ListView list = (ListView) activity.findViewById(R.id.listContentTable);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestApp.idle(1000);
    }

    private WebView webView() {
        return (WebView) activity.findViewById(R.id.webView);
    }

    private String page() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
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
        assertTrue(html.contains("href=\"vid:1001^^table-0-0-0^^0\""));
        assertTrue(html.contains("function scrollToTable(") && html.endsWith("</body></html>"));
        assertFalse(html.matches("(?s).*%[a-z].*"));

        activity.onBackPressed();
        TestApp.idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ContentTableFragment);
    }
}
