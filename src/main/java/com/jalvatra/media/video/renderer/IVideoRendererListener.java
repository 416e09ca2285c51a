/*
 * Callback interface that receives a VideoRGBFrame to render.
 */
package com.jalvatra.media.video.renderer;

public interface IVideoRendererListener {
	void renderFrame(VideoRGBFrame frame);	
}
