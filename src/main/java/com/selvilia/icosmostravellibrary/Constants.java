/*
 * Holds the app-wide fixed values: numeric ids for languages, sections, test options and answer
 * states, key strings for saved settings and reading positions, database and media file names, and
 * delays and layout sizes. All members are static, so they are read as Constants.NAME with no
 * instance; DataAccess, for one, matches its language switch against the language ids here. Most
 * are final, but kMainGroupType, kSubGroupType and the three lesson delay values are plain static
 * ints that any code can reassign at run time.
 */
package com.selvilia.icosmostravellibrary;

public class Constants {

	    /**
	     * Language ids run from 1 to 5; DataAccess.getDataContainKeyword compares its search,
	     * translation and system language arguments against these to pick SEARCH_INDEX columns.
	     */
	    public static final int ENGLISH_LANGUAGE = 1;
	    public static final int T_CHINESE_LANGUAGE = 2;
	    public static final int S_CHINESE_LANGUAGE = 3;
	    public static final int JAPANESE_LANGUAGE = 4;
	    public static final int KOREAN_LANGUAGE = 5;
	    /**
	     * Lies outside the 1 to 5 language range; as a translation language in the keyword search
	     * it selects the TCH column, the same as English and Korean.
	     */
	    public static final int CHINESE_PINYIN = 999;
	    
	    //PREFERENCES
	    public static final String PREFERENCES_NAME ="AppPrefsFile";
	    /**
	     * Active-count thresholds for the rating prompt, rising by 30 at each step from 30 to 150.
	     */
	    public static final int k1stActiveCountToPromptAskRatingKey = 30;
	    public static final int k2ndActiveCountToPromptAskRatingKey = 60;
	    public static final int k3rdActiveCountToPromptAskRatingKey = 90;
	    public static final int k4thActiveCountToPromptAskRatingKey = 120;
	    public static final int k5thActiveCountToPromptAskRatingKey = 150;
	    
	    public static final int ACTION_BAR_HEIGHT = 58;	
	    
	    /**
	     * Two grouping modes with distinct values, letter and phonetic.
	     */
	    public static final int GROUP_BY_LETTER = 1;
	    public static final int GROUP_BY_PHONET = 2;
	    
	    /**
	     * The SOURCE names end in .sqlite.mp3 and the matching TARGET names end in .db.
	     */
	    public static final String WORDDB_NAME = "xyphonics.sqlite.mp3";
	    
	    public static final String COURSES_DB_NAME_SOURCE = "courses.sqlite.mp3";
	    public static final String COURSES_DB_NAME_TARGET =  "courses.db";
	    public static final String USERDB_NAME_SOURCE = "userdata.sqlite.mp3";
	    public static final String USERDB_NAME_TARGET =  "userdata.db";
	    
	    public static final long kDelayTimeToRead=1000;
	    
	    public static int kMainGroupType = 1;
	    public static int kSubGroupType = 2;
	    /**
	     * Two storage location kinds: 1 for the app files directory and 2 for external storage.
	     */
	    public static final int FILES_DIR_TYPE = 1;
	    public static final int EXTERNAL_STORAGE_TYPE = 2;
	    
	    //Lesson Web页面文字变动
	    public static final int kWebContentLeftMargin   = 3;
	    public static final int kWebContentTopMargin    = 5;
	    public static final int kWebContentBottomMargin = 10;
	    
	    public static final long kTimeIntervalToFlashCorrectAnswer = 400;
	    
	    /**
	     * Question types start at 0, unlike most id sets here, which start at 1.
	     */
	    public static final int kAnswerTranslationQuestionType = 0;
	    public static final int kAnswerWordQuestionType = 1;
	    	    
	    public static int kScrollToItemDelayTime=700;
	    public static int kSelectLessonDelayTime=1000;
	    public static int kSelectLessonDelayTimeAfterScrollToItem=300;
	    
	    /**
	     * These are key strings, so renaming a value leaves anything already saved under the old
	     * string unreachable through the new key.
	     */
	    public static final String kLastLessonTypeKey = "LastLessonType";
	    public static final String kLastLessonCategoryKey = "LastLessonCategory";
	    public static final String kLastLessonIndexKey = "LastLessonIndex";
	    public static final String kLastSectionIndexKey = "LastSectionIndex";
	    public static final String kLastTabIndexKey = "LastTabIndex";
	    public static final String kAutoPlayNextKey = "AutoPlayNext";
	    public static final String kLessonShowHiraganaKey = "LessonShowHiragana";
	    public static final String kLastLessonContentScrollPositionKey = "LastLessonContentScrollPosition";
	    public static final String kLessonOpenPanelKey = "LessonOpenPanel";

	    
	    /**
	     * Section ids 1 to 5, each one distinct.
	     */
	    public static final int kVocabularySection = 1;
	    public static final int kKeyTermSection = 2;
	    public static final int kConversationSection = 3;
	    public static final int kUsefulExpressionSection = 4;
	    public static final int kUsefulInformationSection = 5;
	    
	    public static final String kTransLanguageKey = "TransLanguage";
	    public static final String kPlaySoundSpeed = "PlaySoundSpeed";
	    /**
	     * Two data type ids, followed by a start and end tag pair written as <H> and </H>.
	     */
	    public static final int kKana_DataType = 1;
	    public static final int kWord_DataType = 2;
	    public static final String kKanaStartTag = "<H>";
	    public static final String kKanaEndTag = "</H>";
	    
	    public static final String kTableIDKey = "TableID";
	    public static final String kWordIDKey = "WordID";
	    public static final String kReadIndexKey = "ReadIndex";
	    public static final String kCurBookmarkNameKey = "CurBookmarkName";
	    public static final String kLastBookmarkSelectionKey = "LastBookmarkSelection";
	    public static final String kLastBookmarkFirstVisibleRowKey = "LastBookmarkFirstVisibleRow";
	    public static final String kLastSearchKeywordKey = "LastSearchKeyword";
	    public static final String kLastSearchFirstVisibleRowKey = "LastSearchFirstVisibleRow";
	    public static final String kLastSearchResultSelectedRowKey = "LastSearchResultSelectedRow";
	    public static final String kRecentSearchLangKey = "RecentSearchLang";
	    
	    public static final int kLevelCategorySource = 1;
	    public static final int kBookmarkSource = 2;
	    public static final int kMaxSearchCountToDisplay = 150;
	    /**
	     * Timing values come in two scales: this long is 2500, while the _Nomral and _Short floats
	     * are 2.5 and 1.0 and the flash durations are 0.3 and 0.2; the normal mode flashes 5 times
	     * and the short mode 3.
	     */
	    public static final long kMinimumTimeToKeepAnswer = 2500;
	    public static final int kNormalAnswerFlashTimes = 5;
	    public static final int kShortAnswerFlashTimes = 3;
	    public static final float kNormalAnswerFlashTimerDuration = 0.3f;
	    public static final float kShortAnswerFlashTimerDuration = 0.2f;
	    public static final float kMinimumTimeToKeepAnswer_Nomral = 2.5f;
	    public static final float kMinimumTimeToKeepAnswer_Short  = 1.0f;
	    public static final int kAnswerFlashTime_Normal = 0;
	    public static final int kAnswerFlashTime_Short = 1;
	    /**
	     * Further key strings, here for first-use, test and font settings; the same renaming rule
	     * applies.
	     */
	    public static final String kAlreadyShowFirstUseScreenKey = "AlreadyShowFirstUseScreen";
	    public static final String kQuestionCountTypeKey = "QuestionCountType";
	    public static final String kTestWordTypeKey = "TestWordType";
	    public static final String kUnitTestWordTypeKey = "UnitTestWordType";
	    public static final String kUnitTestQuestionCountKey = "UnitTestQuestionCount";
	    public static final String kUseDontKnowWordOnlyKey = "UseDontKnowWordOnly";
	    public static final String kVocabularyTestAnswerTimeKey = "VocabularyTestAnswerTime";
	    public static final String kGrammarTestAnswerTimeKey = "GrammarTestAnswerTime";
	    public static final String kListeningTestAnswerTimeKey = "ListeningTestAnswerTime";
	    public static final String kWordOrderTestAnswerTimeKey = "WordOrderTestAnswerTime";
	    public static final String kTestAnswerTimeKey = "TestAnswerTime";
	    public static final String kTestUseDontKnowWordOnlyKey = "TestUseDontKnowWordOnly";
	    public static final String kTestQuestionTypeKey = "TestQuestionType";
	    public static final String kTestReadWordTimesKey ="TestReadWordTimes";
	    /**
	     * A double, unlike the other delays, which are int or long.
	     */
	    public static final double kDelayTimeToStartTest = 1;
	    public static final String kFontSizeKey = "FontSize";
	    
	    /**
	     * Word filter ids 1 to 4, then the bounds that keep a test's word count between 10 and 50.
	     */
	    public static final int kAllWords = 1;
	    public static final int kKnowWords = 2;
	    public static final int kDontKnowWords = 3;
	    public static final int kPreOrderWords = 4;
	    public static final int kMinimunWordCountForTest = 10;
	    public static final int kMaximunWordCountForTest = 50;
	    
	    public static final int kAnswerCorrect = 2;
	    public static final int kUnAnswerCorrect = 3;
	    	    	    
	    public static final String kArticleNumberKey = "ArticleNumber";
	    public static final String kArticleTextKey = "ArticleText";
	    
	    
	    public static final String kDefaultAudioFileName = "word_audio_file.aac";
	    public static final String k2ndAudioFileName = "word_audio_file.mp3";
	    public static final String kDefaultRecordWordFileName = "recorded_word_file.caf";
	    /**
	     * The extension has no leading dot; DataAccess builds its image paths with its own ".jpg"
	     * literal.
	     */
	    public static final String kImageFileNameExtension = "jpg";
	    public static final int kMinimumResponseTime = 4;  //At least 4 seconds to response.
	    public static final int kReadBookmarkItem_Mode = 1;
	    
	    /**
	     * At most 30 words per memorize practice, with a default answer time of 3.
	     */
	    public static final int kMaxWordCountForMemorizePractice = 30;
	    public static final int kDefaultAnswerTimeForMemorize = 3;
	    

	    public static final int kCorrectOptionIconType = 1;
	    public static final int kHintOptionIconType = 2;
	    
	    public static final String kBookmarkMemorizedStatusKey ="BookmarkMemorizedStatus";
	    /**
	     * Default answer times per test kind: 30 listening, 30 grammar, 40 word order and 20
	     * vocabulary, matching the *AnswerTimeKey strings above.
	     */
	    public static final int kDefaultListeningTestAnswerTime = 30;
	    public static final int kDefaultGrammarTestAnswerTime = 30;
	    public static final int kDefaultWordOrderTestAnswerTime = 40;
	    public static final int kDefaultVocabularyTestAnswerTime = 20;
	    public static final long kTimeDelayToHintOption = 2000;
	    
	    public static final int kPracticeResultBackgroundImageLayoutLeftMargin = 15;
	    
		/**Web service URL */
	    public static final String kGetLTTCInfoWebServiceURL = "http://www.webservices.example/InfoWebServices/InfoWebServices.asmx";
	    /**
	     * The value is in milliseconds: 30 seconds times 1000.
	     */
	    public final static int kTimeout = 30000; 	//30 seconds
	    
	    public static final int kWordBackgroundImageLayoutLeftMargin  = 15;

	    /**
	     * Tablet bookmark view size, 580 wide by 640 high.
	     */
	    public static final int kBookmarkViewWidth_Tablet = 580;
	    public static final int kBookmarkViewHeight_Tablet = 640;
	}
