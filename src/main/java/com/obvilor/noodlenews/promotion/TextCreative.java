/*
 * Builds a text promotion from campaign JSON and shows it as a dialog fragment. show() packs the
 * title, body and button labels into a Bundle, and the fragment reads them back in setArguments,
 * and again from saved state when it is recreated. Branded creatives inflate their own layout in
 * onCreateView; unbranded ones get an AlertDialog from onCreateDialog. A positive press calls
 * positiveClicked, and a negative press cancels the dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative {
	public static final String TAG = "[NN]TextCreative";
	public final String body;
	public final String title;

	/**
	 * Both keys are required: getString throws JSONException if either is missing, so no creative
	 * is built without text.
	 */
	public TextCreative(Campaign campaign, JSONObject creativeJson) throws JSONException {
		super(Type.TEXT, campaign, creativeJson);
		body = creativeJson.getString("body");
		title = creativeJson.getString("title");
	}

	@Override
	public boolean isReady() {
		// A text creative has nothing to fetch, so it can be shown as soon as it is constructed.
		return true;
	}

	@Override
	public void show(final Activity hostActivity) {
		Bundle alertData = new Bundle();
		// The base class gets the bundle before the text fields are added, and the keys written
		// here must match those read in parseBundle.
		super.startShow(hostActivity, alertData);
		alertData.putString("alert_title", title);
		alertData.putString("alert_body", body);
		alertData.putString("alert_positive_text", this.positiveText);
		alertData.putString("alert_negative_text", this.negativeText);
		TextAlertFragment dialog = new TextAlertFragment();
		dialog.setArguments(alertData);
		dialog.show(hostActivity.getFragmentManager(), "noodlenews_textalert");
	}

	public static class TextAlertFragment extends Creative.CreativeFragment {
		String title;
		String body;
		
		@Override
		protected void parseBundle(Bundle data)
		{
			super.parseBundle(data);
			// Title and body stay unchanged when no bundle is given.
			if(data != null) {
				title = data.getString("alert_title");
				body = data.getString("alert_body");
			}
		}
		
		@Override
		public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// After recreation the fields come from the state written by onSaveInstanceState,
			// overriding what was parsed from the arguments.
			if(savedInstanceState != null)
				parseBundle(savedInstanceState);
			// Only branded creatives build their content here; unbranded ones use the superclass
			// view and get their content from onCreateDialog.
			if(branded) {
				android.view.View thisView = inflater.inflate(R.layout.news_text_alert_branded, null);

				TextView bodyView = (TextView) thisView.findViewById(R.id.textcreative_body);
				bodyView.setText(body);

				TextView titleView = (TextView) thisView.findViewById(R.id.textcreative_title);
				titleView.setText(title.toUpperCase());

				Button positiveButton = (Button) thisView.findViewById(R.id.textcreative_positive_button);
				// A null label both hides and disables the button, so the layout shows only the
				// buttons the campaign supplied.
				if (positiveText == null) {
					positiveButton.setEnabled(false);
					positiveButton.setVisibility(android.view.View.GONE);
				} else {
					positiveButton.setText(positiveText);
					positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(android.view.View v) {
							positiveClicked();
						}
					});
				}

				Button negativeButton = (Button) thisView.findViewById(R.id.textcreative_negative_button);
				if (negativeText == null) {
					negativeButton.setEnabled(false);
					negativeButton.setVisibility(android.view.View.GONE);
				} else {
					negativeButton.setText(negativeText);
					negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(android.view.View v) {
							// The negative button only cancels the dialog and does not call
							// positiveClicked.
							getDialog().cancel();
						}
					});
				}
				return thisView;
			} else {
				return super.onCreateView(inflater, container, savedInstanceState);
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			if(branded)
			{
				// In the branded case the superclass supplies the dialog and onCreateView supplies
				// its content.
				return super.onCreateDialog(savedInstanceState);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title.toUpperCase());
				builder.setMessage(body);
				// The positive button is always set, but the negative button is added only when it
				// has a label.
				builder.setPositiveButton(positiveText,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						positiveClicked();
					}
				});
				if(negativeText != null)
				{
					builder.setNegativeButton(negativeText,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The qualified this reaches the fragment, because a plain this here
							// would be the anonymous listener.
							TextAlertFragment.this.getDialog().cancel();
						}
					});
				}

				AlertDialog dialog = builder.create();
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Clearing FLAG_DIM_BEHIND leaves the activity behind the dialog undimmed.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				return dialog;
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Uses the same keys that parseBundle reads, so onCreateView can restore the text
			// after recreation.
			outState.putString("alert_title", title);
			outState.putString("alert_body", body);
			super.onSaveInstanceState(outState);
		}
		
		@Override
		public void setArguments(Bundle data){
			// Parsing here fills the fields before the fragment is shown, so the dialog and view
			// code can use them directly.
			parseBundle(data);
			super.setArguments(data);
		}
	}

}
