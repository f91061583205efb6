/*
 * Saves a list of strings to an app-private file with Java object serialization and reads it back;
 * the load must use the same file name as the save.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class StringListStore {
	public static void saveStringList(ArrayList<String> stuff, Activity act,
			String filename) {
		// MODE_PRIVATE replaces any earlier file with the same name.
		try (FileOutputStream fos = act.openFileOutput(filename,
					Context.MODE_PRIVATE);
				ObjectOutput out = new ObjectOutputStream(fos)) {
			out.writeObject(stuff);
			out.flush();
		} catch (IOException ioe) {
			// write errors are ignored
		}
	}

	public static ArrayList<String> loadStringList(Activity act, String filename) {
		ArrayList<String> ret = new ArrayList<String>();
		try (FileInputStream fin = act.openFileInput(filename);
				ObjectInputStream ois = new ObjectInputStream(fin)) {
			// ret is assigned only after readObject and the cast both succeed, so a missing file
			// or unreadable content leaves the empty list created above.
			ret = (ArrayList<String>) ois.readObject();
		} catch (Exception e) {
			// on any read error the list read so far is returned
		}
		return ret;
	}

}
