/*
 * Builds one row view per SettingsItem for the settings list, picking the widget from the item's
 * type. Checkboxes, text fields and choice dialogs write each change straight back through the
 * item's owning plugin with setSettings. Intent rows launch their Intent with the item id as the
 * request code, which SettingsActivity.onActivityResult matches against this adapter's list to
 * route the result.
 */
package com.brarivo.blackbird.musicPlayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivo.blackbird.R;

import eu.brarivo.util.Log;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<SettingsItem>{

	private final String TAG = "SettingsAdapter";
	/**
	 * The same list passed to the constructor; SettingsActivity walks it directly to find the item
	 * whose id equals a returned request code.
	 */
	ArrayList<SettingsItem> itms;
	/**
	 * Kept as an Activity, not a plain Context, because intent rows need startActivityForResult on
	 * it.
	 */
	Activity context;

	public SettingsAdapter(Activity context, ArrayList<SettingsItem> itms)
	{
		super(context, R.layout.settings_item_layout, itms);
		this.context = context;
		this.itms = itms;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			   
		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		final SettingsItem rowItem = itms.get(position);

		// A new row is inflated on every call, so no listener or added widget from an earlier row
		// can carry over.
		View rowView = mInflater.inflate(R.layout.settings_item_layout, null);


		ImageView icon = (ImageView) rowView.findViewById(R.id.settings_item_icon);
		// Icon priority is resource id, then drawable, then none; INVISIBLE rather than GONE keeps
		// the icon's space so labels stay aligned.
		if (rowItem.iconResId != -1)
			icon.setImageResource(rowItem.iconResId);
		else if (rowItem.icon != null)
			icon.setImageDrawable(rowItem.icon);
		else
			icon.setVisibility(View.INVISIBLE);

		LinearLayout mainContainer = (LinearLayout) rowView.findViewById(R.id.settings_item_main_container);
		LinearLayout iconContainer = (LinearLayout) rowView.findViewById(R.id.settings_item_icon_container);
		if (rowItem.parent != null)
			iconContainer.setBackgroundResource(rowItem.parent.getSettingsItemDrawableId());

		LinearLayout container = (LinearLayout) rowView.findViewById(R.id.settings_item_button_container);
		LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.settings_item_label_container);
		Resources res = context.getResources();
		TextView label = (TextView) rowView.findViewById(R.id.settings_item_label);
		label.setText(rowItem.name);
		
		// Types without a case here (float, int and label) fall to the default branch and show
		// only the icon and name.
		switch (rowItem.type) {
		case SettingsItem.TYPE_ACTION:
			mainContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rowItem.parent.perform(v, context);
				}
			});
			break;
		case SettingsItem.TYPE_BOOL:
			CheckBox checkBox = new CheckBox(context);
			// The value must be a Boolean or the cast throws. The state is set before the listener
			// is attached, so filling in the stored value does not call setSettings.
			checkBox.setChecked((Boolean) rowItem.value);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rowItem.parent.setSettings(rowItem, isChecked);
				}
			});
			container.addView(checkBox);
			break;
		case SettingsItem.TYPE_STRING:
		case SettingsItem.TYPE_PASSWORD:
			EditText text = new EditText(context);
			// As with the checkbox, the stored text goes in before the watcher is added so the
			// initial fill is not written back.
			text.setText((String) rowItem.value, TextView.BufferType.EDITABLE);
			text.setHint(rowItem.name);
			text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			//Stores the new text in the settings on every change
			text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					// Fires on every keystroke, so each partial edit is saved, not just the
					// finished text.
					rowItem.parent.setSettings(rowItem, s.toString());
				}
			});

			if (rowItem.type == SettingsItem.TYPE_PASSWORD){
				text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				text.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// Password rows replace the item-name hint set above with the generic password
				// string.
				text.setHint(R.string.global_password);
			}

			container.addView(text);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the button container take the row's remaining width so the text field
			// is not squeezed to its content.
			params.weight = 1.0f;
			container.setLayoutParams(params);

			break;
		case SettingsItem.TYPE_INTENT:
		case SettingsItem.TYPE_INTENT_RESULT:
			mainContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value must be an Intent; passing the item id as request code is what
					// lets SettingsActivity find this item again when the result comes back.
					context.startActivityForResult((Intent) rowItem.value, rowItem.id);
				}
			});
			break;
		case SettingsItem.TYPE_DISABLE:
			mainContainer.setBackgroundColor(0xFF333333);
			TextView tv = new TextView(context);
			// Here the value is an Integer string resource id, resolved by setText(int),
			// explaining why the row is disabled.
			tv.setText((Integer) rowItem.value);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(10);
			tv.setSingleLine(false);
			// The name is forced to one line so the multi-line explanation beside it gets the
			// height.
			label.setSingleLine(true);
			LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			layout1.setMargins(0, 0, 4, 0);
			tv.setLayoutParams(layout1);
			container.addView(tv);
			break;
		case SettingsItem.TYPE_HEADER:
			mainContainer.setBackgroundDrawable(res.getDrawable(R.drawable.header_settings_item_bckg));
			break;
		case SettingsItem.TYPE_COMBOBOX:
			mainContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value must be a String array; the chosen entry itself, not its index, is
					// what gets stored.
					final String[] items = (String[]) rowItem.value;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(rowItem.name);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	rowItem.parent.setSettings(rowItem, items[which]);
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			break;
		default:
			Log.e(TAG, "Not implement yet.");
			break;
		}

		return rowView;
	}
}
