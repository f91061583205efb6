/*
 * Reads and writes diary entries and categories in the SQLite database held by DatabaseHelper,
 * turning cursor rows into Diary and Category objects. Every method opens the helper's shared
 * database field at its start and closes it before returning, so no connection stays open between
 * calls. Diary dates are kept in the table as seconds since the Unix epoch: the insert and update
 * methods divide the Calendar's milliseconds by 1000, and readDiary multiplies them back.
 * Categories are never deleted, only flagged unused, which hides them from getCategories but not
 * from getMaxCategoryId.
 */
package com.nortaro.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortaro.lovediary.Category;
import com.nortaro.lovediary.Diary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiaryDao {

	private DatabaseHelper dbHelper;
	
	public DiaryDao(Context context){
		dbHelper=new DatabaseHelper(context);
	}
	
	//	search diaries
	public List<Diary> searchDiaries(long dateFrom,long dateTo,int categoryId,String datelineOrder,String location,String title,String tag){
		// The query is built step by step. The two date bounds, in stored seconds and inclusive,
		// always apply. A categoryId above 0 adds an exact category match, while 0 or less means
		// any category. Each non-empty text filter adds one placeholder. For example, category 2
		// with title "trip" and order "desc" gives "... and categoryid=2 and title like ? order by
		// a.date desc", with arguments dateFrom, dateTo and "%trip%".
		List<Diary> diaries=new ArrayList<Diary>();
		dbHelper.openDatabase();
		// The nine columns must stay in this order, because readDiary reads them by position 0 to
		// 8; the other diary queries repeat the same list.
		String sql="select a.id,a.date,a.title, a.content, a.categoryid, "
				+" a.smile, a.locationtext, a.tagtext, a.imagepath from Diary a where a.date>=? and a.date<=? ";
		if(categoryId>0){
			sql+=" and categoryid="+categoryId;
		}
		
		//add location,title,tag search condition
		List<String> args=new ArrayList<String>();
		if(location!=null && !"".equals(location)){
			// Location must match exactly, while title and tag below match any substring through
			// the surrounding % signs.
			sql+=" and locationtext=?";
			args.add(location);
		}
		
		if(title!=null && !"".equals(title)){
			sql+=" and title like ?";
			args.add("%"+title+"%");
		}
		
		if(tag!=null && !"".equals(tag)){
			sql+=" and tagtext like ?";
			args.add("%"+tag+"%");
		}
		
		
		// datelineOrder is pasted into the SQL as is, so it must be "asc" or "desc".
		sql+=" order by a.date "+datelineOrder;
		
		// Placeholder values must follow the order of the ? marks: the two dates first, then
		// location, title and tag in the order they were appended.
		List<String> argsList=new ArrayList<String>();
		argsList.add(String.valueOf(dateFrom));
		argsList.add(String.valueOf(dateTo));
		argsList.addAll(args);
		Cursor cursor=dbHelper.database.rawQuery(sql, argsList.toArray(new String[argsList.size()]));
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			diaries.add(readDiary(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		return diaries;
	}

	/**
	 * True when at least one diary row, of any date, has this category id. On an empty result
	 * moveToFirst leaves the cursor after the last row, so the flag stays false.
	 */
	public Boolean hasDiaryInCategory(int categoryId) {
		dbHelper.openDatabase();
		String sql="select a.id,a.date,a.title, a.content, a.categoryid, "
				+" a.smile, a.locationtext, a.tagtext, a.imagepath from Diary a where  ";
		//add criteria for different categoryId
		sql += " categoryid=" + categoryId;

		Cursor cursor = dbHelper.database.rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		Boolean hasDiary = false;
		if (!cursor.isAfterLast()) {
			hasDiary = true;
		}
		cursor.close();
		dbHelper.close();
		return hasDiary;

	}

	/**
	 *	get all diaries
	 **/
	public List<Diary> getAllDiaries(){
		// Unlike searchDiaries, no filters apply, and the order is fixed to newest first.
		List<Diary> diaries=new ArrayList<Diary>();
		dbHelper.openDatabase();
		String sql="select a.id,a.date,a.title, a.content, a.categoryid, "
				+" a.smile, a.locationtext, a.tagtext, a.imagepath from Diary a "
				+" order by a.date desc ";
		
		Cursor cursor=dbHelper.database.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			diaries.add(readDiary(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		return diaries;
		
	}
	
	//	get not-deleted categories
	public List<Category> getCategories(){
		List<Category> categories=new ArrayList<Category>();
		dbHelper.openDatabase();
		// Only rows with isused=1 are returned, sorted by name, so categories cleared by
		// disableCategory drop out of this list.
		String sql="select a.categoryid,a.categorytext from Category a where isused=1"
				+" order by a.categorytext asc";
		
		Cursor cursor=dbHelper.database.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			categories.add(readCategory(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		return categories;
	}
	
	//get max category Id
	public int getMaxCategoryId(){
		int categoryMaxId=0;
		
		dbHelper.openDatabase();
		// Disabled categories are counted too, since no isused filter applies here.
		String sql="select max(a.categoryid) from Category a ";
		
		Cursor cursor=dbHelper.database.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		
		if(!cursor.isAfterLast()){
			categoryMaxId=cursor.getInt(0);
		}
		cursor.close();
		dbHelper.close();
		return categoryMaxId;
	}
	
	//get max Diary id
	public int getMaxDiaryId(){
		int diaryMaxId=0;
		
		dbHelper.openDatabase();
		String sql="select max(a.id) from Diary a ";
		
		Cursor cursor=dbHelper.database.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			diaryMaxId=cursor.getInt(0);
		}
		cursor.close();
		dbHelper.close();
		return diaryMaxId;
	}
	
	private Diary readDiary(Cursor cursor){
		Diary diary=new Diary();
		
		diary.id=cursor.getInt(0);
		diary.date=cursor.getLong(1);
		diary.calendar=Calendar.getInstance();
		// Stored seconds become milliseconds for the Calendar; for example, a stored 90 gives
		// 90000 ms.
		diary.calendar.setTimeInMillis(diary.date*1000);
		
		diary.title=cursor.getString(2);
		diary.content=cursor.getString(3);
		diary.categoryId=cursor.getInt(4);
		diary.smile=cursor.getString(5);
		diary.location=cursor.getString(6);
		diary.tag=cursor.getString(7);
		diary.imagePath=cursor.getString(8);
		return diary;
	}
	
	private Category readCategory(Cursor cursor){
		Category category=new Category();
		category.id=cursor.getInt(0);
		category.name=cursor.getString(1);
		return category;
	}
	
	/**
	 * Returns a blank Diary when no row matches. If several rows matched, the loop would keep the
	 * last one read.
	 */
	public Diary getDiary(int id){
		dbHelper.openDatabase();
		String sql="select a.id,a.date,a.title, a.content, a.categoryid, a.smile, a.locationtext, " 
		+"a.tagtext, a.imagepath from Diary a where a.id=?";
		
		Cursor cursor=dbHelper.database.rawQuery(sql, new String[]{String.valueOf(id)});
		cursor.moveToFirst();
		Diary diary=new Diary();
		while(!cursor.isAfterLast()){
			diary=readDiary(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		dbHelper.close();
		return diary;
	}
	
	//	update single diary
	public void updateDiary(Diary diary){
		//date is stored as seconds from unix-epoch, getTimeInMillis is milliseconds,
		//have to convert
		dbHelper.database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Integer division truncates, so 90999 ms becomes 90 seconds. The result is also written
		// back into diary.date, so the object ends up matching the stored row.
		diary.date = diary.calendar.getTimeInMillis() / 1000;
		cv.put("date", diary.date);
		cv.put("title", diary.title);
		cv.put("content", diary.content);
		cv.put("categoryid", diary.categoryId);
		cv.put("smile", diary.smile);
		cv.put("locationtext", diary.location);
		cv.put("tagtext", diary.tag);
		cv.put("imagepath", diary.imagePath);
		dbHelper.database.update("Diary", cv, "id=?", 
				new String[] { String.valueOf(diary.id) });
		dbHelper.close();
	}
	
	//	update single category
	public void updateCategory(Category category){
		dbHelper.database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// categoryid is put back with the same value it is matched on, so only categorytext really
		// changes.
		cv.put("categoryid", category.id);
		cv.put("categorytext", category.name);
		dbHelper.database.update("Category", cv, "categoryid=?", 
				new String[] { String.valueOf(category.id) });
		dbHelper.close();
	}
	
	//	insert single diary
	public void insertDiary(Diary diary){
		dbHelper.database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		diary.date = diary.calendar.getTimeInMillis() / 1000 ;
		cv.put("date", diary.date);
		cv.put("title", diary.title);
		cv.put("content", diary.content);
		cv.put("categoryid", diary.categoryId);
		cv.put("smile", diary.smile);
		cv.put("locationtext", diary.location);
		cv.put("tagtext", diary.tag);
		cv.put("imagepath", diary.imagePath);
		// diary.id is not put, and the row id returned by insert is dropped, so the passed object
		// keeps whatever id it had.
		dbHelper.database.insert("Diary", null, cv);
		dbHelper.close();
	}
	
	//	insert single category
	public void insertCategory(Category category){
		dbHelper.database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The caller supplies the category id here, unlike insertDiary, which writes no id.
		cv.put("categoryid", category.id);
		cv.put("categorytext", category.name);
		cv.put("isused", 1);//1 to stand for active state
		dbHelper.database.insert("Category", null, cv);
		dbHelper.close();
	}
	
	//	delete single diary
	public void deleteDiary(Diary diary){
		dbHelper.database = dbHelper.getWritableDatabase();
		dbHelper.database.delete("Diary", "id=?", 
					new String[]{String.valueOf(diary.id)});
		dbHelper.close();
	}
	
	//	disable single category: the row is kept, only its isused flag is cleared
	public void disableCategory(Category category){
		dbHelper.database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Rewrites categoryid with its own value and sets isused to 0; the name and any diaries
		// pointing at the category stay as they are.
		cv.put("categoryid", category.id);
		cv.put("isused", 0);
		dbHelper.database.update("Category", cv, "categoryid=?", 
				new String[] { String.valueOf(category.id) });
		dbHelper.close();
	}
}
