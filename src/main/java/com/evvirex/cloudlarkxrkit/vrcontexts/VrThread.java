/*
 * Runs a video-stream render loop on its own HandlerThread. connect posts setup that creates an
 * EGL context, an external-OES texture wrapped in a SurfaceTexture and Surface, and a
 * DecoderThread that decodes into that Surface. Each frame-available event arrives on the main
 * looper and posts renderFrame to the render thread. renderFrame latches the frame, may apply a
 * tracked pose, and then either renders into one FrameData and pushes texture ids to native code,
 * or submits the frame to the FrameQueue for native code to take with renderNative and give back
 * with releaseTextureNative. A native pointer must be registered before any frame is rendered, and
 * close tears everything down on the same thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import app.xr.render.FrameData;
import app.xr.render.FrameQueue;
import app.xr.render.LogUtil;
import app.xr.render.RenderInfo;
import app.xr.render.XrRenderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class VrThread
{
		/**
		 * Decoder writing into surface; null before startRendering and after close, and
		 * renderFrame returns at once while it is null.
		 */
		public DecoderThread decoder;
		/**
		 * Frame-pacing rate; renderFrame divides one second in nanoseconds by it, so it must be
		 * nonzero. startRendering updates it only after decoder.start succeeds.
		 */
		public int targetFps=72;
		/**
		 * System.nanoTime taken at the end of the last rendered frame. At 0 the first pacing delay
		 * comes out far below zero, so the first frame renders without waiting.
		 */
		public long lastFrameNanos=0;
		/**
		 * Posted for each new frame and re-posted 5 ms after each rendered frame.
		 */
		public Runnable renderTask;
		/**
		 * Used for delayed retries when there is no native pointer or no frame; close and the
		 * frame listener cancel it through removeCallbacks.
		 */
		public Runnable retryTask;
		public Handler handler;
		public HandlerThread handlerThread;
		/**
		 * External-OES texture used when oesMode is false; 0 means none is allocated, which close
		 * checks before releasing it.
		 */
		public int textureId=0;
		/**
		 * Handle passed to every native call; while it is 0, renderFrame retries every 100 ms and
		 * the frame listener drops frames.
		 */
		public long nativePtr=0;
		public boolean multiView;
		public boolean lowLatency;
		/**
		 * True routes frames through frameQueue for native code to pull; false renders into
		 * renderPass and pushes ids. startRendering overwrites all three flags.
		 */
		public boolean directRender;    

/**
 * Set only in oesMode; renderFrame reads from ffr.texture() when it is non-null, and from
 * textureId otherwise.
 */
public NativeFFR ffr;
/**
 * Single render target, created only when directRender is false.
 */
public FrameData renderPass;
        public NativeTexture oesTexture=null;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * Frames move from done to pending (renderNative) and from pending to pool
     * (releaseTextureNative); renderFrame submits into it only in directRender mode.
     */
    public final FrameQueue frameQueue;
    public XrRenderer renderContext;
    
/**
 * Forwards the decoder's texture-created and decoder-created events to the native hooks.
 */
public final DecoderThread.DecoderCallback decoderCallback;
    
    
    public VrThread()
    {
        this.multiView=true;
        this.lowLatency=false;    
        this.directRender=true;
        this.frameQueue = new FrameQueue();
        this.renderContext=null;
        this.renderPass=null;
        this.ffr=null;
        this.oesTexture=null;
        this.renderTask=this::renderFrame;
        this.retryTask=this::renderFrame;
        this.decoderCallback=new DecoderThread.DecoderCallback()
        {
            @Override
            public void onJniTextureCreate(boolean b, int texid, int textarget)
            {
                nativeOnTextureCreated(b,texid,textarget);
            }

            @Override
            public void onJniDecoderCreate(DecoderThread decoderThread)
            {
                nativeOnDecdoerCreate(decoderThread);
            }
        };
        // Starts the handler thread, so handler can be posted to as soon as the constructor
        // returns.
        init();
    }
/**
 * Forwards a decoder-created event to the given instance's native hook, the same call that
 * decoderCallback.onJniDecoderCreate makes.
 */
public static void notifyDecoderCreated(VrThread thread,DecoderThread decoderThread){
       thread.nativeOnDecdoerCreate(decoderThread);
}

    /**
     * Starts the handler thread that runs all rendering work.
     */
		
    public void init()
    {
        // Assigns a static field, so LogUtil output is turned off for every user of that class,
        // not just this instance.
        LogUtil.enabled = false;

        Log.d("LarkXRThread", "init vr thread");

        this.handlerThread = new HandlerThread("larkvrThread");
        this.handlerThread.start();
        // Every post in this class, apart from frame-listener delivery, runs on this looper, which
        // keeps EGL and GL work on a single thread.
        this.handler = new Handler(this.handlerThread.getLooper());

    }

    /**
     * quitSafely still runs messages that are already due, so a close posted before quit finishes
     * its cleanup; delayed renderTask and retryTask posts are dropped.
     */
    public void quit()
    {
        this.handler.post(() -> {
        	
            Log.i("LarkXRThread", "Destroying vrapi state.");
        });

        this.handlerThread.quitSafely();
    }

    /**
     * Releases the decoder, surfaces and textures on the handler thread.
     */
    public void close() {
    	
        Log.i("LarkXRThread", "LarkvrThread. close: Stopping worker threads.");
        // A renderTask that is still queued after the cleanup below sets decoder to null returns
        // at its first check.
        this.handler.removeCallbacks(this.retryTask);
        this.handler.post(() -> {
        	
            try {
            	
                if (this.decoder != null){                	
                    Log.i("LarkXRThread", "LarkvrThread. close: Stopping DecoderThread.");
                    // Native code is told about the release before the decoder is stopped and its
                    // reference cleared.
                    nativeOnDecdoerRelease();
                    this.decoder.stopAndWait();
                    this.decoder = null;
                   
                    Log.i("LarkXRThread", "LarkvrThread. close: DecoderThread. stoped");
                }

                if (this.surfaceTexture != null){
                	
                    this.surfaceTexture.updateTexImage();
                    this.surfaceTexture.release();
                    this.surfaceTexture = null;
                   
                    Log.i("LarkXRThread", "LarkvrThread. close: mSurfaceTexture. released");
                }

                if (this.surface != null){                	
                    this.surface.release();
                    this.surface = null; 
                    
                     Log.i("LarkXRThread", "LarkvrThread. close: mSurface. released");
                }

                
                if (this.oesTexture != null){
                    this.oesTexture.release();
                    this.oesTexture = null;
                   
                     Log.i("LarkXRThread", "LarkvrThread. close: mOESTextureId. released");
                }

                if (this.ffr != null) {
                    this.ffr.release();
                    this.ffr = null;
                }

                if (this.renderPass != null) {
                   
                    this.renderPass.leftEye.release();
                    this.renderPass.rightEye.release();
                    this.renderPass.multiView.release();
                    this.renderPass = null;
                }

                // renderContext itself is kept, so a later startRendering with createRenderCtx
                // calls initTextures on it. Zeroing the ids prevents a second release, and
                // resetting frameCount re-enables pose updates for the first 200 frames.
                if (this.renderContext != null) {
                    if (this.renderContext.leftTexture != 0) {
                        EglUtils.releseTexture(this.renderContext.leftTexture);
                        this.renderContext.leftTexture = 0;
                    }
                    if (this.renderContext.rightTexture != 0) {
                        EglUtils.releseTexture(this.renderContext.rightTexture);
                        this.renderContext.rightTexture = 0;
                    }
                    if (this.renderContext.multiViewTexture != 0) {
                        EglUtils.releseTexture(this.renderContext.multiViewTexture);
                        this.renderContext.multiViewTexture = 0;
                    }
                    this.renderContext.frameCount = 0;
                }

                // After reclaim, each pooled frame is invalidated with timestamp -1 and its three
                // textures are freed; the frames stay in the pool for the next directRender setup
                // to re-initialize.
                this.frameQueue.reclaim();
                Iterator<FrameQueue.Frame> frames = this.frameQueue.pool.iterator();

                while(frames.hasNext()) {
                    FrameQueue.Frame frame = frames.next();
                    frame.timestamp = -1L;
                    frame.data.leftEye.release();
                    frame.data.rightEye.release();
                    frame.data.multiView.release();
                }
                	
                	// EGL objects are released last, and only when a context exists; textureId is
                	// reset so a repeated close skips it.
                	if(EglUtils.isContextInited()) {
                		
                	if(textureId!=0) {
                	EglUtils.releseTexture(textureId);
                	Log.i("LarkXRThread", "release oes texture"+textureId);
                	textureId=0;
                	}
                	EglUtils.getEglBase().release();
                	}

                Log.i("LarkXRThread", "release vr thread finished");

            } catch (Exception e) {
                Log.w("LarkXRThread", "release vr thread failed. " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    /**
     * Returns the frame at the head of pending to the pool; it does nothing when pending is empty.
     * Callers pair it with an earlier renderNative.
     */
    public void releaseTextureNative() {
        FrameQueue.Frame frame = this.frameQueue.pending.poll();
        if (frame != null) {
            this.frameQueue.pool.add(frame);
        }

    }

    /**
     * Takes the next finished frame, parks it in pending until releaseTextureNative, and returns
     * its timestamp as frameIndex. Returns null when done is empty. In multiView mode only
     * leftTexture is set, holding the multiview id.
     */
    public StreamRenderTexture renderNative() {
        FrameQueue.Frame frame = this.frameQueue.done.poll();
        if (frame != null) {
            this.frameQueue.pending.add(frame);
        }

        if (frame == null) {
            return null;
        } else {
            StreamRenderTexture streamRenderTexture = new StreamRenderTexture();
            streamRenderTexture.frameIndex = frame.timestamp;
            streamRenderTexture.isMulitView = this.multiView;
            if (streamRenderTexture.isMulitView) {
                streamRenderTexture.leftTexture = frame.data.multiView.id;
            } else {
                streamRenderTexture.leftTexture = frame.data.leftEye.id;
                streamRenderTexture.rightTexture = frame.data.rightEye.id;
            }

            return streamRenderTexture;
        }
    }

    /**
     * Schedules the rendering setup on the handler thread.
     */
    public void connect(final int targetFps,
                        final boolean decoderOption,
                        final int width,
                        final int height,
                        final float leftFovLeft,
                        final float leftFovRight,
                        final float leftFovUp,
                        final float leftFovDown,
                        final float rightFovLeft,
                        final float rightFovRight,
                        final float rightFovUp,
                        final float rightFovDown,
                        final boolean createRenderCtx,
                        final boolean multiView,
                        final boolean lowLatency,
                        final boolean oesMode,
                        final boolean directRender) {
    	
    	// All setup runs on the handler thread; the arguments are reordered to startRendering's
    	// order, and decoderOption becomes decodeOption.
    	this.handler.post(()->{
        this.startRendering(width,
                height,
                createRenderCtx,
                lowLatency,
                multiView,
                directRender,
                oesMode,                      
                leftFovLeft,
                       leftFovRight,
                       leftFovUp,
                       leftFovDown,
                       rightFovLeft,
                       rightFovRight,
                       rightFovUp,
                       rightFovDown,
                       decoderOption,
                       targetFps);
        });
    }

    /**
     * renderFrame picks up the stored pointer on its next 100 ms retry.
     */
    public void registerNativeUdpPtr(final long ptr)
    {
    	Log.d("LarkXRThread", "regist native ptr");
        this.nativePtr=ptr;
    }

    public void unregisterNativeUdpPtr() {
    	Log.d("LarkXRThread", "unregist native ptr");
        this.nativePtr=0;
    }

   
    /**
     * Order matters: EGL and texture first, then RenderInfo, renderer, frame storage, frame
     * listener, Surface and finally the decoder.
     */
    private void startRendering(int width,
            int height,
            boolean createRenderCtx,
            boolean lowLatency,
            boolean multiView,
            boolean directRender,
            boolean oesMode,
            float leftFovLeft,
            float leftFovRight,
            float leftFovUp,
            float leftFovDown,
            float rightFovLeft,
            float rightFovRight,
            float rightFovUp,
            float rightFovDown,
            boolean decodeOption,
            int targetFps)
 {
   this.lowLatency = lowLatency;
   this.multiView = multiView;
   this.directRender = directRender;
   Log.i("LarkXRThread", "LarkvrThread started."+oesMode);
   
  
   
   try {
   	
   		// EGL must be initialized before any texture is generated; a failure is logged and setup
   		// continues.
   		EglUtils.getEglBase().init();
   	
    	// When oesMode is true, an OES NativeTexture feeds NativeFFR and frames are read from
    	// ffr.texture(). Otherwise a bare external-OES texture in textureId is used, and render
    	// calls pass true for it.
    	if(oesMode) {
    		 	this.oesTexture = new NativeTexture();
    	     	this.oesTexture.init(true);
    	        
    	     	this.surfaceTexture = new SurfaceTexture(this.oesTexture.texture());
    	    
    	        this.ffr = new NativeFFR();
    	        this.ffr.init(this.oesTexture);
    	        this.ffr.initDataNative();
    	     
    	     	
    	        Log.d("LarkXRThread", "init oes texture "+this.oesTexture.texture());
    	}
    	   
    	else {
        	this.textureId = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        	      	this.surfaceTexture = new SurfaceTexture(this.textureId);
        	        Log.d("LarkXRThread", "init oes texture "+this.textureId);
        }
   } catch (Exception e) {
       e.printStackTrace();
       Log.e("LarkXRThread", "init egl and gen texture failed." + e.getMessage());
   }

   // Carries output size and per-eye field of view to the renderer and to every FrameData init.
   RenderInfo renderInfo = new RenderInfo();
   renderInfo.width = width;
   renderInfo.height = height;
   renderInfo.fovLeft.left = leftFovLeft;
   renderInfo.fovLeft.right = leftFovRight;
   renderInfo.fovLeft.up = leftFovUp;
   renderInfo.fovLeft.down = leftFovDown;
   renderInfo.fovRight.left = rightFovLeft;
   renderInfo.fovRight.right = rightFovRight;
   renderInfo.fovRight.up = rightFovUp;
   renderInfo.fovRight.down = rightFovDown;
  	 	 
   if (createRenderCtx) {
        if (this.renderContext != null) {
            this.renderContext.initTextures();
        } else {
            this.renderContext = new XrRenderer(lowLatency, renderInfo, () -> {
            	// Posting keeps initTextures on the render thread whichever thread runs the
            	// callback; the null check covers a later startRendering with createRenderCtx
            	// false clearing renderContext.
            	this.handler.post(() -> {
               if (this.renderContext != null) {
                  this.renderContext.initTextures();
               }


            });});
        }


   } else {
       this.renderContext = null;
   }

   // Queued mode sizes every pooled frame and marks it unused with timestamp -1; the other mode
   // builds one FrameData.
   if (this.directRender) {
       this.frameQueue.reclaim();
       Iterator<FrameQueue.Frame> frames = this.frameQueue.pool.iterator();

       while(frames.hasNext()) {
           FrameQueue.Frame frame = frames.next();
           frame.timestamp = -1L;
           frame.data.init(width, height, renderInfo);
       }
   } else {
       this.renderPass = new FrameData();
       this.renderPass.init(width, height, renderInfo);
   }



 // Runs on the main looper: it drops frames until both decoder and nativePtr are set, otherwise
 // notifies the decoder and replaces any pending retry with an immediate renderTask.
 this.surfaceTexture.setOnFrameAvailableListener((texture) -> {
     // Read once: close() on the render thread may null the field between the check and the call.
     DecoderThread decoder = this.decoder;
     if (decoder == null || this.nativePtr == 0) {
         Log.w("LarkXRThread", "decoder has released.");
         return;
     }
     decoder.onFrameAvailable();
      this.handler.removeCallbacks(this.retryTask);
      this.handler.post(this.renderTask);
 }, new Handler(Looper.getMainLooper()));
 this.surface = new Surface(this.surfaceTexture);
 this.surfaceTexture.updateTexImage();
 // The decoder is created last, after the Surface it decodes into exists.
 this.decoder = new DecoderThread(this.surface, this.decoderCallback, decodeOption);
 
 try {
 		
 		this.decoder.start();
     // Reached only when start throws none of the caught exceptions; otherwise the previous rate,
     // 72 at first, stays in effect.
     this.targetFps = targetFps;
 		
 	} catch (IllegalArgumentException | IllegalStateException
 			| SecurityException  e) {
 		e.printStackTrace();
 	}
 Log.d("LarkXRThread", "LarkvrThread.connect.");
 
 

}

    /**
     * Takes the latest decoded frame, paces it to the target frame rate
     * and hands the rendered textures to the native side.
     */

    public final void renderFrame() {
    	if (this.decoder == null) {
            return;
        }
        if (this.nativePtr == 0) {
        	
            this.handler.removeCallbacks(this.retryTask);
            this.handler.postDelayed(this.retryTask, 100);
            return;
        }
        
      long currentFrameNanos = System.nanoTime();
      // Example at 72 fps: timeout = 1,000,000,000 / 72 = 13,888,888 ns. With 3 ms elapsed since
      // the last frame, delay = toMillis(13,888,888 − 5,000,000 − 3,000,000) = 5 ms. Only the
      // non-direct path waits; directRender renders as soon as a frame arrives.
      long timeout = TimeUnit.SECONDS.toNanos(1) / this.targetFps;
      long delay = TimeUnit.NANOSECONDS.toMillis(timeout - TimeUnit.MILLISECONDS.toNanos(5) - (currentFrameNanos - this.lastFrameNanos));
      
      if (!this.directRender && delay > 0) {
          this.handler.postDelayed(this.renderTask, delay);
          return;
      }

      // -1 means no new frame was latched; retrying after 50 ms keeps the loop alive without
      // spinning.
      long frameIndex = this.decoder.clearAvailable(this.surfaceTexture);
      if (frameIndex == -1) {
          this.handler.removeCallbacks(this.retryTask);
          this.handler.postDelayed(this.retryTask, 50);
          return;
      }

      // A tracked pose is fetched by frame index only while the renderer has counted fewer than
      // 200 frames.
      if (this.renderContext != null && this.renderContext.frameCount < 200) {
          TrackedPose trackedPose = new TrackedPose();
          nativeObtainTrackingFrameByFrameIndex(this.nativePtr, frameIndex, trackedPose);
          this.renderContext.updatePose(trackedPose);
      }

      // With ffr, the ffr output texture is passed with false; without it, the bare external
      // texture is passed with true, which marks an external-OES source.
      if (this.directRender) {
          if (this.ffr != null) {
              this.frameQueue.submit(frameIndex, this.ffr.texture(), false, this.multiView, this.lowLatency, this.renderContext, this.ffr);
          } else {
              this.frameQueue.submit(frameIndex, this.textureId, true, this.multiView, this.lowLatency, this.renderContext, null);
          }
      } else {
          if (this.ffr != null) {
              // ffr.render must run before the pass samples ffr.texture() for this frame.
              this.ffr.render();
              this.renderPass.render(this.ffr.texture(), false, this.multiView, this.lowLatency, this.renderContext);
          } else {
              this.renderPass.render(this.textureId, true, this.multiView, this.lowLatency, this.renderContext);
          }

          // Multiview frames push one array texture; otherwise both eye textures are pushed with
          // the same frame index.
          if (this.multiView) {
              nativeOnMultiviewFrame(this.nativePtr, frameIndex, this.renderPass.multiView.id);
          } else {
              nativeOnFrame(this.nativePtr, frameIndex, this.renderPass.leftEye.id, this.renderPass.rightEye.id);
          }
      }
      this.lastFrameNanos = System.nanoTime();
      // Re-posting after 5 ms keeps the loop polling for frames even when no new listener event
      // arrives.
      this.handler.postDelayed(this.renderTask, 5);
    }





    /**
     * Native hooks; each frame call takes the registered nativePtr together with the decoder's
     * frame index.
     */
    private native void nativeOnFrame(long nativePtr, long frameIndex, long leftTextureId, long rightTextureId);

    private native void nativeOnMultiviewFrame(long nativePtr, long frameIndex, long multiviewTextureId);

    private native void nativeObtainTrackingFrameByFrameIndex(long nativePtr, long frameIndex, TrackedPose trackedPose);


   
    private native void nativeOnDecdoerCreate(DecoderThread decoderThread);
    private native void nativeOnDecdoerRelease();
	private native void nativeOnTextureCreated(boolean b, int texid, int textarget);

	
    
   
   
}
