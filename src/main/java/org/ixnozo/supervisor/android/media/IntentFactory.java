/*
 * Builds the intents for an image flow: camera capture into a given file, picking one image from
 * the gallery, and cropping an image to a square. The crop intent asks for a 1:1 aspect at 300×300
 * pixels in JPEG and for the bitmap to come back in the result.
 */
package org.ixnozo.supervisor.android.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照、选图和裁剪的Intent
 */
public class IntentFactory {

	/**
	 * 拍照，照片写到out
	 */
	public static Intent createCaptureImageIntent(File out) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		return intent;
	}

	/**
	 * 从系统图库选一张图片，结果为data.getData()
	 */
	public static Intent createPickImageIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	/**
	 * 把图片裁剪成正方形，裁剪后的Bitmap在结果的extras "data"中
	 */
	public static Intent createCropImageIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the crop handler read a content URI, such as one returned by the pick intent.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		// With return-data the cropped bitmap travels inside the result intent, which is why the
		// output is fixed at 300×300.
		intent.putExtra("return-data", true);
		return intent;
	}
}
