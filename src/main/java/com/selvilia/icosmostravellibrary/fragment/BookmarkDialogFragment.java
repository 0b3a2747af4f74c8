/*
 * Shows the user's bookmarked phrases in a centred dialog and acts on them in three ways. Tapping
 * a row sends that bookmark's indices to the caller through a ResultReceiver and then dismisses
 * the dialog. The read-all button reads every row aloud, either through a local Handler chain that
 * re-arms itself on each audio completion or through the background play service. Edit mode lets
 * the user mark rows and delete them from the user database. The list rows, the display maps and
 * the adapter positions all share the same index, and m_iSelectedRow is the current row for both
 * picking and reading; shared preferences keep the last selection and the scroll position between
 * openings.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as a DataPassListener, so the background play service can report the row it is playing
 * and when it has finished.
 */
public class BookmarkDialogFragment extends DialogFragment implements DataPassListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * The "Receiver" argument read in onCreateView is not set by newInstance. A caller has to add
     * it to the arguments bundle itself, or no result is ever sent.
     */
    private static final String ARG_PARAM2 = "param2";
    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    private final int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;

    /**
     * Context captured in onAttach. It is used everywhere instead of getActivity(), except for the
     * window flags.
     */
    Context saveActivity;
    Button btnEdit, btnReadAll, btnPlayLoop, btnBack;
    HorizontalScrollView scrollViewButton;
    Button btnSelectAll,btnUnselect,btnRemove,btnCloseToolbar;
    RelativeLayout layoutActionToolbar;
    ListView list_wordList;
    LinearLayout layoutListView;
    TextView labelEmptyContent;
    /**
     * Row selected for picking and reading, or -1 for none. It indexes arrayBookmarkItem and the
     * adapter alike; the runnables built in the constructor read it when they run, not when they
     * are created.
     */
    int m_iMainLayoutWidth;
    int m_iWebContentHeight;
    boolean m_bPlayLoop;

    List<BookmarkItem> arrayBookmarkItem = new ArrayList<BookmarkItem>();
    ArrayList<Map<String, String>> listViewItems;
    private String mParam1, mParam2;
    SelectedAdapter2 listItemAdapter2;
    int m_iLastScrollPosition;
    int m_iCurSentIndex, m_iCurMainCategory, m_iCurMainCatIndex, m_iCurLessonType, m_nNextReadIndex = -1;
    int m_iSelectedRow = -1;
    /**
     * Number of times the current row has finished playing so far. It is compared with the global
     * repeat count in finishPlaying and reset to 0 when the row advances or playback stops.
     */
    int m_iWordSentReadingTimes;
    /**
     * Set after a confirmed delete; onStop then sends result code 2 so the caller can reload its
     * bookmarks.
     */
    boolean m_bBookmarkChanged;
    ResultReceiver resultReceiver;
    /**
     * True while the marking toolbar is shown. setListContent picks the row drawables and the
     * reserved space from it, so the adapter must be rebuilt whenever it changes.
     */
    boolean bInEditing;
    private Runnable delayedSelectLesson;
    private Runnable delayedSetListSelection;
    /**
     * Non-null only while a local read is waiting to start. Row clicks and the read-all button
     * treat that as "playing", and delayedRead clears it once the audio actually starts.
     */
    private Handler mDelayedReadHandler= null;
    /**
     * Raised just before a deliberate stop, so the completion callback that the stop may fire is
     * swallowed instead of moving on to the next row.
     */
    boolean m_bAudioFinishedByManualStop = false;

    public BookmarkDialogFragment() {
        // Re-highlights m_iSelectedRow after the list has scrolled. It does nothing if the row was
        // cleared to -1 in the meantime.
        delayedSelectLesson = new Runnable() {
            public void run(){
                if( m_iSelectedRow >= 0){
                    listItemAdapter2.setSelectedPosition( m_iSelectedRow);
                }
            }
        };
        // Used from onCreateView so the saved selection is applied on a later pass of the main
        // loop, after the view has been returned.
        delayedSetListSelection = new Runnable() {
            public void run(){
                setListSelection( m_iSelectedRow);
            }
        };

    }

    /**
     * Packs both strings into the arguments bundle, which onCreate reads back after any
     * re-creation of the fragment.
     */
    public static BookmarkDialogFragment newInstance(String param1, String param2) {
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putString( "param1", param1);
        args.putString( "param2", param2);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        if( getArguments() != null) {
            mParam1 = getArguments().getString( "param1");
            mParam2 = getArguments().getString( "param2");
        }
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach( context);
        saveActivity = context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.bookmark_dialog, container, false);
        // The title feature must be requested on the dialog window before its content is shown,
        // which is why it happens here in onCreateView.
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE);
        Bundle bundle = this.getArguments();
        if( bundle != null)
            resultReceiver = bundle.getParcelable( "Receiver");
        OtekLib.getScreenSizeInDp( saveActivity);

        // Order matters: listeners and the list adapter need the views that findViews looks up,
        // and loadBookmarkContent fills the list the restore step below checks.
        findViews( view);
        setListeners();
        loadBookmarkContent();
        String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), 0);
        btnRemove.setText( sRemoveLabel);

        SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
        // A saved selection wins over a saved scroll position. If there is no selection and the
        // list is not empty, only the first visible row is restored. Both are posted 500 ms later
        // so they run after the dialog's list exists on screen.
        m_iSelectedRow = settings.getInt( "LastBookmarkSelection", -1);
        if( m_iSelectedRow != -1)
            new Handler().postDelayed( delayedSetListSelection, 500);
        else{
            if( arrayBookmarkItem.size() > 0){
                int iFirstVisibleRow = settings.getInt( "LastBookmarkFirstVisibleRow", -1);
                if( iFirstVisibleRow != -1) {
                    Runnable scrollToItem = new ScrollToItemRunnable( iFirstVisibleRow);
                    new Handler().postDelayed( scrollToItem, 500);
                }
            }
        }
        return view;
    }

    /**
     * Every later method assumes these lookups succeeded, so the layout must contain each of these
     * ids.
     */
    private void findViews( View view){
        btnEdit = view.findViewById( R.id.btnEdit);
        btnReadAll = view.findViewById( R.id.btnReadAll);
        btnPlayLoop = view.findViewById( R.id.btnPlayLoop);
        btnBack = view.findViewById( R.id.btnBack);
        btnSelectAll = view.findViewById( R.id.btnSelectAll);
        btnUnselect = view.findViewById( R.id.btnUnselect);
        btnRemove = view.findViewById( R.id.btnRemove);
        btnCloseToolbar = view.findViewById( R.id.btnCloseToolbar);
        labelEmptyContent = view.findViewById( R.id.labelEmptyContent);
        list_wordList = view.findViewById( R.id.myListView);
        layoutListView = view.findViewById( R.id.layoutListView);
        layoutActionToolbar = view.findViewById( R.id.actionToolbar);
    }

    private void setListeners(){
        list_wordList.setOnItemClickListener( didSelectRowAtIndexPath);
        btnEdit.setOnClickListener( clickEdit);
        btnReadAll.setOnClickListener( clickReadAll);
        btnPlayLoop.setOnClickListener( clickPlayLoop);
        btnBack.setOnClickListener( clickBack);
        btnCloseToolbar.setOnClickListener( clickCloseToolbar);
        btnSelectAll.setOnClickListener( clickSelectAll);
        btnUnselect.setOnClickListener( clickUnselect);
        btnRemove.setOnClickListener( clickRemove);
    }

    @Override
    public void onPause(){
        // Audio is left running only when the background service is the one playing. Passing false
        // stops local playback without telling the service to stop.
        boolean bPlaying = false;
        if( Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
            bPlaying = Utilities.playMusicService.isPlaying();
        if( !bPlaying)
            stopAudioFunction( false);
        super.onPause();
    }

    @Override
    public void onStop(){
        // Leaving edit mode first clears all marks and rebuilds the list in normal mode, so the
        // scroll position saved below belongs to the normal list.
        if( bInEditing)
            switchEditMode();

        if( list_wordList != null){
            // An empty list saves -1, which onCreateView reads as "nothing to restore".
            int iFirstVisibleRow = -1;
            if( arrayBookmarkItem.size() > 0)
                iFirstVisibleRow = list_wordList.getFirstVisiblePosition();
            SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt( "LastBookmarkFirstVisibleRow", iFirstVisibleRow);
            editor.commit(); // Very important
        }
        // Code 2 only means "bookmarks changed"; the receiver gets an empty bundle with it.
        if( m_bBookmarkChanged)
            if( resultReceiver != null){
                Bundle b = new Bundle();
                resultReceiver.send( 2, b);
            }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Passing true also stops the background service, unlike onPause.
        stopAudioFunction( true);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        setDialogSize();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged( newConfig);
        setDialogSize(); // 屏幕旋转后重新设置对话框大小
    }

    /**
     * Width is a fixed 590 dp. Height is the screen height in dp minus 40, capped at the tablet
     * bookmark height. For example, an 800 dp tall screen gives 760 dp, unless the cap is smaller,
     * in which case the cap is used. Both values are converted to pixels before setLayout.
     */
    private void setDialogSize(){
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService( Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics( metrics);
        Point outSize = new Point();
        display.getSize( outSize);
        Window window = getDialog().getWindow();
        if( window != null){
            Point deviceDispSize = OtekLib.getScreenSizeInDp( saveActivity);
            int iHeight = deviceDispSize.y - 40;
            if( iHeight > Constants.kBookmarkViewHeight_Tablet)
                iHeight = Constants.kBookmarkViewHeight_Tablet;
            window.setLayout( OtekLib.convDpToPx( saveActivity, 590), OtekLib.convDpToPx( saveActivity, iHeight));
            window.setGravity( Gravity.CENTER);
        }
    }

    /**
     * Fills arrayBookmarkItem from the fixed user-data table, always starts in normal mode, and
     * then builds the adapter from that data.
     */
    private void loadBookmarkContent(){
        UserDataAccess userData = new UserDataAccess( saveActivity);
        String sTableName = "Table9999_99_99_99_99_99";
        userData.readBookmarkItems( sTableName, arrayBookmarkItem);
        bInEditing = false;

        setListContent();
    }


    /**
     * Selects a row and makes it visible; indices outside the list are ignored. When no rows are
     * laid out yet, ListView reports a last visible position below the first, so the scroll and
     * the highlight are both deferred (800 ms and 1000 ms). When the row is already on screen it
     * is highlighted at once, and in edit mode it is also marked. Otherwise the list jumps to the
     * row and highlights it 200 ms later, after the jump has taken effect.
     */
    private void setListSelection( int iLessonIndex){
        if( iLessonIndex >= 0 && iLessonIndex < arrayBookmarkItem.size()){
            int iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();
            int iLastVisiblePosition = list_wordList.getLastVisiblePosition();

            m_iSelectedRow = iLessonIndex;
            if( iLastVisiblePosition < iFirstVisiblePosition){
                Runnable scrollToItem = new ScrollToItemRunnable( iLessonIndex);
                new Handler().postDelayed( scrollToItem, 800);
                new Handler().postDelayed( delayedSelectLesson, 1000);
            }
            else{
                if( iLessonIndex >= iFirstVisiblePosition && iLessonIndex <= iLastVisiblePosition) {
                    if( bInEditing)
                        listItemAdapter2.setSelectedPosition( iLessonIndex, true);
                    else
                        listItemAdapter2.setSelectedPosition( iLessonIndex);
                }
                else{
                    list_wordList.setSelection( iLessonIndex);
                    new Handler().postDelayed( delayedSelectLesson, 200);
                }
            }
        }
    }

    /**
     * Rebuilds the display maps and a new adapter from arrayBookmarkItem. Each sData is split on
     * "^", and its sixth field is split on ";;" into slots: 0 is the default translation, 1 is
     * Simplified Chinese, 2 is Japanese and 3 is the non-Japanese source text. For example,
     * "…^Hello;;你好;;こんにちは;;Hola;;key" with Japanese as the source and Simplified Chinese as the
     * target shows こんにちは above 你好. Because it ends with setSelection(0), callers that want to keep
     * their scroll position must restore it afterwards.
     */
    private void setListContent(){
        OtekLib otekLib = new OtekLib( saveActivity);
        listViewItems = new ArrayList<Map<String, String>>();
        for( int i = 0; i < arrayBookmarkItem.size(); i++){
            BookmarkItem item = arrayBookmarkItem.get( i);
            String sData = item.sData;
            String[] sItems = OtekLib.OtekStringSplit( sData, "^");
            String[] sDestItems = OtekLib.OtekStringSplit( sItems[5], ";;");
            String sSourceData = "";
            // Japanese source text has its <K> and </K> tags removed and the text between <H> and
            // </H> stripped by the library call, so only the plain line is shown.
            if( Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                sSourceData = sDestItems[2];
                sSourceData = sSourceData.replace( "<K>", "");
                sSourceData = sSourceData.replace( "</K>", "");
                sSourceData = otekLib.removeTextWithingMarks( sSourceData, "<H>", "</H>", true);
            }
            else
                sSourceData = sDestItems[3];
            String sDestData = "";
            switch( Utilities.m_iTransLanguage){
                case Constants.S_CHINESE_LANGUAGE:
                    sDestData = sDestItems[1];
                    break;
                case Constants.JAPANESE_LANGUAGE:
                    sDestData = sDestItems[2];
                    sDestData = sDestData.replace( "<BREAK>", "");
                    break;
                default:
                    sDestData = sDestItems[0];
                    break;
            }

            Map<String, String> item_map = new HashMap<String, String>();
            item_map.put( "original", sSourceData);
            item_map.put( "translation", sDestData);
            // The adapter reads the mark state from the "selected" key; iSelect is 1 for marked
            // and 0 otherwise.
            item_map.put( "selected", String.valueOf( item.iSelect));
            listViewItems.add( item_map);
        }

        Resources resources = saveActivity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float fDensity = metrics.density;
        int iRowHeight;
        int iDrawableBkground, iDrawableSelected;
        int iRowResID;
        // Font size setting 1 and setting 2 choose the larger row layouts and drawables; any other
        // value uses the normal size. Edit mode swaps each pair of drawables for the removal
        // style.
        switch( Utilities.m_iFontSize){
            case 1:
                iRowResID = R.layout.wordtranslist_item_bigger;
                if( bInEditing){
                    iDrawableBkground = R.drawable.remove_bookmark_rowbkground_bigger;
                    iDrawableSelected = R.drawable.remove_bookmark_rowbkground_selected_bigger;
                }
                else{
                    iDrawableBkground = R.drawable.bookmark_rowbkground_bigger;
                    iDrawableSelected = R.drawable.bookmark_rowbkground_selected_bigger;
                }
                // The row height is turned back into dp: for example, a 96 px dimension at density
                // 2.0 gives 48.
                iRowHeight = (int) ( saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeightBigger) / fDensity);
                break;
            case 2:
                iRowResID = R.layout.wordtranslist_item_biggest;
                if( bInEditing){
                    iDrawableBkground = R.drawable.remove_bookmark_rowbkground_biggest;
                    iDrawableSelected = R.drawable.remove_bookmark_rowbkground_selected_biggest;
                }
                else{
                    iDrawableBkground = R.drawable.bookmark_rowbkground_biggest;
                    iDrawableSelected = R.drawable.bookmark_rowbkground_selected_biggest;
                }
                iRowHeight = (int) ( saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeightBiggest) / fDensity);
                break;
            default:
                iRowResID = R.layout.wordtranslist_item;
                if( bInEditing){
                    iDrawableBkground = R.drawable.remove_bookmark_rowbkground;
                    iDrawableSelected = R.drawable.remove_bookmark_rowbkground_selected;
                }
                else{
                    iDrawableBkground = R.drawable.bookmark_rowbkground;
                    iDrawableSelected = R.drawable.bookmark_rowbkground_selected;
                }
                iRowHeight = (int) ( saveActivity.getResources().getDimensionPixelSize( R.dimen.BookmarkRowBkgroundHeight) / fDensity);
                break;
        }
        Point drawableSize = otekLib.getImageSize( saveActivity, iDrawableBkground);
        // The ratio of the background drawable's height to the row height is handed to the adapter
        // so it can scale the drawable to fit the row.
        float scale = (float) drawableSize.y / (float) iRowHeight;
        Boolean bReserveSpace = false;
        int iReserveRatio = 0;
        // Only edit mode asks the adapter to reserve space in each row, using a ratio of 56.
        if( bInEditing){
            bReserveSpace = true;
            iReserveRatio = 56;
        }
        listItemAdapter2 = new SelectedAdapter2( saveActivity, listViewItems,
                iRowResID, new String[] { "original", "translation", "selected"},
                new int[] { R.id.WordItem, R.id.TransItem, -1 }, Constants.kBookmarkViewWidth_Tablet, iRowHeight, 528, iDrawableBkground, iDrawableSelected, scale, bReserveSpace, iReserveRatio);
        list_wordList.setAdapter( listItemAdapter2);

        // An empty list hides the list layout, keeping its space, and shows the empty-content
        // label instead.
        if( arrayBookmarkItem.size() > 0){
            labelEmptyContent.setVisibility( View.GONE);
            layoutListView.setVisibility( View.VISIBLE);
            list_wordList.setSelection( 0);
        }
        else{
            labelEmptyContent.setVisibility( View.VISIBLE);
            layoutListView.setVisibility( View.INVISIBLE);
        }
    }

    /**
     * Deferred jump to a row. Only indices from 1 up to the last row are applied, so a request for
     * row 0 leaves the list where it is.
     */
    class ScrollToItemRunnable implements Runnable{
        private int iRowIndex;
        public ScrollToItemRunnable( int iRow) {
            super();
            iRowIndex = iRow;
        }
        @Override
        public void run() {
            if( iRowIndex > 0 && iRowIndex < arrayBookmarkItem.size())
                list_wordList.setSelection( iRowIndex);
        }
    }

    /**
     * Sends the picked bookmark back to the caller and closes the dialog. Fields 0 to 4 of sData
     * are parsed as integers, so a non-numeric field throws NumberFormatException. For example,
     * "2^5^7^3^1^…" sends category 2, type 5, index 7, sub index 3 and sub-sub index 1.
     */
    class ReturnToCallerRunnable implements Runnable{
        private int iRowIndex;
        public ReturnToCallerRunnable( int iRow) {
            super();
            iRowIndex = iRow;
        }
        @Override
        public void run() {
            String sCurLesson = arrayBookmarkItem.get( iRowIndex).sData;
            String[] sCurLessonIDs = OtekLib.OtekStringSplit( sCurLesson, "^");

            int iMainCategory = Integer.parseInt( sCurLessonIDs[0]);
            int iType = Integer.parseInt( sCurLessonIDs[1]);
            int iIndex = Integer.parseInt( sCurLessonIDs[2]);
            int iIndex2 = Integer.parseInt( sCurLessonIDs[3]);
            int iIndex3 = Integer.parseInt( sCurLessonIDs[4]);
            // For type 3 the caller is sent 0 (the source row) as the sub index and field 3 (the
            // sentence) as the sub-sub index, as the phone's BookmarkFragment does.
            if( iType == Constants.kConversationSection){
                iIndex3 = iIndex2;
                iIndex2 = 0;
            }
            if( resultReceiver != null){
                Bundle b = new Bundle();
                b.putInt( "PresetMainCategory", iMainCategory);
                b.putInt( "PresetType", iType);
                b.putInt( "PresetIndexForScroll", iIndex);
                b.putInt( "PresetSubIndexForScroll", iIndex2);
                b.putInt( "PresetSubSubIndexForScroll", iIndex3);
                resultReceiver.send( 1, b);
            }
            // The selection is stored before dismissing, so the next opening highlights this same
            // row.
            SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt( "LastBookmarkSelection", m_iSelectedRow);
            editor.commit(); // Very important
            getDialog().dismiss();
        }
    }

    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        /**
         * @param parent 发生单击动作的AdapterView
         * @param view   在AdapterView中被单击到的对象的视图
         * @param position  视图在ListView中的位置
         * @param id     被单击得到行id
         */
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position,
                                 long id) {
            // A tap during playback or during a pending read restarts reading from the tapped row.
            // The stop runs first, so the doClickReadAll that follows sees nothing playing and
            // starts instead of toggling off.
            boolean bPlaying = false;
            if( Utilities.m_bBackgroundPlay)
                bPlaying = Utilities.playMusicService.isPlaying();
            if( bPlaying || Utilities.IsPlayingAudio() || mDelayedReadHandler != null){  //播放中点选某行时，从该行重新开始朗读
                stopAudioFunction( true);
                m_iSelectedRow = position;
                listItemAdapter2.setSelectedPosition( m_iSelectedRow);
                doClickReadAll();
                return;
            }

            // In edit mode a tap flips the row's mark. The whole list is then recounted rather
            // than adjusted, so the Remove label and its enabled state always match the marks.
            if( bInEditing){  //处于编辑状态
                int iSize = arrayBookmarkItem.size();
                BookmarkItem bookmarkItem = arrayBookmarkItem.get( position);
                if( bookmarkItem.iSelect == 0){
                    listItemAdapter2.setSelectedPosition( position, true);
                    bookmarkItem.iSelect = 1;
                }
                else{
                    listItemAdapter2.setSelectedPosition( position, false);
                    bookmarkItem.iSelect = 0;
                }
                int iMarked = 0;
                for( int i = 0; i < iSize; i++){
                    BookmarkItem item = arrayBookmarkItem.get( i);
                    if( item.iSelect == 1)
                        iMarked++;
                }
                String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), iMarked);
                btnRemove.setText( sRemoveLabel);
                if( iMarked > 0)
                    btnRemove.setEnabled( true);
                else
                    btnRemove.setEnabled( false);
            }
            else{  //非编辑状态
                // Outside edit mode the row is highlighted now, and the result is sent 100 ms
                // later so the highlight can be drawn before the dialog closes.
                m_iSelectedRow = position;
                listItemAdapter2.setSelectedPosition( m_iSelectedRow);

                Handler handler = new Handler();
                Runnable returnToCaller = new ReturnToCallerRunnable( position);
                handler.postDelayed( returnToCaller, 100);  //先刷新一下点选后的当前行背景，然后再切换视图，以免有迟滞
            }
        }
    };


    private View.OnClickListener clickBack = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            getDialog().dismiss();
        }
    };

    /**
     * Runs once the delay after setVoiceFile has passed. It drops the handler reference first, so
     * "pending" ends the moment playback begins. It then clears the manual-stop flag and installs
     * finishPlaying before starting, so this read's completion moves the chain forward.
     */
    private Runnable delayedRead = new Runnable(){
        @Override
        public void run(){
            if( mDelayedReadHandler != null){
                mDelayedReadHandler.removeCallbacks( delayedRead);
                mDelayedReadHandler = null;
            }
            m_bAudioFinishedByManualStop = false;
            Utilities.setAudioCompletionListener( finishPlaying);
            Utilities.playAudio();
        }
    };
    /**
     * Completion step of the local reading chain. Each row is played the globally configured
     * number of times before the chain moves on. For example, with a setting of 2, the first
     * completion raises the counter to 1 and replays the same row after the read-all delay. The
     * second completion raises it to 2, resets it to 0, and queues the next row's voice key from
     * its last "^" field, slot 4 of ";;". Only the wrap from the last row back to row 0 waits an
     * extra 500 ms.
     */
    private MediaPlayer.OnCompletionListener finishPlaying
            = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion( MediaPlayer player) {
            // bShouldReturnNow stays true only when nothing further is scheduled. That happens at the
            // end of the list with looping off, or when the next item has fewer than five ";;"
            // fields. In those cases playback is stopped instead of the row being saved.
            boolean bShouldReturnNow = true;
            if( m_bAudioFinishedByManualStop){
                m_bAudioFinishedByManualStop = false;
                return;
            }
            
            new Utilities();
            m_iWordSentReadingTimes++;
            int iRowToSave = 0;
            if( m_iWordSentReadingTimes >= Utilities.m_iWordSentReadingTimes){
                m_iWordSentReadingTimes = 0;
                // Reaching the last row is detected by index, so a row that has no voice key stops
                // the chain there, even if later rows do have keys.
                if( m_iSelectedRow < arrayBookmarkItem.size() - 1){
                    iRowToSave = m_iSelectedRow + 1;
                    BookmarkItem nextLesson = arrayBookmarkItem.get( iRowToSave);
                    String sData = nextLesson.sData;
                    String[] sItems = OtekLib.OtekStringSplit( sData, "^");
                    String[] sExtractData = OtekLib.OtekStringSplit( sItems[sItems.length - 1], ";;");
                    if( sExtractData.length > 4){
                        String sDataKey = sExtractData[4];
                        long lPlayDelayInMilliSecs = Utilities.m_readAllTimeDelay;
                        readAndSetVoiceFile( sDataKey, lPlayDelayInMilliSecs);
                        // Any earlier pending read is cancelled before a new handler is armed, so
                        // at most one delayedRead is waiting at a time.
                        if( mDelayedReadHandler != null){
                            mDelayedReadHandler.removeCallbacks( delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed( delayedRead, lPlayDelayInMilliSecs);

                        setListSelection( iRowToSave);
                        bShouldReturnNow = false;
                    }
                }
                else {  //当播放到最后一个语句时，判断是否应该从头开始
                    if( m_bPlayLoop){
                        BookmarkItem nextLesson = arrayBookmarkItem.get( 0);
                        String sData = nextLesson.sData;
                        String[] sItems = OtekLib.OtekStringSplit( sData, "^");
                        String[] sExtractData = OtekLib.OtekStringSplit( sItems[sItems.length - 1], ";;");
                        if( sExtractData.length > 4){
                            String sDataKey = sExtractData[4];
                            long lPlayDelayInMilliSecs = Utilities.m_readAllTimeDelay + 500;
                            readAndSetVoiceFile( sDataKey, lPlayDelayInMilliSecs);
                            if( mDelayedReadHandler != null){
                                mDelayedReadHandler.removeCallbacks( delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed( delayedRead, lPlayDelayInMilliSecs);

                            setListSelection( 0);
                            bShouldReturnNow = false;
                        }
                    }
                }
            }
            else{
                if( mDelayedReadHandler != null){
                    mDelayedReadHandler.removeCallbacks( delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed( delayedRead, Utilities.m_readAllTimeDelay);
                bShouldReturnNow = false;
                iRowToSave = m_iSelectedRow;
            }
            if( !bShouldReturnNow){
                SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // On the repeat path the saved selection is the current row.
                editor.putInt( "LastBookmarkSelection", iRowToSave);
                editor.commit(); // Very important
            }
            else
                stopAudioFunction( true);
        }
    };

    /**
     * Edit and close-toolbar both toggle the mode, so either one leaves edit mode.
     */
    private View.OnClickListener clickEdit = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            switchEditMode();
        }
    };
    private View.OnClickListener clickReadAll = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            doClickReadAll();
        }
    };

    /**
     * Toggles looping and its icon. The background service is told as well when it is in use,
     * because it runs its own playlist and never sees this field.
     */
    private View.OnClickListener clickPlayLoop = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            if( m_bPlayLoop){
                btnPlayLoop.setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_unloop_status));
                m_bPlayLoop = false;
            }
            else{
                m_bPlayLoop = true;
                btnPlayLoop.setBackground( ContextCompat.getDrawable( saveActivity, R.drawable.bookmark_loop_status));
            }

            if( Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
                Utilities.playMusicService.setPlayLoop( m_bPlayLoop);
        }
    };

    private View.OnClickListener clickCloseToolbar = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            switchEditMode();
        }
    };
    /**
     * Marks every row in both the items and the adapter. An empty list leaves Remove disabled with
     * a count of 0.
     */
    private View.OnClickListener clickSelectAll = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            int size = arrayBookmarkItem.size();
            int[] selection = new int[ size]; 
            for( int i = 0; i < size; i++){
                BookmarkItem item = arrayBookmarkItem.get( i);
                item.iSelect = 1;
                selection[ i] = 1;
            }
            listItemAdapter2.setSelections( selection);

            String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), size);
            btnRemove.setText( sRemoveLabel);
            if( size > 0)
                btnRemove.setEnabled( true);
            else
                btnRemove.setEnabled( false);
        }
    };
    private View.OnClickListener clickUnselect = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            clearSelection();

            String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), 0);
            btnRemove.setText( sRemoveLabel);
            btnRemove.setEnabled( false);
        }
    };
    /**
     * Asks for confirmation before deleting. Both buttons share one listener, and only the
     * positive button acts.
     */
    private View.OnClickListener clickRemove = new View.OnClickListener(){
        @Override
        public void onClick( View v){
            AlertDialog.Builder builder = new AlertDialog.Builder( saveActivity);
            builder.setTitle( "");
            builder.setMessage( saveActivity.getResources().getString( R.string.suretodeleteselected));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick( DialogInterface dialog, int which){
                    if( which == DialogInterface.BUTTON_POSITIVE){
                        UserDataAccess userData = new UserDataAccess( saveActivity);
                        int iSize = arrayBookmarkItem.size();
                        // Each marked row is deleted from the database by its primary key and then
                        // removed from the list. Stepping i and iSize back keeps the scan on the
                        // element that moved into slot i. For example, marks [1,1,0] remove slot 0
                        // twice and then keep the unmarked row.
                        for( int i = 0; i < iSize; i++){
                            BookmarkItem item = arrayBookmarkItem.get( i);
                            if( item.iSelect == 1){
                                userData.removeItemFromBookmark( item.sPrimaryKey);
                                arrayBookmarkItem.remove( i);
                                i--;  //因为移动了位置，为保持相同，index需要后移。
                                iSize--;
                            }
                        }
                        // The adapter is rebuilt because its maps still describe the removed rows.
                        setListContent();

                        String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), 0);
                        btnRemove.setText( sRemoveLabel);
                        btnRemove.setEnabled( false);

                        // Leaving edit mode when nothing is left hides the toolbar on the empty
                        // list.
                        if( arrayBookmarkItem.size() <= 0)
                            switchEditMode();

                        // Indices have shifted, so the remembered selection is dropped both in
                        // memory and in preferences.
                        m_iSelectedRow = -1;
                        SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove( "LastBookmarkSelection");
                        editor.commit(); // Very important
                        m_bBookmarkChanged = true;
                    }
                }
            };

            builder.setPositiveButton( saveActivity.getResources().getString( R.string.ok), listener);
            builder.setNegativeButton( saveActivity.getResources().getString( R.string.cancel), listener);
            builder.show();
        }
    };

    /**
     * Extracts the audio for the key into a fixed file name and hands it to Utilities with the
     * delay. A result of 0 means AAC; any other result falls back to the MP3 name. Each call
     * overwrites the same file, so only one row's audio is staged at a time.
     */
    private String readAndSetVoiceFile( String sVoiceKey, long lPlayDelayInMilliSecs){
        String sVoiceFile = "";
        DataAccess dataAccess = new DataAccess( saveActivity);
        int ret = dataAccess.getVoiceData( sVoiceKey, "word_audio_file.aac", "word_audio_file.mp3");
        if( ret == 0){  //0: AAC
            Utilities.setVoiceFile( saveActivity, "word_audio_file.aac", true, lPlayDelayInMilliSecs);
            sVoiceFile = Utilities.FILE_PATH + "word_audio_file.aac";
        }
        else {
            Utilities.setVoiceFile( saveActivity, "word_audio_file.mp3", true, lPlayDelayInMilliSecs);
            sVoiceFile = Utilities.FILE_PATH + "word_audio_file.mp3";
        }
        return sVoiceFile;
    }

    /**
     * Stops every kind of reading and restores the idle state: nothing pending, counters reset,
     * the read-all icon restored and the screen allowed to sleep. If the fragment has no activity
     * or window, it returns before doing any of this.
     */
    private void stopAudioFunction( boolean bStopService){
        if( getActivity() == null)
            return;
        if( getActivity().getWindow() == null)
            return;

        if( mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if( bStopService && Utilities.playMusicService != null)
            Utilities.playMusicService.stopAllAudioActions();

        // The flag is raised before stopAudio so the completion callback it may trigger is ignored
        // by finishPlaying.
        m_bAudioFinishedByManualStop = true;
        Utilities.stopAudio();
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        if( btnReadAll != null)
            btnReadAll.setBackground( ContextCompat.getDrawable(saveActivity,R.drawable.bookmark_read_all));
        getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Read-all acts as a toggle: while anything is playing or pending it only stops. Otherwise it
     * starts at m_iSelectedRow, or at row 0 when that index is out of range. It does nothing on an
     * empty list or when the starting row has fewer than five ";;" slots and so no voice key.
     */
    private void doClickReadAll(){
        if( bInEditing)
            switchEditMode();

        boolean bPlaying = false;
        if( Utilities.m_bBackgroundPlay)
            bPlaying = Utilities.playMusicService.isPlaying();
        if( bPlaying || Utilities.IsPlayingAudio() || mDelayedReadHandler != null){
            stopAudioFunction( true);
            return;
        }

        int nCount = arrayBookmarkItem.size();
        if( nCount <= 0)
            return;

        if( m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size())
            m_iSelectedRow = 0;
        String sCurLesson = arrayBookmarkItem.get( m_iSelectedRow).sData;
        String[] sCurLessonIDs = OtekLib.OtekStringSplit( sCurLesson, "^");

        String[] sCurGrammarIDs = OtekLib.OtekStringSplit( sCurLessonIDs[sCurLessonIDs.length - 1], ";;");
        if( sCurGrammarIDs.length < 5)
            return;

        String sDataKey = sCurGrammarIDs[4];
        long lPlayDelayInMilliSecs = 500;
        if( Utilities.m_bBackgroundPlay){
            // The service gets a playlist of only the rows that have a voice key. The start index
            // is counted within that list. For example, with rows 0 to 2 where row 1 has no key
            // and row 2 is selected, the list is ["k0^^0", "k2^^2"] and the start index is 1.
            List< String> bookmarkList = new ArrayList<>();
            int iStartIndex = 0;
            for( int i = 0; i < arrayBookmarkItem.size(); i++){
                BookmarkItem item = arrayBookmarkItem.get( i);
                String sData = item.sData;
                String[] sItems = OtekLib.OtekStringSplit( sData, "^");
                String[] sExtractData = OtekLib.OtekStringSplit( sItems[sItems.length - 1], ";;");
                // Each service entry is "voiceKey^^index", so the service can report which row is
                // playing. Rows with fewer than five fields have no voice key and are left out.
                if( sExtractData.length < 5)
                    continue;
                if( i == m_iSelectedRow)
                    iStartIndex = bookmarkList.size();
                bookmarkList.add( String.format( "%s^^%d", sExtractData[4], i));  //将语音数据、index存在一起
            }
            ArrayList< String> playList = new ArrayList< String>( bookmarkList);
            // Passing this fragment as the listener lets the service call passData with row
            // positions and the end of playback.
            Utilities.playMusicService.setArrayList( playList, 0, iStartIndex, m_bPlayLoop, 0, this);
        }
        else {
            // Local mode reads the first row after 500 ms; finishPlaying carries the chain on from
            // there.
            readAndSetVoiceFile( sDataKey, lPlayDelayInMilliSecs);
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, lPlayDelayInMilliSecs);
        }

        setListSelection( m_iSelectedRow);
        btnReadAll.setBackground( ContextCompat.getDrawable(saveActivity,R.drawable.bookmark_stop_read));
        getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //FLAG_KEEP_SCREEN_ON：如果设置，当窗口对用户可见时底层窗口管理器会保持屏幕呈亮状态。
    }

    /**
     * Clears every mark in the data and in the adapter together, so the two never disagree.
     */
    private void clearSelection(){
        int size = arrayBookmarkItem.size();
        int[] selection = new int[ size];
        for( int i = 0; i < size; i++){
            arrayBookmarkItem.get( i).iSelect = 0;
            selection[ i] = 0;
        }
        listItemAdapter2.setSelections( selection);
    }

    /**
     * Returns to single-choice picking, clears every mark, and resets the Remove label to 0 and
     * the Edit button text.
     */
    private void SetNormalState(){
        int nCount = arrayBookmarkItem.size();
        Integer zero = 0;
        for( int i = 0; i < nCount; i++){
            BookmarkItem item = arrayBookmarkItem.get( i);
            item.iSelect = zero;
        }
        layoutActionToolbar.setVisibility( View.GONE);
        list_wordList.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
        bInEditing = false;

        String sRemoveLabel = String.format( "%s (%d)", saveActivity.getString( R.string.RemoveKey), zero);
        btnRemove.setText( sRemoveLabel);
        btnEdit.setText( saveActivity.getResources().getString( R.string.EditKey));
    }

    /**
     * Shows the toolbar and allows several rows to be marked. Marks must already be cleared by the
     * caller.
     */
    private void SetEditState(){
        layoutActionToolbar.setVisibility( View.VISIBLE);
        list_wordList.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE);  // 设置ListViews的选择模式
        bInEditing = true;
        btnEdit.setText( saveActivity.getResources().getString( R.string.DoneKey));
    }

    /**
     * Switches between normal and edit mode. Audio is stopped first because taps mean different
     * things in each mode. The adapter is rebuilt with the drawables for the new mode. The first
     * visible row is saved before the switch and restored after it, because setListContent scrolls
     * back to the top.
     */
    private void switchEditMode(){
        stopAudioFunction( true);

        int iFirstVisiblePosition = list_wordList.getFirstVisiblePosition();
        if( bInEditing){  // 处于编辑状态
            // Leaving edit mode also drops the reading selection, so the next read-all starts from
            // row 0.
            m_iSelectedRow = -1;
            listItemAdapter2.setSelectedPosition( m_iSelectedRow);

            SetNormalState();
        }
        else{
            clearSelection();

            SetEditState();
        }

        setListContent();
        list_wordList.setSelection( iFirstVisiblePosition);
    }

    @Override
    public void passData( String sSourceClassName, String sDestClassName, String sCommand, String sData, Bundle bundle) {
        // The background service reports the row it is playing. TableID holds the row index as
        // text, and an empty TableID changes nothing. The row is highlighted and saved as the last
        // selection, so reopening the dialog returns to it.
        if( sCommand.equals( "HighlighAndScrollToTable")){
            String sWordUnitID = bundle.getString( "WordID");
            String sTableUnitID = bundle.getString( "TableID");
            m_nNextReadIndex = bundle.getInt( "ReadIndex");

            if( sTableUnitID.length() > 0){
                int iLastSel = Integer.parseInt( sTableUnitID);
                setListSelection( iLastSel);

                SharedPreferences settings = saveActivity.getSharedPreferences( "AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt( "LastBookmarkSelection", iLastSel);
                editor.commit(); // Very important
            }
        }
        // The service's end-of-playlist notice runs the same stop as a manual stop, restoring the
        // idle icon and screen state.
        if( sCommand.equals( "OnCompletionListener"))
            stopAudioFunction( true);
    }

}
