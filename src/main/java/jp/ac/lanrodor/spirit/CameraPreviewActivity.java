/*
 * Opens a camera preview, preferring a back-facing camera, and takes one picture on the first
 * touch. The display rotation is recorded at the shutter moment. The JPEG is then decoded, scaled
 * down to at most 1024 px per side, rotated, saved under the "spirit" folder in external storage
 * and registered with MediaStore. The caller receives the content URI, the file path and the
 * applied rotation, or RESULT_CANCELED if nothing was registered. cameraId, pictureRotation,
 * degrees, filepath and mImageUri carry state from the surface callbacks through the capture to
 * the result.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreviewActivity extends Activity implements
		SurfaceHolder.Callback, ShutterCallback, PictureCallback {

	/**
	 * Folder name under external storage. PATH is computed once, when the class loads.
	 */
	private static final String APPLICATION_NAME = "spirit";
	private static final String PATH = Environment.getExternalStorageDirectory()
			.toString() + "/" + APPLICATION_NAME;
	//アップロード画像の最大のピクセル数
	private static final double IMAGE_MAX_SIZE = 1024;
	/**
	 * Set for each capture and returned to the caller as FILE_PATH.
	 */
	private String filepath;
	private Camera myCamera;
	/**
	 * Set on the first touch and never reset, so the activity takes at most one picture.
	 */
	private Boolean isTouched = false;
	private Uri mImageUri;
	private int cameraId;
	/**
	 * -1 means no shutter yet. Once onShutter sets it, surfaceChanged stops reconfiguring the
	 * preview.
	 */
	private int pictureRotation = -1;
	/**
	 * Rotation applied to the saved image and returned as DEGREES.
	 */
	private int degrees;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_preview);

		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surface_view))
				.getHolder();
		holder.addCallback(this);

		// Needed by older platform versions for camera preview; later versions ignore it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Each camera is opened in turn. A front camera is released again, and an open that
			// throws is skipped.
			int numberOfCameras = Camera.getNumberOfCameras();
			boolean success = false;
			if (numberOfCameras <= 0){
				
			}
			else{
				//カメラのオープン
				for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
					try {
						myCamera = Camera.open(cameraId);
						CameraInfo cameraInfo = new CameraInfo();
						Camera.getCameraInfo(cameraId, cameraInfo);
						if(cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK){
							success = true;
							break;
						} else {
							myCamera.release();
						}
					} catch (Exception e) {
					}
				}
				if (!success && numberOfCameras > 0) {
					try {
						// Falls back to camera 0 whatever way it faces.
						myCamera = Camera.open(0);
						cameraId = 0;
					} catch (Exception e) {
					}
				}
				if (myCamera != null) {
					// The preview itself starts in surfaceChanged.
					myCamera.setPreviewDisplay(holder);
					setCameraDisplayOrientation(cameraId, myCamera);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// すべてのAndroid対応版のコードでプレビュー関係の向きを揃え直す
	public void setCameraDisplayOrientation(int cameraId, Camera camera) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front example: orientation 270 at ROTATION_0 gives 270, then the mirror step gives
			// (360-270)%360 = 90.
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Back example: orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0. Adding 360
			// keeps the result from going negative.
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here frees the camera once the surface goes away. When every open failed (the
		// camera held by another app) there is none to release.
		if (myCamera == null) return;
		myCamera.stopPreview();
		myCamera.release();
		myCamera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Once a picture is under way, or there is no camera, the preview is left as it is.
		if(pictureRotation != -1 || myCamera == null) return;
		myCamera.stopPreview();
		//サポートされている最初のプレビューサイズを使う
		Camera.Size size = myCamera.getParameters().getSupportedPreviewSizes().get(0);
		// カメラのパラメータの取得
		Camera.Parameters params = myCamera.getParameters();
		params.setPreviewSize(size.width, size.height);
		// パラメータの保存
		myCamera.setParameters(params);
		// カメラ プレビューの再開
		myCamera.startPreview();
	}

	public void onShutter() {
		// Runs before onPictureTaken, so the rotation at capture time is what decides degrees.
		pictureRotation = getWindowManager().getDefaultDisplay().getRotation();
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		degrees = 0;
		// Back example: orientation 90 gives 90 at ROTATION_0 and (90+270)%360 = 0 at ROTATION_90.
		// A value matching no case leaves degrees at 0.
		switch (pictureRotation) {
		  case Surface.ROTATION_0:
		      degrees = info.orientation; break;
		  case Surface.ROTATION_180:
		      degrees = (info.orientation + 180) % 360; break;
		  case Surface.ROTATION_270:
		      degrees = (info.orientation + 90) % 360; break;
		  case Surface.ROTATION_90:
		      degrees = (info.orientation + 270) % 360; break;
		}
		// Front cameras swap the offsets used for 90 and 270. For example, orientation 270 at
		// ROTATION_90 gives (270+90)%360 = 0.
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
		  switch (pictureRotation) {
		    case Surface.ROTATION_0:
		        degrees = (info.orientation + 360) % 360; break;
		    case Surface.ROTATION_180:
		        degrees = (info.orientation + 180) % 360; break;
		    case Surface.ROTATION_270:
		        degrees = (info.orientation + 270) % 360; break;
		    case Surface.ROTATION_90:
		        degrees = (info.orientation + 90) % 360; break;	    
		  	}
		}
		// 受け取ったビットマップをSDカードに保存する
		String fileName = System.currentTimeMillis() + ".jpg";
		// 保存先をフィールドに保持する
		filepath = PATH + "/" + fileName;
		try {
			File dir = new File(PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(PATH, fileName);
			// createNewFile returns false if the name already exists. Nothing is then written,
			// mImageUri stays null and the caller gets RESULT_CANCELED.
			if (file.createNewFile()) {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				Bitmap bmp = BitmapFactory
						.decodeByteArray(data, 0, data.length);
				//撮影時の向きに合わせて回転
				Matrix mat = new Matrix();
				mat.postRotate(degrees);
				//画像を最大サイズになるようにリサイズする
				if (bmp.getWidth() > IMAGE_MAX_SIZE || bmp.getHeight() > IMAGE_MAX_SIZE) {
					//横向きの場合縦のパーセントが大きく,縦向きの場合横のパーセントが大きくなるようにする
					double ratio = Math.min(IMAGE_MAX_SIZE / bmp.getWidth(), IMAGE_MAX_SIZE / bmp.getHeight());
					int newWidth = (int) Math.round(bmp.getWidth() * ratio);
					int newHeight = (int) Math.round(bmp.getHeight() * ratio);
					bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
		            
				}
				// Rotation comes after scaling. A turn by a multiple of 90 only swaps the sides,
				// so both stay within 1024.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), mat, true);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.close();
				// メディアに登録する
				ContentValues contentValues = new ContentValues();
				contentValues.put(Images.Media.TITLE, fileName);
				contentValues.put(Images.Media.MIME_TYPE, "image/jpeg");
				// The DATA column stores the file's path on storage.
				contentValues.put(MediaStore.Images.Media.DATA, filepath);
				mImageUri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						contentValues);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d("カメラ", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("カメラ", e.getMessage());
		}
		// Runs directly on this callback's thread rather than being posted.
		new PictureSavedCallback().run();
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (isTouched)
			return false;
		// Only the press starts a capture. Later touches return false once isTouched is set.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (myCamera != null) {
				isTouched = true;
				// This activity serves as both shutter and JPEG callback, and no raw callback is
				// passed, so onPictureTaken receives JPEG bytes.
				myCamera.takePicture(this, null, this);
			}
		}
		return true;
	}

	// 保存結果を呼び出し元に返して終了する
	class PictureSavedCallback implements Runnable {
		public void run() {
			// Nothing was saved (the file could not be written), so the caller gets RESULT_CANCELED.
			if (mImageUri == null) {
				finish();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("URI", mImageUri.toString());
			intent.putExtra("FILE_PATH", filepath);
			intent.putExtra("DEGREES", degrees);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
