/*
 * Runs a menu-driven quiz game on a 360 by 360 canvas. One background thread samples the keys,
 * handles input for the current screen id, repaints, and then waits 50 ms. Screen changes go
 * through setScreen, which records a target id and flag bits. updateLoading later runs the old
 * screen's exit hook and the new screen's enter hook, sometimes behind a progress bar that a
 * second thread animates, and only then switches the id. Hooks fill a shared static image cache
 * lazily and free it by nulling slots, and story, competition and gallery modes turn text tables
 * into Vectors of fields that are passed to the shared CommandMessage parser.
 */
package unnamed;

import Game.Mid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in instance, and much of the game
 * state is static and read from anywhere through that reference or the static fields.
 */
public final class GameManager extends Canvas implements Positions, Runnable {

	/**
	 * Receives exit() when the loop ends or when an exit screen confirms.
	 */
	public Mid midlet;
	public static GameManager instance;
	/**
	 * Shared parser whose fields (type, showTitle, showChoices, showAnswer, backgroundNum, picture
	 * fields) the draw and input code read after each parseCommand, handle or applyPageById call.
	 */
	public static CommandMessage textLoader = new CommandMessage();
	public static ScoreCalculator logic;
	private boolean settingsOpen;
	/**
	 * While true, paint and handleInput show and answer a yes/no prompt for screen 2 or 11 in
	 * place of that screen.
	 */
	private boolean exitConfirm = false;
	/**
	 * Set by hideNotify or by key 64 during play; while set, the only input handled is key 64,
	 * which resumes.
	 */
	private boolean paused;
	public static MusicPlayer[] music = new MusicPlayer[3];
	/**
	 * Index of the music track that play and stopPlayback act on: 0 in the intro and menus, 1 in
	 * story, competition and settings.
	 */
	public static int soundIndex = 0;

	public static boolean soundOn;

	public SpriteAnimator hmbbAnim;
	public SpriteAnimator pdxAnim;
	public SpriteAnimator zygAnim;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int cjkWidth;
	public static final int lineHeight;
	/**
	 * Id that paint and handleInput switch on; it changes only in updateLoading and in the
	 * difficulty menu's back key.
	 */
	public byte screen;

	/**
	 * The screen being left, captured by setScreen so its exit hook can run and the difficulty
	 * menu can step back to it.
	 */
	private byte lastScreen;
	private byte pendingScreen;
	public byte lastChoice;
	/**
	 * Bits from setScreen: 1 shows the progress bar, 2 runs the exit hook of the old screen, 4
	 * runs the enter hook of the new one, 8 stops music first and 16 starts it after loading.
	 */
	public int pendingFlags;
	/**
	 * Set by start game, or by continue when there is no save, so enterStory resets quiz state,
	 * scores and pageIndex; both enter methods clear it.
	 */
	public boolean loadNeeded;
	/**
	 * loaded means the hooks have run; loading stays true from setScreen until updateLoading
	 * switches the screen, and paint shows only the loading view during that time.
	 */
	public boolean loaded;
	public boolean loading;
	public boolean showProgress;

	public int loadingFrame;
	/**
	 * Runs from 0 to 240 and doubles as the pixel width of the bar fill; progressStep is added on
	 * each tick of the bar thread.
	 */
	public int progress = 0;
	public int progressStep = 1;

	// intro animation positions
	public static int ringX;
	public static int ringX2;
	public static int ringY;
	public static int titleX;
	public static int titleY;
	public static int bgX;
	public static int bgY;
	public static int lanternX;
	public static int lanternY;
	public static int stopY;
	public static int seqX;
	public static int seqY;
	public static int seqOffset;
	public static int finalXOffset;
	public static int finalYOffset;
	public static int finalX;
	public static int finalY;
	/**
	 * Counts intro paints and drives the intro timeline; drawGallery also advances it to time its
	 * blinking arrows.
	 */
	public static int frame;
	/**
	 * Intro stage, 1 to 4, as advanced by drawScene.
	 */
	public static int phase;
	/**
	 * Becomes true once the intro prompt is first drawn; after that, any mapped key press leaves
	 * screen 14.
	 */
	public boolean anyKeyReady;
	private String[] mainMenuItems;
	private int mainMenuIndex;
	/**
	 * Help or about text split to the 360 px width; linesHeight is its total height and scrollY
	 * the offset of the first line.
	 */
	public static String[] scrollLines;
	public static int linesHeight;
	public static int scrollY;
	public static int scrollTicks;
	public static boolean dimBackground;
	public static Image bgImage;
	public static boolean autoScroll;
	/**
	 * 0 story, 1 competition, 2 gallery; case 12 of handleScreenEnter also reads it to choose the
	 * ScoreCalculator arguments.
	 */
	public int modeIndex = 0;
	private String[] modeItems;
	private String[] storyTexts;
	/**
	 * One Vector per line of the story table, holding that line's split fields; pageIndex selects
	 * the current one.
	 */
	private Vector[] storyPages;
	private int pageIndex;
	private String[] questionTexts;
	/**
	 * Source for randomPool; loadQuestionGroup reads indices up to 139, so the question table must
	 * have at least 140 lines.
	 */
	public Vector[] questionPages;
	/**
	 * Questions not yet asked in the current competition; each draw removes its entry.
	 */
	public Vector randomPool = new Vector();
	private String[] galleryTexts;
	private Vector[] galleryPages;
	private int galleryIndex;
	/**
	 * Set when the story ends with more than 13 correct answers; it unlocks competition mode and
	 * is saved.
	 */
	public static boolean storyUnlocked;
	private static Random rng;
	/**
	 * Competition difficulty 0 to 2; it picks the question range, the js text file, the background
	 * image and the level passed to QuizScreen.
	 */
	public static int difficultyIndex;
	/**
	 * Questions drawn so far in a competition; pickRandomQuestion ends the round on its eleventh
	 * call.
	 */
	public static int jsRound;
	private String[][] jsTexts;
	public Vector[] jsPages;
	public int jsIndex;
	/**
	 * False while the competition's intro pages from jsPages are shown; true switches screen 91 to
	 * competition drawing and input.
	 */
	public boolean jsDone;
	private String[] difficultyItems;
	public boolean galleryUnlocked;
	/**
	 * Gallery pages whose index is below this show their picture; the others show a locked label.
	 * It is saved along with galleryUnlocked.
	 */
	public int galleryLimit;
	private String[] settingItems;
	private int settingIndex;
	/**
	 * One slot per ResourceTable.imagePaths entry; null until getImage loads it, and null again
	 * after a release.
	 */
	public static final Object[] imageCache;
	public static boolean showingMessage;
	public static String messageText;
	/**
	 * Message waiting to be shown; paint promotes it to messageText on its next call.
	 */
	public static String pendingMessage;
	public static int messageX;
	public static final int messageBoxHeight;
	public static final int messageBoxTop;
	public static final int messageTextY;
	/**
	 * keyMask is written by the key callbacks; once per tick updateKeys copies it into keysHeld
	 * and derives the keysPressed and keysReleased edges from it.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int doubleTapKey;
	public static int lastPressedKey;
	public static int pressCount;
	public static int keyMask;
	public static int[] keyTimers;
	public Thread loopThread;
	/**
	 * Ends the run loop, which then calls midlet.exit().
	 */
	public static boolean quitRequested;
	public Image logoImage;

	static {
		font = defaultFont;
		// Width of one CJK ideograph, used to size text boxes in characters.
		cjkWidth = font.charWidth('中');
		// Square glyphs get 2 px of leading: a glyph 12 wide in a 12 px font gives 14. Otherwise
		// the font height is used unchanged.
		lineHeight = (cjkWidth == font.getHeight()) ? (cjkWidth + 2) : font.getHeight();

		ringX = 0;
		// Starts one screen width to the left of the first ring copy, so the two copies sit side
		// by side.
		ringX2 = -360;
		ringY = 0;
		titleX = 10;
		titleY = 0;
		bgX = 10;
		bgY = 0;
		lanternX = 0;
		lanternY = -114;
		// The intro background stops sliding once its top reaches y 114, and the lantern starts
		// 114 px above the screen.
		stopY = 114;
		seqX = 0;
		seqY = lineHeight;
		seqOffset = 59;
		finalXOffset = 0;
		finalYOffset = 59;
		// finalX starts at 360, so image 9, anchored by its right edge, begins flush with the
		// right border; finalY is 114 + 59 = 173.
		finalX = 360 + finalXOffset;
		finalY = stopY + finalYOffset;
		phase = 1;
		rng = new Random();

		imageCache = new Object[ResourceTable.imagePaths.length];
		// For a 14 px line height the box is 24 high, its top is at 168 so that it centres on y
		// 180, and text starts at 173.
		messageBoxHeight = lineHeight + 10;
		messageBoxTop = 180 - messageBoxHeight / 2;
		messageTextY = messageBoxTop + 5;
		keyTimers = new int[32];
	}

	/**
	 * Only records the request; the hooks and the change of screen happen later in updateLoading
	 * on the loop thread, so the caller keeps running on the old screen until then.
	 */
	public final void setScreen(byte screen, int flags) {
		// Dropping all key state keeps the press that caused the change from also acting on the
		// next screen.
		clearInputState();
		this.pendingFlags = flags;
		if ((flags & 8) != 0) {
			music[soundIndex].stopPlayback();
		}
		this.pendingScreen = screen;
		// screen still holds the current id here, because only updateLoading replaces it.
		this.lastScreen = this.screen;
		this.showProgress = (flags & 1) != 0;
		this.startLoading();
	}

	/**
	 * Builds the menu labels, registers the singleton and queues the intro screen 14 with flags 6
	 * (both hooks, no bar). It starts the loop thread last, so the first tick already sees the
	 * sounds and the pending screen.
	 */
	public GameManager(Mid midlet) {
		this.mainMenuItems = new String[] { "开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出游戏" };

		this.modeItems = new String[] { "故事模式", "竞赛模式", "画廊模式" };

		this.pageIndex = 0;

		this.difficultyItems = new String[] { "简单", "普通", "困难" };

		this.settingItems = new String[] { "返回游戏", "声音", "帮助", "回主菜单" };

		this.loopThread = new Thread(this);
		this.midlet = midlet;
		this.setFullScreenMode(true);
		instance = this;
		// Runs before initSounds; flags 6 contain neither 8 nor 16, so the still-empty music slots
		// are not touched.
		this.setScreen((byte) 14, 6);
		initSounds();
		this.loopThread.start();
	}

	public static GameManager getInstance() {
		return instance;
	}

	private static void initSounds() {
		music[0] = new MusicPlayer("/Sound/sound_0.mid", "audio/midi");
		music[1] = new MusicPlayer("/Sound/sound_1.mid", "audio/midi");
		music[2] = new MusicPlayer("/Sound/sound_3.mid", "audio/midi");
	}

	/**
	 * Opens without creating the store, so a missing store throws and counts as no save.
	 */
	private static boolean hasSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("Spongebob", false);
			boolean saved = store.getNumRecords() > 0;
			store.closeRecordStore();
			return saved;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes seven fields in a fixed order that loadGame reads back in the same order; a field
	 * added to one method must be added to the other at the same position.
	 */
	private void saveGame() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(ScoreCalculator.correctTotal);
			dos.writeInt(ScoreCalculator.money);
			dos.writeInt(textLoader.backgroundNum);
			dos.writeBoolean(galleryUnlocked);
			dos.writeInt(galleryLimit);
			System.out.println("save=" + storyUnlocked);
			dos.writeBoolean(storyUnlocked);
			dos.writeInt(pageIndex);
			RecordStore store = RecordStore.openRecordStore("Spongebob", true);
			// The first record added to a store gets id 1, so later saves overwrite that single
			// record.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			} else {
				store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}

			dos.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the fields written by saveGame. Any exception, such as a record too short for all
	 * seven fields, is swallowed, and fields read before the failure keep their new values.
	 */
	private void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("Spongebob", true);
			if (store.getNumRecords() > 0) {

				byte[] bytes = store.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				ScoreCalculator.correctTotal = dis.readInt();
				ScoreCalculator.money = dis.readInt();
				textLoader.backgroundNum = dis.readInt();
				System.out.println("read=" + textLoader.backgroundNum);
				galleryUnlocked = dis.readBoolean();
				galleryLimit = dis.readInt();
				storyUnlocked = dis.readBoolean();
				pageIndex = dis.readInt();
				dis.close();
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}

		System.out.println("logic.tRightNum=" + ScoreCalculator.correctTotal);
		System.out.println("logic.iMoney=" + ScoreCalculator.money);
		System.out.println("Index_V=" + pageIndex);
	}

	/**
	 * Resets the load handshake. With a progress bar it first loads the bar's animation frames,
	 * then starts a thread that advances progress and repaints every 30 ms while the loop thread
	 * runs the hooks in updateLoading.
	 */
	private void startLoading() {
		this.loaded = false;
		this.loading = true;
		this.progress = 0;
		this.progressStep = 1;
		if (this.showProgress) {
			for (int i = 0; i < ResourceTable.loadingImages.length; ++i) {
				getImage(ResourceTable.loadingImages[i]);
			}

			(new Thread() {
				public final void run() {
					// The loop ends only when progress is exactly 240, which is why any overshoot
					// is clamped below.
					while (progress != 240) {
						progress += progressStep;
						if (loaded) {
							if (showProgress) {
								// Once loading is done, the step becomes 10 and stays there, so
								// the bar finishes in 10 px jumps instead of 1 px.
								progressStep += 10;
								if (progressStep > 10) {
									progressStep = 10;
								}
							} else {
								progress = 240;
							}
						}

						// hold at 80% until the screen has finished loading
						while (progress * 100 / 240 > 80 && !loaded) {
							// Integer division puts the hold point at 195: 194 * 100 / 240 is 80
							// and 195 gives 81. The bar waits there until the hooks finish.
							Thread.yield();
						}

						if (progress > 240) {
							progress = 240;
						}

						try {
							// serviceRepaints blocks until paint has run; paint shows the bar
							// through drawLoading while loading is still true.
							repaint();
							serviceRepaints();
							Thread.sleep(30L);
							System.gc();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}).start();
			// Gives the new bar thread a chance to start before the caller continues.
			Thread.yield();
		}
	}

	private static void releaseIntroImages() {
		releaseImages(ResourceTable.loadingImages);
	}

	/**
	 * Called on each loop tick while loading. The first call runs the hooks and marks loaded. The
	 * switch then happens on the same call when no bar is shown, or on the first call after the
	 * bar thread has pushed progress to 240.
	 */
	private void updateLoading() {
		if (!this.loaded) {
			if ((this.pendingFlags & 2) != 0) {
				this.handleScreenExit(this.lastScreen);
			}

			if ((this.pendingFlags & 4) != 0) {
				this.handleScreenEnter(this.pendingScreen);
			}

			if (!this.showProgress) {
				this.progress = 238;
			}

			this.loaded = true;
		}

		// && binds tighter than ||, so this reads as (loaded and the bar is full) or no bar at
		// all.
		if (this.loaded && this.progress >= 240 || !this.showProgress) {
			this.loading = false;
			clearInputState();
			// The id changes only after the hooks have loaded what the new screen draws, so the
			// first paint finds its images ready.
			this.screen = this.pendingScreen;
			this.progress = 240;
			// The bar's animation frames are no longer needed once the new screen is active.
			releaseIntroImages();
			if ((this.pendingFlags & 16) != 0) {
				music[soundIndex].play(true);
			}
		}

	}

	/**
	 * With no bar the screen stays the black that paint has already filled.
	 */
	private void drawLoading(Graphics graphics) {
		if (!this.showProgress) {
			return;
		}

		fillScreen(graphics, 9623267);
		// The sprite runs along the bar: its left edge sits at x = progress and its bottom at y
		// 295 (anchor 36, bottom-left).
		graphics.drawImage(getImage(ResourceTable.loadingImages[this.loadingFrame]), 0 + this.progress, 295, 36);
		graphics.setColor(0);
		graphics.fillRect(0, 295, 360, 12);
		graphics.setColor(5484246);
		// The fill width equals progress, so it grows up to 240 px inside the 360 px black track.
		graphics.fillRect(1, 296, 1 + this.progress - 1, 10);
		// The test reads loadingFrame before the increment, so after the last frame index has been
		// drawn the counter goes back to 0.
		if (this.loadingFrame++ >= ResourceTable.loadingImages.length - 1) {
			this.loadingFrame = 0;
		}

	}

	/**
	 * Enter hooks keyed by screen id; ids without a case load nothing.
	 */
	private void handleScreenEnter(byte screen) {
		switch (screen) {

		case 1:
			return;
		case 2:
			/* 主菜单 */
			this.enterMenu();
			break;
		case 3:
			/* 选择模式 */
			loadMenuImages();
			break;
		case 6:
			/* 画廊 */
			this.loadHualangTexts();
			break;
		case 8:
			/* 帮助 */
			showText(CommandMessage.readLines("/Image/help.txt")[0], false, false, null);
			break;
		case 9:
			/* 关于 */
			showText(CommandMessage.readLines("/Image/help.txt")[1], false, false, null);
			break;
		case 11:
			enterSettings();
			break;
		// Story mode passes 40 and the story's own table 0; the other modes pass 10 and difficulty +
		// 1.
		case 12:
			QuizScreen.loadResultImages();
			if (this.modeIndex == 0) {
				logic = new ScoreCalculator(40, ScoreCalculator.correctTotal, 0);
			} else {
				logic = new ScoreCalculator(10, ScoreCalculator.correctTotal, difficultyIndex + 1);
			}
			break;
		case 14:
			/* load splash images */
			loadSceneImages();
			break;
		case 52:
			loadDifficultyMenuImages();
			break;
		case 90:
			/* 故事模式 */
			this.enterStory();
			// Story mode always uses level 90 with table 0, whatever difficulty was last chosen.
			QuizScreen.setLevel(90, 0);
			break;
		case 91:
			/* 竞赛模式 */
			this.enterCompetition();
			QuizScreen.setLevel(91, difficultyIndex + 1);
			// enterCompetition has just loaded questionPages, so it must run before loadQuestionGroup.
			this.loadQuestionGroup(difficultyIndex);
			this.loadJsTexts(difficultyIndex);
			textLoader.parseCommand(this.jsPages[this.jsIndex]);
			break;
		case 97:
		case 98:
		case 99:
			try {
				// Screens 97 to 99 draw this logo; if loading fails, logoImage keeps its previous
				// value.
				this.logoImage = Image.createImage("/Image/logo/last.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Exit hooks free the leaving screen's images; gc runs after every hook so those images can be
	 * reclaimed before the next screen loads its own.
	 */
	private void handleScreenExit(int screen) {
		switch (screen) {
		case 2:
			// Leaving the main menu also drops the arrows sheet (82) and the logo.
			this.loadPanel(false);
			break;
		case 3:
			releaseMenuImages();
			break;
		case 6:
			releaseImages(ResourceTable.galleryImages);
			releaseImageAt(82);
			break;
		case 8:
		case 9:
			releaseImageAt(ResourceTable.galleryImages[0]);
			releaseImageAt(82);
			break;
		case 11:
			leaveSettings();
			break;
		case 12:
			// The result screen is the end of both story and competition, so leaving it clears
			// game state and the result images.
			resetGame();
			QuizScreen.release();
			break;
		case 14:
			releaseSceneImages();
			break;
		case 52:
			releaseDifficultyMenuImages();
			break;
		case 90:
			resetGame();
			break;
		case 91:
			resetGame();
			break;
		}

		System.gc();
	}

	/**
	 * Preloads every intro image and selects the menu track for when the menu starts music.
	 */
	private static void loadSceneImages() {
		soundIndex = 0;
		for (int i = 0; i < ResourceTable.introImages.length; ++i) {
			getImage(ResourceTable.introImages[i]);
		}
	}

	private static void releaseSceneImages() {
		releaseImages(ResourceTable.introImages);
	}

	/**
	 * Advances the intro by one step per paint, so its timing follows the paint rate. The state is
	 * static and nothing here resets it.
	 */
	private void drawScene(Graphics graphics) {
		fillScreen(graphics, 8834027);
		graphics.drawImage(getImage(ResourceTable.introImages[0]), 0, 0, 0);
		graphics.drawImage(getImage(ResourceTable.introImages[1]), ringX, 360 + ringY, 36);
		// Both ring copies and the title are drawn only in phases 1 and 2.
		if (phase == 1 || phase == 2) {
			graphics.drawImage(getImage(ResourceTable.introImages[1]), ringX2, 360 + ringY, 36);
			graphics.drawImage(getImage(ResourceTable.introImages[2]), titleX, 50 + titleY, 0);
		}
		++frame;
		if (frame > 0 && phase == 1) {
			// During the eight frames of phase 1 the rings move 80 px in total and never reach the
			// wrap at 360.
			ringX += 10;
			ringX2 += 10;
			if (ringX > 360) {
				ringX = -360;
			}

			if (ringX2 > 360) {
				ringX2 = -360;
			}

			// The title bobs +10, -5, -5, 0 over each four frames, so it is back at titleY 0 after
			// frames 4 and 8.
			if (frame % 4 == 1) {
				titleY += 10;
			} else if (frame % 4 == 2) {
				titleY -= 5;
			} else if (frame % 4 == 3) {
				titleY -= 5;
			}

			// Phase 2 starts at frame 9.
			if (frame > 8) {
				phase = 2;
			}
		}

		if (phase == 2) {
			// Frames 11 to 19 move the title and ring 10 px per frame, frame 21 moves the title 5
			// px more, and frames 10 and 20 hold still.
			if (frame > 10 && frame < 20) {
				titleX += 10;
				titleY += 10;
				ringY += 10;
			} else if (frame > 20 && frame < 22) {
				titleX += 5;
				titleY += 5;
			}
		}

		// Phase 3 starts at frame 23 whatever phase 2 reached.
		if (frame > 22) {
			phase = 3;
		}

		if (phase == 3) {
			if (frame < 30) {
				ringY = -100;
			}

			ringX = 0;
			ringX2 = -360;
			graphics.setColor(8834027);
			// Repaints the background colour over the lower area before the sliding background
			// image is drawn.
			graphics.fillRect(0, 180 + bgY, 360, 360);
			graphics.fillRect(0, 180 + bgY, 360, 180 - 2 * ringY);
			graphics.drawImage(getImage(ResourceTable.introImages[3]), 360 + bgX, 360 + bgY, 0);
			graphics.drawImage(getImage(ResourceTable.introImages[4]), lanternX, lanternY, 0);
			// The background slides 30 px up-left per frame from frame 30: nine steps take bgY to
			// -270, so its top reaches y 90, and 90 <= 114 stops it.
			if (frame >= 30 && 360 + bgY > stopY) {
				bgX -= 30;
				bgY -= 30;
			}

			int backX = 360 + bgX;
			int backY = 360 + bgY;
			// While the background is still moving, the ring rises 18 px per frame.
			if ((backX < 340 || backY < 340) && backY > stopY) {
				ringY -= 18;
			}

			if (backY <= stopY) {
				// Once the background has stopped, the lantern drops 20 px per frame from -114;
				// the clamp below sets it to 0 and starts phase 4.
				lanternY += 20;
			}

			if (lanternY >= 0) {
				lanternY = 0;
				phase = 4;
			}
		}

		if (phase == 4) {
			if (frame >= 60 && lanternY >= 0) {
				// Parts 5 to 8 appear at frames 60, 65, 75 and 80, each 59 px to the right of the
				// one before.
				graphics.drawImage(getImage(ResourceTable.introImages[5]), seqX, seqY, 0);
			}

			if (frame >= 65) {
				graphics.drawImage(getImage(ResourceTable.introImages[6]), seqX + seqOffset, seqY, 0);
			}

			if (frame >= 75) {
				graphics.drawImage(getImage(ResourceTable.introImages[7]), seqX + 2 * seqOffset, seqY, 0);
			}

			if (frame >= 80) {
				graphics.drawImage(getImage(ResourceTable.introImages[8]), seqX + 3 * seqOffset, seqY, 0);
			}

			if (frame >= 90) {
				graphics.drawImage(getImage(ResourceTable.introImages[9]), finalX, finalY, 40);
				// From frame 90, image 9 slides left 20 px per frame and ends pinned at x 230.
				if (finalX <= 230) {
					finalX = 230;
				} else {
					finalXOffset -= 20;
					finalX = 360 + finalXOffset;
				}
			}

			// From frame 100 the prompt shows on 11 of every 15 frames, and from the first of them
			// any key advances.
			if (frame >= 100 && frame % 15 <= 10) {
				graphics.setColor(16711680);
				graphics.drawString("按任意键继续", 180 - (font.stringWidth("按任意键继续") >> 1), 320, 0);
				this.anyKeyReady = true;
			}
		}

	}

	/**
	 * true loads every main menu image; false frees them together with the arrows sheet and the
	 * logo.
	 */
	private void loadPanel(boolean load) {
		if (load) {
			for (int i = 0; i < ResourceTable.mainMenuImages.length; ++i) {
				getImage(ResourceTable.mainMenuImages[i]);
			}
		} else {
			releaseImages(ResourceTable.mainMenuImages);
			releaseImageAt(82);
			this.logoImage = null;
		}

	}

	private void enterMenu() {
		if (soundOn) {
			soundIndex = 0;
			music[soundIndex].play(true);
		}

		this.loadPanel(true);
	}

	/**
	 * Image 3 holds all seven labels stacked and image 4 their highlighted versions. Each row
	 * shows one horizontal slice through drawFrame, so a row is image height / 7 tall.
	 */
	private void drawMainMenu(Graphics graphics) {
		// Panel image 11 is drawn bottom-right at (360, 360), so its top-left is derived from its
		// size, and the list sits 40 px inside it.
		int panelX = 360 - getImage(ResourceTable.mainMenuImages[11]).getWidth();
		int panelY = 360 - getImage(ResourceTable.mainMenuImages[11]).getHeight();
		int listX = panelX + 40;
		int listY = panelY + 40;
		int itemHeight = getImage(ResourceTable.mainMenuImages[3]).getHeight();
		int itemWidth = getImage(ResourceTable.mainMenuImages[3]).getWidth();
		int itemFrameHeight = getImage(ResourceTable.mainMenuImages[3]).getHeight() / this.mainMenuItems.length;
		int arrowX = listX + itemWidth;
		graphics.drawImage(getImage(ResourceTable.mainMenuImages[0]), 0, 0, 20);
		graphics.drawImage(getImage(ResourceTable.mainMenuImages[11]), 360, 360, 40);
		graphics.drawImage(getImage(ResourceTable.mainMenuImages[9]), 0, 360, 36);

		for (int i = 0; i < this.mainMenuItems.length; ++i) {
			// The sound row also shows an on or off icon, placed just past the width of a sound
			// label string.
			if (i == 3) {
				drawFrame(graphics, getImage(ResourceTable.mainMenuImages[3]), listX, listY + i * itemFrameHeight, 0,
						i * itemFrameHeight, itemWidth, itemFrameHeight);
				if (soundOn) {
					graphics.drawImage(getImage(ResourceTable.mainMenuImages[5]), listX + font.stringWidth("声音开"),
							listY + i * itemFrameHeight, 0);
				} else {
					graphics.drawImage(getImage(ResourceTable.mainMenuImages[6]), listX + font.stringWidth("声音关"),
							listY + i * itemFrameHeight, 0);
				}
			} else {
				drawFrame(graphics, getImage(ResourceTable.mainMenuImages[3]), listX, listY + i * itemFrameHeight, 0,
						i * itemFrameHeight, itemWidth, itemFrameHeight);
			}
		}

		if (this.mainMenuIndex == 3) {
			drawHighlightRow(graphics, getImage(ResourceTable.mainMenuImages[4]), listX, listY + this.mainMenuIndex * itemFrameHeight,
					itemWidth, itemHeight, this.mainMenuItems.length, this.mainMenuIndex);
			if (soundOn) {
				graphics.drawImage(getImage(ResourceTable.mainMenuImages[7]), listX + font.stringWidth("声音开"),
						listY + this.mainMenuIndex * itemFrameHeight, 0);
			} else {
				graphics.drawImage(getImage(ResourceTable.mainMenuImages[8]), listX + font.stringWidth("声音闭"),
						listY + this.mainMenuIndex * itemFrameHeight, 0);
			}
		} else {
			drawHighlightRow(graphics, getImage(ResourceTable.mainMenuImages[4]), listX, listY + this.mainMenuIndex * itemFrameHeight,
					itemWidth, itemHeight, this.mainMenuItems.length, this.mainMenuIndex);
		}

		// Image 10 marks the selected row, just to the right of the list.
		graphics.drawImage(getImage(ResourceTable.mainMenuImages[10]), arrowX, listY + this.mainMenuIndex * itemFrameHeight, 0);
	}

	private void handleMainMenuInput() {
		// 260 is NUM2 or UP, 2056 is NUM8 or DOWN and 176 is NUM5 or either bit 16 or 32 code. The
		// index is clamped and does not wrap.
		if (isPressed(260)) {
			if (this.mainMenuIndex > 0) {
				--this.mainMenuIndex;
			}
		} else if (isPressed(2056)) {
			if (this.mainMenuIndex < this.mainMenuItems.length - 1) {
				++this.mainMenuIndex;
			}
		} else if (isPressed(176)) {
			switch (this.mainMenuIndex) {
			case 0:
				// loadNeeded makes enterStory start from page 0 with fresh scores.
				this.loadNeeded = true;
				this.setScreen((byte) 3, 6);
				break;
			case 1:
				// With a save, loadGame restores pageIndex and the scores while loadNeeded stays
				// false, so the story resumes; without a save this acts like start game.
				if (hasSave()) {
					loadGame();
				} else {
					this.loadNeeded = true;
				}

				this.setScreen((byte) 3, 6);
				break;
			case 2:
				// Flags 4 skip the main menu's exit hook, so its images stay loaded for the
				// return, which uses flags 2.
				this.setScreen((byte) 99, 4);
				break;
			case 3:
				// Toggling sound stays on the menu and starts or stops the current track at once.
				soundOn = !soundOn;
				if (soundOn) {
					music[soundIndex].play(true);
				} else {
					music[soundIndex].stopPlayback();
				}
				break;
			case 4:
				this.setScreen((byte) 8, 4);
				break;
			case 5:
				this.setScreen((byte) 9, 4);
				break;
			case 6:
				this.setScreen((byte) 98, 4);
			}
		}

	}

	/**
	 * Splits at the 360 px width using '^' as the separator passed to splitText, and restarts
	 * scrolling at the top.
	 */
	private static void showText(String text, boolean dim, boolean auto, Image image) {
		scrollLines = QuizScreen.splitText(text, font, 360, '^');
		linesHeight = scrollLines.length * lineHeight;
		scrollY = 0;
		scrollTicks = 0;
		dimBackground = dim;
		bgImage = image;
		autoScroll = auto;
	}

	private static void scrollText() {
		int bottom;
		// Short text drifts down 2 px per frame until its bottom reaches 252; text taller than the
		// screen is pulled up until its bottom is within 360. Five 14 px lines stop at scrollY
		// 182.
		if ((bottom = scrollY + linesHeight) < 252) {
			scrollY += 2;
			// Auto-scrolling text closes itself after more than 40 drifting frames.
			if (autoScroll && scrollTicks++ > 40) {
				finishText();
			}
		} else if (bottom > 360) {
			scrollY -= 2;
		}

	}

	/**
	 * Frees the background image by finding its cache slot.
	 */
	private static void finishText() {
		scrollLines = null;
		releaseImage(bgImage);
		bgImage = null;
	}

	private static void drawText(Graphics graphics) {
		if (dimBackground) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 360, 360);
		}

		if (bgImage != null) {
			graphics.drawImage(bgImage, 180, 180, 3);
		}

		for (int i = 0; i < scrollLines.length; ++i) {
			graphics.setColor(-1);
			// Anchor 17 (top, horizontal centre) centres each line on x 180.
			graphics.drawString(scrollLines[i], 180, i * lineHeight + scrollY, 17);
		}

	}

	private static void loadMenuImages() {
		int i;
		for (i = 0; i < ResourceTable.subMenuHighlightImages.length; ++i) {
			getImage(ResourceTable.subMenuHighlightImages[i]);
		}

		for (i = 0; i < ResourceTable.subMenuModeImages.length; ++i) {
			getImage(ResourceTable.subMenuModeImages[i]);
		}

		for (i = 0; i < ResourceTable.subMenuOptionImages.length; ++i) {
			getImage(ResourceTable.subMenuOptionImages[i]);
		}

	}

	/**
	 * Also stops the current track, so leaving the mode menu is silent until the next screen plays
	 * music.
	 */
	private static void releaseMenuImages() {
		if (music[soundIndex] != null) {
			music[soundIndex].stopPlayback();
		}

		releaseImages(ResourceTable.subMenuHighlightImages);
		releaseImages(ResourceTable.subMenuModeImages);
		releaseImages(ResourceTable.subMenuOptionImages);
		releaseImageAt(92);
		releaseImageAt(82);
	}

	private void drawModeMenu(Graphics graphics) {
		int[][] panelPositions1 = new int[][] {
				{ 360 - getImage(ResourceTable.subMenuHighlightImages[0]).getWidth() - 2, 10 },
				{ 6, 180 - (getImage(ResourceTable.subMenuHighlightImages[1]).getHeight() >> 1) },
				{ 360 - getImage(ResourceTable.subMenuHighlightImages[2]).getWidth(),
						360 - getImage(ResourceTable.subMenuHighlightImages[2]).getHeight() - 2 } };
		// + binds tighter than >>, so the first y is (10 + height of highlight image 0) >> 1.
		int[][] panelPositions2 = new int[][] { { 360 - getImage(ResourceTable.subMenuHighlightImages[3]).getWidth() - 2,
				10 + getImage(ResourceTable.subMenuHighlightImages[0]).getHeight() >> 1 }, { 6, 180 }, {
						360 - getImage(ResourceTable.subMenuHighlightImages[5]).getWidth(), 360 - getImage(ResourceTable.subMenuHighlightImages[2]).getHeight() + 20 } };
		// Image 92 is the full-screen background shared with the difficulty menu, and both exit
		// hooks free it.
		graphics.drawImage(getImage(92), 0, 0, 20);

		for (int i = 0; i < ResourceTable.subMenuHighlightImages.length; ++i) {
			if (i < 3) {
				graphics.drawImage(getImage(ResourceTable.subMenuHighlightImages[i]), panelPositions1[i][0], panelPositions1[i][1], 0);
			} else {
				graphics.drawImage(getImage(ResourceTable.subMenuHighlightImages[i]), panelPositions2[i - 3][0], panelPositions2[i - 3][1], 0);
			}
		}

		// The selected mode's images are drawn over its slots from both position sets.
		graphics.drawImage(getImage(ResourceTable.subMenuModeImages[this.modeIndex]), panelPositions1[this.modeIndex][0],
				panelPositions1[this.modeIndex][1], 0);
		graphics.drawImage(getImage(ResourceTable.subMenuOptionImages[this.modeIndex]), panelPositions2[this.modeIndex][0],
				panelPositions2[this.modeIndex][1], 0);
		drawBackArrow(graphics, 0, 360);
		drawNextArrow(graphics, 360, 360);
	}

	private void handleModeInput() {
		// Mode changes use flags 7: progress bar, exit hook 3 (frees the sub-menu images and stops
		// music) and the new screen's enter hook.
		if (isPressed(260)) {
			if (this.modeIndex > 0) {
				--this.modeIndex;
			}
		} else if (isPressed(2056)) {
			if (this.modeIndex < this.modeItems.length - 1) {
				++this.modeIndex;
			}
		} else if (isPressed(176)) {
			switch (this.modeIndex) {
			case 0:
				// lastChoice is the screen that settings returns to.
				this.lastChoice = 90;
				this.setScreen((byte) 90, 7);
				break;
			case 1:
				if (storyUnlocked) {
					// Clears competition counters and frees story images before the difficulty
					// menu loads.
					resetGame();
					this.setScreen((byte) 52, 7);
				} else {
					setPendingMessage(" 完成故事模式，方可开启");
				}
				break;
			case 2:
				if (this.galleryUnlocked) {
					resetGame();
					this.setScreen((byte) 6, 7);
				} else {
					setPendingMessage("亚运画廊模式未开启");
				}
			}
		} else if (isPressed(64)) {
			this.setScreen((byte) 2, 4);
		}

	}

	/**
	 * Rebuilds the story, question and gallery tables each time story or competition mode is
	 * entered; each line becomes a Vector of the fields splitPipes returns.
	 */
	private void loadStoryTexts() {
		this.storyTexts = CommandMessage.readLines("/Image/juqing.txt");
		this.storyPages = new Vector[this.storyTexts.length];

		for (int i = 0; i < this.storyPages.length; ++i) {
			this.storyPages[i] = new Vector();
			String[] parts = CommandMessage.splitPipes(this.storyTexts[i]);

			for (int j = 0; j < parts.length; ++j) {
				this.storyPages[i].addElement(parts[j]);
			}
		}

		this.questionTexts = CommandMessage.readLines("/Image/wenti.txt");
		this.questionPages = new Vector[this.questionTexts.length];

		for (int i = 0; i < this.questionPages.length; ++i) {
			this.questionPages[i] = new Vector();
			String[] parts = CommandMessage.splitPipes(this.questionTexts[i]);

			for (int j = 0; j < parts.length; ++j) {
				this.questionPages[i].addElement(parts[j]);
			}
		}

		this.galleryTexts = CommandMessage.readLines("/Image/hualang.txt");
		this.galleryPages = new Vector[this.galleryTexts.length];

		for (int i = 0; i < this.galleryPages.length; ++i) {
			this.galleryPages[i] = new Vector();
			String[] parts = CommandMessage.splitPipes(this.galleryTexts[i]);

			for (int j = 0; j < parts.length; ++j) {
				this.galleryPages[i].addElement(parts[j]);
			}
		}

	}

	/**
	 * textLoader.type picks the input scheme: 0 and 2 page through text with key 144 (NUM5 or bit
	 * 16), 1 is a multiple-choice question, and 3 advances at once.
	 */
	private void handleStoryInput() {
		switch (textLoader.type) {
		case 0:
			if (isPressed(144)) {
				if (QuizScreen.textPage < QuizScreen.textPages.length - 1) {
					++QuizScreen.textPage;
				} else {
					// On screen 91 before jsDone, this handler pages through the competition
					// intro, so the last page moves on to the next js page.
					if (this.screen == 91) {
						this.nextJsPage();
					} else {
						this.advanceDialog();
					}

					QuizScreen.textPage = 0;
					QuizScreen.titlePage = 0;
				}
			}
			break;
		case 1:
			if (isPressed(513)) {
				if (QuizScreen.titlePage > 0) {
					--QuizScreen.titlePage;
				}
			} else if (isPressed(1026)) {
				if (QuizScreen.titlePage < QuizScreen.titlePages.length - 1) {
					++QuizScreen.titlePage;
				}
			} else if (isPressed(260) && !QuizScreen.judged) {
				if (QuizScreen.selectedIndex > 0) {
					--QuizScreen.selectedIndex;
				}
			} else if (isPressed(2056) && !QuizScreen.judged) {
				if (QuizScreen.selectedIndex < textLoader.showChoices.length - 1) {
					++QuizScreen.selectedIndex;
				}
			} else if (isPressed(176)) {
				// A question is judged once; one that ran out of time stays wrong.
				if (!QuizScreen.judged) {
					// Judging stops the timer and compares the selection with the index
					// choiceIndex derives from the answer field.
					QuizScreen.judged = true;
					QuizScreen.isTimer = false;
					if (QuizScreen.selectedIndex == CommandMessage.choiceIndex(textLoader.showAnswer)) {
						QuizScreen.isRight = true;
					} else {
						QuizScreen.isRight = false;
					}
				}

				// Awarding needs showResult to be set already, so the press that judges does not
				// also advance unless the result was already showing.
				if (QuizScreen.showResult && QuizScreen.judged && isPressed(176)) {
					if (QuizScreen.isRight) {
						++ScoreCalculator.correctTotal;
						ScoreCalculator.money += ScoreCalculator.clamp(50);
					}

					this.advanceDialog();
					QuizScreen.titlePage = 0;
				}
			} else if (isPressed(1048576)) {
				if (!QuizScreen.judged) {
					// # costs 400 and moves the selection to the correct answer without judging
					// it.
					if (ScoreCalculator.money >= 400) {
						ScoreCalculator.money -= 400;
						QuizScreen.selectedIndex = CommandMessage.choiceIndex(textLoader.showAnswer);
					} else {
						setPendingMessage("金钱不足");
					}
				}
			} else if (isPressed(524288) && !QuizScreen.isRight && QuizScreen.judged) {
				// * costs 600 and, after a wrong answer, restarts the question timer and clears
				// the judgement.
				if (ScoreCalculator.money >= 600) {
					ScoreCalculator.money -= 600;
					QuizScreen.setLevel(this.screen, difficultyIndex + 1);
					QuizScreen.isTimer = true;
					QuizScreen.timeOver = false;
					QuizScreen.judged = false;
					QuizScreen.showResult = false;
				} else {
					setPendingMessage("金钱不足");
				}
			}
			break;
		case 2:
			if (isPressed(144)) {
				if (QuizScreen.textPage < QuizScreen.textPages.length - 1) {
					++QuizScreen.textPage;
				} else {
					this.advanceDialog();
					QuizScreen.textPage = 0;
				}
			}
			break;
		case 3:
			this.advanceDialog();
		}

	}

	/**
	 * Starts the story track when sound is on. It then resets progress if loadNeeded, loads the
	 * tables, hands the current page to the parser and loads the HUD images and three animations.
	 */
	private void enterStory() {
		if (soundOn) {
			soundIndex = 1;
			music[soundIndex].play(true);
		}

		if (this.loadNeeded) {
			QuizScreen.reset();
			ScoreCalculator.reset();
			this.pageIndex = 0;
		}

		this.loadStoryTexts();
		// A save written after the last page holds pageIndex equal to the page count, so
		// continuing reopens the last page.
		if (this.pageIndex >= this.storyPages.length) {
			this.pageIndex = this.storyPages.length - 1;
		}

		System.out.println(new StringBuffer().append("jqV=").append(this.storyPages.length).toString());
		System.out.println(new StringBuffer().append("Index_V=").append(this.pageIndex).toString());
		textLoader.handle(this.storyPages[this.pageIndex]);

		for (int i = 0; i < ResourceTable.hudImages.length; ++i) {
			getImage(ResourceTable.hudImages[i]);
		}

		this.hmbbAnim = new SpriteAnimator(SpriteData.load("/Animation/hmbb.anim"));
		getImage(93);
		this.pdxAnim = new SpriteAnimator(SpriteData.load("/Animation/pdx.anim"));
		this.zygAnim = new SpriteAnimator(SpriteData.load("/Animation/zyg.anim"));
		this.loadNeeded = false;
	}

	/**
	 * Stops music, frees every quiz and HUD image and resets the story, gallery and competition
	 * counters; it runs when story, competition or results are left and before difficulty or
	 * gallery is entered.
	 */
	public final void resetGame() {
		if (music[soundIndex] != null) {
			music[soundIndex].stopPlayback();
		}

		releaseImages(ResourceTable.questionImages);
		releaseImages(ResourceTable.hudImages);
		releaseImages(ResourceTable.selectionImages);
		releaseImages(ResourceTable.ratingImages);
		releaseImageAt(93);
		releaseImageAt(94);
		releaseImageAt(95);
		releaseImages(ResourceTable.difficultyImages);
		this.pageIndex = 0;
		this.galleryIndex = 0;
		this.jsIndex = 0;
		jsRound = 0;
		this.jsDone = false;
		QuizScreen.showOptions = false;
		soundIndex = 0;

		System.gc();
	}

	private static void drawDialog(Graphics graphics) {
		graphics.setColor(-1);
		QuizScreen.draw(graphics, textLoader);
	}

	private void handleDialogInput() {
		if (textLoader.type == 3) {
			// Type 3 pages move on at once, and the rest of the input is still handled in the same
			// tick.
			this.advanceDialog();
		}

		if (!QuizScreen.showOptions) {
			if (isPressed(32)) {
				// Flags 4 skip this screen's exit hook, so story images and state survive;
				// settings returns with flags 2 and does not rerun enterStory.
				this.setScreen((byte) 11, 4);
			} else if (isPressed(64)) {
				// Pausing selects track 1 and stops it; resuming plays that track again.
				this.paused = true;
				clearInputState();
				if (soundOn) {
					soundIndex = 1;
					music[soundIndex].stopPlayback();
				}
			} else {
				this.handleStoryInput();
			}
		}

	}

	/**
	 * Clears all per-question state before moving on. The game is saved after every page so
	 * continuing resumes there. backgroundNum is 1-based, and 0 means there is no image to release.
	 */
	private void advanceDialog() {
		QuizScreen.showResult = false;
		QuizScreen.judged = false;
		QuizScreen.isTimer = false;
		QuizScreen.isRight = false;
		QuizScreen.timeOver = false;
		QuizScreen.resultFlow = 0;
		QuizScreen.selectedIndex = 0;
		QuizScreen.resetAnimation();
		QuizScreen.setLevel(90, 0);
		// backgroundNum still belongs to the page being left, because parseCommand below replaces
		// it.
		++this.pageIndex;
		if (textLoader.backgroundNum > 0) {
			releaseImageAt(ResourceTable.backgroundImages[textLoader.backgroundNum - 1]);
		}

		if (this.pageIndex < this.storyPages.length) {
			// stage keeps the type of the page being left before the next page is parsed.
			QuizScreen.stage = textLoader.type;
			textLoader.parseCommand(this.storyPages[this.pageIndex]);
			QuizScreen.releasePageImages(textLoader);
			this.saveGame();
		} else {
			// 14 or more correct answers unlock competition mode.
			if (ScoreCalculator.correctTotal > 13) {
				storyUnlocked = true;
			}

			this.saveGame();
			// Flags 7 run exit hook 90, whose resetGame zeroes pageIndex only after the save
			// above.
			this.setScreen((byte) 12, 7);
		}

	}

	/**
	 * Loads one of three competition intro files; levels other than 0 to 2 leave jsPages as it
	 * was.
	 */
	private void loadJsTexts(int level) {
		this.jsTexts = new String[3][];
		String[] parts;
		switch (level) {
		case 0:
			this.jsTexts[0] = CommandMessage.readLines("/Image/Wenti/js/js01.txt");
			this.jsPages = new Vector[this.jsTexts[0].length];

			for (int i = 0; i < this.jsPages.length; ++i) {
				this.jsPages[i] = new Vector();
				parts = CommandMessage.splitPipes(this.jsTexts[0][i]);

				for (int j = 0; j < parts.length; ++j) {
					this.jsPages[i].addElement(parts[j]);
				}
			}
			break;
		case 1:
			this.jsTexts[1] = CommandMessage.readLines("/Image/Wenti/js/js02.txt");
			this.jsPages = new Vector[this.jsTexts[1].length];

			for (int i = 0; i < this.jsPages.length; ++i) {
				this.jsPages[i] = new Vector();
				parts = CommandMessage.splitPipes(this.jsTexts[1][i]);

				for (int j = 0; j < parts.length; ++j) {
					this.jsPages[i].addElement(parts[j]);
				}
			}
			break;
		case 2:
			this.jsTexts[2] = CommandMessage.readLines("/Image/Wenti/js/js03.txt");
			this.jsPages = new Vector[this.jsTexts[2].length];

			for (int i = 0; i < this.jsPages.length; ++i) {
				this.jsPages[i] = new Vector();
				parts = CommandMessage.splitPipes(this.jsTexts[2][i]);

				for (int j = 0; j < parts.length; ++j) {
					this.jsPages[i].addElement(parts[j]);
				}
			}
			break;
		}

	}

	private void nextJsPage() {
		++this.jsIndex;
		if (this.jsIndex < this.jsPages.length) {
			textLoader.parseCommand(this.jsPages[this.jsIndex]);
		} else {
			// After the last intro page the quiz begins, and the first random question is drawn at
			// once.
			this.jsDone = true;
			this.pickRandomQuestion();
		}

	}

	private static int randomInt(int min, int max) {
		// >>> 1 clears the sign bit so the modulus is never negative. The result covers min to max
		// inclusive: randomInt(0, 40) yields value % 41, that is 0 to 40. max must be at least
		// min.
		int value = rng.nextInt() >>> 1;
		return value % (max + 1 - min) + min;
	}

	private void pickRandomQuestion() {
		// The post-increment lets ten questions through (jsRound 0 to 9); the eleventh call goes
		// to the result screen.
		if (jsRound++ < 10) {
			QuizScreen.showResult = false;
			QuizScreen.judged = false;
			QuizScreen.resultFlow = 0;
			QuizScreen.selectedIndex = 0;
			QuizScreen.timeOver = false;
			QuizScreen.isRight = false;
			QuizScreen.resetAnimation();
			int index = randomInt(0, this.randomPool.size() - 1);
			Vector question = (Vector) this.randomPool.elementAt(index);
			// The first field of a question line is its numeric id.
			textLoader.applyPageById(question, Integer.parseInt((String) question.elementAt(0)));
			// Removing the drawn question keeps it from coming up twice in one round.
			this.randomPool.removeElement(question);
		} else {
			this.setScreen((byte) 12, 7);
		}

	}

	private static void loadDifficultyMenuImages() {
		for (int i = 0; i < ResourceTable.difficultyMenuImages.length; ++i) {
			getImage(ResourceTable.difficultyMenuImages[i]);
		}

	}

	private static void releaseDifficultyMenuImages() {
		releaseImages(ResourceTable.difficultyMenuImages);
		releaseImageAt(82);
		releaseImageAt(92);
	}

	/**
	 * Clips to the destination rectangle and offsets the whole image so that (srcX, srcY) lands at
	 * (x, y), then restores the full-screen clip. For a row at srcY 40, height 20: the clip is 20
	 * px tall at y + 0 and the image is drawn at y - 40.
	 */
	private static void drawFrame(Graphics graphics, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(img, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, 360, 360);
	}

	private void drawHighlightRow(Graphics graphics, Image img, int x, int y, int itemWidth, int itemHeight, int itemCount,
			int index) {
		// Treats the image as itemCount stacked slices of itemHeight / itemCount and draws slice
		// index.
		drawFrame(graphics, img, x, y, 0, index * (itemHeight / itemCount), itemWidth, itemHeight / itemCount);
	}

	private void drawDifficultyMenu(Graphics graphics) {
		graphics.drawImage(getImage(92), 0, 0, 20);
		int i;
		for (i = 0; i < 3; ++i) {
			// Label slices are 83 px tall but spaced 78 apart, and button slices are 68 tall but
			// spaced 63 apart, so neighbouring rows overlap by 5 px.
			drawFrame(graphics, getImage(ResourceTable.difficultyMenuImages[0]), Positions.labelPositions[0][0],
					Positions.labelPositions[0][1] + i * 78, 0, i * 83, 185, 83);
		}

		for (i = 0; i < 3; ++i) {
			drawFrame(graphics, getImage(ResourceTable.difficultyMenuImages[1]), Positions.labelPositions[1][0],
					Positions.labelPositions[1][1] + i * 63, 0, i * 68, 50, 68);
		}

		drawHighlightRow(graphics, getImage(ResourceTable.difficultyMenuImages[2]), Positions.labelPositions[1][0],
				Positions.labelPositions[1][1] + difficultyIndex * 63, 50, 204, 3, difficultyIndex);
		drawBackArrow(graphics, 0, 360);
		drawNextArrow(graphics, 360, 360);
	}

	private void handleDifficultyInput() {
		if (isPressed(260)) {
			if (difficultyIndex > 0) {
				--difficultyIndex;
			}
		} else if (isPressed(2056)) {
			if (difficultyIndex < this.difficultyItems.length - 1) {
				++difficultyIndex;
			}
		} else if (isPressed(176)) {
			// The choice is remembered so settings can return to competition.
			this.lastChoice = 91;
			this.setScreen((byte) 91, 7);
		} else if (isPressed(64)) {
			// Assigned directly rather than through setScreen, so no exit or enter hooks run and
			// the difficulty menu images stay loaded.
			this.screen = this.lastScreen;
		}

	}

	private void loadQuestionGroup(int level) {
		int i;
		switch (level) {
		case 0:
			// getInstance() returns the object set in the constructor, so this clears the same
			// pool as the other cases.
			getInstance().randomPool.removeAllElements();

			// The ranges give 41, 50 and 49 questions for difficulties 0, 1 and 2.
			for (i = 0; i <= 40; ++i) {
				this.randomPool.addElement(this.questionPages[i]);
			}
			break;
		case 1:
			this.randomPool.removeAllElements();

			for (i = 41; i <= 90; ++i) {
				this.randomPool.addElement(this.questionPages[i]);
			}
			break;
		case 2:
			this.randomPool.removeAllElements();

			for (i = 91; i < 140; ++i) {
				this.randomPool.addElement(this.questionPages[i]);
			}
		}

	}

	/**
	 * Unlike enterStory it always resets quiz state and scores, selects track 1 even with sound
	 * off, and also loads images 94 and 95.
	 */
	private void enterCompetition() {
		soundIndex = 1;
		if (soundOn) {
			music[soundIndex].play(true);
		}

		QuizScreen.reset();
		ScoreCalculator.reset();
		this.loadStoryTexts();
		if (this.pageIndex >= this.storyPages.length) {
			this.pageIndex = this.storyPages.length - 1;
		}

		System.out.println(new StringBuffer().append("jqV=").append(this.storyPages.length).toString());
		System.out.println(new StringBuffer().append("Index_V=").append(this.pageIndex).toString());
		textLoader.handle(this.storyPages[this.pageIndex]);

		for (int i = 0; i < ResourceTable.hudImages.length; ++i) {
			getImage(ResourceTable.hudImages[i]);
		}

		this.hmbbAnim = new SpriteAnimator(SpriteData.load("/Animation/hmbb.anim"));
		getImage(93);
		this.pdxAnim = new SpriteAnimator(SpriteData.load("/Animation/pdx.anim"));
		getImage(94);
		this.zygAnim = new SpriteAnimator(SpriteData.load("/Animation/zyg.anim"));
		getImage(95);
		this.loadNeeded = false;
	}

	/**
	 * Stage 0 plays the slide-in; otherwise it draws the question, its options, money, timer and
	 * soft-key images, and then the right or wrong overlay once judged.
	 */
	private void drawCompetition(Graphics graphics) {
		graphics.setClip(0, 0, 360, 360);
		graphics.drawImage(getImage(ResourceTable.difficultyImages[difficultyIndex]), 0, 0, 0);
		int rowHeight = getImage(ResourceTable.questionImages[3]).getHeight();
		// The title box is eight CJK characters wide and two lines tall.
		int textWidth = 8 * cjkWidth;
		int textHeight = 2 * lineHeight;
		int arrowY = (getImage(ResourceTable.questionImages[0]).getHeight() >> 1)
				- (getImage(ResourceTable.galleryImages[11]).getHeight() >> 1);
		Image arrow = getImage(ResourceTable.galleryImages[11]);
		if (QuizScreen.stage == 0) {
			QuizScreen.drawSlideIn(graphics, textLoader);
		} else {
			graphics.drawString(new StringBuffer().append("").append(textLoader.showId).toString(), 0, 30, 0);
			graphics.drawImage(getImage(ResourceTable.questionImages[0]), 0, QuizScreen.correctY, 0);
			QuizScreen.drawTextPageSecond(graphics, textLoader.showTitle, font, 0, 50, QuizScreen.correctY + 40, textWidth, textHeight);
			// The same 33 by 21 arrow region is drawn mirrored (transform 2) at the left edge and
			// plain at x 327, flush with the right edge.
			drawImageRegion(graphics, arrow, 33, 21, 0, arrowY, 2);
			drawImageRegion(graphics, arrow, 33, 21, 327, arrowY, 0);
			graphics.drawImage(getImage(ResourceTable.hudImages[0]), 360, 178, 40);
			String money = String.valueOf(ScoreCalculator.money);
			// Money is drawn right-bottom anchored at (360, 168) from 12 by 11 digit cells;
			// minDigits equals its length, so no zeros are added.
			drawDigits(graphics, getImage(ResourceTable.hudImages[1]), money, "1234567890", 360, 168, 12, 11, 40, 1,
					money.length());
			graphics.drawImage(getImage(ResourceTable.hudImages[2]), 0, 338, 36);
			graphics.setColor(0);
			QuizScreen.drawTimer(graphics, 20, 329, 36);
			graphics.drawImage(getImage(ResourceTable.selectionImages[0]), 0, 360, 36);
			graphics.drawImage(getImage(ResourceTable.selectionImages[1]), 360, 360, 40);
			graphics.drawImage(getImage(ResourceTable.selectionImages[2]), 0, 358, 36);
			graphics.drawImage(getImage(ResourceTable.selectionImages[5]), 360, 358, 40);

			for (int i = 0; i < 3; ++i) {
				graphics.drawImage(getImage(ResourceTable.questionImages[3]), QuizScreen.correctX, 157 + i * rowHeight, 0);
			}

			graphics.drawImage(getImage(ResourceTable.questionImages[4]), QuizScreen.correctX, 157 + QuizScreen.selectedIndex * rowHeight, 0);

			for (int i = 0; i < 3; ++i) {
				QuizScreen.drawTextPageOutlined(graphics, textLoader.showChoices[i], font, 2829181, 5242864,
						QuizScreen.correctX + 50 + 5, 157 + i * rowHeight + 15, 200, 100);
			}

			QuizScreen.drawCharacter(graphics, "海绵宝宝", QuizScreen.resultFlow, 360, 339);
		}

		if (QuizScreen.judged && !QuizScreen.isRight) {
			// After a wrong answer the soft-key images swap sides.
			graphics.drawImage(getImage(ResourceTable.selectionImages[1]), 0, 360, 36);
			graphics.drawImage(getImage(ResourceTable.selectionImages[0]), 360, 360, 40);
			graphics.drawImage(getImage(ResourceTable.selectionImages[3]), 0, 358, 36);
			graphics.drawImage(getImage(ResourceTable.selectionImages[4]), 360, 358, 40);
		}

		// showResult is set while painting; the input handlers wait for it, so the award needs a
		// paint between the judging press and the next press.
		if (QuizScreen.judged || QuizScreen.timeOver) {
			if (QuizScreen.isRight) {
				QuizScreen.showResult = true;
				// Result state 3 is chosen when both minutes and seconds are at or below half of
				// initialMinute and lastSecond.
				if (QuizScreen.minute <= QuizScreen.initialMinute >> 1
						&& QuizScreen.second <= QuizScreen.lastSecond >> 1) {
					// Result state 3 takes precedence over both the right and the wrong state.
					QuizScreen.resultFlow = 3;
				} else {
					QuizScreen.resultFlow = 1;
				}

				graphics.drawImage(getImage(ResourceTable.questionImages[1]), 180, 180, 3);
			} else {
				QuizScreen.showResult = true;
				if (QuizScreen.minute <= QuizScreen.initialMinute >> 1
						&& QuizScreen.second <= QuizScreen.lastSecond >> 1) {
					QuizScreen.resultFlow = 3;
				} else {
					QuizScreen.resultFlow = 2;
				}

				graphics.drawImage(getImage(ResourceTable.questionImages[2]), 180, 180, 3);
			}
		}

	}

	private void handleCompetitionInput() {
		if (!QuizScreen.showOptions) {
			if (isPressed(513)) {
				if (QuizScreen.titlePage > 0) {
					--QuizScreen.titlePage;
				}
			} else if (isPressed(1026)) {
				if (QuizScreen.titlePage < QuizScreen.titlePages.length - 1) {
					++QuizScreen.titlePage;
				}
			} else if (isPressed(260) && !QuizScreen.judged) {
				if (QuizScreen.selectedIndex > 0) {
					--QuizScreen.selectedIndex;
				}
			} else if (isPressed(2056) && !QuizScreen.judged) {
				if (QuizScreen.selectedIndex < textLoader.showChoices.length - 1) {
					++QuizScreen.selectedIndex;
				}
			} else if (isPressed(144)) {
				if (!QuizScreen.judged) {
					QuizScreen.judged = true;
					if (QuizScreen.selectedIndex == CommandMessage.choiceIndex(textLoader.showAnswer)) {
						QuizScreen.isRight = true;
					} else {
						QuizScreen.isRight = false;
					}
				}

				if (QuizScreen.showResult && QuizScreen.judged && isPressed(176)) {
					// Stage 1 skips the slide-in for the following questions.
					QuizScreen.stage = 1;
					if (QuizScreen.isRight) {
						++ScoreCalculator.correctTotal;
						ScoreCalculator.money += ScoreCalculator.clamp(50);
					}

					this.pickRandomQuestion();
					QuizScreen.titlePage = 0;
				}
			} else if (isPressed(32)) {
				this.setScreen((byte) 11, 4);
			} else if (isPressed(64)) {
				this.paused = true;
				clearInputState();
				music[soundIndex].stopPlayback();
			} else if (isPressed(1048576)) {
				if (!QuizScreen.judged) {
					if (ScoreCalculator.money >= 400) {
						ScoreCalculator.money -= 400;
						QuizScreen.selectedIndex = CommandMessage.choiceIndex(textLoader.showAnswer);
					} else {
						setPendingMessage("金钱不足");
					}
				}
			} else if (isPressed(524288) && !QuizScreen.isRight && QuizScreen.judged) {
				// A retry costs 600 and reopens the question without redrawing it.
				if (ScoreCalculator.money >= 600) {
					ScoreCalculator.money -= 600;
					QuizScreen.resultFlow = 0;
					QuizScreen.timeOver = false;
					QuizScreen.judged = false;
					QuizScreen.showResult = false;
				} else {
					setPendingMessage("金钱不足");
				}
			}

		}
	}

	/**
	 * Loads only the gallery table, the same way loadStoryTexts does.
	 */
	private void loadHualangTexts() {
		this.galleryTexts = CommandMessage.readLines("/Image/hualang.txt");
		this.galleryPages = new Vector[this.galleryTexts.length];

		for (int i = 0; i < this.galleryPages.length; ++i) {
			this.galleryPages[i] = new Vector();
			String[] parts = CommandMessage.splitPipes(this.galleryTexts[i]);

			for (int j = 0; j < parts.length; ++j) {
				this.galleryPages[i].addElement(parts[j]);
			}
		}

	}

	/**
	 * Draws a filled rectangle with a 3 px border in borderColor.
	 */
	public static void drawAlignedBox(Graphics graphics, int x, int y, int w, int h, int borderColor, int fillColor) {
		graphics.setColor(borderColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	/**
	 * Three nested rectangles, each inset 2 px, give a two-band frame around the inner colour.
	 */
	private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, int outerColor, int middleColor,
			int innerColor) {
		graphics.setColor(outerColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(middleColor);
		graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
		graphics.setColor(innerColor);
		graphics.fillRect(x + 4, y + 4, w - 8, h - 8);
	}

	private void drawGallery(Graphics graphics) {
		int textHeight = 4 * lineHeight;
		Image arrow = getImage(ResourceTable.galleryImages[11]);
		graphics.drawImage(getImage(ResourceTable.galleryImages[0]), 0, 0, 0);
		// Pages at or past galleryLimit show a locked label in place of the picture.
		if (this.galleryIndex < this.galleryLimit) {
			graphics.drawImage(getImage(ResourceTable.galleryImages[textLoader.pictureNum]), 180, 120, 3);
		} else {
			graphics.setColor(0);
			graphics.drawString("未开启", 180, 120, 0);
		}

		// the arrow pointing to the available direction blinks
		if (this.galleryIndex == 0) {
			// The arrow towards the only way out blinks at the first and last page; in between
			// both blink.
			drawImageRegion(graphics, arrow, 33, 21, 0, 120, 2);
			if (frame++ % 15 < 10) {
				drawImageRegion(graphics, arrow, 33, 21, 327, 120, 0);
			}
		} else if (this.galleryIndex == this.galleryPages.length - 1) {
			if (frame++ % 15 < 10) {
				drawImageRegion(graphics, arrow, 33, 21, 0, 120, 2);
			}

			drawImageRegion(graphics, arrow, 33, 21, 327, 120, 0);
		} else if (frame++ % 15 < 10) {
			drawImageRegion(graphics, arrow, 33, 21, 0, 120, 2);
			drawImageRegion(graphics, arrow, 33, 21, 327, 120, 0);
		}

		// Detail text box 204 by 104 at (77, 227); the label box above it is sized to the label
		// width plus 7.
		drawAlignedBox(graphics, 77, 227, 204, 104, 0, 16367104);
		int labelHeight = font.getHeight() + 2;
		drawAlignedBox(graphics, 77, 230 - labelHeight - 3, font.stringWidth(textLoader.pictureLabel) + 4 + 3, labelHeight + 3, 0,
				16367104);
		QuizScreen.drawTextPage(graphics, textLoader.pictureDetail, font, 0, 82, 231, 198, textHeight - 2);
		graphics.drawString(textLoader.pictureLabel, 81, 230 - labelHeight - 1, 0);
	}

	private void handleGalleryInput() {
		if (isPressed(513)) {
			if (this.galleryIndex > 0) {
				--this.galleryIndex;
				QuizScreen.textPage = 0;
			}
		} else if (isPressed(1026)) {
			if (this.galleryIndex < this.galleryPages.length - 1) {
				++this.galleryIndex;
				QuizScreen.textPage = 0;
			}
		} else if (isPressed(144)) {
			if (QuizScreen.textPage < QuizScreen.textPages.length - 1) {
				++QuizScreen.textPage;
			} else {
				QuizScreen.textPage = 0;
			}
		} else if (isPressed(64)) {
			this.setScreen((byte) 2, 7);
		}

		if (this.pageIndex < this.galleryPages.length) {
			// Parses the current page on every tick, so the following paint shows the picture and
			// text for galleryIndex.
			textLoader.parseCommand(this.galleryPages[this.galleryIndex]);
		}

	}

	/**
	 * settingsOpen makes help's back key return to settings instead of the main menu.
	 */
	private void enterSettings() {
		this.settingsOpen = true;
		if (soundOn) {
			// Selects track 1 and stops it; leaving through the return item plays that same track.
			soundIndex = 1;
			music[soundIndex].stopPlayback();
		}

		for (int i = 0; i < ResourceTable.systemImages.length; ++i) {
			getImage(ResourceTable.systemImages[i]);
		}

		for (int i = 0; i < ResourceTable.systemAltImages.length; ++i) {
			getImage(ResourceTable.systemAltImages[i]);
		}

	}

	private void leaveSettings() {
		this.settingsOpen = false;
		releaseImages(ResourceTable.systemImages);
		releaseImages(ResourceTable.systemAltImages);
		releaseImageAt(82);
	}

	private void drawSettings(Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(-1);
		int itemWidth = getImage(ResourceTable.systemAltImages[0]).getWidth();
		// systemAltImages[0] holds all four highlighted labels stacked, so each row is its height
		// / 4.
		int itemHeight = getImage(ResourceTable.systemAltImages[0]).getHeight() / this.settingItems.length;

		for (int i = 0; i < this.settingItems.length; i++) {
			// The sound row shows an on or off icon, with a highlighted version when it is
			// selected.
			if (i == 1) {
				if (soundOn) {
					drawFrame(graphics, getImage(ResourceTable.systemImages[0]), 132, 102 + i * itemHeight, 0,
							i * itemHeight, itemWidth, itemHeight);
					graphics.drawImage(getImage(ResourceTable.systemImages[1]), 208, 102 + i * itemHeight + 7, 0);
					if (this.settingIndex == i) {
						graphics.drawImage(getImage(ResourceTable.systemAltImages[1]), 208, 102 + i * itemHeight + 7, 0);
					}
				} else {
					drawFrame(graphics, getImage(ResourceTable.systemImages[0]), 132, 102 + i * itemHeight, 0,
							i * itemHeight, itemWidth, itemHeight);
					graphics.drawImage(getImage(ResourceTable.systemImages[2]), 208, 102 + i * itemHeight + 7, 0);
					if (this.settingIndex == i) {
						graphics.drawImage(getImage(ResourceTable.systemAltImages[2]), 208, 102 + i * itemHeight + 7, 0);
					}
				}
			} else {
				drawFrame(graphics, getImage(ResourceTable.systemImages[0]), 132, 102 + i * itemHeight, 0, i * itemHeight,
						itemWidth, itemHeight);
			}
		}
		// Passing itemHeight * count makes drawHighlightRow's slice equal to itemHeight.
		drawHighlightRow(graphics, getImage(ResourceTable.systemAltImages[0]), 132, 102 + this.settingIndex * itemHeight, itemWidth,
				itemHeight * this.settingItems.length, this.settingItems.length, this.settingIndex);
	}

	private void handleSettingsInput() {
		if (isPressed(260)) {
			if (this.settingIndex > 0) {
				--this.settingIndex;
			}
		} else if (isPressed(2056)) {
			if (this.settingIndex < this.settingItems.length - 1) {
				++this.settingIndex;
			}
		} else if (isPressed(176)) {
			switch (this.settingIndex) {
			case 0:
				if (soundOn) {
					music[soundIndex].play(true);
				}

				// Flags 2 run only the settings exit hook, so the story or competition resumes
				// without its enter hook.
				this.setScreen(this.lastChoice, 2);
				break;
			case 1:
				soundOn = !soundOn;
				if (soundOn) {
					music[soundIndex].play(true);
				} else {
					music[soundIndex].stopPlayback();
				}
				break;
			case 2:
				this.setScreen((byte) 8, 4);
				break;
			case 3:
				// Shows the confirmation that handleInput answers: 32 resets and goes to the main
				// menu, 64 stays.
				this.exitConfirm = true;
			}

			// Clears input so the confirming press does not carry into the next screen or prompt.
			clearInputState();

		} else if (isPressed(64)) {
			if (soundOn) {
				music[soundIndex].play(true);
			}

			this.setScreen(this.lastChoice, 2);
		}

	}

	public static void drawOutlinedText(Graphics graphics, String string, int x, int y, int strokeColor, int fillColor) {
		graphics.setColor(strokeColor);
		// Four one-pixel offsets in strokeColor make an outline, and the fill colour is drawn on
		// top.
		graphics.drawString(string, x - 1, y, 20);
		graphics.drawString(string, x + 1, y, 20);
		graphics.drawString(string, x, y - 1, 20);
		graphics.drawString(string, x, y + 1, 20);
		graphics.setColor(fillColor);
		graphics.drawString(string, x, y, 20);
	}

	public static void drawImageRegion(Graphics graphics, Image img, int w, int h, int x, int y, int trans) {
		// Draws the top-left w by h region of img at (x, y) with transform trans, anchored
		// top-left.
		graphics.drawRegion(img, 0, 0, w, h, trans, x, y, 20);
	}

	private static void drawAlignedRegion(Graphics graphics, Image img, int x, int y, int w, int h, int trans, int destX,
			int destY, int anchor) {
		// Converts the anchor into a top-left position by subtracting the packed offsets; the
		// offsets come from image sizes and stay within 16 bits.
		int offset = computeAlignment(anchor, trans, w, h);
		graphics.drawRegion(img, x, y, w, h, trans, destX - ((short) (offset >> 16) & 0xffff),
				destY - (short) (offset & 0xffff), 20);
	}

	private static void drawSpriteFrame(Graphics graphics, int index, Image sheet, int destX, int destY, int trans,
			int anchor, int frameW, int frameH) {
		// Index -1 draws nothing. Frames are laid out row by row: with 20 px frames on a 60 px
		// sheet, index 5 is column 2, row 1, source (40, 20).
		if (index != -1) {
			int columns = sheet.getWidth() / frameW;
			drawAlignedRegion(graphics, sheet, index % columns * frameW, index / columns * frameH, frameW, frameH, trans,
					destX, destY, anchor);
		}
	}

	public static void drawDigits(Graphics graphics, Image digitSheet, String value, String digitChars, int x, int y, int digitW,
			int digitH, int anchor, int spacing, int minDigits) {
		// Pads with leading zeros to minDigits, then draws each character found in digitChars from
		// its cell in a one-row sheet. Characters not in digitChars leave a gap.
		StringBuffer padded = new StringBuffer();
		padded.append(value);
		while (padded.length() < minDigits) {
			padded.insert(0, "0");
		}
		String paddedStr = padded.toString();
		int length = paddedStr.length();
		// Example: "350" with 12 px digits, spacing 1 and anchor 40 gives width 37 and height 11,
		// so drawing starts at (323, 157) for x 360, y 168.
		int offset = computeAlignment(anchor, 0, length * digitW + spacing, digitH);
		int drawX = x - ((offset & -65536) >> 16);
		int drawY = y - (offset & 0xffff);
		for (int i = 0; i < length; ++i) {
			int digit = digitChars.indexOf(paddedStr.charAt(i));
			if (digit != -1) {
				drawAlignedRegion(graphics, digitSheet, digit * digitW, 0, digitW, digitH, 0, drawX, drawY, 0);
			}
			drawX += digitW + spacing;
		}
	}

	// packs the anchor offset as (x << 16 | y)
	private static int computeAlignment(int anchor, int trans, int w, int h) {
		// Anchor 40 (RIGHT and BOTTOM) on a 37 by 11 area gives 37 << 16 | 11; LEFT and TOP give 0
		// offsets.
		int offsetX = 0;
		int offsetY = 0;
		// Transforms with bit 4 set rotate by 90 or 270 degrees, so width and height trade places.
		if ((trans & 4) != 0) {
			int swap = w;
			w = h;
			h = swap;
		}

		// BASELINE has no meaning for images and is rejected.
		if ((anchor & Graphics.BASELINE) != 0) {
			throw new IllegalArgumentException();
		} else {
			if ((anchor & Graphics.HCENTER) != 0) {
				offsetX = w >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				offsetX = w;
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				offsetY = h >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				offsetY = h;
			}

			return offsetX << 16 | offsetY;
		}
	}

	public static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 360, 360);
	}

	public static Image getImage(int index) {
		// Loads on first use. On IOException it logs the path, leaves the slot null and returns
		// null, and the next call tries to load it again.
		if (imageCache[index] == null) {
			try {
				imageCache[index] = Image.createImage(ResourceTable.imagePaths[index]);
			} catch (IOException e) {
				log(new StringBuffer().append("!!! ").append(ResourceTable.imagePaths[index]).toString());
			}
		}

		return (Image) imageCache[index];
	}

	private static void releaseImage(Image img) {
		if (img != null) {
			// Finds the cached slot holding this image and nulls only the first match.
			for (int i = 0; i < imageCache.length; ++i) {
				if (img.equals(imageCache[i])) {
					imageCache[i] = null;
					break;
				}
			}
		}

	}

	public static void releaseImages(int[] indices) {
		for (int i = 0; i < indices.length; ++i) {
			// Nulling a slot only drops the cache reference; a later getImage on that index loads
			// the image again.
			imageCache[indices[i]] = null;
		}

	}

	public static void releaseImageAt(int index) {
		imageCache[index] = null;
	}

	public static void showMessage(String text) {
		showingMessage = true;
		messageText = text;
		// Centres the text; clearing input keeps the press that caused the message from dismissing
		// it.
		messageX = (360 - font.stringWidth(text)) / 2;
		clearInputState();
	}

	private static void clearMessage() {
		showingMessage = false;
		messageText = null;
		pendingMessage = null;
	}

	public static void setPendingMessage(String text) {
		// Deferred: paint shows it on its next call, after the current input handling has
		// finished.
		pendingMessage = text;
	}

	private static void drawMessage(Graphics graphics) {
		drawFramedBox(graphics, 0, messageBoxTop, 360, messageBoxHeight, 16448361, 15248673, 6118319);
		drawOutlinedText(graphics, messageText, messageX, messageTextY, 2108462, 16777215);
	}

	private static void handleMessageInput() {
		if (isPressed(144)) {
			clearMessage();
			clearInputState();
		}

	}

	private static void drawBackArrow(Graphics graphics, int x, int y) {
		// Frame 1 of the 20 px arrows sheet, placed with its bottom-left at (x, y).
		drawSpriteFrame(graphics, 1, getImage(82), x, y - 20, 0, 20, 20, 20);
	}

	private static void drawNextArrow(Graphics graphics, int x, int y) {
		// Frame 4, placed with its bottom-right at (x, y).
		drawSpriteFrame(graphics, 4, getImage(82), x - 20, y - 20, 0, 20, 20, 20);
	}

	private static void drawCenterArrow(Graphics graphics) {
		drawSpriteFrame(graphics, 5, getImage(82), 180, 180, 0, 3, 20, 20);
	}

	public final void hideNotify() {
		// Called by the platform when the canvas is hidden; play stays paused until key 64 and the
		// music is stopped.
		if (!this.paused) {
			this.paused = true;
		}

		if (music[soundIndex] != null) {
			music[soundIndex].stopPlayback();
		}

	}

	public final void showNotify() {
	}

	public final void paint(Graphics graphics) {
		// Only widths up to 360, other than 320, get the game; any other width gets a notice.
		if (this.getWidth() <= 360 && this.getWidth() != 320) {
			fillScreen(graphics, 0);
			graphics.setFont(font);
			if (this.loading) {
				this.drawLoading(graphics);
				return;
			}

			if (this.paused) {
				fillScreen(graphics, 0);
				graphics.setColor(16777215);
				// Because of precedence this is (360 - width) / 2, which centres the text.
				graphics.drawString("暂停", 360 - graphics.getFont().stringWidth("暂停") >> 1, 180, 0);
				drawNextArrow(graphics, 360, 360);
				return;
			}

			// Any other screen with exitConfirm set draws only black.
			if (this.exitConfirm) {
				switch (this.screen) {
				case 2:
					fillScreen(graphics, 0);
					graphics.setColor(-1);
					graphics.drawString("是", 0, 360 - font.getHeight(), 0);
					graphics.drawString("否", 360 - font.stringWidth("否"), 360 - font.getHeight(), 0);
					graphics.drawString("是否退出？", 360 - font.stringWidth("是否退出？") >> 1, 180, 0);
					return;
				case 11:
					fillScreen(graphics, 0);
					graphics.setColor(-1);
					graphics.drawString("是", 0, 360 - font.getHeight(), 0);
					graphics.drawString("否", 360 - font.stringWidth("否"), 360 - font.getHeight(), 0);
					graphics.drawString("是否返回主菜单？", 360 - font.stringWidth("是否返回主菜单？") >> 1, 180, 0);
					break;
				default:
					break;
				}

				return;
			}

			if (pendingMessage != null && !showingMessage) {
				// The frame that turns a pending message into a shown one draws nothing else.
				showMessage(pendingMessage);
				return;
			}

			this.drawScreen(graphics);
			if (showingMessage) {
				drawMessage(graphics);
				return;
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(16777215);
			graphics.drawString("游戏暂不支持此模式", 180 - font.stringWidth("游戏暂不支持此模式") / 2, 180, 20);
		}

	}

	private void drawScreen(Graphics graphics) {
		switch (this.screen) {
		case 1:
			return;
		case 2: /* 主菜单 */
			drawMainMenu(graphics);
			return;
		case 3: /* 选择模式 */
			drawModeMenu(graphics);
			drawBackArrow(graphics, 0, 360);
			drawNextArrow(graphics, 360, 360);
			return;
		case 6: /* 画廊 */
			drawGallery(graphics);
			return;
		case 8: /* 帮助 */
		case 9: /* 关于 */
			fillScreen(graphics, 0);
			graphics.drawImage(getImage(53), 0, 0, 20);
			graphics.setColor(0);
			scrollText();
			drawText(graphics);
			drawNextArrow(graphics, 360, 360);
			return;
		case 11:
			drawSettings(graphics);
			drawBackArrow(graphics, 0, 360);
			drawNextArrow(graphics, 360, 360);
			return;
		case 12:
			// Result drawing is left to QuizScreen.
			QuizScreen.drawResult(graphics);
			break;
		case 14:
			drawScene(graphics);
			return;
		case 15:
			fillScreen(graphics, 0);
			drawCenterArrow(graphics);
			drawBackArrow(graphics, 0, 360);
			drawNextArrow(graphics, 360, 360);
			return;
		case 52:
			drawDifficultyMenu(graphics);
			return;
		case 90:
			drawDialog(graphics);
			return;
		case 91:
			if (this.jsDone) {
				drawCompetition(graphics);
				return;
			}
			drawDialog(graphics);
			return;
		case 97:
			drawExitScreen(graphics);
			return;
		case 98:
			drawExitScreen(graphics);
			return;
		case 99:
			drawExitScreen(graphics);
			return;
		default:
			break;
		}

	}

	private static void clearInputState() {
		// Pressed keys are moved into released. Zeroing keyMask means a key still held must be
		// released and pressed again before it counts.
		keysReleased |= keysPressed;
		lastPressedKey = 0;
		doubleTapKey = 0;
		keysPressed = 0;
		keysHeld = 0;
		pressCount = 0;
		keyMask = 0;

		for (int i = 0; i < 32; ++i) {
			keyTimers[i] = 0;
		}

	}

	private static int readKeyMask() {
		return keyMask;
	}

	private static void updateKeys() {
		int mask = readKeyMask();
		// Edge detection: with keysHeld 0 and mask 4, keysPressed becomes 4; on the next tick,
		// with the mask still 4, it is 0.
		keysPressed = ~keysHeld & mask;
		keysReleased = keysHeld & ~mask;
		keysHeld = mask;
		++pressCount;
		if (keysPressed != 0) {
			// the same key pressed again within a few ticks counts as a double tap
			if (lastPressedKey != 0 && pressCount < 4 && lastPressedKey == keysPressed) {
				// The same key pressed again within three ticks counts as a double tap.
				doubleTapKey = keysPressed;
				lastPressedKey = 0;
			} else {
				pressCount = 0;
				doubleTapKey = 0;
				lastPressedKey = keysPressed;
			}
		} else if (doubleTapKey != 0) {
			doubleTapKey = 0;
		}
	}

	private static boolean isHeld(int key) {
		// True if any bit of the mask is held, so a combined mask such as 260 matches NUM2 or UP.
		if ((keysHeld & key) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isPressed(int key) {
		if ((keysPressed & key) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Key callbacks only update keyMask; the loop samples it on its next tick.
		pressKey(this.mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		releaseKey(this.mapKeyCode(keyCode));
	}

	private static void pressKey(int code) {
		keyMask |= code;
	}

	private static void releaseKey(int code) {
		keyMask &= ~code;
	}

	private int mapKeyCode(int keyCode) {
		// Number keys map to single bits, and the star and pound keys to bits 19 and 20. Other
		// keys try game actions (LEFT 1, RIGHT 2, UP 4, DOWN 8) and then raw codes by absolute
		// value.
		switch (keyCode) {
		case KEY_POUND:
			return 1048576;
		case KEY_STAR:
			return 524288;
		case KEY_NUM0:
			return 65536;
		case KEY_NUM1:
			return 4096;
		case KEY_NUM2:
			return 256;
		case KEY_NUM3:
			return 8192;
		case KEY_NUM4:
			return 512;
		case KEY_NUM5:
			return 128;
		case KEY_NUM6:
			return 1024;
		case KEY_NUM7:
			return 16384;
		case KEY_NUM8:
			return 2048;
		case KEY_NUM9:
			return 32768;
		default:
			try {
				// getGameAction can throw IllegalArgumentException for a code it does not know;
				// such keys fall through to the raw codes.
				switch (this.getGameAction(keyCode)) {
				case UP:
					return 4;
				case LEFT:
					return 1;
				case RIGHT:
					return 2;
				case DOWN:
					return 8;
				default:
					break;
				}
			} catch (Exception e) {
			}

			// soft keys and select on common handsets
			switch (Math.abs(keyCode)) {
			case 5:
			case 20:
				return 16;
			case 6:
			case 22:
				return 32;
			case 7:
			case 21:
				return 64;
			default:
				return 0;
			}
		}
	}

	/**
	 * Checked in the same order paint draws: pause, exit prompt, message, then the current screen,
	 * and screens get no input while loading.
	 */
	private void handleInput() {
		if (this.paused) {
			if (isPressed(64)) {
				this.paused = false;
				if (soundOn) {
					music[soundIndex].play(true);
				}

				clearInputState();
			}
		} else if (this.exitConfirm) {
			switch (this.screen) {
			case 2:
				if (isPressed(32)) {
					quitRequested = true;
				} else if (isPressed(64)) {
					this.exitConfirm = false;
				}
				break;
			case 11:
				if (isPressed(32)) {
					this.resetGame();
					this.setScreen((byte) 2, 7);
					this.exitConfirm = false;
				} else if (isPressed(64)) {
					this.exitConfirm = false;
				}
				break;
			default:
				break;
			}

		} else if (showingMessage) {
			handleMessageInput();
		} else if (!this.loading) {
			switch (this.screen) {
			case 2:
				this.handleMainMenuInput();
				break;
			case 3:
				this.handleModeInput();
				break;
			case 6:
				this.handleGalleryInput();
				break;
			case 8:
			case 9:
				// Help and about return to settings when reached from there, otherwise to the main
				// menu; flags 2 leave the target's images as they were.
				if (isPressed(64)) {
					if (this.settingsOpen) {
						this.setScreen((byte) 11, 2);
					} else {
						this.setScreen((byte) 2, 2);
					}
				} else if (isHeld(260)) {
					scrollY -= 2;
					scrollText();
				} else if (isHeld(2056)) {
					scrollY += 2;
					scrollText();
				}
				break;
			case 11:
				this.handleSettingsInput();
				break;
			case 12:
				// The result screen can be left only once QuizScreen.reached is set.
				if (QuizScreen.reached && isPressed(144)) {
					this.resetGame();
					this.setScreen((byte) 2, 7);
					clearInputState();
				}
				break;
			case 14:
				if (this.anyKeyReady) {
					// isPressed(keysPressed) is true for any mapped key pressed this tick.
					if (isPressed(keysPressed)) {
						this.setScreen((byte) 2, 6);
					}
				}
				break;
			case 15:
				// Both keys go to the intro; 32 turns sound on and 64 leaves it off.
				if (isPressed(32)) {
					this.setScreen((byte) 14, 7);
					soundOn = true;
				} else if (isPressed(64)) {
					this.setScreen((byte) 14, 7);
					soundOn = false;
				}
				break;
			case 52:
				this.handleDifficultyInput();
				break;
			case 90:
				this.handleDialogInput();
				break;
			case 91:
				if (this.jsDone) {
					this.handleCompetitionInput();
				} else {
					this.handleStoryInput();
				}
				break;
			case 97:
				this.handleExitChoice(97);
				break;
			case 98:
				this.handleExitChoice(98);
				break;
			case 99:
				this.handleExitChoice(99);
				break;
			default:
				break;
			}

		}
	}

	private static void waitMillis(int millis) {
		// Busy-waits with yield in place of sleep until millis have passed.
		long start = System.currentTimeMillis();

		do {
			Thread.yield();
		} while (System.currentTimeMillis() - start < millis);

	}

	/**
	 * One tick: sample keys, handle input, then either advance loading or repaint and wait 50 ms.
	 * Exceptions are printed and the loop goes on.
	 */
	public final void run() {
		while (!quitRequested) {
			try {
				updateKeys();
				handleInput();
				if (this.loading) {
					this.updateLoading();
					// Loading ticks skip the repaint and the wait, so the hooks run without delay.
					continue;
				}
				this.repaint();
				this.serviceRepaints();
				waitMillis(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.midlet.exit();
	}

	private static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Screens 97, 98 and 99 each draw their own prompt.
	 */
	private void drawExitScreen(Graphics graphics) {
		switch (this.screen) {
		case 97:
			this.drawMoreGames(graphics);
			return;
		case 98:
			drawExitYesNo(graphics);
			return;
		case 99:
			this.drawExitConfirm(graphics);
			return;
		}

	}

	private void drawExitConfirm(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 360, 360);
		// Drawn centred at (180, 180); logoImage was loaded by the enter hook for screens 97 to
		// 99.
		graphics.drawImage(this.logoImage, 180, 180, 3);
		graphics.setColor(255, 255, 255);
		graphics.drawString("你确定访问游戏频道", 180, 120, 17);
		graphics.drawString("并退出游戏吗？", 180, 145, 17);
		graphics.drawString("确定", 0, 335, 0);
		graphics.drawString("返回", 360 - graphics.getFont().stringWidth("返回"), 335, 0);
	}

	private static void drawExitYesNo(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 360, 360);
		graphics.setColor(255, 255, 255);
		graphics.drawString("确认退出", 180, 180, 17);
		graphics.drawString("是", 0, 335, 0);
		graphics.drawString("否", 360 - graphics.getFont().stringWidth("否"), 335, 0);
	}

	private void drawMoreGames(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 360, 360);
		graphics.drawImage(this.logoImage, 180, 180, 3);
		graphics.setColor(255, 255, 255);
		graphics.drawString("更多精彩游戏", 180, 120, 17);
		graphics.drawString("尽在游戏频道", 180, 145, 17);
		graphics.drawString("wap.portal.example", 180, 170, 17);
		graphics.drawString("确定", 0, 335, 0);
		graphics.drawString("退出", 360 - graphics.getFont().stringWidth("退出"), 335, 0);
	}

	/**
	 * Key 32 confirms and key 64 declines. On 97 both exit, with openPortalOnExit set to true or
	 * false. On 98 confirm goes to 97 and decline returns to the main menu. On 99 confirm sets the
	 * flag and exits, and decline returns to the main menu.
	 */
	private void handleExitChoice(int choice) {
		if (isPressed(32)) {
			switch (choice) {
			case 97:
				Mid.openPortalOnExit = true;
				this.midlet.exit();
				return;
			case 98:
				this.setScreen((byte) 97, 2);
				break;
			case 99:
				Mid.openPortalOnExit = true;
				quitRequested = true;
				this.midlet.exit();
				return;
			default:
				break;
			}
			return;
		}
		if (isPressed(64)) {
			switch (choice) {
			case 97:
				Mid.openPortalOnExit = false;
				this.midlet.exit();
				return;
			case 98:
				this.setScreen((byte) 2, 2);
				break;
			case 99:
				this.setScreen((byte) 2, 2);
				return;
			default:
				break;
			}
		}
	}
}
