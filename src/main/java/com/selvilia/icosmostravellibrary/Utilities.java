package com.selvilia.icosmostravellibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.selvilia.icosmostravellibrary.data.ContentCategory;
import com.selvilia.icosmostravellibrary.data.DialogData;
import com.selvilia.icosmostravellibrary.data.ExpressionGroup;
import com.selvilia.icosmostravellibrary.data.SentenceData;
import com.selvilia.icosmostravellibrary.data.WordData;
import com.selvilia.oteklibrary2.FileLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state and helpers. The fields are static; the fragments also reach them through
 * instances, so the class keeps a public no-arg constructor.
 */
public class Utilities {

	/**
	 * Stays empty until MainActivity.onCreate sets it. It always ends in "/".
	 */
	public static String FILE_PATH = "";
	public static String m_sUserDBPath = Constants.USERDB_NAME_TARGET;
	public static String m_sWordDBPath = "";

	/**
	 * Filled by MainActivity.loadCategories in the order DataAccess returns the categories.
	 */
	public static List<ContentCategory> m_arrayCategory = new ArrayList<ContentCategory>();

	// One-shot "open this lesson and scroll to this row" values; -1 means none.
	public static int m_iPresetMainCategory = -1;
	public static int m_iPresetType = -1;
	public static int m_iPresetIndexForScroll = -1;
	public static int m_iPresetSubIndexForScroll = -1;
	public static int m_iPresetSubSubIndexForScroll = -1;

	public static int m_iSourceLanguage = Constants.ENGLISH_LANGUAGE;
	public static int m_iTransLanguage = Constants.T_CHINESE_LANGUAGE;
	public static int m_iFontSize = 0;

	public static boolean m_bIsFullVersion = false;
	public static boolean m_bIsPad = false;
	public static int m_iTabHeightInDp = 0;
	public static int m_iStatusBarInDp = 0;
	public static boolean m_bSupportSetAudioRate = false;

	public static boolean m_bBackgroundPlay = false;
	public static boolean m_bAutoPlayNext = false;
	public static boolean m_bAutoRecyclePlay = false;
	public static int m_iWordSentReadingTimes = 1;
	public static int m_iUnitReadingTimes = 1;
	public static long m_readAllTimeDelay = 1000;
	public static int m_iReadSpeed = 1;

	public static PlayMusicService playMusicService = null;

	public static boolean isRecording = false;

	private static MediaPlayer m_player = null;
	private static MediaRecorder m_recorder = null;

	public Utilities() {
	}

	/** The row of the category in m_arrayCategory, or 0 when it is not there. */
	public static int getCategoryIndex(int categoryID) {
		for (int i = 0; i < m_arrayCategory.size(); i++) {
			if (m_arrayCategory.get(i).m_iCategoryID == categoryID)
				return i;
		}
		return 0;
	}

	/** The first row locked in the free version (category id 7 or more), or the row count. */
	public int getStartDisabledCategoryIndexForFree() {
		for (int i = 0; i < m_arrayCategory.size(); i++) {
			if (m_arrayCategory.get(i).m_iCategoryID >= 7)
				return i;
		}
		return m_arrayCategory.size();
	}

	/** Voice and picture ids are stored as they are, so every type gives the id back unchanged. */
	public static String decodeVoiceID(String sID, int nType) {
		return sID;
	}

	/** Playback rate of each speed setting: 0 is 1.2x, 1 is 1.0x, 2 is 0.85x, 3 is 0.7x, 4 is 0.5x. */
	public float getReadSpeedFactor(int iSpeed) {
		float[] factors = {1.2f, 1.0f, 0.85f, 0.7f, 0.5f};
		return factors[iSpeed];
	}

	/** The suffix of a row's indicator id, "indicator-" + this. */
	public String createFormattedIDForIndexes(int i, int j, int k) {
		// For example, (1, 0, 2) gives "1-0-2".
		return String.format("%d-%d-%d", i, j, k);
	}

	/** The bookmark key of a lesson row: "cat-type-i-j-k". */
	public String getKeyFromIndexes(int iCategory, int iWorkType, int i, int j, int k) {
		// For example, (2, 4, 1, 0, 1) gives "2-4-1-0-1".
		return String.format("%d-%d-%d-%d-%d", iCategory, iWorkType, i, j, k);
	}

	/**
	 * arrayMark.get(n) is the flag of arrayKey.get(n). A key that is not listed counts as
	 * unmarked.
	 */
	public boolean checkIfMarked(List<String> arrayKey, List<Integer> arrayMark, String sKey) {
		int index = arrayKey.indexOf(sKey);
		return index >= 0 && arrayMark.get(index) == 1;
	}

	/** Sets the key's flag to iAction (1 marked, 0 not), adding the key when it is not listed. */
	public void setMark(String sKey, List<String> arrayKey, List<Integer> arrayMark, int iAction) {
		int index = arrayKey.indexOf(sKey);
		if (index >= 0) {
			arrayMark.set(index, iAction);
		} else {
			arrayKey.add(sKey);
			arrayMark.add(iAction);
		}
	}

	/**
	 * arrayKey is rebuilt in row order as (row, 0, 0). The conversation keys use (dialog,
	 * sentence, 0) and the expression keys (group, subgroup, sentence).
	 */
	public void loadVocabularyBookmarkInfo(Context context, int iCategory, int iWorkType, List<WordData> arrayWord,
										   List<String> arrayKey, List<Integer> arrayMark) {
		arrayKey.clear();
		for (int row = 0; row < arrayWord.size(); row++)
			arrayKey.add(getKeyFromIndexes(iCategory, iWorkType, row, 0, 0));
		new UserDataAccess(context).loadBookmarkInfo(arrayKey, arrayMark);
	}

	public void loadConversationBookmarkInfo(Context context, int iCategory, List<DialogData> arrayDialog,
											 List<String> arrayKey, List<Integer> arrayMark) {
		arrayKey.clear();
		for (int dialog = 0; dialog < arrayDialog.size(); dialog++) {
			for (int row = 0; row < arrayDialog.get(dialog).arraySentence.size(); row++)
				arrayKey.add(getKeyFromIndexes(iCategory, Constants.kConversationSection, dialog, row, 0));
		}
		new UserDataAccess(context).loadBookmarkInfo(arrayKey, arrayMark);
	}

	public void loadUsefulExpressionBookmarkInfo(Context context, int iCategory, List<ExpressionGroup> arrayGroup,
												 List<String> arrayKey, List<Integer> arrayMark) {
		arrayKey.clear();
		for (int group = 0; group < arrayGroup.size(); group++) {
			for (int sub = 0; sub < arrayGroup.get(group).arraySubgroup.size(); sub++) {
				for (int row = 0; row < arrayGroup.get(group).arraySubgroup.get(sub).arraySentence.size(); row++)
					arrayKey.add(getKeyFromIndexes(iCategory, Constants.kUsefulExpressionSection, group, sub, row));
			}
		}
		new UserDataAccess(context).loadBookmarkInfo(arrayKey, arrayMark);
	}

	/** A bookmark's lesson line: "TCh;;SCh;;Jpn;;Src;;audioId". */
	public String getVocabularyTextData(List<WordData> arrayWord, int i, int j, int k) {
		// Only i picks the word; j and k keep the signature the same as the other two getters.
		WordData word = arrayWord.get(i);
		return String.format("%s;;%s;;%s;;%s;;%s", word.m_sTChName, word.m_sSChName, word.m_sJpnName,
				word.m_sEngName, word.m_sEngAudioID);
	}

	public String getConversationTextData(List<DialogData> arrayDialog, int i, int j, int k) {
		return getSentenceTextData(arrayDialog.get(i).arraySentence.get(j));
	}

	public String getUsefulExpressionTextData(List<ExpressionGroup> arrayGroup, int i, int j, int k) {
		return getSentenceTextData(arrayGroup.get(i).arraySubgroup.get(j).arraySentence.get(k));
	}

	private String getSentenceTextData(SentenceData sentence) {
		return String.format("%s;;%s;;%s;;%s;;%s", sentence.m_sTChName, sentence.m_sSChName, sentence.m_sJpnName,
				sentence.m_sEngName, sentence.m_sEngAudioID);
	}

	/**
	 * Prepares FILE_PATH + sFileName in the foreground player, as PlayMusicService.setVoiceFile
	 * does; with bUseRate the speed setting's rate is set lDelayToSetRate ms later. Returns false
	 * if the file is missing or cannot be prepared.
	 */
	public static boolean setVoiceFile(Context context, String sFileName, boolean bUseRate, long lDelayToSetRate) {
		// A single player is reused. stop and reset return it to the idle state, which
		// setDataSource requires.
		if (m_player == null) {
			m_player = new MediaPlayer();
		} else {
			if (m_player.isPlaying())
				m_player.stop();
			m_player.reset();
		}
		String sFullFileName = FILE_PATH + sFileName;
		// The player was already reset, so a missing file also drops the previous voice.
		if (!FileLib.isFileExsist(sFullFileName))
			return false;
		try {
			m_player.setDataSource(sFullFileName);
			m_player.prepare();
		} catch (IllegalArgumentException | IllegalStateException | SecurityException | IOException e) {
			e.printStackTrace();
			return false;
		}
		if (bUseRate && m_iReadSpeed != 1) {
			// A Handler made this way uses the calling thread's looper, so this must run on a
			// looper thread. The delay is at least 1 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setRate(new Utilities().getReadSpeedFactor(m_iReadSpeed));
				}
			}, Math.max(1, lDelayToSetRate));
		}
		return true;
	}

	public static boolean setVoiceFile(Context context, String sFileName, boolean bUseRate) {
		return setVoiceFile(context, sFileName, bUseRate, 0);
	}

	public static void playAudio() {
		if (m_player != null)
			m_player.start();
	}

	public static void stopAudio() {
		if (m_player != null && m_player.isPlaying())
			m_player.stop();
	}

	public static boolean IsPlayingAudio() {
		return m_player != null && m_player.isPlaying();
	}

	public static void setAudioCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if (m_player != null)
			m_player.setOnCompletionListener(listener);
	}

	public static void setRate(float rate) {
		try {
			// setPlaybackParams needs API 24.
			if (Build.VERSION.SDK_INT >= 24 && m_player != null)
				m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(rate));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Records the microphone into FILE_PATH + sFileName until StopRecord. */
	public static void RecordMyVoice(Context context, String sFileName) {
		m_recorder = new MediaRecorder();
		try {
			m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			m_recorder.setOutputFile(FILE_PATH + sFileName);
			m_recorder.prepare();
			m_recorder.start();
			// Set only once start succeeds. On failure the recorder is released and isRecording is
			// left unchanged.
			isRecording = true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			m_recorder.release();
			m_recorder = null;
		}
	}

	public static void StopRecord() {
		if (m_recorder != null) {
			try {
				// stop throws when nothing was recorded. release still runs, so the recorder is
				// always freed.
				m_recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			m_recorder.release();
			m_recorder = null;
		}
		isRecording = false;
	}

	public static void deleteVoiceFile(String sFileName) {
		// The result is ignored, so a file that is not there causes no error.
		new File(FILE_PATH + sFileName).delete();
	}
}
