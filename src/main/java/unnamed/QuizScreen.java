/*
 * Draws the quiz screens chosen by a CommandMessage type: a notice with speaker text, a question
 * with three choices and a countdown, and a picture card, plus the end-of-quiz summary with its
 * rating animation. All state lives in public static fields that persist from frame to frame:
 * entry-animation offsets, result flags, the clock and the text-paging grids. Each frame, draw
 * dispatches on the type. drawQuestion runs drawSlideIn while stage is 0, and drawTimer only
 * counts down once isTimer is set by the end of that entry animation. reset and resetAnimation
 * restore start values between questions, and setLevel sets the clock. Text is wrapped by
 * splitText, packed into pages by toGrid and drawn by three drawTextPage variants.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * buttonPositions, used by drawResult, is not declared here, so it is inherited from Positions.
 */
public final class QuizScreen implements Positions {

	// 答对动画弹窗进入动画状态：0滑出底部，1中间下抖，2中间飞入，3两旁飞入,4飞入角色
	public static int phase = 0;
	/**
	 * Vertical offset of the notice box in drawSlideIn. It grows by 20 every third frame until it
	 * is clamped to slideLimit.
	 */
	public static int slideY = 0;
	public static int slideLimit = 103;
	/**
	 * X of the choice buttons during the slide-in. It starts 262 pixels off the left edge and
	 * moves 80 every second frame to 0.
	 */
	public static int startX = -262;
	/**
	 * Top y of the question panel during the slide-in. It starts 157 pixels above the screen.
	 */
	public static int dropY = -157;
	/**
	 * Offsets of the bottom-corner frame pieces. The left piece starts 59 off the left edge and
	 * the right piece 59 off the right edge.
	 */
	public static int offsetBarLeft = -59;
	public static int offsetBarRight = 59;
	/**
	 * Extra x offset of the character, added to its settled x of 360.
	 */
	public static int offsetRightImgX = 93;

	/**
	 * When this is true at a non-zero stage, drawQuestion clears it and starts the countdown.
	 */
	public static boolean showOptions = false;
	/**
	 * X of the choice buttons in the settled layout that drawQuestion uses once stage is not 0.
	 */
	public static int correctX = 0;

	/**
	 * Top y of the question panel in the settled layout.
	 */
	public static int correctY = 0;
	/**
	 * Row 0 to 2 of the highlighted choice. The highlight is drawn at 157 + selectedIndex * button
	 * height.
	 */
	public static int selectedIndex = 0;

	// 结果动画判定：是否还是超时了，是否判定过了
	public static boolean judged = false;
	public static boolean timeOver = false;
	/**
	 * Chooses the result image: questionImages[1] when true, questionImages[2] when false.
	 */
	public static boolean isRight = false;
	/**
	 * Gates the countdown in drawTimer. Only drawSlideIn's last phase and drawQuestion's
	 * showOptions check set it.
	 */
	public static boolean isTimer = false;
	public static boolean showResult = false;
	/**
	 * Animation index passed to the character's SpriteAnimator: drawQuestion sets 1 on a right
	 * answer and 2 on a wrong one, and drawTimer sets 3 once the clock passes its halfway mark.
	 */
	public static int resultFlow = 0;

	/**
	 * While this is 0, drawQuestion plays the entry animation through drawSlideIn. Nothing in this
	 * class sets it to anything other than 0.
	 */
	public static int stage = 0;

	/**
	 * Offsets of the flying rating image from its start point (470, 470) in drawResult.
	 */
	public static int delayX = 0;
	public static int delayY = 0;
	/**
	 * Counts result frames. The flying image waits until this has passed 20.
	 */
	public static int delayTime = 0;
	public static boolean reached = false;
	public static boolean moving = false;
	/**
	 * Index into ratingImages for the scrolling strips. It cycles 7, 8, 7, 6, 6 and repeats.
	 */
	public static int moveIndex = 6;
	// 上下的跑马灯
	public static int topGrassY = 0;
	/**
	 * The two strips start 288 pixels apart. Each moves down 1 pixel per frame and wraps to -288
	 * after passing 360.
	 */
	public static int bottomGrassY = -288;
	// 时间计数
	public static int time = 0;
	public static int minute = 0;
	public static int second = 0;
	/**
	 * Set to 59 at each minute rollover. The halfway test compares second against half of it.
	 */
	public static int lastSecond = 0;
	public static int initialMinute = 0;

	// 题干
	public static int lineOffset = 0;
	/**
	 * Row of textPages drawn by drawTextPage and drawTextPageOutlined. It must be below the number
	 * of rows, or the array access throws.
	 */
	public static int textPage = 0;
	public static String[] textLines;
	public static String[][] textPages;
	public static int titlePage = 0;
	public static String[][] titlePages;

	/**
	 * Frees the images used by the page type that is ending. Type 0 frees the question set and the
	 * picture card's two gallery images. Type 1 frees only the box image 44. Type 2 frees the
	 * previous picture, the background, image 44 and the question set.
	 */
	public static void releasePageImages(CommandMessage cmdMsg) {

		switch (cmdMsg.type) {

		case 0: {

			// The null test on questionImages also decides whether selectionImages and images 75
			// and 64 are freed. Those are released only together with the question images.
			if (ResourceTable.questionImages != null) {
				GameManager.releaseImages(ResourceTable.questionImages);

				GameManager.releaseImages(ResourceTable.selectionImages);
				GameManager.releaseImageAt(75);
				GameManager.releaseImageAt(64);

			}

			GameManager.releaseImageAt(ResourceTable.galleryImages[0]);
			GameManager.releaseImageAt(ResourceTable.galleryImages[cmdMsg.pictureNum]);
		}
			break;
		case 1: {

			GameManager.releaseImageAt(44);

		}
			break;
		case 2: {

			// Picture images are indexed from pictureNum - 1 here, so pictureNum 0 has no previous
			// image to free.
			if (cmdMsg.pictureNum > 0)
				GameManager.releaseImageAt(ResourceTable.galleryImages[cmdMsg.pictureNum - 1]);
			// backgroundNum is one-based here, as in drawBackground, so it must be at least 1.
			GameManager.releaseImageAt(ResourceTable.backgroundImages[cmdMsg.backgroundNum - 1]);
			GameManager.releaseImageAt(44);

			if (ResourceTable.questionImages != null) {
				GameManager.releaseImages(ResourceTable.questionImages);

				GameManager.releaseImages(ResourceTable.selectionImages);
				GameManager.releaseImageAt(75);
				GameManager.releaseImageAt(64);

			}
		}
			break;

		}

	}

	/**
	 * Any type other than 0, 1 or 2 draws nothing.
	 */
	public static void draw(Graphics g, CommandMessage cmdMsg) {

		g.setColor(0xffffff); // 将画笔设置为白色

		switch (cmdMsg.type) {

		case 0:
			g.setColor(0xffffff);
			drawNotice(g, cmdMsg);

			break;
		case 1:
			g.setColor(0xffffff);
			drawQuestion(g, cmdMsg);

			break;
		case 2:
			g.setColor(0xffffff);
			drawPictureCard(g, cmdMsg);

			break;

		}

	}

	private static void drawNotice(Graphics g, CommandMessage cmdMsg) {

		// 绘制文字
		final int yPosition = 360 - GameManager.getImage(44)
				.getHeight();
		// Twice lineHeight is passed as the page height limit. This keeps the notice to few lines
		// per page.
		final int lineSpacing = GameManager.lineHeight << 1;

		// 将剪裁矩形设为屏幕范围
		g.setClip(0, 0, 360, 360);

		// When lastChoice is 90, the backdrop comes from the message's backgroundNum. Otherwise it
		// is the difficulty image for GameManager.difficultyIndex.
		if (GameManager.getInstance().lastChoice == 90) {
			drawBackground(g, cmdMsg);
		} else {
			g.drawImage(GameManager.getImage(ResourceTable.difficultyImages[GameManager.difficultyIndex]),
					0, 0, Graphics.TOP | Graphics.LEFT);

		}

		g.drawImage(GameManager.getImage(ResourceTable.hudImages[0]), 360,
				21, Graphics.BOTTOM | Graphics.RIGHT);
		// Money is drawn as digits from the hudImages[1] strip, right-anchored over the counter
		// background drawn just before it.
		GameManager.drawDigits(g,
				GameManager.getImage(ResourceTable.hudImages[1]),
				String.valueOf(ScoreCalculator.money), "1234567890", 360, 16,
				12, 11, Graphics.BOTTOM | Graphics.RIGHT, 1,
				String.valueOf(ScoreCalculator.money).length()); 
		g.drawImage(
				GameManager.getImage(44),
				0,
				360,
				Graphics.BOTTOM | Graphics.LEFT);


		// The speaker name is drawn in the white set by draw, 2 pixels below the top of the box.
		g.drawString(cmdMsg.speaker, 20, yPosition + 2, Graphics.LEFT | Graphics.TOP);

		// An animation of -1 means no character is drawn.
		if (cmdMsg.animation != -1) {
			drawCharacter(g, cmdMsg.speaker, cmdMsg.animation,
					360, yPosition + 10);
		}

		// Body text is drawn in colour 0, starting 31 pixels below the box top and wrapped at 300
		// pixels.
		drawTextPage(g, cmdMsg.noticeMsg, GameManager.font, 0,
				20, yPosition + 31,
				300,
				lineSpacing);
	}

	/**
	 * Must match the field initialisers above, so that the next question's entry animation starts
	 * from the same off-screen positions.
	 */
	public static void resetAnimation() {

		phase = 0;
		slideY = 0;
		slideLimit = 103;
		startX = -262;
		dropY = -157;
		offsetBarLeft = -59;
		offsetBarRight = 59;
		offsetRightImgX = 93;

	}

	/**
	 * Draws the whole question screen at the current animation offsets, then advances the phase
	 * state machine by one step. The new offsets therefore show on the next frame. Every phase
	 * increments the shared GameManager.frame counter. After phase 4 clamps, the method keeps
	 * drawing the settled positions and changes nothing further.
	 */
	public static void drawSlideIn(Graphics g, CommandMessage cmdMsg) {

		// Y that centres galleryImages[11] vertically on the panel. For example, a 160-pixel panel
		// and a 42-pixel image give 80 - 21 = 59.
		final int optionOffsetY = (GameManager.getImage(ResourceTable.questionImages[0]).getHeight() >> 1)
				- (GameManager.getImage(ResourceTable.galleryImages[11]).getHeight() >> 1);
		int itemHeight = GameManager.getImage(
				ResourceTable.questionImages[3]).getHeight();
		// Title text is wrapped at the width of eight CJK characters.
		final int textWidth = (GameManager.cjkWidth << 3);
		final int lineSpacing = GameManager.lineHeight << 1;

		g.drawImage(GameManager.getImage(ResourceTable.hudImages[2]), 0,
				338, Graphics.BOTTOM | Graphics.LEFT);

		// The timer is drawn in black, and the colour is set back to white for the notice text
		// that follows.
		g.setColor(0x000000);
		drawTimer(g, 20, 329,
				Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0xffffff);

		g.drawImage(
				GameManager.getImage(44), correctX, 360
						+ slideY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(cmdMsg.speaker, 20, 259 + slideY,
				Graphics.LEFT | Graphics.TOP); // 顶部居左

		if (slideY > slideLimit) {
			g.drawImage(GameManager.getImage(ResourceTable.hudImages[0]), 360,
					21, Graphics.BOTTOM | Graphics.RIGHT);
			GameManager.drawDigits(g,
					GameManager.getImage(ResourceTable.hudImages[1]),
					String.valueOf(ScoreCalculator.money), "1234567890", 360, 16,
					12, 11, Graphics.BOTTOM | Graphics.RIGHT, 1,
					String.valueOf(ScoreCalculator.money).length());
		}

		// With maxHeight 40, a font taller than 13 pixels makes 3 * height exceed 40, so
		// drawTextPage shows 2 lines per page.
		drawTextPage(g, cmdMsg.noticeMsg, GameManager.font, 0,
				 20, 288 + slideY,
				300, 40);

		g.drawImage(GameManager.getImage(ResourceTable.questionImages[0]), 0, dropY,
				Graphics.TOP | Graphics.LEFT);

		// 绘制文字
		drawTextPageSecond(g, cmdMsg.showTitle, GameManager.font, 0,
				50, dropY + 40, textWidth,
				lineSpacing);

		GameManager.drawImageRegion(g,
				GameManager.getImage(ResourceTable.galleryImages[11]), 33, 21,
				0, optionOffsetY, 2);

		GameManager.drawImageRegion(g,
				GameManager.getImage(ResourceTable.galleryImages[11]), 33, 21,
				327, optionOffsetY, 0);

		// The money counter rides with the panel. At dropY 0 its bottom is 157 + 11 + 10 = 178 and
		// the digits sit at 168, matching the settled layout in drawQuestion.
		g.drawImage(GameManager.getImage(ResourceTable.hudImages[0]), 360,
				dropY + 157 + 11 + 10, Graphics.BOTTOM | Graphics.RIGHT);
		GameManager.drawDigits(g,
				GameManager.getImage(ResourceTable.hudImages[1]),
				String.valueOf(ScoreCalculator.money), "1234567890", 360, dropY + 157 + 11,
				12, 11, Graphics.BOTTOM | Graphics.RIGHT, 1,
				String.valueOf(ScoreCalculator.money).length());

		// Three button backgrounds are drawn at y 157 plus one button height per row, and the
		// highlight image is drawn over the selected row.
		for (int j = 0; j < 3; j++)
			g.drawImage(GameManager.getImage(ResourceTable.questionImages[3]), startX,
					157 + j * itemHeight,
					Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameManager.getImage(ResourceTable.questionImages[4]), startX,
				157 + selectedIndex * itemHeight,
				Graphics.TOP | Graphics.LEFT);

		// 绘制选择
		for (int j = 0; j < 3; j++)
			drawTextPageOutlined(g, cmdMsg.showChoices[j], GameManager.font, 0x2B2B7D, 0x4FFFF0, startX + 50
					+ 5,
					157 + j * itemHeight + 15, 200,
					100); 


		// 绘制移动边框
		g.drawImage(GameManager.getImage(ResourceTable.selectionImages[0]), offsetBarLeft, 360, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(GameManager.getImage(ResourceTable.selectionImages[1]), 360 + offsetBarRight, 360, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawImage(GameManager.getImage(ResourceTable.selectionImages[2]), offsetBarLeft, 357, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(GameManager.getImage(ResourceTable.selectionImages[5]), 360 + offsetBarRight, 358, Graphics.BOTTOM | Graphics.RIGHT);

		
		// The character is drawn offset to the right by offsetRightImgX, which phase 4 brings to
		// 0.
		drawCharacter(g, "海绵宝宝", resultFlow, 360 + offsetRightImgX, 339);

		// 第一阶段从底部出场
		if (phase == 0) {
			// The box rises 20 pixels every third frame. Once it reaches the limit, the panel
			// drops 50 per frame: -157, -107, -57, -7, then 43 is clamped to 0.
			if (GameManager.frame++ % 3 == 0) {
				slideY += 20;
			}
			if (slideY >= slideLimit) {
				slideY = slideLimit;
				dropY += 50;
			}
			if (dropY >= 0) {
				dropY = 0;
				phase = 1;
				return;
			}
		// 第二阶段进行下抖动
		} else if (phase == 1) {

			// Jitter: the panel moves up 10 pixels for five frames and down 10 for five. The phase
			// ends on the first frame where dropY is back at 0 or more. This depends on where
			// GameManager.frame stood in its cycle of ten.
			if (GameManager.frame++ % 10 < 5)
				dropY -= 10;
			else
				dropY += 10;

			if (dropY >= 0) {
				dropY = 0;
				phase = 2;
				return;
			}

		// 第三阶段飞入中间
		} else if (phase == 2) {

			// The buttons move 80 every second frame: -262, -182, -102, -22, then 58 is clamped to
			// 0.
			if (GameManager.frame++ % 2 == 0) {
				startX += 80;
			}
			if (startX >= 0) {
				startX = 0;
				phase = 3;
				return;
			}

		// 第四阶段两边飞入
		} else if (phase == 3) {
			// The left piece moves 30 every third frame: -59, -29, then 1 is clamped to 0. After
			// that the right piece moves 30 on every frame: 59, 29, then -1 is clamped to 0, which
			// ends the phase.
			if (GameManager.frame++ % 3 == 0) {
				offsetBarLeft += 30;
			}
			if (offsetBarLeft >= 0) {
				offsetBarLeft = 0;
				offsetBarRight -= 30;
			}
			if (offsetBarRight <= 0) {
				offsetBarRight = 0;
				phase = 4;
				return;
			}

		// 第五阶段飞入角色
		} else if (phase == 4) {
			// The character slides in 15 pixels per frame: 93, 78 and so on down to 3, then -12 is
			// clamped to 0. That last step sets isTimer, so the countdown starts only once the
			// whole entry animation has finished.
			if (offsetRightImgX > 0 && !isTimer)
				offsetRightImgX -= 15;
			if (offsetRightImgX < 0) {
				offsetRightImgX = 0;
				showOptions = false;
				isTimer = true;
			}
		}
	}

	/**
	 * Restores the per-question flags and animations so that the next question replays the
	 * slide-in with the timer stopped. It leaves minute, second, selectedIndex and the text pages
	 * unchanged.
	 */
	public static void reset() {

		isRight = false;
		judged = false;
		timeOver = false;
		showResult = false;
		isTimer = false;
		showResult = false;

		resultFlow = 0;

		resetAnimation();

		stage = 0;

		delayX = 0;
		delayY = 0;
		delayTime = 0;
		reached = false;
		moving = false;
		moveIndex = 6;

		topGrassY = 0;
		bottomGrassY = -288;

	}

	/**
	 * Draws the question screen. While stage is 0 it delegates to drawSlideIn; otherwise it draws
	 * the settled layout at correctX and correctY. Either way, once judged or timeOver is set, a
	 * result image is laid over it centred at (180, 180).
	 */
	private static void drawQuestion(Graphics g, CommandMessage cmdMsg) {

		// 将剪裁矩形设为屏幕范围
		g.setClip(0, 0, 360, 360);

		if (GameManager.getInstance().lastChoice == 90) {
			drawBackground(g, cmdMsg);
		} else {
			g.drawImage(GameManager.getImage(ResourceTable.difficultyImages[GameManager.difficultyIndex]),
					0, 0, Graphics.TOP | Graphics.LEFT);

		}

		final int optionHeight = GameManager.getImage(ResourceTable.questionImages[3])
				.getHeight();

		final int textWidth = (GameManager.cjkWidth << 3);
		final int lineSpacing = GameManager.lineHeight << 1;
		final int optionOffsetY = (GameManager.getImage(ResourceTable.questionImages[0]).getHeight() >> 1)
				- (GameManager.getImage(ResourceTable.galleryImages[11]).getHeight() >> 1);

		// Both branches call drawTimer, so the clock ticks during the slide-in too once isTimer is
		// set.
		if (stage == 0) {
			drawSlideIn(g, cmdMsg);
		} else {

			if (showOptions) {
				showOptions = false;
				isTimer = true;
			}

			g.drawImage(GameManager.getImage(ResourceTable.questionImages[0]), 0, correctY,
					Graphics.TOP | Graphics.LEFT);

			// 绘制文字
			drawTextPageSecond(g, cmdMsg.showTitle, GameManager.font, 0,
					50, correctY + 40, textWidth,
					lineSpacing);

			GameManager.drawImageRegion(g,
					GameManager.getImage(ResourceTable.galleryImages[11]), 33, 21,
					0, optionOffsetY, 2);

			GameManager.drawImageRegion(g,
					GameManager.getImage(ResourceTable.galleryImages[11]), 33, 21,
					327, optionOffsetY, 0);

			g.drawImage(GameManager.getImage(ResourceTable.hudImages[0]), 360,
					178, Graphics.BOTTOM | Graphics.RIGHT);
			GameManager.drawDigits(g,
					GameManager.getImage(ResourceTable.hudImages[1]),
					String.valueOf(ScoreCalculator.money), "1234567890", 360, 178-10,
					12, 11, Graphics.BOTTOM | Graphics.RIGHT, 1,
					String.valueOf(ScoreCalculator.money).length());

			g.drawImage(GameManager.getImage(ResourceTable.hudImages[2]), 0,
					338, Graphics.BOTTOM | Graphics.LEFT);

			g.setColor(0x000000);
			drawTimer(g, 20, 329,
					Graphics.BOTTOM | Graphics.LEFT);

			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[0]), 0, 360, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[1]), 360, 360, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[2]), 0, 358, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[5]), 360, 358, Graphics.BOTTOM | Graphics.RIGHT);

			for (int j = 0; j < 3; j++)
				g.drawImage(GameManager.getImage(ResourceTable.questionImages[3]), correctX, 157 + j
						* optionHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameManager.getImage(ResourceTable.questionImages[4]), correctX, 157 + selectedIndex
					* optionHeight, Graphics.TOP | Graphics.LEFT);

			// 绘制选择
			for (int j = 0; j < 3; j++)
				drawTextPageOutlined(g, cmdMsg.showChoices[j], GameManager.font, 0x2B2B7D, 0x4FFFF0, correctX + 50
						+ 5,
						157 + j * optionHeight + 15, 200,
						100);

			drawCharacter(g, "海绵宝宝", resultFlow, 360, 339);

		}

		// This runs after drawTimer, so resultFlow 1 or 2 overrides the halfway value 3 that the
		// timer may have just set.
		if (judged || timeOver) {

			if (isRight) {
				showResult = true;
				resultFlow = 1;

				g.drawImage(GameManager.getImage(ResourceTable.questionImages[1]),
						180, 180, Graphics.VCENTER
								| Graphics.HCENTER);
			} else {

				showResult = true;
				resultFlow = 2;
				g.drawImage(GameManager.getImage(ResourceTable.questionImages[2]),
						180, 180, Graphics.VCENTER
								| Graphics.HCENTER);
			}
		}

		// On a wrong answer, the corner pieces are redrawn with the left and right images swapped
		// and indices 3 and 4 in place of 2 and 5.
		if (judged && !isRight) {
			// 边框
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[1]), 0, 360, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[0]), 360, 360, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[3]), 0, 358, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(GameManager.getImage(ResourceTable.selectionImages[4]), 360, 358, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Picture card: the picture is centred at (180, 120). The detail box starts at y 227, and a
	 * tab sized to the label sits just above it.
	 */
	private static void drawPictureCard(Graphics g, CommandMessage cmdMsg) {

		// maxHeight is four line heights. If the font height equals lineHeight, 5 * height exceeds
		// it, so 4 lines show per page.
		final int lineSpacing = GameManager.lineHeight << 2;

		g.drawImage(GameManager.getImage(ResourceTable.galleryImages[0]), 0, 0, Graphics.TOP | Graphics.LEFT);

		g.drawImage(GameManager.getImage(ResourceTable.galleryImages[cmdMsg.pictureNum]), 180, 120,
				Graphics.VCENTER | Graphics.HCENTER);

		g.setColor(0x000000);

		GameManager.drawAlignedBox(g, 77, 227, 205,
				105, 0, 0xF9BE00);

		// The tab's top is at 227 - labelHeight and its height is labelHeight + 3, so its bottom
		// is at 230, overlapping the box's top edge by 3 pixels. For example, a 16-pixel font
		// gives a tab from y 209 to 230, with the label drawn at y 211.
		final int labelHeight = (GameManager.font.getHeight() + 2);
		final int padding = 3;
		GameManager.drawAlignedBox(g, 77, 230 - labelHeight - 3,
				GameManager.font.stringWidth(cmdMsg.pictureLabel) + 4 + padding,
				labelHeight + padding, 0, 0xF9BE00);
		drawTextPage(g, cmdMsg.pictureDetail, GameManager.font, 0x000000, 77 + 5, 231,
				198, lineSpacing);

		g.drawString(cmdMsg.pictureLabel, 77 + 4, 230 - labelHeight - 1, Graphics.LEFT
				| Graphics.TOP);

	}

	/**
	 * backgroundNum is one-based, so backgroundNum 1 selects backgroundImages[0].
	 */
	private static void drawBackground(Graphics g, CommandMessage cmdMsg) {
		int level = cmdMsg.backgroundNum - 1;
		g.drawImage(GameManager.getImage(ResourceTable.backgroundImages[level]), 0, 0, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Only the three names below have animators, sheet images 93 to 95. Any other name draws
	 * nothing. name must not be null, because equals is called on it.
	 */
	public static void drawCharacter(Graphics g, String name, int flow, int px, int py) {
		if (name.equals("海绵宝宝")) {
			syncState(GameManager.getInstance().hmbbAnim, flow);
			GameManager.getInstance().hmbbAnim.render(g, GameManager.getImage(93), px, py, false, false);
		} else if (name.equals("派大星")) {
			syncState(GameManager.getInstance().pdxAnim, flow);
			GameManager.getInstance().pdxAnim.render(g, GameManager.getImage(94), px, py, false, false);
		} else if (name.equals("章鱼哥")) {
			syncState(GameManager.getInstance().zygAnim, flow);
			GameManager.getInstance().zygAnim.render(g, GameManager.getImage(95), px, py, false, false);	
		}
	}

	/**
	 * Calls setAnim only when the requested animation differs from the current one, so repeated
	 * per-frame calls with the same flow make no setAnim call.
	 */
	private static void syncState(SpriteAnimator sprite, int flow) {
		if (sprite.getAnim() != flow) {
			sprite.setAnim(flow);
		}
	}

	/**
	 * Calls getImage for every result image, so they are loaded before the results screen shows.
	 */
	public static void loadResultImages() {

		for (int i = 0; i < ResourceTable.ratingImages.length; i++)
			GameManager.getImage(ResourceTable.ratingImages[i]);

	}

	/**
	 * Frees the rating images, then clears this screen's state and the ScoreCalculator totals.
	 */
	public static void release() {

		GameManager.releaseImages(ResourceTable.ratingImages);

		reset();

		ScoreCalculator.reset();

	}

	/**
	 * Level 90 sets one minute (0:59) and leaves initialMinute unchanged. Level 91 with type 1, 2
	 * or 3 sets 8, 12 or 15 minutes and records that value in initialMinute. Any other level or
	 * type leaves the clock as it was. Every path sets resultFlow to 0.
	 */
	public static void setLevel(int level, int type) {
		switch (level) {
		case 90:
			minute = 0;
			second = 60 - 1;
			break;
		case 91:
			switch (type) {
			case 1:
				minute = 8;
				second = 0;
				initialMinute = minute;
				resultFlow = 0;
				return;
			case 2:
				minute = 12;
				second = 0;
				initialMinute = minute;
				resultFlow = 0;
				return;
			case 3:
				minute = 15;
				second = 0;
				initialMinute = minute;
				resultFlow = 0;
				return;
			}
			break;
		default:
			break;
		}
		resultFlow = 0;
	}

	/**
	 * Draws the clock, then advances it. The value shown is therefore the one from before this
	 * frame's tick, and seconds below 10 are zero-padded, as in 8:05.
	 */
	public static void drawTimer(Graphics g, int px, int py, int anchor) {
		if (second < 10) {
			g.drawString((new StringBuffer()).append("").append(minute)
					.append(":0").append(second).toString(), px, py, anchor);
		} else {
			g.drawString((new StringBuffer()).append("").append(minute)
					.append(":").append(second).toString(), px, py, anchor);
		}

		if (isTimer) {

			if (time++ >= 20) {
				second--;
				time = 0;
			}

			// The clamp runs before the rollover. For example, at 1:01 the tick brings second to
			// 0, and then minute becomes 0 and second 59.
			if (second <= 0) {
				second = 0;
			}

			if (minute != 0 && second <= 0) {
				minute--;
				second = 60 - 1;
				lastSecond = second;
			}
		}

		// This check runs whether or not isTimer is set. With lastChoice 90 the question is marked
		// wrong; otherwise the game is reset and screen 52 is shown.
		if (minute <= 0 && second <= 0) {
			judged = true;
			timeOver = true;

			if (GameManager.getInstance().lastChoice == 90) {

				isRight = false;
				
			} else {
				 
				GameManager.getInstance().resetGame();
				GameManager.getInstance().setScreen((byte) 52,
						7);
			}

		}

		// Halfway test. With initialMinute 8 and lastSecond 59, it sets resultFlow 3 once minute
		// is at most 4 and second at most 29.
		if (minute <= initialMinute >> 1 && second <= lastSecond >> 1)
			resultFlow = 3;

	}
	
	/**
	 * Wraps text to actWidth pixels, one character at a time, and treats ch as a forced line
	 * break. A line is cut just before the character that would overflow, and that character
	 * starts the next line. For example, "ab^cd" with ch '^' and a wide width gives "ab" and "cd".
	 * Empty text gives one empty line. If an exception occurs, the lines gathered so far are
	 * returned.
	 */
	public static String[] splitText(String info, Font currentFont, int actWidth, char ch) {
		Vector lines = new Vector();
		try {
			int line_left = 0;
			int pos = 0;
			int lastBlank = 0;
			// Appending ch guarantees that the last line is flushed by a forced break.
			info =  info  + ch;
			for (pos = 0; pos < info.length(); pos++) {
				char temp = info.charAt(pos);
				boolean forcedBreak = temp == ch; 
				if ((temp == ' ' || temp == ',') && isAscii(temp) || forcedBreak ||
						!isAscii(temp)) {
					lastBlank = pos;
				}
				boolean tooWide = currentFont
						.stringWidth(info.substring(line_left, pos + 1)) > actWidth;
				if (tooWide || forcedBreak) {
					if (tooWide) {
						lastBlank = pos;
					}
					String tmp = info.substring(line_left, lastBlank);
					lines.addElement(tmp);
					
					// On a forced break, the break character is skipped. On a width break, the
					// next line starts at the overflowing character.
					if(forcedBreak) line_left = lastBlank+1;
					else line_left = lastBlank;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String[] tmp = new String[lines.size()];
		lines.copyInto(tmp);
		return tmp;
	}

	/**
	 * True when the char, cast to short, is below 255. For example, 'A' (65) and 'é' (233) give
	 * true, and a CJK ideograph such as U+4E00 gives false.
	 */
	private static boolean isAscii(char k) {
		boolean notscii = ((short) k >= 255);
		return !notscii;
	}

	private static String[][] toGrid(String[] source, int columnCount) {

		int rx = source.length / columnCount;
		int ry = columnCount;
		String[][] dest = null;
		if (source.length % columnCount == 0) {
			dest = new String[rx][ry];
		} else {
			dest = new String[rx + 1][ry];
		}
		for (int i = 0; i < source.length; i++) {
			dest[i / columnCount][i % columnCount] = source[i];
		}
		return dest;
	}

	/**
	 * Draws one page of wrapped text, selected by the static textPage, and clips it to the page
	 * height. Lines per page is the largest n from 2 to 5 with (n+1)*fontHeight > maxHeight, and
	 * at least 5. For example, with a 20-pixel font, maxHeight 40 gives 2 lines and 100 gives 5.
	 * textPage must be a valid page row. The clip is restored to the full 360x360 screen afterwards.
	 */
	public static void drawTextPage(Graphics g, String text, Font font,
			int color, int x1, int y1, int width, int maxHeight) {

		// Line spacing and wrapping use GameManager.font, while lines per page come from the font
		// parameter. Every caller in this class passes GameManager.font, so the two agree.
		int textHeight = GameManager.font.getHeight();
		int heightLine = font.getHeight();
		int columnCount = 2;
		int pageHeight = 0;
		// Overwrites the shared static textLines on every call, so its contents always belong to
		// whichever text was drawn last.
		textLines = splitText(text, GameManager.font, width, '^');
		if (3 * heightLine > maxHeight) {
			columnCount = 2;
			pageHeight = 2 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else if (4 * heightLine > maxHeight) {
			columnCount = 3;
			pageHeight = 3 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else if (5 * heightLine > maxHeight) {
			columnCount = 4;
			pageHeight = 4 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else {
			columnCount = 5;
			pageHeight = 5 * heightLine;
			textPages = toGrid(textLines, columnCount);
		}

		// The clip hides anything past pageHeight, including lines pushed down by lineOffset.
		g.setClip(x1, y1, width, pageHeight);
		g.setColor(color);
		if (textPages != null) {
			for (int i = 0; i < textPages[textPage].length; i++) {

				if (textPages[textPage][i] != null) {
					g.drawString(textPages[textPage][i], x1, y1 + i * textHeight
							+ lineOffset, 0);
				}
			}
		}

		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Same paging as drawTextPage, but it fills titlePages and reads rows through titlePage.
	 */
	public static void drawTextPageSecond(Graphics g, String text,
			Font font, int color, int x1, int y1, int width, int maxHeight) {

		int textHeight = GameManager.font.getHeight();
		int heightLine = font.getHeight();
		int columnCount = 2;
		int pageHeight = 0;
		// This also overwrites textLines, but it keeps its own grid, so the title's paging through
		// titlePage is independent of textPage.
		textLines = splitText(text, GameManager.font, width, '^');
		if (3 * heightLine > maxHeight) {
			columnCount = 2;
			pageHeight = 2 * heightLine;
			titlePages = toGrid(textLines, columnCount);
		} else if (4 * heightLine > maxHeight) {
			columnCount = 3;
			pageHeight = 3 * heightLine;
			titlePages = toGrid(textLines, columnCount);
		} else if (5 * heightLine > maxHeight) {
			columnCount = 4;
			pageHeight = 4 * heightLine;
			titlePages = toGrid(textLines, columnCount);
		} else {
			columnCount = 5;
			pageHeight = 5 * heightLine;
			titlePages = toGrid(textLines, columnCount);
		}

		g.setClip(x1, y1, width, pageHeight);
		g.setColor(color);
		if (titlePages != null) {
			for (int i = 0; i < titlePages[titlePage].length; i++) {

				if (titlePages[titlePage][i] != null) {
					g.drawString(titlePages[titlePage][i], x1, y1 + i * textHeight
							+ lineOffset, 0);
				}
			}
		}

		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Same paging as drawTextPage, but each line is drawn with GameManager.drawOutlinedText in
	 * the two given colours. The current colour is not changed.
	 */
	public static void drawTextPageOutlined(Graphics g, String text,
			Font font, int strokeColor, int fillColor, int x1, int y1, int width, int maxHeight) {

		int textHeight = GameManager.font.getHeight();
		int heightLine = font.getHeight();
		int columnCount = 2;
		int pageHeight = 0;
		// This overwrites textPages and pages by textPage, the same fields drawTextPage uses. Each
		// choice therefore replaces the grid and shows row textPage of its own wrapped lines. With
		// maxHeight 100 and a 20-pixel font, 5 lines fit per page.
		textLines = splitText(text, GameManager.font, width, '^');
		if (3 * heightLine > maxHeight) {
			columnCount = 2;
			pageHeight = 2 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else if (4 * heightLine > maxHeight) {
			columnCount = 3;
			pageHeight = 3 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else if (5 * heightLine > maxHeight) {
			columnCount = 4;
			pageHeight = 4 * heightLine;
			textPages = toGrid(textLines, columnCount);
		} else {
			columnCount = 5;
			pageHeight = 5 * heightLine;
			textPages = toGrid(textLines, columnCount);
		}

		g.setClip(x1, y1, width, pageHeight);
		if (textPages != null) {
			for (int i = 0; i < textPages[textPage].length; i++) {
				if (textPages[textPage][i] != null) {
					GameManager.drawOutlinedText(g,
							textPages[textPage][i],
							x1,
							y1 + i * textHeight + lineOffset, strokeColor, fillColor);
				}
			}
		}

		g.setClip(0, 0, 360, 360);
	}

	/**
	 * Draws four summary rows, each a label and a value, starting at y 70 and spaced two font
	 * heights apart. It then runs the rating animation for ScoreCalculator.rank 0 to 3; any other
	 * rank draws only the rows.
	 */
	public static void drawResult(Graphics g) {
		GameManager.fillScreen(g, 0);
		// Labels start three CJK widths from the left, and values start six widths from the right
		// edge. For example, a 16-pixel character gives x 48 and x 264.
		final int oWidth = 3 * GameManager.font.stringWidth("字");
		final int lineHeight = GameManager.font.getHeight() << 1;
		int rx = 0;
		int ry = 70;

		g.setColor(0xffffff);

		g.drawImage(GameManager.getImage(ResourceTable.ratingImages[5]), 125, lineHeight, 0);

		rx = 0 + oWidth;
		
		g.drawString("总计题数", rx, ry, Graphics.LEFT | Graphics.TOP);
		rx = 360 - (oWidth << 1);
		g.drawString((new StringBuffer()).append("").append(ScoreCalculator.questionCount)
				.append("道").toString(), rx, ry, Graphics.LEFT | Graphics.TOP);

		rx = 0 + oWidth;
		ry += lineHeight;
		g.drawString("答对题数", rx, ry, Graphics.LEFT | Graphics.TOP);
		rx = 360 - (oWidth << 1);
		g.drawString((new StringBuffer()).append("")
				.append(ScoreCalculator.correctTotal).append("道").toString(),
				rx, ry, Graphics.LEFT | Graphics.TOP);

		rx = 0 + oWidth;
		ry += lineHeight;
		g.drawString("获得金钱", rx, ry, Graphics.LEFT | Graphics.TOP);

		rx = 360 - (oWidth << 1);

		g.drawString((new StringBuffer()).append("")
				.append(ScoreCalculator.baseScore).toString(), rx, ry,
				Graphics.LEFT | Graphics.TOP);

		rx = 0 + oWidth;
		ry += lineHeight;
		g.drawString("额外获得", rx, ry, Graphics.LEFT | Graphics.TOP);

		rx = 360 - (oWidth << 1);

		g.drawString((new StringBuffer()).append("")
				.append(ScoreCalculator.roundScore).toString(), rx, ry,
				Graphics.LEFT | Graphics.TOP);

		// 飞入动画
		if (ScoreCalculator.rank == 0) {

			// The flying image starts at (470, 470). It waits until delayTime has passed 20, then
			// moves 30 up and left per frame until either coordinate reaches buttonPositions[1].
			// After that, reached is set, the rank badge is drawn at buttonPositions[0], and the
			// flying image drifts back 10 per frame.
			int x = 470 + delayX;
			int y = 470 + delayY;

			if (reached) {

				delayX += 10;
				delayY += 10;

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[0]),
						buttonPositions[0][0], buttonPositions[0][1],
						Graphics.LEFT | Graphics.TOP);

			}

			g.drawImage(GameManager.getImage(ResourceTable.ratingImages[4]), x, y,
					Graphics.LEFT | Graphics.TOP);

			if (!reached && delayTime++ > 20
					&& (x >= buttonPositions[1][0] || y >= buttonPositions[1][1])) {
				delayX -= 30;
				delayY -= 30;
			} else if (x <= buttonPositions[1][0] || y <= buttonPositions[1][1]) {
				reached = true;

				if (GameManager.getInstance().lastChoice == 90)
					GameManager.showMessage("不及格，竞赛模式未开启");

				return;
			}
		} else if (ScoreCalculator.rank == 1) {

			int x = 470 + delayX;
			int y = 470 + delayY;

			if (reached) {

				delayX += 10;
				delayY += 10;

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[1]),
						buttonPositions[0][0], buttonPositions[0][1],
						Graphics.LEFT | Graphics.TOP);

			}

			g.drawImage(GameManager.getImage(ResourceTable.ratingImages[4]), x, y,
					Graphics.LEFT | Graphics.TOP);

			if (!reached && delayTime++ > 20
					&& (x >= buttonPositions[1][0] || y >= buttonPositions[1][1])) {
				delayX -= 30;
				delayY -= 30;
			} else if (x <= buttonPositions[1][0] || y <= buttonPositions[1][1]) {
				reached = true;
				return;
			}

		} else if (ScoreCalculator.rank == 2) {

			// Ranks 2 and 3 also draw two scrolling strips once reached is set. The strips scroll
			// every frame, whether they are drawn yet or not.
			int x = 470 + delayX;
			int y = 470 + delayY;

			if (reached) {

				delayX += 10;
				delayY += 10;

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[2]),
						buttonPositions[0][0], buttonPositions[0][1],
						Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[moveIndex]), 0,
						topGrassY, Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[moveIndex]), 0,
						bottomGrassY, Graphics.LEFT | Graphics.TOP);

			}

			g.drawImage(GameManager.getImage(ResourceTable.ratingImages[4]), x, y,
					Graphics.LEFT | Graphics.TOP);

			if (!reached && delayTime++ > 20
					&& (x >= buttonPositions[1][0] || y >= buttonPositions[1][1])) {
				delayX -= 30;
				delayY -= 30;
			} else if (x <= buttonPositions[1][0] || y <= buttonPositions[1][1]) {
				reached = true;
			}

			// Together with the next test, this steps moveIndex 6 to 7 to 8, back to 7 and 6,
			// holds 6 for one frame, and repeats.
			if (!moving && moveIndex < 8) {
				moveIndex++;
			} else {
				moving = true;
			}

			if (moving && moveIndex > 6)
				moveIndex--;
			else {
				moving = false;
			}

			// Post-increment means the test sees the old value, so the wrap happens on the frame
			// where the strip moves from 361 to 362.
			if (topGrassY++ > 360)
				topGrassY = -288;

			if (bottomGrassY++ > 360) {
				bottomGrassY = -288;
			}

			return;

		} else if (ScoreCalculator.rank == 3) {
			int x = 470 + delayX;
			int y = 470 + delayY;

			if (reached) {

				delayX += 10;
				delayY += 10;

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[3]),
						buttonPositions[0][0], buttonPositions[0][1],
						Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[moveIndex]), 0,
						topGrassY, Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameManager.getImage(ResourceTable.ratingImages[moveIndex]), 0,
						bottomGrassY, Graphics.LEFT | Graphics.TOP);
			}

			g.drawImage(GameManager.getImage(ResourceTable.ratingImages[4]), x, y,
					Graphics.LEFT | Graphics.TOP);

			if (!reached && delayTime++ > 20
					&& (x >= buttonPositions[1][0] || y >= buttonPositions[1][1])) {
				delayX -= 30;
				delayY -= 30;
			} else if (x <= buttonPositions[1][0] || y <= buttonPositions[1][1]) {
				reached = true;
			}

			if (!moving && moveIndex < 8) {
				moveIndex++;
			} else {
				moving = true;
			}

			if (moving && moveIndex > 6)
				moveIndex--;
			else {
				moving = false;
			}

			if (topGrassY++ > 360)
				topGrassY = -288;

			if (bottomGrassY++ > 360) {
				bottomGrassY = -288;
			}
		}

		
	}

}
