/*
 * Plays a list of voice clips one after another, repeating each clip and the whole list as many
 * times as Utilities asks, and optionally looping forever. A client binds through SimpleBinder and
 * calls setArrayList. That call prepares the first clip and posts delayedRead, which starts the
 * player with finishPlaying as its completion listener. finishPlaying then either replays the
 * current clip, moves to the next entry, restarts the list, or stops, and in each of the first
 * three cases it posts delayedRead again after a delay. The shared state is m_nNextReadIndex (-1
 * while idle), the two repeat counters and mDelayedReadHandler. The caller's DataPassListener is
 * told which table to highlight as clips advance, and is told when a pass ends.
 */
package com.selvilia.icosmostravellibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.IOException;
import java.util.ArrayList;

public class PlayMusicService  extends Service {

    /**
     * One MediaPlayer is reused for every clip. setVoiceFile creates it on first use, and
     * onDestroy releases it.
     */
    MediaPlayer m_player = null;
    private DataPassListener mDataPassListener;
    private int m_iReadAllMode;
    int m_iAudioDataType;
    public SimpleBinder sBinder;
    /**
     * Index into m_arrayReadIndex of the clip now loaded. A value of -1 means no sequence is
     * active, and finishPlaying ignores completions while it is -1.
     */
    private int m_nNextReadIndex = -1;
    /**
     * The first counter holds how many times the current clip has finished in this round, and it
     * is compared with Utilities.m_iWordSentReadingTimes. The second holds how many full passes of
     * the list have finished, and it is compared with Utilities.m_iUnitReadingTimes.
     */
    int m_iWordSentReadingTimes = 0, m_iUnitReadingTimes = 0;
    int m_iStartReadIndexOfWord = 0;
    int m_iSaveVolumeLevel;
    int m_iCurSelectedRow_WordList = 0;
    long m_timeDelayToSetRate = 0;
    /**
     * When m_bParentIsActive is false, the HighlighAndScrollToTable messages are skipped but
     * playback carries on.
     */
    boolean m_bPlayLoop = false, m_bParentIsActive = true;
    boolean m_bAdjustVolume = false;
    /**
     * Set by stopAudio so that the next completion is swallowed instead of advancing the sequence.
     */
    boolean m_bAudioFinishedByManualStop = false;
    /**
     * Each entry is the voice ID first, optionally followed by a word and a table ID, joined with
     * "^^" or ";;". For example, "v1;;w2;;t3" splits into voice v1, word w2 and table t3, and
     * "v1;;t3" gives table t3 with an empty word.
     */
    ArrayList<String> m_arrayReadIndex = new ArrayList<String>();
    /**
     * Holds the result of the last setVoiceFile. When it is false, delayedRead skips the clip
     * instead of starting it.
     */
    boolean m_bReadyToRead = false;
    /**
     * Remembered so that a player created later gets the same volume as the one set through
     * setAudioVolume.
     */
    private float  m_fVolume = 1.0f;
    String m_sWordIndex = "";

    /**
     * Non-null while a delayedRead is pending. isPlaying counts that pending state as playing, and
     * each reschedule cancels the old callback so only one is pending.
     */
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;

    /**
     * Applies the user's read speed, turned into a factor by Utilities, once the delay set in
     * setVoiceFile has passed after preparation.
     */
    private Runnable delayedSetRate = new Runnable() {
        @Override
        public void run() {
            Utilities utilities = new Utilities();
            float rate = utilities.getReadSpeedFactor(Utilities.m_iReadSpeed);
            setRate(rate);
        }
    };

    private static final String TAG="SONG SERVICE";
    private static final String ACTION_PLAY = "PLAY";

    /**
     * Installed only when a speed change is wanted. It waits m_timeDelayToSetRate milliseconds
     * before applying the rate.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Handler handler = new Handler();
            handler.postDelayed(delayedSetRate, m_timeDelayToSetRate);
        }
    };

    /**
     * Replaces preparedListener for clips that keep their normal speed, so a listener left from an
     * earlier clip does not change the speed.
     */
    private MediaPlayer.OnPreparedListener nullPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
        }
    };

    /**
     * The service's own context, which DataAccess uses to fetch voice data.
     */
    Context m_context = this;
    /**
     * Starts the prepared clip at the scheduled time, or jumps straight to finishPlaying when
     * preparation failed, so one missing file does not halt the sequence.
     */
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            // Clearing the reference first makes isPlaying fall back to the player's own state
            // from now on.
            if ( mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            if ( m_player != null ) {
                // stopAudio leaves this flag set, and stopping the player fires no completion to
                // clear it. Without this reset, the first completion of the new clip would be
                // ignored.
                m_bAudioFinishedByManualStop = false;
                adjustVolume();
                // Registered before every start, so finishPlaying always handles the end of a
                // clip.
                setAudioCompletionListener(finishPlaying) ;
                // A clip that could not be prepared is skipped as if it had played.
                if ( m_bReadyToRead )
                    m_player.start();
                else
                    finishPlaying.onCompletion(m_player);
            }
        }
    };

    private Runnable delayedReadAll = new Runnable() {
        @Override
        public void run() {
            doClickReadAll();
        }
    };

    private void adjustVolume() {
    }

    /**
     * Writes the saved music-stream level back, but only when m_bAdjustVolume is set, and never
     * below 5. For example, a saved 3 is written as 5 and a saved 8 as 8. Clearing the flag makes
     * later calls do nothing until it is set again.
     */
    private void restoreVolume() {
        if (m_bAdjustVolume) {
            if (m_iSaveVolumeLevel < 5) {
                m_iSaveVolumeLevel = 5;
            }
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iSaveVolumeLevel, 0);
            m_bAdjustVolume = false;
        }
    }

    /**
     * Decides what happens after each clip. It repeats the clip, advances to the next entry,
     * restarts the list for another pass or for looping, or finishes. Whenever playback continues
     * it posts delayedRead again.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            boolean bDone = true;

            restoreVolume();
            // A completion after a manual stop is consumed once, and the sequence does not move.
            if ( m_bAudioFinishedByManualStop ) {
                m_bAudioFinishedByManualStop = false;
                return;
            }

            // No sequence is active, because stopAllAudioActions ran or setArrayList got an empty
            // list.
            if ( m_nNextReadIndex == -1 ) {
                return;
            }

            // Replays the same prepared clip until it has finished the required number of times.
            // With Utilities.m_iWordSentReadingTimes at 2, the first completion makes the count 1
            // and replays the clip, and the second makes it 2, so the counter resets and the index
            // advances.
            m_iWordSentReadingTimes++;
            if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes ) {
                bDone = false;
                if (mDelayedReadHandler != null) {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
            } else  {
                m_iWordSentReadingTimes = 0;
                // Advancing can run past the last entry, and that is detected below as the end of
                // a pass.
                m_nNextReadIndex++;

                if ( m_nNextReadIndex < m_arrayReadIndex.size()) {
                    String sWord, sCombinedWord, sVoiceID, sTableID;
                    String[] arrayGetFull;
                    String sID = m_arrayReadIndex.get(m_nNextReadIndex);

                    // An entry containing "^^" is split on "^^" even if it also contains ";;".
                    if ( sID.indexOf("^^") >= 0 ) {

                        String sSeparator = "^^";

                        arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
                        sCombinedWord = arrayGetFull[0];

                        // Only mode 0 reads the word and table parts and reports them. Any other
                        // mode uses the voice ID alone.
                        if (m_iReadAllMode == 0)
                        {
                            if (arrayGetFull.length > 1) {
                                if (arrayGetFull.length == 3) {
                                    sWord = arrayGetFull[1];
                                    sID = arrayGetFull[2];
                                } else {
                                    sID = arrayGetFull[1];
                                    sWord = "";
                                }

                                // Sends the table ID, the word and the new index so the caller can
                                // highlight and scroll to the clip that is about to play.
                                if (m_bParentIsActive) {
                                    // scroll child view
                                    if (mDataPassListener != null) {
                                        Bundle bd = new Bundle();
                                        bd.putString("TableID", sID);
                                        bd.putString("WordID", sWord);
                                        bd.putInt("ReadIndex", m_nNextReadIndex);
                                        mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bd);
                                    }
                                }
                            }
                            sVoiceID = sCombinedWord;
                        } else {
                            sVoiceID = sCombinedWord;
                        }
                    } else {
                        String sSeparator = ";;";

                        arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
                        sCombinedWord = arrayGetFull[0];

                        if (m_iReadAllMode == 0)
                        {
                            if (arrayGetFull.length > 1) {
                                if (arrayGetFull.length == 3) {
                                    sWord = arrayGetFull[1];
                                    sID = arrayGetFull[2];
                                } else {
                                    sID = arrayGetFull[1];
                                    sWord = "";
                                }

                                if (m_bParentIsActive) {
                                    // scroll child view
                                    if (mDataPassListener != null) {
                                        Bundle bd = new Bundle();
                                        bd.putString("TableID", sID);
                                        bd.putString("WordID", sWord);
                                        bd.putInt("ReadIndex", m_nNextReadIndex);
                                        mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bd);
                                    }
                                }
                            }
                            sVoiceID = sCombinedWord;
                        } else {
                            sVoiceID = sCombinedWord;
                        }
                    }
                    // The gap before the next clip starts is also passed to setVoiceFile, so the
                    // speed is applied at about the same moment.
                    long nReadAllTimeDelay = Utilities.m_readAllTimeDelay;

                    readAndSetVoiceFile( sVoiceID, nReadAllTimeDelay );
                    // Cancels any pending read so that two starts cannot overlap.
                    if ( mDelayedReadHandler != null ) {
                        mDelayedReadHandler.removeCallbacks( delayedRead );
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler  = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, nReadAllTimeDelay);
                    bDone = false;
                } else {
                    // increase reading time
                    m_iUnitReadingTimes++;
                    // Without looping, only mode 0 repeats the list. In other modes, and once the
                    // pass count is reached, bDone stays true and playback ends.
                    if ( m_bPlayLoop == false ) {
                        if ( m_iReadAllMode == 0 ) {
                            // Restarts at entry 0 for another pass. For example, with
                            // Utilities.m_iUnitReadingTimes at 3, passes one and two restart here,
                            // and pass three ends the reading.
                            if ( m_iUnitReadingTimes < Utilities.m_iUnitReadingTimes ) {
                                m_iWordSentReadingTimes = 0;
                                m_nNextReadIndex = 0;
                                bDone = false;

                                String sID = m_arrayReadIndex.get( m_nNextReadIndex);
                                String[] arrayGetFull;

                                String sSeparator;
                                if ( sID.indexOf("^^") >= 0 ) {

                                    sSeparator = "^^";
                                } else {
                                    sSeparator = ";;";
                                }
                                arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
                                String sVoiceID = arrayGetFull[0];

                                // A list restart waits 500 ms longer than an ordinary step between
                                // clips. For example, a 1000 ms delay becomes 1500 ms.
                                long nReadAllTimeDelay = Utilities.m_readAllTimeDelay + 500;

                                readAndSetVoiceFile( sVoiceID, nReadAllTimeDelay );

                                if ( m_iReadAllMode == 0 ) {
                                    if (arrayGetFull.length > 1) {
                                        String sWord;
                                        if (arrayGetFull.length == 3) {
                                            sWord = arrayGetFull[1];
                                            sID = arrayGetFull[2];
                                        } else {
                                            sID = arrayGetFull[1];
                                            sWord = "";
                                        }

                                        if (m_bParentIsActive) {
                                            // scroll child view
                                            if (mDataPassListener != null) {
                                                Bundle bd = new Bundle();
                                                bd.putString("TableID", sID);
                                                bd.putString("WordID", sWord);
                                                bd.putInt("ReadIndex", m_nNextReadIndex);
                                                mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bd);
                                            }

                                        }
                                    }
                                }


                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, nReadAllTimeDelay);
                            }
                        }

                        // notify parent that one unit reading finished
                        if (bDone) {
                            // At this point m_nNextReadIndex equals the list size, because it was
                            // advanced past the last entry.
                            if ( mDataPassListener != null ) {
                                Bundle bd=new Bundle();
                                bd.putInt("currentTrack", m_nNextReadIndex);
                                mDataPassListener.passData(getClass().getName(), "", "OnCompletionListener", "", bd);
                            }
                        }
                    } else {
                        // Looping restarts at index 0 without limit and does not change
                        // m_iUnitReadingTimes.
                        m_nNextReadIndex = 0;
                        // Looping restarts from entry 0 with the same extra 500 ms gap as a pass
                        // restart.
                        String sID = m_arrayReadIndex.get(0);
                        String[] arrayGetFull;

                        String sSeparator;
                        if ( sID.indexOf("^^") >= 0 ) {

                            sSeparator = "^^";
                        } else {
                            sSeparator = ";;";
                        }


                        arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
                        String sVoiceID = arrayGetFull[0];

                        long nReadAllTimeDelay = Utilities.m_readAllTimeDelay + 500;

                        readAndSetVoiceFile( sVoiceID, nReadAllTimeDelay );

                        if ( m_iReadAllMode ==  0 ) {
                            if (arrayGetFull.length > 1) {
                                String sWord;
                                if (arrayGetFull.length == 3) {
                                    sWord = arrayGetFull[1];
                                    sID = arrayGetFull[2];
                                } else {
                                    sID = arrayGetFull[1];
                                    sWord = "";
                                }

                                if (m_bParentIsActive) {
                                    // scroll child view

                                    if (mDataPassListener != null) {
                                        Bundle bd = new Bundle();
                                        bd.putString("TableID", sID);
                                        bd.putString("WordID", sWord);
                                        // The index is sent as 0, because the restart always
                                        // begins at the first entry.
                                        bd.putInt("ReadIndex", 0);
                                        mDataPassListener.passData(getClass().getName(), "", "HighlighAndScrollToTable", "", bd);
                                    }
                                }
                            }
                        }

                        if ( mDelayedReadHandler != null ) {
                            mDelayedReadHandler.removeCallbacks( delayedRead );
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler  = new Handler( );
                        mDelayedReadHandler.postDelayed(delayedRead, nReadAllTimeDelay);
                        bDone = false;
                    }
                }
            }

            // The loop branch above always clears bDone, so reaching here with bDone true means a
            // non-looping sequence has finished.
            if ( bDone ) {
                if ( m_bPlayLoop ) {
                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, 500);
                }else {
                    // Resets the index to -1, so any later completion is ignored.
                    stopAllAudioActions();
                }
            }
        }
    };


    @Override
    public void onCreate() {
        sBinder = new SimpleBinder();
    }

    @Override
    public void onStart(Intent intent, int startId) {


    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this binder and call getService to reach this instance directly.
        return sBinder;
    }

    /**
     * Marks the stop as manual before stopping, so finishPlaying treats it as a stop and not as
     * the end of a clip.
     */
    public void stopAudio() {
        if ( m_player != null ) {
            restoreVolume( );
            m_bAudioFinishedByManualStop = true;
            m_player.stop( );
        }
    }

    public void pauseAudio() {
        if ( m_player != null ) {
            m_player.pause( );
        }
    }

    /**
     * Returns the running service itself, so a bound client can call its public methods.
     */
    public class SimpleBinder extends Binder {
        public PlayMusicService getService() {
            return PlayMusicService.this;
        }
    }

    private void stopPlaying() {
        if (m_player != null) {
            if(m_player.isPlaying())
            {
                m_player.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        // After release, m_player is set to null so that later calls see no player and skip it.
        restoreVolume();
        if (m_player != null) {

            stopAudio( );
            m_player.release();
            m_player = null;
        }
    }

    /**
     * The int is stored as a float and applied to both channels. MediaPlayer expects 0.0 to 1.0,
     * so 0 mutes and 1 is full volume.
     */
    public void setAudioVolume(int vol) {
        m_fVolume = vol;
        if ( m_player != null ) {

            m_player.setVolume(m_fVolume, m_fVolume);
        }
    }


    /**
     * Loads a file under Utilities.FILE_PATH into the shared player and prepares it synchronously.
     * It returns false when the file is missing or when setting the source or preparing throws.
     * The context argument is not read.
     */
    public boolean setVoiceFile(Context context, String realFileName, boolean bUseRate, long timeDelayToSetRate) {
        if (m_player == null) {
            m_player = new MediaPlayer();
            m_player.setVolume(m_fVolume, m_fVolume);
        }
        else
        {
            if(m_player.isPlaying())
            {
                m_player.stop();
            }
            // reset returns a used player to the idle state, which setDataSource requires.
            m_player.reset();
        }
        String sFullFileName = Utilities.FILE_PATH + realFileName;
        if (FileLib.isFileExsist(sFullFileName)) {
            m_bReadyToRead = false;
            m_timeDelayToSetRate = 0;
            try {
                m_player.setDataSource(sFullFileName);
                // The speed is left alone when bUseRate is false or when Utilities.m_iReadSpeed is
                // 1.
                if ( bUseRate == false || Utilities.m_iReadSpeed == 1 ) {
                    m_player.setOnPreparedListener(nullPreparedListener);
                } else {
                    // A delay of zero or less becomes 1 ms, so the rate is still applied just
                    // after preparation.
                    if ( timeDelayToSetRate > 0 ) {
                        m_timeDelayToSetRate = timeDelayToSetRate;
                    } else {
                        m_timeDelayToSetRate = 1;
                    }
                    m_player.setOnPreparedListener(preparedListener);
                }

                // The player is ready to start once this returns, and that is why a later start()
                // can run directly from delayedRead.
                m_player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (SecurityException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing below SDK 24 or without a player. Any exception is swallowed, so a rejected
     * speed leaves the current one in place.
     */
    public void setRate(float rate) {
        try {
            if (Build.VERSION.SDK_INT >= 24 ) {
                if( m_player != null ) {
                    m_player.setPlaybackParams(m_player.getPlaybackParams().setSpeed(rate));
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Asks DataAccess for the clip under two fixed file names. It uses the .aac name when
     * getVoiceData returns 0 and the .mp3 name otherwise. It records whether the clip could be
     * prepared and returns the full path.
     */
    private String readAndSetVoiceFile( String sVoiceID, long nReadAllTimeDelay ) {
        String realFileName;
        String sAudio_aac = "word_audio_file.aac";
        String sAudio_mp3 = "word_audio_file.mp3";
        String  sRealFileNameInService;
        DataAccess da = new DataAccess(m_context);
        int iRet = da.getVoiceData(sVoiceID, sAudio_aac, sAudio_mp3);
        if ( iRet == 0 ) {

            realFileName  =  sAudio_aac;
            sRealFileNameInService = Utilities.FILE_PATH + sAudio_aac;

        } else {

            realFileName  =  sAudio_mp3;
            sRealFileNameInService = Utilities.FILE_PATH + sAudio_mp3;
        }

        // read and play audio
        m_bReadyToRead = setVoiceFile(m_context, realFileName, true, nReadAllTimeDelay);

        return sRealFileNameInService;
    }

    /**
     * Starts a new reading sequence and resets both counters. iStartReadIndex must be a valid
     * index into a non-empty list. A null or empty list leaves the service idle with no list, so
     * any completion returns at once.
     */
    public void setArrayList( ArrayList<String> arrayText, int iReadAllMode, int iStartReadIndex, boolean bPlayLoop, int iAudioDataType, DataPassListener dpl) {

        m_bPlayLoop = bPlayLoop;
        m_iReadAllMode = iReadAllMode;
        m_iAudioDataType = iAudioDataType;
        mDataPassListener = dpl;

        m_iWordSentReadingTimes = 0;
        m_iUnitReadingTimes = 0;
        m_nNextReadIndex = -1;
        // The list is copied, so later changes to the caller's list do not affect playback.
        if ( m_arrayReadIndex != null ) {
            m_arrayReadIndex.clear();
            m_arrayReadIndex = null;
        }

        if ( arrayText != null && arrayText.size() > 0 ) {
             m_arrayReadIndex = new ArrayList<String>( arrayText );
             m_nNextReadIndex = iStartReadIndex;

            // No highlight message is sent for this first clip. Messages start from the next
            // entry.
            String sID = m_arrayReadIndex.get( iStartReadIndex );
            String[] arrayGetFull;

            String sSeparator;
            if ( sID.indexOf("^^") >= 0 ) {

                sSeparator = "^^";
            } else {
                sSeparator = ";;";
            }
            arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
            String sVoiceID = arrayGetFull[0];

             // The first clip always starts 500 ms after this call, whatever the configured delay.
             long nReadAllTimeDelay = 500;

             readAndSetVoiceFile( sVoiceID, nReadAllTimeDelay );

             if ( mDelayedReadHandler != null ) {
                 mDelayedReadHandler.removeCallbacks( delayedRead );
                 mDelayedReadHandler = null;
             }
             mDelayedReadHandler  = new Handler();
             mDelayedReadHandler.postDelayed(delayedRead, nReadAllTimeDelay);
        }
    }

    public void setPlayLoop( boolean bPlayLoop ) {
        m_bPlayLoop = bPlayLoop;
    }

    public void setParentActive( boolean bParentIsActive) {

        m_bParentIsActive = bParentIsActive;

    }

    /**
     * Returns true while a clip plays or a delayedRead is pending, so the gaps between clips count
     * as playing. It always returns false before any player exists.
     */
    public boolean isPlaying() {
        if ( m_player != null ) {
            if ( m_player.isPlaying() || mDelayedReadHandler != null  ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Does nothing until setVoiceFile has created the player.
     */
    public void setAudioCompletionListener( MediaPlayer.OnCompletionListener listener) {
        if ( m_player != null)
        {
            m_player.setOnCompletionListener( listener);
        }
    }

    /**
     * Acts as a toggle. If a sequence is active it only stops. Otherwise it restarts from entry 0,
     * splitting that entry on ";;" alone.
     */
    private void doClickReadAll() {

        if ( m_nNextReadIndex >=0) {
            stopAllAudioActions();
        } else {
            stopAllAudioActions( );

            m_nNextReadIndex = 0;
            String sID = m_arrayReadIndex.get(m_nNextReadIndex);
            String sSeparator = ";;";
            String[] arrayGetFull = OtekLib.OtekStringSplit(sID, sSeparator);
            String sVoiceID = arrayGetFull[0];

            long nReadAllTimeDelay = 500;

            readAndSetVoiceFile(sVoiceID, nReadAllTimeDelay);

            if (arrayGetFull.length > 1) {
                String sWord = arrayGetFull[1];
            }

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, nReadAllTimeDelay);
        }
    }


    /**
     * Cancels every pending read, stops the player as a manual stop, and returns all sequence
     * state to idle.
     */
    public void stopAllAudioActions() {

        if (mDelayedReadHandler != null ) {
            mDelayedReadHandler.removeCallbacks( delayedRead );
            mDelayedReadHandler = null;
        }

        if (mDelayedReadAllHandler != null ) {
            mDelayedReadAllHandler.removeCallbacks( delayedReadAll );
            mDelayedReadAllHandler = null;
        }

        stopAudio();

        // With the index at -1, any completion still on its way is ignored by finishPlaying.
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadingTimes = 0;
    }
}
