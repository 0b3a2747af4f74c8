/*
 * Searches lesson phrases by keyword in one of two languages, keeps a separate recent-keyword list
 * for each language, and opens the lesson for a chosen result. onCreateView reads the
 * "AppPrefsFile" preferences to restore the language segment, that language's recent list and the
 * last keyword. It then reruns that search and restores the selected row or scroll position, and
 * onDestroy writes those values back. Every search goes through searchRecord, which fills the
 * parallel key and text arrays from DataAccess, updates the recent list and rebuilds the result
 * adapter. The recent list and the result list take turns on screen: editing shows recent
 * keywords, and a successful search shows results. Tapping a result stores its decoded key in
 * static Utilities presets and asks the host activity, cast to DataPassListener, to show the
 * lesson content.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.DataAccess;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment that needs an attached Context before its views are built, since preferences,
 * dialogs, system services and the host callback all go through saveActivity.
 */
public class SearchFragment extends Fragment {
    // the fragment initialization parameters

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    /**
     * Limit on the recent keyword list; searchRecord checks it before the new keyword is inserted
     * at the front.
     */
    private final int kMaxRecentSearchToSave = 10;

    private final int kSentenceCountToAddTopBottomLink = 15;

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach; also cast to DataPassListener when a result row or the buy button is
     * tapped, so the host activity must implement that interface.
     */
    Context saveActivity = null;

    /**
     * Screen width in dp, passed to both list adapters as the row width.
     */
    int m_iMainLayoutWidth;

    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;

    /**
     * Set only by searchRecord; when the translation language is Japanese no branch assigns it, so
     * the previous value is searched again.
     */
    int m_iSearchLang;

    int m_nNextReadIndex = -1;
    /**
     * Row that delayedSelectLesson highlights once a delayed scroll has had time to finish;
     * written by setListSelection.
     */
    int m_iCurSelectedRow;
    /**
     * Last tapped result row, -1 when none. It is saved in onDestroy, restored in onCreateView and
     * reset to -1 after every successful search.
     */
    int m_iSelectedRow = -1;
    int m_iCurSentIndex;
    int m_iLastScrollPosition;

    /**
     * While true, the edit box gaining focus does not swap the result list for the recent list.
     * onCreateView sets it before restoring the saved keyword, and delayedClearSetEditorFlag
     * clears it one second later.
     */
    boolean m_bSetEditTextByProgram = false;
    private Handler mDelayedReadHandler;
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        @Override
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };

    /**
     * 0 when the first language button is checked, 1 for the second. It picks the recent-list
     * preference key, the search language and the highlighted column.
     */
    int m_nSearchLangType;

    boolean bInEditing = false;
    /**
     * False while onCreateView checks the saved language button, so changeLangType records the
     * type without reloading; onCreateView then calls doChangeLangType itself once.
     */
    boolean m_bInitialized = false;

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";
    String m_sCurReadVoiceID = "";

    /**
     * Both adapters are rebuilt from scratch each time their list content changes, not updated in
     * place.
     */
    MySimpleListAdapter listItemAdapter, listItemAdapterRecentSearch;

    /**
     * Result rows, each a map with "original" and "translation" keys bound to the two text views
     * of the row layout.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<>();
    /**
     * Recent keywords as maps with a single "title" key, newest first.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<>();

    /**
     * Parallel arrays filled by DataAccess and read at the same index. arrayKey holds
     * caret-separated fields decoded on tap, and the size of arrayLanguage1 is taken as the result
     * count.
     */
    ArrayList<String> arrayKey = new ArrayList<>();
    ArrayList<String> arrayLanguage1 = new ArrayList<>();
    ArrayList<String> arrayLanguage2 = new ArrayList<>();

    Button btnClearHistory, btnFind, btnClear;
    TextView labelEmptyContent;
    RadioButton btnLanguage1, btnLanguage2;
    SegmentedRadioGroup langTypeSegment;
    RelativeLayout layoutNavigationBar;
    LinearLayout layoutRecentSearch;
    ListView listViewRecentSearch, myListView;
    EditText editInputWord;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle so onCreate can read them back into mParam1 and
     * mParam2, even after the fragment is recreated.
     */
    public static SearchFragment newInstance(String strParam1, String strParam2) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, strParam1);
        args.putString(ARG_PARAM2, strParam2);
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The order of steps matters here. Views are found before listeners are set, and the language
     * button is checked while m_bInitialized is still false. The saved keyword is written with the
     * program flag set, so focus does not hide the results searchRecord is about to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String strKeyword;
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        Point WinSize_InDp = OtekLib.getScreenSizeInDp(saveActivity);
        DisplayMetrics metrics = saveActivity.getResources().getDisplayMetrics();
        float fDensity = metrics.density;

        OtekLib libOtek = new OtekLib(getActivity());
        Point point = new Point();
        point.x = WinSize_InDp.x;
        point.y = WinSize_InDp.y - Utilities.m_iTabHeightInDp - 0 - Utilities.m_iStatusBarInDp;

        LinearLayout layoutBackground = rootView.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        m_iMainLayoutWidth = point.x;

        findViews(rootView);
        setListeners();
        // Gives the navigation bar the width the layout declares for the background.
        layoutNavigationBar.getLayoutParams().width = layoutParams.width;

        SharedPreferences appPreferences = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a first launch starts on the first language.
        m_nSearchLangType = appPreferences.getInt("RecentSearchLang", 0);
        if (m_nSearchLangType == 0) {
            langTypeSegment.check(R.id.btnLanguage1);
        } else {
            langTypeSegment.check(R.id.btnLanguage2);
        }
        doChangeLangType(m_nSearchLangType);

        m_bInitialized = true;

        strKeyword = appPreferences.getString("LastSearchKeyword", "");
        if (strKeyword.length() > 0) {
            m_bSetEditTextByProgram = true;
            editInputWord.setText(strKeyword);

            // Passing false suppresses the not-found dialog, so a restored keyword that now has no
            // results fails silently and the list stays as the layout left it.
            searchRecord(strKeyword, false);

            // A stored selection wins. Without one, the list is scrolled back to its first visible
            // row, delayed 500 ms so the fresh adapter can lay out; ScrollToItemRunnable ignores
            // row 0 because setListContent already shows the top.
            int nPreviousSelectedRow = appPreferences.getInt("LastSearchResultSelectedRow", -1);
            if (nPreviousSelectedRow >= 0) {
                m_iSelectedRow = nPreviousSelectedRow;
                setListSelection(nPreviousSelectedRow);
            } else {
                if (listViewItems.size() > 0) {
                    int position = appPreferences.getInt("LastSearchFirstVisibleRow", -1);
                    if (position != -1) {
                        final ScrollToItemRunnable scrollToItemRunnable = new ScrollToItemRunnable(position, false);
                        new Handler().postDelayed(scrollToItemRunnable, 500);
                    }
                }
            }
        }
        // Posted on every view creation, so the flag is cleared even when no keyword was restored.
        new Handler().postDelayed(delayedClearSetEditorFlag, 1000);

        return rootView;
    }

    /**
     * Must run before setListeners and before any other method touches the view fields, which stay
     * null until then.
     */
    private void findViews(View rootView) {
        btnClearHistory = rootView.findViewById(R.id.btnClearHistory);
        btnFind = rootView.findViewById(R.id.btnFind);
        btnClear = rootView.findViewById(R.id.btnClear);
        layoutNavigationBar = rootView.findViewById(R.id.layoutNavigationBar);
        layoutRecentSearch = rootView.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = rootView.findViewById(R.id.langTypeSegment);
        listViewRecentSearch = rootView.findViewById(R.id.listViewRecentSearch);
        myListView = rootView.findViewById(R.id.myListView);
        editInputWord = rootView.findViewById(R.id.editInputWord);
        btnLanguage1 = rootView.findViewById(R.id.btnLanguage1);
        btnLanguage2 = rootView.findViewById(R.id.btnLanguage2);
    }

    private void setListeners() {
        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        editInputWord.setOnClickListener(clickInputWord);
        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);
        // Focus reaches the edit box both from the user and from layout, so the program flag stops
        // a restored search from being hidden straight away.
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!m_bSetEditTextByProgram) {
                        searchBarTextDidBeginEditing();
                    }
                }
            }
        });

        btnClearHistory.setOnClickListener(clickClearHistory);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);
        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);
        myListView.setOnItemClickListener(didSelectRowAtIndexPath);
    }

    /**
     * Runs even without any results; the first visible row is stored as -1 then, which makes
     * onCreateView skip the scroll restore. commit writes synchronously before the fragment is
     * torn down.
     */
    @Override
    public void onDestroy() {
        int nPreviousVisibleRow;
        if (listViewItems.size() > 0) {
            nPreviousVisibleRow = myListView.getFirstVisiblePosition();
        } else {
            nPreviousVisibleRow = -1;
        }
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", nPreviousVisibleRow);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        editor.commit();

        super.onDestroy();
    }

    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchBarTextDidBeginEditing();
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter starts a search on its press, and both its press and release are consumed.
            // Other keys fall through to the EditText.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                return true;
            }
            return false;
        }
    };

    /**
     * Removes the stored lists for both language types but clears only the in-memory list of the
     * current type, which is the one on screen. LastSearchKeyword is left in place.
     */
    private View.OnClickListener clickClearHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.remove("RecentKeyWordLangIndex0");
            editor.remove("RecentKeyWordLangIndex1");
            editor.commit();
            listViewItems_RecentSearch.clear();
            setListContent_RecentSearch();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickFind();
        }
    };

    /**
     * Requesting focus can also fire the focus listener, which shows the recent list unless the
     * program flag is still set.
     */
    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editInputWord.setText("");
            editInputWord.requestFocus();
            showSoftKeyboard();
        }
    };

    /**
     * Only copies the keyword into the edit box; nothing is searched until Find or Enter is
     * pressed.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listItemAdapterRecentSearch.setSelectedPosition(position);
            Map<String, String> map = listViewItems_RecentSearch.get(position);
            editInputWord.setText(map.get("title"));
        }
    };

    /**
     * Any id other than the first button counts as type 1.
     */
    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.btnLanguage1) {
                m_nSearchLangType = 0;
            } else {
                m_nSearchLangType = 1;
            }

            if (m_bInitialized == false) {
                return;
            }

            doChangeLangType(m_nSearchLangType);
        }
    };

    /**
     * Skips the highlight when no row has been chosen (negative index).
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }
    };

    /**
     * The key holds five caret-separated fields in this order: main category, type, item index,
     * lesson topic index and sub category. For example "3^2^15^4^1" with a type that is not the
     * conversation section yields main category 3, type 2, item 15, sub index 4 and sub-sub index
     * 1.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int nItemIndex, nLessonTopicIndex, nMainCategory, nSubCategory, nType, nLangIndex;

            m_iSelectedRow = position;

            listItemAdapter.setSelectedPosition(position);

            String strKey = arrayKey.get(position);
            String[] strings = OtekLib.OtekStringSplit(strKey, "^");
            nMainCategory = Integer.parseInt(strings[0]);
            nType = Integer.parseInt(strings[1]);
            nItemIndex = Integer.parseInt(strings[2]);
            nLessonTopicIndex = Integer.parseInt(strings[3]);
            nSubCategory = Integer.parseInt(strings[4]);

            // Mirrors the display-column rule in searchRecord: type 0 gives 1, type 1 gives 0.
            nLangIndex = getDisplayLanguageIndex(m_nSearchLangType);
            // Without the full version, main categories from 7 up only show the purchase prompt,
            // and no presets are written.
            if (!Utilities.m_bIsFullVersion && nMainCategory >= 7)
            {
                showBuyProVersionMessage();
                return;
            }

            // These static presets carry the target to the lesson screen; the position passed
            // below is the only other value sent.
            Utilities.m_iPresetMainCategory = nMainCategory;
            Utilities.m_iPresetType = nType;
            Utilities.m_iPresetIndexForScroll = nItemIndex;
            // For conversation rows a topic index of 9999 is passed through as is. Any other topic
            // index is shifted one level down, with the display language index taking the sub
            // index slot.
            if (nType == Constants.kConversationSection) {
                if (nLessonTopicIndex == 9999)
                {
                    Utilities.m_iPresetSubIndexForScroll = nLessonTopicIndex;
                    Utilities.m_iPresetSubSubIndexForScroll = nSubCategory;
                } else {
                    Utilities.m_iPresetSubIndexForScroll = nLangIndex;
                    Utilities.m_iPresetSubSubIndexForScroll = nLessonTopicIndex;
                }
            } else {
                Utilities.m_iPresetSubIndexForScroll = nLessonTopicIndex;
                Utilities.m_iPresetSubSubIndexForScroll = nSubCategory;
            }
            ((DataPassListener) saveActivity).passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(position), null);
        }
    };

    /**
     * Swaps the result list out for the recent keyword list; a successful search swaps them back.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back to a new unattached View when nothing has focus, so the input manager always
     * receives a non-null view.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            view = new View(saveActivity);
        }

        imm.showSoftInput(view, 0);
    }

    /**
     * Same fallback as showSoftKeyboard, because the window token comes from whichever view is
     * used.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm;
        View view;
        imm = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view = getActivity().getCurrentFocus();
        if (view == null) {
            view = new View(saveActivity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Empty input is ignored without any message; other input is searched with the not-found
     * dialog enabled.
     */
    private void doClickFind() {
        String strKeyword;

        strKeyword = editInputWord.getText().toString();
        if (strKeyword.length() <= 0) return;
        searchRecord(strKeyword, true);
    }

    /**
     * Maps the source/translation pair and the language type to a search language and a
     * highlighted column. For example, with a non-Japanese source, a simplified-Chinese
     * translation and type 0, the search language is simplified Chinese and column 1 is
     * highlighted; type 1 searches English and highlights column 0. A Japanese translation
     * language sets the column to -1 and leaves the language and its label unchanged.
     */
    private void searchRecord(String strKeyword, boolean bShowNotFoundMessage) {
        String strSearchLang = "", strRecentSearch = "", strKey = "";
        // column index whose keyword is highlighted in the result list, -1 for none
        int nDisplayLanguageIndex;

        DataAccess dataAccess = new DataAccess(saveActivity);

        if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
            if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                if (m_nSearchLangType == 0) {
                    nDisplayLanguageIndex = 1;
                    m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                    strSearchLang = getString(R.string.ChineseLangKey);
                } else {
                    nDisplayLanguageIndex = 0;
                    m_iSearchLang = Constants.JAPANESE_LANGUAGE;
                    strSearchLang = getString(R.string.JapaneseLangKey);
                }
            } else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                nDisplayLanguageIndex = -1;
            } else {
                if (m_nSearchLangType == 0) {
                    nDisplayLanguageIndex = 1;
                    m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
                    strSearchLang = getString(R.string.ChineseLangKey);
                } else {
                    nDisplayLanguageIndex = 0;
                    m_iSearchLang = Constants.JAPANESE_LANGUAGE;
                    strSearchLang = getString(R.string.JapaneseLangKey);
                }
            }
        } else {
            if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                if (m_nSearchLangType == 0) {
                    nDisplayLanguageIndex = 1;
                    m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                    strSearchLang = getString(R.string.ChineseLangKey);
                } else {
                    nDisplayLanguageIndex = 0;
                    m_iSearchLang = Constants.ENGLISH_LANGUAGE;
                    strSearchLang = getString(R.string.EnglishLangKey);
                }
            } else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                nDisplayLanguageIndex = -1;
            } else {
                if (m_nSearchLangType == 0) {
                    nDisplayLanguageIndex = 1;
                    m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
                    strSearchLang = getString(R.string.ChineseLangKey);
                } else {
                    nDisplayLanguageIndex = 0;
                    m_iSearchLang = Constants.ENGLISH_LANGUAGE;
                    strSearchLang = getString(R.string.EnglishLangKey);
                }
            }
        }

        // Fills arrayKey, arrayLanguage1 and arrayLanguage2 in place, with at most
        // kMaxSearchCountToDisplay records.
        dataAccess.getDataContainKeyword(m_iSearchLang, strKeyword, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iSourceLanguage, Utilities.m_iTransLanguage);

        int iRecordCount = arrayLanguage1.size();
        // Only a search with results changes anything: the keyboard, the recent list, the
        // preferences, the results and the visible list. A miss leaves everything as it was.
        if (iRecordCount > 0) {
            hideSoftKeyboard();
            // Removes an earlier copy of the keyword so it moves to the front instead of appearing
            // twice: [b, a, c] searched with "a" becomes [a, b, c].
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> map = listViewItems_RecentSearch.get(i);
                if (map.get("title").equals(strKeyword)) {
                    listViewItems_RecentSearch.remove(i);
                    break;
                }
            }
            if (listViewItems_RecentSearch.size() > kMaxRecentSearchToSave) {
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);
            }
            Map<String, String> map = new HashMap<>();
            map.put("title", strKeyword);
            listViewItems_RecentSearch.add(0, map);
            setListContent_RecentSearch();

            // Joins the keywords with ";;" under the key of the current language type, which is
            // the separator doChangeLangType splits on; [a, b] is stored as "a;;b".
            SharedPreferences sp;
            sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            strKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);
            SharedPreferences.Editor editor = sp.edit();
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                if (strRecentSearch.length() > 0) {
                    strRecentSearch += ";;";
                }
                Map<String, String> recentSearch = listViewItems_RecentSearch.get(i);
                strRecentSearch += recentSearch.get("title");
            }
            editor.putString(strKey, strRecentSearch);
            editor.putString("LastSearchKeyword", strKeyword);
            editor.commit();

            // Note the column swap: "original" is taken from arrayLanguage2 and "translation" from
            // arrayLanguage1.
            listViewItems.clear();
            for (int i = 0; i < iRecordCount; i++) {
                Map<String, String> entryItem = new HashMap<>();
                entryItem.put("original", arrayLanguage2.get(i));
                entryItem.put("translation", arrayLanguage1.get(i));
                listViewItems.add(entryItem);
            }
            setListContent(nDisplayLanguageIndex, strKeyword);
            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // Fresh results start with no selection, so onDestroy stores -1 unless a row is tapped
            // afterwards.
            m_iSelectedRow = -1;
        } else {
            if (bShowNotFoundMessage) {
                // Only user-started searches reach this dialog; the title names the search
                // language label, which is empty when the Japanese-translation branch ran.
                final AlertDialog alertDialog = new AlertDialog.Builder(saveActivity).create();
                alertDialog.setTitle(String.format(saveActivity.getString(R.string.SearchTitleKey), strSearchLang));
                String strMessage = getString(R.string.SearchNotFoundKey);
                alertDialog.setMessage(strMessage);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The button color is set on show because AlertDialog creates its buttons only
                // then; getButton would return null earlier.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btnOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btnOK.setTextColor(ContextCompat.getColor(saveActivity, R.color.dialog_button_textcolor));
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Replaces the in-memory recent list with the one stored for the given type. A missing or
     * empty preference gives an empty list, which is still redrawn.
     */
    private void doChangeLangType(int nLangType) {
        String strKey, strRecent;
        String[] recentKeywords;
        SharedPreferences sp;

        sp = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        strKey = String.format("RecentKeyWordLangIndex%d", nLangType);
        strRecent = sp.getString(strKey, "");

        listViewItems_RecentSearch.clear();
        if (strRecent.length() > 0) {
            recentKeywords = OtekLib.OtekStringSplit(strRecent, ";;");
            for (int i = 0; i < recentKeywords.length; i++) {
                Map<String, String> entryItem = new HashMap<>();
                entryItem.put("title", recentKeywords[i]);
                listViewItems_RecentSearch.add(entryItem);
            }
        }
        setListContent_RecentSearch();
    }

    /**
     * Builds a new adapter with rows 44 units tall at the main layout width, then scrolls to the
     * top so the newest keyword is visible.
     */
    private void setListContent_RecentSearch() {
        int nItemLayout;

        Point WinSize_InDp = OtekLib.getScreenSizeInDp(saveActivity);
        nItemLayout = R.layout.list_item_recent_search;

        listItemAdapterRecentSearch = new MySimpleListAdapter(saveActivity, listViewItems_RecentSearch, nItemLayout,
                new String[]{"title"},
                new int[]{R.id.labelTitle},
                m_iMainLayoutWidth, 44,
                R.drawable.search_recentword_ipad_rowbkground,
                R.drawable.search_recentword_ipad_rowbkground_selected,
                1.5F);

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);
        if (listViewItems_RecentSearch.size() > 0) {
            listViewRecentSearch.setSelection(0);
        }
    }

    /**
     * The bounds are checked when the runnable runs, not when it is posted, so a list that shrank
     * in the meantime is not scrolled. Row 0 is also skipped because the list already starts
     * there.
     */
    class ScrollToItemRunnable implements Runnable {
        private int iRowIndex = 0;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int nIndex, boolean bAvoidAtBeginning) {
            iRowIndex = nIndex;
            this.bAvoidAtBeginning = bAvoidAtBeginning;
        }

        public void run() {
            if (iRowIndex <= 0 || iRowIndex >= listViewItems.size()) return;

            // Scrolls to the row before the target so the target is second from the top: a target
            // of 5 calls setSelection(4). iRowIndex is always above 0 here, so the guard on the
            // next line always subtracts.
            if (bAvoidAtBeginning) {
                int nRowIndex = iRowIndex > 0 ? iRowIndex - 1 : iRowIndex;
                myListView.setSelection(nRowIndex);
            } else {
                myListView.setSelection(iRowIndex);
            }
        }
    }

    /**
     * Picks a strategy from the visible range. A last position below the first means ListView has
     * no children yet, so both the scroll and the highlight are posted with delays. A row already
     * in view is highlighted at once. Otherwise the list jumps to the row and highlights it after
     * a shorter delay.
     */
    private void setListSelection(int nRowIndex) {
        int nCurVisibleFirstRow, nCurVisibleLastRow;

        if (nRowIndex < 0 || nRowIndex >= listViewItems.size()) return;

        nCurVisibleFirstRow = myListView.getFirstVisiblePosition();
        nCurVisibleLastRow = myListView.getLastVisiblePosition();
        m_iCurSelectedRow = nRowIndex;
        if (nCurVisibleLastRow < nCurVisibleFirstRow)
        {
            final ScrollToItemRunnable runnable = new ScrollToItemRunnable(nRowIndex, true);
            new Handler().postDelayed(runnable, Constants.kScrollToItemDelayTime);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        } else if (nRowIndex >= nCurVisibleFirstRow && nRowIndex <= nCurVisibleLastRow) {
            listItemAdapter.setSelectedPosition(nRowIndex);
        } else {
            myListView.setSelection(nRowIndex);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
        }
    }

    /**
     * The font size setting chooses the row layout, backgrounds and height (1 for bigger, 2 for
     * biggest, any other value for normal). The height is converted from pixels to dp for the
     * adapter, so 88 px at density 2.0 gives 44.
     */
    private void setListContent(int iLangIndex, String strHighlightedKey) {
        int nItemLayout, nRowBkgroundID, nRowBkgroundSelectedID, nHighLightColor, nHighLightBkgroundColor, nRowBkgroundHeight_InPx;

        Point WinSize_InDp = OtekLib.getScreenSizeInDp(saveActivity);
        nItemLayout = R.layout.list_item_recent_search;

        DisplayMetrics metrics = saveActivity.getResources().getDisplayMetrics();
        float fDensity = metrics.density;

        nHighLightColor = 0xFFA52A2A;
        nHighLightBkgroundColor = -1;

        switch (Utilities.m_iFontSize) {
            case 1:
                nItemLayout = R.layout.wordtranslist_item_bigger;
                nRowBkgroundID = R.drawable.bookmark_rowbkground_bigger;
                nRowBkgroundSelectedID = R.drawable.bookmark_rowbkground_selected_bigger;
                nRowBkgroundHeight_InPx = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
                break;
            case 2:
                nItemLayout = R.layout.wordtranslist_item_biggest;
                nRowBkgroundID = R.drawable.bookmark_rowbkground_biggest;
                nRowBkgroundSelectedID = R.drawable.bookmark_rowbkground_selected_biggest;
                nRowBkgroundHeight_InPx = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
                break;
            default:
                nItemLayout = R.layout.wordtranslist_item;
                nRowBkgroundID = R.drawable.bookmark_rowbkground;
                nRowBkgroundSelectedID = R.drawable.bookmark_rowbkground_selected;
                nRowBkgroundHeight_InPx = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
                break;
        }

        int nRowBkgroundHeight_InDp = (int) (nRowBkgroundHeight_InPx / fDensity);
        listItemAdapter = new MySimpleListAdapter(saveActivity, listViewItems, nItemLayout,
                new String[]{"original", "translation"},
                new int[]{R.id.WordItem, R.id.TransItem},
                m_iMainLayoutWidth, nRowBkgroundHeight_InDp,
                nRowBkgroundID, nRowBkgroundSelectedID,
                1.5F);

        // iLangIndex selects which text column shows the keyword highlighted, with -1 for none, as
        // set by searchRecord.
        listItemAdapter.setHighlightedKeyword(iLangIndex, strHighlightedKey, nHighLightColor, nHighLightBkgroundColor);

        myListView.setAdapter(listItemAdapter);
        if (listViewItems.size() > 0) {
            myListView.setSelection(0);
        }
    }

    /**
     * Uses the framework AlertDialog with a custom style rather than the support one used for the
     * not-found message.
     */
    private void showBuyProVersionMessage() {
        String strPopupMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
        android.app.AlertDialog.Builder alertDialog;

        alertDialog = new android.app.AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        alertDialog.setMessage(strPopupMessage);

        //设置确定按钮，并给按钮设置一个点击侦听，注意这个OnClickListener使用的是DialogInterface类里的一个内部接口
        alertDialog.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DataPassListener) saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        });
        // The listener is empty; the dialog's own button handling is all that happens when this
        // button is pressed.
        alertDialog.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Any value other than 0 maps to 0, not only 1.
     */
    private int getDisplayLanguageIndex(int nLang) {
        return (nLang == 0 ? 1 : 0);
    }
}
