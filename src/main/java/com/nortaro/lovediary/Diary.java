package com.nortaro.lovediary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * A row of the Diary table. date is in seconds since the epoch and calendar holds the same moment.
 * Backups serialize it; calendar is left out of the stored form (its time zone class is refused
 * on restore) and rebuilt from date when read back.
 */
public class Diary implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public long date;
	public transient Calendar calendar;
	public String title;
	public String content;
	public int categoryId;
	public String smile;
	public String location;
	public String tag;
	public String imagePath;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date * 1000);
	}
}
