/*
 * Screen where the user writes a post for a community and can attach a picture. onCreate reads the
 * target URL and community from the intent and wires the click handlers; sending goes through
 * preSendProcess, which asks for confirmation on public communities before passing the text to the
 * inherited postMessage. photoProcess offers the gallery (request 999) or CameraPreviewActivity
 * (request 888), and onActivityResult decodes the chosen image twice, once sized for the preview
 * and once at 60% of the layout width, storing the latter in the inherited bitmap along with
 * fileName. The NAV_RELOAD preference records whether the previous screen should reload: true
 * after a completed send, false on cancel.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.ac.lanrodor.spirit.model.Community;

/** 呟きに関わる画面を担当するクラス */
public class PostActivity extends AsyncDownloadActivity {

	/**
	 * The send target and community come from the SEND_URL and SELECTED_COMMUNITY extras; both
	 * stay null when the intent carries no extras.
	 */
	private String url;
	private Community community;
	/**
	 * Content Uri of the attached image; the delete dialog clears it, and it is kept across picker
	 * results so that a return without data can reuse it.
	 */
	private Uri mImageUri;
	private Boolean haveCamera = false;
	private ImageView imageView;

	/** 初期化 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = (String) extras.getSerializable("SEND_URL");
			community = (Community) extras.getSerializable("SELECTED_COMMUNITY");
		}
		Button cancel = (Button) findViewById(R.id.send_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Cancelling stores RELOAD_FLAG false so the caller can tell nothing was posted,
				// even though the result code is still RESULT_OK.
				SharedPreferences pref = getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("RELOAD_FLAG", false);
				editor.commit();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		Button sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Nothing is sent without a non-empty URL, so an intent without SEND_URL leaves
				// this button doing nothing but hiding the keyboard.
				if (url != null && url.length() > 0) {
					preSendProcess();
				}
			}
		});

		// カメラボタン押下
		ImageButton photo = (ImageButton) findViewById(R.id.photo_btn);
		photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoProcess();
			}
		});

		// 画像プレビュー部押下
		imageView = (ImageView) findViewById(R.id.review_image);
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(PostActivity.this);
				alert.setMessage(R.string.DeleteImage);
				alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Preview, Uri and fileName are reset together so that a later picker
						// result with no data cannot bring back the removed image.
						imageView.setImageBitmap(null);
						mImageUri = null;
						fileName = null;
					}
				});
				alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();

			}
		});
	}

	/**
	 * 送信前に、パブリック・コミュニティに投稿する場合は、注意を喚起するAlertDialogを生成
	 */
	private void preSendProcess() {
		// 注意ダイアログ(パブリックコミュニティ用）
		if (community.isPublic()) {
			// Public communities need an explicit confirmation; the text is read when the post
			// button is pressed, not when the dialog opens.
			AlertDialog.Builder alert = new AlertDialog.Builder(PostActivity.this);
			alert.setIcon(android.R.drawable.ic_menu_more);
			alert.setTitle(getString(R.string.PublicPostTitle));
			alert.setMessage(getString(R.string.PublicPostContent));
			alert.setPositiveButton(getString(R.string.post), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText editText = (EditText) findViewById(R.id.content_text);
					postMessage(url, editText.getText().toString());
				}
			});
			alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.create().show();
		} else {
			EditText editText = (EditText) findViewById(R.id.content_text);
			postMessage(url, editText.getText().toString());
		}
	}

	/** 送信完了後の処理 */
	@Override
	protected void requestDone() {
		// navのリロードフラグを立てる
		SharedPreferences pref = getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// A completed send sets RELOAD_FLAG true, the counterpart of the false written by the
		// cancel button.
		editor.putBoolean("RELOAD_FLAG", true);
		editor.commit();
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void basicAuthProcess() {
		// After the basic-auth step the whole send path runs again, including the public-community
		// confirmation.
		preSendProcess();
	}

	@Override
	protected void updateList() {
	}

	/**
	 * Builds a choice dialog whose list depends on the camera count: with a camera, index 0 is the
	 * gallery, 1 the camera and 2 cancel; without one, index 1 is cancel.
	 */
	private void photoProcess() {
		final String[] itemsCamera = new String[] { getString(R.string.UseLibrary), getString(R.string.LaunchCamera),
				getString(R.string.Cancel) };
		final String[] itemsNoCamera = new String[] { getString(R.string.UseLibrary), getString(R.string.Cancel) };
		String[] items = itemsCamera;
		try {
			// カメラの台数を調べる
			int num = Camera.getNumberOfCameras();
			Log.d("カメラ", Integer.toString(num));
			// Any exception from the camera query is handled the same way as zero cameras.
			if (num <= 0) {
				items = itemsNoCamera;
			} else {
				haveCamera = true;
			}
		} catch (Exception e) {
			// カメラなしの場合
			items = itemsNoCamera;
		}

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setIcon(android.R.drawable.ic_menu_more);

		Camera.getNumberOfCameras();

		build.setTitle(getString(R.string.UsePhoto));
		build.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					String TITLE = "Select picture";
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 999 marks a gallery pick in onActivityResult; 888 below marks a
					// camera capture.
					startActivityForResult(Intent.createChooser(intent, TITLE), 999);
				}

				else if (which == 1) {
					// カメラの台数を調べる
					int num = Camera.getNumberOfCameras();
					Log.d("カメラ", Integer.toString(num));
					// The count is checked again here because in the no-camera list index 1 is
					// Cancel, which must return without opening the camera screen.
					if (num <= 0) {
						return;
					}

					Intent intent = new Intent(PostActivity.this, CameraPreviewActivity.class);
					startActivityForResult(intent, 888);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ImageView imageView = (ImageView) findViewById(R.id.review_image);
		// 画像プレビュー部の幅・高さを取得
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();

		// The stored bitmap is 60% of the post layout width, truncated by the compound assignment:
		// a 500-pixel layout gives 300.
		int emailImageWidth = findViewById(R.id.post_layout).getWidth();
		emailImageWidth *= 0.6;

		// 画像ピッカーから取得
		// With no returned data and no image chosen before, there is nothing to show.
		if (requestCode == 999 && resultCode == RESULT_OK && (mImageUri != null || data != null && data.getData() != null)) {
			// This branch is reached only when the picker returned no data but an earlier Uri
			// exists; the preview is rebuilt from that Uri.
			if (data == null || data.getData() == null) {
				imageView.setImageBitmap(uri2bmp(this, mImageUri, imageWidth, imageHeight));
				bitmap = uri2bmp(this, mImageUri, emailImageWidth);
			} else {
				mImageUri = data.getData();
				imageView.setImageBitmap(uri2bmp(this, data.getData(), imageWidth, imageHeight));
				bitmap = uri2bmp(this, data.getData(), emailImageWidth);
				
			}

			// パスを取得
			ContentResolver resolver = getContentResolver();
			String[] columns = { MediaStore.Images.Media.DATA };
			Cursor cursor = resolver.query(mImageUri, columns, null, null, null);
			// The file path comes from the MediaStore DATA column of the first row. A provider
			// with no cursor, no row or no path names the picture by the Uri's last segment.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				File file = new File(cursor.getString(0));
				fileName = file.getAbsolutePath();
			} else {
				fileName = mImageUri.getLastPathSegment();
			}
			// The cursor is closed on both branches, since it can exist even when it has no row.
			if (cursor != null) {
				cursor.close();
			}

		}

		// カメラプレビューから取得
		if (requestCode == 888 && resultCode == RESULT_OK) {
			// The camera screen returns its result as a URI string and a FILE_PATH extra, not as
			// intent data.
			mImageUri = Uri.parse(data.getStringExtra("URI"));
			fileName = data.getStringExtra("FILE_PATH");
			imageView.setImageBitmap(uri2bmp(this, mImageUri, imageWidth, imageHeight));
			bitmap = uri2bmp(this, mImageUri, emailImageWidth);
		}

	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with an
	 * integer subsample. The stream is reopened because the first decode consumes it. Exceptions,
	 * including an ArithmeticException from a zero maxWidth, are logged and the method returns
	 * null.
	 */
	private static Bitmap uri2bmp(Context c, Uri uri, int maxWidth) {
		InputStream istream = null;
		Bitmap bmp = null;
		try {
			// 画像のサイズを取得
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			opt1.inJustDecodeBounds = true;
			// 画像ファイルストリームの取得1回目
			istream = c.getContentResolver().openInputStream(uri);
			// 読み込み
			BitmapFactory.decodeStream(istream, null, opt1);
			// ストリームを閉じる
			istream.close();

			// 読み込むサイズを計算
			final int sampleSize = opt1.outWidth / maxWidth;

			// サイズを指定して再度読み込み（メモリ不足対策）
			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inJustDecodeBounds = false;
			// sampleSize is outWidth divided by maxWidth, truncated: 1200 over 300 gives 4, while
			// an image narrower than maxWidth gives 0, which the decoder treats like 1.
			opt2.inSampleSize = sampleSize; // 何分の一
			opt2.inPurgeable = true;
			// 画像ファイルストリームの取得2回目
			istream = c.getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(istream, null, opt2);

		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
		} finally {
			if (istream != null) {
				try {
					// ストリームを閉じる
					istream.close();
				} catch (IOException e) {
				}
			}
		}
		return bmp;
	}

	/**
	 * Preview variant that fits both dimensions; exceptions are swallowed without logging and the
	 * method returns null.
	 */
	private static Bitmap uri2bmp(Context c, Uri uri, int maxWidth, int maxHeight) {

		InputStream istream = null;
		Bitmap bmp = null;
		try {
			// 画像のサイズを取得
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			opt1.inJustDecodeBounds = true;
			// 画像ファイルストリームの取得1回目
			istream = c.getContentResolver().openInputStream(uri);
			// 読み込み
			BitmapFactory.decodeStream(istream, null, opt1);
			// ストリームを閉じる
			istream.close();

			// 読み込むサイズを計算
			final int widthScale = opt1.outWidth / maxWidth + 1;
			// Adding 1 keeps each scale at least 1 and rounds it up: a 1000x800 image in a 400x300
			// view gives 3 and 3, so sampleSize is 3.
			final int heightScale = opt1.outHeight / maxHeight + 1;
			final int sampleSize = Math.max(widthScale, heightScale);

			// サイズを指定して再度読み込み（メモリ不足対策）
			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			opt2.inJustDecodeBounds = false;
			opt2.inSampleSize = sampleSize; // 何分の一
			opt2.inPurgeable = true;
			// 画像ファイルストリームの取得2回目
			istream = c.getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(istream, null, opt2);

		} catch (Exception e) {

		} finally {
			if (istream != null) {
				try {
					// ストリームを閉じる
					istream.close();
				} catch (IOException e) {
				}
			}
		}
		return bmp;
	}
}
