/*
 * Shows a horizontal strip of image paths with a large preview of the selected one, and sends that
 * image to ImageEditorActivity for editing. Paths and an edit map arrive as intent extras, and
 * each path is first advanced to its latest edited version. Each successful edit adds an
 * old-to-new entry to the map and replaces the path in place. State is kept in public static
 * fields, which each onCreate overwrites. Back returns the list and map with RESULT_OK, and the
 * finish button returns them with RESULT_FIRST_USER.
 */
package com.cysavik.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavik.queue.ImageAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queue of selected images, with preview and editing
 *
 */
public class UploadingQueueActivity extends Activity{

    private static ImageView im_preview;

    private ProgressDialog mProgressDialog;
    private static RecyclerView im_list;

    public static Drawable border;

    /**
     * Current paths in display order, the same list the adapter is given. Entries are replaced in
     * place after edits.
     */
    public static ArrayList<String> mSelectList;
    /**
     * Maps a path to the file its edit produced. Entries chain, so two edits of one image give a
     * to b, then b to c.
     */
    public static HashMap<String,String> mSelectListModi;

    public static ImageAdapter mImageAdapter;
    /**
     * Index into mSelectList of the previewed image, the one the editing button sends to the
     * editor.
     */
    public static int selected;
    private static int EDIT_IMG = 334;

    public static UploadingQueueActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadingqueue);

        instance = this;
        border = getResources().getDrawable(R.drawable.border);
        
        // The cache is static, so clearing it here leaves no entries from an earlier queue.
        ImageAdapter.cache = null;
        

        Intent intent = getIntent();
        mSelectList = intent.getStringArrayListExtra("mSelectList");
        mSelectListModi = (HashMap<String,String>) intent.getSerializableExtra("mSelectListModi");

        // Each path is replaced by its latest edited version, following chained edits. For example,
        // ["a.jpg"] with {"a.jpg":"a2.jpg","a2.jpg":"a3.jpg"} becomes ["a3.jpg"]. Both intent extras
        // must be present.
        for(int i=0;i<mSelectList.size();i++){
          while(mSelectListModi.containsKey(mSelectList.get(i))){
            mSelectList.set(i,mSelectListModi.get(mSelectList.get(i)));
          }
        }

        for(String s : mSelectListModi.keySet()){
          Log.i("Modi","FROM "+s+" TO "+mSelectListModi.get(s));
        }

        Log.i("imgnum",""+mSelectList.size());
        for(String s : mSelectList){
            Log.i("img",s);
        }

        im_list = findViewById(R.id.im_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        im_list.setLayoutManager(linearLayoutManager);

        // Returning true lets the animator rebind the same ViewHolder for a changed item instead
        // of making a copy to cross-fade.
        DefaultItemAnimator animator = new DefaultItemAnimator(){
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        im_list.setItemAnimator(animator);

        mImageAdapter = new ImageAdapter(this,mSelectList);

        

        im_list.setAdapter(mImageAdapter);

         findViewById(R.id.bt_back_upd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The back button returns RESULT_OK and this one returns RESULT_FIRST_USER, so the caller
        // can tell finishing from going back. Both return the list and the map.
        findViewById(R.id.bt_finish_upd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                onBackPressedAndFinish();
                
            }
        });

        findViewById(R.id.editing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the cached entry for the selected position before editing, so nothing
                // stale stays for it. The cache may still be null here.
                if(ImageAdapter.cache != null){
                    if(ImageAdapter.cache.containsKey(selected)) {
                        ImageAdapter.cache.remove(Integer.valueOf(selected));
                    }
                }


                Intent intent = new Intent(UploadingQueueActivity.this,
                                           ImageEditorActivity.class);

                // The path sent is the resolved latest one, and the result comes back to
                // onActivityResult under EDIT_IMG.
                intent.putExtra("imagePath",mSelectList.get(selected));
                startActivityForResult(intent,EDIT_IMG);
            }
        });

        im_preview = findViewById(R.id.im_preview);
        // With an empty list, get(0) throws inside the background task. The exception is caught
        // and the preview is left without a bitmap.
        setSlide(0);

    }


    /**
     * Decodes the chosen image off the main thread behind a progress dialog, while the strip is
     * reloaded and selected is updated at once.
     */
    public void setSlide(final int selected){
        new AsyncTask(){
            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = ProgressDialog.show(UploadingQueueActivity.this,null,"载入中……");
            }

            @Override
            protected Object doInBackground(Object... params) {

                try {
                    // execute(selected) boxes the index, so it arrives here as an Integer.
                    if(params[0] instanceof Integer){
                        Log.i("AsyncTask","doInBackground");
                        int p = (int) params[0];
                        String mPath = mSelectList.get(p);

                        BitmapFactory.Options options =new BitmapFactory.Options();
                        // A full-resolution photo can exhaust memory, so only its size is read
                        // first. The sample size is then doubled while the preview still fills the
                        // screen's width or height, as the preview shows it fitted.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mPath,options);
                        DisplayMetrics screen = getResources().getDisplayMetrics();
                        options.inSampleSize = 1;
                        // Example: a 4000x3000 photo on a 1080x1920 screen. At size 1, 4000/2 =
                        // 2000 is at least 1080, so the size becomes 2. At size 2, 4000/4 = 1000
                        // and 3000/4 = 750 are both below the screen, so the loop stops and a
                        // 2000x1500 bitmap is decoded. An undecodable file reports -1 sizes, skips
                        // the loop and decodes to null.
                        while (options.outWidth / (options.inSampleSize * 2) >= screen.widthPixels
                                || options.outHeight / (options.inSampleSize * 2) >= screen.heightPixels) {
                            options.inSampleSize *= 2;
                        }
                        options.inJustDecodeBounds = false;

                        bitmap = BitmapFactory.decodeFile(mPath,options);
                    }
                } catch (Exception e) {
                    Log.i("AsyncTask","exception");
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread. A null bitmap from a failed decode clears the preview.
                im_preview.setImageBitmap(bitmap);
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                Log.i("AsyncTask","onPostExecute");
            }
        }.execute(selected);

        // selected is assigned only after this line, so the log shows the previous index as s and
        // the new one as p.
        Log.i("setSlide","s: "+this.selected+" ,p: "+selected);

        mImageAdapter.reload(mSelectList);
        mImageAdapter.notifyDataSetChanged();
        
        this.selected = selected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == EDIT_IMG){
            if(resultCode == RESULT_OK){

                String filePath = data.getStringExtra("newImagePath");
                // The old path is mapped before the slot is overwritten, so the map keeps the
                // chain. For example, editing a.jpg into b.jpg stores a.jpg to b.jpg and puts
                // b.jpg in the slot. A cancelled edit changes nothing.
                mSelectListModi.put(mSelectList.get(selected),filePath );
                mSelectList.set(selected,filePath);

                for(String s : mSelectListModi.keySet()){
                    Log.i("Modi Afteredit","FROM "+s+" TO "+mSelectListModi.get(s));
                }

                setSlide(selected);
                Log.i("UQA",data.getStringExtra("newImagePath"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();


        // The possibly edited list and map go back to the starting activity with RESULT_OK.
        data.putExtra("mSelectList",mSelectList);
        data.putExtra("mSelectListModi",mSelectListModi);
        setResult(RESULT_OK,data);

        finish();
        super.onBackPressed();
    }

    public void onBackPressedAndFinish() {
        Intent data = new Intent();

        data.putExtra("mSelectList",mSelectList);
        data.putExtra("mSelectListModi",mSelectListModi);
        setResult(RESULT_FIRST_USER,data);

        finish();
        super.onBackPressed();
    }

}
