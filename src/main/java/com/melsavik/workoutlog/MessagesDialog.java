/*
 * Shows a dialog of news messages that arrive as a JSON array string in the fragment arguments,
 * with one inflated row per message inside a scroll view. onAttach stores the host activity, and
 * onCreateDialog uses it for preferences, inflation and the builder, so the dialog can only be
 * built while attached. The ID of the array's last message is kept and passed to setLastMessage
 * when the user taps Ok or cancels the dialog.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesDialog extends DialogFragment {
	private Activity mActivity;
	/**
	 * Stays 0 when the arguments do not parse, the array is empty, or the last message has no
	 * integer messageID; 0 is then the value saved.
	 */
	private int messageID=0;
	/**
	 * Static, so it is shared by every instance and replaced on each onCreateDialog; the Ok
	 * handler and onCancel use whichever one was created last.
	 */
	protected static Preferences appPrefs;
	private String TAG = "com.melsavik.workoutlog.MessagesDialog";
	private JSONArray messages;
	private AlertDialog alertDialog;

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}

	/**
	 * The key argument must hold the whole JSON array text, because onCreateDialog parses it
	 * directly as an array.
	 */
	public static MessagesDialog newInstance(Context context, String key) {
		MessagesDialog frag = new MessagesDialog();
		Bundle args = new Bundle();
		args.putString("messages", key);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPrefs = new Preferences(mActivity);
		// A parse failure only prints the stack trace and leaves messages null, so the dialog
		// opens with an empty list.
		try {
			this.messages = new JSONArray(getArguments().getString("messages"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView scroll = (ScrollView) layoutInflater.inflate(R.layout.messagedialog, null);
		LinearLayout insertPoint = (LinearLayout) scroll.findViewById(R.id.messagesLayout);
		if (messages!=null) {
			// Walks the array backwards, so the last element is shown at the top: for [A, B, C]
			// the rows are added C, B, A.
			for (int i=messages.length()-1; i>=0; i--) {
			JSONObject message = null;
			try {
				message = messages.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (message!=null) {
				LinearLayout v = new LinearLayout(mActivity);
				v =(LinearLayout) layoutInflater.inflate(R.layout.message, null);
				TextView title = (TextView)v.findViewById(R.id.title);
				TextView date = (TextView)v.findViewById(R.id.date);
				TextView body = (TextView)v.findViewById(R.id.body);
				try {
					// Only the first row shown, which is the array's last element, supplies
					// messageID. If getInt throws, that row's title, date and body keep their
					// inflated defaults.
					if (i==messages.length()-1) {
						messageID = message.getInt("messageID");
					}
					title.setText(message.getString("title"));
					date.setText(message.getString("date"));
					body.setText((Html.fromHtml(message.getString("body"))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The body comes from HTML, and this movement method makes the links in it respond
				// to taps.
				body.setMovementMethod(LinkMovementMethod.getInstance());
			insertPoint.addView(v);
			}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		builder.setTitle("News");
		builder.setView(scroll);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				appPrefs.setLastMessage(messageID);
				Log.d(TAG, "Last message ID is: "+messageID);
			}
		});
		alertDialog = builder.create();
		return alertDialog;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling with back or a tap outside saves the same ID that Ok saves, so the messages
		// count as seen either way.
		appPrefs.setLastMessage(messageID);
	}
}
