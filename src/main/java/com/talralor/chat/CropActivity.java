/*
 * onCreate loads and shows the picture, and onClickCrop crops it. onClickCrop depends on picture
 * being set, which is only the case when decoding succeeded. Any failure to decode or to write
 * ends the activity with result 150 instead of RESULT_OK.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked picture (extra "imageUri") and writes its centred square, scaled down, to
 * <app_path>/cropped_small.png, which ProfileActivity reads on RESULT_OK.
 */
public class CropActivity extends Activity {
	private final static int CUSTOM_RESULT_ERROR = 150;
	private final static int CROP_SIZE = 300;
	Bitmap picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);

		try {
			InputStream is = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("imageUri")));
			picture = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.i("APP", "APP: crop, cannot open image: " + e.toString());
		}

		// picture stays null both when the stream cannot be opened and when BitmapFactory cannot
		// decode it.
		if (picture == null) {
			setResult(CUSTOM_RESULT_ERROR);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(picture);
	}

	public void onClickCrop(View v) {
		// Example: a 1200x800 picture gives a side of 800 and offsets (200, 0), then scales to
		// 300x300. A 200x250 picture gives a side of 200 and is not enlarged.
		int side = Math.min(picture.getWidth(), picture.getHeight());
		Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
		Bitmap small = Bitmap.createScaledBitmap(square, Math.min(side, CROP_SIZE), Math.min(side, CROP_SIZE), true);

		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		try {
			FileOutputStream out = new FileOutputStream(Utils.getData(SP, "app_path") + "/cropped_small.png");
			small.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.i("APP", "APP: crop, cannot write image: " + e.toString());
			setResult(CUSTOM_RESULT_ERROR);
		}
		// finish runs whether or not the write worked. The result set just before tells the caller
		// which.
		finish();
	}
}
