/*
 * Static helpers shared across the app's screens: scaling view sizes from a fixed design size to
 * the device, reading and downscaling gallery images, comparing diaries and categories, opening
 * store pages, and caching images downloaded by URL. Screen height, width and density are measured
 * once by initScreenSize into static fields, which resizeViews and other classes then read, so
 * initScreenSize must run before those fields are used. loadCachedImage serves both setupLogoGames
 * here and the promo code, which keeps its lists in shared preferences as separator-joined pairs
 * of image URL and store reference.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nortaro.lovediary.Category;
import com.nortaro.lovediary.Diary;
import com.nortaro.lovediary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * Zero means not yet measured; initScreenSize fills all three the first time any of them is
     * zero.
     */
    public static int screenHeight = 0, screenWidth = 0;
    public static float density = 0;
    public static String selectedLocation, searchKeyword;
    public static List<String> selectedTags;
    public static String searchTag;
    public static boolean showSplash = true;

    public static String serviceResult = "";

    /**
     * Writes to the private Signature preferences. When askPass is false only the flag is written,
     * so a previously stored Password stays in place. commit writes synchronously on the calling
     * thread.
     */
    public static void savePassword(boolean askPass, String newPassword, Activity a) {
        SharedPreferences settings = a.getSharedPreferences("Signature", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AskPass", askPass);
        if (askPass)
            editor.putString("Password", newPassword);
        editor.commit();
    }

    /**
     * Rescales each view's current layout width and height from a 600 x 1024 design size to the
     * measured screen, then divides by density. The integer math runs first: width 200, screen
     * width 1080 and density 3 give 200 * 1080 / 600 = 360, then 120. New LinearLayout params
     * holding only width and height replace the old ones, so no other layout settings from the old
     * params are carried over.
     */
    public static void resizeViews(List<View> views, Activity act) {
        AppUtils.initScreenSize(act);
        // resize items
        for (View v : views) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            int newWidth = (int) (((lp.width * AppUtils.screenWidth) / 600) / AppUtils.density);
            int newHeight = (int) (((lp.height * AppUtils.screenHeight) / 1024) / AppUtils.density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
            v.setLayoutParams(params);
        }
    }

    public static void initScreenSize(Activity act) {
        // Measures only while a field is still zero, so later calls reuse the first result. On
        // newer APIs the larger display side is stored as height and the smaller as width whatever
        // the orientation, so a 1920 x 1080 landscape screen gives height 1920 and width 1080.
        // Older APIs store the height and width as the display reports them.
        if (screenHeight == 0 || screenWidth == 0 || density == 0) {
            density = act.getResources().getDisplayMetrics().density;
            WindowManager w = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                AppUtils.screenHeight = w.getDefaultDisplay().getHeight();
                AppUtils.screenWidth = w.getDefaultDisplay().getWidth();
            } else {
                Point size = new Point();
                w.getDefaultDisplay().getSize(size);
                AppUtils.screenHeight = size.x > size.y ? size.x : size.y;
                AppUtils.screenWidth = size.x < size.y ? size.x : size.y;
            }
        }
    }

    /**
     * Linear search that returns the first category with a matching id, or null when none matches.
     */
    public static Category findCategoryById(List<Category> categories, int id) {
        for (Category c : categories)
            if (c.id == id)
                return c;

        return null;
    }

    /**
     * Returns the DATA column of the first row, or null when the query returns no cursor or no row.
     */
    public static String getRealPathFromUri(Uri u, Context c) {
        String result = null;
        String[] arrColumns = {
            MediaStore.Images.Media.DATA
        };
        Cursor rs = c.getContentResolver().query(u, arrColumns, null, null, null);
        if (rs != null) {
            // getColumnIndexOrThrow throws when the provider does not expose the DATA column.
            int columnIndex = rs.getColumnIndexOrThrow(arrColumns[0]);
            if (rs.moveToFirst())
                result = rs.getString(columnIndex);
            rs.close();
        }

        return result;
    }

    /**
     * Loads the image at path p reduced to fit inside 300 x 300 with its aspect ratio kept, and
     * optionally writes a JPEG copy. Returns null when opening or reading a file stream throws an
     * IOException.
     */
    public static Bitmap loadScaledBitmap(String p, boolean saveToSd) {
        Bitmap srcBitmap = null;
        try {
            InputStream in = new FileInputStream(p);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the bounds, so outWidth and outHeight are known without
            // allocating pixels; the stream is then reopened because this pass consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // save width and height
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            // decode full image pre-resized
            in = new FileInputStream(p);
            options = new BitmapFactory.Options();
            // calc rought re-size (this is no exact resize)
            options.inSampleSize = Math.max(inWidth / 300, inHeight / 300);
            // decode full image
            Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // calc exact destination size
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
            RectF outRect = new RectF(0, 0, 300, 300);
            // CENTER fits the rough bitmap inside 300 x 300 with one uniform scale, read back from
            // values[0] and values[4]. For 500 x 250 the scale is min(0.6, 1.2) = 0.6, giving 300
            // x 150. A 150 x 100 image is scaled up by 2 to 300 x 200.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);

            // resize bitmap
            srcBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]), (int) (roughBitmap.getHeight() * values[4]), true);

            // save image
            if (saveToSd) {
                // The copy keeps the source file name after the last slash, prefixed with my_img_,
                // in the loveDiary folder of external storage at JPEG quality 80. A failed save is
                // only printed, and the bitmap is still returned.
                String fileName = p.substring(p.lastIndexOf("/") + 1, p.length());
                try {
                    File pictureFile = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "my_img_" + fileName);
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    srcBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        } catch (IOException e) {

        }
        return srcBitmap;
    }

    /**
     * Null-aware equality: two nulls are equal, and a null is never equal to a non-null string.
     */
    public static boolean isEqualNullable(String str1, String str2) {
        if (str1 == null)
            return (str2 == null);
        return str1.equals(str2);
    }

    /**
     * Diaries match on title, content and date. A null on either side never matches, even when
     * both are null.
     */
    public static boolean isSameDiary(Diary d1, Diary d2) {
        if (d1 == null || d2 == null)
            return false;

        return isEqualNullable(d1.title, d2.title)
                && isEqualNullable(d1.content, d2.content)
                && d1.date == d2.date;
    }

    /**
     * Matches by name alone, so a category with a different id but the same name counts as
     * present.
     */
    public static Boolean containsCategory(List<Category> categories, Category category) {
        for (Category category2 : categories)
            if (isEqualNullable(category2.name, category.name))
                return true;
        return false;
    }

    /**
     * Relies on isSameDiary, so a null diary is never reported as contained.
     */
    public static Boolean containsDiary(List<Diary> diaries, Diary diary) {
        for (Diary d : diaries)
            if (isSameDiary(d, diary))
                return true;
        return false;
    }

    /**
     * Keeps the list order, and a null name is added as null.
     */
    public static ArrayList<String> getCategoryNames(List<Category> categories) {
        ArrayList<String> result = new ArrayList<String>();
        for (Category c : categories)
            result.add(c.name);
        return result;
    }

    /**
     * True whenever the system reports an active network; its connected state is not checked.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * appRef becomes the query string, for example id= followed by a package name. The market:
     * scheme is tried first, then the https store page, and a toast appears only if neither can be
     * opened.
     */
    public static void openMarket(Activity act, String appRef) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?" + appRef));
        if (!tryStartActivity(i, act)) {
            i.setData(Uri.parse("https://play.google.com/store/apps/details?" + appRef));
            if (!tryStartActivity(i, act)) {
                Toast.makeText(act, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only ActivityNotFoundException is turned into false; any other exception from startActivity
     * propagates to the caller.
     */
    private static boolean tryStartActivity(Intent aIntent, Activity act) {
        try {
            act.startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    public static Boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    public static Bitmap loadCachedImage(final File dir, final String address) {
        // The cache file name is the decimal hash code of the URL with any leading minus removed,
        // so it holds digits only; a hash of -12345 is stored as 12345.
        String hash = String.valueOf(address.hashCode());
        String name;
        if (hash != null && hash.contains("-"))
            name = hash.substring(1);
        else
            name = hash;
        File cached = new File(dir, name);

        // A cached file that decodes is used as is. Otherwise the URL is downloaded over that file
        // and decoded again, and any failure is only printed, returning null. The UI thread may not
        // use the network: there the download goes to a thread of its own and null is returned.
        Bitmap bitmapDownloaded = FileUtil.decodeSampledBitmap(cached);
        if (bitmapDownloaded == null) {
            // The spawned thread has no looper of its own, so its repeated call passes this check
            // and downloads; the file is then on disk for a later call, while this caller keeps
            // null.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread() {
                    @Override
                    public void run() {
                        loadCachedImage(dir, address);
                    }
                }.start();
                return null;
            }
            try {
                InputStream inputstream = new URL(address).openStream();
                // Opening the output truncates an undecodable cached file before the copy
                // overwrites it.
                OutputStream outputstream = new FileOutputStream(cached);

                FileUtil.copyStream(inputstream, outputstream);

                outputstream.close();
                inputstream.close();
                bitmapDownloaded = FileUtil.decodeSampledBitmap(cached);
            } catch (Exception ignored) {ignored.printStackTrace(); }
        }
        return bitmapDownloaded;
    }

    /**
     * Fills five logo buttons from the stored logo games string and adds them to holder. The
     * string splits into pairs, an image URL at an even index and a store reference at the next
     * odd index, so button i shows part 2i and opens part 2i+1; at least ten parts are needed. If
     * the string is empty or a step throws, the five buttons open fixed store references instead.
     */
    public static void setupLogoGames(final Activity activity, List<View> holder) {
        List<ImageView> tmpLogos = new ArrayList<ImageView>();
        Boolean isLogoGamesSuccessfull = false;
        // init logo games buttons
        try {
            String localPr_logoGames = activity.getSharedPreferences(PromoManager.prefsName, Activity.MODE_PRIVATE).getString(PromoManager.keyLogoGames, "");
            if (!"".equals(localPr_logoGames)) {
                try {
                    final String[] logoData = localPr_logoGames.split(PromoManager.separator);

                    final int[] logos = {
                        R.id.btnLogoGame1,
                        R.id.btnLogoGame2,
                        R.id.btnLogoGame3,
                        R.id.btnLogoGame4,
                        R.id.btnLogoGame5
                    };

                    // The tag starts at 1 and steps by 2, so the buttons carry tags 1, 3, 5, 7 and
                    // 9, the indexes of their store references, read at click time.
                    Integer currentIndex = 1;
                    File cacheDir = FileUtil.getImageDirectory(activity);
                    for (int i = 0; i < logos.length; i++) {
                        final ImageView logoGameBtn = (ImageView) activity.findViewById(logos[i]);

                        logoGameBtn.setBackgroundResource(R.drawable.bg_logogames);
                        // This runs on the UI thread, so an image not yet cached shows as null
                        // this time while its download runs in the background.
                        logoGameBtn.setImageBitmap(AppUtils.loadCachedImage(cacheDir, logoData[i * 2]));

                        logoGameBtn.setTag(currentIndex);
                        currentIndex += 2;
                        logoGameBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openMarket(activity, logoData[(Integer) logoGameBtn.getTag()]);
                            }
                        });
                        tmpLogos.add(logoGameBtn);
                    }
                    isLogoGamesSuccessfull = true;
                } catch (Exception error1) {
                    error1.printStackTrace();
                }
            }
        } catch (Exception error) {

        }

        for (View p : tmpLogos)
            holder.add(p);

        // The fallback keeps all five buttons clickable and still adds them to holder when the
        // stored data is missing or unusable.
        if (!isLogoGamesSuccessfull) {
            ImageView btnLogoGame1 = (ImageView) activity.findViewById(R.id.btnLogoGame1);
            holder.add(btnLogoGame1);
            btnLogoGame1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(activity, "id=com.asqteam.jellysmash");
                }
            });

            ImageView btnLogoGame2 = (ImageView) activity.findViewById(R.id.btnLogoGame2);
            holder.add(btnLogoGame2);
            btnLogoGame2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(activity, "id=com.asqteam.cookiestar");
                }
            });

            ImageView btnLogoGame3 = (ImageView) activity.findViewById(R.id.btnLogoGame3);
            holder.add(btnLogoGame3);
            btnLogoGame3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(activity, "id=com.asqteam.cookieblast");
                }
            });

            ImageView btnLogoGame4 = (ImageView) activity.findViewById(R.id.btnLogoGame4);
            holder.add(btnLogoGame4);
            btnLogoGame4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(activity, "id=com.asqteam.jewelsblast");
                }
            });

            ImageView btnLogoGame5 = (ImageView) activity.findViewById(R.id.btnLogoGame5);
            holder.add(btnLogoGame5);
            btnLogoGame5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(activity, "id=com.asqteam.jellypop");
                }
            });
        }
    }

}
