import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的主midlet类，负责启动程序
 **/

public class GameAppBase extends MIDlet {
	private Display display;

	public GameAppBase() {
		display = Display.getDisplay(this);
	}

	/**
	 * Each call builds a new canvas and timer; the timer starts once the canvas is current.
	 */
	public void startApp() {

		GameCanvas gameView = new GameCanvas(this);
		display.setCurrent(gameView);
		gameView.startRepaintTimer();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
