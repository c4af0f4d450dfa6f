/*
 * Loads an image named by a content URI string in the intent and hands it to a TSImageEditView for
 * editing, with a flag for landscape. onResume first clears the view, then decodes the image at
 * reduced size. If decoding succeeds, the bitmap is passed in. Save asks the view to save and
 * closes the screen, while Cancel only closes it. ImageCursorAdapter turns a MediaStore image
 * cursor into small thumbnail ImageViews.
 */
package com.ralnelia.globalkeyboard;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSImageEditView;

import java.io.FileDescriptor;

public class TSPicturePickerActivity extends TSActivity {
    public static final String EXTRA_STRING_BITMAP  = "bitmap";
    public static final String EXTRA_BOOL_FOR_LAND  = "forland";

    TSImageEditView mEditView;
    Button          mSaveBtn;
    Button          mCancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picturepicker_activity);

        mEditView   = (TSImageEditView)findViewById(R.id.picture_edit_view);
        mSaveBtn    = (Button)findViewById(R.id.btn_save);
        mCancelBtn  = (Button)findViewById(R.id.btn_cancel);

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an edit view, the Save button neither saves nor closes.
                if (mEditView != null) {
                    mEditView.saveImage();
                    finish();
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Tries sample sizes 2, 4, 6 and so on up to 14, seven attempts in all, and stops at the first
     * non-null bitmap. For example, size 2 decodes at half width and half height, a quarter of the
     * pixels. It returns null if every attempt fails. An OutOfMemoryError is swallowed so the
     * next, smaller decode can run.
     */
    private Bitmap getBitmapFromUri(Uri uri)
    {
        AssetFileDescriptor fileDescriptor =null;
        Bitmap bitmap = null;

        // Retry with a growing sample size until the image fits in memory
        for(int i=2;i<16;i+=2) {
            try {
                // The descriptor is reopened on each pass because the finally block closes it
                // after every attempt.
                fileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                FileDescriptor fd = fileDescriptor.getFileDescriptor();
                BitmapFactory.Options optsDown = new BitmapFactory.Options();
                optsDown.inSampleSize = i;
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, optsDown);
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close();
                    } catch (Exception e) {
                    }
                }
            }

            if (bitmap != null) {
                break;
            }
        }

        return bitmap;
    }

    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean bForLand = intent.getBooleanExtra(EXTRA_BOOL_FOR_LAND, false);
        String dataString = intent.getStringExtra(EXTRA_STRING_BITMAP);
        Uri dataUri = Uri.parse(dataString);

        if (mEditView != null) {
            // Clearing first means that if decoding yields null, the view is left without any
            // image rather than keeping the previous one.
            mEditView.setEditInfo(null, bForLand);
        }

        Bitmap img = getBitmapFromUri(dataUri);

        if (mEditView != null && img != null) {
            mEditView.setEditInfo(img, bForLand);
        }
    }

    protected void onDestroy() {
        // The image is released before the superclass teardown.
        if (mEditView != null) {
            mEditView.setEditInfo(null, false);
        }

        super.onDestroy();
    }

    @Override
    public void onDelayEvent(int eventId, Object obj) {

    }

    class ImageCursorAdapter extends CursorAdapter {
        public ImageCursorAdapter(Context ctx, Cursor cursor) {
            super(ctx, cursor);
        }

        @Override
        public void bindView(View view, Context ctx, Cursor cursor) {
            // Get the current value for the requested column
            ImageView iv = (ImageView) view;
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _ID
            // column, and that is not caught here.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            Bitmap bm;
            try {
                // MediaStore.Images.Media.getBitmap decodes the image at full size, unlike the
                // sampled decode above. On failure the ImageView keeps whatever bitmap it last
                // showed.
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                iv.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            ImageView iv = new ImageView(ctx);
            // Gallery.LayoutParams sizes are in pixels, so each thumbnail is a fixed 80 by 80.
            iv.setLayoutParams(new Gallery.LayoutParams(80, 80));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return iv;
        }
    }
}
