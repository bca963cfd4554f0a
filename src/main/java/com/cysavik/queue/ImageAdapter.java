/*
 * Binds each queue path to an ImageView thumbnail, decoding each position once into the shared
 * static cache. On a tap it tells UploadingQueueActivity the tapped position through setSlide. The
 * selection and the border drawable are read from the activity's static fields on every bind, so a
 * change there shows only after a rebind.
 */
package com.cysavik.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavik.core.R;
import com.cysavik.core.UploadingQueueActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thumbnails of the queue's images; the selected one has the queue's border as background, and a
 * tap selects an image.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    /**
     * Thumbnails by position, made when null; only what is missing is decoded.
     */
    public static HashMap<Integer, Bitmap> cache;

    private final Context context;
    private ArrayList<String> paths;

    public ImageAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    /**
     * Replaces the list only. Redrawing is left to the caller's notify calls, and the cache is
     * left as it is.
     */
    public void reload(ArrayList<String> list) {
        paths = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        // The cache is created on the first bind. Because it is keyed by position, a position
        // decoded once shows that same bitmap on every later bind.
        if (cache == null)
            cache = new HashMap<>();
        if (!cache.containsKey(position)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of each side, so a 400x300 file becomes 100x75.
            options.inSampleSize = 4;
            cache.put(position, BitmapFactory.decodeFile(paths.get(position), options));
        }
        holder.image.setImageBitmap(cache.get(position));
        holder.image.setBackground(position == UploadingQueueActivity.selected ? UploadingQueueActivity.border : null);
        // The listener captures this bind's position. The cast requires the context to be an
        // UploadingQueueActivity.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UploadingQueueActivity) context).setSlide(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            // The root view of each item layout is itself the ImageView.
            image = (ImageView) itemView;
        }
    }
}
