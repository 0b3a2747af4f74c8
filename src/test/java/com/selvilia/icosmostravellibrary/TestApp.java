package com.selvilia.icosmostravellibrary;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: content delivered, audio service bindable, and the media
 * decoder knowing the app's audio files (each plays for one second).
 */
public class TestApp {

    /**
     * Content, media info and the service binding are all set up before the activity is built, so
     * they are in place from the first step of its lifecycle.
     */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        SampleContent.install(app);
        for (String name : new String[]{"word_audio_file.aac", "word_audio_file.mp3", "recorded_word_file.caf"}) {
            // Robolectric's player accepts only sources it has info for, so each path must match
            // the app's string exactly; each file lasts 1000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getFilesDir() + "/" + name),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Registering this binder lets the activity's bindService connect to this service
        // instance.
        PlayMusicService service = Robolectric.setupService(PlayMusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayMusicService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller;
    }

    /** The app's settings file. */
    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name must match the app's own.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0);
    }

    /** Changes the delivered lesson content, as another edition of it would differ. */
    public static void changeContent(String sql) {
        // Opened without the create flag, so the content must already be installed, as start()
        // does.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Helpers.getSaveFilePath(RuntimeEnvironment.getApplication())
                + "/" + Utilities.m_sWordDBPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /** Taps a row of a list, as the user would. */
    public static void tapRow(ListView list, int row) {
        // Both position and id are row, not the adapter's item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Runs the main looper's tasks due within the next millis ms. */
    public static void idle(long millis) {
        // Moves the paused main looper's clock on by millis; 0 runs only tasks already due, such
        // as those posted during setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Checks that the lesson screen shows that section and, once its page has loaded, scrolls to that row. */
    public static void assertLessonOpensAt(MainActivity activity, int sectionButtonId, String tableId) {
        idle(1000);
        assertTrue(activity.findViewById(sectionButtonId).isSelected());
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Robolectric's WebView loads no page, so the finished callback is fired by hand. The
        // scroll it posts then runs and is read back as the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        idle(200);
        assertEquals(String.format("javascript:scrollToTable(\"%s\", \"%s\", 0)", tableId, tableId),
                shadowOf(webView).getLastLoadedUrl());
    }

    /** Reads all key terms of the shown lesson, after which the conversation is shown and its read-all queued. */
    public static void readKeyTermsUntilTheNextSectionIsQueued(MainActivity activity) {
        activity.findViewById(R.id.btnKeyTerm).performClick();
        idle(100);
        activity.findViewById(R.id.btnReadAll).performClick();
        // Polls at most 100 times 50 ms, which is 5 s of looper time, so a stalled read-all fails
        // the assert below instead of hanging.
        for (int t = 0; t < 100 && !activity.findViewById(R.id.btnConversation).isSelected(); t++)
            idle(50);
        assertTrue(activity.findViewById(R.id.btnConversation).isSelected());
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden or gone view hides its whole subtree; empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
