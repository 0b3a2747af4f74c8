/*
 * Shows one lesson category in a WebView as one of five sections: vocabulary, key terms,
 * conversation, useful expressions or useful information. Each page is built by filling HTML
 * templates from the assets with rows read through DataAccess. The audio of the rows can be played
 * one at a time or all in sequence. Every section builder fills arrayReadIndex with
 * 'voiceID^^tableID' entries, and the Read button, the Read All button, tapped links and the
 * completion listener all walk that list, sharing m_iCurSentIndex, m_nNextReadIndex and the two
 * delayed-read handlers. Page links use the schemes img, vid, go and bookmark, which
 * shouldOverrideUrlLoading intercepts, while page script functions are called through javascript:
 * URLs. Lesson, section, hiragana and panel state and the scroll position are saved to shared
 * preferences in onDestroy and read back in onCreateView.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.DataAccess;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.UserDataAccess;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.icosmostravellibrary.data.ContentCategory;
import com.selvilia.icosmostravellibrary.data.DialogData;
import com.selvilia.icosmostravellibrary.data.ExpressionGroup;
import com.selvilia.icosmostravellibrary.data.ExpressionSubgroup;
import com.selvilia.icosmostravellibrary.data.SentenceData;
import com.selvilia.icosmostravellibrary.data.WordData;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DataPassListener so that doClickReadAll can hand this fragment to the background
 * playback service as its listener; passData handles the purchase, highlight and completion
 * actions that arrive this way or from the host activity.
 */
public class ContentFragment extends Fragment implements DataPassListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Width of the indicator column, inserted as text into the %indicator_width placeholder of
     * every title and row template.
     */
    private final String kIndicatorColumnWidth = "8";
    /**
     * Image width inserted as %image_width into both the bottom link block and the top/bottom link
     * block.
     */
    private final String kBottomTemplateImageWidth = "40";
    /**
     * Height limit for conversation and expression pictures; a taller picture has its width
     * divided by the same ratio that brings its height down to this value.
     */
    private final int kMaxConversationPictureHeight = 130;
    /**
     * Minimum number of useful-expression sentences between two inserted top/bottom link blocks.
     */
    private final int kSentenceCountToAddTopBottomLink = 15;
    /**
     * Factor by which the page is taken to grow when hiragana readings are shown; the saved scroll
     * position is multiplied or divided by it when the toggle flips, so that the page reopens near
     * the same row.
     */
    private final float kHeightRatioForHiraganaON = 1.19f;

    GestureWebView webView;
    ImageView leftBoundView, rightBoundView;
    HorizontalScrollView scrollViewButton;
    RelativeLayout layoutAudioPanel, layoutLoadingPanel;
    LinearLayout layoutAdContainer;

    Button btnSwitchPanel, btnRead, btnReadAll, btnPlaySpeed, btnPlayLoop, btnDisplayHiragana, btnClosePanel;
    Button btnVocabulary, btnKeyTerm, btnConversation, btnUsefulExpression, btnUsefulInformation;

    /**
     * Section data read from the database. A list is only refilled while its cached body string
     * below is empty, so a redraw for the hiragana toggle reuses it without a new database read.
     */
    List<WordData> arrayVocabulary = new ArrayList<WordData>();
    List<WordData> arrayKeyTerm = new ArrayList<WordData>();
    List<DialogData> arrayDialog = new ArrayList<DialogData>();
    List<ExpressionGroup> arrayExpressionGroup = new ArrayList<ExpressionGroup>();

    /**
     * Context saved in onAttach and used for preferences, assets, databases and dialogs; it is
     * cast to FragmentActivity for the picture dialog and to DataPassListener for the purchase
     * action.
     */
    Context saveActivity = null;

    /**
     * Category ID of the loaded lesson, while m_iCurMainCatIndex is its position in
     * Utilities.m_arrayCategory; previous and next lesson move by position and then load by ID.
     */
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    /**
     * Section now shown, compared with the Constants section values; it decides which section the
     * hiragana toggle redraws and where automatic reading continues.
     */
    int m_iCurLessonType = 0;
    /**
     * Position in arrayReadIndex where Read and Read All start. Every section rebuild sets it to
     * -1, which the start checks turn into 0; tapped rows, page-load presets and the service
     * update it.
     */
    int m_iCurSentIndex;
    /**
     * Screen width in dp, set once in onCreateView; it sizes the HTML head and limits the width of
     * conversation and expression pictures.
     */
    int m_iMainLayoutWidth;
    /**
     * -1 while no read-all is running, which makes finishPlaying treat the finished clip as a
     * single item; otherwise it is the arrayReadIndex position being read.
     */
    int m_nNextReadIndex = -1;
    /**
     * Plays of the current item so far in read-all mode, compared with the
     * Utilities.m_iWordSentReadingTimes setting and reset to 0 on each advance and each stop.
     */
    int m_iWordSentReadingTimes = 0;
    /**
     * Full passes through the read list so far, compared with the Utilities.m_iUnitReadingTimes
     * setting and reset when reading moves on or stops.
     */
    int m_iUnitReadingTimes = 0;
    int m_iCurSelectedRow;
    /**
     * Content height taken from the last finished page load; the 'go:bottom' link scrolls to it.
     */
    int m_iWebContentHeight;
    /**
     * Scroll position in dp to restore on the next page load. onPageFinished uses it once and then
     * sets it to 0.
     */
    int m_iLastScrollPosition;

    boolean m_bDisplayHiragana = true;
    /**
     * m_bReadingAll is true from the start of Read All until stopAudioFunction; m_bPanelIsOpen
     * mirrors the panel state and is saved on destroy.
     */
    boolean m_bPlayLoop, m_bReadingAll, m_bPanelIsOpen;

    /**
     * Cached HTML body of each section. An empty string makes the matching show method reread its
     * data from the database, and resetWebContent empties all five for a new lesson.
     */
    String m_sVocabularyWebContentBody = "", m_sKeyTermWebContentBody = "", m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "", m_sUsefulInformationWebContentBody = "", m_sCurReadVoiceID = "";

    /**
     * Readable rows of the section now shown, in page order, each as 'voiceID^^tableID'. Every
     * show...Section call clears and rebuilds it, so positions stored elsewhere refer to the
     * current section only.
     */
    List<String> arrayReadIndex = new ArrayList<String>();
    /**
     * Bookmark data for the shown section, filled by the Utilities load...BookmarkInfo calls and
     * read back by checkIfMarked and setMark.
     */
    List<String> arrayKeyData = new ArrayList<String>();
    List<Integer> arrayBookmark = new ArrayList<Integer>();

    /**
     * Non-null while a delayedRead posted by this fragment is waiting. Each poster first removes
     * the older callback and replaces the handler, so at most one read is queued, and clickRead
     * treats a non-null value as playback in progress.
     */
    private Handler mDelayedReadHandler = null;
    /**
     * Same pattern for a queued delayedReadAll, which starts Read All on the section that
     * automatic reading has just switched to.
     */
    private Handler mDelayedReadAllHandler = null;
    AdView mAdView = null;

    public ContentFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle so that they survive re-creation of the fragment and are read
     * back in onCreate.
     */
    public static ContentFragment newInstance(String param1, String param2) {
        ContentFragment fragment = new ContentFragment();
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

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This Context is needed before onCreateView runs, because findViews and the preference
        // reads there use it.
        this.saveActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView =inflater.inflate(R.layout.fragment_content, container, false);

        // Stored in dp, not pixels; it is passed to CreateHtmlHead and compared with picture
        // widths that are also scaled against it.
        m_iMainLayoutWidth = OtekLib.getScreenSizeInDp(getActivity()).x;

        // Views and listeners must exist before setPlaySpeedButtonImage and loadLessonContent
        // touch the buttons and the WebView.
        findViews(fragmentView);
        setListeners();
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);

        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        int lastCategory, lastType;
        // A preset category in Utilities wins over the saved lesson. It is set back to -1 so that
        // only this view creation uses it, and the page starts at the top instead of the saved
        // scroll position.
        if (Utilities.m_iPresetMainCategory > 0) {
            lastCategory = Utilities.m_iPresetMainCategory;
            lastType = Utilities.m_iPresetType;

            Utilities.m_iPresetMainCategory = -1;
            m_iLastScrollPosition = 0;
        }
        else {
            // With no saved values the lesson opens on category 1 in the vocabulary section,
            // scrolled to the top.
            lastCategory = settings.getInt("LastLessonCategory", 1);
            lastType = settings.getInt("LastLessonType", Constants.kVocabularySection);
            m_iLastScrollPosition = settings.getInt("LastLessonContentScrollPosition", 0);
        }
        // The hiragana flag must be read before loadLessonContent, because the section HTML is
        // built with or without readings from it; the button image is switched only for the off
        // state.
        m_bDisplayHiragana = settings.getBoolean("LessonShowHiragana", true);
        if (!m_bDisplayHiragana)
            btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_closed, null));

        loadLessonContent(lastCategory, lastType);

        // The audio panel opens by default when nothing has been saved.
        m_bPanelIsOpen = settings.getBoolean("LessonOpenPanel", true);
        if (m_bPanelIsOpen)
            openPanel();

        // The speed button is hidden when Utilities reports that rate changes are unsupported, or
        // below API level N.
        if(!Utilities.m_bSupportSetAudioRate || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            btnPlaySpeed.setVisibility(View.GONE);

        // The hiragana toggle is only made visible for Japanese source text.
        if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
            btnDisplayHiragana.setVisibility(View.VISIBLE);

        // Only the free version builds a banner.
        if (!Utilities.m_bIsFullVersion)
            configureAds();

        return fragmentView;
    }

    private void findViews(View fragmentView) {
        // Display density, handed to the GestureWebView together with the handler that receives
        // its swipe messages.
        float pixel_factor = saveActivity.getResources().getDisplayMetrics().density;

        webView = fragmentView.findViewById(R.id.webView);
        // JavaScript is needed because highlighting and scrolling run through javascript: URLs
        // that call functions in the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Pinch zoom stays available but without the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // mWebClient intercepts the custom link schemes and runs the post-load scrolling and
        // highlighting.
        webView.setWebViewClient(mWebClient);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Swipe messages arrive in swipeHandler, where arg1 chooses the next or the previous
        // lesson.
        webView.setSwipeHandler(swipeHandler, pixel_factor);

        btnSwitchPanel = fragmentView.findViewById(R.id.btnSwitchPanel);
        btnRead = fragmentView.findViewById(R.id.btnRead);
        btnReadAll = fragmentView.findViewById(R.id.btnReadAll);
        btnPlayLoop = fragmentView.findViewById(R.id.btnPlayLoop);
        btnDisplayHiragana = fragmentView.findViewById(R.id.btnDisplayHiragana);
        btnPlaySpeed = fragmentView.findViewById(R.id.btnPlaySpeed);
        btnClosePanel = fragmentView.findViewById(R.id.btnClosePanel);

        btnVocabulary = fragmentView.findViewById(R.id.btnVocabulary);
        btnKeyTerm = fragmentView.findViewById(R.id.btnKeyTerm);
        btnConversation = fragmentView.findViewById(R.id.btnConversation);
        btnUsefulExpression = fragmentView.findViewById(R.id.btnUsefulExpression);
        btnUsefulInformation = fragmentView.findViewById(R.id.btnUsefulInformation);

        scrollViewButton = fragmentView.findViewById(R.id.scrollviewButton);
        leftBoundView = fragmentView.findViewById(R.id.leftBoundView);
        rightBoundView = fragmentView.findViewById(R.id.rightBoundView);

        layoutAudioPanel = fragmentView.findViewById(R.id.layoutAudioPanel);
        layoutLoadingPanel = fragmentView.findViewById(R.id.layoutLoadingPanel);
        layoutAdContainer = fragmentView.findViewById(R.id.adContainer);
    }

    private void setListeners() {
        btnSwitchPanel.setOnClickListener(clickSwitchPanel);
        btnRead.setOnClickListener(clickRead);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);
        btnClosePanel.setOnClickListener(clickClosePanel);

        btnVocabulary.setOnClickListener(clickVocabulary);
        btnKeyTerm.setOnClickListener(clickKeyTerm);
        btnConversation.setOnClickListener(clickConversation);
        btnUsefulExpression.setOnClickListener(clickUsefulExpression);
        btnUsefulInformation.setOnClickListener(clickUsefulInformation);

        leftBoundView.setOnClickListener(clickLeftBoundView);
        rightBoundView.setOnClickListener(clickRightBoundView);

        // Shows the arrow views at either end of the tab strip while more tabs lie off screen in
        // that direction.
        scrollViewButton.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Skips calls that arrive before layout, while the strip width is still 0.
                if(scrollViewButton.getWidth() <= 0)
                    return;

                int scrollX = scrollViewButton.getScrollX();
                if (scrollX > 1)
                    leftBoundView.setVisibility(View.VISIBLE);
                else
                    leftBoundView.setVisibility(View.INVISIBLE);

                // Example: a tab row 600 wide in a strip 400 wide gives a maximum scroll of 200;
                // the right arrow stays visible while scrollX is below 199, and the left arrow
                // shows once scrollX passes 1.
                int boundOffset = 1;
                if (scrollX < scrollViewButton.getChildAt(0).getMeasuredWidth() - scrollViewButton.getWidth() - boundOffset)
                    rightBoundView.setVisibility(View.VISIBLE);
                else
                    rightBoundView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds a smart banner AdView in code, empties the container, adds the banner and starts
     * loading it with a plain request. The listener callbacks only defer to the base class.
     */
    private void configureAds() {
        //Fill ad container
        layoutAdContainer.removeAllViews();

        // Instantiate an AdView view
        mAdView = new AdView(saveActivity);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        // The ad unit ID comes from the banner_ad_unit_id string resource.
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        layoutAdContainer.addView(mAdView);

        //Create ad target
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
    }

    /**
     * Removes the banner after a purchase. Setting mAdView to null makes onPause, onResume and
     * onDestroy skip it.
     */
    private void removeAds() {
        if(layoutAdContainer != null) {
            layoutAdContainer.removeAllViews();
            mAdView = null;
        }
    }

    @Override
    public void onPause() {
        // Audio keeps going only when background play is enabled and the service is playing right
        // now. In every other case this fragment's playback stops.
        boolean bNotPlaying = true;
        if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null && Utilities.playMusicService.isPlaying())
            bNotPlaying = false;

        // With false, a read-all queued for the next section survives the pause if background play
        // is on, and the service is not told to stop all its actions.
        if (bNotPlaying)
            stopAudioFunction(false);

        if (!Utilities.m_bIsFullVersion && mAdView != null)
            mAdView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Free version only: resumes the banner and asks the host activity, which must implement
        // DataPassListener, to show an interstitial ad.
        if (!Utilities.m_bIsFullVersion) {
            if (mAdView != null)
                mAdView.resume();

            FragmentActivity activity = getActivity();
            if (activity != null)
                ((DataPassListener)activity).passData("", "", "SHOW_INTERSTITIAL_AD", "1", null);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Without an activity or a window the method returns at once, so nothing is saved and
        // audio is not stopped here.
        if (getActivity() == null)
            return;
        if (getActivity().getWindow() == null)
            return;

        // The scroll position is stored in dp; for example scrollY 600 px at density 2.0 stores
        // 300, which onPageFinished later passes to window.scrollTo.
        float pixel_factor = saveActivity.getResources().getDisplayMetrics().density;
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LastLessonCategory", m_iCurMainCategory);
        editor.putInt("LastLessonType", m_iCurLessonType);
        editor.putInt("LastLessonIndex", m_iCurMainCatIndex);
        editor.putBoolean("LessonShowHiragana", m_bDisplayHiragana);
        editor.putBoolean("LessonOpenPanel", m_bPanelIsOpen);

        if (webView != null)
            editor.putInt("LastLessonContentScrollPosition", (int)(webView.getScrollY() / pixel_factor));

        // commit writes synchronously, so the values are on disk before the fragment goes away.
        editor.commit();

        // Full stop, including the service's audio actions, before the banner is destroyed.
        stopAudioFunction(true);

        if (!Utilities.m_bIsFullVersion && mAdView != null)
            mAdView.destroy();

        super.onDestroy();
    }

    private OnClickListener clickLeftBoundView = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping an arrow jumps the tab strip to that end and hides the arrow at once,
            // instead of waiting for the scroll callback.
            scrollViewButton.scrollTo(0, 0);
            leftBoundView.setVisibility(View.INVISIBLE);
        }
    };

    private OnClickListener clickRightBoundView = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The largest scroll offset is the width of the tab row minus the width of the strip.
            scrollViewButton.scrollTo(scrollViewButton.getChildAt(0).getMeasuredWidth() - scrollViewButton.getWidth(), 0);
            rightBoundView.setVisibility(View.INVISIBLE);
        }
    };

    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.arg1 == 1) {
                goNextLesson();
            }
            else if(msg.arg1 == 2) {
                goPrevLesson();
            }
        }
    };

    WebViewClient mWebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links look like 'scheme:value'. Only the text between the first and second colon is
            // kept as the value, and a link with no colon gets an empty value.
            String[] sLinkParts = url.split(":");
            String sScheme = sLinkParts[0];
            String sValue = "";
            if(sLinkParts.length > 1)
                sValue = sLinkParts[1];
            Utilities utility = new Utilities();

            // Opens the picture dialog for the category named in the link. Any exception, such as
            // a context that is not a FragmentActivity, is ignored, and the link is consumed in
            // either case.
            if (sScheme.equals("img")) {
                try {
                    FragmentManager manager = ((FragmentActivity)saveActivity).getSupportFragmentManager();
                    ShowPictureDialogFragment fragment = ShowPictureDialogFragment.newInstance();

                    Bundle params = new Bundle();
                    params.putString("Category", sValue);

                    fragment.setArguments(params);
                    fragment.show(manager, "dialog");
                }
                catch(Exception ex) {

                }

                return true;
            }
            else if (sScheme.equals("vid")) {
                // Any running read or read-all stops first. This also sets m_nNextReadIndex to -1,
                // so the tapped clip plays as a single item.
                stopAudioFunction(true);

                // The value is 'voiceID^^tableID^^readIndex' as written into %vid by the show
                // methods, for example '<voice>^^table-3-0-0^^3'.
                String[] voiceIndexArray = OtekLib.OtekStringSplit(sValue, "^^");

                m_sCurReadVoiceID = voiceIndexArray[0];

                if (voiceIndexArray.length > 1) {
                    // 'table-3-0-0' splits on '-' into four parts, and parts 1 to 3 (3, 0, 0)
                    // build the indicator ID. With fewer parts the highlighted ID is just
                    // 'indicator-'.
                    String[] indexes = OtekLib.OtekStringSplit(voiceIndexArray[1], "-");
                    String sIndicatorID = "";
                    if (indexes.length >= 4) {
                        sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexes[1]),
                                Integer.parseInt(indexes[2]), Integer.parseInt(indexes[3]));
                    }
                    sIndicatorID = String.format("indicator-%s", sIndicatorID);
                    highlightSentence(sIndicatorID);

                    // Setting m_iCurSentIndex makes a later Read or Read All start from the tapped
                    // row.
                    if (voiceIndexArray.length > 2)
                        m_iCurSentIndex = Integer.parseInt(voiceIndexArray[2]);
                }

                // The voice file is set up with a 500 ms delay, and playback is posted 500 ms
                // later through delayedRead. Any read still pending is cancelled first, so only
                // one stays queued.
                readAndSetVoiceFile(m_sCurReadVoiceID, 500);

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 500);

                return true;
            }
            else if (sScheme.equals("go")) {
                // 'top' and 'bottom' scroll through page script; 'bottom' uses the content height
                // from the last onPageFinished. An unknown value still consumes the link.
                if(sValue.equals("top")) {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }
                if(sValue.equals("bottom")) {
                    String javascriptString = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
                    webView.loadUrl(javascriptString);
                }
                if(sValue.equals("nextlesson")) {
                    goNextLesson();
                }
                if(sValue.equals("prevlesson")) {
                    goPrevLesson();
                }
                return true;
            }
            else if (sScheme.equals("bookmark")) {
                // Toggles the bookmark: an unmarked key becomes marked with action 1, and a marked
                // one is removed with action 0. The lists in memory change through setMark and the
                // database through updateChangeToBookmark.
                boolean bMark = !utility.checkIfMarked(arrayKeyData, arrayBookmark, sValue);
                int iMarkAction = 0;
                if(bMark)
                    iMarkAction = 1;

                utility.setMark(sValue, arrayKeyData, arrayBookmark, iMarkAction);
                updateChangeToBookmark(sValue, iMarkAction);
                return true;
            }

            // Any other scheme is left to the WebView to load normally.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Kept for the 'go:bottom' link.
            m_iWebContentHeight = view.getContentHeight();
            Utilities utility = new Utilities();

            // A preset target in Utilities wins over the saved scroll position. It is set back to
            // -1 right away, so only the first page load after it was set scrolls there.
            if (Utilities.m_iPresetIndexForScroll >= 0) {
                String sIndicatorID;
                String sTableID = String.format("table-%d-%d-%d", Utilities.m_iPresetIndexForScroll,
                        Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);

                sIndicatorID = utility.createFormattedIDForIndexes(Utilities.m_iPresetIndexForScroll,
                        Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);
                sIndicatorID = String.format("indicator-%s", sIndicatorID);

                String sFindTableID = sTableID;
                // In conversations the middle index is the row type, 0 for source and 1 for
                // translation, and only source rows have read entries. A preset on a translation
                // row therefore searches for the read entry of its source row: preset 2,1,4
                // scrolls to table-2-1-4 but matches table-2-0-4.
                if (m_iCurLessonType == Constants.kConversationSection && Utilities.m_iPresetSubIndexForScroll != 0) {
                    sFindTableID = String.format("table-%d-%d-%d", Utilities.m_iPresetIndexForScroll, 0,
                            Utilities.m_iPresetSubSubIndexForScroll);
                }

                Utilities.m_iPresetIndexForScroll = -1;
                // The scroll runs 200 ms after the load, while the search for the read index and
                // the highlight below run now.
                ScrollToTableRunnable r = new ScrollToTableRunnable(sTableID);
                new Handler().postDelayed(r, 200);

                // Linear search for the read entry whose table ID matches, so that Read then
                // starts from the target row. If nothing matches, m_iCurSentIndex keeps its value.
                for(int i = 0; i < arrayReadIndex.size(); i++) {
                    String sReadEntry = arrayReadIndex.get(i);
                    String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");

                    if (sReadEntryParts.length > 1) {
                        String sTempTableID = sReadEntryParts[1];

                        if (sTempTableID.equals(sFindTableID)) {
                            m_iCurSentIndex = i;
                            break;
                        }
                    }
                }

                highlightSentence(sIndicatorID);
            }
            else if (m_iLastScrollPosition > 0) {
                String javascriptString = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);

                m_iLastScrollPosition = 0;
                webView.loadUrl(javascriptString);
            }
            else {
                String javascriptString = String.format("javascript:window.scrollTo(0.0, %d.0);", 0);
                webView.loadUrl(javascriptString);
            }

            // Hides the loading overlay that the show methods turn on before building a page.
            layoutLoadingPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Carries a table ID into a scrollToTable call that is run later, with fallback index 0.
     */
    class ScrollToTableRunnable implements Runnable {
        private String sTableID;

        public ScrollToTableRunnable(String sTableID) {
            this.sTableID = sTableID;
        }

        public void run() {
            scrollToTable(sTableID, 0);
        }
    }

    /**
     * Sets the tab-strip arrows once layout has measured the tabs. Both are hidden when the tab
     * row fits; otherwise only the right one is shown, since loadLessonContent has just scrolled
     * the strip to its start.
     */
    private Runnable delayedUpdateBoundViewStatus = new Runnable() {
        @Override
        public void run() {
            if(scrollViewButton.getChildAt(0).getMeasuredWidth() <= scrollViewButton.getWidth()) {
                leftBoundView.setVisibility(View.INVISIBLE);
                rightBoundView.setVisibility(View.INVISIBLE);
            }
            else {
                rightBoundView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs when the player finishes one clip and decides what plays next. In read-all mode an item
     * repeats until the repeat setting is reached, and then the next list item plays. After the
     * last item the list restarts while looping or until the pass setting is reached, and then
     * reading moves to the next section, back to vocabulary, or to the next lesson, as the
     * settings decide. Outside read-all only the loop setting replays the last clip.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            boolean stopAudio = false;
            Utilities utility = new Utilities();

            if (m_nNextReadIndex != -1) {
                m_iWordSentReadingTimes += 1;
                // Example with the setting at 2: the first completion raises the count to 1 and
                // replays the same, already prepared clip through delayedRead. The second raises
                // it to 2, resets it and advances to the next item.
                if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes) {
                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                } else {
                    m_iWordSentReadingTimes = 0;
                    m_nNextReadIndex += 1;

                    if (m_nNextReadIndex < arrayReadIndex.size()) {
                        // m_iCurSentIndex follows the item being read, so a Read after a stop
                        // resumes near it.
                        m_iCurSentIndex = m_nNextReadIndex;

                        String sReadEntry = arrayReadIndex.get(m_nNextReadIndex);
                        String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");

                        String sVoiceID = sReadEntryParts[0];
                        readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay);

                        // Same table-ID parsing as for a tapped link; an entry with fewer than
                        // four dash parts gets no highlight.
                        String[] indexTable = OtekLib.OtekStringSplit(sReadEntryParts[1], "-");
                        String sIndicatorID = "";
                        if (indexTable.length >= 4)
                            sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexTable[1]),
                                    Integer.parseInt(indexTable[2]), Integer.parseInt(indexTable[3]));
                        if (sIndicatorID.length() > 0)
                            highlightSentence(String.format("indicator-%s", sIndicatorID));

                        String sTableID = sReadEntryParts[1];
                        scrollToTable(sTableID, 0);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                    } else {
                        // The end of the list counts one full pass.
                        m_iUnitReadingTimes += 1;
                        // Looping takes precedence over the pass limit, so with loop on the list
                        // restarts from its first item without end. The extra 500 ms on the voice
                        // setup and on the read gives a longer pause at the restart.
                        if (m_bPlayLoop) {
                            String sReadEntry = arrayReadIndex.get(0);
                            String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");

                            String sVoiceID = sReadEntryParts[0];
                            readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay + 500);
                            webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");

                            m_nNextReadIndex = 0;
                            m_iCurSentIndex = 0;
                            String[] indexTable = OtekLib.OtekStringSplit(sReadEntryParts[1], "-");
                            String sIndicatorID = "";
                            if (indexTable.length >= 4)
                                sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexTable[1]),
                                        Integer.parseInt(indexTable[2]), Integer.parseInt(indexTable[3]));
                            if (sIndicatorID.length() > 0)
                                highlightSentence(String.format("indicator-%s", sIndicatorID));

                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);
                        } else if (m_iUnitReadingTimes < Utilities.m_iUnitReadingTimes) {
                            String sReadEntry = arrayReadIndex.get(0);
                            String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");

                            String sVoiceID = sReadEntryParts[0];
                            readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay + 500);
                            webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");

                            m_nNextReadIndex = 0;
                            m_iCurSentIndex = 0;
                            String[] indexTable = OtekLib.OtekStringSplit(sReadEntryParts[1], "-");
                            String sIndicatorID = "";
                            if (indexTable.length >= 4)
                                sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexTable[1]),
                                        Integer.parseInt(indexTable[2]), Integer.parseInt(indexTable[3]));
                            if (sIndicatorID.length() > 0)
                                highlightSentence(String.format("indicator-%s", sIndicatorID));

                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);
                        } else {
                            // All passes are done: audio stops, and the next section is chosen
                            // from the visibility of the tab buttons in the fixed order
                            // vocabulary, key terms, conversation, useful expressions. Useful
                            // information is never chosen.
                            m_iUnitReadingTimes = 0;
                            stopAudioFunction(true);
                            stopAudio = true;

                            boolean bReadNext = false;
                            switch(m_iCurLessonType) {
                                case Constants.kVocabularySection:
                                    if (btnKeyTerm.getVisibility() == View.VISIBLE) {
                                        doClickKeyTerm();
                                        bReadNext = true;
                                    }
                                    else if (btnConversation.getVisibility() == View.VISIBLE) {
                                        doClickConversation();
                                        bReadNext = true;
                                    }
                                    else if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                                        doClickUsefulExpression();
                                        bReadNext = true;
                                    }
                                    break;
                                case Constants.kKeyTermSection:
                                    if (btnConversation.getVisibility() == View.VISIBLE) {
                                        doClickConversation();
                                        bReadNext = true;
                                    }
                                    else if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                                        doClickUsefulExpression();
                                        bReadNext = true;
                                    }
                                    break;
                                case Constants.kConversationSection:
                                    if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                                        doClickUsefulExpression();
                                        bReadNext = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // The read-all is posted only after the section switch, because a
                            // doClick method stops audio when the section changes and would cancel
                            // a read-all posted earlier. Clearing stopAudio keeps the stop at the
                            // end from cancelling it as well.
                            if(bReadNext) {
                                if (mDelayedReadAllHandler != null) {
                                    mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                    mDelayedReadAllHandler = null;
                                }
                                mDelayedReadAllHandler = new Handler();
                                mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                                stopAudio = false;
                            }
                            else {
                                // Nothing is left in this lesson. Auto recycle restarts from
                                // vocabulary; otherwise auto play next loads the next lesson. If
                                // doGoNextLesson fails because this is the last lesson or the next
                                // one is locked, nothing is queued and audio stays stopped.
                                if (Utilities.m_bAutoRecyclePlay) {
                                    doClickVocabulary();
                                    if (mDelayedReadAllHandler != null) {
                                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                        mDelayedReadAllHandler = null;
                                    }
                                    mDelayedReadAllHandler = new Handler();
                                    mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                                    stopAudio = false;
                                } else if (Utilities.m_bAutoPlayNext) {
                                    int error = doGoNextLesson();
                                    if (error == 0) {
                                        if (mDelayedReadAllHandler != null) {
                                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                            mDelayedReadAllHandler = null;
                                        }
                                        mDelayedReadAllHandler = new Handler();
                                        mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                                        stopAudio = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (m_bPlayLoop && m_sCurReadVoiceID.length() > 0) {
                readAndSetVoiceFile(m_sCurReadVoiceID, Utilities.m_readAllTimeDelay);

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
            }
            else
                stopAudio = true;

            if (stopAudio)
                stopAudioFunction(true);
        }
    };

    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            // mDelayedReadHandler is cleared first, so the field no longer reports a pending read
            // once playback has begun.
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            // finishPlaying is set as the completion listener on every start, so whichever clip
            // plays next hands control back to it.
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
            btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.stop_read, null));
        }
    };

    private Runnable delayedReadAll = new Runnable() {
        @Override
        public void run() {
            // Starts Read All on whichever section is showing when it fires, which lets automatic
            // reading switch sections first and read afterwards.
            doClickReadAll();
        }
    };

    private OnClickListener clickSwitchPanel = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Chooses by the panel's actual visibility rather than by m_bPanelIsOpen.
            if (layoutAudioPanel.getVisibility() != View.VISIBLE)
                openPanel();
            else
                closePanel();
        }
    };

    private OnClickListener clickRead = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Utilities utility = new Utilities();
            boolean bStopReading = false;
            boolean bPlayingBackgroundAudio = false;

            // The service is only asked whether it is playing when background play is on.
            if (Utilities.m_bBackgroundPlay)
                bPlayingBackgroundAudio = Utilities.playMusicService.isPlaying();

            // Any running playback, read-all, pending delayed read or read-all queued for the next
            // section makes the Read button act as Stop.
            if (bPlayingBackgroundAudio || m_bReadingAll || Utilities.IsPlayingAudio() || mDelayedReadHandler != null
                    || mDelayedReadAllHandler != null)
                bStopReading = true;

            if (bStopReading)
                stopAudioFunction(true);
            else if (arrayReadIndex.size() > 0) {
                // Any index from size-1 upward restarts at 0, so the last item is never the start
                // point and reading begins at the top instead. An empty read list reads nothing.
                if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size() - 1)
                    m_iCurSentIndex = 0;

                // Reading starts from m_iCurSentIndex, such as the row last tapped or reported by
                // the service.
                String sReadEntry = arrayReadIndex.get(m_iCurSentIndex);
                String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");
                String sVoiceID = sReadEntryParts[0];
                // Remembered so that finishPlaying can replay this clip while loop is on.
                m_sCurReadVoiceID = sVoiceID;
                // A running read-all would have taken the stop branch, so m_nNextReadIndex is
                // still -1 here and finishPlaying treats this clip as a single item.
                readAndSetVoiceFile(sVoiceID, 500);

                String sTableID = sReadEntryParts[1];
                scrollToTable(sTableID, 0);

                String sIndicatorID = "";
                String[] indexTable = OtekLib.OtekStringSplit(sReadEntryParts[1], "-");
                if (indexTable.length >= 4)
                    sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexTable[1]),
                            Integer.parseInt(indexTable[2]), Integer.parseInt(indexTable[3]));
                if (sIndicatorID.length() > 0)
                    highlightSentence(String.format("indicator-%s", sIndicatorID));

                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                // Playback starts 500 ms after the voice file was set up with its own 500 ms
                // delay.
                mDelayedReadHandler.postDelayed(delayedRead, 500);
            }
        }
    };

    private OnClickListener clickReadAll = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickReadAll();
        }
    };

    private OnClickListener clickPlaySpeed = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Cycles the speed setting 1 → 2 → 3 → 4 → 0 → 1, and any other value goes to 2.
            // Through setPlaySpeedButtonImage the button images run speed_1x → speed_085x →
            // speed_070x → speed_050x → speed_120x.
            int iSpeedID;
            if (Utilities.m_iReadSpeed == 4)
                iSpeedID = 0;
            else if (Utilities.m_iReadSpeed == 3)
                iSpeedID = 4;
            else if (Utilities.m_iReadSpeed == 2)
                iSpeedID = 3;
            else if (Utilities.m_iReadSpeed == 0)
                iSpeedID = 1;
            else
                iSpeedID = 2;
            Utilities.m_iReadSpeed = iSpeedID;
            setPlaySpeedButtonImage(iSpeedID);

            Utilities utility = new Utilities();
            // The factor for the new setting is applied to the player at once and saved as
            // PlaySoundSpeed; apply writes it in the background.
            float rate = utility.getReadSpeedFactor(iSpeedID);
            Utilities.setRate(rate);

            SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PlaySoundSpeed", iSpeedID);
            editor.apply();
        }
    };

    private OnClickListener clickPlayLoop = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // Toggles looping for this fragment and, with background play on, for the service as
            // well, so that both playback paths follow the same flag.
            if(m_bPlayLoop) {
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.unloop_status, null));
                m_bPlayLoop = false;
            }
            else {
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.loop_status, null));
                m_bPlayLoop = true;
            }
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null)
                    Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };

    private OnClickListener clickDisplayHiragana = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // Audio stops because the page is rebuilt and the read list is replaced.
            stopAudioFunction(true);

            float pixel_factor = saveActivity.getResources().getDisplayMetrics().density;
            // The current scroll is converted to dp and then scaled by kHeightRatioForHiraganaON.
            // For example 1190 becomes 1000 when readings are hidden, and 1000 becomes 1190 when
            // they are shown, so onPageFinished lands near the same row.
            m_iLastScrollPosition = (int)(webView.getScrollY() / pixel_factor);

            if(m_bDisplayHiragana) {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_closed, null));
                m_bDisplayHiragana = false;

                m_iLastScrollPosition = (int)(m_iLastScrollPosition / kHeightRatioForHiraganaON);
            }
            else {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_openned, null));
                m_bDisplayHiragana = true;

                m_iLastScrollPosition = (int)(m_iLastScrollPosition * kHeightRatioForHiraganaON);
            }
            layoutLoadingPanel.setVisibility(View.VISIBLE);

            //Reset web content
            if (m_iCurLessonType == Constants.kVocabularySection)
                showVocabularySection();
            if (m_iCurLessonType == Constants.kKeyTermSection)
                showKeyTermSection();
            if (m_iCurLessonType == Constants.kConversationSection)
                showConversationSection();
            if (m_iCurLessonType == Constants.kUsefulExpressionSection)
                showUsefulExpressionSection();
            if (m_iCurLessonType == Constants.kUsefulInformationSection)
                doClickUsefulInformation();
        }
    };

    private OnClickListener clickClosePanel = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            closePanel();
        }
    };

    private OnClickListener clickVocabulary = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickVocabulary();
        }
    };

    private OnClickListener clickKeyTerm = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickKeyTerm();
        }
    };

    private OnClickListener clickConversation = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickConversation();
        }
    };

    private OnClickListener clickUsefulExpression = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickUsefulExpression();
        }
    };

    private OnClickListener clickUsefulInformation = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            doClickUsefulInformation();
        }
    };

    /**
     * Writes one bookmark change to the user database. The key must split on '-' into five
     * integers: category, section type, row, column and array index. A new bookmark's title is
     * those five numbers each followed by '^' and then the row text for that section; for example
     * key '5-1-3-0-0' gives '5^1^3^0^0^' followed by the text.
     */
    private void updateChangeToBookmark(String sKeyData, int iMarkAction) {
        Utilities utility = new Utilities();
        UserDataAccess udbHelper = new UserDataAccess(saveActivity);

        if(iMarkAction == 1) {
            String[] sKeyParts = OtekLib.OtekStringSplit(sKeyData, "-");
            int iCategoryID = Integer.parseInt(sKeyParts[0]);
            int iWorkType = Integer.parseInt(sKeyParts[1]);
            int iRowIndex = Integer.parseInt(sKeyParts[2]);
            int iColIndex = Integer.parseInt(sKeyParts[3]);
            int iArrayIndex = Integer.parseInt(sKeyParts[4]);

            String sItemTitle = String.format("%d^%d^%d^%d^%d^", iCategoryID, iWorkType, iRowIndex, iColIndex, iArrayIndex);
            // A section type outside the four listed adds no text, leaving only the number prefix
            // as the title.
            switch (iWorkType) {
                case Constants.kVocabularySection:
                    sItemTitle += utility.getVocabularyTextData(arrayVocabulary, iRowIndex, iColIndex, iArrayIndex);
                    break;
                case Constants.kKeyTermSection:
                    sItemTitle += utility.getVocabularyTextData(arrayKeyTerm, iRowIndex, iColIndex, iArrayIndex);
                    break;
                case Constants.kConversationSection:
                    sItemTitle += utility.getConversationTextData(arrayDialog, iRowIndex, iColIndex, iArrayIndex);
                    break;
                case Constants.kUsefulExpressionSection:
                    sItemTitle += utility.getUsefulExpressionTextData(arrayExpressionGroup, iRowIndex, iColIndex, iArrayIndex);
                    break;
                default:
                    break;
            }

            udbHelper.addItemToBookmark(sKeyData, sItemTitle);
        }
        else
            udbHelper.removeItemFromBookmark(sKeyData);

        //Clear last selection information in bookmark
        SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
    }

    /**
     * Moves to the previous entry of Utilities.m_arrayCategory and opens its vocabulary section
     * with a slide-in animation. At the first entry, or when that entry's category ID is not
     * positive, a toast is shown instead.
     */
    private void goPrevLesson() {
        int prevCategory = -1;

        if (m_iCurMainCatIndex > 0)
            prevCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex - 1).m_iCategoryID;
        if (prevCategory > 0) {
            Animation slide_in_left = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(slide_in_left);

            loadLessonContent(prevCategory, Constants.kVocabularySection);
        }
        else
            Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers the paid version. Buy Now passes BUY_PRO_VERSION to the host activity through
     * DataPassListener, and the other button only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String sMsgText = saveActivity.getString(R.string.IfPurchaseNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        builder.setMessage(sMsgText);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        ((DataPassListener)saveActivity).passData("LessonFragment",
                                "", "BUY_PRO_VERSION", "0", null);
                    }
                });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        builder.show();
    }

    /**
     * Loads the next entry of Utilities.m_arrayCategory in lesson mode 1 and returns 0. It returns
     * -1 at the last entry or for a category ID that is not positive, and -2 without loading when
     * the free version reaches a category ID of 7 or more. goNextLesson turns these codes into
     * messages, and automatic reading continues only on 0.
     */
    private int doGoNextLesson() {
        int nextCategory = -1;

        if (m_iCurMainCatIndex < Utilities.m_arrayCategory.size() - 1)
            nextCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex + 1).m_iCategoryID;
        if (nextCategory <= 0)
            return -1;

        int iError = 0;
        if (!Utilities.m_bIsFullVersion && nextCategory >= 7) {
            iError = -2;
        }

        if (iError != -2) {
            Animation slide_in_right = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
            webView.startAnimation(slide_in_right);

            loadLessonContent(nextCategory, 1);
        }

        return iError;
    }

    private void goNextLesson() {
        int iError = doGoNextLesson();

        if(iError == -2) {
            showBuyProVersionMessage();
        }
        else if(iError == -1) {
            Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties all section caches so that every section rereads its data for the new lesson.
     */
    private void resetWebContent() {
        m_sVocabularyWebContentBody = "";
        m_sKeyTermWebContentBody = "";
        m_sConversationWebContentBody = "";
        m_sUsefulExpressionWebContentBody = "";
        m_sUsefulInformationWebContentBody = "";
    }

    /**
     * Switches to a lesson. Audio stops and the caches are cleared first, so the next section
     * shown reads fresh data for iCategory. The optional tabs are then decided and the requested
     * section is shown. The key-term tab appears only when the database holds key terms for the
     * category, and the useful-information tab only when the matching chapter file exists in the
     * assets.
     */
    private void loadLessonContent(int iCategory, int iLessonMode) {
        stopAudioFunction(true);
        resetWebContent();

        //Check if there are any key terms loaded
        DataAccess dbHelper = new DataAccess(saveActivity);
        int iDataCount = dbHelper.getDataCountByCategory("KEYTERM", iCategory);
        if (iDataCount > 0)
            btnKeyTerm.setVisibility(View.VISIBLE);
        else
            btnKeyTerm.setVisibility(View.GONE);

        //Check if there are any useful information loaded
        String sFileName;
        // Simplified Chinese uses a '-cn' chapter file: category 4 gives chapter4-cn.htm,
        // otherwise chapter4.htm. doClickUsefulInformation builds the same name.
        if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
            sFileName = String.format("chapter%d-cn.htm", iCategory);
        else
            sFileName = String.format("chapter%d.htm", iCategory);

        boolean bFileExist = false;
        try {
            String [] fileList;
            AssetManager assetManager = saveActivity.getAssets();
            fileList = assetManager.list("UsefulImformation_jpg");
            for (String fileStr: fileList) {
                if(fileStr.equals(sFileName)) {
                    bFileExist = true;
                    break;
                }
            }
        }
        catch (IOException e) {
        }
        // If the asset list cannot be read, bFileExist stays false and the tab is hidden.
        if (bFileExist)
            btnUsefulInformation.setVisibility(View.VISIBLE);
        else
            btnUsefulInformation.setVisibility(View.GONE);

        // The list position is only looked up again when the category actually changes.
        if (m_iCurMainCategory != iCategory) {
            m_iCurMainCategory = iCategory;
            m_iCurMainCatIndex = Utilities.getCategoryIndex(m_iCurMainCategory);
        }

        // Tab visibility must be set before this, because doClickUsefulInformation returns early
        // while its tab is hidden. A mode that matches none of the five shows no section.
        if (iLessonMode == Constants.kVocabularySection)
            doClickVocabulary();
        if (iLessonMode == Constants.kKeyTermSection)
            doClickKeyTerm();
        if (iLessonMode == Constants.kConversationSection)
            doClickConversation();
        if (iLessonMode == Constants.kUsefulExpressionSection)
            doClickUsefulExpression();
        if (iLessonMode == Constants.kUsefulInformationSection)
            doClickUsefulInformation();

        // After a lesson change the tab strip returns to its start and any read-all position is
        // dropped. The arrow update waits 500 ms so that the tab row has been measured.
        scrollViewButton.scrollTo(0, 0);
        m_nNextReadIndex = -1;

        Handler handler = new Handler();
        handler.postDelayed(delayedUpdateBoundViewStatus, 500);
    }

    //////////////////////////////////////////////////////
    // Động HTML section
    //////////////////////////////////////////////////////
    private void highlightSentence(String sID) {
        // Calls the page's hideindicator() and then showindicator(id), so only one row is marked
        // at a time. The ID goes inside single quotes in the script, and both functions must be
        // defined by the loaded page.
        webView.loadUrl("javascript:hideindicator();");

        String javascriptString = "javascript:showindicator('" + sID + "');";
        webView.loadUrl(javascriptString);
    }

    private void scrollToTable(String sTableID, int iFallbackTableIndex) {
        // Calls the page's scrollToTable script function with the table ID passed twice and the
        // fallback index as the third argument.
        String javascriptString = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)",
                sTableID, sTableID, iFallbackTableIndex);
        webView.loadUrl(javascriptString);
    }

    /**
     * Picks the audio format for voice sID: getVoiceData returning 0 selects the .aac file name,
     * and any other value selects .mp3. The chosen file is set as the current voice through
     * Utilities.setVoiceFile with the given delay, and its full path under Utilities.FILE_PATH is
     * returned.
     */
    private String readAndSetVoiceFile(String sID, long delay) {
        String sFileName = "word_audio_file.aac";
        String sFullPath;
        int iFileType = 0;

        DataAccess dbHelper = new DataAccess(saveActivity);
        iFileType = dbHelper.getVoiceData(sID, "word_audio_file.aac", "word_audio_file.mp3");

        if(iFileType == 0) {
            sFileName = "word_audio_file.aac";
            Utilities.setVoiceFile(saveActivity, sFileName, true, delay);
            sFullPath = Utilities.FILE_PATH + sFileName;
        }
        else {
            sFileName = "word_audio_file.mp3";
            Utilities.setVoiceFile(saveActivity, sFileName, true, delay);
            sFullPath = Utilities.FILE_PATH + sFileName;
        }

        return sFullPath;
    }

    /**
     * Common stop and reset. It cancels the pending delayed read, stops the player, clears the
     * read-all state, the repeat counters and the remembered voice ID, restores the Read and Read
     * All buttons and lets the screen turn off. With bReleaseAudioFile true it also tells the
     * service to stop all its actions. Nothing happens when the fragment has no activity or
     * window.
     */
    private void stopAudioFunction(boolean bReleaseAudioFile) {
        if (getActivity() == null)
            return;
        if (getActivity().getWindow() == null)
            return;

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        // A read-all queued for the next section is cancelled as well, except by a pause while the
        // background service is doing the reading.
        if (mDelayedReadAllHandler != null && (bReleaseAudioFile || !Utilities.m_bBackgroundPlay)) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }
        if (bReleaseAudioFile && Utilities.playMusicService != null)
            Utilities.playMusicService.stopAllAudioActions();

        Utilities.stopAudio();
        m_sCurReadVoiceID = "";

        m_nNextReadIndex = -1;
        m_bReadingAll = false;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadingTimes = 0;
        // The buttons are only restored once findViews has set them.
        if (btnReadAll != null) {
            btnReadAll.setEnabled(true);
            btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.read, null));
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //////////////////////////////////////////////////////////////////////
    //Lesson title HTML -- templates/lesson-title-template.htm
    //Load Category content
    //////////////////////////////////////////////////////////////////////
    private String getLessonTitleHtml() {
        // Builds the lesson heading from lesson-title-template.htm for the current category:
        // %image becomes the 1-based position, %english a heading such as '3. <name>', and
        // %translation the traditional Chinese, simplified Chinese or Japanese name, depending on
        // the translation language.
        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib myJapaneseLib = new OtekJapaneseLib();
        StringBuilder sb = new StringBuilder("");

        String sItem, sTempFilePath;

        //Get the cate index
        ContentCategory category = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);

        //Caption in three languages
        sTempFilePath = "templates/lesson-title-template.htm";

        String sHeading;

        String sTempData = OtekLib.getTextFromFileInResource(sTempFilePath, saveActivity);
        sTempData = sTempData.replace("%image", (m_iCurMainCatIndex + 1) + "");
        // For Japanese source text with hiragana on, the <H>...</H> readings become ruby markup.
        // With hiragana off, the <K> tags are stripped and the <H> text is removed, leaving the
        // plain title.
        if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
            String sTitle = "";
            if(m_bDisplayHiragana)
                sTitle = myJapaneseLib.setRubyTagToJapaneseText(category.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
            else {
                sTitle = category.m_sJpnName.replace("<K>", "");
                sTitle = sTitle.replace("</K>", "");
                sTitle = otekLib.removeTextWithingMarks(sTitle, "<H>", "</H>", true);
            }

            sHeading = String.format("%d. %s", m_iCurMainCatIndex + 1, sTitle);
        }
        else
            sHeading = String.format("%d. %s", m_iCurMainCatIndex + 1, category.m_sEngName);
        sTempData = sTempData.replace("%english", sHeading);
        sTempData = sTempData.replace("%indicator_width", kIndicatorColumnWidth);
        sTempData = sTempData.replace("%pic_col_width", "90");
        sTempData = sTempData.replace("%pic_width", "90");

        String sTranslation = category.m_sTChName;
        if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
            sTranslation = category.m_sSChName;
        else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
            sTranslation = category.m_sJpnName;
        sTempData = sTempData.replace("%translation", sTranslation);
        sItem = sTempData;

        return sb.append(sItem).toString();
    }

    private void closePanel() {
        // Closing the panel stops a running read-all only; a single read keeps playing.
        if (m_bReadingAll)
            stopAudioFunction(true);

        layoutAudioPanel.setVisibility(View.GONE);
        btnSwitchPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.open_panel, null));
        m_bPanelIsOpen = false;
    }

    private void openPanel() {
        layoutAudioPanel.setVisibility(View.VISIBLE);
        btnSwitchPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.close_panel, null));
        m_bPanelIsOpen = true;
    }

    /**
     * Starts reading the whole shown section from m_iCurSentIndex, either inside this fragment or
     * through the background service.
     */
    private void doClickReadAll() {
        Utilities utility = new Utilities();

        // Resets any earlier playback and the counters before starting over; this also sets
        // m_bReadingAll false until the end of this method.
        stopAudioFunction(true);
        // A section without readable rows has nothing to read.
        if (arrayReadIndex.size() == 0)
            return;

        // Same restart rule as the Read button: a start index of -1, or one at or after the last
        // item, begins at 0.
        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size() - 1)
            m_iCurSentIndex = 0;

        m_nNextReadIndex = m_iCurSentIndex;
        String sReadEntry = arrayReadIndex.get(m_nNextReadIndex);
        String[] sReadEntryParts = OtekLib.OtekStringSplit(sReadEntry, "^^");

        String[] indexTable = OtekLib.OtekStringSplit(sReadEntryParts[1], "-");
        String sIndicatorID = "";
        if (indexTable.length >= 4)
            sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexTable[1]),
                    Integer.parseInt(indexTable[2]), Integer.parseInt(indexTable[3]));
        if (sIndicatorID.length() > 0)
            highlightSentence(String.format("indicator-%s", sIndicatorID));

        // Reading from the first item scrolls to the page top; any other start scrolls to that
        // item's table.
        if (m_nNextReadIndex == 0)
            webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
        else
            scrollToTable(sReadEntryParts[1], 0);

        // With background play, the service gets a copy of the list, m_iCurSentIndex, the loop
        // flag and this fragment as listener. The copy stays intact when a later section rebuild
        // clears arrayReadIndex in place. Otherwise the first item plays here and finishPlaying
        // carries on.
        if (Utilities.m_bBackgroundPlay) {
            int iCurIndex = m_iCurSentIndex;
            ArrayList cloneArrayReadIndex = new ArrayList(arrayReadIndex);
            Utilities.playMusicService.setArrayList(cloneArrayReadIndex, 0, iCurIndex, m_bPlayLoop, 0, this);
        } else {
            String sVoiceID = sReadEntryParts[0];
            readAndSetVoiceFile(sVoiceID, 500);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500);
        }

        // Read All stays disabled and the Read button shows the stop image until stopAudioFunction
        // resets them, and the screen stays on for the whole run.
        btnReadAll.setEnabled(false);
        btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.stop_read, null));
        m_bReadingAll = true;

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Maps a speed setting to its button image: 4, 3, 2 and 0 have their own images, and any other
     * value, including 1, shows speed_1x.
     */
    private void setPlaySpeedButtonImage(int iSpeedMode) {
        int iImageID;

        iImageID = R.drawable.speed_1x;
        if (iSpeedMode == 4)
            iImageID = R.drawable.speed_050x;
        else if (iSpeedMode == 3)
            iImageID = R.drawable.speed_070x;
        else if (iSpeedMode == 2)
            iImageID = R.drawable.speed_085x;
        else if (iSpeedMode == 0)
            iImageID = R.drawable.speed_120x;

        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(iImageID));
    }

    //////////////////////////////////////////////////////////////////////
    //Preload Vocabulary recording beginning -- recording with text template
    //Load Category content
    //////////////////////////////////////////////////////////////////////
    private void doClickVocabulary() {
        // Selects the vocabulary tab and draws it. Audio stops only when coming from another
        // section, but the page and the read list are rebuilt even when vocabulary is already
        // shown.
        if (m_iCurLessonType != Constants.kVocabularySection)
            stopAudioFunction(true);
        m_iCurLessonType = Constants.kVocabularySection;

        btnVocabulary.setSelected(true);
        btnKeyTerm.setSelected(false);
        btnConversation.setSelected(false);
        btnUsefulExpression.setSelected(false);
        btnUsefulInformation.setSelected(false);

        showVocabularySection();
    }

    /**
     * Renders the vocabulary section. Each word becomes one row with table ID 'table-<row>-0-0', a
     * %vid link 'voice^^tableID^^readIndex' and a bookmark key, and adds 'voice^^tableID' to
     * arrayReadIndex, so the read index in each link equals the row number. The page is the HTML
     * head, the lesson title, the rows and the bottom links, loaded with the asset folder as base
     * URL.
     */
    private void showVocabularySection() {
        // Returns with nothing drawn when no categories are loaded, since building the title
        // indexes that list.
        if(Utilities.m_arrayCategory.size() <= 0)
            return;

        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

        String sTempData, sTemp;
        String sRowTemplate, sImagePath;

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        if(m_sVocabularyWebContentBody.length() <= 0) {
            //reading all data in one category beginning ------------
            DataAccess dbHelper = new DataAccess(saveActivity);
            dbHelper.readVocabulary(m_iCurMainCategory, "VOCABULARY", arrayVocabulary);

            //Preload all picture from same category here
            List<String> listFileNames = new ArrayList<String>();
            // Collects every picture name of every word, all language variants included, and
            // passes them to getImagesDataByList in one call.
            for(int row = 0; row < arrayVocabulary.size(); row++) {
                WordData data = arrayVocabulary.get(row);
                String sPictureID = data.m_sPictureID;
                String[] sAllPictureID = OtekLib.OtekStringSplit(sPictureID, "^^");

                for(int j = 0; j < sAllPictureID.length; j++)
                    listFileNames.add(sAllPictureID[j]);
            }
            dbHelper.getImagesDataByList(listFileNames);
        }

        //Start create content in html
        arrayReadIndex.clear();
        // After a rebuild, -1 makes Read start from the first row.
        m_iCurSentIndex = -1;
        int iWorkType = Constants.kVocabularySection;
        StringBuilder sb = new StringBuilder("");
        Utilities utility = new Utilities();
        String sEngAudio = "", sRowData = "", sNewTempFilePath;
        utility.loadVocabularyBookmarkInfo(saveActivity, m_iCurMainCategory, iWorkType, arrayVocabulary, arrayKeyData, arrayBookmark);

        //Generate category title.
        sImagePath = getLessonTitleHtml();
        sb.append(sImagePath);

        sImagePath = FileLib.getExternalDataFileDir(saveActivity) + "/images/";

        sNewTempFilePath = "templates/vocabulary-with-picture-template.htm";
        sRowTemplate = OtekLib.getTextFromFileInResource(sNewTempFilePath, saveActivity);

        // Loop for each word
        for(int row = 0; row < arrayVocabulary.size(); row++) {
            WordData data = arrayVocabulary.get(row);

            sRowData = sRowTemplate;

            String sTableID = String.format("table-%d-0-0", row);
            String sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(row, 0, 0));

            sEngAudio = data.m_sEngAudioID;
            // Picture IDs are separated by '^^', one per language: index 0 is the default, 1 is
            // used for simplified Chinese and 2 for Japanese. A missing variant falls back to
            // index 0, so 'a^^b' with Japanese uses 'a'.
            String[] sAllPictureName = OtekLib.OtekStringSplit(data.m_sPictureID, "^^");
            sTemp = sAllPictureName[0];
            if (sAllPictureName.length > 1) {
                if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                    if (sAllPictureName.length > 1)
                        sTemp = sAllPictureName[1];
                }
                else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                    if (sAllPictureName.length > 2)
                        sTemp = sAllPictureName[2];
                }
            }
            // Resolves to '<external data dir>/images/<name>.jpg'.
            sTemp = String.format("%s%s.%s", sImagePath, sTemp, "jpg");
            sRowData = sRowData.replace("%image", sTemp);

            // The read index in the link is the list size before this row is added, which is the
            // row's own position in arrayReadIndex.
            sTemp = String.format("%s^^%s^^%d", sEngAudio, sTableID, arrayReadIndex.size());
            sRowData = sRowData.replace("%vid", sTemp);

            String sEnglish = data.m_sEngName;
            if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                String sTitle = "";
                if(m_bDisplayHiragana)
                    sTitle = otekJapaneseLib.setRubyTagToJapaneseText(data.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
                else {
                    sTitle = data.m_sJpnName.replace("<K>", "");
                    sTitle = sTitle.replace("</K>", "");
                    sTitle = otekLib.removeTextWithingMarks(sTitle, "<H>", "</H>", true);
                }
                sEnglish = sTitle;
            }
            sRowData = sRowData.replace("%english", sEnglish);

            String sTranslation = data.m_sTChName;
            if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                sTranslation = data.m_sSChName;
            else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
                sTranslation = data.m_sJpnName;
            sRowData = sRowData.replace("%translation", sTranslation);

            sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
            sRowData = sRowData.replace("%pic_col_width", "90");
            sRowData = sRowData.replace("%pic_width", "90");

            sRowData = sRowData.replace("%tableid", sTableID);
            sRowData = sRowData.replace("%indicatorid", sIndicatorID);

            String sDataKey = utility.getKeyFromIndexes(m_iCurMainCategory, iWorkType, row, 0, 0);
            String sIconType = "s1_phrase";
            // Marked rows get icon type 's2' and all others 's1_phrase'.
            if (utility.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey))
                sIconType = "s2";
            sRowData = sRowData.replace("%datakey", sDataKey);
            sRowData = sRowData.replace("%icontype", sIconType);

            sb.append(sRowData);

            String sReadEntry = String.format("%s^^%s", sEngAudio, sTableID);
            arrayReadIndex.add(sReadEntry);
        }

        sTempData = getBottomTemplateHtml();
        sb.append(sTempData);

        // The head template is sized to the screen width in dp and to the user's font size from
        // Utilities.
        sTemp = otekLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, -1, Utilities.m_iFontSize, 0, 0, 0, 0,
                "templates/header-template.htm", "contentstyle", "", "");

        m_sVocabularyWebContentBody = sb.toString();
        sTemp = sTemp + m_sVocabularyWebContentBody + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/",sTemp,"text/html", "utf-8", null);
    }

    private void doClickKeyTerm() {
        // Same tab-selection pattern as doClickVocabulary, for key terms.
        if (m_iCurLessonType != Constants.kKeyTermSection)
            stopAudioFunction(true);
        m_iCurLessonType = Constants.kKeyTermSection;

        btnVocabulary.setSelected(false);
        btnKeyTerm.setSelected(true);
        btnConversation.setSelected(false);
        btnUsefulExpression.setSelected(false);
        btnUsefulInformation.setSelected(false);

        showKeyTermSection();
    }

    /**
     * Renders key terms in the same way as vocabulary, with one row, read entry and bookmark key
     * per term. Terms without a picture use vocabulary-template.htm instead of the picture
     * template.
     */
    private void showKeyTermSection() {
        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        String sTemp, sTempData, sPictureRowTemplate, sImagePath;
        String sTempFilePath2;

        if(m_sKeyTermWebContentBody.length() <= 0) {
            //reading all data in one category beginning ------------
            DataAccess dbHelper = new DataAccess(saveActivity);
            dbHelper.readVocabulary(m_iCurMainCategory, "KEYTERM", arrayKeyTerm);

            //Preload all picture from same category here
            List<String> listFileNames = new ArrayList<String>();
            for(int row = 0; row < arrayKeyTerm.size(); row++) {
                WordData data = arrayKeyTerm.get(row);
                String sPictureID = data.m_sPictureID;
                String[] sAllPictureID = OtekLib.OtekStringSplit(sPictureID, "^^");

                for(int j = 0; j < sAllPictureID.length; j++)
                    listFileNames.add(sAllPictureID[j]);
            }
            dbHelper.getImagesDataByList(listFileNames);
        }

        //Start create content in html
        arrayReadIndex.clear();
        m_iCurSentIndex = -1;
        int iWorkType = Constants.kKeyTermSection;
        StringBuilder sb = new StringBuilder("");
        Utilities utility = new Utilities();
        String sEngAudio = "", sRowData = "", sNewTempFilePath;
        utility.loadVocabularyBookmarkInfo(saveActivity, m_iCurMainCategory, iWorkType, arrayKeyTerm, arrayKeyData, arrayBookmark);

        //Generate category title.
        sTemp = getLessonTitleHtml();
        sb.append(sTemp);

        sImagePath = FileLib.getExternalDataFileDir(saveActivity) + "/images/";

        sTempFilePath2 = "templates/vocabulary-template.htm";
        sTempFilePath2 = OtekLib.getTextFromFileInResource(sTempFilePath2, saveActivity);

        sNewTempFilePath = "templates/vocabulary-with-picture-template.htm";
        sPictureRowTemplate = OtekLib.getTextFromFileInResource(sNewTempFilePath, saveActivity);

        // Loop for each key term
        for(int row = 0; row < arrayKeyTerm.size(); row++) {
            WordData data = arrayKeyTerm.get(row);

            //Decide if picture is needed
            if (data.m_sPictureID.length() > 0) {
                //Choose st_vocabulary_with_picture
                sRowData = sPictureRowTemplate;
            }
            else {
                // st_vocabulary_without_picture
                sRowData = sTempFilePath2;
            }

            String sTableID = String.format("table-%d-0-0", row);
            String sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(row, 0, 0));

            sEngAudio = data.m_sEngAudioID;

            if(data.m_sPictureID.length() > 0) {
                String[] sAllPictureName = OtekLib.OtekStringSplit(data.m_sPictureID, "^^");
                sTemp = sAllPictureName[0];
                if (sAllPictureName.length > 1) {
                    if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                        if (sAllPictureName.length > 1)
                            sTemp = sAllPictureName[1];
                    }
                    else if (Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                        if (sAllPictureName.length > 2)
                            sTemp = sAllPictureName[2];
                    }
                }
                sTemp = String.format("%s%s.%s", sImagePath, sTemp, "jpg");
                sRowData = sRowData.replace("%image", sTemp);
            }

            // As in vocabulary, the read index in the link equals the term's row number, because
            // every term adds exactly one read entry.
            sTemp = String.format("%s^^%s^^%d", sEngAudio, sTableID, arrayReadIndex.size());
            sRowData = sRowData.replace("%vid", sTemp);

            String sEnglish = data.m_sEngName;
            if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                String sTitle = "";
                if(m_bDisplayHiragana)
                    sTitle = otekJapaneseLib.setRubyTagToJapaneseText(data.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
                else {
                    sTitle = data.m_sJpnName.replace("<K>", "");
                    sTitle = sTitle.replace("</K>", "");
                    sTitle = otekLib.removeTextWithingMarks(sTitle, "<H>", "</H>", true);
                }
                sEnglish = sTitle;
            }
            sRowData = sRowData.replace("%english", sEnglish);

            String sTranslation = data.m_sTChName;
            if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                sTranslation = data.m_sSChName;
            else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
                sTranslation = data.m_sJpnName;
            sRowData = sRowData.replace("%translation", sTranslation);

            sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
            sRowData = sRowData.replace("%pic_col_width", "90");
            sRowData = sRowData.replace("%pic_width", "90");

            sRowData = sRowData.replace("%tableid", sTableID);
            sRowData = sRowData.replace("%indicatorid", sIndicatorID);

            String sDataKey = utility.getKeyFromIndexes(m_iCurMainCategory, iWorkType, row, 0, 0);
            String sIconType = "s1_phrase";
            if (utility.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey))
                sIconType = "s2";
            sRowData = sRowData.replace("%datakey", sDataKey);
            sRowData = sRowData.replace("%icontype", sIconType);

            sb.append(sRowData);

            String sReadEntry = String.format("%s^^%s", sEngAudio, sTableID);
            arrayReadIndex.add(sReadEntry);
        }

        sTempData = getBottomTemplateHtml();
        sb.append(sTempData);

        sTemp = otekLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, -1, Utilities.m_iFontSize, 0, 0, 0, 0,
                "templates/header-template.htm", "contentstyle", "", "");

        m_sKeyTermWebContentBody = sb.toString();
        sTemp = sTemp + m_sKeyTermWebContentBody + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/",sTemp,"text/html", "utf-8", null);
    }

    private void doClickConversation() {
        // Same tab-selection pattern as doClickVocabulary, for conversations.
        if (m_iCurLessonType != Constants.kConversationSection)
            stopAudioFunction(true);
        m_iCurLessonType = Constants.kConversationSection;

        btnVocabulary.setSelected(false);
        btnKeyTerm.setSelected(false);
        btnConversation.setSelected(true);
        btnUsefulExpression.setSelected(false);
        btnUsefulInformation.setSelected(false);

        showConversationSection();
    }

    /**
     * Renders every dialog of the category. A dialog has a title row 'table-<d>-9999-0', then a
     * source row (type 0) and a translation row (type 1) for each sentence, with table IDs
     * 'table-<d>-<type>-<row>', and then an optional scaled picture. Read entries are added only
     * for a title that has audio and for source rows that have a speaker.
     */
    private void showConversationSection() {
        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        String sTemp, sTempData, sImagePath, sTranslation;
        String sTempFilePath2, sPicTemplate, sNoSpeakerTemplate, sTempFilePath4;

        if(m_sConversationWebContentBody.length() <= 0) {
            //reading all data in one category beginning ------------
            DataAccess dbHelper = new DataAccess(saveActivity);
            dbHelper.readConversationDialogs(m_iCurMainCategory, arrayDialog);

            //Preload all picture from same category here
            List<String> listFileNames = new ArrayList<String>();
            for(int row = 0; row < arrayDialog.size(); row++) {
                DialogData data = arrayDialog.get(row);
                String sPictureID = data.m_sPictureID;

                // Dialogs have a single picture ID; empty IDs are not collected.
                if (sPictureID.length() > 0)
                    listFileNames.add(sPictureID);
            }
            dbHelper.getImagesDataByList(listFileNames);
        }

        //Start create content in html
        arrayReadIndex.clear();
        m_iCurSentIndex = -1;
        int iWorkType = Constants.kConversationSection;
        StringBuilder sb = new StringBuilder("");
        Utilities utility = new Utilities();
        String sEngAudio = "", sRowData = "", sNewTempFilePath;
        utility.loadConversationBookmarkInfo(saveActivity, m_iCurMainCategory, arrayDialog, arrayKeyData, arrayBookmark);

        //Generate category title.
        sTemp = getLessonTitleHtml();
        sb.append(sTemp);

        sImagePath = FileLib.getExternalDataFileDir(saveActivity) + "/images/";

        sTempFilePath2 = "templates/conversation-title-template.htm";
        sTempFilePath2 = OtekLib.getTextFromFileInResource(sTempFilePath2, saveActivity);

        sTempFilePath4 = "templates/conversation-picture-template.htm";
        sTempFilePath4 = OtekLib.getTextFromFileInResource(sTempFilePath4, saveActivity);

        for(int dialog = 0; dialog < arrayDialog.size(); dialog++) {
            // A 10px spacer table separates consecutive dialogs.
            if (dialog > 0)
                sb.append("<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\n");

            DialogData data = arrayDialog.get( dialog);

            String sTableID = String.format("table-%d-9999-0", dialog);
            String sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(dialog, 9999, 0));

            sRowData = sTempFilePath2;
            sRowData = sRowData.replace("%tableid", sTableID);
            sRowData = sRowData.replace("%indicatorid", sIndicatorID);
            sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
            // Title parts split on '^^': 0 is the default translation, 1 simplified Chinese, 2
            // Japanese, and 3 the source text, optionally followed by '@@' and an audio ID. For
            // example 'x@@v1' gives the title 'x' and the audio 'v1'.
            String[] sAllTitle = OtekLib.OtekStringSplit(data.m_sTitle, "^^");
            String[] sTitleAudioParts = OtekLib.OtekStringSplit(sAllTitle[3], "@@");
            sEngAudio = "";
            if (sTitleAudioParts.length > 1)
                sEngAudio = sTitleAudioParts[1];
            String sTitle = sTitleAudioParts[0];
            // Japanese source text takes part 2 instead and applies or strips the readings
            // according to the hiragana flag.
            if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                sTitle = sAllTitle[2];
                if(m_bDisplayHiragana)
                    sTitle = otekJapaneseLib.setRubyTagToJapaneseText(sTitle, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
                else {
                    sTitle = sTitle.replace("<K>", "");
                    sTitle = sTitle.replace("</K>", "");
                    sTitle = otekLib.removeTextWithingMarks(sTitle, "<H>", "</H>", true);
                }
            }
            sRowData = sRowData.replace("%vid", String.format("%s^^%s^^%d", sEngAudio, sTableID, arrayReadIndex.size()));
            sRowData = sRowData.replace("%english", sTitle);

            sTitle = sAllTitle[0];
            if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                sTitle = sAllTitle[1];
            else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
                sTitle = sAllTitle[2];
            sRowData = sRowData.replace("%translation", sTitle);

            sb.append(sRowData.toString());
            if(sEngAudio.length() > 0) {
                String sReadEntry = String.format("%s^^%s", sEngAudio, sTableID);
                arrayReadIndex.add(sReadEntry);
            }

            for(int row = 0; row < data.arraySentence.size(); row++) {
                SentenceData sentence = data.arraySentence.get(row);

                // The sentence templates are read from the assets again for every sentence and
                // type.
                for(int type = 0; type < 2; type++) {
                    if (type == 0) {
                        sRowData = OtekLib.getTextFromFileInResource("templates/conversation-source-sentence-template.htm", saveActivity);
                        sNoSpeakerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-source-sentence-template.htm", saveActivity);
                    }
                    else {
                        sRowData = OtekLib.getTextFromFileInResource("templates/conversation-trans-sentence-template.htm", saveActivity);
                        sNoSpeakerTemplate = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-trans-sentence-template.htm", saveActivity);
                    }

                    sTableID = String.format("table-%d-%d-%d", dialog, type, row);
                    sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(dialog, type, row));

                    //Decide to choose template
                    if (sentence.m_sSpeaker.length() > 0)
                        sNewTempFilePath = sRowData;
                    else
                        sNewTempFilePath = sNoSpeakerTemplate;

                    sRowData = sNewTempFilePath;
                    sRowData = sRowData.replace("%tableid", sTableID);
                    sRowData = sRowData.replace("%indicatorid", sIndicatorID);
                    sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
                    // Speaker parts use the same language order as the titles: 0 default, 1
                    // simplified Chinese, 2 Japanese, 3 source.
                    String[] sAllSpeakerName = OtekLib.OtekStringSplit(sentence.m_sSpeaker, "^^");
                    if (type == 0) {
                        sTitle = "";
                        if (sentence.m_sSpeaker.length() > 0) {
                            sTitle = sAllSpeakerName[3];
                            if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                                // A Japanese speaker name is always shown without readings, while
                                // the sentence follows the hiragana flag.
                                sTitle = sAllSpeakerName[2].replace("<K>", "");
                                sTitle = sTitle.replace("</K>", "");
                                sTitle = otekLib.removeTextWithingMarks(sTitle, "<H>", "</H>", true);
                            }
                        }
                        sRowData = sRowData.replace("%speaker", sTitle);
                        String sSentence = sentence.m_sEngName;
                        if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                            if(m_bDisplayHiragana)
                                sTitle = otekJapaneseLib.setRubyTagToJapaneseText(sentence.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", false);
                            else {
                                sTitle = otekLib.removeTextWithingMarks(sentence.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
                            }
                            sSentence = sTitle;
                        }

                        sRowData = sRowData.replace("%sentence", sSentence);
                        sRowData = sRowData.replace("%vid", String.format("%s^^%s^^%d", sentence.m_sEngAudioID, sTableID, arrayReadIndex.size()));
                    }
                    else {
                        sTitle = "";
                        // The translation row takes both the speaker name and the sentence in the
                        // translation language, with traditional Chinese as the default.
                        if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE) {
                            if(sentence.m_sSpeaker.length() > 0)
                                sTitle = sAllSpeakerName[1];
                            sTranslation = sentence.m_sSChName;
                        }
                        else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE) {
                            if(sentence.m_sSpeaker.length() > 0)
                                sTitle = sAllSpeakerName[2];
                            sTranslation = sentence.m_sJpnName;
                        }
                        else {
                            if(sentence.m_sSpeaker.length() > 0)
                                sTitle = sAllSpeakerName[0];
                            sTranslation = sentence.m_sTChName;
                        }

                        sRowData = sRowData.replace("%speaker", sTitle);
                        sRowData = sRowData.replace("%sentence", sTranslation);
                    }

                    // Only source rows get a bookmark key, built from category, section, dialog
                    // and sentence number.
                    if (type == 0) {
                        sTitle = utility.getKeyFromIndexes(m_iCurMainCategory, iWorkType, dialog, row, 0);
                        String sIconType = "s1_phrase";
                        if (utility.checkIfMarked(arrayKeyData, arrayBookmark, sTitle))
                            sIconType = "s2";
                        sRowData = sRowData.replace("%datakey", sTitle);
                        sRowData = sRowData.replace("%icontype", sIconType);
                    }

                    sb.append(sRowData.toString());

                    if (type == 0 && sentence.m_sSpeaker.length() > 0) {
                        String sReadEntry = String.format("%s^^%s", sentence.m_sEngAudioID, sTableID);
                        arrayReadIndex.add(sReadEntry);
                    }
                }
            }

            //Add context picture if there is
            if (data.m_sPictureID.length() > 0) {
                // Picture width is scaled to fit both kMaxConversationPictureHeight and the screen
                // width. A 400x260 picture gives ratio 2 and width 200; on a 180 dp screen the
                // width drops to 180. Only the width goes into the template, and a file that
                // cannot be read leaves the picture out.
                try {
                    sPicTemplate = sTempFilePath4;

                    String sImageFile = String.format("%s%s.%s", sImagePath, data.m_sPictureID, "jpg");
                    File f = new File(sImageFile);
                    BitmapFactory.Options options = otekLib.getBitmapOptions(1);
                    FileInputStream fis = new FileInputStream(f);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                    fis.close();

                    //Check picture if is too large
                    int iWidth = bitmap.getWidth();
                    int iHeight = bitmap.getHeight();
                    float ratio = 1.0f;
                    if (iHeight > kMaxConversationPictureHeight)
                        ratio = (float)iHeight / (float)kMaxConversationPictureHeight ;

                    float fWidth = (float)iWidth / ratio;
                    if (fWidth > m_iMainLayoutWidth) {
                        ratio = (float)iWidth / (float)m_iMainLayoutWidth;
                        fWidth = (float)iWidth / ratio;
                    }
                    sTemp = String.format("%d", (int)fWidth);
                    sPicTemplate = sPicTemplate.replace("%width", sTemp);
                    sPicTemplate = sPicTemplate.replace("%image", sImageFile);

                    sb.append(sPicTemplate);
                }
                catch(IOException ex) {
                }
            }
        }

        sTempData = getBottomTemplateHtml();
        sb.append(sTempData);

        sTemp = otekLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, -1, Utilities.m_iFontSize, 0, 0, 0, 0,
                "templates/header-template.htm", "contentstyle", "", "");

        m_sConversationWebContentBody = sb.toString();
        sTemp = sTemp + m_sConversationWebContentBody + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/",sTemp,"text/html", "utf-8", null);
    }

    private void doClickUsefulExpression() {
        // Same tab-selection pattern as doClickVocabulary, for useful expressions.
        if (m_iCurLessonType != Constants.kUsefulExpressionSection)
            stopAudioFunction(true);
        m_iCurLessonType = Constants.kUsefulExpressionSection;

        btnVocabulary.setSelected(false);
        btnKeyTerm.setSelected(false);
        btnConversation.setSelected(false);
        btnUsefulExpression.setSelected(true);
        btnUsefulInformation.setSelected(false);

        showUsefulExpressionSection();
    }

    /**
     * Renders useful expressions as groups. Each group has a title row 'table-<g>-9999-0' and
     * contains subgroups; each subgroup has a title row 'table-<g>-<s>-9999', sentence rows
     * 'table-<g>-<s>-<n>' and an optional picture. Every sentence adds one read entry and one
     * bookmark key. Top/bottom link blocks go between subgroups once enough sentences have passed
     * and enough still remain.
     */
    private void showUsefulExpressionSection() {
        OtekLib otekLib = new OtekLib(saveActivity);
        OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        String sTemp, sTempData, sImagePath;
        String sTempFilePath2, sPicTemplate, sTempFilePath4;

        if(m_sUsefulExpressionWebContentBody.length() <= 0) {
            //reading all data in one category beginning ------------
            DataAccess dbHelper = new DataAccess(saveActivity);
            dbHelper.readUsefulExpression(m_iCurMainCategory, arrayExpressionGroup);

            //Preload all picture from same category here
            List<String> listFileNames = new ArrayList<String>();
            for(int row = 0; row < arrayExpressionGroup.size(); row++) {
                ExpressionGroup group = arrayExpressionGroup.get(row);
                for(int subgroup = 0; subgroup < group.arraySubgroup.size(); subgroup++) {
                    ExpressionSubgroup data = group.arraySubgroup.get( subgroup);
                    String[] sAllTitle = OtekLib.OtekStringSplit(data.m_sTitle, "^^");
                    // Part 2 of a subgroup title is '<Japanese title>$$<picture name>'; only the
                    // names after '$$' are collected.
                    String[] sPictureID = OtekLib.OtekStringSplit(sAllTitle[2], "$$");
                    if (sPictureID.length > 1)
                        listFileNames.add(sPictureID[1]);
                }
            }
            dbHelper.getImagesDataByList(listFileNames);
        }

        //Start create content in html
        arrayReadIndex.clear();
        m_iCurSentIndex = -1;
        int iWorkType = Constants.kUsefulExpressionSection;
        StringBuilder sb = new StringBuilder("");
        Utilities utility = new Utilities();
        String sEngAudio = "", sRowData = "";
        utility.loadUsefulExpressionBookmarkInfo(saveActivity, m_iCurMainCategory,  arrayExpressionGroup, arrayKeyData, arrayBookmark);

        //Generate category title.
        sTemp = getLessonTitleHtml();
        sb.append(sTemp);

        sImagePath = FileLib.getExternalDataFileDir(saveActivity) + "/images/";

        sTempFilePath2 = "templates/usefulexpression-title-template.htm";
        sTempFilePath2 = OtekLib.getTextFromFileInResource(sTempFilePath2, saveActivity);

        sTempData = "templates/usefulexpression-subgroup-title-template.htm";
        sTempData = OtekLib.getTextFromFileInResource(sTempData, saveActivity);

        String sTopBottomTemplate = getTopBottomTemplateHtml();

        sTempFilePath4 = "templates/conversation-picture-template.htm";
        sTempFilePath4 = OtekLib.getTextFromFileInResource(sTempFilePath4, saveActivity);

        // Sentence count at the last top/bottom link, and running sentence count
        int iSentenceCountAtLastLink = 0;
        int iSentenceCount = 0;
        for(int group = 0; group < arrayExpressionGroup.size(); group++) {
            // A 10px spacer separates groups, and a 5px tinted spacer separates the subgroups
            // inside a group.
            if (group > 0)
                sb.append("<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\n");

            ExpressionGroup expressionGroup = arrayExpressionGroup.get(group);

            String sTableID = String.format("table-%d-9999-0", group);
            String sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(group, 9999, 0));

            sRowData = sTempFilePath2;
            sRowData = sRowData.replace("%tableid", sTableID);
            sRowData = sRowData.replace("%indicatorid", sIndicatorID);
            sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
            // Group title parts: 0 default, 1 simplified Chinese, 2 Japanese.
            String[] sAllTitle = OtekLib.OtekStringSplit(expressionGroup.m_sTitle, "^^");
            String sTitle = sAllTitle[0];
            if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                sTitle = sAllTitle[1];
            else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
                sTitle = sAllTitle[2];
            sRowData = sRowData.replace("%title", sTitle);

            sb.append(sRowData.toString());

            for(int subgroup = 0; subgroup < expressionGroup.arraySubgroup.size(); subgroup++) {
                if (subgroup > 0)
                    sb.append("<table width=\"100%\" bgcolor=\"#e5eaee\"><tr><td height=\"5px\"></td></tr></table>\n");

                ExpressionSubgroup subgroupData = expressionGroup.arraySubgroup.get( subgroup);

                sTableID = String.format("table-%d-%d-9999", group, subgroup);
                sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(group, subgroup, 9999));

                sRowData = sTempData;
                sRowData = sRowData.replace("%tableid", sTableID);
                sRowData = sRowData.replace("%indicatorid", sIndicatorID);
                sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);
                sAllTitle = OtekLib.OtekStringSplit(subgroupData.m_sTitle, "^^");
                String[] sPictureID = OtekLib.OtekStringSplit(sAllTitle[2], "$$");
                String sJpnTitle = sPictureID[0];
                String sPicName = "";
                if (sPictureID.length > 1)
                    sPicName = sPictureID[1];

                // A Japanese translation keeps the text before '$$', simplified Chinese uses part
                // 1, and every other language uses part 0.
                sTitle = sJpnTitle;
                if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                    sTitle = sAllTitle[1];
                else if(Utilities.m_iTransLanguage != Constants.JAPANESE_LANGUAGE)
                    sTitle = sAllTitle[0];
                sRowData = sRowData.replace("%title", sTitle);

                sb.append(sRowData.toString());

                for(int sentence = 0; sentence < subgroupData.arraySentence.size(); sentence++) {
                    SentenceData sentenceData = subgroupData.arraySentence.get( sentence);

                    sTableID = String.format("table-%d-%d-%d", group, subgroup, sentence);
                    sIndicatorID = String.format("indicator-%s", utility.createFormattedIDForIndexes(group, subgroup, sentence));

                    // The sentence template is read from the assets again for every sentence.
                    sRowData = OtekLib.getTextFromFileInResource("templates/usefulexpression-sentence-template.htm", saveActivity);
                    sEngAudio = sentenceData.m_sEngAudioID;

                    sRowData = sRowData.replace("%tableid", sTableID);
                    sRowData = sRowData.replace("%indicatorid", sIndicatorID);

                    sRowData = sRowData.replace("%indicator_width", kIndicatorColumnWidth);

                    sTitle = sentenceData.m_sEngName;
                    if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE) {
                        if(m_bDisplayHiragana)
                            sTitle = otekJapaneseLib.setRubyTagToJapaneseText(sentenceData.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", false);
                        else {
                            sTitle = otekLib.removeTextWithingMarks(sentenceData.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
                        }
                    }

                    sRowData = sRowData.replace("%english", sTitle);
                    // Every sentence adds a read entry, so the read index written here matches its
                    // position in arrayReadIndex.
                    sRowData = sRowData.replace("%vid", String.format("%s^^%s^^%d", sEngAudio, sTableID, arrayReadIndex.size()));

                    sTitle = sentenceData.m_sTChName;
                    if(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
                        sTitle = sentenceData.m_sSChName;
                    else if(Utilities.m_iTransLanguage == Constants.JAPANESE_LANGUAGE)
                        sTitle = sentenceData.m_sJpnName;
                    sRowData = sRowData.replace("%translation", sTitle);

                    String sIconType = "s1_phrase";
                    sTemp =  utility.getKeyFromIndexes(m_iCurMainCategory, iWorkType, group, subgroup, sentence);
                    sRowData = sRowData.replace("%datakey", sTemp);
                    boolean bMark = utility.checkIfMarked(arrayKeyData, arrayBookmark, sTemp);
                    if(bMark)
                        sIconType = "s2";
                    sRowData = sRowData.replace("%icontype", sIconType);

                    sb.append(sRowData.toString());

                    String sReadEntry = String.format("%s^^%s", sEngAudio, sTableID);
                    arrayReadIndex.add(sReadEntry);
                }

                //Add context picture if there is
                if (sPicName.length() > 0) {
                    // Same height and width scaling as the conversation pictures.
                    try {
                        sPicTemplate = sTempFilePath4;

                        String sImageFile = String.format("%s%s.%s", sImagePath, sPicName, "jpg");
                        File f = new File(sImageFile);
                        BitmapFactory.Options options = otekLib.getBitmapOptions(1);
                        FileInputStream fis = new FileInputStream(f);
                        Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                        fis.close();

                        //Check picture if is too large
                        int iWidth = bitmap.getWidth();
                        int iHeight = bitmap.getHeight();
                        float ratio = 1.0f;
                        if (iHeight > kMaxConversationPictureHeight)
                            ratio = (float)iHeight / (float)kMaxConversationPictureHeight ;

                        float fWidth = (float)iWidth / ratio;
                        if (fWidth > m_iMainLayoutWidth) {
                            ratio = (float)iWidth / (float)m_iMainLayoutWidth;
                            fWidth = (float)iWidth / ratio;
                        }
                        sTemp = String.format("%d", (int)fWidth);
                        sPicTemplate = sPicTemplate.replace("%width", sTemp);
                        sPicTemplate = sPicTemplate.replace("%image", sImageFile);

                        sb.append(sPicTemplate);
                    }
                    catch(IOException ex) {
                    }
                }

                // Example: with subgroups of 8 and 9 sentences, nothing is added after the first
                // (8). After the second the count is 17, and 17 - 0 >= 15, so if more than 10
                // sentences remain in later subgroups and groups, a link block is added and the
                // mark moves to 17. Near the end, with 10 or fewer remaining, no block is added.
                iSentenceCount += subgroupData.arraySentence.size();
                if (iSentenceCount - iSentenceCountAtLastLink >= kSentenceCountToAddTopBottomLink) {
                    int iRemainingSentences = 0;

                    for (int iSubgroup = subgroup + 1; iSubgroup < expressionGroup.arraySubgroup.size(); iSubgroup++)
                        iRemainingSentences += expressionGroup.arraySubgroup.get(iSubgroup).arraySentence.size();
                    for (int iGroupIndex = group + 1; iGroupIndex < arrayExpressionGroup.size(); iGroupIndex++) {
                        ExpressionGroup nextGroup = arrayExpressionGroup.get(iGroupIndex);
                        for(int iSubgroup = 0; iSubgroup < nextGroup.arraySubgroup.size(); iSubgroup++)
                            iRemainingSentences += nextGroup.arraySubgroup.get(iSubgroup).arraySentence.size();
                    }
                    if (iRemainingSentences > 10) {
                        sb.append(sTopBottomTemplate);
                        iSentenceCountAtLastLink = iSentenceCount;
                    }
                }
            }
        }

        sTempData = getBottomTemplateHtml();
        sb.append(sTempData);

        sTemp = otekLib.CreateHtmlHead(saveActivity, m_iMainLayoutWidth, -1, Utilities.m_iFontSize, 0, 0, 0, 0,
                "templates/header-template.htm", "contentstyle", "", "");

        m_sUsefulExpressionWebContentBody = sb.toString();
        sTemp = sTemp + m_sUsefulExpressionWebContentBody + "</body></html>";
        webView.loadDataWithBaseURL("file:///android_asset/",sTemp,"text/html", "utf-8", null);
    }

    /**
     * Shows the chapter HTML file from UsefulImformation_jpg for the current category, filling its
     * placeholders for screen width, font size, expansion and bottom links. It does nothing while
     * the tab is hidden.
     */
    private void doClickUsefulInformation() {
        if (btnUsefulInformation.getVisibility() != View.VISIBLE)
            return;
        if (m_iCurLessonType == Constants.kUsefulInformationSection && m_sUsefulInformationWebContentBody.length() > 0)
            return;

        layoutLoadingPanel.setVisibility(View.VISIBLE);

        // Audio stops only when coming from another section; the loading overlay is hidden again
        // by onPageFinished.
        if (m_iCurLessonType != Constants.kUsefulInformationSection)
            stopAudioFunction(true);
        m_iCurLessonType = Constants.kUsefulInformationSection;

        btnVocabulary.setSelected(false);
        btnKeyTerm.setSelected(false);
        btnConversation.setSelected(false);
        btnUsefulExpression.setSelected(false);
        btnUsefulInformation.setSelected(true);

        String sTempFilePath, sFile;
        sTempFilePath = "UsefulImformation_jpg/";

        String sChapterFileName;
        if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
            sChapterFileName = String.format("chapter%d-cn.htm", m_iCurMainCategory);
        else
            sChapterFileName = String.format("chapter%d.htm", m_iCurMainCategory);
        sFile = sTempFilePath + sChapterFileName;
        sFile = OtekLib.getTextFromFileInResource(sFile, saveActivity);

        // %rotate, %defaultcollapse and %collapse always get the fixed values 'r' and ' in'.
        sFile = sFile.replace("%screenwidth", String.valueOf(m_iMainLayoutWidth));
        sFile = sFile.replace("%fontsize", String.valueOf(Utilities.m_iFontSize));
        sFile = sFile.replace("%rotate", "r");
        sFile = sFile.replace("%defaultcollapse", " in");
        sFile = sFile.replace("%collapse", " in");
        sFile = sFile.replace("%bottom_template", getBottomTemplateHtml());

        // The base URL is the chapter's own asset folder, so its relative paths resolve there.
        webView.loadDataWithBaseURL("file:///android_asset/UsefulImformation_jpg/", sFile, "text/html", "utf-8", null);
    }

    /**
     * Reads the bottom link block from the assets on every call and fills in the button class and
     * kBottomTemplateImageWidth.
     */
    private String getBottomTemplateHtml() {
        //default template
        String sTempFilePath = "templates/lesson-bottom-template.htm";
        sTempFilePath = OtekLib.getTextFromFileInResource(sTempFilePath, saveActivity);

        sTempFilePath = sTempFilePath.replace("%table_btn_class", "table_btn_iphone");
        sTempFilePath = sTempFilePath.replace("%image_width", kBottomTemplateImageWidth);

        return sTempFilePath;
    }

    /**
     * Same as getBottomTemplateHtml for the block placed between useful-expression subgroups, with
     * its own button class.
     */
    private String getTopBottomTemplateHtml() {
        //default template
        String sTempFilePath = "templates/lesson-top-bottom-template.htm";
        sTempFilePath = OtekLib.getTextFromFileInResource(sTempFilePath, saveActivity);

        sTempFilePath = sTempFilePath.replace("%table_btn_class", "table_btn_top_bottom");
        sTempFilePath = sTempFilePath.replace("%image_width", kBottomTemplateImageWidth);

        return sTempFilePath;
    }

    /**
     * Receives actions from the host activity or the playback service. PURCHASE_DONE, in any
     * letter case, removes the banner. HighlighAndScrollToTable moves the highlight, the scroll
     * and m_iCurSentIndex to a row. OnCompletionListener ends a background read-all of this
     * section and moves on the way the last branch of finishPlaying does.
     */
    @Override
    public void passData(String sFrom, String sTo, String sAction, String sValue, Bundle bundle) {
        Utilities utility = new Utilities();

        if(sAction.equalsIgnoreCase("PURCHASE_DONE")) {
            removeAds();
        }
        if(sAction.equals("HighlighAndScrollToTable")) {
            // The bundle must hold WordID, TableID and ReadIndex; the stored read index lets a
            // later Read resume from the row reported here.
            String sWordID = bundle.getString("WordID");
            String sTableID = bundle.getString("TableID");
            m_iCurSentIndex = bundle.getInt("ReadIndex");

            if (sValue.length() > 0) {
            }
            if (sWordID.length() > 0) {
            }
            if(sTableID.length() > 0) {
                String sIndicatorID = "";
                // Same parsing as for a tapped link: 'table-a-b-c' yields the indexes a, b, c for
                // the indicator ID.
                String[] indexes = OtekLib.OtekStringSplit(sTableID, "-");
                if (indexes.length >= 4)
                    sIndicatorID = utility.createFormattedIDForIndexes(Integer.parseInt(indexes[1]),
                            Integer.parseInt(indexes[2]), Integer.parseInt(indexes[3]));

                if (sIndicatorID.length() > 0)
                    highlightSentence(String.format("indicator-%s", sIndicatorID));

                scrollToTable(sTableID, 0);
            }
        }
        // Stops everything first, then picks the next visible section in the fixed order. Unlike
        // finishPlaying, this path has no loop or pass counting.
        if(sAction.equals("OnCompletionListener")) {
            stopAudioFunction(true);

            boolean bReadNext = false;
            switch(m_iCurLessonType) {
                case Constants.kVocabularySection:
                    if (btnKeyTerm.getVisibility() == View.VISIBLE) {
                        doClickKeyTerm();
                        bReadNext = true;
                    }
                    else if (btnConversation.getVisibility() == View.VISIBLE) {
                        doClickConversation();
                        bReadNext = true;
                    }
                    else if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                        doClickUsefulExpression();
                        bReadNext = true;
                    }
                    break;
                case Constants.kKeyTermSection:
                    if (btnConversation.getVisibility() == View.VISIBLE) {
                        doClickConversation();
                        bReadNext = true;
                    }
                    else if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                        doClickUsefulExpression();
                        bReadNext = true;
                    }
                    break;
                case Constants.kConversationSection:
                    if (btnUsefulExpression.getVisibility() == View.VISIBLE) {
                        doClickUsefulExpression();
                        bReadNext = true;
                    }
                    break;
                case Constants.kUsefulExpressionSection:
                    break;
                default:
                    break;
            }

            // Posted after the section switch, so the stop inside the doClick method cannot cancel
            // it.
            if(bReadNext) {
                if (mDelayedReadAllHandler != null) {
                    mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                    mDelayedReadAllHandler = null;
                }
                mDelayedReadAllHandler = new Handler();
                mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
            }
            else {
                // With no further section, auto recycle restarts from vocabulary, and otherwise
                // auto play next reads the next lesson only when doGoNextLesson returns 0.
                if (Utilities.m_bAutoRecyclePlay) {
                    doClickVocabulary();

                    //Read all again
                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }
                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                } else if (Utilities.m_bAutoPlayNext) {
                    int error = doGoNextLesson();
                    if (error == 0) {
                        if (mDelayedReadAllHandler != null) {
                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                            mDelayedReadAllHandler = null;
                        }
                        mDelayedReadAllHandler = new Handler();
                        mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                    }
                }
            }
        }
    }
}
