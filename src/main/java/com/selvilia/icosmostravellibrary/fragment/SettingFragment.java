/*
 * Shows and edits the app's playback, display and language settings, and reports the user's
 * choices back to the hosting activity. onAttach keeps the activity, which onCreateView then uses
 * to size row backgrounds, fill the controls from the static fields in Utilities and attach the
 * listeners. Each listener writes its value to the "AppPrefsFile" shared preferences and copies it
 * into the matching Utilities field right away, so a change takes effect before the screen closes.
 * The fragment and its activity talk through DataPassListener.passData: the fragment sends
 * DONE_SETTING, BUY_PRO_VERSION or RESTORE_PURCHASE, and the activity can send REFRESH_VIEW back
 * to hide the purchase rows.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment implements DataPassListener so the activity can call back into it, and it assumes
 * the attached activity implements the same interface, since every outgoing message casts
 * saveActivity to it.
 */
public class SettingFragment extends Fragment implements DataPassListener {
    RelativeLayout layoutPurchase;
    RelativeLayout layoutRestorePurchase;
    RelativeLayout layoutAutoPlayNext;
    SwitchCompat switchAutoPlayNext;
    SwitchCompat switchBackgroundPlay;
    SwitchCompat switchAutoRecyclePlay;
    Spinner spinnerWordSentReadingTimes;
    Spinner spinnerUnitReadingTimes;
    Spinner spinnerReadAllTimeDelay;
    SegmentedRadioGroup segmentFontSize;
    SegmentedRadioGroup segmentTransLanguage;
    Button btnDone;
    Button btnCancel;
    Button btnClearTemporaryFile;
    Button btnPurchase;
    Button btnRestorePurchase;

    private int m_iLastFuncIndex = 0;

    /**
     * Width in dp used for the main settings panel: the screen width, capped at 390 in
     * onCreateView; rows whose width comes out as zero or less take their background width from
     * it.
     */
    private int m_iMainLayoutWidth = 0;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and used for resources, sizing, toasts and every outgoing passData call, so
     * it must be set before onCreateView runs.
     */
    Activity saveActivity = null;


    /**
     * Stores both strings in the argument bundle so that onCreate can read them back after the
     * fragment is recreated.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; with the bare
        // constructor both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // The root view must be focused to receive key events, so the back key below reaches this
        // listener rather than only the activity.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // handle back button
                if(keyCode == KeyEvent.KEYCODE_BACK ) {
                    // The press is consumed as well, so that one back key closes the settings once,
                    // on its release.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true;
                    // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry on the
                    // back stack, then the activity is told the settings closed with status "0",
                    // the same as Cancel.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);

                    return true;
                }

                return false;
            }
        });

        findViews(view);

        // An instance is needed because getTailoredDrawable is an instance method, while the size
        // helpers are static.
        OtekLib otekLib = new OtekLib(saveActivity);

        Point sizeInDp = OtekLib.getScreenSizeInDp(saveActivity);
        final float density = saveActivity.getResources().getDisplayMetrics().density;

        m_iMainLayoutWidth = sizeInDp.x;

        LinearLayout layoutBackground = view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        // Caps the panel at 390dp on wide screens: a 411dp-wide screen gets a 390dp panel and
        // m_iMainLayoutWidth 390, while a 360dp screen keeps its layout width and 360.
        if (sizeInDp.x > 390) {
            params.width = OtekLib.convDpToPx(saveActivity, 390.0f);
            m_iMainLayoutWidth = 390;
        }
        layoutBackground.setLayoutParams(params);

        // Converts the pixel padding back to dp so it can be subtracted from the dp panel width,
        // e.g. 32px at density 2.0 gives 16dp.
        int iMainLayoutHorizontalPadding = (int)(saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / density);

        // This local shadows the field of the same name; both refer to the view found by the same
        // id.
        RelativeLayout layoutAutoPlayNext = view.findViewById(R.id.layoutAutoPlayNext);
        RelativeLayout.LayoutParams layoutAutoPlayNextParams = new RelativeLayout.LayoutParams(layoutAutoPlayNext.getLayoutParams());
        // Layout widths of MATCH_PARENT (-1) or WRAP_CONTENT (-2) become zero or less after
        // dividing by density, so the row falls back to the panel width minus padding on both
        // sides, e.g. 390 - 2 * 16 = 358dp.
        int iWidth = (int)(layoutAutoPlayNextParams.width / density);
        if (iWidth <= 0) {
            iWidth = m_iMainLayoutWidth - iMainLayoutHorizontalPadding * 2;
        }
        layoutAutoPlayNext.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutAutoPlayNextParams.height / density), 2.0f));

        RelativeLayout layoutBackgroundPlay = view.findViewById(R.id.layoutBackgroundPlay);
        RelativeLayout.LayoutParams layoutBackgroundPlayParams = new RelativeLayout.LayoutParams(layoutBackgroundPlay.getLayoutParams());
        // A single drawable, sized from the background-play row's height, is reused below as the
        // background of four more rows, so those rows get a background of that same size.
        Drawable background = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutBackgroundPlayParams.height / density), 2.0f);
        layoutBackgroundPlay.setBackground(background);

        RelativeLayout layoutAutoRecyclePlay = view.findViewById(R.id.layoutAutoRecyclePlay);

        RelativeLayout layoutWordSentReadingTimes = view.findViewById(R.id.layoutWordSentReadingTimes);
        RelativeLayout layoutUnitReadingTimes = view.findViewById(R.id.layoutUnitReadingTimes);
        RelativeLayout layoutReadAllTimeDelay = view.findViewById(R.id.layoutReadAllTimeDelay);

        layoutAutoRecyclePlay.setBackground(background);
        layoutWordSentReadingTimes.setBackground(background);
        layoutUnitReadingTimes.setBackground(background);
        layoutReadAllTimeDelay.setBackground(background);


        RelativeLayout layoutTransLanguage = view.findViewById(R.id.layoutTransLanguage);
        RelativeLayout.LayoutParams layoutTransLanguageParams = new RelativeLayout.LayoutParams(layoutTransLanguage.getLayoutParams());

        // The width is worked out again from the translation-language row and then reused for the
        // font size, clear-file and both purchase rows.
        iWidth = (int)(layoutTransLanguageParams.width / density);
        if (iWidth <= 0) {
            iWidth = m_iMainLayoutWidth - iMainLayoutHorizontalPadding * 2;
        }

        layoutTransLanguage.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutTransLanguageParams.height / density), 2.0f));

        RelativeLayout layoutFontSize = view.findViewById(R.id.layoutFontSize);
        RelativeLayout.LayoutParams layoutFontSizeParams = new RelativeLayout.LayoutParams(layoutFontSize.getLayoutParams());
        layoutFontSize.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutFontSizeParams.height / density), 2.0f));

        RelativeLayout layoutClearTemporaryFile = view.findViewById(R.id.layoutClearTemporaryFile);
        RelativeLayout.LayoutParams layoutClearTemporaryFileParams = new RelativeLayout.LayoutParams(layoutClearTemporaryFile.getLayoutParams());
        layoutClearTemporaryFile.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutClearTemporaryFileParams.height / density), 2.0f));

        // This local also shadows a field; passData later hides the field's view, which is the
        // same view found by this id.
        RelativeLayout layoutPurchase = view.findViewById(R.id.layoutPurchase);
        RelativeLayout.LayoutParams layoutPurchaseParams = new RelativeLayout.LayoutParams(layoutPurchase.getLayoutParams());
        layoutPurchase.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutPurchaseParams.height / density), 2.0f));

        RelativeLayout layoutRestorePurchase = view.findViewById(R.id.layoutRestorePurchase);
        RelativeLayout.LayoutParams layoutRestorePurchaseParams = new RelativeLayout.LayoutParams(layoutRestorePurchase.getLayoutParams());
        layoutRestorePurchase.setBackground(otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth,
                (int)(layoutRestorePurchaseParams.height / density), 2.0f));



        // Holds "1" to "10", so a spinner position is always one less than the count it shows;
        // both reading-times spinners share this list.
        List<String> list = new ArrayList<String>();
        for (int i=1; i <= 10; i++) {
            list.add(String.valueOf(i));
        }
        ArrayAdapter<String> wordSentReadingTimesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, list);
        spinnerWordSentReadingTimes.setAdapter(wordSentReadingTimesAdapter);

        final ArrayAdapter<String> unitReadingTimesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, list);
        spinnerUnitReadingTimes.setAdapter(unitReadingTimesAdapter);


        // Eleven entries: position 0 is 0.5 seconds and position n is n seconds, which
        // changeReadAllTimeDelay and the setSelection call below both rely on.
        List<String> listReadAllTimeDelay = new ArrayList<String>();
        listReadAllTimeDelay.add("0.5");
        for (int i=1; i <= 10; i++) {
            listReadAllTimeDelay.add(String.valueOf(i));
        }
        final ArrayAdapter<String> readAllTimeDelayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, listReadAllTimeDelay);
        spinnerReadAllTimeDelay.setAdapter(readAllTimeDelayAdapter);


        // The initial states are set before setListeners runs, so filling in the switches and
        // segmented groups does not call their listeners or rewrite the preferences.
        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);
        switchAutoRecyclePlay.setChecked(Utilities.m_bAutoRecyclePlay);

        // Any language value other than simplified Chinese selects the traditional Chinese button.
        if (Utilities.m_iTransLanguage == Constants.S_CHINESE_LANGUAGE)
            segmentTransLanguage.check(R.id.btnSimplifiedChinese);
        else
            segmentTransLanguage.check(R.id.btnTraditionalChinese);

        // Font sizes 2 and 1 map to the two larger buttons; 0 or any other value shows normal.
        if (Utilities.m_iFontSize == 2)
            segmentFontSize.check(R.id.fontBiggest);
        else if (Utilities.m_iFontSize == 1)
            segmentFontSize.check(R.id.fontBigger);
        else
            segmentFontSize.check(R.id.fontNormal);

        setListeners();

        // A stored count of 3 selects position 2, which shows "3".
        spinnerWordSentReadingTimes.setSelection(Utilities.m_iWordSentReadingTimes - 1);
        spinnerUnitReadingTimes.setSelection(Utilities.m_iUnitReadingTimes - 1);
        // Integer division maps the stored milliseconds to a position: 500 gives 0, the "0.5"
        // entry, and 3000 gives 3, the "3" entry, matching the mapping in changeReadAllTimeDelay.
        spinnerReadAllTimeDelay.setSelection((int)(Utilities.m_readAllTimeDelay / 1000));


        // Auto-play-next is hidden while auto-recycle play is on; changeAutoRecyclePlay applies
        // the same rule when the switch is flipped.
        if (Utilities.m_bAutoRecyclePlay) {
            layoutAutoPlayNext.setVisibility(View.GONE);
        } else {
            layoutAutoPlayNext.setVisibility(View.VISIBLE);
        }

        // Hides both purchase rows for the full version; passData does the same if the version
        // changes while the screen is open.
        if (Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }


        return view;
    }
    /**
     * Keeps the activity for onCreateView and the listeners, which may run before getActivity
     * could be relied on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;

    }
    /**
     * Binds the view fields; it must run before setListeners and before the initial values are
     * set, or those calls would hit null fields.
     */
    protected void findViews(View view) {

        layoutPurchase = view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = view.findViewById(R.id.layoutRestorePurchase);



        layoutAutoPlayNext = view.findViewById(R.id.layoutAutoPlayNext);
        switchAutoPlayNext = view.findViewById(R.id.switchAutoPlayNext);
        switchBackgroundPlay = view.findViewById(R.id.switchBackgroundPlay);
        switchAutoRecyclePlay = view.findViewById(R.id.switchAutoRecyclePlay);
        spinnerWordSentReadingTimes = view.findViewById(R.id.spinnerWordSentReadingTimes);
        spinnerUnitReadingTimes = view.findViewById(R.id.spinnerUnitReadingTimes);
        spinnerReadAllTimeDelay = view.findViewById(R.id.spinnerReadAllTimeDelay);
        segmentTransLanguage = view.findViewById(R.id.segmentTransLanguage);
        segmentFontSize = view.findViewById(R.id.segmentFontSize);
        btnDone = view.findViewById(R.id.btnDone);
        btnCancel = view.findViewById(R.id.btnCancel);

        btnClearTemporaryFile = view.findViewById(R.id.btnClearTemporaryFile);

        btnPurchase = view.findViewById(R.id.btnPurchase);
        btnRestorePurchase = view.findViewById(R.id.btnRestorePurchase);
    }
    /**
     * Spinner listeners are attached before the selections are set, so the platform may call them
     * for the initial positions and write back the same values.
     */
    private void setListeners() {
        btnDone.setOnClickListener(clickDone);
        btnCancel.setOnClickListener(clickCancel);
        btnClearTemporaryFile.setOnClickListener(clickClearTemporaryFile);

        switchBackgroundPlay.setOnCheckedChangeListener(changeBackgroundPlay);
        switchAutoRecyclePlay.setOnCheckedChangeListener(changeAutoRecyclePlay);
        switchAutoPlayNext.setOnCheckedChangeListener(changeAutoPlayNext);

        segmentFontSize.setOnCheckedChangeListener(changeFontSize);
        segmentTransLanguage.setOnCheckedChangeListener(changeTransLanguage);

        btnPurchase.setOnClickListener(clickPurchase);
        btnRestorePurchase.setOnClickListener(clickRestorePurchase);

        spinnerWordSentReadingTimes.setOnItemSelectedListener(changeWordSentReadingTimes);
        spinnerUnitReadingTimes.setOnItemSelectedListener(changeUnitReadingTimes);
        spinnerReadAllTimeDelay.setOnItemSelectedListener(changeReadAllTimeDelay);
    }
    /**
     * Each listener below follows one pattern: write the value under its own key with apply, which
     * updates the in-memory preferences at once and saves to disk in the background, then mirror
     * it into Utilities for code that reads the static field.
     */
    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("BackgroundPlay", isChecked);
            editor.apply();
            Utilities.m_bBackgroundPlay = isChecked;
        }
    };
    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("AutoPlayNext", isChecked);
            editor.apply();
            Utilities.m_bAutoPlayNext = isChecked;
        }
    };
    /**
     * Besides saving, this toggles the auto-play-next row so it stays hidden whenever auto-recycle
     * play is on.
     */
    private CompoundButton.OnCheckedChangeListener changeAutoRecyclePlay = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("AutoRecyclePlay", isChecked);
            editor.apply();
            Utilities.m_bAutoRecyclePlay = isChecked;

            if (isChecked) {
                layoutAutoPlayNext.setVisibility(View.GONE);
            } else {
                layoutAutoPlayNext.setVisibility(View.VISIBLE);
            }
        }
    };
    private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long lngRowIndex) {
            // Position 0 means one reading, so the stored value is always between 1 and 10.
            int iWordSentReadingTimes = pos + 1;
            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("WordSentReadingTimes", iWordSentReadingTimes);
            editor.apply();
            Utilities.m_iWordSentReadingTimes = iWordSentReadingTimes;
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long lngRowIndex) {
            int iReadingTimes = pos + 1;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("UnitReadingTimes", iReadingTimes);
            editor.apply();
            Utilities.m_iUnitReadingTimes = iReadingTimes;
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long lngRowIndex) {
            // first entry is 0.5 seconds, the rest are whole seconds
            long lReadAllTimeDelay = (pos == 0) ? 500 : pos * 1000L;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putLong("ReadAllTimeDelay", lReadAllTimeDelay);
            editor.apply();
            Utilities.m_readAllTimeDelay = lReadAllTimeDelay;
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // An id matching neither larger button, including the normal button, stores 0.
            int iFontSize = 0;
            if (checkedId == R.id.fontBiggest)
                iFontSize = 2;
            else if (checkedId == R.id.fontBigger)
                iFontSize = 1;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("FontSize", iFontSize);
            editor.apply();
            Utilities.m_iFontSize = iFontSize;
        }
    };
    private RadioGroup.OnCheckedChangeListener changeTransLanguage = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Any checked id other than the simplified Chinese button stores traditional Chinese.
            int iTransLanguage = checkedId == R.id.btnSimplifiedChinese ? Constants.S_CHINESE_LANGUAGE : Constants.T_CHINESE_LANGUAGE;

            SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("TransLanguage", iTransLanguage);
            editor.apply();
            Utilities.m_iTransLanguage = iTransLanguage;
        }
    };

    /**
     * Status "1" tells the activity the user pressed Done; the values are already saved by the
     * control listeners.
     */
    private View.OnClickListener clickDone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "1", null);

        }
    };
    /**
     * Status "0" marks Cancel, but nothing is reverted here, since each control's listener saved
     * its value as it changed.
     */
    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);
        }
    };
    private View.OnClickListener clickClearTemporaryFile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only regular files directly inside the images folder are deleted; subfolders stay.
            // listFiles returns null when the folder is missing, so nothing is deleted then.
            String imageFileString = FileLib.getExternalDataFileDir(saveActivity) + "/images";

            File f = new File(imageFileString);
            File[] files = f.listFiles();
            if (files != null) {
                for (File inFile : files) {
                    if (inFile.isFile()) {
                        inFile.delete();
                    }
                }
            }
            // The toast is shown even when no files existed or a delete returned false, since
            // delete results are not checked.
            Toast.makeText(saveActivity, R.string.ClearTemporaryFileDoneKey, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * The purchase itself is handled by the activity; this only asks for it.
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "BUY_PRO_VERSION", "1", null);
        }
    };
    /**
     * Restoring is handled by the activity, which may later send REFRESH_VIEW to hide these rows.
     */
    private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener) saveActivity).passData("SettingFragment", "", "RESTORE_PURCHASE", "0", null);
        }
    };

    @Override
    public void passData(String fragmentFrom, String fragmentTo, String operationName, String status, Bundle data) {
        // Only REFRESH_VIEW, matched ignoring case, has an effect, and only once Utilities reports
        // the full version; every other operation is ignored.
        if (operationName.equalsIgnoreCase("REFRESH_VIEW") && Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

    }
}
