/*
 * Shows Utilities.m_arrayCategory as a numbered list with one row per category, each row holding
 * the title and its translated name. The row layout is picked from the font size setting. The last
 * tapped row is saved under "LastLessonIndex" and highlighted again when the view is built. A tap
 * stores the chosen category in Utilities and tells the host activity through DataPassListener. In
 * the lite version, locked categories open a purchase prompt instead. onAttach must run before
 * onCreateView, because list building, taps and dialogs all use the saved context.
 */
package com.selvilia.icosmostravellibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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


/**
 * A simple {@link Fragment} subclass showing the table of content categories.
 * The hosting activity must implement {@link DataPassListener}.
 * Use the {@link ContentTableFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContentTableFragment extends Fragment implements DataPassListener{
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

	/**
	 * Set in onAttach and cast to DataPassListener on every tap and purchase, so the host activity
	 * must implement that interface.
	 */
	Context 					saveActivity = null;
	ListView 					lessonListView;
	CategoryListAdapter 		listItemAdapter;
	
	int 						m_iMainLayoutWidth;	
	/**
	 * Index of the highlighted row, or -1 for none; the delayed runnables read it when they run,
	 * not when they are posted.
	 */
	int 						m_iCurSelectedRow;
	
    /**
     * Stores both strings in the argument bundle so they survive re-creation; onCreate reads them
     * back.
     */
    public static ContentTableFragment newInstance(String param1, String param2) {
        ContentTableFragment fragment = new ContentTableFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public ContentTableFragment() {
        // Required empty public constructor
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
        saveActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_content_table, container, false);
    	// findViews must come first because setListeners and SetListContent both use
    	// lessonListView.
    	findViews(v);
    	setListeners();
    	
    	SetListContent();
    	
    	//-- restore last selected lesson    	
		SharedPreferences settings = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
    	// The default is -1 when nothing was saved; setListSelection ignores any index outside the
    	// current list, so a stale value from a longer list does nothing.
    	m_iCurSelectedRow = settings.getInt("LastLessonIndex", -1);	
    	setListSelection(m_iCurSelectedRow);    	
    	
        return v;
    }
	
	private void findViews(View v) {		
		lessonListView = v.findViewById(R.id.listContentTable);		
	}
	
	private void setListeners () {		
		lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);		
	}
	
	AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// In the lite version, a tap on a locked row shows the purchase prompt and returns, so
			// neither the highlight nor the saved index changes.
			if (Utilities.m_bIsFullVersion == false)
			{
				if (showAlertIfUnavailableCourse(-1, position) == Boolean.TRUE)
				{
					return;
				}				
			}
			
			m_iCurSelectedRow = position;
			listItemAdapter.setSelectedPosition(position);	
			
			//-- save last selected lesson
			SharedPreferences settings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("LastLessonIndex", m_iCurSelectedRow);
            // commit writes synchronously, so the index is stored before the host is told to
            // switch views.
            editor.commit();            
            
			//------ Show Category Content Area
            Utilities.m_iPresetMainCategory = Utilities.m_arrayCategory.get(position).m_iCategoryID;
            Utilities.m_iPresetType = Constants.kVocabularySection;
            
            ((DataPassListener)saveActivity).passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(position), null);
			
		}
	}; 
	
	/**
	 * Has three cases. If the list is not laid out yet, it scrolls and highlights after delays. If
	 * the row is off screen, it jumps there and highlights later. If the row is visible, it
	 * highlights at once. Example: with rows 0 to 6 visible, row 10 gets setSelection(10) and a
	 * delayed highlight.
	 */
	private void setListSelection(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < Utilities.m_arrayCategory.size()) {
			int firstPosition = lessonListView.getFirstVisiblePosition(); 
			int lastPosition = lessonListView.getLastVisiblePosition();
			m_iCurSelectedRow = rowIndex;
			
			// The code treats a last visible position below the first as a list that has not been
			// laid out, so both actions are posted to run later.
			if (lastPosition < firstPosition) {
				//-- list table view is not inited yet
				new Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
				new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);								
			}
			else {
				if (rowIndex < firstPosition || rowIndex > lastPosition) {
					lessonListView.setSelection(rowIndex);
					
					// The highlight waits for the jump to finish, so the row's view exists when
					// the adapter marks it.
					new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
				}
				else {
					// The row is already on screen, so no scrolling is needed.
					listItemAdapter.setSelectedPosition(rowIndex);
				}
			}
			
		}
	}
	
    /**
     * Scrolls to one row above the target so it does not sit at the top edge; for example, row 5
     * scrolls to 4, and row 0 stays at 0.
     */
    private Runnable delayedScrollToItem = new Runnable() {
    	
        @Override 
        public void run() {
        	if (m_iCurSelectedRow >= 0) {
        		int nScrollToRow = m_iCurSelectedRow;
        		if (m_iCurSelectedRow > 0)
        			nScrollToRow = m_iCurSelectedRow-1;
        			
            	lessonListView.setSelection(nScrollToRow);
        	}	        		
        }
    };	
    
    private Runnable delayedSelectLesson = new Runnable() {
    	
        @Override 
        public void run() {
        	if (m_iCurSelectedRow >= 0) {
        		listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        	}	        		
        }
    };    
    
	/**
	 * Builds one map per category: "Category" holds the id as a decimal string and "Source" holds
	 * the numbered title, a newline, then the translated name. For example, index 0 with English
	 * title Airport gives "1. Airport" followed by the translation.
	 */
	public void SetListContent()
	{
		// Any exception is printed and skipped before setAdapter, so the list keeps its previous
		// adapter.
		try {
			OtekLib otekLib = new OtekLib(saveActivity);
			
			Point sizeInDp = OtekLib.getScreenSizeInDp(saveActivity);
	        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();			
			
			for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) 
			{   //-- sTitle text
				ContentCategory lessonCont;					
				lessonCont= Utilities.m_arrayCategory.get(i);
	
	        	String sTitle = "";
	        	//-- Japanese source: strip the <K> tags and the <H>...</H> parts
	     	    if (Utilities.m_iSourceLanguage == Constants.JAPANESE_LANGUAGE)
	     	    	sTitle = otekLib.removeTextWithingMarks(lessonCont.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
	     	    else
	     	    	sTitle = lessonCont.m_sEngName;  			
	        	
	        	// Numbering is 1-based: the category at index 0 is shown as "1. " plus its title.
	        	sTitle = String.valueOf(i + 1) + ". " + sTitle;
	        		     	    
		   		String sTransName = "";		   		                	
		   		
		   		// Any translation language other than simplified Chinese or Japanese falls back to
		   		// the traditional Chinese name.
		   		switch(Utilities.m_iTransLanguage) {
				case Constants.S_CHINESE_LANGUAGE:
					sTransName = lessonCont.m_sSChName;
					break;	
					
				case Constants.JAPANESE_LANGUAGE:
		        	sTransName = lessonCont.m_sJpnName;	        	
					break;	
					
				default:
					sTransName = lessonCont.m_sTChName;
					break;	
		   		}
		   			   		
			    Map<String,Object> map = new HashMap<String, Object> ();				        
		        map.put("Category", String.format("%d", lessonCont.m_iCategoryID));
		        
		        sTitle = sTitle + "\n" + sTransName;
		        
		        map.put("Source", sTitle);
		        list.add(map);  
			} 			
			
			int totalHeight = sizeInDp.y;
			// Dividing pixel sizes by density gives dp, to match the dp screen height; for
			// example, 96 px at density 2 gives 48 dp.
			float scale = saveActivity.getResources().getDisplayMetrics().density;	
			
			int iScaledRowHeight = 0;
			int nLayoutID = 0;
			
			// Font size 1 selects the bigger layout, 2 the biggest, and any other value the
			// default size.
			switch(Utilities.m_iFontSize) {
				case 1:
					//bigger
					iScaledRowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger) / scale);
					nLayoutID = R.layout.content_table_list_item_bigger;			
					break;					
				
				case 2:
					//biggest
					iScaledRowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest) / scale);
					nLayoutID = R.layout.content_table_list_item_biggest;			
					break;					
					
				default:
					//smaller
					iScaledRowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght) / scale);
					nLayoutID = R.layout.content_table_list_item ;			
					break;
			}
			
			// The two key names map by position onto the two view ids, so their order must match.
			listItemAdapter = new CategoryListAdapter(
			saveActivity,
			list,
			nLayoutID, 				
	    	new String[]{"Category", "Source"}, 
	        new int[]{R.id.imageView, R.id.labelSource},
	        totalHeight,
	        iScaledRowHeight,
	        R.drawable.lessonindex_rowbkground,
	        R.drawable.lessonindex_rowbkground_selected,
	        2f);
	
			if (Utilities.m_bIsFullVersion == false)
			{
				Utilities	gu = new Utilities();
				
				// In the lite version, rows from this index onward are drawn as disabled.
				int iIndexBuyPrompt = gu.getStartDisabledCategoryIndexForFree();
				
				listItemAdapter.setStartDisabledRow(iIndexBuyPrompt);
			}
			
			lessonListView.setAdapter(listItemAdapter);
			
			// Dividers are removed only when there is at least one row.
			if (list.size() > 0) lessonListView.setDividerHeight(0); //-- don't show dividers between rows
		} catch (Exception ex) { 
			ex.printStackTrace();
		}			
	}
	
	/**
	 * The positive button sends BUY_PRO_VERSION to the host, naming "LessonFragment" as the
	 * source; the negative button just closes the dialog.
	 */
	private void showBuyProVersionMessage() {
		String strMessage;
		
 		strMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
 		
		AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle);
		builder.setMessage(strMessage);
		builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
				((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);		            
		    }
		});
		builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) { }
		});
	
		builder.show();
	}
	
	/**
	 * Looks up the category at rowIndex and treats an id of 7 or more as locked in the lite
	 * version, showing the prompt and returning TRUE. For example, id 6 returns FALSE and id 7
	 * returns TRUE. The full version always returns FALSE.
	 */
	private Boolean showAlertIfUnavailableCourse(int categoryID, int rowIndex) {
		Boolean bShowAlert = Boolean.FALSE;
		
		if (Utilities.m_bIsFullVersion == false) {
			//-- check if it is unavailable category for lite version	
			ContentCategory category = Utilities.m_arrayCategory.get(rowIndex);	
		
			if (category.m_iCategoryID >= 7)
				bShowAlert = Boolean.TRUE;				
			
			if (bShowAlert == Boolean.TRUE) {
				//-- show BuyAppPrompt
				showBuyProVersionMessage();
				
		    }
		}	
		return bShowAlert;
	} 
	
	 /**
	  * Only REFRESH_VIEW is handled and other commands are ignored; it rebuilds the rows, for
	  * example after a language or font change, then restores the remembered selection.
	  */
	 public void passData(String source, String subSource, String command, String value, Bundle bundleData)
	 {
		if (command.equalsIgnoreCase("REFRESH_VIEW")) {
			SetListContent();
			setListSelection(m_iCurSelectedRow);
		}
	 } 	
}
