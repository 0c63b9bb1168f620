/*
 * Shows a live video stream as an ImageView. playVideo initialises the shared decoder and starts a
 * thread in run, which drains the video FrameBufClass buffer, feeds each chunk to the decoder and
 * reports start, failure and loss to the controller. The decoder fills a shared byte array and
 * calls onDecoded, which records the picture size and schedules a redraw. onDraw then copies the
 * array into a bitmap and scales it onto the canvas. The volatile running flag is the stop signal
 * shared by the worker thread, the callbacks and the UI thread.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import cn.cyrelio.mobilevideo.h264.VideoDecoder;
import cn.cyrelio.mobilevideo.h264.VideoDecoderListener;

import java.nio.ByteBuffer;

class VideoPlayWorker extends ImageView implements Runnable {
	
	/**
	 * Sets the fixed maximum picture size; the pixel array and bitmap are sized to it.
	 */
	private final int width = 1920;
	private final int height = 1080;
	
	private VideoDecoder decoder;
	private VideoDecoderListener decoderListener;
	
	private byte[] pixel = null;
	private ByteBuffer wrapPixel = null;
	private Bitmap videoBit = null;
	
	private volatile boolean running = false;
	
	private Thread worker = null;
	
	private int m_iPicWidth = 0;//实际视频宽度
	private int m_iPicHeight = 0;//实际视频高度
	
	VideoPlayWorker(Context context) {
		
		super(context);
		
		System.out.println("VideoPlayerWorker decoder");
		setFocusable(false);
		decoder = VideoDecoder.getInstance();
		decoderListener = new VideoDecoderListener() {
			@Override
			public void onDecoded(int iWidth, int iHeight) {
				// Only the width is checked; a stream wider than 1920 stops the loop and the
				// decoder and is reported as unsupported.
				if(iWidth > width) {
					running = false;
					decoder.halt();

					KaerController.getInstance().onVideoTypeUnsupport();
					System.out.println(">>>>>>>>onDecoded() bitWide > 1920 : " + iWidth + "X" + iHeight);
				} else {
					m_iPicWidth = iWidth;
					m_iPicHeight = iHeight;
					if(running == true) {
						postInvalidate();
					}
				}
			}

			@Override
			public void onDecodeError() {
				System.out.println(">>>>>>>>VideoPlayWorker - onDecodeError()");
				
				killThread();
			}
		};
		
		// RGB_565 uses two bytes per pixel, so 1920×1080×2 = 4,147,200 bytes exactly fills the
		// bitmap in copyPixelsFromBuffer.
		pixel = new byte[width * height *2];
		wrapPixel = ByteBuffer.wrap(pixel);
		videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		System.out.println("VideoPlayerWorker videoBit");
	}

	void playVideo() throws IllegalStateException {
		
		//防止重复开启线程
		if(worker != null) {
			// An earlier thread is interrupted and dropped without waiting for it to finish.
			if(worker.isAlive()) {
				worker.interrupt();
			}
			worker = null;
		}
		
		// A return of -1 aborts with IllegalStateException before any thread starts.
		if(decoder.initDecoder(width, height) == -1) {
			throw new IllegalStateException(">>>>>>>>initDecoder() error");
		}
		
		worker = new Thread(this);
		worker.start();
	}
	
	void killThread() {
		running = false;
		decoder.halt();
		
		try {
			// The pause gives the worker and decoder time to see the halt before the bitmap, pixel
			// array and decoder are released below.
			Thread.sleep(500);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(videoBit != null) {
				videoBit.recycle();
				videoBit = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(wrapPixel != null) {
			wrapPixel.clear();
			wrapPixel = null;
		}
		pixel = null;
		decoderListener = null;
		
		decoder.UninitDecoder();
		decoder = null;
		System.gc();
		
		System.out.println(">>>>>>>>video killthread gc");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		Rect from = new Rect(0,0,0,0);//创建一个源图片的大小的矩形
        Rect to = new Rect(0,0,0,0);//创建一个目标图片的大小的矩形
        int drawwide = canvas.getWidth();
        int drawheight = canvas.getHeight();
        if((m_iPicWidth > 0) && (running == true) && (wrapPixel != null)) {
        	// Rewinding makes each draw copy from the start of the array, because the copy
        	// advances the buffer position.
        	wrapPixel.rewind();
        	if(running == true && videoBit != null && videoBit.isRecycled() == false) {
        		videoBit.copyPixelsFromBuffer(wrapPixel);

	            from.left = 0;
	            from.top = 0;
	            // The source rectangle is the top-left area matching the size last reported by
	            // onDecoded.
	            from.right = m_iPicWidth;
	            from.bottom = m_iPicHeight;
	            
	            //竖屏时按宽高比1.2显示，横屏时铺满
	            if(drawwide <= drawheight) {
		            to.left = 0;
		            // In portrait, the picture is width/1.2 high and sits a quarter of the spare
		            // height down; for a 1080×1920 canvas that gives a height of 900, a top of 255
		            // and a bottom of 1155.
		            to.top = (int)((drawheight - drawwide / 1.2) / 4);
		            to.right = drawwide;
		            to.bottom = (int)(drawwide / 1.2 + (drawheight - drawwide / 1.2) / 4);
	            }
	            else {
		            to.left = 0;
		            to.top = 0;
		            to.right = drawwide;
		            to.bottom = drawheight;
	            }
	        	// The flag and bitmap are checked again because killThread may recycle the bitmap
	        	// meanwhile.
	        	if(running == true && videoBit != null && videoBit.isRecycled() == false) {
	        		canvas.drawBitmap(videoBit, from, to, null);
	        	}
			}
        }
	}

	void resetDecoder() {
		
		running = false;
		decoder.halt();
		
		try {
			// Waits for the worker to stop before the decoder is uninitialised and fetched again
			// for playVideo.
			Thread.sleep(600);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		decoder.UninitDecoder();
		decoder = VideoDecoder.getInstance();
		
		try {
			playVideo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(">>>>>>>>resetDecoder() done");
	}
	
	@Override
	public void run() {
		
		ProtocolProcessor protocolProcessor = ProtocolProcessor.getInstance();
		byte[] sockBuf = new byte[128*1024];
		boolean playStarted = false;
		System.out.println(">>>>>>>>VideoPlayWorker start");
		
		long reqStartStamp = System.currentTimeMillis();
		long videoLostStamp = 0;
		running = true;
		
		boolean vLostFirstTiming = true;
		
		FrameBufClass frameBuf = FrameBufClass.getInstance();
		
		while(running) {
			
			//等待获取视频数据帧
			protocolProcessor.takeVideoFromSorter();
			
			// Checked again after the wait, so a stop requested meanwhile ends the loop without
			// another read.
			if(running == false) {break;}
			
			int bytesRead = frameBuf.getVideoFrameFromBuf(sockBuf, 0);
			
			if(bytesRead > 0) {
				
				//将数据传给解码回调
				if(playStarted == false) {
					System.out.println("VideoPlayWorker !playStarted");
					KaerController.getInstance().onVideoOK();
					System.out.println("VideoPlayWorker playStarted success");
					playStarted = true;
				}

				// Arriving data re-arms the loss timer, so only an unbroken run of empty reads
				// counts as loss.
				vLostFirstTiming = true;
				
				if(running == true && decoderListener != null) {
					decoder.decode(sockBuf, bytesRead, pixel, decoderListener);
				}
			}
			else {
				// Before the first frame arrives, empty reads are allowed for 30000 ms from thread
				// start, after which onVideoFail ends the loop.
				if((playStarted == true) || (System.currentTimeMillis() - reqStartStamp) <= 30000) {
					
					if(playStarted == true) {
						//not timeout
						if(vLostFirstTiming == true) {
							videoLostStamp = System.currentTimeMillis();
							vLostFirstTiming = false;
						}
						else {//无视频超过7天，则视为视频丢失
							// The limit is 60*60*24*7*1000 = 604,800,000 ms, which fits in an int,
							// counted from the first empty read after data stopped.
							if(System.currentTimeMillis() - videoLostStamp > 60*60*24*7*1000) {
								KaerController.getInstance().onVideoLost();	
								break;
							}
						}
					}
				}
				else {
					//timeout
					KaerController.getInstance().onVideoFail();
					break;
				}
				try {
					// The short sleep keeps an empty buffer from spinning the loop at full speed.
					Thread.sleep(10);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		System.out.println(">>>>>>>>VideoPlayWorker exit");
	}
}
