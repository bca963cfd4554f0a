/*
 * Starts the image editor as soon as it is created, handing it a fixed path in the "imagePath"
 * extra so the editor loads that file instead of opening the camera.
 */
package com.cysavik.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysavik.view.ZoomImageView;

public class ImageDetailsActivity extends Activity {

	private ZoomImageView zoomImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(ImageDetailsActivity.this,ImageEditorActivity.class);
		i.putExtra("imagePath","/storage/emulated/0/saving_picture/2020_3_1_1647897185.jpg");
		startActivity(i);

	}
}
