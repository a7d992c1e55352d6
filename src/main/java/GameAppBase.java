import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的主midlet类，负责启动程序
 **/

public class GameAppBase extends MIDlet {
	private Display display;
	private GameCanvas gameView;

	public GameAppBase() {
		display = Display.getDisplay(this);
	}

	/**
	 * Each call builds a new canvas and timer; the timer starts once the canvas is current. Pausing
	 * or destroying the MIDlet cancels the timer.
	 */
	public void startApp() {

		gameView = new GameCanvas(this);
		display.setCurrent(gameView);
		gameView.startRepaintTimer();
	}

	public void pauseApp() {
		gameView.timer.cancel();
	}

	public void destroyApp(boolean unconditional) {
		gameView.timer.cancel();
	}
}
