/**
 * Switches scenes: unloads the old one, loads one image per frame, then calls the new scene's
 * load().
 */
public class LoadingScene extends Scene {

	// --- 成员变量 ---
	GameCanvas host;

	Scene fromScene;
	Scene toScene;

	int total; // 资源总数
	boolean showProgress; // 是否显示进度条

	// 进度条配置参数
	public final int barWidth = 100; // 进度条宽度
	public final int barHeight = 6; // 进度条高度

	// --- 构造函数 ---
	public LoadingScene(GameCanvas host) {
		this.host = host;
	}

	// --- Scene 抽象方法实现 (Loading本身不加载资源) ---
	public void load() {
	}

	// --- 【开始加载】 ---
	public boolean enter(Scene fromScene, Scene toScene, boolean showProgress) {
		if (toScene == null) {
			// 防止出现空指针错误
			return false;
		}

		this.fromScene = fromScene;
		this.toScene = toScene;
		this.showProgress = showProgress;

		// 1. 卸载旧场景 (Unload)
		if (fromScene != null) {
			// Unload first, because it clears the image cache that the new images are loaded into.
			fromScene.unload();
			System.gc();
		}

		// 2. 准备从新场景加载数据
		if (toScene.resources != null) {
			this.total = toScene.resources.length;
		} else {
			this.total = 0;
		}

		// From here paint() drives this scene until finish() hands over.
		host.currentScene = this;

		// 3. 重置计数器
		frame = 0;

		return true;
	}

	// --- 【加载资源】 ---
	private boolean loadNextResource() {
		// frame doubles as the index of the next path in toScene.resources.
		if (frame < total) {
			host.loadImage(toScene.resources[frame]);
			frame++;
			return true;
		}
		return false;
	}

	// --- 【主循环】 ---
	public void update() {
		// 1. 绘制进度
		if (total > 0 && fromScene != null && showProgress) {
			// No bar at startup or when the target has no images. total > 0 also keeps the
			// division below nonzero.
			drawProgress(frame, total);
		}

		// 2. 加载资源
		if (!loadNextResource()) {
			finish();
		}
	}

	public void unload() {
	}

	public void onKeyPressed(int key) {
	}

	public void onKeyReleased(int keyCode) {
	}

	// =========================================================
	// 工具方法
	// =========================================================

	// 绘制进度条
	private void drawProgress(int current, int max) {
		int x = (Scene.screenWidth - barWidth) / 2;
		// With the default sizes this gives x = 14 and y = 64.
		int y = (Scene.screenHeight - barHeight) / 2 + 3; // 屏幕垂直居中，再下移3

		// 清屏
		host.graphics.setColor(4, 31, 48);
		host.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);

		// 画白框
		host.graphics.setColor(0xffffff);
		host.graphics.fillRect(x, y, barWidth, barHeight);

		// 画蓝背景 (Loading背景色)
		host.graphics.setColor(4, 31, 48); // 颜色 0x041F30
		host.graphics.fillRect(x + 1, y + 1, barWidth - 2, barHeight - 2);

		// 画进度
		host.graphics.setColor(0xB76134);

		// The fill spans the bar minus a 2 px border on each side. For example 2 of 4 images gives
		// 48 of 96 px.
		int currentWidth = (barWidth - 4) * current / max;
		host.graphics.fillRect(x + 2, y + 2, currentWidth, barHeight - 4);
	}

	// 完成后的动作
	private void finish() {
		if (toScene != null) {
			System.gc();
			// Runs one update after the last image, so load() finds every slot filled.
			toScene.load();
			host.currentScene = toScene;
		}
	}
}
