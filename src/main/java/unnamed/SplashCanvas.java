/*
 * Runs the start-up splash on a thread started by the constructor. The logo shows for two seconds,
 * then a sound prompt waits until a soft key or screen tap chooses sound on or off, then a
 * scripted logo animation plays. The static flags showingLogo, showingPrompt and animating carry
 * the phase between run, the input handlers and paint. When run ends, whether it finishes or hits
 * any exception, it switches the display to returnScreen and frees the images. If sound was
 * chosen, it also starts GameManager's looping background music.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable {
	
	public int width;
	public int height;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public MIDlet midlet;

	
	public Displayable returnScreen;

	public static boolean soundOn = false;
	public static boolean animating = true;
	public static boolean showingLogo = true;
	public static boolean showingPrompt = true;

	public Image logo;
	public Image askImage;

	/**
	 * Key codes reported for the left and right soft keys; left turns sound on and right turns it
	 * off.
	 */
	public static int softKeyLeft = -6;
	public static int softKeyRight = -7;
	private volatile Thread thread;
	public long lastFrameTime = 0;
	public static int frameMillis = 40;

	public Image logoLeft = null;
	public Image logoRight = null;

	// 控制音频
	public Player music ;
	// 背景图片
	public Image background = null;

	public Image[] logoFrames;
	/**
	 * Row of script being shown. It is static, so every instance shares it.
	 */
	public static int frameIndex = 0;
	public int[] columnX;
	public int[] rowY;
	public int[] lanes;
	public int[][] script ;


	public SplashCanvas(MIDlet midlet, Displayable returnScreen) {
		columnX= new int[] { 128, 181, 233 };
		rowY= new int[] { 16, 14, 5, 1, -3, -2, 2 };
		lanes= new int[] { 18, 15, -2, 0 };
		// Each row lists three (image, y) pairs, one per column at columnX, then a delay in
		// milliseconds at index 6. Some rows carry an eighth value that neither run nor
		// drawAnimation reads. Image -1 leaves a column empty, and 3 or 4 move the image to the
		// first or last column. Image 5 picks a variant by its y value, matched against lanes.
		script = new int[][] { { 2, rowY[6], 0, rowY[6], 1, rowY[6], 500 },
				 { 2, rowY[2], 0, rowY[2], 1, rowY[2], frameMillis },
				 { 2, rowY[1], 0, rowY[1], 1, rowY[1], frameMillis },
				 { 2, rowY[0], 0, rowY[0], 1, rowY[0], frameMillis, 2 },
				 { -1, lanes[0], -1, lanes[0], -1, lanes[0], frameMillis },
				 { -1, lanes[0], 5, lanes[0], -1, lanes[0], frameMillis },
				 { -1, lanes[0], 5, lanes[1], -1, lanes[0], frameMillis },
				 { -1, lanes[0], 5, lanes[2], -1, lanes[0], frameMillis },
				 { -1, lanes[0], 5, lanes[3], -1, lanes[0], frameMillis + 0 },
				 { -1, lanes[0], 5, lanes[0], -1, lanes[0], frameMillis },
				 { -1, lanes[0], 5, lanes[1], 5, lanes[0], frameMillis, 1 },
				 { -1, lanes[0], 5, lanes[2], 5, lanes[1], frameMillis },
				 { 5, lanes[0], 5, lanes[3], 5, lanes[2], frameMillis },
				 { 5, lanes[1], 5, lanes[0], 5, lanes[3], frameMillis },
				 { 5, lanes[2], 5, lanes[1], 5, lanes[0], frameMillis },
				 { 5, lanes[3], 5, lanes[2], 5, lanes[1], frameMillis },
				 { 5, lanes[0], 5, lanes[3], 5, lanes[2], frameMillis },
				 { 5, lanes[1], 5, lanes[0], 5, lanes[3], frameMillis },
				 { 5, lanes[2], 2, rowY[0], 5, lanes[0], frameMillis },
				 { 5, lanes[3], 2, rowY[1], 5, lanes[1], frameMillis },
				 { 5, lanes[0], 2, rowY[2], 5, lanes[2], frameMillis },
				 { 5, lanes[1], 2, rowY[3], 5, lanes[3], frameMillis },
				 { 5, lanes[2], 2, rowY[4], 5, lanes[0], frameMillis },
				 { 5, lanes[3], 2, rowY[5], 5, lanes[1], frameMillis },
				 { 3, rowY[0], 2, rowY[6], 5, lanes[2], frameMillis },
				 { 3, rowY[1], 2, rowY[6], 5, lanes[3], frameMillis },
				 { 3, rowY[2], 2, rowY[6], 5, lanes[0], frameMillis },
				 { 3, rowY[3], 2, rowY[6], 5, lanes[1], frameMillis },
				 { 3, rowY[4], 2, rowY[6], 5, lanes[2], frameMillis },
				 { 3, rowY[5], 2, rowY[6], 5, lanes[3], frameMillis },
				 { 4, rowY[0], 2, rowY[6], 3, rowY[6], frameMillis },
				 { 4, rowY[1], 2, rowY[6], 3, rowY[6], frameMillis },
				 { 4, rowY[2], 2, rowY[6], 3, rowY[6], frameMillis},
				 { 4, rowY[6], 2, rowY[6], 3, rowY[6], 1000 } };

		super.setFullScreenMode(true);
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		// Layout uses a fixed 360 by 360 area, not the canvas size.
		this.width = 360;
		this.height = 360;

		this.loadImages();
		this.loadMusic();

		Display.getDisplay(midlet).setCurrent(this);

		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/**
	 * Only clears the thread reference; run does not read it.
	 */
	private synchronized void stopThread() {
		if (this.thread != null) {
			this.thread = null;
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Keys count only while the prompt shows. Either soft key ends the prompt, which lets run
		// leave its waiting loop.
		if (showingPrompt ) {
			if (keyCode == softKeyLeft) {
				soundOn = true;
				GameManager.soundOn=soundOn;
				animating = true;
				showingPrompt = false;
			} else if (keyCode == softKeyRight) {
				soundOn = false;
				GameManager.soundOn=soundOn;
				animating = true;
				showingPrompt = false;
			}
		}
	}
	
	public final void keyReleased(int keyCode) {
	}
	
	public final void paint(Graphics g) {
		// Screens wider than 360 get only a black background and a message, centred within the
		// fixed 360 width.
		if (this.getWidth()<=360) {
			g.setClip(0, 0, this.width, this.height);
			
			if (showingLogo) {				
				g.setColor(0x000000);
				g.fillRect(0, 0, this.width, this.height);
				g.drawImage(this.logo, this.width/2, this.height/2, 3);
				
			} else if (showingPrompt) {
				g.setColor(0x000000);
				g.fillRect(0, 0, this.width, this.height);
				g.drawImage(this.logo, this.width/2, this.height/2, 3);
					
				// Anchor 36 is BOTTOM|LEFT, so the prompt image sits on the bottom edge, centred
				// horizontally by the x computation.
				g.drawImage(this.askImage, (this.width>>1)-(askImage.getWidth()>>1),
						this.height, 36);
				
			} else if (animating && frameIndex < script.length) {
				drawAnimation(g);
				
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			}	
		} else{
			g.setColor(0x000000);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			
			g.setColor(0xffffff);
			g.drawString("游戏暂不支持此模式", (this.width>>1)-(font.
					stringWidth("游戏暂不支持此模式")>>1), this.height>>1,
					Graphics.TOP|Graphics.LEFT);
			
		}
	}

	public final void run() {
		try{
			if (showingLogo) {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(2000);
				showingLogo = false;
			}
			
			while (showingPrompt) {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(200);
			}
				
			while (animating) {
				// Music is decided once, before the first frame: started when sound is on, closed
				// otherwise.
				if (frameIndex == 0) {
					this.toggleMusic();
				}
				this.repaint();
				this.serviceRepaints();
				// Each row stays on screen for its own delay, for example 500 ms for the first row
				// and 1000 ms for the last.
				Thread.sleep(script[frameIndex][6]);

				frameIndex++;
				// If less than frameMillis has passed since the previous frame's mark, run sleeps
				// for the remainder.
				if ( lastFrameTime != 0) {
				    long elapsed = System.currentTimeMillis() - lastFrameTime;

				    if (elapsed < frameMillis) {
				        Thread.sleep(frameMillis - elapsed);
				    }
				}
				lastFrameTime = System.currentTimeMillis();
				if (frameIndex >= script.length)
					animating = false;
			}
		}catch (Exception e){					
		} finally {
			// Runs even after an interrupted sleep or a drawing error, so the return screen
			// replaces the splash whenever returnScreen is set.
			this.stopThread();
			if (returnScreen != null) {
				Display.getDisplay(midlet).setCurrent(returnScreen);
				this.releaseImages();
				if(GameManager.soundOn){
					GameManager.music[GameManager.soundIndex].play(true);
				}
			}
		}
	
	}

	private void loadImages() {
		try {
			logo = Image.createImage("/Image/logo/gameLogo.png");
			askImage = Image.createImage("/Image/logo/soundAsk.png");
			background = Image.createImage("/Image/logo/bg.png");
			logoFrames = new Image[6];
			// An exception stops loading at that point and leaves the later images null.
			for (int i = 0; i < 6; i++) {
				logoFrames[i] = Image.createImage("/Image/logo/logo"+i+".png");
			}			
			logoLeft = Image.createImage("/Image/logo/logo51.png");
			logoRight = Image.createImage("/Image/logo/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
			
		} 
	}
	
	private void loadMusic() {
		try {
			this.music = Manager.createPlayer(
					this.midlet.getClass().getResourceAsStream(
							"/Image/logo/sound1.mid"),
					"audio/midi");
			this.music.realize();
			VolumeControl vc = (VolumeControl) music
					.getControl("VolumeControl");// 设置音量
			if (vc != null) {
				// VolumeControl levels run from 0 to 100, so 60 is a little above half volume.
				vc.setLevel(60);
			}
		} catch (Exception e) {
		}
	}
	
	private void toggleMusic() {
		try {
			
			if (!soundOn) {
				// With sound off the splash player is closed and dropped, so releaseImages later
				// skips it.
				this.music.close();
				this.music = null;	
			}else{
				if (this.music == null) {
				} else {
					this.music.start();
				}
			}			
		} catch (Exception e) {
		}
	}
	
	private void releaseImages() {
		
		logo = null;
		askImage =null;
		background = null;
		logoFrames = null;
		logoLeft = null;
		logoRight = null;
		if (this.music!=null){
			music.close();
			music=null;
		}
		
	}
	
	private void drawAnimation(Graphics g) {
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0x1b1b1b);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		
		g.drawImage(this.background, this.width>>1, this.height>>1, 3);
		
		// Column i uses script values i*2 and i*2+1. With image 5 the y value only chooses the
		// image: lanes[0] gives the left image, lanes[1] logoFrames[5], lanes[2] the right image,
		// and lanes[3] draws nothing.
		for (int i = 0; i < 3; i++) {
			if (script[frameIndex][i * 2] != -1) {
				int x = columnX[i];
				if (script[frameIndex][i * 2] == 3) {
					x = columnX[0];
				} else if (script[frameIndex][i * 2] == 4) {
					x = columnX[2];
				}
				if (script[frameIndex][i * 2] == 5) {
					// Shifts the second and third columns one pixel left when they draw the left
					// or right image.
					int[] offsets = { 0, -1, -1 };
					if (script[frameIndex][i * 2 + 1] == lanes[0]) {
						g.drawImage(logoLeft, x + offsets[i], this.height>>1, 17);
					} else if (script[frameIndex][i * 2 + 1] == lanes[1]) {
						g.drawImage(logoFrames[script[frameIndex][i * 2]],
								x, this.height>>1, 3);
					} else if (script[frameIndex][i * 2 + 1] == lanes[2]) {
						g.drawImage(logoRight, x + offsets[i], this.height>>1, 17);
					}
				} else {
					// Addition binds before the shift, so y is (offset + 360) >> 1. An offset of
					// 16 gives 188. Anchor 3 centres the image on that point.
					g.drawImage(logoFrames[script[frameIndex][i * 2]],
							x, script[frameIndex][i * 2 + 1]+this.height>>1, 3);
				}
			}
		}
	}
	
	public final void pointerPressed(int x,int y){
		// Two 22 by 22 areas at y 298, one at x 0 and one at x 218, choose sound on or off. Unlike
		// keyPressed, this does not check showingPrompt.
		if (hitTest(x,y,1,1, 0, 298, 22, 22)) {
				soundOn = true;
				GameManager.soundOn=soundOn;
				animating = true;
				showingPrompt = false;
				System.out.println("2");
		} else if (hitTest(x,y,1,1, 218, 298, 22, 22)) {
				soundOn = false;
				GameManager.soundOn=soundOn;
				animating = true;
				showingPrompt = false;
				System.out.println("1");
		}
		System.out.println("x ="+x+" y "+y);
	}
	
    private static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
      // Overlap test for two rectangles that counts touching edges as a hit. For example, a tap at
      // (22, 320) hits the 22 by 22 box at (0, 298).
      return !((x2 + w2 < x1) | (x2 > x1 + w1) | (y2 + h2 < y1) | (y2 > y1 + h1));
    }
}
