package com.selvilia.icosmostravellibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.DataAccess;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchDialogFragment extends DialogFragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final String kIndicatorColumnWidth = "8";     // 上下方 Template 的凸塊寬度
    private final String kBottomTemplateImageWidth = "40";     // Template 區域跟隨著的圖檔寬度

    private String mParam1;
    private String mParam2;

    private final int kMaxRecentSearchToSave = 10;      // 下方有幾個已最近搜尋的項目
    private final int kSentenceCountToAddTopBottomLink = 15;  // 句數超過此值，即加上上下方的 template

    /**
     * The only way results leave this dialog: send code 1 carries the five Preset* indices of a
     * tapped result, code 3 with an empty bundle asks the caller to start a purchase; when null,
     * both are skipped and the dialog just closes.
     */
    ResultReceiver resultReceiver;  // 當選定一項後(user click 此項目)，將所選的資料(頁次及其他參數)回傳給 caller

    /**
     * Captured in onAttach and used everywhere a Context is needed (preferences, system services,
     * adapters, dialogs), so it must be set before onCreateView runs.
     */
    Context saveActivity = null;

    MySimpleListAdapter listItemAdapter;     // the Adapter for creating the ListView (for displaying the search result)
    MySimpleListAdapter listItemAdapterRecentSearch;   // the Adapter for creating the ListView (for the recently searched words)
    int m_iMainLayoutWidth;

    int m_iCurMainCategory = 0, m_iCurMainCatIndex = 0, m_iCurLessonType = 0;  // 用來記錄目前所選的類別ID及篇目座標
    /**
     * 0 searches the Chinese side, 1 the source-language side; it also picks which
     * "RecentKeyWordLangIndex" preference list is shown and saved.
     */
    int m_nSearchLangType = 0; // 搜尋輸入的是哪個 Language

    int m_nNextReadIndex = -1;
    /**
     * Saved by onStop as "LastSearchResultSelectedRow"; reset to -1 after every successful search
     * so a restored session never highlights a row from an older result set.
     */
    int m_iSelectedRow = -1;    // 記錄目前列表上所點到的 Row

    boolean m_bSetEditTextByProgram = false;    // 是否以程式方法改變 editInputWord 的輸入字串？
    ListView myListView, listViewRecentSearch;      // the ListView (for displaying search result which has highlighted keyword)

    boolean bInEditing = false;     // 是否在輸入狀態
    boolean m_bInitialized = false;  // 是否完成初次的必要動作

    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();    // the {original, translation} list used by listItemAdapter
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>(); // to indicate recently searched words
    ArrayList<String> arrayKey = new ArrayList<String>();    // Database 搜尋所回傳的 key (MainCategory^Type^Index^SubIndex^SubSubIndex)
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();   // Database 搜尋所回傳的 result (language1)
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();   // Database 搜尋所回傳的 result (language2)

    /**
     * m_iCurSelectedRow is written only by setListSelection and read later by delayedSelectLesson,
     * which lets a highlight be applied after a delayed scroll.
     */
    int m_iSearchLang, m_iCurSentIndex, m_iCurSelectedRow;
    EditText editInputWord;     // the EditText to input the search word
    SegmentedRadioGroup langTypeSegment;    // 這是用來區隔搜尋是指 Source Language 還是 Translation Language
    LinearLayout layoutRecentSearch;    // to contain ListView listViewRecentSearch

    Button btnBack, btnFind, btnClear;
    TextView labelEmptyContent;

    int m_iLastScrollPosition;     // 用來判斷是 scroll down 或 up

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";
    String m_sCurReadVoiceID = "";



    /**
     * Posted once from onCreateView, 1000 ms after a restored keyword is written into
     * editInputWord, so focus events during that second keep the restored results visible instead
     * of switching to the recent-search list.
     */
    private Runnable delayedClearSetEditorFlag = new Runnable() {   // 延遲一段時間後才將 m_bSetEditTextByProgram 設為 false
        @Override
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };

    /**
     * A tap on the input field swaps the result list out for the recent-search list, even when the
     * field already has focus and no focus change fires.
     */
    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchBarTextDidBeginEditing();


        }
    };

    /**
     * Enter starts a search on its press; both its press and release are consumed.
     */
    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                // Returning true for the release as well as the press stops the Enter key from
                // reaching the field's own key handling, so one press starts one search.
                return true;
            }
            return false;
        }
    };

    /**
     * Closes the dialog without sending anything to resultReceiver.
     */
    private View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getDialog().dismiss();    // 關掉整個 DialogFragment
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doClickFind();
        }
    };

    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing, focusing and then showing the keyboard leaves the user ready to type a new
            // keyword; the result and recent lists keep whatever visibility they had.
            editInputWord.setText("");  // 清除 EditText 上的所有字串
            editInputWord.requestFocus();    // set focus to this editText
            showSoftKeyboard();    // 以程式方式打開軟體輸入鍵盤
        }
    };


    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listItemAdapterRecentSearch.setSelectedPosition(position);
            Map<String, String> listItem = listViewItems_RecentSearch.get(position);
            // Only fills the input field; the search itself waits for Find or Enter, so picking a
            // recent keyword does not replace the current results.
            editInputWord.setText(listItem.get("title"));    // 直接在此將 listViewRecentSearch 的 title 輸入在 editInputWord
        }
    };


    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener(){



        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId){
            // Any checked id other than btnLanguage1 counts as language 2.
            if (checkedId == R.id.btnLanguage1) {
                m_nSearchLangType = 0; // Language 1
            }
            else {
                m_nSearchLangType = 1; // Language 2
            }
            // onCreateView checks a button before m_bInitialized becomes true and then calls
            // doChangeLangType itself, so this guard keeps the recent list from loading twice
            // during setup.
            if (!m_bInitialized)
                return;
            doChangeLangType(m_nSearchLangType);    // 改變輸入字串搜尋的類別 (Language 1 或 Language 2)
        }
    };


    // used by setListSelection()
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            // -1 means no row was requested through setListSelection, so nothing is highlighted.
            if (m_iCurSelectedRow >= 0)
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        }
    };


    /**
     * Highlights the tapped row first and posts the return 100 ms later, so the selected row color
     * can draw before the dialog is dismissed.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            m_iSelectedRow = position;    // set the current (selected) row

            listItemAdapter.setSelectedPosition(position);  // Change its (cell) color

            ReturnToCallerRunnable returnRunnable = new ReturnToCallerRunnable(position);
            new Handler().postDelayed(returnRunnable, 100);
        }
    };

    /**
     * Runs after the tap delay: reads the row's key from arrayKey, applies the full-version and
     * conversation rules, sends the result and closes the dialog. Each key needs at least five
     * numeric parts, or the parsing throws.
     */
    class ReturnToCallerRunnable implements Runnable {
        private int iRowIndex;
        public ReturnToCallerRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }
        @Override
        public void run() {
            // A second tap within the delay finds the dialog closed by the first and sends nothing.
            if (getDialog() == null || !getDialog().isShowing())
                return;
            // Extract the index data (e.g., 2^3^4^3^7 => {MainCategory=2, lessonType=3, lesson=4, indicatorTypeForDisplay=3, itemIndex=7})
            String[] arrParts = OtekLib.OtekStringSplit(arrayKey.get(iRowIndex), "^");
            int iMainCategoryIndex = Integer.parseInt(arrParts[0]);
            int iIndicatorType = Integer.parseInt(arrParts[1]);
            int iIndexForScroll = Integer.parseInt(arrParts[2]);
            int iSubIndexForScroll = Integer.parseInt(arrParts[3]);
            int iSubSubIndexForScroll = Integer.parseInt(arrParts[4]);

            int displayLanguage = getDisplayLanguageIndex(m_nSearchLangType);

            // In the non-full version, main categories 7 and above open the purchase prompt and
            // return early, leaving the search dialog open with nothing sent.
            if (!Utilities.m_bIsFullVersion) {
                if (iMainCategoryIndex >= 7) {
                    showBuyProVersionMessage();
                    return;
                }
            }

            // For conversation rows whose sub index isn't 9999, the sub index moves into the
            // sub-sub slot and the display language takes its place. Example with key
            // 2^kConversationSection^4^3^7 and m_nSearchLangType 0: sub becomes 1, sub-sub becomes
            // 3, and the key's 7 is dropped. With 9999 the parts pass through unchanged.
            if (iIndicatorType == Constants.kConversationSection) {     // 若是 conversation, 要傳回二個 index (因為有中外文)
                if (iSubIndexForScroll != 9999) {
                    iSubSubIndexForScroll = iSubIndexForScroll;
                    iSubIndexForScroll = displayLanguage;
                }
            }

            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("PresetMainCategory", iMainCategoryIndex);
                bundle.putInt("PresetType", iIndicatorType);
                bundle.putInt("PresetIndexForScroll", iIndexForScroll);
                bundle.putInt("PresetSubIndexForScroll", iSubIndexForScroll);
                bundle.putInt("PresetSubSubIndexForScroll", iSubSubIndexForScroll);
                resultReceiver.send(1, bundle);  // 將資料回傳給 caller
            }

            // Dismissed even when resultReceiver is null, so a tap always closes the dialog unless
            // the purchase branch returned.
            getDialog().dismiss();
        }
    }

    // the class used to handle scroll (list) to certain row index
    class ScrollToItemRunnable implements Runnable {
        /**
         * Scrolls myListView to a row once layout has had time to finish; rows at or below 0 and
         * rows past the end of listViewItems are ignored, so row 0 never causes a scroll.
         */
        private int iRowIndex = 0;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iRowIndex, boolean bAvoidAtBeginning) {
            this.iRowIndex = iRowIndex;
            this.bAvoidAtBeginning = bAvoidAtBeginning;
        }
        @Override
        public void run() {
            if (iRowIndex > 0 && iRowIndex < listViewItems.size()) {
                if (bAvoidAtBeginning) {
                    // With bAvoidAtBeginning the list is positioned one row above the target, so
                    // the target appears second from the top with its previous row still in view.
                    // Example: row 5 calls setSelection(4).
                    int iActualRowIndex = iRowIndex;
                    if (iRowIndex > 0)
                        iActualRowIndex--;
                    myListView.setSelection(iActualRowIndex);
                }
                else
                    myListView.setSelection(iRowIndex);
            }
        }
    }




    /**
     * The framework re-creates fragments through this constructor, so state must come from the
     * arguments bundle and not from constructor parameters.
     */
    public SearchDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchDialogFragment.
     */
    public static SearchDialogFragment newInstance(String param1, String param2) {
        // Only param1 and param2 go into the arguments; resultReceiver stays null unless the
        // caller also puts a ResultReceiver under "Receiver" in this bundle, which onCreateView
        // reads.
        SearchDialogFragment fragment = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Stores the context before onCreateView, which depends on saveActivity for preferences and
     * adapters.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the dialog content and restores the previous search session. The language toggle has
     * to be checked before m_bInitialized is set, and the restored keyword has to be searched
     * before the saved row is re-selected, because both steps read the lists built earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_dialog, container, false);

        // requires the following to remove title area
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);    // to remove the title area of the DialogFragment

        // The "Receiver" key is read here rather than in onCreate, so it is picked up each time
        // the view is built.
        Bundle extras = getArguments();
        if (extras != null) {
            resultReceiver = extras.getParcelable("Receiver");  // 回叫 caller 用
        }

        findViews(view);    // 初始本對話盒內所有控制物件
        setListeners();     // 設定各控制物件的 listener

        // "AppPrefsFile" is shared with onStop, searchRecord and doChangeLangType; the keys read
        // here are the ones those methods write.
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_nSearchLangType = settings.getInt("RecentSearchLang", 0);
        if (m_nSearchLangType == 0)
            langTypeSegment.check(R.id.btnLanguage1);   // check Language 1
        else
            langTypeSegment.check(R.id.btnLanguage2);   // check Language 2

        // Called directly because the check above may not change the checked state, so the
        // listener cannot be relied on to load the recent list.
        doChangeLangType(m_nSearchLangType);    // to update listViewRecentSearch

        m_bInitialized = true;

        // Get and set the last search result
        String sLastKeyword = settings.getString("LastSearchKeyword", "");
        // An empty saved keyword (nothing ever found) skips the whole restore, leaving the
        // recent-search list state unchanged.
        if (sLastKeyword.length() > 0) {
            m_bSetEditTextByProgram = true;     // 避免使用者再點選 editInputWord 會使 searchBarTextDidBeginEditing() 被誤觸發
            editInputWord.setText(sLastKeyword);

            // Passes false so a keyword that no longer matches anything fails silently instead of
            // showing the not-found alert as the dialog opens.
            searchRecord(sLastKeyword, false);

            int iLastSelectedRowForSearch = settings.getInt("LastSearchResultSelectedRow", -1);  // 保存 lastSearch 的 selection 列位置
            // A saved selected row takes priority over the saved scroll position; the scroll is
            // only restored when no row was selected and the search produced results.
            if (iLastSelectedRowForSearch >= 0) {
                m_iSelectedRow = iLastSelectedRowForSearch;
                setListSelection(iLastSelectedRowForSearch);
            }
            else if (listViewItems.size() > 0) {
                int iLastScrollPosForSearch = settings.getInt("LastSearchFirstVisibleRow", -1);  // 保存 lastSearch 的 scroll 列位置
                if (iLastScrollPosForSearch != -1){
                    // Delayed 500 ms so the new adapter has laid out its rows; a saved first
                    // visible row of 0 is ignored by ScrollToItemRunnable, which leaves the list
                    // at its top.
                    ScrollToItemRunnable scrollRunnable = new ScrollToItemRunnable(iLastScrollPosForSearch, false);
                    new Handler().postDelayed(scrollRunnable, 500);
                }
            }
        }
        // Posted whether or not a keyword was restored, so the flag is always cleared within about
        // a second of the view being created.
        new Handler().postDelayed(delayedClearSetEditorFlag, 1000);   // 經過 1 秒後，再將 m_bSetEditTextByProgram 設為 false

        return view;
    }

    /**
     * The view lookups must finish before setListeners and before any list or field is used;
     * labelEmptyContent is not assigned here.
     */
    private void findViews(View view) {
        btnBack = view.findViewById(R.id.btnBack);
        btnFind = view.findViewById(R.id.btnFind);
        btnClear = view.findViewById(R.id.btnClear);
        layoutRecentSearch = view.findViewById(R.id.layoutRecentSearch);

        langTypeSegment = view.findViewById(R.id.langTypeSegment);

        listViewRecentSearch = view.findViewById(R.id.listViewRecentSearch);  // 最近做過的搜尋列表
        myListView = view.findViewById(R.id.myListView);  // 符合搜尋結果的列表
        editInputWord = view.findViewById(R.id.editInputWord);


    }
    
    private void setListeners() {
        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        editInputWord.setOnClickListener(clickInputWord);
        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);
        // Focus reaching the field also shows the recent-search list, except while
        // m_bSetEditTextByProgram is true, so a restored search is not hidden right away.
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(!m_bSetEditTextByProgram){
                        searchBarTextDidBeginEditing();
                    }
                }
            }
        });

        btnBack.setOnClickListener(clickBack);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);
        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);  // 當選下 recent 列表項目
        myListView.setOnItemClickListener(didSelectRowAtIndexPath);      // 當選下尋獲項目
    }

    /**
     * Persists the session before super.onStop. The first visible row is saved only when there are
     * results, otherwise -1, which onCreateView treats as "do not scroll". commit writes
     * synchronously.
     */
    @Override
    public void onStop() {
       int iLastFirstVisibleRow = -1;   // 紀錄當時 ListView 上方所看到的第一列
       if (listViewItems.size() > 0)
           iLastFirstVisibleRow = myListView.getFirstVisiblePosition();

       SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);    // 保存此次所點選的列
       editor.putInt("LastSearchFirstVisibleRow", iLastFirstVisibleRow);    // 保存此次 ListView 上方所看到的第一列
       editor.putInt("RecentSearchLang", m_nSearchLangType);    // 保存目前最近搜尋是指針對哪個 language
       editor.commit();

        super.onStop();
    }

    /**
     * The size is set on every resume because the dialog window may not have its final layout
     * parameters when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();

        setDialogSize();
    }

    /**
     * Recomputes the size after a rotation or other configuration change, as the available screen
     * height changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setDialogSize();
    }

    /**
     * Width is fixed at 590 dp; height is the screen height in dp minus 40, capped at 640 dp.
     * Example: an 800 dp tall screen gives 760, capped to 640; a 500 dp screen gives 460. Both are
     * converted to pixels before setLayout.
     */
    private void setDialogSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        Point screenSize = new Point();
        display.getSize(screenSize);
        Window window = getDialog().getWindow();
        if (window != null) {
            screenSize = OtekLib.getScreenSizeInDp(saveActivity);
            int iNewHeight = (screenSize.y - 40);   // dialog 高度不超過 640dp
            if (iNewHeight > 640)
                iNewHeight = 640;
            window.setLayout(OtekLib.convDpToPx(saveActivity, 590), OtekLib.convDpToPx(saveActivity, iNewHeight));
            window.setGravity(Gravity.CENTER);
        }
    }


    /**
     * 當使用者按下 EditText 列時
     * Called when the user begins editing the search bar.
     */
    private void searchBarTextDidBeginEditing() {
        // Swaps the two lists so only one of results or recent keywords is visible; searchRecord
        // swaps them back after a successful search.
        myListView.setVisibility(View.GONE);    // 用來呈現搜尋結果
        layoutRecentSearch.setVisibility(View.VISIBLE);      // 呈現最近搜尋字串
    }

    private void showSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getDialog().getCurrentFocus();
        // When nothing in the dialog has focus, a new View not attached to the window is passed
        // instead, so imm never receives null.
        if (view == null) {
            view = new View(saveActivity);
        }
        imm.showSoftInput(view, 0);
    }

    /**
     * Static and keyed to the field's window token, so it can hide the keyboard no matter which
     * view holds focus.
     */
    public static void hideSoftKeyboard(Context context, EditText searchText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    private void doClickFind() {

        String sSearchKeyword = editInputWord.getText().toString();
        // Empty input is ignored; the text is not trimmed, so a keyword of spaces still goes to
        // searchRecord.
        if (sSearchKeyword.length() <= 0)
            return;

        searchRecord(sSearchKeyword, true);
    }

    // if bAlertNotFound == true, 如沒有搜尋到，會跳出警告
    private boolean searchRecord(String sSearchKeyword, boolean bAlertNotFound) {
        // Returns true only when DataAccess produced at least one match. On success it updates and
        // saves the recent list and last keyword, rebuilds the results and shows them; on failure
        // the previous results and saved state stay as they were.
        int iDisplayLanguageIndex = -1;  // ListView 上呈現 原文 或 中譯 （用以標示於 Title)
        String sLanguageTitle = "";   // Search 對話盒 title 的語言顯示字串(中、英、日)
        boolean bFound = true;

        // Translation-mode 判斷
        if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {     // Source is "Japanese":
            // Language mapping: toggle 0 searches Chinese (simplified when the translation is
            // simplified Chinese, traditional otherwise) with display index 1; toggle 1 searches
            // the source side, Japanese when the source is Japanese and English otherwise, with
            // display index 0.
            if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                // Translation is Chinese (m_nSearchLangType = 0 是預設的中文搜尋)
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                    sLanguageTitle = getString(R.string.ChineseLangKey);
                    iDisplayLanguageIndex = 1;
                }
                else {
                    m_iSearchLang = Constants.JAPANESE_LANGUAGE;
                    sLanguageTitle = getString(R.string.JapaneseLangKey);
                    iDisplayLanguageIndex = 0;
                }
            }
            else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {     // translation is Japanese (this branch should not appear)
                // do nothing
            }
            else {  // Otherwise, the Translation is ALL (EN/CHT/CHS)
                // When the translation is Japanese neither branch runs, so m_iSearchLang keeps its
                // previous value, the title stays empty and the display index stays -1.
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
                    sLanguageTitle = getString(R.string.ChineseLangKey);
                    iDisplayLanguageIndex = 1;
                }
                else {
                    m_iSearchLang = Constants.JAPANESE_LANGUAGE;     // 日文
                    sLanguageTitle = getString(R.string.JapaneseLangKey);
                    iDisplayLanguageIndex = 0;
                }
            }
        }
        else {      // Otherwise, source is not Japanese
            if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                // Translation is Chinese (m_nSearchLangType = 0 是預設的中文搜尋)
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                    sLanguageTitle = getString(R.string.ChineseLangKey);
                    iDisplayLanguageIndex = 1;
                }
                else {
                    m_iSearchLang = Constants.ENGLISH_LANGUAGE;
                    sLanguageTitle = getString(R.string.EnglishLangKey);
                    iDisplayLanguageIndex = 0;
                }
            }
            else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {     // translation is Japanese (this branch should not appear)
                // do nothing
            }
            else {  // Otherwise, the Translation is ALL (EN/CHT/CHS)
                if (m_nSearchLangType == 0) {
                    m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
                    sLanguageTitle = getString(R.string.ChineseLangKey);
                    iDisplayLanguageIndex = 1;
                }
                else {
                    m_iSearchLang = Constants.ENGLISH_LANGUAGE;
                    sLanguageTitle = getString(R.string.EnglishLangKey);
                    iDisplayLanguageIndex = 0;
                }
            }
        }


        DataAccess da = new DataAccess(saveActivity);
        // Results are read from arrayKey, arrayLanguage1 and arrayLanguage2 after this call as
        // parallel lists, index i of each describing the same match; the match count is taken from
        // arrayLanguage1.
        da.getDataContainKeyword(m_iSearchLang, sSearchKeyword, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iSourceLanguage, Utilities.m_iTransLanguage);


        int iTotalItemCount = arrayLanguage1.size();

        if (iTotalItemCount > 0) {

            // The keyboard is hidden only when something was found, so after a miss the user can
            // keep typing.
            hideSoftKeyboard(saveActivity, editInputWord);

            // remove possible duplicated sSearchKeyword in listViewItems_RecentSearch
            boolean bRemoveDup = false;
            int iRowNo = 0;

            // Exact, case-sensitive comparison; break leaves iRowNo at the match so the remove
            // below deletes that entry and the keyword moves to the head instead of appearing
            // twice.
            for (iRowNo=0; iRowNo < listViewItems_RecentSearch.size() ; iRowNo++) {
                Map<String, String> item = listViewItems_RecentSearch.get(iRowNo);
                String sTitle = item.get("title");
                if (sTitle.equals(sSearchKeyword)) {
                    bRemoveDup = true;
                    break;
                }
            }

            if (bRemoveDup) {   // remove the processed item
                listViewItems_RecentSearch.remove(iRowNo);
            }

            // trim the list when it exceeds kMaxRecentSearchToSave
            if (listViewItems_RecentSearch.size() > kMaxRecentSearchToSave)
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size()-1);   // remove the oldest (last) one


            // Add the new search keyword (put it to the head)
            Map<String, String> item = new HashMap<String, String>();
            // The size check above runs before this insert, so the list can hold
            // kMaxRecentSearchToSave + 1 entries. Example: with 10 entries nothing is removed and
            // the list grows to 11; with 11 the last is removed and the insert brings it back to
            // 11.
            item.put( "title", sSearchKeyword);
            listViewItems_RecentSearch.add(0, item);
            setListContent_RecentSearch();     // add item to it

            // save the recent search items to SharedPreferences
            SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            // Each language toggle keeps its own list, under RecentKeyWordLangIndex0 or
            // RecentKeyWordLangIndex1; doChangeLangType reads the same key.
            String sStorageKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);
            // Titles are joined with ";;" in list order, most recent first. Example: tea then cup
            // gives "tea;;cup", which doChangeLangType splits back into two rows.
            String sTotalRecent = "";
            for (int i=0 ; i < listViewItems_RecentSearch.size() ; i++) {
                if (sTotalRecent.length() > 0)
                    sTotalRecent += ";;";
                sTotalRecent += listViewItems_RecentSearch.get(i).get("title");     // append to sTotalRecent
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(sStorageKey, sTotalRecent);
            editor.putString("LastSearchKeyword", sSearchKeyword);  // 保存目前所搜尋的文字串(供下次打開 search 時預先呈現)
            editor.commit();

            // 將搜尋資料包裝回 ArrayList<Map<String, String>> listViewItems
            listViewItems.clear();

            // arrayLanguage2 fills "original" and arrayLanguage1 fills "translation";
            // setListContent maps these keys to WordItem and TransItem.
            for (int iCount = 0; iCount < iTotalItemCount; iCount++) {
                Map<String, String> resultItem = new HashMap<String, String>();
                resultItem.put("original", arrayLanguage2.get(iCount));   // 原始語內容
                resultItem.put("translation", arrayLanguage1.get(iCount));    // 譯註內容
                listViewItems.add(resultItem);
            }

            // The display index chosen above tells the adapter which language column to highlight
            // the keyword in.
            setListContent(iDisplayLanguageIndex, sSearchKeyword);     // 將 listViewItems 數據置入 listItemAdapter 中

            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // Selection from an earlier search no longer matches these rows, so it is cleared
            // before onStop can save it.
            m_iSelectedRow = -1;    // 因為輸入新字串後，ListView 的 selection 列數便成為無效
        }
        else {
            // Only user-started searches show the alert; a restored search passes false and fails
            // without any message.
            if (bAlertNotFound) {
                AlertDialog alertDialog = new AlertDialog.Builder(saveActivity).create();
                alertDialog.setTitle( String.format(saveActivity.getString(R.string.SearchTitleKey), sLanguageTitle) );
                alertDialog.setMessage(getString(R.string.SearchNotFoundKey));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The button color is set in the show listener because AlertDialog creates its
                // buttons only when it is shown, so getButton before show would return null.
                alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(saveActivity, R.color.dialog_button_textcolor));
                    }
                });

                alertDialog.show();

            }
            bFound = false;
        }
        return bFound;
    }

    /**
     * Replaces the recent-search rows with the saved list for the given language toggle; an empty
     * or missing preference leaves the list empty. The result list is left unchanged.
     */
    private void doChangeLangType(int nSearchLangType) {
        Context context = saveActivity;
        SharedPreferences settings = context.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        String sStorageKey = String.format("RecentKeyWordLangIndex%d", nSearchLangType);
        String sRecentList = settings.getString(sStorageKey, "");
        listViewItems_RecentSearch.clear();     // 先清空原先的Content
        if (sRecentList.length() > 0) {
            String[] arrDataParts = OtekLib.OtekStringSplit(sRecentList, ";;");
            for (int i=0 ; i < arrDataParts.length ; i++) {
                Map<String, String> item = new HashMap<String, String>();
                item.put( "title", arrDataParts[i]);
                listViewItems_RecentSearch.add(item);
            }
        }
        setListContent_RecentSearch();       // refresh listViewRecentSearch
    }


    /**
     * Create the ListView, to display the recently searched words
     *
     */
    private void setListContent_RecentSearch() {
        // Builds a new adapter on every call instead of notifying the old one, with rows fixed at
        // 44 dp high and 580 wide.
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        int iRowHeightInDp;
        int iListItemRes = R.layout.list_item_recent_search;
        int rowBackgroundRes = R.drawable.search_recentword_ipad_rowbkground;
        int rowBackgroundSelectedRes = R.drawable.search_recentword_ipad_rowbkground_selected;
        iRowHeightInDp = 44;

        listItemAdapterRecentSearch = new MySimpleListAdapter(
                saveActivity,      // context
                listViewItems_RecentSearch,    // data (arrayName -> "title")
                iListItemRes,       // item_layout
                new String[]{"title"},      // from: data field to map
                new int[]{R.id.labelTitle},      // to : the target view according to "from"
                580, iRowHeightInDp, rowBackgroundRes, rowBackgroundSelectedRes, 1.5F
        );

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        // Scrolls back to the top so the most recent keyword, kept at index 0, is visible.
        if (listViewItems_RecentSearch.size() > 0)  // scroll to the first row
            listViewRecentSearch.setSelection(0);
    }

    /**
     * Set the row selection in myListView, and ensure it is visible
     * @param row - The row index in myListView
     */
    private void setListSelection(int row) {
        // Out-of-range rows, including -1 and any row past a shorter restored result list, are
        // ignored so nothing is highlighted.
        if (row < 0 || row >= listViewItems.size())     // 判斷入列參數
            return;

        int iFirstVisibleRow = myListView.getFirstVisiblePosition();       // 看到上方的第1 row
        int iLastVisibleRow = myListView.getLastVisiblePosition();

        m_iCurSelectedRow = row;

        // 若 ListView 尚未完成排版，需延遲以 ScrollToItem 方式
        if (iLastVisibleRow < iFirstVisibleRow) {
            // Both the scroll and the highlight are delayed; delayedSelectLesson reads
            // m_iCurSelectedRow when it runs, so the most recent request wins.
            ScrollToItemRunnable scrollRunnable = new ScrollToItemRunnable(row, true);
            new Handler().postDelayed(scrollRunnable, Constants.kScrollToItemDelayTime);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        }
        else {
            // 指定的列在可見範圍內，只要改變 selection 即可
            if (row >= iFirstVisibleRow && row <= iLastVisibleRow)
                listItemAdapter.setSelectedPosition(row);
            else {  // 指定的列不在可見範圍，先以 setSelection 捲動
               // A row outside the visible range is moved to the top first, and the highlight is
               // applied after the delay once that row has a view.
               myListView.setSelection(row);   // 只要將 row 置頂即可
               new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }


    /**
     * 放置 lesser, bigger 或 biggest content
     * Create the ListView, to display the search result with highlighted keyword (fontSize is based on Utilities.m_iFontSize)
     *
     */
    private void setListContent(int iDisplayLanguageIndex, String sHighlightedKeyword) {
        // Font size 1 and 2 select the bigger and biggest row layouts and backgrounds; any other
        // value uses the default set.
        Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
        int iBookmarkRowBkgroundHeight;
        int iListItemRes = R.layout.list_item_recent_search;
        float scale = saveActivity.getResources().getDisplayMetrics().density;
        int rowBackgroundRes, rowBackgroundSelectedRes;
        switch (Utilities.m_iFontSize) {
            case 1:
                iListItemRes = R.layout.wordtranslist_item_bigger;
                rowBackgroundRes = R.drawable.bookmark_rowbkground_bigger;
                rowBackgroundSelectedRes = R.drawable.bookmark_rowbkground_selected_bigger;
                iBookmarkRowBkgroundHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
                break;
            case 2:
                iListItemRes = R.layout.wordtranslist_item_biggest;
                rowBackgroundRes = R.drawable.bookmark_rowbkground_biggest;
                rowBackgroundSelectedRes = R.drawable.bookmark_rowbkground_selected_biggest;
                iBookmarkRowBkgroundHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
                break;
            default:
                iListItemRes = R.layout.wordtranslist_item;
                rowBackgroundRes = R.drawable.bookmark_rowbkground;
                rowBackgroundSelectedRes = R.drawable.bookmark_rowbkground_selected;
                iBookmarkRowBkgroundHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
                break;
        }

        // The dimension is in pixels and is divided by density to get dp for the adapter. Example:
        // 90 px at density 2.0 gives 45 dp.
        iBookmarkRowBkgroundHeight = (int)(iBookmarkRowBkgroundHeight / scale);

        listItemAdapter = new MySimpleListAdapter(
                saveActivity,      // context
                listViewItems,    // data (arrayName -> "original", "translation")
                iListItemRes,       // item_layout
                new String[]{"original", "translation"},      // from: data field to map
                new int[]{R.id.WordItem, R.id.TransItem},      // to : the target view according to "from"
                580, iBookmarkRowBkgroundHeight, rowBackgroundRes,
                rowBackgroundSelectedRes,
                1.5F


        );

        // Two opaque ARGB colors are passed for the highlighted keyword, and the keyword is
        // highlighted in the column chosen by iDisplayLanguageIndex.
        listItemAdapter.setHighlightedKeyword(iDisplayLanguageIndex, sHighlightedKeyword, 0xFFA52A2A, 0xFFFFFFFF);
        myListView.setAdapter(listItemAdapter);

        // Dividers are removed only when there are rows, because the row backgrounds draw their
        // own separation.
        if (listViewItems.size() > 0)
            myListView.setDividerHeight(0);
    }

    /**
     * Buy now sends code 3 and then dismisses the search dialog; Later only closes the prompt and
     * leaves the search dialog open with its results.
     */
    private void showBuyProVersionMessage() {
        String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        builder.setMessage(sMessage);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultReceiver != null) {    // 通知 caller 進行購買
                            Bundle bundle = new Bundle();
                            resultReceiver.send(3, bundle);  // 將資料回傳給 caller
                        }
                        getDialog().dismiss();     // 關掉整個 DialogFragment
                    }
                });

        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

        builder.show();
    }


    /**
     * Maps toggle 0 to display index 1 and any other value to 0, the same pairing searchRecord
     * uses, so the conversation sub index matches the language that was highlighted.
     */
    private int getDisplayLanguageIndex(int nSearchLanguage) {
        int iLanguageIndex;
        if (nSearchLanguage == 0)     // CHT
            iLanguageIndex = 1;
        else
            iLanguageIndex = 0;
        return iLanguageIndex;
    }



}
