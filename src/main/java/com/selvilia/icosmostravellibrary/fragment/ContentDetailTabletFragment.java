package com.selvilia.icosmostravellibrary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.selvilia.icosmostravellibrary.list.CategoryListAdapter;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekJapaneseLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DataPassListener so the fragment can itself be handed on as a listener, as
 * doClickReadAll does when it passes this to playMusicService along with the read list.
 */
public class ContentDetailTabletFragment extends android.support.v4.app.Fragment implements DataPassListener
{
	/**
	 * Widths are kept as strings because each is substituted directly into the HTML templates with
	 * String.replace: the indicator column, the bottom template's images, and the vocabulary
	 * picture column and picture.
	 */
	private final String kIndicatorColumnWidth = "8";
	private final String kBottomTemplateImageWidth = "46";
	private final String kVocabularyPictureImageWidth = "110";
	/**
	 * Upper bound on a conversation or expression picture's rendered height; a taller bitmap gets
	 * a proportionally narrower width in the generated HTML.
	 */
	private final int kMaxConversationPictureHeight = 130;
	/**
	 * Useful-expression pages get an extra top/bottom navigation block once at least this many
	 * sentences have passed since the last one; see showUsefulExpressionSection.
	 */
	private final int kSentenceCountToAddTopBottomLink = 15;
	/**
	 * Factor applied to the saved scroll offset when hiragana display is toggled, dividing when it
	 * is turned off and multiplying when it is turned on, so the rebuilt page reopens near the
	 * same row. Example: an offset of 1190 with hiragana on becomes 1190 / 1.19 = 1000 after
	 * hiding it.
	 */
	private final float kHeightRatioForHiraganaON = 1.19f;
	
	/**
	 * Argument keys for newInstance; onCreate reads the values back from the arguments bundle,
	 * which the framework keeps when it recreates the fragment.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1; 
	private String mParam2;
	
    /**
     * Host activity captured in onAttach; most resource, preference, dialog and toast calls go
     * through it rather than getActivity().
     */
    Activity				saveActivity;
    /**
     * Lesson list dialog used in portrait; doRotate dismisses it on a switch to landscape, where
     * the side panel shows the same list.
     */
    DialogFragment          lessonListDialog;
    /**
     * Created in onCreateView and handed to LessonListDialogFragment; a message with what == 1 and
     * the row in arg1 loads that row's category.
     */
    public Handler          detailHandler;
    
	/**
	 * Data for the current category, one list per section; each is filled only when its section's
	 * cached body is empty, and the bookmark helpers and updateChangeToBookmark read rows from
	 * them by index.
	 */
	List<WordData>			arrayVocabulary = new ArrayList<>();
	List<WordData>			arrayKeyTerm = new ArrayList<>();
	List<DialogData>		arrayDialog = new ArrayList<>();
	List<ExpressionGroup>	arrayExpressionGroup = new ArrayList<>();
	/**
	 * Category ID of the lesson shown. It differs from m_iCurMainCatIndex, the position of that
	 * category in Utilities.m_arrayCategory, which drives list selection, lesson numbering and
	 * previous/next navigation.
	 */
	int						m_iCurMainCategory = 0;
	int						m_iCurMainCatIndex = 0;
	/**
	 * One of the Constants section values; it selects the cached body in updateWebContent, the
	 * next section after read-all, and is saved on destroy.
	 */
	int						m_iCurLessonType = 0;
	/**
	 * Page content height reported after each load; the go:bottom link scrolls to it.
	 */
	int						m_iWebContentHeight;
	
	/**
	 * Position in arrayReadIndex of the entry being read during read-all; -1 means no read-all is
	 * running, and finishPlaying then treats a completion as single-word or recording playback.
	 */
	int 					m_nNextReadIndex = -1;
	/**
	 * Seconds elapsed in the current recording, shown by the timer label as minutes and seconds.
	 */
	int						m_iRecordTime = 0;
	/**
	 * Plays of the current entry so far in a read-all run, compared with
	 * util.m_iWordSentReadingTimes before moving on.
	 */
	int						m_iWordSentReadingTimes = 0;
	/**
	 * Completed passes over the whole section in a read-all run, compared with
	 * util.m_iUnitReadingTimes.
	 */
	int						m_iUnitReadingTimes = 0;
	boolean					m_bDisplayHiragana = true;
	
	/**
	 * Generated HTML bodies per section, without head or closing tags; an empty string means the
	 * section must read its data again. resetWebContent empties all four whenever a lesson loads.
	 */
	String					m_sVocabularyWebContentBody = "";
	String					m_sKeyTermWebContentBody = "";
	String					m_sConversationWebContentBody = "";
	String					m_sUsefulExpressionWebContentBody = "";
	/**
	 * Settings values captured when the settings dialog opens, so its result can tell whether the
	 * translation language or font size changed.
	 */
	int 					m_iPrevFontSize;
	int		 				m_iPrevTransLanguage;
	/**
	 * Row of the category list shown as selected; the list dialog and setListSelection both use
	 * it.
	 */
	int						m_iCurSelectedRow;
	/**
	 * Cursor into arrayReadIndex where the next Read or Read All starts; every section render sets
	 * it to -1, and taps, preset page loads and read progress move it.
	 */
	int						m_iCurSentIndex;
	/**
	 * Audio ID of the last single clip played; looped single playback replays it, and an empty
	 * value ends the loop.
	 */
	String 					m_sCurReadVoiceID = "";
	/**
	 * Loop toggle: in read-all the whole section restarts after its last entry, in single playback
	 * the same clip repeats.
	 */
	boolean					m_bPlayLoop;
	/**
	 * True from doClickReadAll until the next stopAudioFunction; clickRead uses it to decide
	 * whether a tap means stop.
	 */
	boolean					m_bReadingAll;
	
	/**
	 * One entry per readable row in page order, formatted audioID^^tableID; rebuilt on every
	 * section render and consumed in order by read-all.
	 */
	List<String>			arrayReadIndex = new ArrayList<>();
	/**
	 * Bookmark state for the section on screen, loaded by the Utilities helpers and updated in
	 * place by setMark when a bookmark link is tapped; all sections share these two lists.
	 */
	List<String>			arrayKeyData = new ArrayList<>();//bookmark
	List<Integer>			arrayBookmark = new ArrayList<>();
	/**
	 * Scroll offset in density-independent units to restore after the next page load; it is used
	 * once and cleared, and zero means the top.
	 */
	int 					m_iLastScrollPosition;
	/**
	 * Screen width in dp read once in onCreateView; conversation and expression pictures are
	 * capped to it.
	 */
	int 					m_iMainLayoutWidth;

    /**
     * Each handler is created for one post and nulled when cancelled, so a non-null value also
     * means an action is pending, which clickRead relies on. mDelayedReadHandler runs delayedRead,
     * mDelayedReadAllHandler runs delayedReadAll for the next section, and updateTimerHandler
     * ticks the recording timer.
     */
    private Handler			mDelayedReadHandler = null;
    private Handler			mDelayedReadAllHandler = null;
    private Handler			updateTimerHandler = null;

    GestureWebView 			webView;
    RelativeLayout 			layoutLoadingPanel;
    LinearLayout			panelMainCourseList;
    ListView				listContentTable;
    Button          		btnBookmark,btnFind,btnDisplayHiragana,btnSetting,btnLessonList;
    Button          		btnVocabulary,btnKeyTerm,btnConversation,btnUsefulExpression,btnUsefulInformation;
    Button           		btnRead,btnReadAll,btnRecord,btnPlay,btnPlayLoop;
    TextView                labelTitle;
    TextView                labelRecordTime;
    CategoryListAdapter     listItemAdapter;
    LinearLayout 			layoutAdContainer;

    AdView mAdView = null;

    /**
     * Receives swipe messages from the GestureWebView set up in findViews: arg1 of 1 moves to the
     * next lesson, 2 to the previous one, and any other value is ignored.
     */
    @SuppressLint("HandlerLeak")
	Handler swipeHandler = new Handler() {

        @Override
   		public void handleMessage(Message msg) {
       		// process incoming messages here
   			int iSwipe = msg.arg1;
   			if(iSwipe == 1)
   			    goNextLesson();
   			else if(iSwipe == 2)
   			    goPrevLesson();
   		}
    };

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public ContentDetailTabletFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContentDetailTabletFragment.
     */
    public static ContentDetailTabletFragment newInstance(String param1, String param2) {
        ContentDetailTabletFragment fragment = new ContentDetailTabletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the constructor rather than
        // newInstance.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
	}

	
	@Override
	public void onAttach(Context context)
	{
	    super.onAttach(context);
	    // This overload receives the host on newer platforms; the Activity overload below assigns
	    // only below API 23, so saveActivity ends up holding the host in either case.
	    if (context instanceof Activity)
	    {
	        saveActivity = (Activity) context;
	    }
	}
	
	
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            saveActivity = activity;
	}
 

	 @Override
	    public void onDetach()
	    {
	        super.onDetach();
	    }


	 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_content_detail_tablet, container, false);
 
        // m_iMainLayoutWidth keeps this first reading, while doRotate and updateWebContent query
        // the screen size again each time they run.
        Point ptScreen = OtekLib.getScreenSizeInDp(getActivity());
        m_iMainLayoutWidth = ptScreen.x;
        
		// Inflate the layout for this fragment
		// Setup UI components
        findViews (view);
        // Views must be found before listeners are set and the list filled, and all three must
        // happen before loadLessonContent, which touches the buttons, labels and web view.
        setListeners();
        setListContent();
        
		SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile",
		        Context.MODE_PRIVATE);

		int iPresetMainCategory, iPresetType;
		// A preset category left in Utilities by another screen wins over the saved last lesson;
		// it is reset to -1 so it applies only once, and the page then starts at the top instead
		// of the saved offset.
		if(Utilities.m_iPresetMainCategory > 0)
		{
			iPresetMainCategory = Utilities.m_iPresetMainCategory;
			iPresetType = Utilities.m_iPresetType;
			Utilities.m_iPresetMainCategory = -1;
			m_iLastScrollPosition = 0;
		}
		else
		{
			// Defaults for a first run are category 1, the vocabulary section and the top of the
			// page.
			iPresetMainCategory = preferences.getInt("LastLessonCategory", 1);
			iPresetType = preferences.getInt("LastLessonType", Constants.kVocabularySection);
			m_iLastScrollPosition = preferences.getInt("LastLessonContentScrollPosition", 0);
		}
		// The hiragana choice is restored before any content is built so the first render uses it;
		// only the off state needs a different button image.
		m_bDisplayHiragana = preferences.getBoolean("LessonShowHiragana", true);
	
		if(!m_bDisplayHiragana)
		    btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_hide_status, null));

	    this.loadLessonContent(iPresetMainCategory, iPresetType);
	
	    // Orientation is judged by comparing screen width and height in dp rather than from the
	    // configuration value.
	    if(ptScreen.x > ptScreen.y)
	    {	
	    	this.doRotate(Configuration.ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	this.doRotate(Configuration.ORIENTATION_PORTRAIT);
	    }
	    
		// Add Handler for next lesson selection.
        detailHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // This is where you do your work in the UI thread.
                // Your worker tells you in the message what to do.
                super.handleMessage(msg);
                // Only what == 1 is handled: the row's category loads and the list selection
                // follows, keeping the side list in step with the choice made in the dialog.
                if (msg.what == 1)
                {
                    m_iCurSelectedRow = msg.arg1;
                    selectRowAtIndex(-1, m_iCurSelectedRow);
                    setListSelection(m_iCurSelectedRow);
                }
            }
        };
        
        // loadLessonContent above has set m_iCurMainCatIndex, so the list highlights the lesson
        // actually loaded.
        setListSelection(m_iCurMainCatIndex);

        // 4: Japanese
        if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
        	btnDisplayHiragana.setVisibility(View.VISIBLE);
        
        // Free versions get a banner; passData removes it later when REFRESH_VIEW arrives with the
        // full version active.
        if(!Utilities.m_bIsFullVersion)
        	this.configureAds();
        
		return view;
    }
	
	@Override
	public void onResume() {
		super.onResume();

		// Asks the host for an interstitial every time the fragment resumes; the host must
		// implement DataPassListener or this cast throws.
		FragmentActivity ctx = this.getActivity();
		if(ctx != null)
			((DataPassListener)ctx).passData("", "", "SHOW_INTERSTITIAL_AD", "1", null);
	}
	
    private void findViews(View view)
    {
    	float density = saveActivity.getResources().getDisplayMetrics().density;
    	webView = view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on because the templates' indicator and scroll functions are invoked
        // through javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // mWebClient catches the page's custom link schemes and restores the scroll position after
        // each load.
        webView.setWebViewClient(mWebClient);
        // Transparent so the layout's own background shows behind the generated pages.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A WebChromeClient has to be set for the web view to show JavaScript alert dialogs; this
        // one keeps the default alert handling.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Swipes on the page become messages for swipeHandler.
        webView.setSwipeHandler(swipeHandler, density);
        
        btnRead = view.findViewById(R.id.btnRead);
        btnReadAll = view.findViewById(R.id.btnReadAll);
        btnPlayLoop = view.findViewById(R.id.btnPlayLoop);
        btnRecord = view.findViewById(R.id.btnRecord);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnVocabulary = view.findViewById(R.id.btnVocabulary);
        btnKeyTerm = view.findViewById(R.id.btnKeyTerm);
        btnConversation = view.findViewById(R.id.btnConversation);
        btnUsefulExpression = view.findViewById(R.id.btnUsefulExpression);
        btnUsefulInformation = view.findViewById(R.id.btnUsefulInformation);
        btnLessonList = view.findViewById(R.id.btnLessonList);
        btnSetting = view.findViewById(R.id.btnSetting);
        btnBookmark = view.findViewById(R.id.btnBookmark);
        btnFind = view.findViewById(R.id.btnFind);
        btnDisplayHiragana = view.findViewById(R.id.btnDisplayHiragana);
        panelMainCourseList = view.findViewById(R.id.panelMainCourseList);
        listContentTable = view.findViewById(R.id.listContentTable);
        labelTitle = view.findViewById(R.id.labelTitle);
        labelRecordTime = view.findViewById(R.id.labelRecordTime);
        layoutLoadingPanel = view.findViewById(R.id.layoutLoadingPanel);
        
        layoutAdContainer = view.findViewById(R.id.adContainer);
    }
	
    private void setListeners()
    {
    	btnRead.setOnClickListener(clickRead);
    	btnReadAll.setOnClickListener(clickReadAll);
    	btnPlayLoop.setOnClickListener(clickPlayLoop);
    	btnRecord.setOnClickListener(clickRecord);
    	btnPlay.setOnClickListener(clickPlay);

    	btnSetting.setOnClickListener(clickSetting);
    	btnBookmark.setOnClickListener(clickBookmark);
    	btnFind.setOnClickListener(clickFind);
    	btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);
        
        btnVocabulary.setOnClickListener(clickVocabulary);
        btnKeyTerm.setOnClickListener(clickKeyTerm);
        btnConversation.setOnClickListener(clickConversation);
        btnUsefulExpression.setOnClickListener(clickUsefulExpression);
        btnUsefulInformation.setOnClickListener(clickUsefulInformation);
        btnLessonList.setOnClickListener(clickLessonList);
        // Tapping a category row in the side panel loads that lesson.
        listContentTable.setOnItemClickListener(didSelectRowAtIndexPath); 
    }

    
    private void configureAds()
    {
        // Emptying the container first means repeated calls, one per configuration change, leave a
        // single banner.
        this.layoutAdContainer.removeAllViews();
        // The banner made for the last layout is released before a new one takes its place.
        if(mAdView != null)
        	mAdView.destroy();

        // Create the AdView
        mAdView = new AdView(saveActivity);
        // A smart banner takes its size from the current screen width, so rebuilding it after a
        // rotation gives one that fits the new layout.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Add the AdView to the view hierarchy. The view will have no size
        // until the ad is loaded.
        layoutAdContainer.addView(mAdView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        
        // The listener only forwards to the defaults; a failed load leaves the empty container in
        // place.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
              super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            	super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Drops the banner from the layout; nulling mAdView keeps onDestroy from calling destroy on
     * it.
     */
    private void removeAds()
    {
    	if(layoutAdContainer != null)
    	{
    		layoutAdContainer.removeAllViews();
    		mAdView = null;
    	}
    }
    
    
    @Override
    public void onPause() {
	
    	// Playback is left running only when background play is enabled and the service reports it
    	// is playing; otherwise audio stops, and stopAudioFunction(false) leaves the service
    	// itself alone.
    	boolean bIsPlaying = false;
    	if( (Utilities.m_bBackgroundPlay) && (Utilities.playMusicService != null) && (Utilities.playMusicService.isPlaying()) )
    		bIsPlaying = true;

    	if(bIsPlaying == false)
    	{
    		this.stopAudioFunction(false);
    	}
   	
    	super.onPause();
    }
    
    @Override
    public void onDestroy() 
    {
    	// With no activity or window nothing is saved; stopAudioFunction below calls
    	// getActivity().getWindow().
    	if(this.getActivity() == null)
    		return;
    	
    	if(this.getActivity().getWindow() == null)
    		return;
    	float density = saveActivity.getResources().getDisplayMetrics().density;

		// for LastLessonList
		SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// State read back by the next onCreateView: category ID, section, list index and hiragana
		// flag.
		editor.putInt("LastLessonCategory", this.m_iCurMainCategory);
		editor.putInt("LastLessonType", this.m_iCurLessonType);
		editor.putInt("LastLessonIndex", this.m_iCurMainCatIndex);
		editor.putBoolean("LessonShowHiragana", this.m_bDisplayHiragana);
		
		if(webView != null)
		{
			// Stored in dp so it can be replayed through window.scrollTo; a scrollY of 3000 px at
			// density 2.0 is saved as 1500.
			int iScrollY = (int)(webView.getScrollY()/density);
			editor.putInt("LastLessonContentScrollPosition", iScrollY);
			editor.commit();
		}
		// Stops everything, including the background service, before the fragment goes away, then
		// releases the banner.
		stopAudioFunction(true);
		if(mAdView != null)
			mAdView.destroy();
		super.onDestroy();
    }

    /**
     * Adjusts the toolbar and panels for an orientation: landscape shows the side category list
     * and hides the list button, portrait does the reverse. Record and Play are hidden when the
     * content area is under 720 dp wide, where in landscape the list width, converted from pixels
     * to dp, is first subtracted from the screen width. Example: a 1280 dp wide screen beside a
     * 400 dp list leaves 880 dp, so both buttons stay visible.
     */
    private void doRotate(int iRotate)
    {
	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);

	    float density = saveActivity.getResources().getDisplayMetrics().density;
	    if(iRotate == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	if (panelMainCourseList != null)
	    		panelMainCourseList.setVisibility(View.VISIBLE);
	    	// The dialog's job is taken over by the side list once it is visible.
	    	if (lessonListDialog != null)
	    		lessonListDialog.dismiss();
	    	
	    	if (btnLessonList != null)
	    		btnLessonList.setVisibility(View.GONE);

	    	int iListWidth = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet)/density);
	    	int iAvailWidth = ptScreen.x - iListWidth;
	    	if(iAvailWidth < 720)
	    	{
	    		this.btnRecord.setVisibility(View.GONE);
	    		this.btnPlay.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		this.btnRecord.setVisibility(View.VISIBLE);
	    		this.btnPlay.setVisibility(View.VISIBLE);
	    	}
	    }
	    else
	    {
	    	if (panelMainCourseList != null)
	    		panelMainCourseList.setVisibility(View.GONE);
	    	if (btnLessonList != null)
	    		btnLessonList.setVisibility(View.VISIBLE);

	    	if(ptScreen.x < 720)
	    	{
	    		this.btnRecord.setVisibility(View.GONE);
	    		this.btnPlay.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		this.btnRecord.setVisibility(View.VISIBLE);
	    		this.btnPlay.setVisibility(View.VISIBLE);
	    	}
	    }
    }

    /**
     * Wraps the current section's cached body in a freshly built HTML head and loads it, so a font
     * size or width change only needs the head rebuilt. Useful information has no cached body and
     * is regenerated from its asset file instead. Called after every section render and after
     * rotation and settings changes.
     */
    private void updateWebContent(int iRotate)
    {
    	this.webView.invalidate();
    	// 5: useful information
    	if(m_iCurLessonType == Constants.kUsefulInformationSection)
    	{
    		this.doClickUsefulInformation();
    	}
    	else
    	{
			StringBuilder sbDeviceContent = new StringBuilder("");
			
    		String sHtmlHead = "";
		    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
    		OtekLib oteklib = new OtekLib(saveActivity);
    		float density = saveActivity.getResources().getDisplayMetrics().density;
    		int iListWidth = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet)/density);
    		int iAvailWidth = ptScreen.x - iListWidth;
    		// In landscape the page is sized to the space beside the list; in portrait it gets the
    		// full screen width.
    		if(iRotate == Configuration.ORIENTATION_LANDSCAPE)
    	    {
    			sHtmlHead = oteklib.CreateHtmlHead(saveActivity, iAvailWidth, -1, Utilities.m_iFontSize, Constants.kWebContentLeftMargin, Constants.kWebContentLeftMargin, Constants.kWebContentTopMargin, 20, "templates/header-template.htm", "contentstyle", "","");
    	    }
    	    else
    	    {
    	    	sHtmlHead = oteklib.CreateHtmlHead(saveActivity, ptScreen.x, -1, Utilities.m_iFontSize, Constants.kWebContentLeftMargin, Constants.kWebContentLeftMargin , Constants.kWebContentTopMargin, 20, "templates/header-template.htm", "contentstyle", "","");
    	    }
			sbDeviceContent.append(sHtmlHead);
			// A section value outside these four adds no body, giving an empty page between the
			// head and the closing tags.
			switch(m_iCurLessonType)
			{
			case Constants.kVocabularySection:
				sbDeviceContent.append(this.m_sVocabularyWebContentBody);
				break;
			case Constants.kKeyTermSection:
				sbDeviceContent.append(this.m_sKeyTermWebContentBody);
				break;
			case Constants.kConversationSection:
				sbDeviceContent.append(this.m_sConversationWebContentBody);
				break;
			case Constants.kUsefulExpressionSection:
				sbDeviceContent.append(this.m_sUsefulExpressionWebContentBody);
				break;
			}
			sbDeviceContent.append("</body></html>");
 
	    	// Using the asset root as base URL makes relative references in the templates resolve
	    	// against the app's assets folder; picture paths are written as absolute file paths
	    	// instead.
	    	webView.loadDataWithBaseURL("file:///android_asset/", sbDeviceContent.toString(), "text/html", "utf-8", null);
	    }
    }
    
    /**
     * Posted 100 ms after a configuration change; it reads the screen size when it runs and picks
     * the orientation from that, not from the configuration object.
     */
    private Runnable delayedUpdateWebContent = new Runnable() {
    	public void run() {
    	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
    	    if(ptScreen.x > ptScreen.y)
			{
				updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
			}
			else
			{
				updateWebContent(Configuration.ORIENTATION_PORTRAIT);
			}
    	}
     };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // if you specify configChanges, onConfigurationChanged() gets called
        // on every configuration change
        super.onConfigurationChanged(newConfig);
        
        // Panels and buttons adjust at once, while the page is rebuilt a moment later by
        // delayedUpdateWebContent.
        doRotate(newConfig.orientation);

        Handler updateWebViewHandler = new Handler();
    	updateWebViewHandler.postDelayed(delayedUpdateWebContent, 100);
        
        // A fresh banner is built for the new layout.
        if(!Utilities.m_bIsFullVersion)
        	this.configureAds();
    }

    
    /**
     * Persists one bookmark toggle. sDataKey holds five dash-separated integers, category, type,
     * index, subindex and sub-subindex, which the renderers put into each row's %datakey. Adding
     * stores the key with a caret-joined copy of the numbers followed by that row's text from the
     * matching section list, so key 3-1-4-0-0 is stored with data starting 3^1^4^0^0^. Removal
     * needs only the key. Either way the bookmark list's saved selection and first row are
     * dropped.
     */
    private void updateChangeToBookmark(String sDataKey, int iAction)
    {
		int iMainCategory, iType, iIndex, iSubIndex, iSubSubIndex;
		String sData;
		Utilities util = new Utilities();
		UserDataAccess usrdata = new UserDataAccess(saveActivity);
		if(iAction == 1)//add
		{
			// A key with fewer than five parts or a non-numeric part throws here.
			String [] sIndexes = OtekLib.OtekStringSplit(sDataKey, "-");
			iMainCategory = Integer.parseInt(sIndexes[0]);
			iType = Integer.parseInt(sIndexes[1]);
			iIndex = Integer.parseInt(sIndexes[2]);
			iSubIndex = Integer.parseInt(sIndexes[3]);
			iSubSubIndex = Integer.parseInt(sIndexes[4]);
			
			sData = String.format("%d^%d^%d^%d^%d^", iMainCategory, iType, iIndex, iSubIndex, iSubSubIndex);

			switch(iType)
			{
			case Constants.kVocabularySection:
				sData += util.getVocabularyTextData(arrayVocabulary, iIndex, iSubIndex, iSubSubIndex);
				break;
			case Constants.kKeyTermSection:
				sData += util.getVocabularyTextData(arrayKeyTerm, iIndex, iSubIndex, iSubSubIndex);
				break;
			case Constants.kConversationSection:
				sData += util.getConversationTextData(arrayDialog, iIndex, iSubIndex, iSubSubIndex);
				break;
			case Constants.kUsefulExpressionSection:
				sData += util.getUsefulExpressionTextData(arrayExpressionGroup, iIndex, iSubIndex, iSubSubIndex);
				break;
			// An unknown type stores only the numeric prefix.
			default:
				break;
			}
			usrdata.addItemToBookmark(sDataKey, sData);
		}
		else//remove
		{
			usrdata.removeItemFromBookmark(sDataKey);
		}
		
		// bookmark info changed, reset the saved bookmark list position
		SharedPreferences preferences = saveActivity.getSharedPreferences("AppPrefsFile",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("LastBookmarkSelection");
		editor.remove("LastBookmarkFirstVisibleRow");
		editor.commit();
    }
    
    private WebViewClient mWebClient = new WebViewClient() 
    {

		@Override
		public void onPageFinished(WebView view, String url) {
			
			webView.getMeasuredHeight();
			// Content height is remembered for the go:bottom link.
			m_iWebContentHeight = view.getContentHeight();

			Utilities util = new Utilities();
			// A scroll preset left on Utilities by the bookmark or search dialog wins over the
			// saved offset; a value below zero means no preset.
			if (util.m_iPresetIndexForScroll >= 0)
			{
				// Table IDs follow the table-index-subindex-subsubindex scheme that the renderers
				// write into the page, so the preset names one row element.
				String sTableID = String.format("table-%d-%d-%d", util.m_iPresetIndexForScroll, util.m_iPresetSubIndexForScroll, util.m_iPresetSubSubIndexForScroll);
				String sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(util.m_iPresetIndexForScroll, util.m_iPresetSubIndexForScroll, util.m_iPresetSubSubIndexForScroll));
				
				String sReadTableID = sTableID;
				// In conversations only source rows, whose middle index is 0, are in
				// arrayReadIndex, so the lookup ID is rewritten to that form when the preset has a
				// non-zero middle index.
				if( (m_iCurLessonType == Constants.kConversationSection) && (util.m_iPresetSubIndexForScroll != 0) )
				{
					sReadTableID = String.format("table-%d-%d-%d", util.m_iPresetIndexForScroll, 0, util.m_iPresetSubSubIndexForScroll);
				}
				// Consumed here so later loads of the same page, such as after a hiragana toggle,
				// do not jump back to it.
				util.m_iPresetIndexForScroll = -1;
				
				// The scroll runs 200 ms after the page reports it has finished.
				ScrollToTableRunnable st = new ScrollToTableRunnable(sTableID);
				new Handler().postDelayed(st,200);
				
				// Points the read cursor at the preset row so the next Read starts from it; with
				// no match the cursor stays at -1 and reading starts from the first row.
				for(int i = 0; i < arrayReadIndex.size(); i++)
				{
					String [] sIDs = OtekLib.OtekStringSplit(arrayReadIndex.get(i), "^^");
					if(sIDs.length > 1)
					{
						if(sIDs[1].equals(sReadTableID))
						{
							m_iCurSentIndex = i;
							break;
						}
					}
				}

				highlightSentence(sIndicatorID);
			}
			else
			{
				String sWebJavaString;
				// The saved offset is used once and cleared; every other page load scrolls to the
				// top.
				if(m_iLastScrollPosition > 0)
				{
					sWebJavaString = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);
					
					m_iLastScrollPosition = 0;
					webView.loadUrl(sWebJavaString);
				}
				else
				{
					sWebJavaString = String.format("javascript:window.scrollTo(0.0, %d.0);", 0);
					webView.loadUrl(sWebJavaString);
				}
			}
			
			//Dismiss loading panel
			layoutLoadingPanel.setVisibility(View.GONE);
		}

		// Holds the table ID so a delayed post can scroll to that row with no extra indicator
		// rows.
		class ScrollToTableRunnable implements Runnable 
	    {
	        private String sTableID;
	    	public ScrollToTableRunnable(String sTableID) 
	    	{
	    		this.sTableID = sTableID;
	    	}
	    	
	        @Override
	        public void run() 
	        {
	        	scrollToTable(sTableID, 0);
	        }
	     }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		// Routes the page's custom links, written as scheme:value. img opens a picture dialog, vid
		// plays one row's audio, go scrolls or changes lesson, and bookmark toggles a mark.
		// Returning true stops the web view from navigating; any other scheme returns false and
		// loads normally.
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean bHandled = true;
			// Splitting on every colon keeps only the text up to the next colon as the value.
			String [] sLinkParts = url.split(":");
			String sScheme = sLinkParts[0];
			String sValue = "";
			if(sLinkParts.length > 1)
				sValue = sLinkParts[1];
			
			Utilities util = new Utilities();
			if(sScheme.equals("img"))
			{
				// Failures to show the dialog, such as a host that is not a FragmentActivity, are
				// swallowed and the tap does nothing.
				try
				{
					FragmentManager fm = ((FragmentActivity)saveActivity).getSupportFragmentManager();
					ShowPictureDialogFragment pictureDialog = ShowPictureDialogFragment.newInstance();
					Bundle args = new Bundle();
					args.putString("Category", sValue);
					pictureDialog.setArguments(args);
					pictureDialog.show(fm, "dialog");
				}
				catch(Exception e)
				{}
			}
			else if(sScheme.equals("vid"))
			{
				// A tapped row interrupts any reading, including the background service.
				stopAudioFunction(true);
				
				// The vid value is audioID^^tableID^^readIndex as written by the renderers; only
				// the audio ID is required.
				String[] sIDs = OtekLib.OtekStringSplit(sValue, "^^");
				m_sCurReadVoiceID = sIDs[0];
				
				if(sIDs.length > 1)
				{
					String [] sIndexes = OtekLib.OtekStringSplit(sIDs[1], "-");
					// A table ID such as table-2-0-5 splits into table, 2, 0 and 5, and parts 1 to
					// 3 build the indicator ID; fewer parts leave the key empty.
					String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
					String sIndicator = String.format("indicator-%s", sIndicatorKey);
					highlightSentence(sIndicator);
					
					// Moving the cursor to the tapped row makes the next Read or Read All start
					// there.
					if(sIDs.length > 2)
						m_iCurSentIndex = Integer.parseInt(sIDs[2]);
				}

				// Preparing the file and posting the play both use 500 ms; stopAudioFunction above
				// left m_nNextReadIndex at -1, so the completion is handled as single playback.
				readAndSetVoiceFile(m_sCurReadVoiceID, 500);
				
				if(mDelayedReadHandler != null)
		    	{
		    		mDelayedReadHandler.removeCallbacks(delayedRead);
		    		mDelayedReadHandler = null;
		    	}
		    	mDelayedReadHandler = new Handler();
		    	mDelayedReadHandler.postDelayed(delayedRead, 500);
		    	
		        // The Read button shows a stop image while this clip plays.
		        btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_stop, null));
			}
			else if(sScheme.equals("go"))
			{
				// The go values are top, bottom, nextlesson and prevlesson; any other value is
				// ignored but still reported as handled.
				if(sValue.equals("top"))
				{
					webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
				}
				if(sValue.equals("bottom"))
				{
					String sWebJavaString = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
					webView.loadUrl(sWebJavaString);
				}
				if(sValue.equals("nextlesson"))
				{
					goNextLesson();
				}
				if(sValue.equals("prevlesson"))
				{
					goPrevLesson();
				}
			}
			else if(sScheme.equals("bookmark"))
			{
				String sDataKey = sValue;
				// The action inverts the current state, 1 to add a mark and 0 to remove it;
				// setMark updates the in-memory lists and updateChangeToBookmark writes the
				// change.
				boolean bMark = !util.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey);
				
				int iAction = 1;
				if(bMark)
				{
				}
				else
					iAction = 0;
						
				util.setMark(sDataKey, arrayKeyData, arrayBookmark, iAction);
				
				updateChangeToBookmark(sDataKey, iAction);
			}
			else
			{
				bHandled = false;
			}
			return bHandled;
		}
    	
    };

    
    /**
     * Completion callback for foreground audio, installed by delayedRead before each play. During
     * read-all it repeats each entry util.m_iWordSentReadingTimes times, then advances to the next
     * entry, highlighting and scrolling to it; after the last entry it restarts the section when
     * looping or while fewer than util.m_iUnitReadingTimes passes are done, and otherwise moves to
     * the next section or lesson. Outside read-all it only repeats the single clip or the
     * recording when looping is on.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener()
	{
	    @Override
	    public void onCompletion(MediaPlayer player)
	    {
	    	boolean bToStopAudioAction = false;
	    	Utilities util = new Utilities();
	    	if(m_nNextReadIndex != -1)
	    	{
	    		m_iWordSentReadingTimes++;
				// Example with a setting of 3: plays end with counts 1, 2 and 3, so the entry
				// sounds three times before the count resets and the cursor advances.
				if(m_iWordSentReadingTimes < util.m_iWordSentReadingTimes)//repeat the same word
				{
		    		if(mDelayedReadHandler != null)
			    	{
			    		mDelayedReadHandler.removeCallbacks(delayedRead);
			    		mDelayedReadHandler = null;
			    	}
			    	mDelayedReadHandler = new Handler();
			    	mDelayedReadHandler.postDelayed(delayedRead, util.m_readAllTimeDelay);
				}
				else
				{
					m_iWordSentReadingTimes = 0;
					m_nNextReadIndex++;
					// The next entry's file is prepared and its play posted with the same delay,
					// so the gap between entries is util.m_readAllTimeDelay.
					if(m_nNextReadIndex < arrayReadIndex.size())
					{
						m_iCurSentIndex = m_nNextReadIndex;
						String sIDs = arrayReadIndex.get(m_nNextReadIndex);
						String [] sIDInfo = OtekLib.OtekStringSplit(sIDs, "^^");
						String sAudioID = sIDInfo[0];
						String sTableID = sIDInfo[1];
						long lDelay = util.m_readAllTimeDelay;
						readAndSetVoiceFile(sAudioID, lDelay);							
						
						String [] sIndexes = OtekLib.OtekStringSplit(sTableID, "-");
						String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
						if(sIndicatorKey.length() > 0)
						{
							String sIndicator = String.format("indicator-%s", sIndicatorKey);
							highlightSentence(sIndicator);
						}
						
						scrollToTable(sTableID, 0);
						if(mDelayedReadHandler != null)
				    	{
				    		mDelayedReadHandler.removeCallbacks(delayedRead);
				    		mDelayedReadHandler = null;
				    	}
				    	mDelayedReadHandler = new Handler();
				    	mDelayedReadHandler.postDelayed(delayedRead, lDelay);
					}
					else
					{
						//continue read
						m_iUnitReadingTimes++;
						// Looping ignores the pass limit and starts again from the first entry
						// after an extra 500 ms.
						if(m_bPlayLoop)
						{
							String sIDs = arrayReadIndex.get(0);
							String [] sIDInfo = OtekLib.OtekStringSplit(sIDs, "^^");
							String sAudioID = sIDInfo[0];
							String sTableID = sIDInfo[1];
							long lDelay = util.m_readAllTimeDelay + 500;
							readAndSetVoiceFile(sAudioID, lDelay);

							// The first entry is scrolled to by moving the page to its top rather
							// than to its table.
							webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
							
							
							String [] sIndexes = OtekLib.OtekStringSplit(sTableID, "-");
							String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
							if(sIndicatorKey.length() > 0)
							{
								String sIndicator = String.format("indicator-%s", sIndicatorKey);
								highlightSentence(sIndicator);
							}
							
					    	m_nNextReadIndex = 0;
					    	m_iCurSentIndex = 0;
							if(mDelayedReadHandler != null)
					    	{
					    		mDelayedReadHandler.removeCallbacks(delayedRead);
					    		mDelayedReadHandler = null;
					    	}
							mDelayedReadHandler = new Handler();
					    	mDelayedReadHandler.postDelayed(delayedRead, lDelay);
						}
						else if(m_iUnitReadingTimes < util.m_iUnitReadingTimes)
						{
							// Another pass is due: the same restart as looping, counted in
							// m_iUnitReadingTimes.
							String sIDs = arrayReadIndex.get(0);
							String [] sIDInfo = OtekLib.OtekStringSplit(sIDs, "^^");
							String sAudioID = sIDInfo[0];
							String sTableID = sIDInfo[1];
							long lDelay = util.m_readAllTimeDelay + 500;
							readAndSetVoiceFile(sAudioID, lDelay);							
							webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");


							String [] sIndexes = OtekLib.OtekStringSplit(sTableID, "-");
							String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
							if(sIndicatorKey.length() > 0)
							{
								String sIndicator = String.format("indicator-%s", sIndicatorKey);
								highlightSentence(sIndicator);
							}

					    	m_nNextReadIndex = 0;
					    	m_iCurSentIndex = 0;
							if(mDelayedReadHandler != null)
					    	{
					    		mDelayedReadHandler.removeCallbacks(delayedRead);
					    		mDelayedReadHandler = null;
					    	}
							mDelayedReadHandler = new Handler();
					    	mDelayedReadHandler.postDelayed(delayedRead, lDelay);

						}
						else
						{
							// All passes are done: counters reset and all audio stops, service
							// included, before choosing what follows.
							m_iUnitReadingTimes = 0;
							stopAudioFunction(true);
							
							boolean bIsCompletionActionDone = false;
							// continue with the next visible section
							switch(m_iCurLessonType)
							{
							default:
								break;
							// Sections follow the order vocabulary, key term, conversation, useful
							// expression, skipping any whose button is hidden; useful information
							// is never read aloud.
							case Constants.kVocabularySection:
								if(btnKeyTerm.getVisibility() == View.VISIBLE)
								{
									doClickKeyTerm();
									bIsCompletionActionDone = true;
								}
								else if(btnConversation.getVisibility() == View.VISIBLE)
								{
									doClickConversation();
									bIsCompletionActionDone = true;
								}
								else if(btnUsefulExpression.getVisibility() == View.VISIBLE)
								{
									doClickUsefulExpression();
									bIsCompletionActionDone = true;
								}
								break;
							case Constants.kKeyTermSection:
								if(btnConversation.getVisibility() == View.VISIBLE)
								{
									doClickConversation();
									bIsCompletionActionDone = true;
								}
								else if(btnUsefulExpression.getVisibility() == View.VISIBLE)
								{
									doClickUsefulExpression();
									bIsCompletionActionDone = true;
								}
								break;
							case Constants.kConversationSection:
								if(btnUsefulExpression.getVisibility() == View.VISIBLE)
								{
									doClickUsefulExpression();
									bIsCompletionActionDone = true;
								}
								break;
							}

							// The next section has already been rendered and its read list
							// rebuilt, with the cursor at -1, so delayedReadAll starts reading its
							// first row after the usual delay plus 500 ms.
							if(bIsCompletionActionDone)
							{
								if(mDelayedReadAllHandler != null)
						    	{
						    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
						    		mDelayedReadAllHandler = null;
						    	}
						    	mDelayedReadAllHandler = new Handler();
						    	mDelayedReadAllHandler.postDelayed(delayedReadAll, util.m_readAllTimeDelay + 500);
							}
							else
							{
								// After the last section, reading either restarts from vocabulary
								// or, with auto play next, moves on; doGoNextLesson returns 0 only
								// when it loaded a lesson, and -1 or -2 (no next lesson, or one
								// locked in the free version) end reading.
								if(Utilities.m_bAutoRecyclePlay)
								{
									doClickVocabulary();
									
									if(mDelayedReadAllHandler != null)
							    	{
							    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
							    		mDelayedReadAllHandler = null;
							    	}
							    	mDelayedReadAllHandler = new Handler();
							    	mDelayedReadAllHandler.postDelayed(delayedReadAll, util.m_readAllTimeDelay + 500);

								}
								else if(Utilities.m_bAutoPlayNext)
								{
									if(doGoNextLesson() == 0)
									{
										if(mDelayedReadAllHandler != null)
								    	{
								    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
								    		mDelayedReadAllHandler = null;
								    	}
								    	mDelayedReadAllHandler = new Handler();
								    	mDelayedReadAllHandler.postDelayed(delayedReadAll, util.m_readAllTimeDelay + 500);
									}
									else
										bToStopAudioAction = true;
									
								}
								else
									bToStopAudioAction = true;
							}
							
							
						}
					}
				}
	    	}
	    	else//word reading
	    	{
	    		// Single playback ends here; with looping on, a Read clip repeats the word and a
	    		// Play clip repeats the recording.
	    		long lDelay = util.m_readAllTimeDelay;
	    		
	    		boolean bContinue = false;
	    		if(m_bPlayLoop)
		    	{
		    		// clickRead leaves Read enabled and disables Play, while doClickPlay disables
		    		// Read and leaves Play enabled, so this test tells the two kinds of playback
		    		// apart.
		    		if( (btnRead.isEnabled()) || (!btnPlay.isEnabled()) )
		    		{
		    			if(m_sCurReadVoiceID.length() > 0)
		    			{
			    			readAndSetVoiceFile(m_sCurReadVoiceID, lDelay);
			    			bContinue = true;
		    			}
		    		}
		    		else
		    		{
		    			// The recording is set up again with the same delay; a false result ends
		    			// the loop.
		    			if(Utilities.setVoiceFile(saveActivity, "recorded_word_file.caf", true, lDelay))
		    			{
		    				bContinue = true;
		    			}
		    		}
		    		if(bContinue)
		    		{
		    			if(mDelayedReadHandler != null)
				    	{
				    		mDelayedReadHandler.removeCallbacks(delayedRead);
				    		mDelayedReadHandler = null;
				    	}
				    	mDelayedReadHandler = new Handler();
				    	mDelayedReadHandler.postDelayed(delayedRead, lDelay);
		    		}
		    	}
	    		
	    		if(bContinue == false)
	    			bToStopAudioAction = true;
	    	}
	    	
	    	// Anything not continued resets the reading state and the toolbar.
	    	if(bToStopAudioAction)
	    	{
	    		stopAudioFunction(true);
	    	}
	    }
	};

	/**
	 * Clears its own handler first so a null mDelayedReadHandler means nothing is pending, then
	 * installs finishPlaying and starts the prepared audio. Every foreground play goes through
	 * this, so each completion reaches finishPlaying.
	 */
	private Runnable delayedRead = new Runnable() {
    	public void run() {
	    	if(mDelayedReadHandler != null)
	    	{
	    		mDelayedReadHandler.removeCallbacks(delayedRead);
	    		mDelayedReadHandler = null;
	    	}
	    	
	    	Utilities.setAudioCompletionListener(finishPlaying);
	    	Utilities.playAudio();
    	}
     };

	/**
	 * Restarts read-all after a move to another section or lesson; doClickReadAll stops first and
	 * reads from the new section's cursor.
	 */
	private Runnable delayedReadAll = new Runnable() {
    	public void run() {
    		doClickReadAll();
    	}
     };
    
     /**
      * Hides the previous indicator and shows the element with the given ID by calling
      * hideindicator and showindicator, which the loaded page must define; the IDs come from
      * createFormattedIDForIndexes applied to a row's three indexes.
      */
     private void highlightSentence(String sIndicatorID)
	{
		webView.loadUrl("javascript:hideindicator();");
    	
    	String sWebJavaString = "javascript:showindicator('" + sIndicatorID + "');";
    	webView.loadUrl(sWebJavaString);
	}
      
     /**
      * Calls the page's scrollToTable with the same ID as both of its first two arguments; every
      * caller here passes 0 extra rows.
      */
     private void scrollToTable(String sTableID, int iExtraRowForIndicator)
     {
    	 String sWebJavaString = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableID, sTableID, iExtraRowForIndicator);
    	 webView.loadUrl(sWebJavaString);
     }
     
     /**
      * Writes the audio for an ID into word_audio_file with the extension that getVoiceData
      * reports (0 selects .aac, anything else .mp3) and sets it as the current voice with the
      * given delay. Playback starts later from delayedRead. Returns the chosen file's full path
      * under Utilities.FILE_PATH.
      */
     private String readAndSetVoiceFile(String sAudioDataID, long lPlayDelay)
     {
	 	String sFile = "word_audio_file";
	 	String sFilename;
	 	DataAccess da = new DataAccess(saveActivity);
	 	if(da.getVoiceData(sAudioDataID, sFile + ".aac", sFile + ".mp3") == 0)
	 	{
	 		sFilename = sFile + ".aac";
	 	}
	 	else
	 	{
	 		sFilename = sFile + ".mp3";
	 	}
	 	Utilities.setVoiceFile(saveActivity, sFilename, true, lPlayDelay);

	 	return Utilities.FILE_PATH + sFilename;
     }
     
     /**
      * Central stop used before most actions so no stale callback survives a change of content: it
      * cancels the timer, the pending read and, by the rule below, the pending read-all, stops
      * playback and recording, clears reading counters and the clip ID, restores the toolbar
      * buttons and lets the screen sleep again. bAll additionally stops every action in the
      * background service.
      */
     private void stopAudioFunction(boolean bAll)
     {
		if(updateTimerHandler != null)
		{
			updateTimerHandler.removeCallbacks(updateTimerRunnable);
			updateTimerHandler = null;
		}

		if(mDelayedReadHandler != null)
    	{
    		mDelayedReadHandler.removeCallbacks(delayedRead);
    		mDelayedReadHandler = null;
    	}
		// A read-all queued for the next section is cancelled as well, except by a pause while
		// the background service is doing the reading.
		if(mDelayedReadAllHandler != null && (bAll || !Utilities.m_bBackgroundPlay))
		{
			mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
			mDelayedReadAllHandler = null;
		}
		
		if(bAll)
		{
			if(Utilities.playMusicService != null)
			{
				Utilities.playMusicService.stopAllAudioActions();
			}
		}
		Utilities.stopAudio();//stop audio anyway
		Utilities.StopRecord();
		
		// m_nNextReadIndex back at -1 tells finishPlaying that no read-all is running.
		m_sCurReadVoiceID = "";
		m_nNextReadIndex = -1;
		m_bReadingAll = false;
		m_iWordSentReadingTimes = 0;
		m_iUnitReadingTimes = 0;
		// Guarded so the call also works before findViews has run.
		if(btnReadAll != null)
		{
			btnReadAll.setEnabled(true);
			btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_read_all, null));
        	
			btnRead.setEnabled(true);
	        btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_read, null));
	        
			btnRecord.setEnabled(true);
			btnRecord.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_record, null));
	        btnPlay.setEnabled(true);
			btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_play, null));
			
	    	labelRecordTime.setVisibility(View.INVISIBLE);
		}
    	// Undoes the keep-screen-on flag set by doClickReadAll.
    	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     }

     /**
      * Fills the lesson-title template: %image gets the 1-based lesson number, %english the
      * numbered source title in Japanese or English, %translation the title in the translation
      * language, plus the column widths. Example: the third category in the list gives %image 3
      * and a title starting with 3. followed by the name.
      */
     private String getLessonTitleHtml()
     {
     	OtekLib oteklib = new OtekLib(saveActivity);
     	OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();
     	StringBuilder sbContent = new StringBuilder("");
     	boolean bIsJapanese = (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE);
     	ContentCategory cat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);

     	String sSChName = "";
     	String sTChName = "";
     	
     	String sTitleHtml = OtekLib.getTextFromFileInResource("templates/lesson-title-template.htm", saveActivity);
     	sTitleHtml = sTitleHtml.replace("%image", String.valueOf(m_iCurMainCatIndex+1));
     	
     	String sContent;
     	if(bIsJapanese)
     	{
     		// With hiragana on, the Japanese text goes through setRubyTagToJapaneseText; with it
     		// off, the <K> and </K> marks are stripped and the text goes through
     		// removeTextWithingMarks with the <H> and </H> marks. The same pair of branches recurs
     		// in every renderer.
     		if(this.m_bDisplayHiragana)
     			sContent = otekJapaneseLib.setRubyTagToJapaneseText(cat.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
     		else
     			sContent = oteklib.removeTextWithingMarks(cat.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
         	sContent = String.format("%d. %s", m_iCurMainCatIndex+1, sContent);//jpn title
         	sTitleHtml = sTitleHtml.replace("%english", sContent);
    	}
		else
		{
			sContent = String.format("%d. %s", m_iCurMainCatIndex+1, cat.m_sEngName);//eng title
			sTitleHtml = sTitleHtml.replace("%english", sContent);
		}
     	
     	sSChName = cat.m_sSChName;
     	sTChName = cat.m_sTChName;
     	String sTransTitle;
     	// Simplified Chinese and Japanese each pick their own field; any other translation
     	// language falls back to the traditional Chinese name.
     	switch(Utilities.m_iTransLanguage)
		{
		case Constants.S_CHINESE_LANGUAGE:
			sTransTitle = sSChName;//sch title
			break;
		case Constants.JAPANESE_LANGUAGE:
			sTransTitle = cat.m_sJpnName;//jpn title
			break;
		default:
			sTransTitle = sTChName;//tch title
			break;
		}

     	sTitleHtml = sTitleHtml.replace("%indicator_width", kIndicatorColumnWidth);
     	sTitleHtml = sTitleHtml.replace("%pic_col_width", kVocabularyPictureImageWidth);
     	sTitleHtml = sTitleHtml.replace("%pic_width", kVocabularyPictureImageWidth);
     	
     	sTitleHtml = sTitleHtml.replace("%translation", sTransTitle);

     	sbContent.append(sTitleHtml);
     	
     	return sbContent.toString();
     }
     
	/**
	 * Starts reading the current section from the cursor. It stops everything, clamps the cursor,
	 * highlights and scrolls to the starting row, then either hands the list to the background
	 * service or prepares the first entry and plays it after 500 ms, with m_nNextReadIndex set so
	 * finishPlaying carries on through the list. Read All, Record and Play stay disabled and the
	 * screen stays on until stopAudioFunction.
	 */
	private void doClickReadAll()
	{
    	Utilities util = new Utilities();
    	
		stopAudioFunction(true);
		// A section without readable rows has nothing to read.
		if(arrayReadIndex.size() == 0)
			return;

    	// The bound is size()-1, not size(), so a cursor already on the last entry also restarts
    	// from 0.
    	if( (m_iCurSentIndex < 0) || (m_iCurSentIndex >= arrayReadIndex.size() - 1))
    		m_iCurSentIndex = 0;

		m_nNextReadIndex = m_iCurSentIndex;
		String sIDs = arrayReadIndex.get(m_nNextReadIndex);
		String [] sIDInfo = OtekLib.OtekStringSplit(sIDs, "^^");
		// Entries are audioID^^tableID, and every renderer writes both parts.
		String sTableID = sIDInfo[1];
		
		String [] sIndexes = OtekLib.OtekStringSplit(sIDInfo[1], "-");
		String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
		if(sIndicatorKey.length() > 0)
		{
			String sIndicator = String.format("indicator-%s", sIndicatorKey);
			highlightSentence(sIndicator);
		}

		// Starting at the first entry scrolls the page to its top rather than to the row's table.
		if(m_nNextReadIndex == 0)
			webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
		else
			scrollToTable(sTableID, 0);
		
		
		if(Utilities.m_bBackgroundPlay)
		{
			// The service gets a copy of the list, so a later rebuild of arrayReadIndex does not
			// change what it reads, along with the cursor, the loop flag and this fragment.
			Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, 0, this);
		}
		else
		{
			readAndSetVoiceFile(sIDInfo[0], 500);
			
			if(mDelayedReadHandler != null)
	    	{
	    		mDelayedReadHandler.removeCallbacks(delayedRead);
	    		mDelayedReadHandler = null;
	    	}
	    	mDelayedReadHandler = new Handler();
	    	mDelayedReadHandler.postDelayed(delayedRead, 500);
		}

        btnReadAll.setEnabled(false);
        btnRecord.setEnabled(false);
        btnPlay.setEnabled(false);
        btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_stop, null));
    	m_bReadingAll = true;

    	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
     
	/**
	 * Opens the settings dialog with a ResultReceiver. Result 1 means display settings changed: a
	 * new translation language needs the list and the lesson rebuilt, since translations are baked
	 * into the cached bodies, while other changes only re-wrap the cached body in a new head, plus
	 * a list rebuild when the font size changed because row layout depends on it. Result 2 reloads
	 * the lesson; 3 and 4 pass purchase actions to the host.
	 */
	private View.OnClickListener clickSetting = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	        // Captured before the dialog can change them.
	        m_iPrevTransLanguage = Utilities.m_iTransLanguage;
	        m_iPrevFontSize = Utilities.m_iFontSize;

	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        SettingFragmentTablet settingDialog = SettingFragmentTablet.newInstance();
	        Bundle args = new Bundle();
	        args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
	            @Override
	            protected void onReceiveResult(int resultCode, Bundle resultData) {
	                // 1: refresh web view
	                if (resultCode == 1)
	                {
	                	stopAudioFunction(true);
				    	if(m_iPrevTransLanguage != Utilities.m_iTransLanguage)//need refresh indexes
				    	{
				    		setListContent();
				    		setListSelection(m_iCurSelectedRow);
				    		loadLessonContent(m_iCurMainCategory, m_iCurLessonType);
				    	}
				    	else//does not change translation language
				    	{
					    	Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
	                	
							if(ptScreen.x > ptScreen.y)
						    {
								updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
						    }
				    		else
				    		{
				    			updateWebContent(Configuration.ORIENTATION_PORTRAIT);
				    		}
	
				    		if(m_iPrevFontSize != Utilities.m_iFontSize)//need refresh indexes
				    		{
				    			setListContent();
				    			setListSelection(m_iCurSelectedRow);
				    		}
				    	}
	                }

	                // 2: reload the lesson
	                if (resultCode == 2)
	                {
	        			loadLessonContent(m_iCurMainCategory, m_iCurLessonType);
	                }
	                
	                // 3: buy pro version
	                if(resultCode == 3)
	                {
	                	((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
	                }
	                
	                // 4: restore purchase
	                if(resultCode == 4)
	                {
	                	((DataPassListener)saveActivity).passData("LessonFragment", "", "RESTORE_PURCHASE", "0", null);
	                }
	            }
	        });
	        
	        settingDialog.setArguments(args);
	        settingDialog.show(ft, "dialog");
       
		}
	};
	
	/**
	 * Opens the bookmark dialog. Result 1 jumps to a bookmarked row: category, section and three
	 * row indexes come back in the bundle, the indexes are left on Utilities for onPageFinished to
	 * scroll to, and the lesson loads. Result 2 reloads the current lesson so its bookmark icons
	 * are redrawn.
	 */
	private View.OnClickListener clickBookmark = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
	    	stopAudioFunction(true);
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
		    
		    BookmarkDialogFragment bookmarkDialog = new BookmarkDialogFragment();
		    bookmarkDialog.setCancelable(true);
		    Bundle args = new Bundle();
	        args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
	            @Override
	            protected void onReceiveResult(int resultCode, Bundle resultData) {

	                if (resultCode == 1)
	                {
	                 	int iNewCat = resultData.getInt("PresetMainCategory");//change category
	                	int iNewType = resultData.getInt("PresetType");
	                	Utilities util = new Utilities();
	                	util.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
	                	util.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
	                	util.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");
	                	
	                	loadLessonContent(iNewCat, iNewType);
	                	// loadLessonContent has updated m_iCurMainCatIndex, so the list follows
	                	// the new lesson.
	                	setListSelection(m_iCurMainCatIndex);
	                	
	                }
	                
	                if (resultCode == 2)
	                {
	                	loadLessonContent(m_iCurMainCategory, m_iCurLessonType);			    		
	                }
	     		   
	            }
	        });
		    bookmarkDialog.setArguments(args);
		    bookmarkDialog.show(ft, "dialog");     	
		}
	};
	
	/**
	 * Search dialog with the same jump-to-row result as the bookmark dialog; result 3 asks the
	 * host for the purchase flow.
	 */
	private View.OnClickListener clickFind = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	    	stopAudioFunction(true);
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
		    
		    SearchDialogFragment searchDialog = new SearchDialogFragment();
		    searchDialog.setCancelable(true);
		    Bundle args = new Bundle();
	        args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
	            @Override
	            protected void onReceiveResult(int resultCode, Bundle resultData) {

		            if (resultCode == 1)
	                {
	                 	int iNewCat = resultData.getInt("PresetMainCategory");//change category
	                	int iNewType = resultData.getInt("PresetType");
	                	Utilities util = new Utilities();
	                	util.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
	                	util.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
	                	util.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");
	                	
	                	loadLessonContent(iNewCat, iNewType);
	                	setListSelection(m_iCurMainCatIndex);
	                }
	                
	                if (resultCode == 3)
	                {
	                	((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
	                }
	            }
	        });

	        searchDialog.setArguments(args);
		    searchDialog.show(ft, "dialog");     	
		}
	};
	
	/**
	 * Toggles ruby display and re-renders the current section, keeping roughly the same reading
	 * place by scaling the saved offset with kHeightRatioForHiraganaON. The show methods always
	 * regenerate the HTML from the loaded lists, so the flag takes effect without reading the data
	 * again.
	 */
	private View.OnClickListener clickDisplayHiragana = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
	    	stopAudioFunction(true);
	    	
		    float density = saveActivity.getResources().getDisplayMetrics().density;

		    // The offset is converted to dp, the unit onPageFinished restores.
		    m_iLastScrollPosition = (int)(webView.getScrollY() / density);
			if(m_bDisplayHiragana)
			{
			    btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_hide_status, null));
				m_bDisplayHiragana = false;
				m_iLastScrollPosition = (int)(m_iLastScrollPosition / kHeightRatioForHiraganaON);
			}
			else
			{
			    btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_show_status, null));
				m_bDisplayHiragana = true;
				m_iLastScrollPosition = (int)(m_iLastScrollPosition * kHeightRatioForHiraganaON);
			}
			
            // The loading panel stays up until onPageFinished hides it.
            layoutLoadingPanel.setVisibility(View.VISIBLE);
			if(m_iCurLessonType == Constants.kVocabularySection)
			{
				showVocabularySection();
			}
			if(m_iCurLessonType == Constants.kKeyTermSection)
			{
				showKeyTermSection();
			}
			if(m_iCurLessonType == Constants.kConversationSection)
			{
				showConversationSection();
			}
			if(m_iCurLessonType == Constants.kUsefulExpressionSection)
			{
				showUsefulExpressionSection();
			}
			if(m_iCurLessonType == Constants.kUsefulInformationSection)
			{
				doClickUsefulInformation();
			}
		}
	};
	
	/**
	 * Read toggles: if anything is playing, reading all or queued, everything stops; otherwise the
	 * row at the cursor is played once, highlighted and scrolled to.
	 */
	private View.OnClickListener clickRead = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	Utilities util = new Utilities();
	    	boolean bIsPlayingOrReading = false;
	    	// With background play enabled, the service's state counts as playing.
	    	if( (Utilities.m_bBackgroundPlay) && (Utilities.playMusicService.isPlaying()) )
	    		bIsPlayingOrReading = true;

	    	if(!bIsPlayingOrReading)
	    	{
	    		// A pending handler counts as activity, so a tap during the 500 ms before playback
	    		// also stops.
	    		bIsPlayingOrReading = (m_bReadingAll) || (Utilities.IsPlayingAudio()) || (mDelayedReadHandler != null)
	    				|| (mDelayedReadAllHandler != null);
	    	}

	    	if(bIsPlayingOrReading)
	    	{
	    		stopAudioFunction(true);
	    	}
	    	else if(arrayReadIndex.size() > 0)
	    	{
	        	// Same cursor clamp as doClickReadAll. An empty read list reads nothing.
	        	if( (m_iCurSentIndex < 0) || (m_iCurSentIndex >= arrayReadIndex.size() - 1))
	        		m_iCurSentIndex = 0;
	    		
	    		String [] sIDs = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
	    		String sAudioID = sIDs[0];
	    		// The clip ID is kept so looped single playback can replay it.
	    		m_sCurReadVoiceID = sAudioID;
	    		int iDelay = 500;
	    		readAndSetVoiceFile(sAudioID, iDelay);							
	    		
	    		String sTableID = sIDs[1]; 
	    		scrollToTable(sTableID, 0);
	    		
				String [] sIndexes = OtekLib.OtekStringSplit(sIDs[1], "-");
				String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
				if(sIndicatorKey.length() > 0)
				{
					String sIndicator = String.format("indicator-%s", sIndicatorKey);
					highlightSentence(sIndicator);
				}

		    	if(mDelayedReadHandler != null)
		    	{
		    		mDelayedReadHandler.removeCallbacks(delayedRead);
		    		mDelayedReadHandler = null;
		    	}
		    	mDelayedReadHandler = new Handler();
		    	mDelayedReadHandler.postDelayed(delayedRead, iDelay);
	
		        btnReadAll.setEnabled(false);
		        btnRecord.setEnabled(false);
		        btnPlay.setEnabled(false);
		        btnRead.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_stop, null));
	    	}
	    }
	 };
	 
	private View.OnClickListener clickReadAll = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			doClickReadAll();
		}
	};
	
	/**
	 * Flips the loop flag and its button image; when background play is enabled the service is
	 * told as well, so a run in progress follows the change.
	 */
	private View.OnClickListener clickPlayLoop = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	if(m_bPlayLoop)
	    	{
	    		btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ipad_unloop_status, null));
				m_bPlayLoop = false;
	    	}
	    	else
	    	{
	    		btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ipad_loop_status, null));
	    		m_bPlayLoop = true;
	    	}
	    	if(Utilities.m_bBackgroundPlay)
	    	{
		    	if(Utilities.playMusicService != null)
		    		Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
	    	}
	    }
	 };
	 
	 /**
	  * Records only with the RECORD_AUDIO permission. Without it, when the platform advises no
	  * rationale, an explanatory dialog comes first and its OK button requests the permission;
	  * otherwise the permission is requested straight away. Either way this tap ends there, and
	  * recording starts from onRequestPermissionsResult.
	  */
	 private View.OnClickListener clickRecord = new View.OnClickListener()
	 {
	     @Override
	     public void onClick(View v) 
	     {
	 		if (ContextCompat.checkSelfPermission(saveActivity,
	                 Manifest.permission.RECORD_AUDIO)
	                 != PackageManager.PERMISSION_GRANTED)
	 		{
	 	         if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity,
	 	                 Manifest.permission.RECORD_AUDIO))
	 	         {
	 	             showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
	                     new DialogInterface.OnClickListener()
	                     {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which)
	                     {
	                         // 222 is the request code matched in onRequestPermissionsResult.
	                         ActivityCompat.requestPermissions(saveActivity,
	                                 new String[] {Manifest.permission.RECORD_AUDIO},
	                                 222);
	                     }
	                 }, new DialogInterface.OnClickListener()
	                     {
	                         @Override
	                         public void onClick(DialogInterface dialog, int which)
	                         {
	                         }
                         });
	                 return;
	             }
	             ActivityCompat.requestPermissions(saveActivity,
                         new String[]{Manifest.permission.RECORD_AUDIO},
                         222);
	             return;
	 	     }
	 	     doClickRecord();
	     }
	 };
	 /**
	  * Starts recording once request 222 comes back granted; a denial returns at once and an empty
	  * result does nothing more.
	  */
	 @Override
	 public void onRequestPermissionsResult(int requestCode,
	                                        String permissions[], int[] grantResults) {
	     if (requestCode == 222 && grantResults.length > 0) {
	         if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
	             return;
	         }
	         doClickRecord();
	     }
	     super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }
 
     /**
      * The dialog cannot be dismissed by tapping outside, so the user must choose OK or Cancel.
      */
     private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
     {
         new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle)
                 .setMessage(message)
                 .setPositiveButton(R.string.OkKey, okListener)
                 .setNegativeButton(R.string.CancelKey, cancelListener)
                 .setCancelable(false)
                 .create()
                 .show();
     }

	 
	 
	 /**
	  * Toggles recording into recorded_word_file.caf: a running recording is stopped, otherwise
	  * the old file is deleted and a new recording starts with a timer label. Read, Read All and
	  * Play stay disabled until stopAudioFunction enables them again.
	  */
	 void doClickRecord()
	 {
	     if(updateTimerHandler != null)
	     {
	         updateTimerHandler.removeCallbacks(updateTimerRunnable);
	         updateTimerHandler = null;
	     }
	
	     if(Utilities.isRecording)
	     {
	         stopAudioFunction(true);
	     }
	     else
	     {
	    	 stopAudioFunction(true);
				     
	         Utilities.deleteVoiceFile("recorded_word_file.caf");
	         Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");
	
	         m_iRecordTime = 0;
			   // The label shows minutes and zero-padded seconds, so 75 seconds reads 1:15.
			   String sTimerString = String.format("%s %d:%02d", getResources().getString(R.string.RecordingKey), m_iRecordTime/60, m_iRecordTime%60);
			   labelRecordTime.setText(sTimerString);
			   labelRecordTime.setVisibility(View.VISIBLE);
			   
	         if(updateTimerHandler != null)
	         {
	             updateTimerHandler.removeCallbacks(updateTimerRunnable);
	             updateTimerHandler = null;
	         }
	         
	    	 // Start the recording timer
			 updateTimerHandler = new Handler();
	    	 // The first tick comes after one second.
	    	 updateTimerHandler.postDelayed(updateTimerRunnable, 1000);
	    	 
	    	 btnRead.setEnabled(false);
	         btnReadAll.setEnabled(false);
	         btnPlay.setEnabled(false);
	         btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_stop_record));
	     }
	 }
	 
    /**
     * Updates the label each second by reposting itself; it runs until stopAudioFunction or
     * doClickRecord removes it.
     */
    private Runnable updateTimerRunnable = new Runnable() {
    	public void run() {
    		m_iRecordTime++;
 		   String sTimerString = String.format("%s %d:%02d", getResources().getString(R.string.RecordingKey), m_iRecordTime/60, m_iRecordTime%60);
 		   labelRecordTime.setText(sTimerString);

    		updateTimerHandler.postDelayed(this, 1000); 
    	}
     };

     private View.OnClickListener clickPlay = new View.OnClickListener()
     {
     	@Override
     	public void onClick(View v) 
     	{
     		doClickPlay();
     	}
     };
     
    /**
     * Play toggles: it stops if audio is playing, otherwise plays the recorded file after 700 ms,
     * or shows a toast when setVoiceFile reports no recording. Setting m_nNextReadIndex to -1
     * makes finishPlaying treat the end as single playback, repeating only when looping.
     */
    void doClickPlay()
    {
    	m_nNextReadIndex = -1;
    	
        if(Utilities.IsPlayingAudio())
        {
            stopAudioFunction(true);
        }
        else
        {
	        if(Utilities.setVoiceFile(saveActivity, "recorded_word_file.caf", false))
	        {
	        	Utilities.setAudioCompletionListener(finishPlaying);
	        	
	        	if(mDelayedReadHandler != null)
		    	{
		    		mDelayedReadHandler.removeCallbacks(delayedRead);
		    		mDelayedReadHandler = null;
		    	}
		    	mDelayedReadHandler = new Handler();
		    	mDelayedReadHandler.postDelayed(delayedRead, 700);

		        btnRead.setEnabled(false);
		        btnRecord.setEnabled(false);
		        btnReadAll.setEnabled(false);
		        btnPlay.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_stop));
	        }
	        else
	        {
	        	Toast.makeText(saveActivity, getResources().getString(R.string.NoRecordedFileKey), Toast.LENGTH_SHORT).show();
	        }
        }
    }
    
    private View.OnClickListener clickVocabulary = new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			doClickVocabulary();
		}
    };
    
    /**
     * Selects the vocabulary tab; audio stops only on a change of section, because
     * loadLessonContent has already stopped it before calling this with the section preset.
     */
    private void doClickVocabulary()
    {
    	if(m_iCurLessonType != Constants.kVocabularySection)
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
     * Builds the vocabulary page: the title, one picture row per word, then the bottom links. Data
     * and images are read only while the cached body is empty, so later re-renders reuse the list.
     * Each row gets table-N-0-0, an indicator ID, a vid link carrying its position in
     * arrayReadIndex, its bookmark key and icon, and adds its own audioID^^tableID entry.
     */
    private void showVocabularySection()
    {
 	    OtekLib oteklib = new OtekLib(saveActivity);
	    OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();
        
    	layoutLoadingPanel.setVisibility(View.VISIBLE);
    	if(m_sVocabularyWebContentBody.length() <= 0)
		{
    		DataAccess da = new DataAccess(saveActivity);
			// readVocabulary fills arrayVocabulary, and getImagesDataByList is then given every
			// picture ID, language variants included.
			da.readVocabulary(m_iCurMainCategory, "VOCABULARY", arrayVocabulary);
			
			List<String> pictureFileIDs = new ArrayList<>();
			for (int i=0; i < arrayVocabulary.size(); i++)
			{
				String [] sPictureIDs = OtekLib.OtekStringSplit(arrayVocabulary.get(i).m_sPictureID, "^^");
				for(int iPicture = 0 ; iPicture < sPictureIDs.length; iPicture++)
				{
					pictureFileIDs.add(sPictureIDs[iPicture]);
				}
			}
			
			da.getImagesDataByList(pictureFileIDs);
		}
	    
    	// Rebuilt on every render so read positions match the page about to load.
    	arrayReadIndex.clear();
        m_iCurSentIndex = -1;
		StringBuilder sbDeviceContent = new StringBuilder("");

	    Utilities util = new Utilities();
        // Loads this section's marks into arrayKeyData and arrayBookmark, the lists all sections
        // share.
        util.loadVocabularyBookmarkInfo(saveActivity, m_iCurMainCategory, Constants.kVocabularySection, arrayVocabulary, arrayKeyData, arrayBookmark);

        sbDeviceContent.append(getLessonTitleHtml());

		// vocabulary content
		String sWordTemplateHtml;
        
		// Pictures come from the images folder under the external data directory, referenced by
		// absolute path.
		String sPicturePath = FileLib.getExternalDataFileDir(saveActivity) + "/" + "images" + "/";

		sWordTemplateHtml = OtekLib.getTextFromFileInResource("templates/vocabulary-with-picture-template.htm", saveActivity);

        int iVocabularyCount = arrayVocabulary.size();
        for(int iVocab = 0 ; iVocab < iVocabularyCount; iVocab++)
        {
        	String sTmpHtml = sWordTemplateHtml;
 	       	WordData wordData = arrayVocabulary.get(iVocab);
 	       	
 	       	String sTableID = String.format("table-%d-%d-%d", iVocab, 0, 0);
 	       	String sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(iVocab, 0, 0));

 	        // m_sPictureID holds up to three IDs separated by ^^: index 0 is the default, 1 is
 	        // used for simplified Chinese and 2 for Japanese, and a missing variant keeps index 0;
 	        // a^^b under Japanese therefore gives a.
 	        String [] PictureIDs = OtekLib.OtekStringSplit(wordData.m_sPictureID, "^^");
     		String sPictureID = PictureIDs[0];
 	        if(PictureIDs.length > 1)
 	        {
 		        switch(Utilities.m_iTransLanguage)
 				{
 				// English Picture is index 0
 				case Constants.S_CHINESE_LANGUAGE:
 					if(PictureIDs.length > 1)
 						sPictureID = PictureIDs[1];
 					break;
 				case Constants.JAPANESE_LANGUAGE:
 					if(PictureIDs.length > 2)
 						sPictureID = PictureIDs[2];
 					break;
 				}
 	        }

 	        sTmpHtml = sTmpHtml.replace("%image", String.format("%s%s.%s", sPicturePath, sPictureID, "jpg"));
			// The last number is arrayReadIndex.size() before this row is added, which is the
			// position its entry takes below; the vid handler reads it into m_iCurSentIndex.
			sTmpHtml = sTmpHtml.replace("%vid", String.format("%s^^%s^^%d", wordData.m_sEngAudioID, sTableID, arrayReadIndex.size()));

 			String sContent;
        	if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
        	{
        		if(m_bDisplayHiragana)
        			sContent = otekJapaneseLib.setRubyTagToJapaneseText(wordData.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
        		else
        			sContent = oteklib.removeTextWithingMarks(wordData.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
        		sTmpHtml = sTmpHtml.replace("%english", sContent);//jpn title
        	}
			else
				sTmpHtml = sTmpHtml.replace("%english", wordData.m_sEngName);//eng title
        	
        	String sTransContent;
			switch(Utilities.m_iTransLanguage)
			{
			case Constants.S_CHINESE_LANGUAGE:
				sTransContent = wordData.m_sSChName;
				break;
			case Constants.JAPANESE_LANGUAGE:
				sTransContent = wordData.m_sJpnName;
				break;
			default:
				sTransContent = wordData.m_sTChName;
				break;
			}
			sTmpHtml = sTmpHtml.replace("%translation", sTransContent);

        	sTmpHtml = sTmpHtml.replace("%indicator_width", kIndicatorColumnWidth);
        	sTmpHtml = sTmpHtml.replace("%pic_col_width", kVocabularyPictureImageWidth);
        	sTmpHtml = sTmpHtml.replace("%pic_width", kVocabularyPictureImageWidth);
 	       	
			sTmpHtml = sTmpHtml.replace("%tableid", sTableID);
			sTmpHtml = sTmpHtml.replace("%indicatorid", sIndicatorID);
			
 	       	String sDataKey = util.getKeyFromIndexes(m_iCurMainCategory, Constants.kVocabularySection, iVocab, 0, 0);
 	       	boolean bMarked = util.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey);
 	       	// s2 is the marked icon and s1_phrase the unmarked one.
 	       	String sIconType = bMarked? "s2" : "s1_phrase";
 	       	sTmpHtml = sTmpHtml.replace("%datakey", sDataKey);
 	       	sTmpHtml = sTmpHtml.replace("%icontype", sIconType);
 	       	sbDeviceContent.append(sTmpHtml);
 		
 	       	String sIDs = String.format("%s^^%s", wordData.m_sEngAudioID, sTableID);
 	       	arrayReadIndex.add(sIDs);
        }
		sbDeviceContent.append(getBottomTemplateHtml());
	    m_sVocabularyWebContentBody = sbDeviceContent.toString();

	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
	    if(ptScreen.x > ptScreen.y)
	    {	
	    	updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	updateWebContent(Configuration.ORIENTATION_PORTRAIT);
	    }
    }
    
    private View.OnClickListener clickKeyTerm = new View.OnClickListener() {	
		@Override
		public void onClick(View v) 
		{
			doClickKeyTerm();
		}
    };
    
    private void doClickKeyTerm()
    {
    	if(m_iCurLessonType != Constants.kKeyTermSection)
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
     * Works like the vocabulary renderer but reads the KEYTERM set into arrayKeyTerm, and rows
     * with an empty picture ID use the plain template.
     */
    private void showKeyTermSection()
    {
 	    OtekLib oteklib = new OtekLib(saveActivity);
	    OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

    	layoutLoadingPanel.setVisibility(View.VISIBLE);
    	if(m_sKeyTermWebContentBody.length() <= 0)
		{
    		DataAccess da = new DataAccess(saveActivity);
			da.readVocabulary(m_iCurMainCategory, "KEYTERM", arrayKeyTerm);
			
			List<String> pictureFileIDs = new ArrayList<>();
			for (int i=0; i < arrayKeyTerm.size(); i++)
			{
				String [] sPictureIDs = OtekLib.OtekStringSplit(arrayKeyTerm.get(i).m_sPictureID, "^^");
				for(int iPicture = 0 ; iPicture < sPictureIDs.length; iPicture++)
				{
					pictureFileIDs.add(sPictureIDs[iPicture]);
				}
			}
			
			da.getImagesDataByList(pictureFileIDs);
		}
	    
    	arrayReadIndex.clear();
        m_iCurSentIndex = -1;
		StringBuilder sbDeviceContent = new StringBuilder("");

	    Utilities util = new Utilities();
        util.loadVocabularyBookmarkInfo(saveActivity, m_iCurMainCategory, Constants.kKeyTermSection, arrayKeyTerm, arrayKeyData, arrayBookmark);

        sbDeviceContent.append(getLessonTitleHtml());

		// key term content
		String sRowHtml;
		String sPicturePath = FileLib.getExternalDataFileDir(saveActivity) + "/" + "images" + "/";

		String sNoPictureTemplateHtml = OtekLib.getTextFromFileInResource("templates/vocabulary-template.htm", saveActivity);
		String sPictureTemplateHtml = OtekLib.getTextFromFileInResource("templates/vocabulary-with-picture-template.htm", saveActivity);

        int iVocabularyCount = arrayKeyTerm.size();
        for(int iVocab = 0 ; iVocab < iVocabularyCount; iVocab++)
        {
 	       	WordData wordData = arrayKeyTerm.get(iVocab);
			
 	       	String sTableID = String.format("table-%d-%d-%d", iVocab, 0, 0);
 	       	String sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(iVocab, 0, 0));

 	       	// Key terms may lack a picture; both templates share the remaining placeholders.
 	       	if(wordData.m_sPictureID.length() > 0)//with image
 	       	{
	         	String [] PictureIDs = OtekLib.OtekStringSplit(wordData.m_sPictureID, "^^");
         		String sPictureID = PictureIDs[0];
	 	        if(PictureIDs.length > 1)
	 	        {
	 		        switch(Utilities.m_iTransLanguage)
	 				{
	 				// English Picture is index 0
	 				case Constants.S_CHINESE_LANGUAGE:
	 					if(PictureIDs.length > 1)
	 						sPictureID = PictureIDs[1];
	 					break;
	 				case Constants.JAPANESE_LANGUAGE:
	 					if(PictureIDs.length > 2)
	 						sPictureID = PictureIDs[2];
	 					break;
	 				}
	 	        }
					sRowHtml = sPictureTemplateHtml.replace("%image", String.format("%s%s.%s", sPicturePath, sPictureID, "jpg"));
 	       	}
	         else//non image
     			sRowHtml = sNoPictureTemplateHtml;
	         
	 		sRowHtml = sRowHtml.replace("%vid", String.format("%s^^%s^^%d", wordData.m_sEngAudioID, sTableID, arrayReadIndex.size()));

 			String sContent;
        	if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
        	{
        		if(m_bDisplayHiragana)
        			sContent = otekJapaneseLib.setRubyTagToJapaneseText(wordData.m_sJpnName, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
        		else
        			sContent = oteklib.removeTextWithingMarks(wordData.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
        		sRowHtml = sRowHtml.replace("%english", sContent);//jpn title
        	}
			else
				sRowHtml = sRowHtml.replace("%english", wordData.m_sEngName);//eng title

			String sTransContent;
			switch(Utilities.m_iTransLanguage)
			{
			case Constants.S_CHINESE_LANGUAGE:
				sTransContent = wordData.m_sSChName;
				break;
			case Constants.JAPANESE_LANGUAGE:
				sTransContent = wordData.m_sJpnName;
				break;
			default:
				sTransContent = wordData.m_sTChName;
				break;
			}
			sRowHtml = sRowHtml.replace("%translation", sTransContent);

        	sRowHtml = sRowHtml.replace("%indicator_width", kIndicatorColumnWidth);
 	       	sRowHtml = sRowHtml.replace("%pic_col_width", kVocabularyPictureImageWidth);
 	       	sRowHtml = sRowHtml.replace("%pic_width", kVocabularyPictureImageWidth);
 	       	
			sRowHtml = sRowHtml.replace("%tableid", sTableID);
			sRowHtml = sRowHtml.replace("%indicatorid", sIndicatorID);
			
 	       	String sDataKey = util.getKeyFromIndexes(m_iCurMainCategory, Constants.kKeyTermSection, iVocab, 0, 0);
 	       	boolean bMarked = util.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey);
 	       	String sIconType = bMarked? "s2" : "s1_phrase";
 	       	sRowHtml = sRowHtml.replace("%datakey", sDataKey);
 	       	sRowHtml = sRowHtml.replace("%icontype", sIconType);
 	       	sbDeviceContent.append(sRowHtml);
 		
 	       	String sIDs = String.format("%s^^%s", wordData.m_sEngAudioID, sTableID);
 	       	arrayReadIndex.add(sIDs);
        }
		sbDeviceContent.append(getBottomTemplateHtml());
        m_sKeyTermWebContentBody = sbDeviceContent.toString();
        
	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
	    if(ptScreen.x > ptScreen.y)
	    {	
	    	updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	updateWebContent(Configuration.ORIENTATION_PORTRAIT);
	    }
    }
    

    private View.OnClickListener clickConversation = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			
			doClickConversation();
		}
    };
    
    private void doClickConversation()
    {
    	if(m_iCurLessonType != Constants.kConversationSection)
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
     * Builds the conversation page. Each dialog has a title row table-i-9999-0, then per sentence
     * a source row table-i-0-k and a translation row table-i-1-k, then the dialog picture if one
     * exists. Only title rows with audio and source rows with a speaker enter arrayReadIndex, so
     * read-all skips translations and speaker-less lines. Bookmark keys use the dialog and
     * sentence indexes with 0 last.
     */
    private void showConversationSection()
    {
 	    OtekLib oteklib = new OtekLib(saveActivity);
	    OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

    	layoutLoadingPanel.setVisibility(View.VISIBLE);
    	if(m_sConversationWebContentBody.length() <= 0)
		{
    		DataAccess da = new DataAccess(saveActivity);
			da.readConversationDialogs(m_iCurMainCategory, arrayDialog);

			List<String> pictureFileIDs = new ArrayList<>();
			for(int i = 0 ; i < arrayDialog.size(); i++)
			{
	        	DialogData dialog = arrayDialog.get(i);
	        	String sPictureID = dialog.m_sPictureID;
				if(sPictureID.length() > 0)
				{
					pictureFileIDs.add(sPictureID);
				}
			}
			
			da.getImagesDataByList(pictureFileIDs);
		}
	    
    	arrayReadIndex.clear();
        m_iCurSentIndex = -1;
        StringBuilder sbDeviceContent = new StringBuilder("");
        
	    Utilities util = new Utilities();
        util.loadConversationBookmarkInfo(saveActivity, m_iCurMainCategory, arrayDialog, arrayKeyData, arrayBookmark);

        sbDeviceContent.append(getLessonTitleHtml());

	    String sPicturePath = FileLib.getExternalDataFileDir(saveActivity) + "/" + "images" + "/";
		String sPictureTemplateHtml;
		

    	String sTitleTemplateHtml = OtekLib.getTextFromFileInResource("templates/conversation-title-template.htm", saveActivity);
        sPictureTemplateHtml = OtekLib.getTextFromFileInResource("templates/conversation-picture-template.htm", saveActivity);
        		
        for(int i = 0 ; i < arrayDialog.size(); i++)
        {
        	// A spacer table separates dialogs.
        	if(i >  0)
        	{
        		sbDeviceContent.append("<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\n");
        	}

        	String sTmpHtml = sTitleTemplateHtml;
        	DialogData dialog = arrayDialog.get(i);
        	
 	       	String sTableID = String.format("table-%d-%d-%d", i, 9999, 0);
 	       	String sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(i, 9999, 0));

        	// m_sTitle parts: 0 is the default translation, 1 simplified Chinese, 2 Japanese, and
        	// 3 the English title with an optional audio ID after @@.
        	String [] sTitleParts = OtekLib.OtekStringSplit(dialog.m_sTitle, "^^");
        	String [] sEngTitleAndAudio = OtekLib.OtekStringSplit(sTitleParts[3], "@@");
        	// Without an audio ID the title is not read and its vid link carries an empty ID.
        	String sAudioID = (sEngTitleAndAudio.length > 1)? sEngTitleAndAudio[1] : "";

			sTmpHtml = sTmpHtml.replace("%tableid", sTableID);
			sTmpHtml = sTmpHtml.replace("%indicatorid", sIndicatorID);

 	       	sTmpHtml = sTmpHtml.replace("%indicator_width", kIndicatorColumnWidth);

			sTmpHtml = sTmpHtml.replace("%vid", String.format("%s^^%s^^%d", sAudioID, sTableID, arrayReadIndex.size()));
 	       	
        	if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
        	{
        		String sJpn;
        		sJpn = sTitleParts[2];
        		if(m_bDisplayHiragana)
     			   sJpn = otekJapaneseLib.setRubyTagToJapaneseText(sJpn, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
     		    else
     		    	sJpn = oteklib.removeTextWithingMarks(sJpn.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
        		sTmpHtml = sTmpHtml.replace("%english", sJpn);
        	}
        	else
				sTmpHtml = sTmpHtml.replace("%english", sEngTitleAndAudio[0]);
			
			switch(Utilities.m_iTransLanguage)
			{
				case Constants.S_CHINESE_LANGUAGE:
					sTmpHtml = sTmpHtml.replace("%translation", sTitleParts[1]);
					break;
				case Constants.JAPANESE_LANGUAGE:
					sTmpHtml = sTmpHtml.replace("%translation", sTitleParts[2]);
					break;
				default:
					sTmpHtml = sTmpHtml.replace("%translation", sTitleParts[0]);
					break;
			}

        	sbDeviceContent.append(sTmpHtml);

 		
        	if(sAudioID.length() > 0)
        	{
	        	String sIDs = String.format("%s^^%s", sAudioID, sTableID);
	        	arrayReadIndex.add(sIDs);
        	}
		    for(int k = 0 ; k < dialog.arraySentence.size(); k++)
			{
		        SentenceData sentenceData = dialog.arraySentence.get(k);

		    	// two rows per sentence: source and translation
			    for(int j = 0 ; j < 2; j++)
			    {
	    			String sSentenceHtml;
	    			String sNoSpeakerHtml;
	    			if(j == 0)
					{
		            	// Templates are read again for every row; rows without a speaker switch to
		            	// the no-speaker variants.
		            	sSentenceHtml = OtekLib.getTextFromFileInResource("templates/conversation-source-sentence-template.htm", saveActivity);
		            	sNoSpeakerHtml = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-source-sentence-template.htm", saveActivity);
					}
					else // translation row
	            	{
		            	sSentenceHtml = OtekLib.getTextFromFileInResource("templates/conversation-trans-sentence-template.htm", saveActivity);
		            	sNoSpeakerHtml = OtekLib.getTextFromFileInResource("templates/conversation-no-speaker-trans-sentence-template.htm", saveActivity);
	            	}

			    	String sTableIDKey = String.format("table-%d-%d-%d", i, j, k);
			    	String sIndicatorIDKey = String.format("indicator-%s", util.createFormattedIDForIndexes(i, j, k));
			    	String sSpeaker;

	        	   if(sentenceData.m_sSpeaker.length() <= 0)
	        	   {
	        		   sSentenceHtml = sNoSpeakerHtml;
	        	   }
	        	   sSentenceHtml = sSentenceHtml.replace("%tableid", sTableIDKey);
	        	   sSentenceHtml = sSentenceHtml.replace("%indicatorid", sIndicatorIDKey);
	        	   sSentenceHtml = sSentenceHtml.replace("%indicator_width", kIndicatorColumnWidth);

            	   // m_sSpeaker parts follow the title's order: 0 default, 1 simplified Chinese, 2
            	   // Japanese, 3 English.
            	   String [] sSpeakers = OtekLib.OtekStringSplit(sentenceData.m_sSpeaker, "^^");
			    	
					if(j == 0)
					{
		               if(sentenceData.m_sSpeaker.length() > 0)
				       {
	            		   	// Japanese speaker names are shown without ruby whatever the hiragana
	            		   	// setting.
	            		   	if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
	            		   		sSpeaker = oteklib.removeTextWithingMarks(sSpeakers[2].replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
	            		   	else
	            		   		sSpeaker = sSpeakers[3];
				       }
		               else
		               {
		            	   sSpeaker = "";
		               }
	            	   
					   sSentenceHtml = sSentenceHtml.replace("%speaker", sSpeaker);
					   
					   //setting dialog content
 		       	   		if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
 		       	   		{
			       	   		String sJpnSentence;
			       	   		sJpnSentence = sentenceData.m_sJpnName;
			        		if(m_bDisplayHiragana)
			     			   sJpnSentence = otekJapaneseLib.setRubyTagToJapaneseText(sJpnSentence, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
			     		    else
			     		    	sJpnSentence = oteklib.removeTextWithingMarks(sJpnSentence.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
			        		sSentenceHtml = sSentenceHtml.replace("%sentence", sJpnSentence);
 		       	   		}
						else
						{
							sSentenceHtml = sSentenceHtml.replace("%sentence", sentenceData.m_sEngName);
						}

		        	   sSentenceHtml = sSentenceHtml.replace("%vid", String.format("%s^^%s^^%d", sentenceData.m_sEngAudioID, sTableIDKey, arrayReadIndex.size()));
					}
					else // translation row
			        {
						String sTransSentence;
					   	switch(Utilities.m_iTransLanguage)
						{
						case Constants.S_CHINESE_LANGUAGE:
							sSpeaker = sentenceData.m_sSpeaker.length()>0? sSpeakers[1] : "";
							sTransSentence = sentenceData.m_sSChName;
							break;
						case Constants.JAPANESE_LANGUAGE:
				            sSpeaker = sentenceData.m_sSpeaker.length()>0? sSpeakers[2] : "";
				            sTransSentence = sentenceData.m_sJpnName;
							break;
						default:
				            sSpeaker = sentenceData.m_sSpeaker.length()>0? sSpeakers[0] : "";
				            sTransSentence = sentenceData.m_sTChName;
							break;
						}

						sSentenceHtml = sSentenceHtml.replace("%speaker", sSpeaker);
						sSentenceHtml = sSentenceHtml.replace("%sentence", sTransSentence);
			        }
					
					// Only source rows carry a bookmark key and icon.
					if(j == 0)
					{
		 	       		String sDataKey = util.getKeyFromIndexes(m_iCurMainCategory, Constants.kConversationSection, i, k, 0);
		 	       		boolean bMarked = util.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey);
		 	       		String sIconType = bMarked? "s2" : "s1_phrase";

		 	       		sSentenceHtml = sSentenceHtml.replace("%datakey", sDataKey);
		 	       		sSentenceHtml = sSentenceHtml.replace("%icontype", sIconType);
					}
					
					sbDeviceContent.append(sSentenceHtml);
			
					// Speaker-less lines stay out of the read list.
					if( (j == 0) && (sentenceData.m_sSpeaker.length() > 0) )
					{
						String sIDs = String.format("%s^^%s", sentenceData.m_sEngAudioID, sTableIDKey);
						arrayReadIndex.add(sIDs);
					}
			    }
			}

	        //Picture
	        if(dialog.m_sPictureID.length() > 0)
	        {
		    	FileInputStream fis;
		        try 
		        {
		        	int iMaxHeight = kMaxConversationPictureHeight;
	            	String sFilename = String.format("%s%s.%s", sPicturePath, dialog.m_sPictureID, "jpg");
		 	        File f = new File(sFilename);
	        	    // A missing or unreadable picture file throws and the picture is left out.
	        	    fis = new FileInputStream(f);
	                
	                // Convert it into bitmap
	                Bitmap Bmp = BitmapFactory.decodeStream(fis, null, oteklib.getBitmapOptions(1));
	                fis.close();
	                int iActualWidth = Bmp.getWidth();
	                int iActualHeight = Bmp.getHeight();
		    		// limit the picture height, then fit the layout width
		    		float fPictureWidth = iActualWidth;
		    		// Example: a 400 by 260 bitmap with a cap of 130 gets width 400 / (260 / 130)
		    		// = 200; with a 150 dp layout width the second step brings it down to 150.
		    		if(iActualHeight > iMaxHeight)
		    			fPictureWidth /= ((float)iActualHeight/iMaxHeight);
		    		if(fPictureWidth > m_iMainLayoutWidth)
		    			fPictureWidth = iActualWidth / ((float)iActualWidth/m_iMainLayoutWidth);

		    		String sTmpPictureHtml = sPictureTemplateHtml.replace("%width", String.format("%d", (int)fPictureWidth));
	            	sTmpPictureHtml = sTmpPictureHtml.replace("%image", sFilename);
	            	
	            	sbDeviceContent.append(sTmpPictureHtml);
		        } 
		        catch (IOException e1) 
		        {
		        }
	        }
        }

		sbDeviceContent.append(getBottomTemplateHtml());
        m_sConversationWebContentBody = sbDeviceContent.toString();
        
	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
	    if(ptScreen.x > ptScreen.y)
	    {	
	    	updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	updateWebContent(Configuration.ORIENTATION_PORTRAIT);
	    }
    }

    private View.OnClickListener clickUsefulExpression = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			doClickUsefulExpression();
		}
    };
	
    private void doClickUsefulExpression()
    {
    	if(m_iCurLessonType != Constants.kUsefulExpressionSection)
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
     * Builds the useful-expression page: a title row per group (table-i-9999-0), a title row per
     * subgroup (table-i-sub-9999) with grey spacers between subgroups, sentence rows table-i-sub-k
     * that are each read and bookmarkable, the subgroup picture if any, and extra top/bottom link
     * blocks on long pages. Group and subgroup titles appear in the translation language only and
     * are not read.
     */
    private void showUsefulExpressionSection()
    {
 	    OtekLib oteklib = new OtekLib(saveActivity);
	    OtekJapaneseLib otekJapaneseLib = new OtekJapaneseLib();

    	layoutLoadingPanel.setVisibility(View.VISIBLE);
    	if(m_sUsefulExpressionWebContentBody.length() <= 0)
		{
    		DataAccess da = new DataAccess(saveActivity);
			da.readUsefulExpression(m_iCurMainCategory, arrayExpressionGroup);
			
			List<String> pictureFileIDs = new ArrayList<>();
			for(int i = 0 ; i < arrayExpressionGroup.size(); i++)
			{
				ExpressionGroup group = arrayExpressionGroup.get(i);
				for(int iSub = 0 ; iSub < group.arraySubgroup.size(); iSub++)
				{
					ExpressionSubgroup subgroup = group.arraySubgroup.get(iSub);

					String [] sTitleParts = OtekLib.OtekStringSplit(subgroup.m_sTitle, "^^");

					// The picture ID, when present, follows the Japanese title after $$.
					String [] sJpnTitleAndPicture = OtekLib.OtekStringSplit(sTitleParts[2], "$$");

		        	if(sJpnTitleAndPicture.length > 1)//check if this section has image
			       	{
		            	pictureFileIDs.add(sJpnTitleAndPicture[1]);
			       	}
				}
			}
			
			da.getImagesDataByList(pictureFileIDs);
		}
	    
    	arrayReadIndex.clear();
        m_iCurSentIndex = -1;
        StringBuilder sbDeviceContent = new StringBuilder("");

	    Utilities util = new Utilities();
        util.loadUsefulExpressionBookmarkInfo(saveActivity, m_iCurMainCategory, arrayExpressionGroup, arrayKeyData, arrayBookmark);

        sbDeviceContent.append(getLessonTitleHtml());

	    String sPicturePath = FileLib.getExternalDataFileDir(saveActivity) + "/" + "images" + "/";
		
		String sTmpHtml;
        String sGroupTitleTemplateHtml = OtekLib.getTextFromFileInResource("templates/usefulexpression-title-template.htm", saveActivity);
        String sSubgroupTitleTemplateHtml = OtekLib.getTextFromFileInResource("templates/usefulexpression-subgroup-title-template.htm", saveActivity);
        String sTopBottomTemplateHtml = getTopBottomTemplateHtml();
        String sPictureTemplateHtml;
        sPictureTemplateHtml = OtekLib.getTextFromFileInResource("templates/conversation-picture-template.htm", saveActivity);
        		
        // iSentenceCount totals the sentences so far and iLastSentenceCount holds that total at
        // the last inserted link block.
        int iSentenceCount = 0;
        int iLastSentenceCount = 0;

        for(int i = 0 ; i < arrayExpressionGroup.size(); i++)
        {
        	if(i >  0)
        	{
        		sbDeviceContent.append("<table width=\"100%\"><tr><td height=\"10px\"></td></tr></table>\n");
        	}

        	ExpressionGroup group = arrayExpressionGroup.get(i);

        	String sTableID = String.format("table-%d-%d-%d", i, 9999, 0);
        	String sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(i, 9999, 0));
 		       	
 			sTmpHtml = sGroupTitleTemplateHtml.replace("%tableid", sTableID);
			sTmpHtml = sTmpHtml.replace("%indicatorid", sIndicatorID);

 			sTmpHtml = sTmpHtml.replace("%indicator_width", kIndicatorColumnWidth);
 			
        	String [] sTitleParts = OtekLib.OtekStringSplit(group.m_sTitle, "^^");

			String sTitleText;
			switch(Utilities.m_iTransLanguage)
			{
			case Constants.S_CHINESE_LANGUAGE:
				sTitleText = sTitleParts[1];
				break;
			case Constants.JAPANESE_LANGUAGE:
				sTitleText = sTitleParts[2];
				break;
			default:
				sTitleText = sTitleParts[0];
				break;
			}
 			sTmpHtml = sTmpHtml.replace("%title", sTitleText);

 			sbDeviceContent.append(sTmpHtml);

 		    for(int iSub = 0 ; iSub < group.arraySubgroup.size(); iSub++)
 		    {
 		    	if(iSub > 0)
 		    	{
                	sbDeviceContent.append("<table width=\"100%\" bgcolor=\"#e5eaee\"><tr><td height=\"5px\"></td></tr></table>\n");
 		    	}
 		    	
                sTmpHtml = sSubgroupTitleTemplateHtml;
 	 
                ExpressionSubgroup subgroup = group.arraySubgroup.get(iSub);

         		sTableID = String.format("table-%d-%d-%d", i, iSub, 9999);
         		sIndicatorID = String.format("indicator-%s", util.createFormattedIDForIndexes(i, iSub, 9999));
     		       	
     			sTmpHtml = sTmpHtml.replace("%tableid", sTableID);
    			sTmpHtml = sTmpHtml.replace("%indicatorid", sIndicatorID);

     			sTmpHtml = sTmpHtml.replace("%indicator_width", kIndicatorColumnWidth);
     			
            	String [] sSubgroupTitleParts = OtekLib.OtekStringSplit(subgroup.m_sTitle, "^^");
            	// Japanese title and picture ID are in index 2, separated by "$$"
 				String [] sJpnTitleAndPicture = OtekLib.OtekStringSplit(sSubgroupTitleParts[2], "$$");

 				switch(Utilities.m_iTransLanguage)
 				{
 					case Constants.S_CHINESE_LANGUAGE:
 						sTitleText = sSubgroupTitleParts[1];
 						break;
 					case Constants.JAPANESE_LANGUAGE:
 						sTitleText = sJpnTitleAndPicture[0];
 						break;
 					default:
 						sTitleText = sSubgroupTitleParts[0];
 						break;
 				}
     			sTmpHtml = sTmpHtml.replace("%title", sTitleText);

     			sbDeviceContent.append(sTmpHtml);

        		String sSentenceTemplateHtml = OtekLib.getTextFromFileInResource("templates/usefulexpression-sentence-template.htm", saveActivity);

     			for(int k = 0 ; k < subgroup.arraySentence.size(); k++)
			    {
			        SentenceData sentenceData = subgroup.arraySentence.get(k);

         	   		String sSentenceHtml;
         	        sSentenceHtml = sSentenceTemplateHtml;
	
			       	String sTableIDKey = String.format("table-%d-%d-%d", i, iSub, k);
			       	String sIndicatorIDKey = String.format("indicator-%s", util.createFormattedIDForIndexes(i, iSub, k));
 		        	sSentenceHtml = sSentenceHtml.replace("%tableid", sTableIDKey);
 		        	sSentenceHtml = sSentenceHtml.replace("%indicatorid", sIndicatorIDKey);

 	        		sSentenceHtml = sSentenceHtml.replace("%indicator_width", kIndicatorColumnWidth);
 					if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
			       	{
     		       		String sJpn;
     		       		sJpn = sentenceData.m_sJpnName;
     		        	if(m_bDisplayHiragana)
     		     			sJpn = otekJapaneseLib.setRubyTagToJapaneseText(sJpn, "<H>", "</H>", "TWOBYTEPHR1", "RTWORD", true);
     		     		    else
     		     		    	sJpn = oteklib.removeTextWithingMarks(sJpn.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
     		        	sSentenceHtml = sSentenceHtml.replace("%english", sJpn);
					}
					else
						sSentenceHtml = sSentenceHtml.replace("%english", sentenceData.m_sEngName);
					sSentenceHtml = sSentenceHtml.replace("%vid", String.format("%s^^%s^^%d", sentenceData.m_sEngAudioID, sTableIDKey, arrayReadIndex.size()));
        			switch(Utilities.m_iTransLanguage)
					{
					case Constants.S_CHINESE_LANGUAGE:
			        	sSentenceHtml = sSentenceHtml.replace("%translation", sentenceData.m_sSChName);
						break;
					case Constants.JAPANESE_LANGUAGE:
			        	sSentenceHtml = sSentenceHtml.replace("%translation", sentenceData.m_sJpnName);
						break;
					default:
			        	sSentenceHtml = sSentenceHtml.replace("%translation", sentenceData.m_sTChName);
						break;
					}
 					
		 	       	String sDataKey = util.getKeyFromIndexes(m_iCurMainCategory, Constants.kUsefulExpressionSection, i, iSub, k);
		 	       	boolean bMarked = util.checkIfMarked(arrayKeyData, arrayBookmark, sDataKey);
		 	       	String sIconType = bMarked? "s2" : "s1_phrase";

		 	       	sSentenceHtml = sSentenceHtml.replace("%datakey", sDataKey);
		 	       	sSentenceHtml = sSentenceHtml.replace("%icontype", sIconType);

			       	sbDeviceContent.append(sSentenceHtml);
		 		
			       	String sIDs = String.format("%s^^%s", sentenceData.m_sEngAudioID, sTableIDKey);
			       	arrayReadIndex.add(sIDs);
			    }
			    
     			// Picture sizing is the same as for conversation pictures.
     			if(sJpnTitleAndPicture.length > 1)//check if this section has image
     			{
     				if(sJpnTitleAndPicture[1].length() > 0)
     				{
             	    	FileInputStream fis;
        		        try 
        		        {
        		        	String sPictureID = sJpnTitleAndPicture[1];
        		        	int iMaxHeight = kMaxConversationPictureHeight;
                        	String sFilename = String.format("%s%s.%s", sPicturePath, sPictureID, "jpg");
        			 	    File f = new File(sFilename);
        		        	fis = new FileInputStream(f);
        		                
        		            // Convert it into bitmap
        		            Bitmap Bmp = BitmapFactory.decodeStream(fis, null, oteklib.getBitmapOptions(1));
        		            fis.close();
        		            int iActualWidth = Bmp.getWidth();
        		            int iActualHeight = Bmp.getHeight();
        			    	// limit the picture height, then fit the layout width
        			    	float fPictureWidth = iActualWidth;
        			    	if(iActualHeight > iMaxHeight)
        			    		fPictureWidth /= ((float)iActualHeight/iMaxHeight);
        			    	if(fPictureWidth > m_iMainLayoutWidth)
        			    		fPictureWidth = iActualWidth / ((float)iActualWidth/m_iMainLayoutWidth);
        	
        			    	String sImageHtml = sPictureTemplateHtml.replace("%width", String.format("%d", (int)fPictureWidth));
                        	sImageHtml = sImageHtml.replace("%image", sFilename);
        	            	sbDeviceContent.append(sImageHtml);
        		        } 
        		        catch (IOException e1) 
        		        {
        		        }
     				}
     			}

			    iSentenceCount += subgroup.arraySentence.size(); 
         		// A link block goes in once at least kSentenceCountToAddTopBottomLink sentences
         		// follow the previous block and more than 10 sentences remain after this subgroup.
         		// Example: subgroups of 8 and 8 give 16, at least 15; with 12 still to come the
         		// block is added and the base becomes 16.
         		if(iSentenceCount - iLastSentenceCount >= kSentenceCountToAddTopBottomLink)
       	        {
        		     int iNextCount = 0;
           	         for(int next = iSub + 1; next < group.arraySubgroup.size(); next++)
       	             {
       		             iNextCount += group.arraySubgroup.get(next).arraySentence.size();
       	             }
 
           	        	
       	             for(int next = i+1; next < arrayExpressionGroup.size(); next++)
       	             {
		                     ExpressionGroup nextGroup = arrayExpressionGroup.get(next);
           		         for(int nextSub = 0; nextSub < nextGroup.arraySubgroup.size(); nextSub++)
           		         {
           		             iNextCount += nextGroup.arraySubgroup.get(nextSub).arraySentence.size();
           		         }
       	             }
 
       	             if(iNextCount > 10) 
       	             {
       	            	 sbDeviceContent.append(sTopBottomTemplateHtml);
       	            	 iLastSentenceCount = iSentenceCount;
       	             }
        	    }
 		    }
 		}
		sbDeviceContent.append(getBottomTemplateHtml());
        m_sUsefulExpressionWebContentBody = sbDeviceContent.toString();
        
	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
	    if(ptScreen.x > ptScreen.y)
	    {	
	    	updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
	    }
	    else
	    {
	    	updateWebContent(Configuration.ORIENTATION_PORTRAIT);
	    }
    }
    
    private View.OnClickListener clickUsefulInformation = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			doClickUsefulInformation();
		}
    };
    
    /**
     * Shows the chapter's useful-information page from the UsefulImformation_jpg assets, picked by
     * category ID with a -cn file for simplified Chinese. It has no cached body; it fills the
     * width, font size and collapse placeholders and loads with that asset folder as base URL so
     * the page's relative files resolve there. When loadLessonContent found no chapter file the
     * button is hidden and this returns without changing section.
     */
    private void doClickUsefulInformation()
    {
		if(btnUsefulInformation.getVisibility() != View.VISIBLE)
			return;
		
		layoutLoadingPanel.setVisibility(View.VISIBLE);

    	if(m_iCurLessonType != Constants.kUsefulInformationSection)
    		stopAudioFunction(true);
    	
    	m_iCurLessonType = Constants.kUsefulInformationSection;

		btnVocabulary.setSelected(false);
		btnKeyTerm.setSelected(false);
		btnConversation.setSelected(false);
		btnUsefulExpression.setSelected(false);
		btnUsefulInformation.setSelected(true);
		
	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
		OtekLib oteklib = new OtekLib(saveActivity);
		float density = saveActivity.getResources().getDisplayMetrics().density;
 		int iListWidth = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet)/density);
		// Landscape subtracts the side list width, as updateWebContent does.
		int iAvailWidth = (ptScreen.x > ptScreen.y)? ptScreen.x - iListWidth : ptScreen.x;

		String sTemplateHtml = OtekLib.getTextFromFileInResource(Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE? String.format("UsefulImformation_jpg/chapter%d-cn.htm", m_iCurMainCategory) : String.format("UsefulImformation_jpg/chapter%d.htm", m_iCurMainCategory), saveActivity);
		sTemplateHtml = sTemplateHtml.replace("%screenwidth", String.valueOf(iAvailWidth));
		sTemplateHtml = sTemplateHtml.replace("%fontsize", String.valueOf(Utilities.m_iFontSize));
		sTemplateHtml = sTemplateHtml.replace("%rotate", "");
		sTemplateHtml = sTemplateHtml.replace("%defaultcollapse", " in");
		sTemplateHtml = sTemplateHtml.replace("%collapse", " in");
		sTemplateHtml = sTemplateHtml.replace("%bottom_template", getBottomTemplateHtml());
    	
   	webView.loadDataWithBaseURL("file:///android_asset/UsefulImformation_jpg/", sTemplateHtml, "text/html", "utf-8", null); 
    }
    
    /**
     * Bottom link block appended to every section, filled with its button class and image width.
     */
    private String getBottomTemplateHtml()
    {
    	String sTemplateHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
    	sTemplateHtml = sTemplateHtml.replace("%table_btn_class", "table_btn_iphone");
    	
    	sTemplateHtml = sTemplateHtml.replace("%image_width", kBottomTemplateImageWidth);
    	return sTemplateHtml;
    }
    
    /**
     * Variant inserted within long useful-expression pages, with its own button class.
     */
    private String getTopBottomTemplateHtml()
    {
    	String sTemplateHtml = OtekLib.getTextFromFileInResource("templates/lesson-top-bottom-template.htm", saveActivity);
    	sTemplateHtml = sTemplateHtml.replace("%table_btn_class", "table_btn_top_bottom");
       	sTemplateHtml = sTemplateHtml.replace("%image_width", kBottomTemplateImageWidth);
    	return sTemplateHtml;
    }
    
    /**
     * Selects a category row, scrolling when needed; an index outside the category list is
     * ignored. A visible row is selected at once, a row out of view is scrolled to and selected
     * after a delay.
     */
    private void setListSelection(int iRow)
    {
    	if( (iRow < 0) || (iRow >= Utilities.m_arrayCategory.size()) )
    		return;

    	int iFirstVisibleRow = listContentTable.getFirstVisiblePosition();
    	int iLastVisibleRow = listContentTable.getLastVisiblePosition();
    	
    	m_iCurSelectedRow = iRow;
    	// No rows are laid out yet, so the last visible position is below the first; scrolling and
    	// selection are both deferred.
    	if(iLastVisibleRow < iFirstVisibleRow)
    	{
    		// Create delayed handler to scroll to the seleced course page
        	new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
        	
        	// Create delayed handler to select the seleced course row
        	new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
    	}
    	else if( (iRow >= iFirstVisibleRow) && (iRow <= iLastVisibleRow) )
    	{
    		listItemAdapter.setSelectedPosition(iRow);
    	}
    	else
    	{
    		// Frist scroll to the current lesson row
    		listContentTable.setSelection(iRow);

        	// Create delayed handler to select the seleced course row
        	new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
    	}
    } 
 
    /**
     * Scrolls so the row above the selection is at the top, keeping the selected row off the edge:
     * row 5 scrolls to 4, row 0 stays at 0.
     */
    private Runnable delayedScrollToItem = new Runnable() {
      	public void run() {
      		if(m_iCurSelectedRow >= 0)
      		{
          		int iPosition;
      			int iCurPosition = m_iCurSelectedRow;
      			if(iCurPosition > 0)
          			iPosition = iCurPosition - 1;
      			else
          			iPosition = iCurPosition;
          		listContentTable.setSelection(iPosition);
      		}
      	}
      };
      
      private Runnable delayedSelectLesson = new Runnable() {
      	public void run() {
      		if(m_iCurSelectedRow >= 0)
      		{
      			listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
      		}
      	}
      };

      /**
       * Rebuilds the category list adapter from Utilities.m_arrayCategory: each row maps Category
       * to the category ID, bound to R.id.imageView, and Source to the numbered source title with
       * the translation on a second line. Row layout and height follow the font size setting, 1
       * for bigger and 2 for biggest. In the free version rows from
       * getStartDisabledCategoryIndexForFree on are marked disabled. Any exception is printed and
       * ends the rebuild.
       */
      public void setListContent()
      {
    	  try
    	  {
  	          OtekLib otekLib = new OtekLib(saveActivity);
  	          boolean bIsJapanese = (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE);

  	          String sSource = "";
  	          String sJpnName = "";
  	          String sEngName = "";
  	          String sSChName = "";
  	          String sTChName = "";
  	          String sTrans = "";
  	          
  	          Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
  	          ArrayList<Map<String, Object>> data = new ArrayList<>();
  	          
  	          for (int iLoop = 0; iLoop < Utilities.m_arrayCategory.size(); iLoop++) 
  	          {
  		          Map<String, Object> map = new HashMap<>();
  	
  	              ContentCategory category = Utilities.m_arrayCategory.get(iLoop);
  	              int iMainCategory = category.m_iCategoryID;
  	              
  	                 if(bIsJapanese)
  	                 {
  	                	 sJpnName = category.m_sJpnName.replace("<K>", "").replace("</K>", "");
  	                	 sSource = otekLib.removeTextWithingMarks(sJpnName, "<H>", "</H>", true);
  	                 }
  	                 else
  	                 {
  	                	 sEngName = category.m_sEngName;
  	                	 sSource = sEngName;
  	                 }
  	                 
  	                 sSChName = category.m_sSChName;
  	                 sTChName = category.m_sTChName;

  	                 switch(Utilities.m_iTransLanguage)
  	              	{
  	                case Constants.S_CHINESE_LANGUAGE:
  	                	sTrans = sSChName;
  	                	break;
  	                case Constants.JAPANESE_LANGUAGE:
  	                	sTrans = category.m_sJpnName;
  	                	break;
  	                default:
  	                	sTrans = sTChName;
  	                	break;
  	              	}
  
  	                 
  	                 // Row 0 with source title Greetings gives 1. Greetings, a line break, then
  	                 // the translation.
  	                 String sRowText = String.valueOf(iLoop + 1) + ". " + sSource + "\n" + sTrans;
  	                 
  		        	 map.put("Category", String.format("%d", iMainCategory));
  	                 map.put("Source", sRowText);
  	                 
  	                 data.add(map);
  	          }
  	          
  	          float density = saveActivity.getResources().getDisplayMetrics().density;

  	          int iListItemLayout;
  			  int iRowHeight;
  			  int iListWidth = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet)/density);
  			  switch(Utilities.m_iFontSize)
  			  {
  			  case 1:
  		        iRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger)/density);
  		        iListItemLayout = R.layout.content_table_list_item_bigger;
  			  	break;
  			  case 2:
  		        iRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest)/density);
  		        iListItemLayout = R.layout.content_table_list_item_biggest;
  				 break;
  			  default:
  				iRowHeight = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght)/density);
  		        iListItemLayout = R.layout.content_table_list_item;
  				break;
  			  }
  	          
  	          listItemAdapter = new CategoryListAdapter(saveActivity, data, iListItemLayout, new String[] { "Category", "Source" }, new int[] { R.id.imageView, R.id.labelSource }, 
  	        		  iListWidth, 
  	        		  iRowHeight, 
  	        		  R.drawable.lessonindex_rowbkground, R.drawable.lessonindex_rowbkground_selected, 2.0f);
  	          
  	          if(!Utilities.m_bIsFullVersion)
  	          {
  	        	  Utilities util = new Utilities();
  	        	  int iDisableStartRow = util.getStartDisabledCategoryIndexForFree();
  	        	  listItemAdapter.setStartDisabledRow(iDisableStartRow);
  	          }

  	          listContentTable.setAdapter(listItemAdapter);
  	          if(data.size() > 0)
  	          {
  	        	  listContentTable.setDividerHeight(0);
  	          }
    	  }
    	  catch(Exception e)
    	  {
    		  e.printStackTrace();
    	  }
      }
      
      /**
       * Purchase prompt; Buy Now asks the host for the purchase flow and Consider Later just
       * closes.
       */
      private void showBuyProVersionMessage()
      {
      	String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
        AlertDialog.Builder alert = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        alert.setMessage(sMessage);
        alert.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        });
        alert.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
    			return;
            }
        });
    	alert.show();
      }
      
      // Returns true when the course is not available in the free version
      private Boolean showAlertIfUnavailableCourse(int iSection, int iRow)
      {
    	  // Only the free version locks anything: category IDs of 7 and above are locked, the same
    	  // cutoff doGoNextLesson uses.
    	  Boolean bUnavailable = false;
    	  if(!Utilities.m_bIsFullVersion)
    	  {
    		  ContentCategory cat = Utilities.m_arrayCategory.get(iRow);
    		  if(cat.m_iCategoryID >= 7)
    			  bUnavailable = true;
    		  if(bUnavailable)
    			  showBuyProVersionMessage();
    	  }
    	  return bUnavailable;
      }
      
      
      /**
       * The chosen row's category loads at its vocabulary section.
       */
      private void selectRowAtIndex(int iSection, int iRow)
  	  {
    	  ContentCategory category = Utilities.m_arrayCategory.get(iRow);
    	  int iCategoryID = category.m_iCategoryID;
    	  this.loadLessonContent(iCategoryID, Constants.kVocabularySection);
      }

      private void showLessonListDialog()
      {
  	    // DialogFragment.show() will take care of adding the fragment
  	    // in a transaction.  We also want to remove any currently showing
  	    // dialog, so make our own transaction and take care of that here.
  	    FragmentTransaction ft = getFragmentManager().beginTransaction();
  	    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
  	    if (prev != null) {
  	        ft.remove(prev);
  	    }
  	    ft.addToBackStack(null);

  	    // Create and show the dialog.
  	    lessonListDialog = LessonListDialogFragment.newInstance(2, m_iCurSelectedRow, detailHandler);
  	    lessonListDialog.setTargetFragment(this, 0);
  	    lessonListDialog.show(ft, "dialog");
      }
      
      /**
       * Negative ids skip both the lock check and the load; in the free version a locked row shows
       * the purchase prompt and is not selected.
       */
      private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener()
      {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			  if(id >= 0)
			  {
				  if(!Utilities.m_bIsFullVersion)
				  {
					  if(showAlertIfUnavailableCourse(-1, position))
						  return;
				  }
			  }
			  
  	          // Mark the clicked row as selected
			  view.setSelected(true);

			  if(id >= 0)
			  {
				  m_iCurSelectedRow = position;
				  listItemAdapter.setSelectedPosition(position);
				  selectRowAtIndex(-1, m_iCurSelectedRow);
			  }
  			
	  	 }    	  
      };
      
      /**
       * The list dialog opens only in portrait, where the side list is hidden.
       */
      void doClickLessonList()
      {
  	    Point ptScreen = OtekLib.getScreenSizeInDp(saveActivity);
  	    if(ptScreen.x < ptScreen.y)
  	    {
  	    	showLessonListDialog();
  	    }
    }
      
    private View.OnClickListener clickLessonList = new View.OnClickListener()
    {
  	 @Override
  	 public void onClick(View v) 
  	 {
  		 doClickLessonList();
  	 }
    };
    
    /**
     * Moves to the previous category in list order at its vocabulary section with a slide-in
     * animation, or shows a toast on the first lesson; the target's category ID must be positive.
     */
    private void goPrevLesson()
    {
    	int iMainCategory = -1;
    	
    	int iCurrentIndex = m_iCurMainCatIndex;
    	
    	if(iCurrentIndex > 0)
    		iMainCategory = Utilities.m_arrayCategory.get(iCurrentIndex - 1).m_iCategoryID;
    	
        if(iMainCategory > 0)
        {

            Animation anim = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(anim);

        	this.loadLessonContent(iMainCategory, Constants.kVocabularySection);
	        
	        setListSelection(m_iCurMainCatIndex);
        }
        else
        {
        	Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
        }
    }

    
    /**
     * Loads the next category in list order and returns 0; returns -1 on the last lesson, and -2
     * in the free version when the next category ID is 7 or more. Read-all completion uses the
     * code to decide whether to keep reading.
     */
    private int doGoNextLesson()
    {
        int iMainCategory = -1;
        int iResult = -1;
        int iCurrentIndex = m_iCurMainCatIndex;

    	if(iCurrentIndex < Utilities.m_arrayCategory.size() - 1)
    		iMainCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex + 1).m_iCategoryID;

        if(iMainCategory > 0)
        {
    		iResult = 0;
    		if(!Utilities.m_bIsFullVersion)
    		{
    			if(iMainCategory >= 7)
    			{
    				iResult = -2;
    			}
    		}
    		if(iResult != -2)
    		{
	            Animation anim = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
	            webView.startAnimation(anim);
	
	        	this.loadLessonContent(iMainCategory, 1);
		        
		        setListSelection(m_iCurMainCatIndex);
    		}
        }
        return iResult;
    }
    private void goNextLesson()
    {
    	int iResult = doGoNextLesson();
    	if(iResult == -2)
 		{
			showBuyProVersionMessage();
 		}
 		else if(iResult == -1)
 		{
			Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
 		}
    }
    
    /**
     * Empties every cached body so each section reads its data again for the new lesson.
     */
    private void resetWebContent()
    {
		m_sVocabularyWebContentBody = "";
 
		m_sKeyTermWebContentBody = "";

		m_sConversationWebContentBody = "";
 
		m_sUsefulExpressionWebContentBody = "";
    }
    
    /**
     * Switches to a category and section. Order matters: audio stops and caches clear first, the
     * key term and useful-information buttons are shown only when the category has content for
     * them, and the category and list index are updated before rendering because the renderers
     * read m_iCurMainCategory. A type of zero or less means vocabulary. The title label then shows
     * the lesson number, source title and translation title.
     */
    private void loadLessonContent(int iMainCategory, int iType)
    {
	    OtekLib otekLib = new OtekLib(saveActivity);

    	stopAudioFunction(true);
    	
    	resetWebContent();
	    
		// Check for keyterm link display
		DataAccess da = new DataAccess(saveActivity);

	    // Key terms appear only when the category has KEYTERM rows.
	    if(da.getDataCountByCategory("KEYTERM", iMainCategory) > 0)
	    {
	    	btnKeyTerm.setVisibility(View.VISIBLE);
	    }
	 	else
	 	{
	 		btnKeyTerm.setVisibility(View.GONE);
	 	}
	    
		// Check for useful information link display
	    String sFilename = Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE? String.format("chapter%d-cn.htm", iMainCategory) : String.format("chapter%d.htm", iMainCategory);
  		boolean bDisplayLink = false;
      	String [] sFiles;
      		       	
  		// The useful-information button appears only when the chapter file exists in the asset
  		// folder; a listing error hides it.
  		try
  		{
  			sFiles = saveActivity.getAssets().list("UsefulImformation_jpg");
  			for(String sFile : sFiles)
  			{
  				if(sFile.equals(sFilename))
  				{
  					bDisplayLink = true;
  					break;
  				}
  			}
  		}
  		catch(IOException e)
  		{}

	 	if(bDisplayLink)
	 	{
	 		btnUsefulInformation.setVisibility(View.VISIBLE);    	
	 	}
	 	else
	 	{
	 		btnUsefulInformation.setVisibility(View.GONE);
	 	}
	 	
	    
	    // The list index is recomputed only when the category changes.
	    if(m_iCurMainCategory != iMainCategory)
	    {
	    	m_iCurMainCategory = iMainCategory;
	    	m_iCurMainCatIndex = Utilities.getCategoryIndex(m_iCurMainCategory);
	    }

	    
	    m_iCurLessonType = Constants.kVocabularySection;
	    if(iType > 0)
	    {
	    	m_iCurLessonType = iType;
	    }
		if(m_iCurLessonType == Constants.kVocabularySection)
		{
			doClickVocabulary();
		}
		if(m_iCurLessonType == Constants.kKeyTermSection)
		{
			doClickKeyTerm();
		}
		if(m_iCurLessonType == Constants.kConversationSection)
		{
			doClickConversation();
		}
		if(m_iCurLessonType == Constants.kUsefulExpressionSection)
		{
			doClickUsefulExpression();
		}
		if(m_iCurLessonType == Constants.kUsefulInformationSection)
		{
			doClickUsefulInformation();
		}

        ContentCategory cat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        String sEngTitle = "";
        String sSChTitle = "";
        String sTChTitle = "";
        String sJpnTitle = "";
        
        if(Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
        {
        	sJpnTitle = cat.m_sJpnName.replace("<K>", "").replace("</K>", "");
            sJpnTitle = otekLib.removeTextWithingMarks(sJpnTitle, "<H>", "</H>", true);
        }
		else
			sEngTitle = cat.m_sEngName;
    	
        sSChTitle = cat.m_sSChName;
        sTChTitle = cat.m_sTChName;

          // Multi-language support
          String sTranslationTitle = sTChTitle;
          // Only simplified Chinese changes the label's translation; every other language shows
          // the traditional Chinese title.
          switch(Utilities.m_iTransLanguage)
         	{
         	case Constants.S_CHINESE_LANGUAGE:
         		sTranslationTitle = sSChTitle;
         		break;
         	}
         	
         	// Multi-language support
          String sSourceTitle = "";
          switch(Utilities.m_iSourceLanguage)
          {
          default:
        		sSourceTitle = sEngTitle;
           	break;
          case Constants.JAPANESE_LANGUAGE:
        		sSourceTitle = sJpnTitle;
        		break;
          }
          
    	  String sTitle = String.format(String.format("%d. %s / %s", m_iCurMainCatIndex+1, sSourceTitle, sTranslationTitle));
          labelTitle.setText(sTitle);
          
		  m_nNextReadIndex = -1;

    }

    /**
     * Handles actions passed in by the host or by listeners it was handed to. REFRESH_VIEW
     * rebuilds the list and removes ads once the full version is active. HighlighAndScrollToTable
     * moves the cursor, the indicator and the scroll to the row named in the bundle.
     * OnCompletionListener continues after a finished background read-all with the same
     * next-section, recycle and next-lesson choices as finishPlaying.
     */
    @Override
    public void passData(String sFrom, String sTo, String sAction, String sValue, Bundle bundle)
    {
    	Utilities util = new Utilities();
    	if(sAction.equalsIgnoreCase("REFRESH_VIEW"))
    	{
    		setListContent();
    		setListSelection(m_iCurSelectedRow);
    		if(Utilities.m_bIsFullVersion)
    			removeAds();
    	}
    	
    	if(sAction.equals("HighlighAndScrollToTable"))
    	{
    		// The bundle must carry WordID, TableID and ReadIndex; the reported read index becomes
    		// the cursor.
    		String sWordID = bundle.getString("WordID");
    		String sTableID = bundle.getString("TableID");
    		m_iCurSentIndex = bundle.getInt("ReadIndex");
    		sValue.length();
    		sWordID.length();
    		if(sTableID.length() > 0)
    		{
    			String [] sIndexes = OtekLib.OtekStringSplit(sTableID, "-");
    			String sIndicatorKey = sIndexes.length >= 4? util.createFormattedIDForIndexes(Integer.parseInt(sIndexes[1]), Integer.parseInt(sIndexes[2]), Integer.parseInt(sIndexes[3])) : "";
    			if(sIndicatorKey.length() > 0)
    			{
    				highlightSentence(String.format("indicator-%s", sIndicatorKey));
    			}
    			scrollToTable(sTableID, 0);
    		}
    	}
    	
    	// All audio is stopped first, then the next visible section is chosen in the order
    	// vocabulary, key term, conversation, useful expression.
    	if(sAction.equals("OnCompletionListener"))
    	{
    		boolean bIsCompletionActionDone = false;
    		stopAudioFunction(true);
    		// continue with the next visible section
    		switch(m_iCurLessonType)
    		{
    		default:
    			break;
    		case Constants.kVocabularySection:
    			if(btnKeyTerm.getVisibility() == View.VISIBLE)
    			{
    				doClickKeyTerm();
    				bIsCompletionActionDone = true;
    			}
    			else if(btnConversation.getVisibility() == View.VISIBLE)
    			{
    				doClickConversation();
    				bIsCompletionActionDone = true;
    			}
    			else if(btnUsefulExpression.getVisibility() == View.VISIBLE)
    			{
    				doClickUsefulExpression();
    				bIsCompletionActionDone = true;
    			}
    			break;
    		case Constants.kKeyTermSection:
    			if(btnConversation.getVisibility() == View.VISIBLE)
    			{
    				doClickConversation();
    				bIsCompletionActionDone = true;
    			}
    			else if(btnUsefulExpression.getVisibility() == View.VISIBLE)
    			{
    				doClickUsefulExpression();
    				bIsCompletionActionDone = true;
    			}
    			break;
    		case Constants.kConversationSection:
    			if(btnUsefulExpression.getVisibility() == View.VISIBLE)
    			{
    				doClickUsefulExpression();
    				bIsCompletionActionDone = true;
    			}
    			break;
    		}
    		
    		if(bIsCompletionActionDone)
    		{
    			if(mDelayedReadAllHandler != null)
    	    	{
    	    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
    	    		mDelayedReadAllHandler = null;
    	    	}
    	    	mDelayedReadAllHandler = new Handler();
    	    	mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
    		}
    		else if(Utilities.m_bAutoRecyclePlay)
    		{
    			doClickVocabulary();
    			if(mDelayedReadAllHandler != null)
    	    	{
    	    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
    	    		mDelayedReadAllHandler = null;
    	    	}
    	    	mDelayedReadAllHandler = new Handler();
    	    	mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
    		}
    		else if(Utilities.m_bAutoPlayNext && doGoNextLesson() == 0)
    		{
    			if(mDelayedReadAllHandler != null)
    	    	{
    	    		mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
    	    		mDelayedReadAllHandler = null;
    	    	}
    	    	mDelayedReadAllHandler = new Handler();
    	    	mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
    		}
    	}
    }

}
