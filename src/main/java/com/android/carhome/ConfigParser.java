package com.android.carhome;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Reads the default workspace items from R.xml.default_carhome.
 *
 * The root element is &lt;favorites&gt;. Each child is one item, with the attributes of
 * R.styleable.Favorite:
 * <ul>
 * <li>&lt;favorite packageName className&gt;: an application, started with MAIN and LAUNCHER.</li>
 * <li>&lt;shortcut uri&gt;: an intent URI as read by Intent.parseUri(uri, 0).</li>
 * <li>&lt;action action&gt;: an action token of the ActionManager.</li>
 * </ul>
 * Every item has screen, position, title, icon and an optional fixed flag.
 */
public class ConfigParser {
    private static final String TAG_FAVORITE = "favorite";
    private static final String TAG_SHORTCUT = "shortcut";

    private ConfigParser() {
    }

    /**
     * Parses the default favorites.
     *
     * @param context The context whose resources hold the favorites.
     * @param lastScreen Items on screens above this one are left out.
     * @return One ContentValues per item, keyed by the CarHomeProvider column names, in the
     *         order of the file.
     */
    public static ArrayList<ContentValues> parseFavorites(Context context, int lastScreen) {
        final ArrayList<ContentValues> favorites = new ArrayList<ContentValues>();
        final XmlResourceParser parser = context.getResources().getXml(R.xml.default_carhome);
        try {
            final AttributeSet attrs = Xml.asAttributeSet(parser);

            // Items are the direct children of the root element.
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG || parser.getDepth() != 2) {
                    continue;
                }

                final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Favorite);
                final ContentValues values = parseItem(context, parser.getName(), a);
                a.recycle();
                if (values.getAsInteger(CarHomeProvider.COLUMN_SCREEN) <= lastScreen) {
                    favorites.add(values);
                }
            }
        } catch (XmlPullParserException | IOException | URISyntaxException e) {
            // The file is part of the app and well formed.
            throw new IllegalStateException(e);
        } finally {
            parser.close();
        }

        return favorites;
    }

    /**
     * Builds the values of one item element.
     */
    private static ContentValues parseItem(Context context, String name, TypedArray a)
            throws URISyntaxException {
        final ContentValues values = new ContentValues();

        if (TAG_FAVORITE.equals(name)) {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(a.getString(R.styleable.Favorite_packageName),
                    a.getString(R.styleable.Favorite_className)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            values.put(CarHomeProvider.COLUMN_INTENT, intent.toUri(0));
            values.put(CarHomeProvider.COLUMN_ITEM_TYPE, 1);
        } else if (TAG_SHORTCUT.equals(name)) {
            final String uri = a.getString(R.styleable.Favorite_uri);
            values.put(CarHomeProvider.COLUMN_INTENT, Intent.parseUri(uri, 0).toUri(0));
            values.put(CarHomeProvider.COLUMN_ITEM_TYPE, 1);
        } else { // action
            values.put(CarHomeProvider.COLUMN_ACTION, a.getString(R.styleable.Favorite_action));
            values.put(CarHomeProvider.COLUMN_ITEM_TYPE, 1000);
        }

        values.put(CarHomeProvider.COLUMN_TITLE, a.getString(R.styleable.Favorite_title));

        // The icon is stored by name, since resource ids change between builds.
        final Resources res = context.getResources();
        final int iconId = a.getResourceId(R.styleable.Favorite_icon, 0);
        values.put(CarHomeProvider.COLUMN_ICON_PACKAGE, res.getResourcePackageName(iconId));
        values.put(CarHomeProvider.COLUMN_ICON_RESOURCE, res.getResourceName(iconId));

        values.put(CarHomeProvider.COLUMN_FIXED,
                a.getBoolean(R.styleable.Favorite_fixed, false) ? 1 : 0);
        values.put(CarHomeProvider.COLUMN_SCREEN, a.getInt(R.styleable.Favorite_screen, -1));
        values.put(CarHomeProvider.COLUMN_POSITION, a.getInt(R.styleable.Favorite_position, -1));

        return values;
    }
}
