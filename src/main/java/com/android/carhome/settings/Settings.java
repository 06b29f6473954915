package com.android.carhome.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.carhome.CarHomeApplication;
import com.android.carhome.CarHomeProvider;
import com.android.carhome.R;
import com.android.carhome.widget.ColorPickerView;

public class Settings extends PreferenceActivity {
	
    protected static final String KEY_RESET_SCREENS 	 = "settings.reset_screens";
    protected static final String KEY_BT_LAUNCH_SETTINGS = "settings.bt_launch";
    protected static final String KEY_SYSTEM_SETTINGS    = "settings.system_settings";

    public static final String KEY_ALWAYS_SHOW_DISCLAIMER = "settings.always_show_disclaimer";
    public static final String KEY_HIDE_STATUSBAR 		  = "settings.hide_statusbar";
    public static final String KEY_ENABLE_HINTS 		  = "settings.enable_hints";
    public static final String KEY_TINT_COLOR		 	  = "settings.tint_color";
    public static final String KEY_USER_COLOR             = "settings.user_color";
    public static final String KEY_WALLPAPER 			  = "settings.wallpaper";

    public static final String PREFERENCES_NAME = "CarHome";
    private static final String TAG = "CarHome.Settings";

    /**
     * Appended to "package:type" and a digit 0..7, this gives names like "pkg:id/color_00" to
     * "pkg:id/color_07", matching the palette button ids R.id.color_00..color_07.
     */
    private static final String COLOR_RESOURCE_NAME_PREFIX = "/color_0";

    // Dialogs.
    private static final int DIALOG_COLOR_PALETTE_ID = 0;
    private static final int DIALOG_COLOR_PICKER_ID = 1;
    private static final int DIALOG_RESET_SCREEN_ID = 2;

    private static final int REQUEST_PICK_WALLPAPER = 1;

    private SharedPreferences mPrefs;
    // Color picker dialog.
    private AlertDialog mColorPickerDialog;
    private AlertDialog mColorPaletteDialog;
    private ColorPickerView mColorPickerView;
    private int mTintColor;

    // Listener for palette colors to open color picker when the color is long pressed;
    View.OnLongClickListener mColorLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Two tag kinds reach here. A Number is set by setColorFilterForImageView on the title
            // icon, and a Dialog is set on palette buttons in onPrepareDialog. Any other tag
            // returns false, so the long press is not consumed.
            Object t = v.getTag();
            int color = 0;
            if (t instanceof Number) {
                // Use the color stored in the tag.
                color = ((Number)t).intValue();
            }
            else if (t instanceof Dialog) {
                // Palette button: use the palette color matching its id.
                int vid = v.getId();
                // Ids outside color_00..color_07 fall back to the text color in
                // getColorFromViewById.
                color = getColorFromViewById(vid);
            }
            else {
                return false;
            }
            // Show color picker dialog with color palette colour.
            showDialogWithUserColor(DIALOG_COLOR_PICKER_ID, color);
            return true;
        }
    };

    /**
     * Initialization.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before the XML is inflated, so the preference widgets read and
        // write the same "CarHome" file that mPrefs opens below.
        getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);

        // Store access to settings.
        mPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // Create instance of color picker.
        mColorPickerView = new ColorPickerView(this);
    }

    /**
     * Updates the content of the dialogs before they are shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
        super.onPrepareDialog(dialogId, dialog, bundle);

        // The bundle is null when a dialog is shown through plain showDialog(id), as for the reset
        // dialog. Then the color falls back to palette color 08.
        int color = getUserColorFromBundle(bundle);

        switch (dialogId) {
            case DIALOG_COLOR_PALETTE_ID:
                // Tint the color picker button.
                ImageButton ib;
                ib = (ImageButton)dialog.findViewById(R.id.color_hsv);
                if (ib != null) {
                    // LightingColorFilter(color, 0) multiplies each channel by color and adds
                    // nothing. White parts of the image take exactly this color, and black stays
                    // black.
                    ib.setColorFilter(new LightingColorFilter(color, 0x000000));
                }

                // Set the dialog palette colors.
                ViewGroup viewGroup = (ViewGroup)dialog.findViewById(R.id.color_palette);
                View v;
                Resources res = getResources();
                String resName;
                int resId;
                // The package and type come from R.id.color_00 itself, so the built names resolve
                // in the same namespace as the real palette ids.
                String prefix = res.getResourcePackageName(R.id.color_00) + ":" + res.getResourceTypeName(R.id.color_00)
                        + COLOR_RESOURCE_NAME_PREFIX;
                // Iterate through all the palette colors.
                for (int i = 0; i < 8; i++) {
                	// Look up the palette button by its resource name.
                	resName = prefix + i;
                    resId = res.getIdentifier(resName, null, getPackageName());
                    v = viewGroup.findViewById(resId);
                    // The instanceof check skips any name that does not resolve to an ImageButton
                    // in the palette group.
                    if (v instanceof ImageButton) {
                    	// Filter with color color.
                    	((ImageButton)v).setColorFilter(new LightingColorFilter(getColorFromViewById(v.getId()), 0x000000));
                        // Set long press listener to open color picker.
                        v.setOnLongClickListener(mColorLongClickListener);
                        // Store reference to the dialog to update with resources when user chooses a color.
                        v.setTag(dialog);
                    }
                }

                // Update icon image.
                ImageView iv = (ImageView)dialog.findViewById(R.id.icon);
                if (iv != null) {
                    // mTintColor was set in onCreateDialog or by a palette click. This call also
                    // tags the icon with the color, which the long-click listener reads as a
                    // Number.
                    setColorFilterForImageView(iv, mTintColor);
                    // Listen for long presses to open color picker.
                    iv.setOnLongClickListener(mColorLongClickListener);
                    iv.setLongClickable(true);
                }
                break;

            case DIALOG_COLOR_PICKER_ID:
            	// Update color picker and icon color.
                mColorPickerView.setColor(color);
                setColorFilterColorForDialogResource(dialog, R.id.icon, color);
                break;
        }
    }

    /**
     * Shows a dialog passing the user color in the bundle.
     * @param dialogId the id of the dialog to show.
     * @param color the color to be used by the dialog.
     */
    private void showDialogWithUserColor(int dialogId, int color) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_USER_COLOR, color);
        showDialog(dialogId, bundle);
    }

    /**
     * Creates the differing dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Resources r = getResources();

        int tintColor = mPrefs.getInt(KEY_TINT_COLOR, r.getColor(R.color.Automotive_Color_Text));
        int userColor = getUserColorFromBundle(bundle);

        // Custom title with the tinted icon. onPrepareDialog actually fills values.
        // A view can have only one parent, so each dialog gets its own freshly inflated title
        // view.
        View titleView = getLayoutInflater().inflate(R.layout.color_picker_title, null);
        ImageView iconView = (ImageView)titleView.findViewById(R.id.icon);
        // This drawable belongs to the title view of the dialog being built. The picker listener
        // below tints it live.
        Drawable titleIconDrawable = iconView.getDrawable();

        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_COLOR_PALETTE_ID:
                mTintColor = tintColor;
                View view = getLayoutInflater().inflate(R.layout.color_palette, null);
                mColorPaletteDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_title_tint_color)
                        .setView(view)
                        .setIcon(titleIconDrawable)
                        .setCustomTitle(titleView)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This saves whatever mTintColor holds now: a palette click from
                                // pickColor, or the color confirmed in the picker.
                                mPrefs.edit().putInt(KEY_TINT_COLOR, mTintColor).commit();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            // The managed dialog is reused on later shows, so Cancel rereads
                            // the saved tint.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User chose to cancel, revert color.
                                mTintColor = mPrefs.getInt(KEY_TINT_COLOR, r.getColor(R.color.Automotive_Color_Text));
                                dialog.cancel();
                            }
                        })
                        .create();
                dialog = mColorPaletteDialog;
                break;

            case DIALOG_COLOR_PICKER_ID:
                // This sets the initial color for the first show only. onPrepareDialog sets it
                // again before every later show.
                mColorPickerView.setColor(userColor);
                mColorPickerDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_title_tint_color)
                        .setView(mColorPickerView)
                        .setIcon(titleIconDrawable)
                        .setCustomTitle(titleView)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The picker saves only KEY_USER_COLOR. KEY_TINT_COLOR is written
                                // only when the palette dialog is confirmed.
                                mTintColor = mColorPickerView.getColor();
                                mPrefs.edit().putInt(KEY_USER_COLOR, mTintColor).commit();
                                // Go back to palette dialog with selected color from picker.
                                showDialogWithUserColor(DIALOG_COLOR_PALETTE_ID, mTintColor);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                // While the user drags, only the title icon is recolored. Nothing is stored until
                // OK.
                mColorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        titleIconDrawable.setColorFilter(new LightingColorFilter(color, 0x000000));
                        iconView.invalidate();
                    }
                });
                dialog = mColorPickerDialog;
                break;
            case DIALOG_RESET_SCREEN_ID:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.reset_screen_title)
                        .setMessage(R.string.reset_screen_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // factoryReset finishes and restarts this activity.
                                factoryReset();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                break;
        }

        return dialog;
    }

    /**
     * Handles click on color palette item to show a color picker to choose a custom color.
     * @param view the view clicked on the palette.
     */
    public void pickColor(View view) {
        int id = view.getId();

        switch (id) {
            // The HSV button starts the picker from the saved user color, not from the current
            // tint.
            case R.id.color_hsv:
                // Launch the color picker with the current settings color.
            	showDialogWithUserColor(DIALOG_COLOR_PICKER_ID, getUserColorFromPreferences(mPrefs));
                break;

            default:
            	// Common processing for the palette colors.
            	if (view instanceof ImageView) {
                	// Palette buttons get the dialog as their tag in onPrepareDialog. Views
                	// without that tag are ignored.
                	Object t = view.getTag();
                    if (t instanceof Dialog) {
                        Dialog dialog = (Dialog)t;
                        // Get the relative resource from color palette button pressed.
                        mTintColor = getColorFromViewById(id);
                        // Update dialog icon color.
                        setColorFilterColorForDialogResource(dialog, R.id.icon, mTintColor);
                    }
            	}
                break;
        }
    }

    /**
     * Updates the given image view with the given color.
     * @param imageView     the image view to be updated.
     * @param color         the new color.
     */
    private void setColorFilterForImageView(ImageView imageView, int color) {
    	if (imageView != null) {
            imageView.setColorFilter(new LightingColorFilter(color, 0x000000));
            imageView.invalidate();
            // The color is stored boxed so mColorLongClickListener can open the picker with it.
            imageView.setTag(color);
    	}
    }
    
    /**
     * Updates the dialog with the given color.
     * @param dialog		the dialog to be updated.
     * @param resourceId	the resource id of the item to be updated.
     * @param color			the new color.
     */
    private void setColorFilterColorForDialogResource(Dialog dialog, int resourceId, int color) {
    	setColorFilterForImageView((ImageView)dialog.findViewById(resourceId), color);
    }

    /**
     * Returns the color selected on the given view (id).
     * @param id    the id of the view looked for color.
     * @return the color of the view.
     */
    private int getColorFromViewById(int id) {
        Resources res = getResources();
        int color;
        switch (id) {
            case R.id.color_00:
                color = res.getColor(R.color.Automotive_Color_Palette_00); break;
            case R.id.color_01:
                color = res.getColor(R.color.Automotive_Color_Palette_01); break;
            case R.id.color_02:
                color = res.getColor(R.color.Automotive_Color_Palette_02); break;
            case R.id.color_03:
                color = res.getColor(R.color.Automotive_Color_Palette_03); break;
            case R.id.color_04:
                color = res.getColor(R.color.Automotive_Color_Palette_04); break;
            case R.id.color_05:
                color = res.getColor(R.color.Automotive_Color_Palette_05); break;
            case R.id.color_06:
                color = res.getColor(R.color.Automotive_Color_Palette_06); break;
            case R.id.color_07:
                color = res.getColor(R.color.Automotive_Color_Palette_07); break;
            default:
                color = res.getColor(R.color.Automotive_Color_Text); break;
        }
        return color;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // Each branch here opens its dialog or activity. The Bluetooth and system settings
        // branches return true directly. The others also fall through to the default handling.
        if (KEY_TINT_COLOR.equals(key)) {
            // Color swatch was touched, load color palette dialog.
            showDialogWithUserColor(DIALOG_COLOR_PALETTE_ID, getUserColorFromPreferences(mPrefs));
        }
        else if (KEY_RESET_SCREENS.equals(key)) {
            showDialog(DIALOG_RESET_SCREEN_ID);
        }
        else if (KEY_BT_LAUNCH_SETTINGS.equals(key)) {
            Intent intent = new Intent(this, BluetoothLaunchSettings.class);
            startActivity(intent);
            return true;
        }
        else if (KEY_SYSTEM_SETTINGS.equals(key)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            return true;
        }
        else if (KEY_WALLPAPER.equals(key)) {
            Intent wallpaperIntent = new Intent(
                    "com.android.carhome.action.SET_WALLPAPER");
            // The car mode category limits the chooser to wallpaper pickers that declare it.
            wallpaperIntent.addCategory(Intent.CATEGORY_CAR_MODE);
            Intent chooser = Intent.createChooser(wallpaperIntent,
                    getText(R.string.chooser_wallpaper));
            // The chosen wallpaper name comes back in onActivityResult under
            // REQUEST_PICK_WALLPAPER.
            startActivityForResult(chooser, REQUEST_PICK_WALLPAPER);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private int getUserColorFromPreferences(SharedPreferences prefs) {
        // Palette color 08 is the default, and it is not one of the eight buttons
        // color_00..color_07.
        int defaultColur = getResources().getColor(R.color.Automotive_Color_Palette_08);
        return (prefs == null) ? defaultColur : prefs.getInt(KEY_USER_COLOR,
                defaultColur);
    }
    private int getUserColorFromBundle(Bundle bundle) {
        int defaultColur = getResources().getColor(R.color.Automotive_Color_Palette_08);
        return (bundle == null) ? defaultColur : bundle.getInt(KEY_USER_COLOR,
                defaultColur);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case REQUEST_PICK_WALLPAPER:
                    if (data != null) {
                        String name = data.getStringExtra("com.android.carhome.intent.extra.WALLPAPER");
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // A result without the extra removes the saved wallpaper rather than
                        // keeping the old one.
                        if (name != null) {
                            editor.putString(KEY_WALLPAPER, name);
                        } else {
                            editor.remove(KEY_WALLPAPER);
                        }
                        editor.commit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void factoryReset() {
        // Clear all shortcuts.
        ContentResolver resolver = getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(getResources().getString(R.string.provider_authority));
        // getLocalContentProvider returns non-null only when the provider runs in this process.
        // Only then can its database be deleted directly.
        ContentProvider provider = client.getLocalContentProvider();
        if (provider != null) {
            // Can only clear items from the db in a local client provider
            if (provider instanceof CarHomeProvider) {
                CarHomeProvider carHomeprovider = (CarHomeProvider)provider;
                // This deletes the database first. Calling onCreate afterwards rebuilds it empty,
                // and the workspace reload makes the launcher pick up the change.
                carHomeprovider.deleteDatabase();
                // recreate the db
                provider.onCreate();
                // signal to the Launcher that the shortcuts have changed
                ((CarHomeApplication)getApplication()).forceReloadWorkspace();
            }
        }
        client.release();
        // Clear all preferences, including the tint color. The tint color goes in a commit of
        // its own first, because a key that clear() removes is not reported to CarHome.
        mPrefs.edit().remove(KEY_TINT_COLOR).commit();
        mPrefs.edit().clear().remove(KEY_TINT_COLOR).commit();

        // switch back to the root screen and reload all the prefs.
        finish();
        // This restarts with the same intent, so every preference widget reloads from the cleared
        // file.
        startActivity(getIntent());
    }
}
