/*
 * Downloads a bitmap from the URL stored as an ImageView's tag and shows it in that view. The
 * constructor records the tag as the path and shows a spinner dialog. doInBackground opens an
 * HttpURLConnection, decodes the stream and dismisses the dialog on each exit path. onPostExecute
 * compares the tag with the path again, so a view whose tag has changed is left alone; otherwise
 * the view is shown with the bitmap, or hidden when there is no bitmap.
 */
package jp.ac.lanrodor.spirit;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class LoadImage extends AsyncTask<Object, Void, Bitmap> {
    ProgressDialog progressDialog;
    private ImageView imv;
    public Context context;
    private String path;

    public LoadImage(ImageView iview, Context con) {
        imv = iview;
        // The tag must be set before construction; onPostExecute compares it again.
        path = iview.getTag().toString();
        context=con;
        // The dialog is created and shown while the task is being constructed, so construction
        // belongs on the UI thread.
        progressShow();
    }

    @Override
    protected Bitmap doInBackground(Object... params) {

        Bitmap bitmap = null;
        URL url=null;
        try {
            url=new URL(path);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            ProgressStop();
            return null;
        }

            try {
            // HTTP接続を開く
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // レスポンスを受け取る
            InputStream inputStream = connection.getInputStream();
            // Bitmapに変換
            bitmap= BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();

            ProgressStop();

            return bitmap;
        }  catch (IOException e) {
            e.printStackTrace();
            ProgressStop();
            return null;
        }


    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (!imv.getTag().toString().equals(path)){
            /* 再利用されてしまっているというエラー処理 */
            return;
        }

        if(!(result==null) && !(imv==null)) {
            imv.setVisibility(View.VISIBLE);
            imv.setImageBitmap(result);
        }else {
            imv.setVisibility(View.GONE);
        }

    }

    public void progressShow() {

        // An existing dialog is reused; ProgressStop sets the field back to null so a later call
        // builds a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.ProgressMessage);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    protected void ProgressStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
