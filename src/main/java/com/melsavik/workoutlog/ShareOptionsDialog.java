package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

/**
 * Lets the user share what the caller set before showing it: the text alone, or the text with
 * the picture, through the system's ACTION_SEND chooser titled mDialogTitle.
 */
public class ShareOptionsDialog extends DialogFragment {

	public Bitmap mBitmap;
	public String mDialogTitle, mSubject, mText;

	public static ShareOptionsDialog newInstance() {
		return new ShareOptionsDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the framework restores (its host rebuilt) has lost what the caller set,
		// so it closes rather than share empty content.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mDialogTitle);
		builder.setItems(new String[]{"Picture and text", "Text"}, (dialog, which) -> {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, mSubject);
			share.putExtra(Intent.EXTRA_TEXT, mText);
			if (which == 0 && mBitmap != null) {
				// The picture goes through the media store, which gives other apps a readable Uri.
				String uri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), mBitmap, mSubject, mText);
				if (uri != null) {
					share.setType("image/png");
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				}
			}
			startActivity(Intent.createChooser(share, mDialogTitle));
		});
		return builder.create();
	}
}
