package com.android.carhome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lets the user pick an application, or one of the favorites of the default workspace, for a
 * free cell. The entries come from the extras that {@link CarHome} puts in:
 * <ul>
 * <li>{@link #EXTRA_ITEMS}: favorites as ContentValues, shown first,</li>
 * <li>{@link Intent#EXTRA_INTENT} and {@link Intent#EXTRA_INITIAL_INTENTS}: the intents whose
 * activities follow, sorted by label, those of the extra intents with them when
 * {@link #EXTRA_SORT_ALL_EXTRA_INTENTS} is true, else after them,</li>
 * <li>{@link #EXTRA_IGNORE_COMPONENTS}: activities left out.</li>
 * </ul>
 * An application comes back as an ACTION_MAIN intent with its component, a favorite as an
 * ACTION_CREATE_SHORTCUT intent carrying its values under {@link #EXTRA_SHORTCUT_VALUES}.
 */
public class CarAppPicker extends Activity implements AdapterView.OnItemClickListener {
    static final String EXTRA_IGNORE_COMPONENTS = "com.android.carhome.EXTRA_IGNORE_COMPONENTS";
    static final String EXTRA_ITEMS = "com.android.carhome.EXTRA_ITEMS";
    static final String EXTRA_SORT_ALL_EXTRA_INTENTS =
            "com.android.carhome.EXTRA_SORT_ALL_EXTRA_INTENTS";
    static final String EXTRA_SHORTCUT_VALUES = "com.android.carhome.EXTRA_SHORTCUT_VALUES";

    private final ArrayList<Entry> mEntries = new ArrayList<Entry>();

    /**
     * One choice of the grid: a favorite (values set) or an activity (component set).
     */
    private static final class Entry {
        CharSequence label;
        Drawable icon;
        ContentValues values;
        ComponentName component;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_app_dialog);
        loadEntries(getIntent());

        final GridView grid = (GridView) findViewById(android.R.id.list);
        grid.setAdapter(new EntryAdapter());
        grid.setOnItemClickListener(this);
    }

    /**
     * Builds the entries: the favorites first, then the activities of the query intents, each
     * component once, without the ignored ones.
     */
    private void loadEntries(Intent intent) {
        final ArrayList<ContentValues> items = intent.getParcelableArrayListExtra(EXTRA_ITEMS);
        if (items != null) {
            final Resources resources = getResources();
            for (ContentValues values : items) {
                final Entry entry = new Entry();
                entry.values = values;
                entry.label = values.getAsString(CarHomeProvider.COLUMN_TITLE);
                // a full name such as "com.android.carhome:drawable/ic_contacts"
                entry.icon = resources.getDrawable(resources.getIdentifier(
                        values.getAsString(CarHomeProvider.COLUMN_ICON_RESOURCE), null, null));
                mEntries.add(entry);
            }
        }

        final HashSet<ComponentName> seen = new HashSet<ComponentName>(
                intent.getParcelableArrayListExtra(EXTRA_IGNORE_COMPONENTS));
        final ArrayList<Entry> apps = new ArrayList<Entry>();
        addActivities(intent.getParcelableExtra(Intent.EXTRA_INTENT), seen, apps);
        final int queried = apps.size();
        final Parcelable[] extraIntents =
                intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (extraIntents != null) {
            for (Parcelable extra : extraIntents) {
                addActivities((Intent) extra, seen, apps);
            }
        }

        // The extra intents' activities are sorted in only when EXTRA_SORT_ALL_EXTRA_INTENTS asks.
        final Collator collator = Collator.getInstance();
        Collections.sort(intent.getBooleanExtra(EXTRA_SORT_ALL_EXTRA_INTENTS, false) ? apps
                : apps.subList(0, queried), new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return collator.compare(a.label.toString(), b.label.toString());
            }
        });
        mEntries.addAll(apps);
    }

    /**
     * Adds an entry for each activity of the intent that is not in seen yet.
     */
    private void addActivities(Intent query, HashSet<ComponentName> seen, ArrayList<Entry> out) {
        final PackageManager packageManager = getPackageManager();
        for (ResolveInfo info : packageManager.queryIntentActivities(query, 0)) {
            final ComponentName component =
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (seen.add(component)) {
                final Entry entry = new Entry();
                entry.component = component;
                entry.label = info.loadLabel(packageManager);
                entry.icon = info.loadIcon(packageManager);
                out.add(entry);
            }
        }
    }

    /**
     * Returns the chosen entry to the caller.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Entry entry = mEntries.get(position);
        final Intent result;
        if (entry.values != null) {
            result = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            result.putExtra(EXTRA_SHORTCUT_VALUES, entry.values);
        } else {
            result = new Intent(Intent.ACTION_MAIN).setComponent(entry.component);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Shows each entry as a label with its icon on top.
     */
    private class EntryAdapter extends BaseAdapter {
        public int getCount() {
            return mEntries.size();
        }

        public Object getItem(int position) {
            return mEntries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView view = convertView != null ? (TextView) convertView
                    : (TextView) getLayoutInflater().inflate(R.layout.app_pick_item, parent,
                            false);
            final Entry entry = mEntries.get(position);
            view.setText(entry.label);
            view.setCompoundDrawablesWithIntrinsicBounds(null, entry.icon, null, null);
            return view;
        }
    }
}
