package com.android.carhome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import java.util.List;

/**
 * Lets the user pick an application, or one of the favorites of the default workspace, for a
 * free cell. The entries come from the extras that {@link CarHome} puts in:
 * <ul>
 * <li>{@link Intent#EXTRA_INTENT}: the intent whose activities are listed,</li>
 * <li>{@link Intent#EXTRA_INITIAL_INTENTS}: more intents whose activities are listed,</li>
 * <li>{@link #EXTRA_SORT_ALL_EXTRA_INTENTS}: sort the activities of all intents together,</li>
 * <li>{@link #EXTRA_IGNORE_COMPONENTS}: activities left out,</li>
 * <li>{@link #EXTRA_ITEMS}: favorites as ContentValues, shown first.</li>
 * </ul>
 * An application comes back as an ACTION_MAIN intent with its component, a favorite as an
 * ACTION_CREATE_SHORTCUT intent carrying its values under {@link #EXTRA_SHORTCUT_VALUES}.
 */
public class CarAppPicker extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "CarHome.CarAppPicker";

    static final String EXTRA_SORT_ALL_EXTRA_INTENTS =
            "com.android.carhome.EXTRA_SORT_ALL_EXTRA_INTENTS";
    static final String EXTRA_IGNORE_COMPONENTS = "com.android.carhome.EXTRA_IGNORE_COMPONENTS";
    static final String EXTRA_ITEMS = "com.android.carhome.EXTRA_ITEMS";
    static final String EXTRA_SHORTCUT_VALUES = "com.android.carhome.EXTRA_SHORTCUT_VALUES";

    private LayoutInflater mInflater;
    private PackageManager mPackageManager;
    private final ArrayList<Entry> mEntries = new ArrayList<Entry>();

    /**
     * One choice of the grid: a favorite (values set) or an activity (component set).
     */
    private static final class Entry {
        CharSequence label;
        Drawable icon;
        ContentValues values;
        ComponentName component;
        ResolveInfo resolveInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything but a choice, e.g. back, cancels.
        setResult(RESULT_CANCELED);
        setTitle(R.string.car_activity_picker_label);
        setContentView(R.layout.car_app_dialog);

        mInflater = getLayoutInflater();
        mPackageManager = getPackageManager();

        loadEntries(getIntent());

        final GridView grid = (GridView) findViewById(android.R.id.list);
        grid.setAdapter(new EntryAdapter());
        grid.setOnItemClickListener(this);
    }

    /**
     * Builds the entries: the favorites first, then the activities of the query intent and the
     * extra intents, each component once, without the ignored ones.
     */
    @SuppressWarnings("unchecked")
    private void loadEntries(Intent intent) {
        final ArrayList<ContentValues> items =
                (ArrayList<ContentValues>) (ArrayList<?>) intent.getParcelableArrayListExtra(
                        EXTRA_ITEMS);
        if (items != null) {
            for (ContentValues values : items) {
                mEntries.add(createFavoriteEntry(values));
            }
        }

        final HashSet<ComponentName> seen = new HashSet<ComponentName>();
        final ArrayList<ComponentName> ignored =
                (ArrayList<ComponentName>) (ArrayList<?>) intent.getParcelableArrayListExtra(
                        EXTRA_IGNORE_COMPONENTS);
        if (ignored != null) {
            for (ComponentName component : ignored) {
                if (component != null) {
                    seen.add(component);
                }
            }
        }

        final Collator collator = Collator.getInstance();
        final Comparator<Entry> byLabel = new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return collator.compare(a.label.toString(), b.label.toString());
            }
        };

        final ArrayList<Entry> apps = new ArrayList<Entry>();
        final Parcelable target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target instanceof Intent) {
            addActivities((Intent) target, seen, apps);
            Collections.sort(apps, byLabel);
        }

        final Parcelable[] extraIntents = intent.getParcelableArrayExtra(
                Intent.EXTRA_INITIAL_INTENTS);
        if (extraIntents != null) {
            final ArrayList<Entry> extraApps = new ArrayList<Entry>();
            for (Parcelable extra : extraIntents) {
                if (extra instanceof Intent) {
                    addActivities((Intent) extra, seen, extraApps);
                }
            }
            apps.addAll(extraApps);
            // Otherwise the activities of the extra intents follow the sorted main list.
            if (intent.getBooleanExtra(EXTRA_SORT_ALL_EXTRA_INTENTS, false)) {
                Collections.sort(apps, byLabel);
            }
        }

        mEntries.addAll(apps);
    }

    /**
     * Adds an entry for each activity of the intent that is not in seen yet.
     */
    private void addActivities(Intent query, HashSet<ComponentName> seen, List<Entry> out) {
        final List<ResolveInfo> infos = mPackageManager.queryIntentActivities(query, 0);
        if (infos == null) {
            return;
        }
        for (ResolveInfo info : infos) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            final ComponentName component =
                    new ComponentName(activityInfo.packageName, activityInfo.name);
            if (!seen.add(component)) {
                continue;
            }
            final Entry entry = new Entry();
            entry.component = component;
            entry.resolveInfo = info;
            final CharSequence label = info.loadLabel(mPackageManager);
            entry.label = label != null ? label : activityInfo.name;
            out.add(entry);
        }
    }

    /**
     * Creates the entry of a favorite from its "title" and "iconResource" (a full resource name
     * such as "com.android.carhome:drawable/ic_contacts", in the package "iconPackage").
     */
    private Entry createFavoriteEntry(ContentValues values) {
        final Entry entry = new Entry();
        entry.values = values;
        final String title = values.getAsString("title");
        entry.label = title != null ? title : "";

        final String iconResource = values.getAsString("iconResource");
        if (!TextUtils.isEmpty(iconResource)) {
            try {
                // The full name resolves in this app's resources; another icon package is asked
                // only when it does not.
                Resources resources = getResources();
                int id = resources.getIdentifier(iconResource, null, null);
                final String iconPackage = values.getAsString("iconPackage");
                if (id == 0 && !TextUtils.isEmpty(iconPackage)
                        && !iconPackage.equals(getPackageName())) {
                    resources = mPackageManager.getResourcesForApplication(iconPackage);
                    id = resources.getIdentifier(iconResource, null, null);
                }
                if (id != 0) {
                    entry.icon = resources.getDrawable(id);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "no icon package for " + iconResource);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "no icon " + iconResource);
            }
        }
        return entry;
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
     * Shows each entry as a label with its icon on top. Activity icons are loaded when first
     * shown.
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
            final View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.app_pick_item, parent, false);
            final Entry entry = mEntries.get(position);
            if (entry.icon == null && entry.resolveInfo != null) {
                entry.icon = entry.resolveInfo.loadIcon(mPackageManager);
            }
            final TextView text = (TextView) view.findViewById(R.id.item_text);
            text.setText(entry.label);
            text.setCompoundDrawablesWithIntrinsicBounds(null, entry.icon, null, null);
            return view;
        }
    }
}
