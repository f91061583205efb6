/*
 * Persists the diary list and the category list as Java-serialized ArrayLists in diaries.data and
 * categories.data, under the loveDiary folder on external storage. Saving reports success as a
 * Boolean, while loading returns an empty list on any failure. Reads go through openInput, which
 * resolves only classes whose names start with java.lang., java.util. or com.nortaro. and refuses
 * proxy classes, throwing InvalidClassException for anything else.
 */
package com.nortaro.cache;

import android.os.Environment;

import com.nortaro.lovediary.Category;
import com.nortaro.lovediary.Diary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DiaryStorage {
    private static ObjectInputStream openInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Array descriptors are unwrapped to their element class: "[[Ljava.lang.String;"
                // has two brackets, then L, and substring(3, length - 1) yields java.lang.String.
                // Primitive arrays such as "[I" have no L and are resolved directly.
                String name = desc.getName();
                int i = 0;
                while (i < name.length() && name.charAt(i) == '[')
                    i++;
                if (i > 0) {
                    if (i >= name.length() || name.charAt(i) != 'L')
                        return super.resolveClass(desc);
                    name = name.substring(i + 1, name.length() - 1);
                }
                if (name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("com.nortaro."))
                    return super.resolveClass(desc);
                throw new InvalidClassException(desc.getName(), "Unexpected class in stored data");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Proxy classes are not supported in stored data");
            }
        };
    }

    /**
     * Overwrites diaries.data with the whole list. The loveDiary folder is not created here, so a
     * missing folder makes the open fail and the method returns false. The resources close in
     * reverse order, the object stream before the file stream.
     */
    public static Boolean saveDiaries(ArrayList<Diary> diaries) {
        Boolean result = true;
        File file = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "diaries.data");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ObjectOutput output = new ObjectOutputStream(fileOutputStream)) {
            output.writeObject(diaries);
            output.flush();
        } catch (IOException error) {
            error.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * A missing file, a refused class or a non-list object leaves the empty list in place. The
     * cast is unchecked, so element types are verified only when the elements are used.
     */
    public static ArrayList<Diary> loadDiaries() {
        ArrayList<Diary> diaries = new ArrayList<Diary>();
        File file = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "diaries.data");
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ObjectInputStream input = openInput(fileInputStream)) {
            diaries = (ArrayList<Diary>) input.readObject();
        } catch (Exception error) {
            error.printStackTrace();
        }

        return diaries;
    }

    /**
     * Same format and failure handling as saveDiaries, written to categories.data.
     */
    public static Boolean saveCategories(ArrayList<Category> cat) {
        Boolean result = true;
        File file = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "categories.data");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ObjectOutput output = new ObjectOutputStream(fileOutputStream)) {
            output.writeObject(cat);
            output.flush();
        } catch (IOException error) {
            error.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns an empty list when categories.data is absent or cannot be read.
     */
    public static ArrayList<Category> loadCategories() {
        ArrayList<Category> cat = new ArrayList<Category>();
        File file = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "categories.data");
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ObjectInputStream input = openInput(fileInputStream)) {
            cat = (ArrayList<Category>) input.readObject();
        } catch (Exception error) {
            error.printStackTrace();
        }

        return cat;
    }
}
