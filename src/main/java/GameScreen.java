/*
 * Runs a two-stage splash screen for a GameCanvas host. A menu mode draws a background with two
 * pictures along the bottom and waits for one of two keys, then a flash mode plays a timed image
 * sequence with a MIDI sound. The host calls paint each frame and forwards keys to dispatchKey,
 * and loadAssets must run before the menu is shown. A key press frees the menu images, loads the
 * sequence images and switches mode. When the sequence ends, paint calls host.setScreen(3).
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen {
	Graphics graphics;
	GameCanvas host;
	
	public final int stateMenu = 1, stateFlash = 2, stateOff = 999;
	/**
	 * mode starts at 0, which matches neither paint branch, so only the white fill appears until
	 * setMode runs; only stage 3 makes checkFinish act.
	 */
	int mode = 0, index = 0, pageIndex = 0, stage = 999, animFrame = 0;
	boolean[] flags = {false, false};
	Image bgImage, logoImage, titleImage, backgroundImage;
	Image frameBackground;
	
	int centerX = 160, centerY = 120;
	Image[] numberImages, iconImages, pictureImages = new Image[2];
	int frameA = 0, frameB = 1, frameC = 2, tickCount;
	Player player = null;

	public GameScreen(GameCanvas host, int index, int pageIndex) {
		this.host = host;
		this.index = index;
		this.pageIndex = pageIndex;
	}

	public void dispatchKey(int keyCode) {
		System.out.println("gFlag===" + mode);
		if (mode == stateMenu) {
			handleKey(keyCode);
		}
	}

	public void paint(Graphics graphics) {
		this.graphics = graphics;
		host.fillRectColor(0xffffff, 0, 0, host.screenWidth, host.screenHeight);
		drawOverlay();
		
		if (mode == stateMenu) {
			drawBackgroundScene(this.graphics);
		} else if (mode == stateFlash) {
			drawAnimation(this.graphics);
		}
		// Runs after drawing, so the same frame that sets stage to 3 also switches screens.
		checkFinish();
	}

	public void checkFinish() {
		if (stage != 1) {
			if (stage == 3) {
				setMode(999);
				host.setScreen(3);
			}
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void drawOverlay() {}

	public void loadAssets() {
		loadImages();
	}

	public void clearBackground() {
		bgImage = null;
	}

	public void drawBackground() {
		graphics.drawImage(bgImage, (host.screenWidth - bgImage.getWidth()) / 2, 
			(host.screenHeight - bgImage.getHeight()) / 2, graphics.LEFT | graphics.TOP);
	}

	public void drawLogo() {
		this.graphics.setColor(0xffffff);
		this.graphics.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
		this.graphics.drawImage(this.logoImage, (this.host.screenWidth - this.logoImage.getWidth()) / 2, 
			(this.host.screenHeight - this.logoImage.getHeight()) / 2, this.graphics.LEFT | this.graphics.TOP);
	}

	public void drawTitle() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
		this.graphics.drawImage(this.titleImage, (this.host.screenWidth - this.titleImage.getWidth()) / 2, 
			(this.host.screenHeight - this.titleImage.getHeight()) / 2, this.graphics.LEFT | this.graphics.TOP);
	}

	void handleKey(int keyCode) {
		System.out.println("keyCode===" + keyCode);
		// Both keys take the same path and differ only in volume: -6 sets 2, giving a sound level
		// of 50, while -7 sets 0, so playSound only stops the player. pictureImages is nulled
		// here, and switching to stateFlash keeps the menu from being painted again.
		if (keyCode == -6) {
			host.volumeLevel = 2;
			releaseImages();
			loadGameImages();
			animFrame = 40;
			animFrame = 0;
			setMode(stateFlash);
			System.out.println("1111111");
		} else if (keyCode == -7) {
			host.volumeLevel = 0;
			releaseImages();
			loadGameImages();
			animFrame = 40;
			animFrame = 0;
			setMode(stateFlash);
			System.out.println("22222");
		}
	}

	void drawBackgroundScene(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, host.screenWidth, host.screenHeight);
		// Anchor 17 is HCENTER|TOP, so the image is centered horizontally with its top edge 20
		// pixels down.
		graphics.drawImage(backgroundImage, host.screenWidth / 2, 20, 17);
		drawBottomImages(graphics);
	}

	public void loadImages() {
		if (backgroundImage == null) {
			try {
				backgroundImage = Image.createImage("/sjm/" + 3 + ".png");
			} catch (IOException ex) {}
		}
		loadIcons();
	}

	/**
	 * tickCount rises once per paint. Ticks 1 to 19 show number images 0, 1 and 2, ticks 20 to 39
	 * cycle the icons, ticks 40 to 59 show number images 3, 0 and 4, and tick 60 ends the
	 * sequence. Anchor 3 centers each image on its point, around y 132.
	 */
	public void drawAnimation(Graphics graphics) {
		tickCount++;
		graphics.drawImage(frameBackground, centerX, centerY, 3);
		
		if (tickCount < 20) {
			// Only tick 2 starts the sound, so it plays once per sequence.
			if (tickCount == 2) {
				playSound(host.volumeLevel);
			}
			graphics.drawImage(numberImages[0], centerX - numberImages[0].getWidth() - 2, centerY + 12, 3);
			graphics.drawImage(numberImages[1], centerX + 2, centerY + 12, 3);
			graphics.drawImage(numberImages[2], centerX + numberImages[2].getWidth() + 6, centerY + 12, 3);
		} else if (tickCount < 40) {
			graphics.drawImage(iconImages[frameA], centerX - iconImages[0].getWidth() - 2, centerY + 12, 3);
			graphics.drawImage(iconImages[frameB], centerX + 2, centerY + 12, 3);
			graphics.drawImage(iconImages[frameC], centerX + iconImages[0].getWidth() + 6, centerY + 12, 3);
			
			// Each index wraps at 3, and because they start at 0, 1 and 2 they stay distinct, e.g.
			// 0,1,2 then 1,2,0.
			frameA = (frameA + 1) % 3;
			if (frameA == 0) frameA = 0;
			frameB = (frameB + 1) % 3;
			if (frameB == 0) frameB = 0;
			frameC = (frameC + 1) % 3;
			if (frameC == 0) frameC = 0;
		} else if (tickCount < 60) {
			graphics.drawImage(numberImages[3], centerX - numberImages[3].getWidth() - 3, centerY + 12, 3);
			graphics.drawImage(numberImages[0], centerX + 2, centerY + 12, 3);
			graphics.drawImage(numberImages[4], centerX + numberImages[4].getWidth() + 7, centerY + 12, 3);
		} else if (tickCount >= 60) {
			// Closing frees the player, and stage 3 makes checkFinish leave this screen in the
			// same paint.
			if (player != null) player.close();
			player = null;
			releaseGameImages();
			stage = 3;
		}
	}

	public void drawBottomImages(Graphics graphics) {
		// Drawing is clipped to the bottom 100 pixels. pictureImages[1] sits at the top of that
		// band and pictureImages[0] 45 pixels lower, both centered on x 160.
		graphics.setClip(0, host.screenHeight - 100, host.screenWidth, 100);
		graphics.drawImage(pictureImages[0], centerX - pictureImages[0].getWidth() / 2, 
			host.screenHeight - 55, 20);
		graphics.drawImage(pictureImages[1], centerX - pictureImages[1].getWidth() / 2, 
			host.screenHeight - 100, 20);
	}

	public void loadIcons() {
		try {
			// loadImage returns null instead of throwing, so a missing picture does not skip
			// loadSound.
			for (int i = 0; i < 2; i++) {
				pictureImages[i] = loadImage("s" + i);
			}
			loadSound();
		} catch (Exception ex) {}
	}

	public void releaseImages() {
		backgroundImage = null;
		pictureImages = null;
	}

	public Image loadImage(String name) {
		try {
			return Image.createImage("/img/logo/" + name + ".png");
		} catch (Exception ex) {
			System.out.println("load_Image:" + name + " don't exist!");
			return null;
		}
	}

	/**
	 * Number images come from files 0 to 4 and icons from files 5 to 7; resetting tickCount
	 * restarts the timeline.
	 */
	public void loadGameImages() {
		try {
			frameBackground = loadImage("bg");
			numberImages = new Image[5];
			for (int i = 0; i < numberImages.length; i++) {
				numberImages[i] = loadImage("" + i);
			}
			iconImages = new Image[3];
			for (int i = 0; i < iconImages.length; i++) {
				iconImages[i] = loadImage("" + (i + 5));
			}
		} catch (Exception ex) {}
		tickCount = 0;
	}

	public void releaseGameImages() {
		frameBackground = null;
		numberImages = null;
		iconImages = null;
	}

	/**
	 * Stops current playback, then realizes and prefetches the player, sets the level to 25 times
	 * volume and plays once. A volume of 0 or less only stops playback. If loadSound failed,
	 * player is null and nothing plays.
	 */
	public synchronized void playSound(int volume) {
		if (volume > 0) {
			try {
				stopSound();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (player != null) {
					player.realize();
					player.prefetch();
					VolumeControl vc = (VolumeControl) 
						player.getControl("VolumeControl");
					vc.setLevel(25 * volume);
					player.setLoopCount(1);
					player.start();
				}
			} catch (MediaException ex) {}
		} else {
			stopSound();
		}
	}

	public void stopSound() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the player only once; later calls keep the existing one.
	 */
	private void loadSound() {
		try {
			if (player == null) {
				player = Manager.createPlayer(getClass().getResourceAsStream("/sound/g.mid"), "audio/midi");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
