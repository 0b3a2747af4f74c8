/*
 * Reads lesson, vocabulary, search and media data from one SQLite file opened read-only, and
 * copies image and audio blobs into files. The constructor fixes the path once; each method then
 * opens the database into the shared db field, runs its queries, fills the caller's lists
 * (clearing them first) and closes the database in a finally block, so no connection stays open
 * between calls. Text columns pack several languages into one string with ^^, @@, ## and ||
 * separators, split with OtekLib.OtekStringSplit, and audio or picture ids are passed with their
 * ET type column to Utilities.decodeVoiceID.
 */
package com.selvilia.icosmostravellibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.icosmostravellibrary.data.DialogData;
import com.selvilia.icosmostravellibrary.data.ExpressionGroup;
import com.selvilia.icosmostravellibrary.data.ExpressionSubgroup;
import com.selvilia.icosmostravellibrary.data.SentenceData;
import com.selvilia.icosmostravellibrary.data.WordData;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess {
	
	/**
	 * Holds the connection only for the length of one method call.
	 */
	SQLiteDatabase db;
	Context mycontext;
	
	/**
	 * Set once in the constructor and read by every method.
	 */
	String	db_path;
	
	/**
	 * Only computes the path; nothing is opened until a read method runs, so a missing database
	 * file shows up there.
	 */
	public  DataAccess(Context context){		
		mycontext = context;
		
        String filePath = Helpers.getSaveFilePath(mycontext);
        db_path = filePath + "/" + Utilities.m_sWordDBPath;
	}
	
	/**
	 * Fills the two lists in parallel, so index i of li_cat_ids and li_cat_names belong to the
	 * same MAINCATEGORY row, in CID order. Returns the row count, which equals each list's size;
	 * with no rows both lists stay empty and 0 is returned.
	 */
	public  int getAllCategories(List<String> li_cat_ids, 
								 List<String> li_cat_names){

		int ncount=0;

		try{
			li_cat_ids.clear();
			li_cat_names.clear();

	
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
	
			String query = "SELECT CID, CNAME FROM MAINCATEGORY order by CID";
			Cursor cursor = db.rawQuery(query, null);	
					
			cursor.moveToFirst();
			
			String ss_id, ss_name;
			// getCount() bounds the loop after moveToFirst, so an empty result skips it without
			// reading any column.
			for (int i=0;i<cursor.getCount();i++)
			{
				ncount++;
				ss_id = cursor.getString(0);
				ss_name = cursor.getString(1);					
				
				li_cat_ids.add(ss_id);
				li_cat_names.add(ss_name);
				
				cursor.moveToNext();
			}	
					
			cursor.close();

		}
		finally {	
			if (db != null) db.close();		
		}
		
		return ncount;
	}
	

	/**
	 * Returns the row count and fills li in INDEX_IN_TABLE order. base_table is formatted
	 * straight into the SQL, so it must be a table name the caller controls.
	 */
	public int readVocabulary(int ncat, 
							  String base_table, 
							  List<WordData> li){

		int ncount=0;
		
		li.clear();
		
		// The category goes in through %d, so only an integer can appear there.
		String sqlStr = String.format("SELECT PICTURE, WORD, ET, ET2 FROM %s WHERE CATEGORY = %d order by INDEX_IN_TABLE",
							base_table, ncat);

		try{
			
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
																	
			Cursor cursor = db.rawQuery(sqlStr, null);
			
			cursor.moveToFirst();
				
			String ss_picture,ss_word;
			
			String [] wordSet;

			for (int i=0;i<cursor.getCount();i++){
				ncount++;				
												
				ss_picture = cursor.getString(0);

				ss_word = cursor.getString(1);				
				
				// ET is the type used to decode the audio id and ET2 the type used to decode the
				// picture id.
				int nType = cursor.getInt(2);
				
				int nType2 = cursor.getInt(3);

				/*** ss_word's form
				 * 
				 * <tch>"^^"<sch>"^^"<jpn>"^^"
				 * <eng>"@@"<audio_id>
				 */
				wordSet = OtekLib.OtekStringSplit(ss_word, "^^");
				
				// Example: a WORD value "A^^B^^C^^hello@@12" gives tch A, sch B and jpn C, and the
				// fourth part splits again on @@ into eng hello and the raw audio id 12. The word
				// must have at least four parts and an @@ part, since both indexes are read
				// without a length check.
				String tch = wordSet[0];
				String sch = wordSet[1];
				String jpn   = wordSet[2];

				String [] audioSplit = OtekLib.OtekStringSplit(wordSet[3], "@@");
				
				String eng = audioSplit[0];
				String audio= Utilities.decodeVoiceID(audioSplit[1], nType);
								
				// The picture id comes from the PICTURE column and is decoded with ET2, not ET.
				String picture = Utilities.decodeVoiceID(ss_picture, nType2) ;
				
				WordData wd = new WordData();
				wd.setContent(tch, sch, jpn, eng, audio, picture);
				
				li.add(wd);
				
				cursor.moveToNext();
			}		
					
			cursor.close();
			
		}
		finally {	
			if (db != null) db.close();		
		}		
		
		return ncount;
	
		
	}	

	/**
	 * Builds one DialogData per conversation group, each holding its sentences in SENT_INDEX
	 * order, and always returns 0, so the result is only in li. Titles are read first into
	 * title_li; sentences are then read and grouped.
	 */
	public int readConversationDialogs(int ncat, 
										List<DialogData> li)
	{
		li.clear();

		try{
			
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
		
			List<String> title_li = new ArrayList<String>();
			
			String sqlStr = String.format("SELECT TITLE FROM CONVERSATION_TITLE WHERE CATEGORY = %d order by GROUP_INDEX",
					ncat);							
			Cursor cursor = db.rawQuery(sqlStr, null);
			cursor.moveToFirst();

			for (int i=0;i<cursor.getCount();i++)
			{

				title_li.add(cursor.getString(0));	
				
				cursor.moveToNext();
			}	
			
			cursor.close();
			
			// Starts at -1 so the first row opens a new dialog, as long as no GROUP_INDEX is -1.
			int group_index=-1;
			
			sqlStr = "SELECT GROUP_INDEX, SENTENCE, ET FROM CONVERSATION WHERE CATEGORY = ? order by GROUP_INDEX, SENT_INDEX";
			
			String [] cat_sID = new String[1];
			cat_sID[0] = String.valueOf(ncat);
				
			cursor =db.rawQuery(sqlStr, cat_sID);
			
			cursor.moveToFirst();

			int title_index=0;
			
			int row_group_index;
			String sentence,eng,tch,sch,jpn,speaker;

			String [] sentAudioSplit, sentSplit, audioSplit;
		

			DialogData dd=null;
			SentenceData sd;
			for (int i=0;i<cursor.getCount();i++)
			{
				row_group_index = cursor.getInt(0);
				sentence = cursor.getString(1);
				int nType = cursor.getInt(2);


				/*** sentence's form <speaker>##<tch>^^<sch>^^<jpn>^^<eng>@@<audio_id>
				 */
				if (group_index != row_group_index)
				{
					// A change in GROUP_INDEX starts a new dialog and takes the next title by
					// position, not by matching GROUP_INDEX: rows with groups 4, 4, 7 use
					// title_li[0] for the first two and title_li[1] for the third. The title query
					// must return one row per sentence group in the same order, or title_li.get
					// throws.
					dd = new DialogData();
									
					/* title_li's form : <title>##<image_id>
					*/
					sentAudioSplit = OtekLib.OtekStringSplit(title_li.get(title_index), "##");
					// The ## image part is optional; without it the picture id is empty.
					String image_id = "";
					if (sentAudioSplit.length>1) image_id = sentAudioSplit[1];
					
					dd.m_sTitle = sentAudioSplit[0];
					dd.m_sPictureID = image_id;
					
					title_index++;
						
					li.add(dd);
					
					group_index = row_group_index;
				}
				
				// The part before "##" is the speaker and goes into the last setContent
				// argument.
				sentAudioSplit = OtekLib.OtekStringSplit(sentence, "##");				
				speaker = sentAudioSplit[0];
				
				// A sentence needs ## after the speaker; the text after it then splits into four
				// ^^ parts like a vocabulary word.
				sentSplit = OtekLib.OtekStringSplit(sentAudioSplit[1], "^^");

				tch = sentSplit[0];
				sch = sentSplit[1];
				jpn   = sentSplit[2];
				
				audioSplit = OtekLib.OtekStringSplit(sentSplit[3], "@@");

				eng = audioSplit[0];

				// Unlike readVocabulary, a sentence without @@ is accepted, and an empty audio id
				// is passed on to decodeVoiceID.
				String audio = "";
				if (audioSplit.length>1) audio = audioSplit[1];				
				
				/**** Adjust the audio_id
				 */
				audio =  Utilities.decodeVoiceID(audio, nType) ;
				
				sd = new SentenceData();
				sd.setContent(tch, sch, jpn, eng, audio, speaker);

				// dd is the dialog opened for the current group, so sentences attach to it in row
				// order.
				dd.arraySentence.add(sd);

				cursor.moveToNext();
			}

			cursor.close();
		}
		finally {	

			if (db != null) db.close();		
		}	

		return 0;
		
	}
	
	/**
	 * Builds a two-level tree: one ExpressionGroup per GROUP_INDEX, one ExpressionSubgroup per
	 * SUBGROUP_INDEX inside it, and the sentences inside those. Always returns 0. As in
	 * readConversationDialogs, group titles are taken from title_li by position.
	 */
	public int readUsefulExpression(int ncat, 
									List<ExpressionGroup> li)
	{
		li.clear();
		try{
			
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
		
			List<String> title_li = new ArrayList<String>();
	
			String sqlStr = String.format("SELECT TITLE FROM USEFULEXPRESSION_TITLE WHERE CATEGORY = %d order by GROUP_INDEX",
										ncat);	

			Cursor cursor = db.rawQuery(sqlStr, null);
			
			cursor.moveToFirst();

			for (int i=0;i<cursor.getCount();i++)
			{
				title_li.add(cursor.getString(0));
				
				cursor.moveToNext();
			}	
			cursor.close();
		
			// sub_index is reset to -1 at each new group, so a subgroup index that repeats in the
			// next group still opens a new subgroup.
			int group_index=-1, sub_index=-1, title_index=0;
			ExpressionGroup gd=null;
			ExpressionSubgroup gds=null;
			String [] subTitle_li = null;
			
          	sqlStr = "SELECT GROUP_INDEX, SUBGROUP_INDEX, SENTENCE, ET FROM USEFULEXPRESSION WHERE CATEGORY = ? order by GROUP_INDEX, SUBGROUP_INDEX, SENT_INDEX";

			String [] cat_sID = new String[1];
			cat_sID[0] = String.valueOf(ncat);
						
			cursor = db.rawQuery(sqlStr, cat_sID);
	
			cursor.moveToFirst();
	
			int row_group_index, row_sub_index;
			String sentence, eng;

			String [] sentSplit,titleSplit;
			SentenceData sentenceData;
			
			
			for (int i=0;i<cursor.getCount();i++)
			{
				row_group_index = cursor.getInt(0);
				row_sub_index = cursor.getInt(1);
				sentence = cursor.getString(2);
				int nType = cursor.getInt(3);
	
				if (group_index != row_group_index)
				{
					gd = new ExpressionGroup();
									
					/* title_li's form : <title>##<sub_title>||<sub_title>||...||<sub_title>
					*/
					titleSplit = OtekLib.OtekStringSplit(title_li.get(title_index), "##");
									
					gd.m_sTitle = titleSplit[0];
					
					// Every group title must contain ## followed by its ||-separated subgroup
					// titles.
					subTitle_li = OtekLib.OtekStringSplit(titleSplit[1], "||");
					
					title_index++;
	
					li.add(gd);
					
					group_index = row_group_index;
					sub_index = -1;
				}
			
				if (sub_index != row_sub_index)
				{
					gds = new ExpressionSubgroup();
					// Subgroup titles, unlike group titles, are chosen by value: SUBGROUP_INDEX
					// indexes the || list. Example: "Greetings##Morning||Night" with
					// SUBGROUP_INDEX 1 names the subgroup Night; an index past the end of the list
					// throws.
					gds.m_sTitle = subTitle_li[row_sub_index];
					gd.arraySubgroup.add(gds);
					
					sub_index = row_sub_index;
				}			
				/*
				 * sentence's form <tch>^^<sch>^^<jpn>^^<eng>@@<audio_id>
				 */
				sentSplit = OtekLib.OtekStringSplit(sentence, "^^");

				
				String tch = sentSplit[0];
				String sch = sentSplit[1];
				String jpn   = sentSplit[2];
				
				String [] audioSplit = OtekLib.OtekStringSplit(sentSplit[3], "@@");

				eng = audioSplit[0];
				// Here the @@ part is required.
				String audio = audioSplit[1];				
				
				
				
				/**** Adjust the audio_id
				*/
				audio = Utilities.decodeVoiceID(audio, nType);

				sentenceData = new SentenceData();
				// Expressions have no speaker, so an empty string fills that slot.
				sentenceData.setContent(tch, sch, jpn, eng, audio, "");
						
				gds.arraySentence.add(sentenceData);
				
				cursor.moveToNext();
			}		
					
			cursor.close();
			
		}
		finally {	

			if (db != null) db.close();		
		}	
		
		return 0;
	}

	/**
	 * Writes each listed id to <external data dir>/images/<id>.jpg from LESSON_IMAGE.VDATA and
	 * returns how many files this call wrote. Ids whose file already exists are skipped and not
	 * counted, as are ids with no row, so a repeat call with the same list writes nothing for the
	 * ids it already wrote.
	 */
	public int getImagesDataByList(List<String> li){
		int cnt=0;
		FileOutputStream fos;
		
		boolean bFind=true;		
		
		// This method does not create the images folder; if it is absent, opening the output
		// throws FileNotFoundException, which the per-image catch below absorbs.
		String IMGPath = FileLib.getExternalDataFileDir(mycontext) + "/images/";
		
		try{
			
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
							
			for (int i=0;i<li.size();i++){

				String sfile = li.get(i);
				
				String img_path = IMGPath + sfile + ".jpg";
				
				File ff = new File(img_path);
				// An existing file counts as done, whatever its content.
				if (ff.exists()) continue;
				
				bFind = true;				

				String sql_str = "SELECT VDATA FROM LESSON_IMAGE WHERE VID = ?";
				
				String [] selArgs = new String[1];
				
				selArgs[0] = sfile;
				
				Cursor cursor = db.rawQuery(sql_str, selArgs);
				
				try {
					cursor.moveToFirst();
					
					if (cursor.getCount()>0){
						bFind   = true;
					}
					else
						bFind   = false;
					
					if (bFind){
									
						byte[] img_data = cursor.getBlob(0);				
						
						fos = new  FileOutputStream (img_path);
					        
						// write all the data through a buffered stream
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
							bos.write(img_data);
							bos.flush();
						} finally {
							bos.close();
						}
						cnt ++;
					}
				// A failed image is left out of the count, and the next images are still written.
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}				
		} finally {
	    	if (db != null) db.close();		
	    }

		return cnt;	
	}
	
	/**
	 * Looks up one voice clip by id and writes its blob to Utilities.FILE_PATH plus ss_file_1 when
	 * FILE_TYPE is 0, or plus ss_file_2 otherwise. It returns FILE_TYPE, which tells the caller
	 * which file holds the clip; -1 means no row was found or the write failed.
	 */
	public int getVoiceData(String str_id, String ss_file_1, String ss_file_2)
	{
		FileOutputStream fos = null;
		Cursor cursor = null;
		boolean bFind=true;

		int type=-1;
	
		try {
			/**
			* 檢查字串內所有字元
			*/
			int numberCount = 0;
			// Counts leading digits and stops at the first non-digit, so only an all-digit id uses
			// VOICEDATA: "1234" gives 4 of 4, while "12a4" stops at 2 of 4 and uses
			// OTHER_VOICEDATA.
			for (int i = 0; i < str_id.length(); i++) {
				char tmpChar = str_id.charAt(i);
				if (tmpChar >= '0' && tmpChar <= '9')
					numberCount++;
				else
				      break;
			}
		   
			String table;
			
			if (numberCount<str_id.length())
				table = "OTHER_VOICEDATA";
			else	
				table = "VOICEDATA";
					
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

			// The table name comes only from the two literals above, and the id is bound as a
			// parameter.
			String sql_str = String.format("SELECT VDATA, FILE_TYPE FROM %s WHERE VID = ?", table);	

			String [] selArgs = new String[1];
			selArgs[0] = str_id;
											
			cursor = db.rawQuery(sql_str, selArgs);

			cursor.moveToFirst();

			if (cursor.getCount()>0){
					bFind   = true;
			}
			else
					bFind   = false;
				
			if (bFind){
								
				type = cursor.getInt(1);
				
				byte[] voice_data = cursor.getBlob(0);				
				
				String tmpFileName = "";
				if ( type==0 )
					tmpFileName = Utilities.FILE_PATH + ss_file_1;
				else
					tmpFileName = Utilities.FILE_PATH + ss_file_2;
									
				// Any existing file of that name is overwritten.
				fos = new  FileOutputStream (tmpFileName);
				        
				// write all the data through a buffered stream
				BufferedOutputStream bos = new BufferedOutputStream(fos);
	    			bos.write(voice_data);
	    			bos.flush();
	    			bos.close();
	    			
			}
			
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
			 type = -1;
	    }catch (IOException e) {
		        e.printStackTrace();
		        type = -1;
	    }
		finally {	
			// Runs after both a normal return and a caught error, so the file, cursor and database
			// are released in either case.
			if (fos != null) try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			if (cursor != null) cursor.close();
	    	if (db != null) db.close();		
	    }

		return type;		
	}
	
	/**
	 * Counts the rows of table whose CATEGORY equals ncat. The table name is formatted into the
	 * SQL unquoted, so it must be a name the caller controls. A count query returns one row even
	 * when nothing matches, which gives 0.
	 */
	public int getDataCountByCategory(String table, int ncat){
		int cnt=0;
	
		try{
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			String sql_str = String.format("select count(CATEGORY) from %s WHERE CATEGORY =%d", table, ncat);	
										
			Cursor cursor = db.rawQuery(sql_str, null);
										
			cursor.moveToFirst();
										
			if (cursor.getCount()>0){
				cnt = cursor.getInt(0);							
			}
			
			cursor.close();					
		} finally {	
			if (db != null) db.close();		
		}	
		
		return cnt;				

	}
	
	/**
	 * Runs a substring search over SEARCH_INDEX and fills three parallel lists (id, word, first
	 * meaning) with at most nMaxCount rows. Returns the row count, which equals each list's size.
	 */
	public int getDataContainKeyword(int nSearchLanguage, String srch_key,
									int nMaxCount, 
									List<String> li_word_id_ret, 
									List<String> li_word_ret,
									List<String> li_meaning_ret,
									int sys_lang_id, int tran_lang_id){
		li_word_id_ret.clear();
		li_word_ret.clear();
		li_meaning_ret.clear();
		
		int ncnt=0;
		
		String sql_select = "select KEY,";
				
			
		// tran_lang_id picks the word column: Japanese reads JPN and simplified Chinese reads SCH,
		// while CHINESE_PINYIN, English, Korean and any other id, traditional Chinese included,
		// read TCH.
		switch (tran_lang_id){
		
		case Constants.CHINESE_PINYIN:
			
			sql_select += "TCH";
			
			break;
		case Constants.JAPANESE_LANGUAGE:
			sql_select += "JPN" ;
			
			
			break;
		case Constants.S_CHINESE_LANGUAGE:
			sql_select += "SCH" ;
			
			break;
		case Constants.ENGLISH_LANGUAGE:
		default:
		case Constants.KOREAN_LANGUAGE:
			sql_select += "TCH" ;
			
			break;
		}					

		
		// The meaning column is JPN for a Japanese system language and ENG for every other.
		if (sys_lang_id == Constants.JAPANESE_LANGUAGE)
			sql_select +=", JPN" ;
		else
			sql_select +=", ENG" ;

		sql_select += " from SEARCH_INDEX WHERE ";
		
		String query = "";

     	// nSearchLanguage picks the column searched; any id other than English, simplified Chinese
     	// or Japanese searches TCH. Example: English search, simplified Chinese translation,
     	// English system language and nMaxCount 150 give "select KEY,SCH, ENG from SEARCH_INDEX
     	// WHERE ENG like ? limit 150".
     	switch (nSearchLanguage){
		case Constants.ENGLISH_LANGUAGE:
			query = sql_select + String.format("ENG like ? limit %d",nMaxCount);
       		break;
		case Constants.S_CHINESE_LANGUAGE:
			query = sql_select + String.format("SCH like ? limit %d",nMaxCount);
			break;
		case Constants.JAPANESE_LANGUAGE:
			query = sql_select + String.format("JPN like ? limit %d",nMaxCount);
			break;	
		default:
			query = sql_select + String.format("TCH like ? limit %d",nMaxCount);
		}

		try {
		
			db   = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			String [] sKey = new String[1];
	    	// The key is wrapped in % for a contains match and bound as a parameter; a % or _
	    	// inside srch_key still acts as a LIKE wildcard, so "t_a" also matches "tea".
	    	sKey[0] = "%" + srch_key + "%";
        
	    	Cursor cursor = db.rawQuery(query, sKey);

	    	cursor.moveToFirst();

			String ss_word, ss_word_id, ss_meaning;

	    	//Collect the records matching the search key word.
			for (int i=0;i<cursor.getCount();i++)
			{
				ncnt++;
	    	
				// Word id
				ss_word_id = cursor.getString(0);
				//Translation
				ss_word = cursor.getString(1);
				
				
				//English or Japanese
				ss_meaning = cursor.getString(2);				

				// Only the text before the first || is kept as the meaning.
				String [] meaningSet = OtekLib.OtekStringSplit(ss_meaning, "||");
				
				li_word_id_ret.add(ss_word_id);
				li_word_ret.add(ss_word);
				li_meaning_ret.add(meaningSet[0]);

				cursor.moveToNext();			
			}	
				
			cursor.close();
			
		} finally {	
			if (db != null) db.close();		
		}	
		
		return ncnt;			
		
		
	}
}
