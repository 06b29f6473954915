package com.android.carhome;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * The drawable of the wallpaper behind the workspace, decoded from a resource, an opened file
 * descriptor or a file path.
 */
public class WallpaperBitmapDrawable extends BitmapDrawable {
    private WallpaperBitmapDrawable(Bitmap bitmap, DisplayMetrics displayMetrics) {
        super(bitmap);
        setTargetDensity(displayMetrics);
    }

    /**
     * Decodes the bitmap of the decoder into a drawable for the display.
     *
     * @return The drawable, or null when the source does not decode.
     */
    public static Drawable create(WallpaperBitmapDecoder decoder, DisplayMetrics displayMetrics) {
        final Bitmap bitmap = decoder.decode();
        return bitmap != null ? new WallpaperBitmapDrawable(bitmap, displayMetrics) : null;
    }

    /**
     * A source of the wallpaper bitmap.
     */
    public interface WallpaperBitmapDecoder {
        /** Returns the bitmap, or null when the source does not decode. */
        Bitmap decode();
    }

    /**
     * Decodes a drawable resource.
     */
    public static class WallpaperResourceBitmapDecoder implements WallpaperBitmapDecoder {
        private final Resources mResources;
        private final int mResId;

        public WallpaperResourceBitmapDecoder(Resources resources, int resId) {
            mResources = resources;
            mResId = resId;
        }

        public Bitmap decode() {
            return BitmapFactory.decodeResource(mResources, mResId);
        }
    }

    /**
     * Decodes an opened file descriptor, e.g. of a content:// URI, and closes it.
     */
    public static class WallaperParcelFileDescriptorBitmapDecoder
            implements WallpaperBitmapDecoder {
        private final ParcelFileDescriptor mDescriptor;

        public WallaperParcelFileDescriptorBitmapDecoder(ParcelFileDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        public Bitmap decode() {
            final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
                    mDescriptor.getFileDescriptor());
            try {
                mDescriptor.close();
            } catch (IOException e) {
                // the bitmap has been read; nothing is lost
            }
            return bitmap;
        }
    }

    /**
     * Decodes an image file given by its path.
     */
    public static class WallpaperFileBitmapDecoder implements WallpaperBitmapDecoder {
        private final String mPath;

        public WallpaperFileBitmapDecoder(String path) {
            mPath = path;
        }

        public Bitmap decode() {
            return BitmapFactory.decodeFile(mPath);
        }
    }
}
