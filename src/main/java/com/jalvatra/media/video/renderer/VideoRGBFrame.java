/*
 * Plain holder pairing an RGB pixel buffer with its frame width and height.
 */
package com.jalvatra.media.video.renderer;

import java.nio.ByteBuffer;

public class VideoRGBFrame {
	public ByteBuffer mRGB;
	public int mWidth;
	public int mHeight;
	
	public VideoRGBFrame(ByteBuffer frame, int width, int height) {
		mRGB = frame;
		mWidth = width;
		mHeight = height;
	}
}
