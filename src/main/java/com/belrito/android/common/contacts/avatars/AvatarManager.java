package com.belrito.android.common.contacts.avatars;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Stack;

/**
 * Shows avatars from an in-memory LRU cache and loads misses on a background thread through the
 * subclass's getBitmap.
 */
public abstract class AvatarManager { 
    /**
     * Heap limit in kilobytes. The cache gets a sixteenth of it, so a 64 MB heap (65536 KB) gives
     * a 4096 KB cache.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;

    private LruCache<String, Bitmap> imageMap = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
        	int bitmapByteCount = bitmap.getHeight() * bitmap.getWidth() * 4 / 1024;
            return bitmapByteCount;
        }
    };

    private ImageQueue imageQueue = new ImageQueue();
    private ImageQueueManager queueManager =  new ImageQueueManager();
    private Thread imageLoaderThread = new Thread(queueManager);

    /**
     * A cache hit is shown at once. A miss shows the default image and queues a load, which
     * replaces it later only if the view's tag still equals the key.
     */
    public void displayImage(String key, ImageView badge) {
        if(imageMap.get(key) != null) {
            badge.setImageBitmap(imageMap.get(key));
        } else {
            queueImage(key, badge);
            badge.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
    }
    
    public void removeAvatar(String key){
    	this.imageMap.remove(key);
    }

    //Task for the queue
    private class ContactImage {
        public String key;
        public ImageView badge;

        public ContactImage(String key, ImageView badge) {
            this.key = key;
            this.badge = badge;
        }
    }

    private void queueImage(String key, ImageView badge) {
        //This ImageView might have been used for other images, so we clear
        //the queue of old tasks before starting.
        imageQueue.clean(badge);
        ContactImage bmp = new ContactImage(key, badge);
        // Pushes under the same lock the loader pops under.
        synchronized(imageQueue.contactImages) { 
	        //Add image request to the queue
	        imageQueue.contactImages.push(bmp);
	        imageQueue.contactImages.notifyAll();
        }
        // start thread if it's not started yet
        if(imageLoaderThread == null || imageLoaderThread.getState() == Thread.State.TERMINATED) {
        	imageLoaderThread = new Thread(queueManager);
        	imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        }
        // Only a NEW thread may be started; calling start() on a running one throws
        // IllegalThreadStateException.
        if(imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }
    
    /**
     * Called from the loader thread. A null result is not cached, and the view gets the default
     * image.
     */
    protected abstract Bitmap getBitmap(String key); 
    
    private class ImageQueue {  
        /**
         * A stack, so the most recently requested image is loaded first.
         */
        private Stack<ContactImage> contactImages = new Stack<ContactImage>();  

        //removes all instances of this ImageView  
        public void clean(ImageView view) {  
            while(contactImages.contains(view)){
                contactImages.remove(view);
            }
        }  
    }  

    private class ImageQueueManager implements Runnable {  
        @Override  
        public void run() {  
            // The thread ends once the stack is empty; queueImage starts a new one for later
            // requests.
            while(imageQueue.contactImages.size() != 0){ //While queue still has images
                ContactImage imageToLoad;
                synchronized(imageQueue.contactImages) {
                    imageToLoad = imageQueue.contactImages.pop();  //Fetch the next request from the queue
                }
                Bitmap bmp = getBitmap(imageToLoad.key);
                if(bmp != null) {
                	imageMap.put(imageToLoad.key, bmp);
                }

                //Check if the ImageView still has the same tag as the requested key
                Object tag = imageToLoad.badge.getTag();  
                // A view reused for another key carries a different tag, so the stale result is
                // dropped. The tag must be a String or the cast throws.
                if(tag != null && ((String)tag).equals(imageToLoad.key)){ //If view not recycled
                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.badge);  
                    // The view's context must be an Activity, because the view may only be touched
                    // on the UI thread.
                    Activity a = (Activity)imageToLoad.badge.getContext();  
                    a.runOnUiThread(bmpDisplayer);  
                }
            }
        }  
    }  

    //Displays bitmap in the UI thread
    private class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView badge;

        public BitmapDisplayer(Bitmap bmp, ImageView badge){ 
            bitmap=bmp; 
            this.badge = badge; 
        }
        @Override
        public void run()
        {
            if(bitmap != null) {
                badge.setImageBitmap(bitmap);
            } else {
                badge.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
            }
        }
    }

}
