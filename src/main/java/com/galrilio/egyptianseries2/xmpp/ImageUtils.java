/*
 * Helpers for chat images. uploadImage shrinks a bitmap to JPEG, sends it base64-encoded in a JSON
 * POST through Volley, and reports the outcome as an ImageUploaded event. The save methods write
 * img_<uid>.jpg either into the app's private Shai directory or into a public Pictures folder,
 * then broadcast a media-scan intent for the file. loadBitmap reads the private file back under
 * the same name rule, falling back to a resource, and the circle variant masks it to an oval.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.galrilio.egyptianseries2.chat.model.event.ImageUploaded;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtils {

	
	public static void uploadImage(final Context context, final Bitmap image, final String entity, String name, String url){
		
		// Target size is 25,000 bytes of compressed JPEG.
		final int MAX_IMAGE_SIZE = 25*1000;
		
        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        
        JSONObject jsonObject = new JSONObject();
        
        int quality=90;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        
        // Compress image to max size
        while(( baos.size() > MAX_IMAGE_SIZE ) && (quality>10)){
            quality-=10;
            baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        
        byte[] byteArrayImage = baos.toByteArray();
        // Base64.DEFAULT wraps lines every 76 characters, so the encoded string contains newlines.
        String base64 = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                
        try {
			jsonObject.put("name", name);
			jsonObject.put("image", base64);
			jsonObject.put("type", entity);
		} catch (JSONException e) {
			Timber.d("xmpp: uploadImage: error %s", e.getMessage());
		}
        	
        
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> {
                    // The event carries the entity type so that subscribers can tell which upload
                    // finished; the queue's cache is cleared only after a success.
                    EventBus.getDefault().post(new ImageUploaded(entity, "success"));
                    requestQueue.getCache().clear();
                }, volleyError -> {
                    EventBus.getDefault().post(new ImageUploaded(entity, "error"));
                    Timber.d("xmpp: uploadImage: volleyError %s", volleyError.getMessage());
                });
        
         requestQueue.add(request);
    }
	
	public static void saveImageToPrivateStorage(Context context, Bitmap bitmap, String uid) {
		
	    try {
	    	
			if (context == null) {
				return;
			}
	
	    	String fileName = "img_"+uid+".jpg";	    							
			// getDir creates the directory when needed, so the mkdirs branch below normally does
			// not run.
			File directory = new ContextWrapper(context).getDir("Shai", Context.MODE_PRIVATE);
		    boolean exist = true;
		    if (!directory.exists())
		        exist = directory.mkdirs();
		        if (exist) {
		        	
		        	File mypath=new File(directory,fileName);
		        	final String filePath = mypath.getAbsolutePath();
		        	
		        	FileOutputStream fileOutputStream;
		        	    try {
		        	    		fileOutputStream = new FileOutputStream(mypath);
		        	            // Saved at quality 100; the name depends only on uid, so saving
		        	            // again overwrites the earlier image.
		        	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		        	            fileOutputStream.close();
		        	    } catch (Exception e) {
		        	    	Timber.d("lana_test: saveImageToStorage Exception: %s", e.getMessage());
		        	    }
		        	    // The scan broadcast is sent even when writing the file failed.
		        	    scanMediaFile(context, filePath);	    
		        }
		} catch (Throwable throwable){
			Timber.d("xmpp: saveImageToStorage: error = %s",throwable.getMessage());
	    } 
	}
	
	
	
	public static void saveImageToGallery(Context context, Bitmap bitmap, String uid) {
		
	    	String fileName = "img_"+uid+".jpg";
	    	
	    	// Public Pictures/Shai directory; a write failure here is ignored and the scan is
	    	// still sent.
	    	File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shai");		
		    boolean exist = true;
		    if (!directory.exists())
		        exist = directory.mkdirs();
		        if (exist) {
		        	
		        	File mypath=new File(directory,fileName);
		        	final String filePath = mypath.getAbsolutePath();
		        	
		        	FileOutputStream fileOutputStream;
		        	    try {
		        	        fileOutputStream = new FileOutputStream(mypath);
		        	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		        	        fileOutputStream.close();
		        	    } catch (Exception e) {
		        	        }
		        	    scanMediaFile(context, filePath);	
			    }
	}

	private static void scanMediaFile(Context context, String fileName) {
        // The media scanner is asked to index this single file through its file URI.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(new File(fileName)));
        context.sendBroadcast(scanFileIntent);
	}
	
	
	public static Drawable loadDrawable(Context context, String uid, int defaultId) {
		// Uses the context's resources so the drawable is scaled for the screen density.
		return new BitmapDrawable(context.getResources(),loadBitmap(context, uid, defaultId));
	}
	
	
	/**
	 * The file name must match the one saveImageToPrivateStorage uses. A missing file, or one that
	 * cannot be decoded, falls back to the defaultId resource.
	 */
	public static Bitmap loadBitmap(Context context, String uid, int defaultId) {
	    	
			String fileName = "img_"+uid+".jpg";
			File directory = new ContextWrapper(context).getDir("Shai", Context.MODE_PRIVATE);	
			Bitmap bitmap = null;

			File f=new File(directory, fileName);
			// FileNotFoundException is an IOException, so a missing file takes the default path;
			// the stream is closed by try-with-resources.
			try (FileInputStream in = new FileInputStream(f)) {
			        bitmap = BitmapFactory.decodeStream(in);
			    
			    } catch (IOException e) {
			    	bitmap = BitmapFactory.decodeResource(context.getResources(),defaultId);
			    }
				if (bitmap == null) bitmap = BitmapFactory.decodeResource(context.getResources(),defaultId);
				return bitmap;
	}

	/**
	 * Load a stored Bitmap cropped to a Circle
	 */
	public static Bitmap loadCircleBitmap(Context context, String uid, int defaultId) {
			
			return toCircle(loadBitmap(context, uid, defaultId));
	}

	
	/**
	* Draw a Circle Bitmap
	*/
	private static Bitmap toCircle(Bitmap bitmap) {
				
			// The output has the input's size with a transparent background; the oval fills the
			// whole bounds, so a non-square image becomes an ellipse.
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = Color.RED;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawOval(rectF, paint);

			// SRC_IN keeps source pixels only where the oval was painted, so only the oval's alpha
			// matters, not its red colour.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// The input is recycled, so callers must not use the bitmap they passed in afterwards;
			// loadCircleBitmap passes a freshly loaded one.
			bitmap.recycle();
			return output;
	}

	
}
