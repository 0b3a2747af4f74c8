/*
 * Shows a tablet settings dialog that loads current playback, display and language choices from
 * static fields on Utilities into switches, spinners and segmented groups, then saves each change
 * at once to the "AppPrefsFile" shared preferences and back into the same Utilities field.
 * onCreateView inflates the layout, binds the widget fields through findViews, sizes the group
 * backgrounds, fills the spinners, sets initial states and only then attaches listeners through
 * setListeners. A runnable posted for 600 ms later sets m_bInitialized, and the play speed
 * listener ignores calls made before that. Outcomes go to the caller through an optional
 * ResultReceiver taken from the arguments under "Receiver": 1 for Done, 3 for purchase, 4 for
 * restore, and 2 from onStop once temporary images were cleared.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingFragmentTablet extends DialogFragment
{
    Spinner spinnerWordSentReadingTimes;
    Spinner spinnerUnitReadingTimes;
    Spinner spinnerReadAllTimeDelay;
    SwitchCompat switchAutoPlayNext;
    SwitchCompat switchBackgroundPlay;
    SwitchCompat switchAutoRecyclePlay;
    SegmentedRadioGroup segmentTransLanguage;
    SegmentedRadioGroup segmentFontSize;
    SegmentedRadioGroup segmentPlaySpeed;

    Button btnDone;
    Button btnCancel;
    Button btnClearTemporaryFile;
    Button btnPurchase;
    Button btnRestorePurchase;

    RelativeLayout layoutPlaySpeed;
    RelativeLayout layoutPurchase;
    RelativeLayout layoutRestorePurchase;
    RelativeLayout layoutAutoPlayNext;

    private int m_iLastFuncIndex = 0;
    /**
     * Width of the dialog content in dp: the screen width, capped at 390 when the screen is wider;
     * used as the fallback width for group backgrounds.
     */
    private int m_iMainLayoutWidth = 0;
    /**
     * Set by the clear temporary file button and checked in onStop to decide whether result code 2
     * is sent.
     */
    private boolean m_bTemporaryFileCleared = false;
    /**
     * Stays false until 600 ms after onCreateView, so that checks made by code during setup are
     * not saved as user choices.
     */
    private boolean m_bInitialized;
    /**
     * Optional callback passed in under the "Receiver" argument key; every send is skipped when it
     * is null.
     */
    ResultReceiver resultReceiver;

    public SettingFragmentTablet()
    {
    }

    public static SettingFragmentTablet newInstance()
    {
        return new SettingFragmentTablet();
    }

    /**
     * Host activity kept from onAttach and used as the Context for sizing, resources, the files
     * directory and the toast.
     */
    Activity saveActivity = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onAttach(Activity act)
    {
        super.onAttach(act);
        saveActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_dialog, container, false);
        // Window features must be requested before the dialog's content is set, so the title bar
        // is removed here while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            resultReceiver = bundle.getParcelable("Receiver");
        }

        m_bInitialized = false;

        // Must run before anything below, because the widget fields it assigns are used by every
        // later step and by the listeners.
        findViews(view);

        OtekLib otekLib = new OtekLib(saveActivity);
        Point sizeInDp = OtekLib.getScreenSizeInDp(saveActivity);	//取得 dp 尺寸
        Resources resources = saveActivity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;// 取得目前螢幕與標準螢幕比例
        // Starts with the full screen width in dp; for example a 600 dp wide screen is cut to 390
        // dp below, and a 360 dp screen keeps 360.
        m_iMainLayoutWidth = sizeInDp.x;

        LinearLayout layoutBackground = view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();
        if (sizeInDp.x > 390)
        {
            // LayoutParams take pixels, so the 390 dp cap is converted with convDpToPx, while
            // m_iMainLayoutWidth stays in dp.
            mainLayoutParams.width = OtekLib.convDpToPx(saveActivity, 390);
            m_iMainLayoutWidth = 390;
        }
        layoutBackground.setLayoutParams(mainLayoutParams);

        // The padding dimension comes back in pixels and is divided by density to get dp; for
        // example 32 px at density 2 gives 16 dp.
        int iMainLayoutHorizontalPadding = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / density);
        int iDrawableWidth;

        RelativeLayout.LayoutParams layoutParams;
        // This local shadows the field of the same name assigned in findViews; both refer to the
        // same view, and the field is what changePlaySpeed checks later.
        RelativeLayout layoutPlaySpeed = view.findViewById(R.id.layoutPlaySpeed);
        layoutParams = new RelativeLayout.LayoutParams(layoutPlaySpeed.getLayoutParams());
        // Layout width in pixels converted to dp; a MATCH_PARENT or WRAP_CONTENT width (-1 or -2)
        // divides to zero or below, which selects the fallback on the next line.
        iDrawableWidth = (int)(layoutParams.width / density);
        if (iDrawableWidth <= 0)
            iDrawableWidth = m_iMainLayoutWidth - (iMainLayoutHorizontalPadding * 2);
        layoutPlaySpeed.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutAutoPlayNext = view.findViewById(R.id.layoutAutoPlayNext);
        layoutParams = new RelativeLayout.LayoutParams(layoutAutoPlayNext.getLayoutParams());
        iDrawableWidth = (int)(layoutParams.width / density);
        if (iDrawableWidth <= 0)
            iDrawableWidth = m_iMainLayoutWidth - (iMainLayoutHorizontalPadding * 2);
        layoutAutoPlayNext.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutTransLanguage = view.findViewById(R.id.layoutTransLanguage);
        layoutParams = new RelativeLayout.LayoutParams(layoutTransLanguage.getLayoutParams());
        // From here on iDrawableWidth keeps this last computed value and is reused unchanged for
        // every remaining group.
        iDrawableWidth = (int)(layoutParams.width / density);
        if (iDrawableWidth <= 0)
            iDrawableWidth = m_iMainLayoutWidth - (iMainLayoutHorizontalPadding * 2);
        layoutTransLanguage.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutBackgroundPlay = view.findViewById(R.id.layoutBackgroundPlay);
        layoutParams = new RelativeLayout.LayoutParams(layoutBackgroundPlay.getLayoutParams());
        // One Drawable is built from layoutBackgroundPlay's height and the same object is set on
        // the next four rows, so they all get that height rather than their own.
        Drawable drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2);
        layoutBackgroundPlay.setBackground(drawable);
        RelativeLayout layoutAutoRecyclePlay = view.findViewById(R.id.layoutAutoRecyclePlay);
        layoutAutoRecyclePlay.setBackground(drawable);

        RelativeLayout layoutWordSentReadingTimes = view.findViewById(R.id.layoutWordSentReadingTimes);
        layoutWordSentReadingTimes.setBackground(drawable);
        RelativeLayout layoutUnitReadingTimes = view.findViewById(R.id.layoutUnitReadingTimes);
        layoutUnitReadingTimes.setBackground(drawable);
        RelativeLayout layoutReadAllTimeDelay = view.findViewById(R.id.layoutReadAllTimeDelay);
        layoutReadAllTimeDelay.setBackground(drawable);

        RelativeLayout layoutFontSize = view.findViewById(R.id.layoutFontSize);
        layoutParams = new RelativeLayout.LayoutParams(layoutFontSize.getLayoutParams());
        layoutFontSize.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutClearTemporaryFile = view.findViewById(R.id.layoutClearTemporaryFile);
        layoutParams = new RelativeLayout.LayoutParams(layoutClearTemporaryFile.getLayoutParams());
        layoutClearTemporaryFile.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutPurchase = view.findViewById(R.id.layoutPurchase);
        layoutParams = new RelativeLayout.LayoutParams(layoutPurchase.getLayoutParams());
        layoutPurchase.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        RelativeLayout layoutRestorePurchase = view.findViewById(R.id.layoutRestorePurchase);
        layoutParams = new RelativeLayout.LayoutParams(layoutRestorePurchase.getLayoutParams());
        layoutRestorePurchase.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iDrawableWidth, (int)(layoutParams.height / density), 2));

        List<String> timesList = new ArrayList<String>();
        // Choices "1" to "10", so spinner index i means i + 1 repetitions.
        for (int i = 1; i <= 10; i++)
            timesList.add(String.valueOf(i));
        ArrayAdapter<String> timesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, timesList);
        spinnerWordSentReadingTimes.setAdapter(timesArrayAdapter);
        // Each spinner is given its own adapter over the same list.
        timesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, timesList);
        spinnerUnitReadingTimes.setAdapter(timesArrayAdapter);

        // Eleven delay choices: index 0 is "0.5" seconds and index i from 1 to 10 is i seconds,
        // matching changeReadAllTimeDelay.
        List<String> delayList = new ArrayList<String>();
        delayList.add("0.5");
        for (int i = 1; i <= 10; i++)
            delayList.add(String.valueOf(i));
        timesArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, delayList);
        spinnerReadAllTimeDelay.setAdapter(timesArrayAdapter);

        // Switches and segments are set before setListeners runs, so these initial checks do not
        // write anything back to preferences.
        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);
        switchAutoRecyclePlay.setChecked(Utilities.m_bAutoRecyclePlay);

        // Any language value other than the simplified one selects the traditional button.
        if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
            segmentTransLanguage.check(R.id.btnSimplifiedChinese);
        else
            segmentTransLanguage.check(R.id.btnTraditionalChinese);

        // Font size codes: 2 selects the biggest button, 1 the bigger one, and any other value the
        // normal one.
        if (Utilities.m_iFontSize == 2)
            segmentFontSize.check(R.id.fontBiggest);
        else if (Utilities.m_iFontSize == 1)
            segmentFontSize.check(R.id.fontBigger);
        else
            segmentFontSize.check(R.id.fontNormal);

        SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_iLastFuncIndex = settings.getInt("LastFuncIndex", 0);

        // Listeners are attached here, so the spinner selections and play speed check that follow
        // can reach them.
        setListeners();

        // Stored counts run from 1 to 10 and spinner indexes from 0, hence the minus one; a count
        // of 3 selects index 2.
        spinnerWordSentReadingTimes.setSelection(Utilities.m_iWordSentReadingTimes-1);
        spinnerUnitReadingTimes.setSelection(Utilities.m_iUnitReadingTimes-1);
        // Milliseconds divided by 1000 and truncated give the index: 500 gives 0 (the "0.5" entry)
        // and 3000 gives 3; the item-selected listener turns these back into 500 and 3000.
        spinnerReadAllTimeDelay.setSelection((int)(Utilities.m_readAllTimeDelay / 1000));

        // When auto recycle play is on, the auto play next row is hidden; changeAutoRecyclePlay
        // applies the same rule when the switch changes.
        if (Utilities.m_bAutoRecyclePlay)
            layoutAutoPlayNext.setVisibility(View.GONE);
        else
            layoutAutoPlayNext.setVisibility(View.VISIBLE);

        // Speed codes map to buttons as 4 to btn05, 3 to btn07, 2 to btn085, 0 to btn120, and any
        // other value to btn10. This check fires changePlaySpeed, which returns early because
        // m_bInitialized is still false.
        if (Utilities.m_iReadSpeed == 4)
            segmentPlaySpeed.check(R.id.btn05);
        else if (Utilities.m_iReadSpeed == 3)
            segmentPlaySpeed.check(R.id.btn07);
        else if (Utilities.m_iReadSpeed == 2)
            segmentPlaySpeed.check(R.id.btn085);
        else if (Utilities.m_iReadSpeed == 0)
            segmentPlaySpeed.check(R.id.btn120);
        else
            segmentPlaySpeed.check(R.id.btn10);

        // The row is hidden when audio rate setting is flagged as unsupported or the API level is
        // below 24; once hidden, changePlaySpeed saves nothing.
        if (Utilities.m_bSupportSetAudioRate == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)		// 播放速度設定需 API 24 以上
            layoutPlaySpeed.setVisibility(View.GONE);

        // Full version users do not see the purchase and restore rows.
        if (Utilities.m_bIsFullVersion)
        {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

        // The Handler is created on the thread running onCreateView, so the flag is set on that
        // same thread 600 ms later.
        Handler handler = new Handler();
        handler.postDelayed(delayedSetInitializedFlag, 600);
        return view;
    }

    /**
     * Ends the setup window by setting m_bInitialized; until this runs, play speed changes are
     * ignored.
     */
    private Runnable delayedSetInitializedFlag = new Runnable()
    {
        @Override
        public void run()
        {
            m_bInitialized = true;
        }
    };

    /**
     * Binds every widget field from the inflated view; a view id missing from the layout leaves
     * its field null, and later use of it fails.
     */
    protected void findViews(View view)
    {
        layoutPlaySpeed = view.findViewById(R.id.layoutPlaySpeed);
        layoutPurchase = view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = view.findViewById(R.id.layoutRestorePurchase);
        layoutAutoPlayNext = view.findViewById(R.id.layoutAutoPlayNext);
        switchAutoPlayNext = view.findViewById(R.id.switchAutoPlayNext);
        switchBackgroundPlay = view.findViewById(R.id.switchBackgroundPlay);
        switchAutoRecyclePlay = view.findViewById(R.id.switchAutoRecyclePlay);

        spinnerWordSentReadingTimes = view.findViewById(R.id.spinnerWordSentReadingTimes);
        spinnerUnitReadingTimes = view.findViewById(R.id.spinnerUnitReadingTimes);
        spinnerReadAllTimeDelay = view.findViewById(R.id.spinnerReadAllTimeDelay);

        segmentPlaySpeed = view.findViewById(R.id.playSpeedSegment);
        segmentTransLanguage = view.findViewById(R.id.segmentTransLanguage);
        segmentFontSize = view.findViewById(R.id.segmentFontSize);
        btnDone = view.findViewById(R.id.btnDone);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnClearTemporaryFile = view.findViewById(R.id.btnClearTemporaryFile);
        btnPurchase = view.findViewById(R.id.btnPurchase);
        btnRestorePurchase = view.findViewById(R.id.btnRestorePurchase);
    }

    /**
     * Wires each widget to its handler. Each switch, segment and spinner handler saves its value
     * to "AppPrefsFile" and updates the matching Utilities field, and each button handler reports
     * to the receiver or clears files.
     */
    private void setListeners()
    {
        btnDone.setOnClickListener(clickDone);
        btnCancel.setOnClickListener(clickCancel);
        switchBackgroundPlay.setOnCheckedChangeListener(changeBackgroundPlay);
        switchAutoPlayNext.setOnCheckedChangeListener(changeAutoPlayNext);
        switchAutoRecyclePlay.setOnCheckedChangeListener(changeAutoRecyclePlay);

        segmentFontSize.setOnCheckedChangeListener(changeFontSize);
        segmentTransLanguage.setOnCheckedChangeListener(changeTransLanguage);
        segmentPlaySpeed.setOnCheckedChangeListener(changePlaySpeed);

        btnClearTemporaryFile.setOnClickListener(clickClearTemporaryFile);
        btnPurchase.setOnClickListener(clickPurchase);
        btnRestorePurchase.setOnClickListener(clickRestorePurchase);

        spinnerWordSentReadingTimes.setOnItemSelectedListener(changeWordSentReadingTimes);
        spinnerUnitReadingTimes.setOnItemSelectedListener(changeUnitReadingTimes);
        spinnerReadAllTimeDelay.setOnItemSelectedListener(changeReadAllTimeDelay);
    }

    /**
     * Each preference handler below follows the same pattern: write the key with apply, which
     * queues the disk write without blocking, then update the static field so other code sees the
     * new value at once.
     */
    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("BackgroundPlay", isChecked);
            editor.apply();
            Utilities.m_bBackgroundPlay = isChecked;
        }
    };

    /**
     * Saves under "AutoPlayNext"; its row is hidden whenever auto recycle play is on.
     */
    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AutoPlayNext", isChecked);
            editor.apply();
            Utilities.m_bAutoPlayNext = isChecked;
        }
    };

    /**
     * Besides saving the flag, this shows or hides the auto play next row so the screen follows
     * the new value without reopening the dialog.
     */
    private CompoundButton.OnCheckedChangeListener changeAutoRecyclePlay = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("AutoRecyclePlay", isChecked);
            editor.apply();
            Utilities.m_bAutoRecyclePlay = isChecked;

            if (Utilities.m_bAutoRecyclePlay)
                layoutAutoPlayNext.setVisibility(View.GONE);
            else
                layoutAutoPlayNext.setVisibility(View.VISIBLE);
        }
    };

    private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Spinner index to repetition count: index 0 is 1 time, index 9 is 10 times.
            int iTimes = i + 1;
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("WordSentReadingTimes", iTimes);
            editor.apply();
            Utilities.m_iWordSentReadingTimes = iTimes;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };
    /**
     * Same index to count rule as the word and sentence spinner, saved under "UnitReadingTimes".
     */
    private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            int iTimes = i + 1;
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("UnitReadingTimes", iTimes);
            editor.apply();
            Utilities.m_iUnitReadingTimes = iTimes;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };
    private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            long lDelay;
            // Index 0 is the "0.5" entry, so it becomes 500 ms; other indexes are whole seconds,
            // for example index 4 gives 4000 ms, which onCreateView turns back into index 4.
            if (i == 0)
                lDelay = 500;
            else
                lDelay = i * 1000L;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("ReadAllTimeDelay", lDelay);
            editor.apply();
            Utilities.m_readAllTimeDelay = lDelay;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };

    /**
     * Reverse of the font size mapping in onCreateView: the biggest button is 2, the bigger one is
     * 1, and any other id is 0.
     */
    private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            int iFontSize;

            if (checkedId == R.id.fontBiggest)
                iFontSize = 2;
            else if (checkedId == R.id.fontBigger)
                iFontSize = 1;
            else
                iFontSize = 0;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("FontSize", iFontSize);
            editor.apply();
            Utilities.m_iFontSize = iFontSize;
        }
    };

    /**
     * The simplified Chinese button stores S_CHINESE_LANGUAGE; any other checked id stores
     * T_CHINESE_LANGUAGE.
     */
    private RadioGroup.OnCheckedChangeListener changeTransLanguage = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            int iValue;

            if (checkedId == R.id.btnSimplifiedChinese)
                iValue = Constants.S_CHINESE_LANGUAGE;
            else
                iValue = Constants.T_CHINESE_LANGUAGE;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("TransLanguage", iValue);
            editor.apply();
            Utilities.m_iTransLanguage = iValue;
        }
    };

    private RadioGroup.OnCheckedChangeListener changePlaySpeed = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // The check made in onCreateView arrives here while this flag is still false and is
            // dropped, so opening the dialog does not rewrite the stored speed.
            if (m_bInitialized == false)	// 避免初始化時的呼叫
                return;

            // When the row is hidden because audio rate setting is unsupported, no speed is saved.
            if (layoutPlaySpeed.getVisibility() == View.VISIBLE)
            {
                int iValue;
                // Reverse of the onCreateView mapping: btn05 is 4, btn07 is 3, btn085 is 2, btn120
                // is 0, and any other id, including btn10, is 1.
                if (checkedId == R.id.btn05)
                    iValue = 4;
                else if (checkedId == R.id.btn07)
                    iValue = 3;
                else if (checkedId == R.id.btn085)
                    iValue = 2;
                else if (checkedId == R.id.btn120)
                    iValue = 0;
                else
                    iValue = 1;

                SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("PlaySoundSpeed", iValue);
                editor.apply();
                Utilities.m_iReadSpeed = iValue;
            }
        }
    };

    /**
     * Settings are already saved by the individual listeners, so Done only reports code 1 with an
     * empty bundle before closing.
     */
    private View.OnClickListener clickDone = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                resultReceiver.send(1, bundle);
            }
            getDialog().dismiss();
        }
    };

    /**
     * Closes without reporting; changes made before Cancel were already saved and stay saved.
     */
    private View.OnClickListener clickCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getDialog().dismiss();
        }
    };

    private View.OnClickListener clickClearTemporaryFile = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Delete images
            String strPath = FileLib.getExternalDataFileDir(saveActivity) + "/images";
            File directoryImages = new File(strPath);

            // listFiles returns null when the directory does not exist, so nothing is deleted in
            // that case, yet the toast and the flag below still happen.
            final File[] files = directoryImages.listFiles();
            if (files != null) {
                for (File image : files) {
                    // Only regular files directly inside the images directory are deleted;
                    // subdirectories and their contents are left in place.
                    if (image.isFile()) {
                        image.delete();
                    }
                }
            }

            Toast.makeText(saveActivity, R.string.ClearTemporaryFileDoneKey, Toast.LENGTH_SHORT).show();
            // Causes onStop to send result code 2 when the dialog later stops.
            m_bTemporaryFileCleared = true;
        }
    };

    /**
     * Reports code 3 to the caller and closes the dialog.
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                resultReceiver.send(3, bundle);
            }
            getDialog().dismiss();
        }
    };

    /**
     * Reports code 4 to the caller and closes the dialog.
     */
    private View.OnClickListener clickRestorePurchase = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                resultReceiver.send(4, bundle);
            }
            getDialog().dismiss();
        }
    };

    /**
     * Sets the dialog window to the tablet width dimension and a height of the screen height in dp
     * minus 40, capped at 700 dp; for example an 800 dp tall screen gives 760, cut to 700, and a
     * 600 dp screen gives 560.
     */
    private void setDialogSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        //取得 Display 物件
        Display display = ((WindowManager)saveActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        Point size = new Point();
        display.getSize(size);
        Window window = this.getDialog().getWindow();
        // If the dialog has no window, the size is left as it is.
        if(window != null)
        {
            Point sizeInDp = OtekLib.getScreenSizeInDp(saveActivity);	//取得 dp 尺寸
            int iDialogHeight = sizeInDp.y - 40;
            if (iDialogHeight > 700)
                iDialogHeight = 700;
            window.setLayout(saveActivity.getResources().getDimensionPixelSize(R.dimen.SettingViewWidth_Tablet), OtekLib.convDpToPx(saveActivity, iDialogHeight));
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The dialog window exists by this point, so sizing is applied on every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        setDialogSize();
    }

    /**
     * Reapplies the size so the height follows the new screen dimensions after rotation or another
     * configuration change.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogSize();
    }

    /**
     * Dismissing through Done, purchase or restore also leads here, so code 2 can arrive after one
     * of those codes; it is sent before super.onStop runs.
     */
    @Override
    public void onStop()
    {
        if (resultReceiver != null && m_bTemporaryFileCleared) {
            Bundle bundle = new Bundle();
            int iValue = 2;
            resultReceiver.send(iValue, bundle);
        }

        super.onStop();
    }
}
