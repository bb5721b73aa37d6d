/*
 * Builds a mini-size thumbnail for a video path off the UI thread and stores it in the shared
 * VideoThumbNailCache under that path. It then shows the thumbnail in an ImageView. The view is
 * held weakly so a pending task does not keep it alive. The bitmap is applied only if the view's
 * tag still equals the path, ignoring case.
 */
package com.qihoo.gamelive;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class AsyncTaskLoadImage extends AsyncTask<String, Integer, Bitmap>
{
	WeakReference<ImageView> imageViewWeakReference = null;
	String filepath;
	public AsyncTaskLoadImage(ImageView imageView)
	{
		this.imageViewWeakReference = new WeakReference<ImageView>(imageView);
	}
	@Override
	protected Bitmap doInBackground(String... strs) {
		Bitmap bmp = null;
		try
		{
			// Only the first argument is used; it is kept in a field so onPostExecute can compare
			// it with the view's tag.
			this.filepath = strs[0];
	        bmp = getVideoThumbNail(this.filepath);
	        VideoThumbNailCache.getVideoThumbNailCache().putThumbNail(filepath, bmp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bmp;
	}
    protected void onPostExecute(Bitmap bmp) {
    	ImageView imgView = imageViewWeakReference.get();
    	if(imgView == null)
    		return;
    	if(imgView.getTag()== null)
    		return;
    	// only apply if the view still shows the same file
    	if(this.filepath.equalsIgnoreCase((String)imgView.getTag()))
    	{
    		imgView.setImageBitmap(bmp);
    		imgView.invalidate();
    	}
    }
    
    private Bitmap getVideoThumbNail(String urlPath) {  
        return ThumbnailUtils.createVideoThumbnail(urlPath, Thumbnails.MINI_KIND);
    }  
}
