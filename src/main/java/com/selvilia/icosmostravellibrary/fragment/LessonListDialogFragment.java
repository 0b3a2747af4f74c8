/*
 * Shows the shared category list (Utilities.m_arrayCategory) as a left-anchored dialog and reports
 * the tapped row to a Handler. newInstance puts the starting row in the arguments and the handler
 * in a field. onAttach keeps the activity, which setListContent and setDialogSize use as their
 * context, so attachment must come before onCreateView and onResume. onCreateView fills the
 * adapter and then highlights the starting row, deferring the scroll and highlight with posted
 * runnables when the list has no laid-out rows yet. In the free version, a tap on a category whose
 * ID is 7 or more opens a purchase prompt instead of reporting the row.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvilia.icosmostravellibrary.Constants;
import com.selvilia.icosmostravellibrary.R;
import com.selvilia.icosmostravellibrary.Utilities;
import com.selvilia.icosmostravellibrary.data.ContentCategory;
import com.selvilia.icosmostravellibrary.list.CategoryListAdapter;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LessonListDialogFragment extends DialogFragment implements View.OnClickListener {
    ListView lessonListView = null;
    LinearLayout layoutDialog;
    private Handler mDelayedSetSelection = null;
    /**
     * Receives message what=1 with arg1 set to the tapped position; when null at click time it is
     * taken from the target fragment.
     */
    Handler detailHandler;

    CategoryListAdapter listItemAdapter;

    int m_iShowLessonList = 0;
    int m_iGroupType = 0;

    /**
     * Row to highlight; the delayed runnables read it when they run, so they use the latest value
     * set by setLessonListSelection.
     */
    int m_iCurSelectedRow = 0;

    /**
     * Set in onAttach and used as the context for resources, the window service, OtekLib and the
     * alert dialogs.
     */
    Activity saveActivity = null;

    FragmentManager fragmentManager;
    FragmentTransaction transaction;

    public LessonListDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * The handler is held in a field, not the Bundle. A fragment rebuilt by the system after
     * recreation takes the handler of its target fragment, the reader that opened it.
     */
    public static LessonListDialogFragment newInstance(int iMode, int iSelectedRow, Handler handler) {
        LessonListDialogFragment f = new LessonListDialogFragment();
        // Supply iMode input as an argument.
        Bundle args = new Bundle();
        args.putInt("iMode", iMode);
        args.putInt("SelectedRow", iSelectedRow);
        f.setArguments(args);
        f.detailHandler = handler;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A negative row skips the initial highlight in onCreateView.
        m_iCurSelectedRow = getArguments().getInt("SelectedRow");

        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lesson_list_dialog, container, false);

        // The width is in pixels; on tablets setDialogSize later replaces the size through
        // setLayout when onResume runs.
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.gravity = Gravity.LEFT;
        wmlp.width = 150;

        // The content behind stays undimmed, and with touch-modal kept, a touch outside reaches
        // this dialog, so setCanceledOnTouchOutside(true) dismisses it.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setAttributes(wmlp);

        getDialog().setCanceledOnTouchOutside(true);

        lessonListView = view.findViewById(R.id.listContentTable);
        lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);

        layoutDialog = view.findViewById(R.id.LessonListPanel);

        setListeners();
        // Must run before the selection step, because setLessonListSelection uses listItemAdapter.
        setListContent();

        if(m_iCurSelectedRow >= 0)
            setLessonListSelection(m_iCurSelectedRow);

        return view;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        saveActivity = a;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    ///////////////////////////////////////////////////////////////////////
    //            Popup Dialog
    ///////////////////////////////////////////////////////////////////////

    private void setDialogSize() {
        // Only tablets are resized; phones keep the size set in onCreateView.
        if(Utilities.m_bIsPad) {
            DisplayMetrics metrics = new DisplayMetrics();

            Display display = ((WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getMetrics(metrics);

            Point screenSize = new Point();
            display.getSize(screenSize);

            float scale = saveActivity.getResources().getDisplayMetrics().density;

            Window window = getDialog().getWindow();
            if(window != null) {
                // Example: with density 2.0, a 600px width dimension gives 300dp, so the width is
                // 310dp, and an 800dp-tall screen gives a height of 760dp. Both are converted back
                // to pixels by OtekLib.convDpToPx.
                int screenHeightInDp = OtekLib.getScreenSizeInDp(saveActivity).y;
                int dialogw = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth);
                int dialogwInDp = (int)(dialogw / scale);
                int dialogh = screenHeightInDp - 40;
                window.setLayout(OtekLib.convDpToPx(saveActivity, dialogwInDp+10), OtekLib.convDpToPx(saveActivity, dialogh));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so the dialog window exists when it is sized.
        setDialogSize();
    }

    public void setListContent() {
        try {
            OtekLib otekLib = new OtekLib(saveActivity);

            Point sizeDp = OtekLib.getScreenSizeInDp(saveActivity);

            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

            // Each category becomes one row in array order, so a list position is also an index
            // into m_arrayCategory, which the click handler and showAlertIfUnavailableCourse rely
            // on.
            for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) {
                ContentCategory cgy = Utilities.m_arrayCategory.get(i);
                String label = "";
                String sourceTemp = "";

                // 4: Japanese
                if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
                    sourceTemp = otekLib.removeTextWithingMarks(cgy.m_sJpnName.replace("<K>", "").replace("</K>",""), "<H>", "</H>", true);
                else
                    sourceTemp = cgy.m_sEngName;

                // Example: index 0 with English name "Hotel" gives "1. Hotel".
                label = (i + 1) + ". " + sourceTemp;

                String translation = "";
                // Any translation language other than simplified Chinese or Japanese falls back to
                // the traditional Chinese name.
                switch (Utilities.m_iTransLanguage) {
                    case Constants.S_CHINESE_LANGUAGE:
                        translation = cgy.m_sSChName;
                        break;
                    case Constants.JAPANESE_LANGUAGE:
                        translation = cgy.m_sJpnName;
                        break;
                    default:
                        translation = cgy.m_sTChName;
                        break;
                }

                int categoryID = cgy.m_iCategoryID;

                String source = "";
                // The row text has two lines: the numbered source name, then the translation.
                source = label + "\n" + translation;

                Map<String, Object> dictionary = new HashMap<String, Object>();
                // The ID is stored as a decimal string and bound to R.id.imageView, while the row
                // text is bound to R.id.labelSource.
                dictionary.put("Category", String.format("%d", categoryID));
                dictionary.put("Source", source);
                data.add(dictionary);
            }

            int iScreenHeightInDp = sizeDp.y;

            int iVal = 0;
            int iItemLayout;
            float scale = saveActivity.getResources().getDisplayMetrics().density;
            // Font size 1 or 2 picks a taller row and layout, and any other value uses the
            // default. The pixel height is divided by density and truncated: 97px at density 2
            // gives 48dp.
            switch(Utilities.m_iFontSize) {
                case 1:
                    iVal = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger);
                    iVal = (int)(iVal / scale);
                    iItemLayout = R.layout.content_table_list_item_bigger;
                    break;
                case 2:
                    iVal = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest);
                    iVal = (int)(iVal / scale);
                    iItemLayout = R.layout.content_table_list_item_biggest;
                    break;
                default:
                    iVal = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght);
                    iVal = (int)(iVal / scale);
                    iItemLayout = R.layout.content_table_list_item;
                    break;
            }

            int iDlgWidth = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth);
            iDlgWidth = (int)(iDlgWidth / scale);

            listItemAdapter =
                    new CategoryListAdapter(
                            saveActivity,
                            data,
                            iItemLayout,
                            new String[] {"Category", "Source"},
                            new int[] { R.id.imageView, R.id.labelSource },
                            iDlgWidth,
                            iVal,
                            R.drawable.lessonindex_rowbkground,
                            R.drawable.lessonindex_rowbkground_selected,
                            2.0f
                    );

            // In the free version, the adapter is told from which row onward it should mark rows
            // as disabled.
            if(!Utilities.m_bIsFullVersion) {
                Utilities utils = new Utilities();
                int iStartDisabledCategory = utils.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iStartDisabledCategory);
            }

            lessonListView.setAdapter(listItemAdapter);

            // The divider is removed only when there is at least one row.
            if(data.size() > 0) { // set divide to 0
                lessonListView.setDividerHeight(0);
            }
        }
        catch (Exception e) {
            // Any exception is only printed, so the dialog still opens, possibly with no adapter
            // set and listItemAdapter left null.
            e.printStackTrace();
        }
    }

    private void setListeners() {
    }

    /**
     * Reports a tap to detailHandler and closes the dialog; rows with a negative id are only
     * marked selected and the dialog stays open.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(id >= 0) {
                if (Utilities.m_bIsFullVersion == false) {
                    // The section argument is not read by showAlertIfUnavailableCourse; the check
                    // uses the position alone.
                    if (showAlertIfUnavailableCourse(-1, position) == true)
                        return;
                }
            }

            // The view is marked selected even when the purchase check returned early is not
            // reached, so it only applies to rows that pass the check or have a negative id.
            view.setSelected(true);

            if (id >= 0) {
                listItemAdapter.setSelectedPosition(position);

                Message message = new Message();
                // 1: show the selected lesson
                message.what = 1;
                message.arg1 = position;
                if (detailHandler == null)
                    detailHandler = ((ContentDetailTabletFragment) getTargetFragment()).detailHandler;
                detailHandler.sendMessage(message);

                // Dismissed only after the message is queued, so the receiver gets the position
                // even though the dialog closes.
                dismiss();
            }
        }
    };

    private void showBuyProVersionMessage() {
        // The buy button forwards "BUY_PRO_VERSION" through passData, so the attached activity
        // must implement DataPassListener or the cast fails. The other button only closes the
        // prompt.
        String proMsg = saveActivity.getString(R.string.IfPurchaseNowKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
        builder.setMessage(proMsg);

        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Returns true and shows the purchase prompt only in the free version for a category ID of 7
     * or more. Example: ID 6 gives false and ID 7 gives true. The row must be a valid index into
     * m_arrayCategory.
     */
    private Boolean showAlertIfUnavailableCourse(int section, int row) {
        Boolean bRtn = false;

        if (Utilities.m_bIsFullVersion == false) {
            ContentCategory cgy = Utilities.m_arrayCategory.get(row);
            int iCategoryID = cgy.m_iCategoryID;

            // categories from ID 7 on need the full version
            if (iCategoryID >= 7) {
                bRtn = true;
            }

            if (bRtn == true)
                showBuyProVersionMessage();
        }

        return bRtn;
    }

    private void setLessonListSelection(int iSelectedRow) {
        // Rows outside the category range are ignored, and m_iCurSelectedRow keeps its old value.
        if(iSelectedRow >= 0 && iSelectedRow < Utilities.m_arrayCategory.size()) {
            int firstPos = lessonListView.getFirstVisiblePosition();
            int lastPos = lessonListView.getLastVisiblePosition();

            m_iCurSelectedRow = iSelectedRow;

            // list not laid out yet: scroll and select later
            if (lastPos < firstPos) {
                new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
                new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            } else if ((iSelectedRow >= firstPos) && (iSelectedRow <= lastPos)) {
                listItemAdapter.setSelectedPosition(iSelectedRow);
            } else {
                // Scrolls first, then highlights after a delay that allows the scroll to settle.
                lessonListView.setSelection(iSelectedRow);
                new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }

    /**
     * Scrolls to the row stored at run time, not the row stored at posting time.
     */
    private Runnable delayedScrollToItem = new Runnable() {
        @Override
        public void run() {
            if(m_iCurSelectedRow >= 0)
                lessonListView.setSelection(m_iCurSelectedRow);
        }
    };

    /**
     * Highlights the row stored at run time through the adapter, which needs setListContent to
     * have built listItemAdapter.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if(m_iCurSelectedRow >= 0)
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        }
    };

    private void loadLessonList() {
    }

}
