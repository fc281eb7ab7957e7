package com.melvolor.autobud.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.melvolor.autobud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a view as a picture. The picture is saved on the external storage, for which the callers
 * hold the write permission, and handed to the other app through the app's FileProvider
 * (authority "<package>.fileprovider", paths in res/xml/share_paths.xml).
 */
public class ShareHelper {

    /**
     * Lays the view out at width x height dp, draws it into a bitmap, saves it as
     * <external storage>/<package>/share.png and offers it with the text to the apps that can send
     * it.
     */
    public static void shareView(Activity activity, View view, String text, int width, int height) {
        int widthPx = DimensHelper.convertDpToPx(activity, width);
        int heightPx = DimensHelper.convertDpToPx(activity, height);

        view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, widthPx, heightPx);

        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File path = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }
        File file = new File(path, "share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_title)));
    }
}
