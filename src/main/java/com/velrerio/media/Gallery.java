/*
 * Queries the media store once in onCreate and fills a list of content URIs before any view
 * exists. A grid adapter then reads that list by position, and the tap listener uses the same
 * position to pick the result. Nothing is queried again while the activity lives, so images added
 * later do not appear until the activity is recreated.
 */
package com.velrerio.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Image picker: a grid of the media store's images, newest first. A tap returns RESULT_OK with
 * the image's content URI as the result data; Back returns RESULT_CANCELED.
 */
public class Gallery extends Activity {

    /**
     * Filled only in onCreate, in the cursor's order. A grid position indexes it directly, so
     * position 0 is the newest image.
     */
    private final List<Uri> images = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only _ID is projected, because each row's content URI is rebuilt from the collection URI
        // plus that id.
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, which shows an empty grid; Back still returns
        // RESULT_CANCELED.
        if (c != null) {
            while (c.moveToNext())
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
            c.close();
        }

        // Square cells a third of the screen width, rounded down: a width of 1080 px gives 360 px
        // cells, and 1081 px also gives 360 px.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Uri getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The grid hands back only views this adapter made, so the cast holds; a new view
                // is set up only when none is recycled.
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(Gallery.this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // A recycled view gets the request for its new position, so the loader replaces
                // whatever image it showed before.
                ImageLoader.getInstance().displayImage(getItem(position).toString(), iv);
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URI comes from the list rather than the clicked view, so it matches the
                // position even when the view was recycled.
                setResult(RESULT_OK, new Intent().setData(images.get(position)));
                finish();
            }
        });
        setContentView(grid);
    }
}
