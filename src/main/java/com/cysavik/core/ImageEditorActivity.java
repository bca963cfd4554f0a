/*
 * Opens an image for editing in a ZoomCysaVikView, where the user can crop or paint on it and then
 * save the result as a JPEG. The image comes either from the path in the "imagePath" extra or from
 * a new camera shot when "launchCamera" is present. onCreate checks storage and camera
 * permissions, then init either starts the camera or calls load, and a camera result comes back
 * through onActivityResult, which also calls load. load binds every view and listener, so onClick
 * and refreshUndo depend on it having run. The view and buttons are static so that the static
 * refreshUndo can reach them, and onClick moves between draw, crop and preview, saving from
 * preview and returning the path in "newImagePath".
 */
package com.cysavik.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cysavik.view.ZoomCysaVikView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

 public class ImageEditorActivity extends AppCompatActivity implements View.OnClickListener{

	 
	/**
	 * Request code that ties the result in onActivityResult to the capture started in init.
	 */
	private static final int TAKE_PICTURE = 2;
	private static final int REQUEST_PERMISSIONS = 123;
	/**
	 * Static so the static refreshUndo can read its undoStack; it is set in load and outlives any
	 * one instance of the activity, which is why onCreate clears a leftover one.
	 */
	private static ZoomCysaVikView imageEditorView;
	/**
	 * Static for the same reason: refreshUndo changes bt_undo and copies bt_finish's text color.
	 */
	private static Button bt_draw,bt_crop,bt_undo,bt_finish,bt_brush_0,bt_brush_1,bt_brush_2,bt_brush_3,bt_brush_4;
	private TextView txt;
	/**
	 * Saved in load so the original backgrounds can be put back after a mode replaced them with
	 * plain black.
	 */
	private static Drawable bt_draw_ori,bt_crop_ori,bt_undo_ori,bt_finish_ori;
	/**
	 * Outline and filled circles for the brush-size buttons; the filled one marks the selected
	 * width.
	 */
	private Drawable circle,circle_filled;
	private String selectedImagePath;
	private int imageOrientation;
	/**
	 * File the camera writes into; set in init before the capture starts and read back in
	 * onActivityResult.
	 */
	private File currentPhoto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imgeditor);
		circle = this.getResources().getDrawable(R.drawable.circle);
		circle_filled = this.getResources().getDrawable(R.drawable.circle_filled);
		// A view left over from an earlier editor session would still hold its edits, so it is
		// cleared before anything new is loaded.
		if(imageEditorView!=null)
			imageEditorView.clear();
		// From API 23 the three permissions are granted at runtime. init runs only once all of
		// them are held. Below 23 they were granted at install, so init runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA
			};
			//验证是否许可权限
			if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, permissions[2]) == PackageManager.PERMISSION_GRANTED) {
				init();
			}else{
				//申请权限
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
			}

		}
		else init();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode==REQUEST_PERMISSIONS){
			// Indexes follow the order of the requested array: read storage, write storage,
			// camera. Any single denial closes the editor, and so does an interrupted request,
			// whose arrays are empty.
			if (grantResults.length==3&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED&&grantResults[2]==PackageManager.PERMISSION_GRANTED){
				Toast.makeText(this,"权限申请成功",Toast.LENGTH_SHORT).show();
				init();
			}else {
				Toast.makeText(this,"权限申请失败，用户拒绝权限",Toast.LENGTH_SHORT).show();
				// No result is set before finishing, so the caller gets the default
				// RESULT_CANCELED.
				finish();
			}
		}
	}

	
	/**
	 * Decodes the file at path and binds every view of the layout; clicks and refreshUndo use the
	 * fields set here, so this must run first.
	 */
	public void load(String path)  {
			
		Log.d("PhotoEditorSDK","Selected image path: " + path);
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // A sample size of 1 keeps every pixel, so a large photo is decoded at full resolution.
	    options.inSampleSize = 1;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		
		imageEditorView = findViewById(R.id.im_view);
		
		imageEditorView.setImageBitmap(bmp);
		txt = findViewById(R.id.txt);
		bt_finish = findViewById(R.id.bt_finish);
		bt_crop = findViewById(R.id.bt_crop);
		bt_draw = findViewById(R.id.bt_draw);
		bt_undo = findViewById(R.id.bt_undo);
		bt_brush_0 = findViewById(R.id.bt_brush_0);
		bt_brush_1 = findViewById(R.id.bt_brush_1);
		bt_brush_2 = findViewById(R.id.bt_brush_2);
		bt_brush_3 = findViewById(R.id.bt_brush_3);
		bt_brush_4 = findViewById(R.id.bt_brush_4);
		
		bt_brush_0.setOnClickListener(this);
		bt_brush_1.setOnClickListener(this);
		bt_brush_2.setOnClickListener(this);
		bt_brush_3.setOnClickListener(this);
		bt_brush_4.setOnClickListener(this);
		//INITIALIZING BRUSH SIZE BUTTONS
        bt_brush_0.setBackground(circle);
        bt_brush_0.invalidate();
        bt_brush_1.setBackground(circle);
        bt_brush_1.invalidate();
        bt_brush_2.setBackground(circle_filled);
        bt_brush_2.invalidate();
        bt_brush_3.setBackground(circle);
        bt_brush_3.invalidate();
        bt_brush_4.setBackground(circle);
        bt_brush_4.invalidate();
		
		// The size buttons stay hidden until draw mode is entered.
		bt_brush_0.setVisibility(View.INVISIBLE);
		bt_brush_1.setVisibility(View.INVISIBLE);
		bt_brush_2.setVisibility(View.INVISIBLE);
		bt_brush_3.setVisibility(View.INVISIBLE);
		bt_brush_4.setVisibility(View.INVISIBLE);

		bt_draw.setOnClickListener(this);
		bt_crop.setOnClickListener(this);
		bt_undo.setOnClickListener(this);
		bt_finish.setOnClickListener(this);
		    
		// mutate stops these drawables sharing state with others loaded from the same resource, so
		// setting them back later restores the original look.
		bt_draw_ori= bt_draw.getBackground().mutate();
		bt_crop_ori= bt_crop.getBackground().mutate();
		bt_undo_ori= bt_undo.getBackground().mutate();
		bt_finish_ori= bt_finish.getBackground().mutate();
	   
		
		// Undo starts disabled because nothing has been done yet; refreshUndo enables it whenever
		// the view's undoStack is not empty.
		bt_undo.setEnabled(false);
		bt_undo.setClickable(false);
		bt_undo.setBackgroundColor(Color.BLACK);
		// An alpha of 112 out of 255 shows the white text at under half opacity, which marks the
		// button as unavailable.
		bt_undo.setTextColor(Color.argb(112, 255, 255, 255));
		 
		bt_undo.setVisibility(View.INVISIBLE);
		
		// Back drops any edits in the shared view and returns RESULT_CANCELED.
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					if(imageEditorView!=null)
						imageEditorView.clear();
					ImageEditorActivity.this.setResult(RESULT_CANCELED);
					ImageEditorActivity.this.finish();
			
			}
		});
   }
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.i("gal", "on result");
		 // A successful capture loads the file the camera wrote to currentPhoto; otherwise
		 // onBackPressed closes the editor instead of leaving it open with no image.
		 if (requestCode == TAKE_PICTURE) {
			 if (resultCode == RESULT_OK) {
				 Log.i("IEA", "currentPhoto.getAbsolutePath()");
				 load(currentPhoto.getAbsolutePath());

			 }
			 else onBackPressed();
		 }

		 super.onActivityResult(requestCode, resultCode, data);
	 }

	 /**
	  * Picks the image source from the launching intent; only the presence of "launchCamera" is
	  * checked, not its value.
	  */
	 public void init(){
		Intent intent = getIntent();
		if(intent.hasExtra("launchCamera"))
		{
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String strFileName = generateRandomFilename() + ".jpg";
			// Captures and saved edits share the saving_picture folder at the root of external
			// storage, which mkdirs creates when it is missing.
			String strPath = Environment.getExternalStorageDirectory().toString() + "/saving_picture";
			File destDir = new File(strPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			currentPhoto = new File(strPath + "/" + strFileName);
			// The camera app receives a content URI from FileProvider instead of a raw file path;
			// the authority must match a FileProvider configured for the app.
			Uri uri = FileProvider.getUriForFile(this, "com.cysavik.core.provider", currentPhoto);

			camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(camera, TAKE_PICTURE);
		}
		else
			load(intent.getStringExtra("imagePath"));
	}
	/**
	 * Matches the undo button to the view's undoStack. Empty means dimmed and disabled; otherwise
	 * the saved background returns and the text takes bt_finish's color. It is static so it can be
	 * called without an activity reference, and it needs load to have set the static fields.
	 */
	public static void refreshUndo()
	{
		if(!(imageEditorView.undoStack.size()>0))
		{
			bt_undo.setEnabled(false);
			bt_undo.setClickable(false);
			bt_undo.setBackgroundColor(Color.BLACK);
			bt_undo.setTextColor(Color.argb(112, 255, 255, 255));
		}
		else
		{
			bt_undo.setEnabled(true);
			bt_undo.setClickable(true);
			bt_undo.setBackground(bt_undo_ori);
			bt_undo.setTextColor(bt_finish.getCurrentTextColor());
		}
		bt_undo.invalidate();
	}
	
	public void clear()
	{
		imageEditorView.clear();
	}
	 
	 
    /**
     * Dispatches on the clicked view's id. Draw and crop each disable the other button, hide both
     * and show undo. Finish either ends the current mode and returns to preview, or saves and
     * exits from preview. Undo and the brush buttons act on the view directly.
     */
    @Override
    public void onClick(View v) {
        
        if (v.getId() == R.id.bt_draw){
			Log.i("TIE","press draw");

			// Finish reads as a confirm label while a mode is active and is reset to the done
			// label when the mode ends.
			bt_finish.setText("确认");
			
            bt_crop.setEnabled(false);
            bt_crop.setClickable(false);
            txt.setVisibility(View.VISIBLE);
            bt_crop.setBackgroundColor(Color.BLACK);
            bt_crop.setTextColor(Color.argb(112, 255, 255, 255));

            imageEditorView.setPainting();
            imageEditorView.invalidate();
			// Each entry into draw mode resets the width to 45, which is why brush 2 is shown
			// filled below.
			imageEditorView.setWidth(45f);
            // Clicks already arrive on the UI thread, so runOnUiThread runs this block immediately
            // rather than posting it.
            runOnUiThread(new Runnable(){
				public void run()
				{
					bt_brush_0.setVisibility(View.VISIBLE);
					bt_brush_1.setVisibility(View.VISIBLE);
					bt_brush_2.setVisibility(View.VISIBLE);
					bt_brush_3.setVisibility(View.VISIBLE);
					bt_brush_4.setVisibility(View.VISIBLE);
					bt_brush_0.setBackground(getResources().getDrawable(R.drawable.circle));
					bt_brush_1.setBackground(getResources().getDrawable(R.drawable.circle));
					bt_brush_2.setBackground(getResources().getDrawable(R.drawable.circle_filled));
					bt_brush_3.setBackground(getResources().getDrawable(R.drawable.circle));
					bt_brush_4.setBackground(getResources().getDrawable(R.drawable.circle));
					imageEditorView.requestLayout();
				}});
           
            bt_draw.setVisibility(View.INVISIBLE);
            bt_crop.setVisibility(View.INVISIBLE);
            bt_undo.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.bt_crop){
			Log.i("TIE","press crop");

			bt_finish.setText("确认");
            bt_draw.setEnabled(false);
            bt_draw.setClickable(false);
            bt_draw.setBackgroundColor(Color.BLACK);
            bt_draw.setTextColor(Color.argb(112, 255, 255, 255));
            
            imageEditorView.setCropping();
            imageEditorView.invalidate();

            bt_draw.setVisibility(View.INVISIBLE);
            bt_crop.setVisibility(View.INVISIBLE);
            bt_undo.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.bt_finish){
			Log.i("TIE","press fin");
			// CROPPING and PAINTING break out of the switch into the shared reset code after it.
			// PREVIEW saves and returns, and any other state returns without changing anything.
			switch(imageEditorView.getState())
            {
                // Cropping needs no extra cleanup; the reset after the switch is enough to return
                // to preview.
                case CROPPING:
					break;
                case PAINTING:
                	bt_brush_0.setVisibility(View.INVISIBLE);
                	bt_brush_1.setVisibility(View.INVISIBLE);
                	bt_brush_2.setVisibility(View.INVISIBLE);
                	bt_brush_3.setVisibility(View.INVISIBLE);
                	bt_brush_4.setVisibility(View.INVISIBLE);
                    
                	bt_draw.setVisibility(View.VISIBLE);
                    bt_crop.setVisibility(View.VISIBLE);
                    bt_undo.setVisibility(View.INVISIBLE);
					break;
                case PREVIEW:
					Log.i("TIE", "FIN EDITTING");
					String strFileName = generateRandomFilename() + ".jpg";
					// The saved bitmap is whatever the view reports as its cropped image.
					Bitmap b = imageEditorView.getCroppedImage();

					String strPath = Environment.getExternalStorageDirectory().toString() + "/saving_picture";
					Log.i("strFileName", strFileName);
					Log.i("strPath", strPath);
					File destDir = new File(strPath);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					try {
						File f = new File(strPath + "/" + strFileName);
						// createNewFile returns false for a file that already exists, which is
						// ignored here; the stream then overwrites that file.
						f.createNewFile();
						// try-with-resources closes the stream whether or not the write succeeds;
						// 75 is the JPEG quality on the 0 to 100 scale.
						try (FileOutputStream out = new FileOutputStream(f)) {
							// compress reports a failed write, such as a full storage, by returning false.
							if (!b.compress(Bitmap.CompressFormat.JPEG, 75, out))
								throw new IOException("Could not write " + f);
							out.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// The editor stays open with its edits, so saving can be tried again.
						Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show();
						return;
					}
					// The caller receives the saved file's full path under "newImagePath".
					Intent intent = new Intent();
					intent.putExtra("newImagePath", strPath + "/" + strFileName);
					ImageEditorActivity.this.setResult(RESULT_OK, intent);

					// Clearing the static view before finishing keeps these edits out of the next
					// editor session.
					clear();
					this.finish();
					return;
                default:
					return;
            }
			// Reached only after CROPPING or PAINTING: the saved backgrounds and finish's text
			// color are restored, draw and crop become usable again, and the view returns to
			// preview.
			bt_draw.setBackground(bt_draw_ori);
			bt_draw.setTextColor(bt_finish.getCurrentTextColor());
            
            bt_draw.setEnabled(true);
            bt_draw.setClickable(true);
            
            bt_crop.setBackground(bt_crop_ori);
            bt_crop.setTextColor(bt_finish.getCurrentTextColor());
            
            bt_crop.setEnabled(true);
            bt_crop.setClickable(true);
            
            bt_finish.setText("完成");
            
            bt_draw.setVisibility(View.VISIBLE);
            bt_crop.setVisibility(View.VISIBLE);
            bt_undo.setVisibility(View.INVISIBLE);
            
            imageEditorView.setPreview();
	    	imageEditorView.invalidate();
        }
        else if (v.getId() == R.id.bt_undo){
        	// Takes the newest entry off the view's undoStack and reverts it; refreshUndo then
        	// dims the button if no entries remain.
        	imageEditorView.undoStack.pop().undo();
    	    imageEditorView.invalidate();
    	    ImageEditorActivity.refreshUndo();
		}
        else if (v.getId() == R.id.bt_brush_0)
		{

			// Brush widths rise in steps of 15: buttons 0 to 4 set 15, 30, 45, 60 and 75, and only
			// the chosen button gets the filled circle.
			imageEditorView.setWidth(15f);
			runOnUiThread(new Runnable() {
				public void run()
				{
					bt_brush_0.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle_filled));
					bt_brush_1.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_2.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_3.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_4.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					imageEditorView.requestLayout();
				}
			});
		}
        else if (v.getId() == R.id.bt_brush_1)
		{
			imageEditorView.setWidth(30f);
			runOnUiThread(new Runnable() {
				public void run()
				{
					bt_brush_0.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_1.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle_filled));
					bt_brush_2.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_3.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_4.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					imageEditorView.requestLayout();
				}
			});
		}
        else if (v.getId() == R.id.bt_brush_2)
		{
			imageEditorView.setWidth(45f);
			runOnUiThread(new Runnable() {
				public void run()
				{
					bt_brush_0.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_1.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_2.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle_filled));
					bt_brush_3.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_4.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					imageEditorView.requestLayout();
				}
			});
		}
        else if (v.getId() == R.id.bt_brush_3)
		{
			imageEditorView.setWidth(60f);
			runOnUiThread(new Runnable() {
				public void run()
				{
					bt_brush_0.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_1.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_2.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_3.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle_filled));
					bt_brush_4.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					imageEditorView.requestLayout();
				}
			});
		}
        else if (v.getId() == R.id.bt_brush_4)
		{
			imageEditorView.setWidth(75f);
			runOnUiThread(new Runnable() {
				public void run()
				{
					bt_brush_0.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_1.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_2.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_3.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle));
					bt_brush_4.setBackground(ImageEditorActivity.this.getResources().getDrawable(R.drawable.circle_filled));
					imageEditorView.requestLayout();
				}
			});
		}
    }
    
    
    /**
     * True on API level 19 and above.
     */
    public static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	/**
	 * 生成 年_月_日_随机数 格式的文件名
	 */
	public static String generateRandomFilename() {
		// nextInt draws from the whole int range, so the result may be negative and its sign is
		// dropped below.
		int random = new Random().nextInt();
		Calendar cal = Calendar.getInstance();
		String year = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so adding 1 gives months 1 to 12; none of the date parts
		// are zero-padded.
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		String date = year + "_" + month + "_" + day + "_";
		// A random value of -42 gives the suffix 42, and 0 gives 0.
		return date + String.valueOf(random > 0 ? random : (-1 * random));
	}
    
}
