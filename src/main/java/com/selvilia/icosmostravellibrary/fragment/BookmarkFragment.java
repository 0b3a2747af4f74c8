/*
 * Shows the user's saved bookmark rows in a list and lets the user open a row's lesson, read every
 * row aloud in turn, and pick rows to delete in an edit mode. Rows are loaded once into
 * arrayBookmarkItem, and setListContent turns each row's '^'-separated data into display text and
 * builds a new adapter; it is rerun after any change to the rows or to edit mode. Read All runs
 * either through the background music service, which gets the whole list at once, or in the
 * foreground as a chain: doClickReadAll prepares a voice file and posts delayedRead, delayedRead
 * plays it with finishPlaying as the completion listener, and finishPlaying repeats, advances or
 * loops and posts delayedRead again. stopAudioFunction breaks the chain and sets a flag so the
 * next completion is ignored. The selected row and the first visible row go to shared preferences
 * so the position can be restored on the next creation.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.DataAccess;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.UserDataAccess;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.icosmostravellibrary.data.BookmarkItem;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides being a screen, the fragment is a DataPassListener, so passData can take commands aimed
 * at it, and doClickReadAll passes this instance to the music service.
 */
public class BookmarkFragment extends Fragment implements DataPassListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String kIndicatorColumnWidth = "8";
    /**
     * Kept as a string and parsed with Integer.parseInt in setListContent, where it is taken off
     * the row width.
     */
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;

    ListView list_wordList;
    HorizontalScrollView scrollViewButton;

    LinearLayout layoutListView;
    RelativeLayout layoutNavigationBar;
    RelativeLayout layoutActionToolbar;
    TextView labelEmptyContent;

    Button btnEdit;
    Button btnReadAll;
    Button btnPlayLoop;
    Button btnSelectAll;
    Button btnUnselect;
    Button btnRemove;
    Button btnCloseToolbar;

    /**
     * The rows as read from user data; each item's iSelect (0 or 1) is the edit-mode check mark,
     * and a row's index here matches its list position.
     */
    List<BookmarkItem> arrayBookmarkItem = new ArrayList<>();
    /**
     * Display maps for the adapter, rebuilt on every setListContent call so they stay
     * index-aligned with arrayBookmarkItem.
     */
    ArrayList<Map<String,String>> listViewItems;
    /**
     * Set in onAttach and used as the Context everywhere; onItemClick also casts it to
     * DataPassListener, so the host activity must implement that interface.
     */
    Context saveActivity = null;

    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;

    /**
     * Reset to -1 by stopAudioFunction and set from the "ReadIndex" bundle value in passData.
     */
    int m_nNextReadIndex = -1;
    /**
     * Row that is highlighted and from which Read All starts; -1 means none. setListSelection sets
     * it, and that is how finishPlaying moves it forward.
     */
    int m_iSelectedRow = -1;
    /**
     * Counts how many times the current row has finished playing; finishPlaying compares it with
     * Utilities.m_iWordSentReadingTimes to choose between repeating and moving on.
     */
    int m_iWordSentReadingTimes = 0;
    int m_iLastScrollPosition;
    int m_iWebContentHeight;
    /**
     * True while the checkbox toolbar is shown; setListContent reads it to pick the remove-style
     * backgrounds and the wider checkbox column.
     */
    boolean bInEditing = false;
    boolean m_bReadingAll;
    /**
     * Read by finishPlaying at each completion and forwarded to the background service, so a
     * change takes effect during playback.
     */
    boolean m_bPlayLoop;
    /**
     * Screen width in dp, taken in onCreateView before setListContent uses it for the row and
     * image widths.
     */
    int m_iMainLayoutWidth;
    int m_iCurSentIndex;
    /**
     * Set just before stopping audio so finishPlaying drops the completion that follows; cleared
     * by finishPlaying or by delayedRead before each new play.
     */
    boolean m_bAudioFinishedByManualStop = false;

    /**
     * Non-null only while a delayedRead post is pending, so it doubles as a "reading in progress"
     * test in onItemClick and doClickReadAll.
     */
    private Handler mDelayedReadHandler = null;

    /**
     * Replaced by each setListContent call; any selection state held in the old adapter is lost.
     */
    SelectedAdapter2 listItemAdapter2;

    private String mParam1;
    private String mParam2;

    public BookmarkFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BookmarkFragment.
     */
    public static BookmarkFragment newInstance(String param1, String param2) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_bookmark, container, false);

        // Screen size is in dp. The height below takes off the tab bar and status bar, but only
        // the width is kept.
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        Context c= this.saveActivity;
        Resources r = c.getResources();
        float scale = r.getDisplayMetrics().density;

        OtekLib otekLib = new OtekLib(getActivity());

        Point widthHeightMain = new Point();
        widthHeightMain.x = screenSize.x;
        widthHeightMain.y = screenSize.y - Utilities.m_iTabHeightInDp - 0 - Utilities.m_iStatusBarInDp;

        LinearLayout layoutBackground = root.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        // Must be set before loadBookmarkContent, which builds the adapter from this width.
        m_iMainLayoutWidth = widthHeightMain.x;

        // Views have to be found before listeners are set and before loadBookmarkContent, which
        // fills the list and toggles the empty label.
        findViews(root);
        setListeners();

        // The navigation bar takes the background layout's width straight from its layout params,
        // so a MATCH_PARENT or WRAP_CONTENT constant is copied as is.
        layoutNavigationBar.getLayoutParams().width = layoutParams.width;

        loadBookmarkContent();

        // The Remove label is formatted as "%s (%d)"; with nothing selected yet it ends in "(0)".
        String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
        btnRemove.setText(strRemove);

        SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // Row saved by the last list tap, by finishPlaying or by passData; -1 when none is stored
        // or after a delete removed it.
        m_iSelectedRow = sp.getInt("LastBookmarkSelection", -1);

        if (m_iSelectedRow != -1) {
            // Posted 500 ms out, so the highlight is applied after this method has returned the
            // view.
            new Handler().postDelayed(delayedSetListSelection, 500);
        } else {
            // Without a saved selection, only the scroll position is restored, and only when there
            // are rows.
            if (arrayBookmarkItem.size() > 0) {
                int iFirstVisibleRow = sp.getInt("LastBookmarkFirstVisibleRow", -1);
                if (iFirstVisibleRow != -1) {
                    ScrollToItemRunnable scrollToItemRunnable = new ScrollToItemRunnable(iFirstVisibleRow);
                    (new Handler()).postDelayed(scrollToItemRunnable, 500);
                }
            }
        }

        return root;
    }

    private void findViews(View root) {
        btnEdit = root.findViewById(R.id.btnEdit);
        btnReadAll = root.findViewById(R.id.btnReadAll);
        btnPlayLoop = root.findViewById(R.id.btnPlayLoop);
        btnSelectAll = root.findViewById(R.id.btnSelectAll);
        btnUnselect = root.findViewById(R.id.btnUnselect);
        btnRemove = root.findViewById(R.id.btnRemove);
        btnCloseToolbar = root.findViewById(R.id.btnCloseToolbar);
        labelEmptyContent = root.findViewById(R.id.labelEmptyContent);
        list_wordList = root.findViewById(R.id.myListView);
        layoutListView = root.findViewById(R.id.layoutListView);
        layoutNavigationBar = root.findViewById(R.id.layoutNavigationBar);
        layoutActionToolbar = root.findViewById(R.id.actionToolbar);
    }

    private void setListeners() {
        list_wordList.setOnItemClickListener(didSelectRowAtIndexPath);
        btnEdit.setOnClickListener(clickEdit);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnCloseToolbar.setOnClickListener(clickCloseToolbar);
        btnSelectAll.setOnClickListener(clickSelectAll);
        btnUnselect.setOnClickListener(clickUnselect);
        btnRemove.setOnClickListener(clickRemove);
    }

    @Override
    public void onPause() {
        // Audio is left running when the background service is playing; otherwise it is stopped
        // without touching the service.
        boolean bIsPlaying = false;

        if (Utilities.m_bBackgroundPlay) {
            if (Utilities.playMusicService != null) {
                if (Utilities.playMusicService.isPlaying()) {
                    bIsPlaying = true;
                }
            }
        }

        if (!bIsPlaying) {
            stopAudioFunction(false);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Leaving edit mode first clears every iSelect flag and rebuilds the list in normal mode.
        if (bInEditing) {
            switchEditMode();
        }

        stopAudioFunction(true);

        if (list_wordList != null) {
            // An empty list stores -1, which onCreateView treats as "nothing to restore".
            int iFirstVisibleRow = (arrayBookmarkItem.size() > 0) ? list_wordList.getFirstVisiblePosition() : -1;
            SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putInt("LastBookmarkFirstVisibleRow", iFirstVisibleRow);
            spEditor.commit();
        }

        super.onDestroy();
    }

    private void loadBookmarkContent()
    {
        UserDataAccess objUserData = new UserDataAccess(saveActivity);
        // Fills arrayBookmarkItem from the user data store using the table name given.
        objUserData.readBookmarkItems("Table9999_99_99_99_99_99", arrayBookmarkItem);
        // Edit mode is forced off before building the list so normal-mode backgrounds are used.
        bInEditing = false;
        setListContent();
    }

    /**
     * Indexes outside 0..size-1 are ignored. In range, m_iSelectedRow is always set, then one of
     * three paths highlights the row.
     */
    private void setListSelection(int n) {
        if ((n >= 0) && (n < arrayBookmarkItem.size())) {
            int firstRow = list_wordList.getFirstVisiblePosition();
            int lastRow = list_wordList.getLastVisiblePosition();

            m_iSelectedRow = n;

            // A last visible position below the first means no rows are on screen yet, such as
            // before layout.
            boolean listInvisible = (lastRow < firstRow);

            // The scroll goes at 800 ms and the highlight at 1000 ms, so the highlight lands after
            // the scroll.
            if (listInvisible) { //Scroll to it and then highlight it
                ScrollToItemRunnable scrollToItemRunnable = new ScrollToItemRunnable(m_iSelectedRow);
                (new Handler()).postDelayed(scrollToItemRunnable, 800);

                new Handler().postDelayed(delayedSelectLesson, 1000);
            } else {
                // Row already on screen: the two-argument form marks it as checked in edit mode,
                // the one-argument form makes it the single highlight.
                if ((n >= firstRow) && (n <= lastRow))  { // Just need to highlight it
                    if (bInEditing) {
                        listItemAdapter2.setSelectedPosition(m_iSelectedRow, true);
                    } else {
                        listItemAdapter2.setSelectedPosition(m_iSelectedRow);
                    }
                } else { // Not visible
                    // Row off screen: setSelection scrolls it to the top, and the highlight
                    // follows 200 ms later.
                    list_wordList.setSelection(m_iSelectedRow);

                    new Handler().postDelayed(delayedSelectLesson, 200);
                }
            }
        }
    }

    /**
     * Reads m_iSelectedRow when it runs, not when posted, so a later change wins and a reset to -1
     * skips the highlight. It always uses the single-highlight form.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if (m_iSelectedRow >= 0) {
                listItemAdapter2.setSelectedPosition(m_iSelectedRow);
            }
        }
    };

    /**
     * Used by onCreateView to apply the restored row once the list exists.
     */
    private Runnable delayedSetListSelection = new Runnable() {
        @Override
        public void run() {
            setListSelection(m_iSelectedRow);
        }
    };

    private void setListContent() {
        // Rebuilt from scratch and handed to a new adapter, so after any change to rows or edit
        // mode this must be called again.
        listViewItems = new ArrayList<Map<String,String>>();

        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib japaneseLib = new OtekJapaneseLib();

        for (int i=0; i<arrayBookmarkItem.size(); i++) {
            BookmarkItem objBookmarkItem = arrayBookmarkItem.get(i);
            // Field 5 of the '^'-split data is the lesson line, whose ';;' fields hold the texts:
            // index 0 the default translation, 1 Simplified Chinese, 2 Japanese, 3 the
            // non-Japanese original.
            String sDataFields[] = OtekLib.OtekStringSplit(objBookmarkItem.sData, "^");
            String sLessonLine = sDataFields[5];
            String sContentToDisplay[] = OtekLib.OtekStringSplit(sLessonLine, ";;");
            String sOriginal, sTranslation;

            // For a Japanese source the <K> and </K> tags are stripped from field 2, and the
            // <H>...</H> spans are handled by removeTextWithingMarks.
            if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                sOriginal = sContentToDisplay[2].replace("<K>", "");
                sOriginal = sOriginal.replace("</K>", "");
                sOriginal = otekLib.removeTextWithingMarks(sOriginal, "<H>", "</H>", true);
            } else {
                sOriginal = sContentToDisplay[3];
            }

            // With Japanese as the translation language, field 2 has its <BREAK> markers removed.
            if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                sTranslation = sContentToDisplay[1];
            } else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                sTranslation = sContentToDisplay[2];
                sTranslation = sTranslation.replace("<BREAK>", "");
            } else {
                sTranslation = sContentToDisplay[0];
            }

            Map<String,String> item = new HashMap<String, String>();
            item.put("original", sOriginal);
            item.put("translation", sTranslation);
            // iSelect goes in as a string, "0" or "1", under the "selected" key that the adapter
            // maps to view id -1.
            item.put("selected", String.valueOf(objBookmarkItem.iSelect));
            listViewItems.add(item);
        }

        // Row width minus 12 and the template image width; for a 360 dp layout, 360 - 12 - 40 =
        // 308.
        int iImageWidthOnScreen = m_iMainLayoutWidth - 12 - Integer.parseInt(kBottomTemplateImageWidth);
        Resources r = this.saveActivity.getResources();
        float scale = r.getDisplayMetrics().density;

        int iItem = R.layout.wordtranslist_item;
        int iBackground = R.drawable.bookmark_rowbkground;
        int iSelectedBackground = R.drawable.bookmark_rowbkground_selected;
        int iHeightImageOnScreen = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
        // Pixel dimension divided by density gives dp; 120 px at density 2.0 is a 60 dp row.
        int iRowHeightInDp = (int) (iHeightImageOnScreen / scale);

        // Font size 1 and 2 pick the bigger and biggest layouts, backgrounds and row heights; any
        // other value keeps the defaults set above.
        if (Utilities.m_iFontSize == 1) {
            iItem = R.layout.wordtranslist_item_bigger;
            iBackground = R.drawable.bookmark_rowbkground_bigger;
            iSelectedBackground = R.drawable.bookmark_rowbkground_selected_bigger;
            iHeightImageOnScreen = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
            iRowHeightInDp = (int) (iHeightImageOnScreen / scale);
        }
        else if (Utilities.m_iFontSize == 2) {
            iItem = R.layout.wordtranslist_item_biggest;
            iBackground = R.drawable.bookmark_rowbkground_biggest;
            iSelectedBackground = R.drawable.bookmark_rowbkground_selected_biggest;
            iHeightImageOnScreen = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
            iRowHeightInDp = (int) (iHeightImageOnScreen / scale);
        }

        // Edit mode only swaps the two backgrounds for the remove variants of the same size;
        // layout and row height stay as chosen above.
        if (bInEditing) {
            if (Utilities.m_iFontSize == 1) {
                iBackground = R.drawable.remove_bookmark_rowbkground_bigger;
                iSelectedBackground = R.drawable.remove_bookmark_rowbkground_selected_bigger;
            } else if (Utilities.m_iFontSize == 2) {
                iBackground = R.drawable.remove_bookmark_rowbkground_biggest;
                iSelectedBackground = R.drawable.remove_bookmark_rowbkground_selected_biggest;
            } else {
                iBackground = R.drawable.remove_bookmark_rowbkground;
                iSelectedBackground = R.drawable.remove_bookmark_rowbkground_selected;
            }
        }

        // Ratio between the background image height and the row height on screen
        float fHeightRatio = (float)otekLib.getImageSize(saveActivity, iBackground).y /iRowHeightInDp;

        Boolean bEditable = (bInEditing) ? true : false;
        // In edit mode the checkbox column is 66 wide against 6 otherwise, which leaves room for
        // the check mark.
        int iCheckBoxWidth = (bInEditing) ? 66 : 6;

        // The three keys map to WordItem, TransItem and -1, so "selected" has no text view and
        // only drives the row's selected state.
        listItemAdapter2 = new SelectedAdapter2(saveActivity, listViewItems, iItem,
                new String[] {"original", "translation", "selected"},
                new int[] {R.id.WordItem, R.id.TransItem, -1}, m_iMainLayoutWidth,
                iRowHeightInDp, iImageWidthOnScreen, iBackground,
                iSelectedBackground, fHeightRatio,
                bEditable, iCheckBoxWidth);

        list_wordList.setAdapter(listItemAdapter2);

        // A non-empty list is scrolled back to the top here, which is why callers that keep
        // position save and restore the first visible row around this call.
        if (arrayBookmarkItem.size() > 0) {
            labelEmptyContent.setVisibility(View.GONE);
            layoutListView.setVisibility(View.VISIBLE);

            list_wordList.setSelection(0);
            list_wordList.setDividerHeight(0);
        }
        else {
            // INVISIBLE keeps the list's space in the layout while the empty label shows.
            labelEmptyContent.setVisibility(View.VISIBLE);
            layoutListView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A tap does one of three things: restarts reading if audio is active, opens the row's lesson
     * in normal mode, or toggles the row's check in edit mode.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            boolean audioIsPlaying = false;

            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService.isPlaying()) {
                    audioIsPlaying = true;
                }
            }

            // While anything plays or a read is pending, a tap stops the current reading, moves
            // the selection to the tapped row and calls doClickReadAll with that row as the start.
            if (audioIsPlaying || Utilities.IsPlayingAudio() || (mDelayedReadHandler != null)) {
                stopAudioFunction(true);
                m_iSelectedRow = position;
                listItemAdapter2.setSelectedPosition(position);
                doClickReadAll();
                return;
            }

            int iRowCount = arrayBookmarkItem.size();

            if (!bInEditing) {
                m_iSelectedRow = position;
                listItemAdapter2.setSelectedPosition(m_iSelectedRow);

                BookmarkItem objBookmark = arrayBookmarkItem.get(position);

                String sDataFields[] = OtekLib.OtekStringSplit(objBookmark.sData, "^");
                // Fields 0 to 4 of the row data must parse as integers: main category, lesson type
                // and three indexes.
                int iSelectMainCategory = Integer.parseInt(sDataFields[0]);
                int iSelectLessonType = Integer.parseInt(sDataFields[1]);
                int iSelectLessonIndex1 = Integer.parseInt(sDataFields[2]);
                int iSelectLessonIndex2 = Integer.parseInt(sDataFields[3]);
                int iSelectLessonIndex3 = Integer.parseInt(sDataFields[4]);

                m_iSelectedRow = position;

                Utilities.m_iPresetMainCategory = iSelectMainCategory;
                Utilities.m_iPresetType = iSelectLessonType;
                Utilities.m_iPresetIndexForScroll = iSelectLessonIndex1;

                // Conversation lessons use field 2 as the sub-sub index with sub index 0; other
                // types take fields 3 and 4 as sub and sub-sub indexes.
                if (iSelectLessonType == Constants.kConversationSection){
                    Utilities.m_iPresetSubIndexForScroll = 0;
                    Utilities.m_iPresetSubSubIndexForScroll = iSelectLessonIndex2;
                } else {
                    Utilities.m_iPresetSubIndexForScroll = iSelectLessonIndex2;
                    Utilities.m_iPresetSubSubIndexForScroll = iSelectLessonIndex3;
                }

                // The row is saved so it is highlighted again when this fragment is next created.
                SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putInt("LastBookmarkSelection", m_iSelectedRow);
                spEditor.commit();

                ((DataPassListener)saveActivity).passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(position), null);
            }
            else {
                // Edit mode: the row's iSelect flips between 0 and 1, and the adapter's checked
                // state is flipped to match.
                BookmarkItem objBookmark = arrayBookmarkItem.get(position);

                if (objBookmark.iSelect == 0) {
                    listItemAdapter2.setSelectedPosition(position, true);
                    objBookmark.iSelect = 1;
                } else {
                    listItemAdapter2.setSelectedPosition(position, false);
                    objBookmark.iSelect = 0;
                }

                // Update the number displayed on Remove button
                int iSelectedCount = 0;

                // The count is made over all rows rather than kept as a running total, so it stays
                // right after Select All or Unselect.
                for (int j = 0; j < iRowCount; j++) {
                    if (arrayBookmarkItem.get(j).iSelect == 1) {
                        ++iSelectedCount;
                    }
                }

                String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iSelectedCount);
                btnRemove.setText(strRemove);

                // Remove is enabled only while at least one row is checked.
                if (iSelectedCount > 0) {
                    btnRemove.setEnabled(true);
                } else {
                    btnRemove.setEnabled(false);
                }
            }
        }
    };

    /**
     * Completion handler for foreground Read All. Each call repeats the same row, moves to the
     * next row, wraps to row 0 when looping, or stops. With a repeat setting of 2, the first
     * completion replays the row and the second moves on.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Boolean bShouldReturnNow = true;

            // A completion that follows stopAudioFunction is swallowed here so it cannot schedule
            // another read.
            if (m_bAudioFinishedByManualStop) {
                m_bAudioFinishedByManualStop = false;
                return;
            }

            // Starts as the current row, which is the row stored when the same row is repeated.
            int iSelectedRowForContinueReading = m_iSelectedRow;


            ++m_iWordSentReadingTimes;

            // Repeats done: the counter resets and the next row is tried.
            if (m_iWordSentReadingTimes >= Utilities.m_iWordSentReadingTimes) {
                m_iWordSentReadingTimes = 0;

                // Not on the last row, so the next row is prepared, scheduled and highlighted;
                // setListSelection also moves m_iSelectedRow forward.
                if (m_iSelectedRow < (arrayBookmarkItem.size() - 1)) {
                    int iSelectedRow = m_iSelectedRow + 1;
                    iSelectedRowForContinueReading = iSelectedRow;

                    BookmarkItem objBookmarkItem;
                    objBookmarkItem = arrayBookmarkItem.get(iSelectedRow);

                    String sDataFields[] = OtekLib.OtekStringSplit(objBookmarkItem.sData, "^");
                    // Here the lesson line is the last '^' field, and its fifth ';;' field is the
                    // voice key; a row without one leaves bShouldReturnNow true and playback
                    // stops.
                    String sLessonLine = sDataFields[sDataFields.length - 1];
                    String sContentToDisplay[] = OtekLib.OtekStringSplit(sLessonLine, ";;");

                    if (sContentToDisplay.length > 4) {
                        String sVoiceKey = sContentToDisplay[4];

                        long waitForNext = Utilities.m_readAllTimeDelay;

                        readAndSetVoiceFile(sVoiceKey, waitForNext);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, waitForNext);

                        setListSelection(iSelectedRow);
                        bShouldReturnNow = false;
                    }
                }
                else if (m_bPlayLoop) {
                    // On the last row with looping on, reading wraps to row 0 with an extra 500 ms
                    // pause on top of the normal delay.
                    iSelectedRowForContinueReading = 0;

                    BookmarkItem objBookmarkItem;
                    objBookmarkItem = arrayBookmarkItem.get(0);

                    String sDataFields[] = OtekLib.OtekStringSplit(objBookmarkItem.sData, "^");
                    String sLessonLine = sDataFields[sDataFields.length - 1];
                    String sContentToDisplay[] = OtekLib.OtekStringSplit(sLessonLine, ";;");

                    if (sContentToDisplay.length > 4) {
                        String sVoiceKey = sContentToDisplay[4];

                        long waitForNext = Utilities.m_readAllTimeDelay;
                        int iWaitDelay = 500;
                        waitForNext = waitForNext + iWaitDelay;

                        readAndSetVoiceFile(sVoiceKey, waitForNext);
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }

                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, waitForNext);

                        setListSelection(0);
                        bShouldReturnNow = false;
                    }
                }
            }
            else {
                // Repeat not finished: no new voice file is prepared, so the file already set is
                // played again after the normal delay.
                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }

                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                bShouldReturnNow = false;
            }

            // The row about to be read is saved as LastBookmarkSelection. On a repeat of the same
            // row, that is the current row.
            if (!bShouldReturnNow) {
                SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putInt("LastBookmarkSelection", iSelectedRowForContinueReading);
                spEditor.commit();
            }
            else {
                // Reached at the end of the list without looping or when the next row has no voice
                // key.
                stopAudioFunction(true);
            }
        }
    };

    /**
     * Plays the prepared file. The pending-read marker is cleared first, so the code treats the
     * read as no longer pending once it runs.
     */
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            if (mDelayedReadHandler != null)
            {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            // Cleared so the completion of this play is handled, even if a stop happened after the
            // read was posted.
            m_bAudioFinishedByManualStop = false;
            // The listener is set before playAudio, so finishPlaying handles the completion of
            // this play.
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };

    /**
     * Asks DataAccess to write the voice for the key to one of two file names; a return of 0
     * selects the .aac name, any other the .mp3 name. That name and the delay go to
     * Utilities.setVoiceFile, and the full path under FILE_PATH is returned.
     */
    private String readAndSetVoiceFile(String voiceKey, long waitForNext) {
        // Extracts the recorded voice from the database file and sets it as the voice to play.
        String voiceFileToRead;    // Path of the voice file

        DataAccess dataAccess = new DataAccess(saveActivity);
        int iReturnForRecordedVoice = dataAccess.getVoiceData(voiceKey, "word_audio_file.aac",
                "word_audio_file.mp3");

        if (iReturnForRecordedVoice == 0) {
            Utilities.setVoiceFile(saveActivity, "word_audio_file.aac", true, waitForNext);
            voiceFileToRead = Utilities.FILE_PATH + "word_audio_file.aac";
        } else {
            Utilities.setVoiceFile(saveActivity, "word_audio_file.mp3", true,  waitForNext);
            voiceFileToRead = Utilities.FILE_PATH + "word_audio_file.mp3";
        }

        return voiceFileToRead;
    }

    /**
     * Cancels any scheduled read, stops playback and resets the repeat counter and the Read All
     * button. bStopService also stops the music service's actions. It does nothing when the
     * fragment has no activity or window.
     */
    private void stopAudioFunction(boolean bStopService) {
        if (getActivity() == null) {
            return;
        }

        if (getActivity().getWindow() == null) {
            return;
        }

        // Cancelling the pending post also clears the marker that other methods use to see that a
        // read is running.
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        if (bStopService) {
            if (Utilities.playMusicService != null) {
                Utilities.playMusicService.stopAllAudioActions();
            }
        }

        // The flag is raised before stopAudio so finishPlaying ignores the completion of the
        // stopped clip instead of moving on.
        m_bAudioFinishedByManualStop = true;
        Utilities.stopAudio();
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;

        if (btnReadAll != null) {
            btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));
        }

        // Undoes the keep-screen-on flag that doClickReadAll sets when reading starts.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Read All doubles as Stop: when anything is playing or pending it only stops. Otherwise
     * reading starts from the selected row, or row 0 if none is valid.
     */
    private void doClickReadAll() {
        // Edit mode is left first, since reading uses normal-mode selection.
        if (bInEditing) {
            switchEditMode();
        }

        int iRowCount = arrayBookmarkItem.size();

        if (iRowCount <= 0) {
            return;
        }

        boolean audioIsPlaying = false;

        if (Utilities.m_bBackgroundPlay) {
            if (Utilities.playMusicService.isPlaying()) {
                audioIsPlaying = true;
            }
        }

        // Any of the three signs of playback counts, so one press stops either the service or the
        // foreground chain.
        if (audioIsPlaying || Utilities.IsPlayingAudio() || (mDelayedReadHandler != null)) {
            stopAudioFunction(true);
            return;
        }

        if ((m_iSelectedRow < 0) || (m_iSelectedRow >= arrayBookmarkItem.size())) {
            m_iSelectedRow = 0;
        }

        BookmarkItem objBookmarkItem;
        objBookmarkItem = arrayBookmarkItem.get(m_iSelectedRow);

        String sDataFields[] = OtekLib.OtekStringSplit(objBookmarkItem.sData, "^");
        String sLessonLine = sDataFields[sDataFields.length - 1];
        String sContentToDisplay[] = OtekLib.OtekStringSplit(sLessonLine, ";;");

        // A start row without a fifth ';;' field has no voice key, and nothing starts.
        if (sContentToDisplay.length < 5) {
            return;
        }

        String sVoiceKey = sContentToDisplay[4];
        int iWaitDelay = 500;

        // Background mode gives the service the whole playlist; each entry is "voiceKey^^rowIndex"
        // so a played entry can be tied back to its row.
        if (Utilities.m_bBackgroundPlay) {
            List<String> stringList = new ArrayList<>();
            int iStartIndex = 0;

            for (int i=0; i<arrayBookmarkItem.size(); i++) {
                objBookmarkItem = arrayBookmarkItem.get(i);

                sDataFields = OtekLib.OtekStringSplit(objBookmarkItem.sData, "^");
                sLessonLine = sDataFields[sDataFields.length - 1];
                sContentToDisplay = OtekLib.OtekStringSplit(sLessonLine, ";;");

                // Rows without a fifth field have no voice key and are left out of the list.
                if (sContentToDisplay.length < 5)
                    continue;
                // iStartIndex is the selected row's position in the filtered list, not its row
                // index; with rows 0 to 3, row 1 lacking a key and row 3 selected, the list holds
                // rows 0, 2, 3 and iStartIndex is 2.
                if (i == m_iSelectedRow)
                    iStartIndex = stringList.size();
                String recordId = String.format("%s^^%d", sContentToDisplay[4], i);

                stringList.add(recordId);
            }

            ArrayList<String> audioList = new ArrayList<>(stringList);
            // This fragment is passed as the DataPassListener for the service's callbacks.
            Utilities.playMusicService.setArrayList(audioList, 0, iStartIndex, m_bPlayLoop, 0, BookmarkFragment.this);
        } else {
            // Foreground mode prepares only the first file and plays it 500 ms later;
            // finishPlaying carries on from there.
            readAndSetVoiceFile(sVoiceKey, iWaitDelay);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, iWaitDelay);
        }

        setListSelection(m_iSelectedRow);
        // The button switches to the stop image; stopAudioFunction puts the read-all image back.
        btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private View.OnClickListener clickEdit = new View.OnClickListener() {
        public void onClick(View v) {
            switchEditMode();
        }
    };

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Toggles looping and its button image; the new value reaches a running background service at
     * once, and finishPlaying reads it at the next completion.
     */
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_bPlayLoop) {
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
                m_bPlayLoop = false;
            } else {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
            }

            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
                }
            }
        }
    };

    private View.OnClickListener clickCloseToolbar = new View.OnClickListener() {
        public void onClick(View v) {
            switchEditMode();
        }
    };

    /**
     * Every row's iSelect is set to 1, and the adapter gets one state per row in row order.
     */
    private View.OnClickListener clickSelectAll = new View.OnClickListener() {
        public void onClick(View v) {
            Integer iSelectState = 1;
            int iRowCount = arrayBookmarkItem.size();
            int[] positionList = new int[iRowCount];

            for (int i = 0; i < iRowCount; i++) {
                arrayBookmarkItem.get(i).iSelect = iSelectState;
                positionList[i] = iSelectState;
            }

            listItemAdapter2.setSelections(positionList);

            // The count shown is the row count, since every row is now checked.
            String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), iRowCount);
            btnRemove.setText(strRemove);

            if (iRowCount > 0) {
                btnRemove.setEnabled(true);
            } else {
                btnRemove.setEnabled(false);
            }
        }
    };

    /**
     * Clears every check, sets the label to zero and disables Remove.
     */
    private View.OnClickListener clickUnselect = new View.OnClickListener() {
        public void onClick(View v) {
            clearSelection();
            String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
            btnRemove.setText(strRemove);
            btnRemove.setEnabled(false);
        }
    };

    private View.OnClickListener clickRemove = new View.OnClickListener() {
        public void onClick(View v) {
            // The same listener serves both buttons; only the positive button deletes, and cancel
            // just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity);
            builder.setTitle("");

            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            String strMessage = saveActivity.getResources().getString(R.string.suretodeleteselected);
            builder.setMessage(strMessage);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    /* User clicked Yes button */
                    if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                        UserDataAccess objUserData = new UserDataAccess(saveActivity);
                        int iRowCount = arrayBookmarkItem.size();

                        for (int i = 0; i < iRowCount; i++) {
                            BookmarkItem objBookmarkItem = arrayBookmarkItem.get(i);

                            // Each checked row is deleted from the store by primary key and then
                            // from the list.
                            if (objBookmarkItem.iSelect == 1) {
                                objUserData.removeItemFromBookmark(objBookmarkItem.sPrimaryKey);

                                // After a removal the next row shifts into slot i, so i and the
                                // bound drop by one to test that slot again; with A, B, C and A
                                // and B checked, slot 0 is tested twice and only C remains.
                                arrayBookmarkItem.remove(i);
                                i--;
                                iRowCount--;
                            }
                        }

                        // Rebuilds the display maps and adapter so they match the shortened row
                        // list.
                        setListContent();

                        String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
                        btnRemove.setText(strRemove);
                        btnRemove.setEnabled(false);

                        // Edit mode is left when no rows remain.
                        if (arrayBookmarkItem.size() <= 0) {
                            switchEditMode();
                        }

                        // Row indexes have shifted, so both the in-memory and the saved selection
                        // are dropped.
                        m_iSelectedRow = -1;
                        SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor spEditor = sp.edit();
                        spEditor.remove("LastBookmarkSelection");
                        spEditor.commit();
                    }
                }
            };

            builder.setPositiveButton(saveActivity.getResources().getString(R.string.ok), dialogClickListener);
            builder.setNegativeButton(saveActivity.getResources().getString(R.string.cancel), dialogClickListener);

            builder.show();
        }
    };

    /**
     * Holds a row index fixed at construction, unlike the runnables that read m_iSelectedRow when
     * they run.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex;

        public ScrollToItemRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        @Override
        public void run() {
            // Row 0 is never scrolled to here; setListContent already sets selection 0 for a
            // non-empty list. Indexes past the end are skipped because the list may have shrunk
            // before the post runs.
            if ((iRowIndex > 0) && (iRowIndex < arrayBookmarkItem.size())) {
                list_wordList.setSelection(iRowIndex);
            }
        }
    }

    /**
     * Unchecks every row both in the data and in the adapter.
     */
    private void clearSelection() {
        int iSelectState = 0;
        int iRowCount = arrayBookmarkItem.size();
        int[] positionList = new int[iRowCount];

        for (int i=0; i<iRowCount; i++) {
            arrayBookmarkItem.get(i).iSelect = iSelectState;
            positionList[i] = iSelectState;
        }

        listItemAdapter2.setSelections(positionList);
    }

    /**
     * Leaves edit mode: clears every check, hides the toolbar, goes back to single choice and
     * restores the Edit label and a zero count.
     */
    private void SetNormalState() {
        int iRowCount = arrayBookmarkItem.size();
        Integer nSelect = 0;

        for (int i = 0; i < iRowCount; i++) {
            arrayBookmarkItem.get(i).iSelect = nSelect;
        }

        layoutActionToolbar.setVisibility(View.GONE);
        list_wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bInEditing = false;
        String strRemove = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nSelect);
        btnRemove.setText(strRemove);
        btnEdit.setText(saveActivity.getResources().getString(R.string.EditKey));
    }

    /**
     * Enters edit mode: shows the toolbar, allows multiple choice, and the Edit button becomes
     * Done.
     */
    private void SetEditState() {
        layoutActionToolbar.setVisibility(View.VISIBLE);
        list_wordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        bInEditing = true;
        btnEdit.setText(saveActivity.getResources().getString(R.string.DoneKey));
    }

    /**
     * Stops audio, switches mode, then rebuilds the list so the backgrounds and checkbox width
     * match the new mode.
     */
    private void switchEditMode() {
        stopAudioFunction(true);
        // Saved before setListContent scrolls to the top, and restored after it.
        int iFirstVisibleRow = list_wordList.getFirstVisiblePosition();

        if (bInEditing) {
            // Leaving edit mode also drops the highlighted row.
            m_iSelectedRow = -1;
            listItemAdapter2.setSelectedPosition(-1);
            SetNormalState();
        }
        else {
            clearSelection();
            SetEditState();
        }

        setListContent();
        list_wordList.setSelection(iFirstVisibleRow);
    }

    /**
     * Handles the commands sent to this fragment; any other command is ignored.
     */
    @Override
    public void passData(String sSourceClassName, String sDestClassName, String sCommand, String sData,
                         Bundle bundle) {
        // The bundle carries WordID, TableID and ReadIndex. A non-empty TableID is parsed as the
        // row index, highlighted and saved as the last selection.
        if (sCommand.equals("HighlighAndScrollToTable")) {
            String sWordIDInLesson = bundle.getString("WordID");
            String sTableIDInLesson = bundle.getString("TableID");
            m_nNextReadIndex = bundle.getInt("ReadIndex");

            int iCategory = sData.length();
            int iType = sWordIDInLesson.length();

            if (sTableIDInLesson.length() > 0) {
                int nRow = Integer.parseInt(sTableIDInLesson);
                setListSelection(nRow);

                SharedPreferences sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putInt("LastBookmarkSelection", nRow);
                spEditor.commit();
            }
        }

        // This command stops all playback, the service included, and resets the Read All button.
        if (sCommand.equals("OnCompletionListener")) {
            stopAudioFunction(true);
        }
    }
}
