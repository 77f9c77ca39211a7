/*
 * Draws a GIF from the app assets with the platform Movie decoder, looping it by elapsed uptime
 * while playing and holding the first frame otherwise. Only the two-argument constructor, the one
 * used when inflating from XML, loads the asset, so views built with the other constructors draw
 * only their ImageView content.
 */
package toh.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {

	private boolean isPlaying = false;
	InputStream inputStream;
	Movie movie;
	private long mMovieStart;
	public GifImageView(Context context) {
		super(context);
	}
	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setFocusable(true);
        
        try {
        	inputStream = context.getResources().getAssets().open("music_.gif");
        	movie = Movie.decodeStream(inputStream);
        	inputStream.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);      

    }
	private byte[] streamToBytes(InputStream is) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
	    byte[] buffer = new byte[1024];
	    int len;
	    byte[] bytes = null;
	    try {
		    len = is.read(buffer);
		    if (len >= 0) {
		        os.write(buffer, 0, len);
		        bytes = os.toByteArray();
		    }
	    } catch (Exception e) {
			e.printStackTrace();
	    }
	    // Do not close input
	    return bytes;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final long now = SystemClock.uptimeMillis();
		 
		// A value of 0 marks the first draw, and starting the clock there makes the animation
		// begin at frame 0.
		if (mMovieStart == 0) {   // first time
		    mMovieStart = now;
		}
		 
		if (movie != null) {
			int dur = movie.duration();
			// A zero duration falls back to 3000 ms so the modulo below never divides by zero.
			if (dur == 0) {
			    dur = 3000;
			}
			 
			// Position within the loop: 7500 ms after the start, with a 3000 ms GIF, gives 1500.
			int relTime = (int)((now - mMovieStart) % dur);			
			if(isPlaying){
				movie.setTime(relTime);
				movie.draw(canvas, 0, 0);
				// Schedules the next frame, so the view keeps redrawing only while playing.
				invalidate();
			}else{
				movie.setTime(0);
				movie.draw(canvas, 0, 0);				
			}						
		}

	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Redraws at once, so stopping snaps the image back to frame 0.
	 */
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
		invalidate();
	}


}
