package com.android.carhome;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The drawable of the wallpaper behind the workspace. The bitmap is decoded no larger than
 * needed for the display and drawn so that it covers the bounds, cropped evenly at the sides
 * that do not fit, without distorting it.
 */
public class WallpaperBitmapDrawable extends BitmapDrawable {
    private static final String TAG = "CarHome.WallpaperBitmapDrawable";

    /** The part of the bitmap that is drawn into the bounds. */
    private final Rect mSrcRect = new Rect();

    private WallpaperBitmapDrawable(Bitmap bitmap, DisplayMetrics displayMetrics) {
        super(bitmap);
        // The intrinsic size is the size of the decoded pixels on this display.
        bitmap.setDensity(displayMetrics.densityDpi);
        setTargetDensity(displayMetrics);
    }

    /**
     * Decodes the bitmap of the decoder into a drawable. The bounds are read first, and the
     * bitmap is sampled down by powers of two as long as it stays at least as large as the
     * display on both axes, so it is never much larger than the display.
     *
     * @param decoder The source of the bitmap.
     * @param displayMetrics The metrics of the display the wallpaper is shown on.
     * @return The drawable, or null when the bitmap could not be decoded.
     */
    public static Drawable create(WallpaperBitmapDecoder decoder, DisplayMetrics displayMetrics) {
        try {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decoder.decode(bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight,
                    displayMetrics.widthPixels, displayMetrics.heightPixels);
            // Pixels are taken as they are, so the sample size alone decides the size.
            options.inScaled = false;
            final Bitmap bitmap = decoder.decode(options);
            if (bitmap == null) {
                return null;
            }
            return new WallpaperBitmapDrawable(bitmap, displayMetrics);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "wallpaper too large to decode", e);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not decode wallpaper", e);
        } finally {
            decoder.close();
        }
        return null;
    }

    /**
     * Returns the largest power of two by which the image can be sampled down so that it still
     * covers the display in either orientation. The long sides and the short sides are compared,
     * so a landscape image fits a portrait display the same way. Example: a 3000x2000 image on a
     * 1280x720 display gives 2 (1500x1000), because 4 would give 750x500.
     */
    static int computeSampleSize(int width, int height, int displayWidth, int displayHeight) {
        final int imageLong = Math.max(width, height);
        final int imageShort = Math.min(width, height);
        final int displayLong = Math.max(displayWidth, displayHeight);
        final int displayShort = Math.min(displayWidth, displayHeight);
        int sampleSize = 1;
        while (imageLong / (sampleSize * 2) >= displayLong
                && imageShort / (sampleSize * 2) >= displayShort) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        final Bitmap bitmap = getBitmap();
        final int bw = bitmap.getWidth();
        final int bh = bitmap.getHeight();
        final int w = bounds.width();
        final int h = bounds.height();
        if (w <= 0 || h <= 0) {
            mSrcRect.set(0, 0, bw, bh);
            return;
        }
        // Centre crop: the source keeps the aspect ratio of the bounds. Example: a 1500x1000
        // bitmap in 1280x720 bounds draws the 1500x844 band at y 78..922.
        if ((long) bw * h > (long) bh * w) {
            final int srcWidth = (int) ((long) bh * w / h);
            final int left = (bw - srcWidth) / 2;
            mSrcRect.set(left, 0, left + srcWidth, bh);
        } else {
            final int srcHeight = (int) ((long) bw * h / w);
            final int top = (bh - srcHeight) / 2;
            mSrcRect.set(0, top, bw, top + srcHeight);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            // The paint carries the alpha and the color filter set on this drawable.
            canvas.drawBitmap(bitmap, mSrcRect, getBounds(), getPaint());
        }
    }

    /**
     * A source of the wallpaper bitmap that can be decoded more than once, first for the bounds
     * and then for the pixels.
     */
    public abstract static class WallpaperBitmapDecoder {
        /**
         * Decodes the source with the given options.
         *
         * @return The bitmap, or null when only the bounds were asked for or decoding failed.
         */
        public abstract Bitmap decode(BitmapFactory.Options options);

        /**
         * Releases what the source holds open. Called once decoding has ended.
         */
        void close() {
        }
    }

    /**
     * Decodes a drawable resource.
     */
    public static class WallpaperResourceBitmapDecoder extends WallpaperBitmapDecoder {
        private final Resources mResources;
        private final int mResId;

        public WallpaperResourceBitmapDecoder(Resources resources, int resId) {
            mResources = resources;
            mResId = resId;
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeResource(mResources, mResId, options);
        }
    }

    /**
     * Decodes an opened file descriptor, e.g. of a content:// URI. The content is read once and
     * the descriptor closed, so that it can be decoded twice even from a pipe.
     */
    public static class WallaperParcelFileDescriptorBitmapDecoder extends WallpaperBitmapDecoder {
        private ParcelFileDescriptor mDescriptor;
        private byte[] mData;

        public WallaperParcelFileDescriptorBitmapDecoder(ParcelFileDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            if (mData == null) {
                if (mDescriptor == null) {
                    return null;
                }
                try {
                    mData = readFully(new ParcelFileDescriptor.AutoCloseInputStream(mDescriptor));
                } catch (IOException e) {
                    Log.w(TAG, "could not read wallpaper", e);
                    return null;
                } finally {
                    // The stream has closed the descriptor.
                    mDescriptor = null;
                }
            }
            return BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
        }

        @Override
        void close() {
            if (mDescriptor != null) {
                try {
                    mDescriptor.close();
                } catch (IOException e) {
                    // nothing left to release
                }
                mDescriptor = null;
            }
            mData = null;
        }

        private static byte[] readFully(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Decodes an image file given by its path.
     */
    public static class WallpaperFileBitmapDecoder extends WallpaperBitmapDecoder {
        private final String mPath;

        public WallpaperFileBitmapDecoder(String path) {
            mPath = path;
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeFile(mPath, options);
        }
    }
}
