/*
 * Loads image file paths from the media store into a grid and keeps the tapped paths in
 * mSelectList, in tap order. It hands that list to UploadingQueueActivity for a result. The static
 * mSelectListModi outlives each picker instance, so edits move between picker and queue: they go
 * out as an extra and come back when the queue returns RESULT_OK. When the queue returns
 * RESULT_FIRST_USER, its list becomes this activity's RESULT_OK result under "picker_result".
 */
package com.cysavik.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of the device's images, newest first. A tap picks or unpicks an image, up to "max_num"
 * ("select_mode" 1 picks several, any other one); the button opens the queue with the pick.
 */
public class PhotoPickerActivity extends Activity {

    /**
     * Edits of this picking, original path to edited path; the queue's back hands them over.
     */
    public static HashMap<String, String> mSelectListModi;

    private static final int QUEUE = 1;

    private final ArrayList<String> images = new ArrayList<>();
    private final ArrayList<String> mSelectList = new ArrayList<>();
    private int maxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photopicker);
        // The map is created only when absent, so edits kept from an earlier queue back survive a
        // new onCreate.
        if (mSelectListModi == null)
            mSelectListModi = new HashMap<>();
        Intent intent = getIntent();
        // Without select_mode 1 the limit is 1. With it, the limit is max_num, or 1 if that extra
        // is missing. For example, select_mode 1 with max_num 5 gives maxNum 5.
        maxNum = intent.getIntExtra("select_mode", 0) == 1 ? intent.getIntExtra("max_num", 1) : 1;

        // Only the DATA column, the file path, is read. Rows are sorted by DATE_ADDED descending,
        // so position 0 is the newest image.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, and the grid then shows nothing.
        if (cursor != null) {
            while (cursor.moveToNext())
                images.add(cursor.getString(0));
            cursor.close();
        }

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when one is given. Each bind decodes the file again at
                // a quarter of its width and height (inSampleSize 4); a 400x300 file becomes
                // 100x75.
                ImageView view = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_image, parent, false));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                view.setImageBitmap(BitmapFactory.decodeFile(images.get(position), options));
                // The border marks membership in mSelectList. The notifyDataSetChanged call after
                // each tap is what redraws it.
                view.setBackground(mSelectList.contains(images.get(position))
                        ? getResources().getDrawable(R.drawable.border) : null);
                return view;
            }
        };
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                // A picked path is removed first, so unpicking works even at the limit. With
                // maxNum 5 and five picked, a new tap only shows the toast and leaves the list
                // unchanged.
                if (mSelectList.contains(path)) {
                    mSelectList.remove(path);
                } else if (mSelectList.size() >= maxNum) {
                    Toast.makeText(PhotoPickerActivity.this, "最多选择" + maxNum + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    mSelectList.add(path);
                }
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent queue = new Intent(PhotoPickerActivity.this, UploadingQueueActivity.class);
                // Sends the current pick, in tap order, as an ArrayList extra.
                queue.putExtra("mSelectList", new ArrayList<>(mSelectList));
                // The edits made so far go along, so the queue starts from them.
                queue.putExtra("mSelectListModi", mSelectListModi);
                startActivityForResult(queue, QUEUE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. Result codes other than the two below, such as
        // RESULT_CANCELED, change nothing.
        if (requestCode != QUEUE)
            return;
        if (resultCode == RESULT_FIRST_USER) {
            // The queue's finish: its list, with the edits in place, is the pick.
            Intent result = new Intent();
            // The queue must return an intent that carries mSelectList. That list, not this
            // activity's own, becomes the result.
            result.putStringArrayListExtra("picker_result", data.getStringArrayListExtra("mSelectList"));
            setResult(RESULT_OK, result);
            finish();
        } else if (resultCode == RESULT_OK) {
            // The queue's back: the edits are kept for the next time the queue opens.
            mSelectListModi = (HashMap<String, String>) data.getSerializableExtra("mSelectListModi");
        }
    }
}
