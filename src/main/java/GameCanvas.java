/*
 * Full-screen canvas that routes painting and key input to the current scene and gives scenes
 * shared fonts, text data and a fixed pool of image slots. A 100 ms timer calls requestRepaint,
 * and the paint that follows stores the Graphics and runs the scene's update, which draws through
 * the helpers here. During loading, images fill the pool through loadImage. The scene then takes
 * them back in the same order with nextImageSlot and empties the pool with clearImageCache when
 * unloaded.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

	// 主程序
	GameAppBase app;

	// 储存下来的场景引用
	Scene currentScene; // 当前场景
	IntroScene introScene;
	LoadingScene loadingScene;
	MenuScene menuScene;
	GameScene gameScene;
	BattleScreen battleScreen;

	// 资源数据
	ResourceData data;

	// 缓存
	Graphics graphics;
	/**
	 * Pool of IMAGE_SLOTS images: imageCount is how many were loaded since the last clear, and
	 * imageCursor is how many nextImageSlot has handed out.
	 */
	Image[] images;

	// 常用资源
	Font smallFont;
	Font largeFont;
	Random random;

	// 系统设置
	boolean busy;
	int imageCount;
	int imageCursor;
	Timer timer;

	// 按键 - 低端机型
	static final int KEY_SOFTKEY1 = -6;
	static final int KEY_SOFTKEY2 = -7;
	static final int KEY_FIRE = -5;
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;

	static final int PAD_SIZE = 12;

	// 尺寸
	static final int SCREEN_WIDTH = 128;
	static final int SCREEN_HEIGHT = 128;

	// 绘制尺寸
	static final int BAR_WIDTH = 100;

	// 图片缓存槽数
	static final byte IMAGE_SLOTS = 16;

	// Java构造函数
	public GameCanvas(GameAppBase myApp) {
		// 初始化

		app = myApp;

		// 字体
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		data = new ResourceData(this);
		introScene = new IntroScene(this);
		menuScene = new MenuScene(this);
		loadingScene = new LoadingScene(this);
		gameScene = new GameScene(this);
		images = new Image[IMAGE_SLOTS];
		// The next call makes the loading scene current, so the first paints load the three intro
		// images, one per paint, before the intro scene runs.
		random = new Random();

		// 切换到加载场景，传入第一个目标 introScene
		loadingScene.enter(null, introScene, false); // false = 第一次启动不显示进度条
	}

	// 返回 [min, max] 之间的随机数
	public int randomInt(int min, int max) {
		// Negative values are folded to positive, then mapped onto the max - min + 1 values of the
		// range: for min 1 and max 6, a raw 20 gives 20 % 6 + 1 = 3.
		int value = random.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (max + 1 - min) + min;
	}

	// 画图 - 这个函数会在repaint()被自动调用
	public void paint(Graphics graphics) {
		// 1. 绑定图形句柄
		this.graphics = graphics;
		// 2. 委托给当前场景绘制！
		// 它是绘图的指挥官。只要调用 currentScene.update(),
		// 具体画什么、画成什么样，由当前的场景类（MenuScene、GameScene 等）自己决定
		currentScene.update();
		// busy is cleared only after the scene has drawn, so requestRepaint drops timer ticks that
		// arrive while a frame is still being produced.
		busy = false;
	}

	// 请求更新画面
	public void requestRepaint() {
		// graphics is set only by paint, so ticks do nothing until the system has painted the
		// canvas once.
		if (currentScene == null || graphics == null) {
			return;
		}
		if (!busy) {
			busy = true;
			repaint(); // 请求系统调用 paint(g)
			// serviceRepaints blocks the timer thread until paint has run.
			serviceRepaints(); // 强制立即刷新，不等待回调
		}
	}

	public void clearImageCache() {
		// 清空缓存区
		for (int i = images.length - 1; i >= 0; i--) {
			images[i] = null;
		}
		imageCount = 0;
		imageCursor = 0;
	}

	// 载入图片到下一个槽位
	protected Image loadImage(String imageName) {
		try {
			images[imageCount] = Image.createImage(imageName);
		} catch (Exception e) {
			System.out.println("[GameViewBase.java]loadSurface error:" + e);
		}

		// The count advances even when creation fails, leaving that slot null, so later slots
		// still line up with the scene's resource order.
		imageCount++;

		return images[imageCount - 1];
	}

	// 循环使用槽位
	protected Image nextImageSlot() {
		// Hands out slots in load order. With 3 images the cursor runs 1 to 3 and then wraps,
		// returning slots 0, 1, 2 and back to 0.
		imageCursor++;
		if (imageCursor > imageCount) {
			imageCursor = 1;
		}
		return images[imageCursor - 1];
	}

	// 绘制图像
	public void drawImageRegion(int x, int y, int sx, int sy, int ex, int ey, Image resource) {
		if (resource == null || graphics == null) {
			return;
		}

		// The clip limits drawing to sx × sy at (x, y), and shifting by (ex, ey) selects that
		// region of the source.
		graphics.setClip(x, y, sx, sy);
		// For example, to draw the 16×16 cell at (32, 0) of a sheet at screen (10, 20), use sx =
		// sy = 16, ex = 32 and ey = 0, which puts the sheet at (-22, 20).
		graphics.drawImage(resource, x - ex, y - ey, Graphics.TOP | Graphics.LEFT);
		// Restoring the full-canvas clip keeps the scene's later drawing from being cut to this
		// region.
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	// 绘制经 DirectGraphics 变换的图像
	public void drawImageBlend(int x, int y, int sx, int sy, int ex, int ey, Image resource, int blending) {
		if (resource == null || graphics == null) {
			return;
		}

		graphics.setClip(x, y, sx, sy);
		// blending goes to DirectGraphics drawImage as its manipulation flags, and anchor 0 places
		// the image by its top-left corner.
		DirectUtils.getDirectGraphics(graphics).drawImage(resource, x - ex, y - ey, 0, blending);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	// 绘制半透明圆角底框和文字
	public void drawButton(String text, int x, int y, int sx, int sy, int ex, int ey) {
		// 按钮背景和文字
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xBB183246);
		// The top byte 0xBB is alpha, so the box is partly see-through; ex and ey are the corner
		// arc width and height.
		graphics.fillRoundRect(x, y, sx, sy, ex, ey);

		graphics.setColor(0xffffff);
		graphics.setFont(smallFont);
		if (text != null) {
			graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	// 绘制指定颜色的圆角底框和文字
	public void drawColoredButton(String text, int x, int y, int sx, int sy, int ex, int ey, int color) {
		DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
		graphics.fillRoundRect(x, y, sx, sy, ex, ey);

		graphics.setColor(0xffffff);
		graphics.setFont(smallFont);
		if (text != null) {
			graphics.drawString(text, x + 1, y + 1, 0);
		}
	}

	/**
	 * Resizes the origWidth × origHeight region of srcImg to sx × sy with nearest-neighbour row
	 * and column maps, working on 16-bit 444 RGB pixels.
	 */
	public Image scaleImage(Image srcImg, int offsetX, int offsetY, int origWidth, int origHeight, int sx, int sy) {
		short[] origRGB = new short[origWidth * origHeight]; // 原图rgb点阵数，源数据
		Image tempImg = Image.createImage(origWidth, origHeight); // 用于截取原图rgb点阵内容

		// 获取原始RGB点阵，得到正确的数据
		if (srcImg.isMutable()) { // 若此Image为可变的
			// This branch reads from the image's top-left corner, so offsetX and offsetY only take
			// effect for immutable images.
			DirectUtils.getDirectGraphics(srcImg.getGraphics()).getPixels(origRGB, 0, origWidth, 0, 0, origWidth,
					origHeight, DirectGraphics.TYPE_USHORT_444_RGB);

		} else {
			// 必须把不可变Image的图像数据存储到Graphics中，再调用getPixels()函数
			tempImg.getGraphics().drawImage(srcImg, -offsetX, -offsetY, 0);
			DirectUtils.getDirectGraphics(tempImg.getGraphics()).getPixels(origRGB, 0, origWidth, 0, 0, origWidth,
					origHeight, DirectGraphics.TYPE_USHORT_444_RGB);
		}

		short[] rowMap = new short[sy]; // rowMap存储照每行的映射结果
		short[] columnMap = new short[sx]; // columnMap存储照每列的映射结果
		int rowRadix; // rowRadix为源行累计误差，rowDesRadix为目标行累计误差
		int rowDesRadix;
		int columnRadix; // columnRadix为源列累计误差，columnDesRadix为目标列累计误差
		int columnDesRadix;
		int row_src; // row_src为当前映射到的源行号，row_des为当前目标行号
		int row_des;
		int rows;
		int column_src; // column_src为当前映射到的源列号，column_des为当前目标列号
		int column_des;
		int columns;
		rowRadix = 0;
		rowDesRadix = 0;
		columnRadix = 0;
		columnDesRadix = 0;
		row_src = 0;
		row_des = 0;
		column_src = 0;
		column_des = 0;
		// Both accumulators are compared against the larger of the source and target sizes.
		rows = (origHeight > sy) ? origHeight : sy;
		columns = (origWidth > sx) ? origWidth : sx;

		/*
		 * SPA基本思想：
		 * 在放大图像时，就要重复某些行或列的像素，那么哪些行或列的像素要重复，重复多少次，这就是要解决的问题。
		 * 可以设置这样一个累加误差，第一行累加什么都不做，accC += dtW, accE += srcW，
		 * 当accC >= max{srcW, dstW},accC -= max{srcW, dstW},
		 * posC++;不断地重复此过程，就可以得出插或删的行列号
		 */
		for (int j = 0; j <= rows; j++) {
			// With origHeight 2 and sy 4 (rows = 4), tracing the steps gives rowMap = {0, 0, 1,
			// 1}, so each source row is used twice.
			rowMap[row_des] = (short) row_src;
			rowRadix += origHeight;
			rowDesRadix += sy;
			if (rowRadix > rows) {
				rowRadix -= rows;
				row_src++;
			}
			if (rowDesRadix > rows) {
				rowDesRadix -= rows;
				row_des++;
			}
		}

		for (int i = 0; i <= columns; i++) {
			columnMap[column_des] = (short) column_src;
			columnRadix += origWidth;
			columnDesRadix += sx;
			if (columnRadix > columns) {
				columnRadix -= columns;
				column_src++;
			}
			if (columnDesRadix > columns) {
				columnDesRadix -= columns;
				column_des++;
			}
		}

		short[] tempRGB = new short[sx * sy];
		int index_src = 0;
		int index_des = 0;
		short row_store = -1;
		for (int k = 0; k < sy; k++) {
			// A target row that maps to the same source row as the one before it is copied from
			// the output instead of being sampled again.
			if (row_store != rowMap[k]) {
				index_src = origWidth * rowMap[k];
				for (int l = 0; l < sx; l++) {
					tempRGB[index_des + l] = origRGB[index_src + columnMap[l]];
				}
			} else {
				System.arraycopy(tempRGB, index_des - sx, tempRGB, index_des, sx); // 直接复制前面的像素
			}
			row_store = rowMap[k];
			index_des += sx;
		}

		// 创建新图像
		Image newImg = Image.createImage(sx, sy);
		DirectUtils.getDirectGraphics(newImg.getGraphics()).drawPixels(tempRGB,
				true, 0, sx, 0, 0, sx, sy, 0, DirectGraphics.TYPE_USHORT_444_RGB);
		return newImg;
	}

	// String.split 的替代实现
	static final String[] splitString(String str, String div) {
		// Empty pieces are kept: "a$b" gives {"a", "b"}, "a$" gives {"a", ""}, and a string
		// without div gives {str}.
		String rtn[] = null;
		int index = str.indexOf(div);
		if (index != -1) {
			int start = 0;
			int end = 0;
			int count = 0;
			int i = 0;
			// The first pass only counts matches, so the array can be sized count + 1.
			while (i < str.length()) {
				index = str.indexOf(div, i);
				if (index != -1) {
					count++;
					i = index;
				}
				i++;
			}
			rtn = new String[count + 1];
			i = 0;
			while (i < rtn.length) {
				index = str.indexOf(div, start);
				if (index != -1) {
					end = index;
					rtn[i] = str.substring(start, end);
					start = end + div.length();
				} else {
					end = str.length();
					rtn[i] = str.substring(start);
				}
				i++;
			}
		} else {
			rtn = new String[1];
			rtn[0] = str;
		}
		return rtn;
	}

	// 退出整个 Midlet应用程序
	public void exitApp() {
		// destroyApp cancels the repaint timer, and notifyDestroyed ends the MIDlet.
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	// 按下
	protected void keyPressed(int keyCode) {
		currentScene.onKeyPressed(keyCode);
	}

	// 放开
	protected void keyReleased(int keyCode) {
		currentScene.onKeyReleased(keyCode);
	}

	// 定时刷新任务
	public void startRepaintTimer() {
		RepaintTask repaintTask = new RepaintTask(this);
		timer = new Timer();
		// The first run is immediate, then one runs every 100 ms, about ten repaint requests a
		// second.
		timer.schedule(repaintTask, 0, 100);
	}

	// 定时刷新任务（内部类）
	static class RepaintTask extends TimerTask {
		private int tickCount;
		private final GameCanvas outer;

		public RepaintTask(GameCanvas outer) {
			this.outer = outer;
			tickCount = 0;
		}

		public void run() {
			outer.requestRepaint();
		}
	}
}
