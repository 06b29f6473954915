package com.android.carhome;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Lets the user choose one of the app's wallpapers, named by the string array
 * R.array.wallpapers. The chosen wallpaper is shown large above the gallery; "set" returns its
 * full resource name, e.g. "com.android.carhome:drawable/wallpaper_dusk", under
 * {@link #EXTRA_WALLPAPER}.
 */
@SuppressWarnings("deprecation")
public class WallpaperChooser extends Activity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {
    private static final String TAG = "CarHome.WallpaperChooser";

    static final String EXTRA_WALLPAPER = "com.android.carhome.intent.extra.WALLPAPER";

    /** The thumbnails are decoded no longer than this part of the display's short side. */
    private static final int THUMBNAIL_FRACTION = 3;

    private final ArrayList<Integer> mWallpaperIds = new ArrayList<Integer>();
    private ImageView mImageView;
    private Gallery mGallery;
    private LayoutInflater mInflater;
    private int mSelected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        findWallpapers();

        setContentView(R.layout.wallpaper_chooser);
        mInflater = getLayoutInflater();
        mImageView = (ImageView) findViewById(R.id.wallpaper);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(new ThumbnailAdapter());
        mGallery.setOnItemSelectedListener(this);
        findViewById(R.id.set).setOnClickListener(this);

        // Start at the wallpaper in use, if it is one of these.
        final String current = getSharedPreferences("CarHome", MODE_PRIVATE)
                .getString("settings.wallpaper", null);
        int start = 0;
        for (int i = 0; i < mWallpaperIds.size(); i++) {
            if (getResources().getResourceName(mWallpaperIds.get(i)).equals(current)) {
                start = i;
                break;
            }
        }
        if (!mWallpaperIds.isEmpty()) {
            mGallery.setSelection(start);
            showWallpaper(start);
        }
    }

    /**
     * Resolves the names of R.array.wallpapers to drawable ids, leaving out unknown names.
     */
    private void findWallpapers() {
        final Resources resources = getResources();
        final String packageName = getPackageName();
        for (String name : resources.getStringArray(R.array.wallpapers)) {
            final int id = resources.getIdentifier(name, "drawable", packageName);
            if (id != 0) {
                mWallpaperIds.add(id);
            }
        }
    }

    /**
     * Shows the wallpaper at the position large, decoded no larger than the display.
     */
    private void showWallpaper(int position) {
        if (position < 0 || position >= mWallpaperIds.size() || position == mSelected) {
            return;
        }
        mSelected = position;
        final Drawable drawable = WallpaperBitmapDrawable.create(
                new WallpaperBitmapDrawable.WallpaperResourceBitmapDecoder(getResources(),
                        mWallpaperIds.get(position)),
                getResources().getDisplayMetrics());
        mImageView.setImageDrawable(drawable);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        showWallpaper(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The "set" button returns the selected wallpaper and closes the chooser.
     */
    public void onClick(View v) {
        if (mSelected < 0) {
            return;
        }
        final Intent result = new Intent();
        result.putExtra(EXTRA_WALLPAPER, getResources().getResourceName(
                mWallpaperIds.get(mSelected)));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Decodes a small copy of the wallpaper for the gallery.
     */
    private Bitmap decodeThumbnail(int resId) {
        final Resources resources = getResources();
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, bounds);

        final DisplayMetrics dm = resources.getDisplayMetrics();
        final int maxSide = Math.max(1,
                Math.min(dm.widthPixels, dm.heightPixels) / THUMBNAIL_FRACTION);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The thumbnails of the gallery, decoded when first shown.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        private final ArrayList<Bitmap> mThumbnails = new ArrayList<Bitmap>();

        public int getCount() {
            return mWallpaperIds.size();
        }

        public Object getItem(int position) {
            return mWallpaperIds.get(position);
        }

        public long getItemId(int position) {
            return mWallpaperIds.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView view = convertView instanceof ImageView ? (ImageView) convertView
                    : (ImageView) mInflater.inflate(R.layout.wallpaper_item, parent, false);
            while (mThumbnails.size() <= position) {
                mThumbnails.add(null);
            }
            Bitmap thumbnail = mThumbnails.get(position);
            if (thumbnail == null) {
                thumbnail = decodeThumbnail(mWallpaperIds.get(position));
                mThumbnails.set(position, thumbnail);
            }
            if (thumbnail != null) {
                view.setImageBitmap(thumbnail);
            } else {
                view.setImageDrawable(null);
            }
            return view;
        }
    }
}
