/*
 * Turns the names in R.array.wallpapers into drawable ids of this package, shows those drawables
 * as thumbnails in a Gallery, and mirrors each selection into the large ImageView. The adapter and
 * both listeners index the same mWallpaperIds array by gallery position, so onCreate fills it
 * before the adapter is set. The set button returns the selected drawable's full resource name as
 * the activity result and finishes.
 */
package com.android.carhome;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Lets the user choose one of the app's wallpapers, named by the string array
 * R.array.wallpapers. The selected wallpaper is shown large above the gallery; "set" returns its
 * full resource name, e.g. "com.android.carhome:drawable/wallpaper_dusk", under
 * {@link #EXTRA_WALLPAPER}.
 */
@SuppressWarnings("deprecation")
public class WallpaperChooser extends Activity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {
    static final String EXTRA_WALLPAPER = "com.android.carhome.intent.extra.WALLPAPER";

    /**
     * Indexed by gallery position, in the order of the string array; an entry is 0 when
     * getIdentifier finds no drawable of that name in this package.
     */
    private int[] mWallpaperIds;
    private ImageView mImageView;
    private Gallery mGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources resources = getResources();
        final String[] names = resources.getStringArray(R.array.wallpapers);
        mWallpaperIds = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            mWallpaperIds[i] = resources.getIdentifier(names[i], "drawable", getPackageName());
        }

        setContentView(R.layout.wallpaper_chooser);
        mImageView = (ImageView) findViewById(R.id.wallpaper);
        mGallery = (Gallery) findViewById(R.id.gallery);
        // Set only after the id table is filled, since getCount and getView read it.
        mGallery.setAdapter(new ThumbnailAdapter());
        mGallery.setOnItemSelectedListener(this);
        findViewById(R.id.set).setOnClickListener(this);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The gallery counts exactly getCount entries, so position stays within the id table.
        mImageView.setImageResource(mWallpaperIds[position]);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The "set" button returns the selected wallpaper and closes the chooser.
     */
    public void onClick(View v) {
        final Intent result = new Intent();
        // The caller gets the package-qualified name rather than the int id, built by
        // getResourceName from the selected entry's id.
        result.putExtra(EXTRA_WALLPAPER, getResources().getResourceName(
                mWallpaperIds[mGallery.getSelectedItemPosition()]));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The wallpapers as the images of the gallery.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        public int getCount() {
            return mWallpaperIds.length;
        }

        public Object getItem(int position) {
            return mWallpaperIds[position];
        }

        public long getItemId(int position) {
            // Ids are the positions themselves, so the id passed to onItemSelected equals its
            // position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is, because every item comes from the same
            // wallpaper_item layout and only its image changes.
            final ImageView view = convertView != null ? (ImageView) convertView
                    : (ImageView) getLayoutInflater().inflate(R.layout.wallpaper_item, parent,
                            false);
            view.setImageResource(mWallpaperIds[position]);
            return view;
        }
    }
}
