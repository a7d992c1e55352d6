/*
 * Reads all game text from one resource stream, in a fixed order, as UTF strings. A list field is
 * one string split on "$". A table field is split on "," into rows and then on "$" into cells. The
 * reads must follow the resource's layout exactly. If any read throws, the error is printed and
 * the remaining fields stay null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceData {

	GameCanvas host;
	// 配置数据
	DataInputStream input;

	// 资源名
	static final String resourcePath = "/1.txt";
	/**
	 * These match the troop kinds ModeConfig handles.
	 */
	static final byte kindSmall = 10;
	static final byte kindMedium = 12;
	static final byte kindLarge = 14;

	// 文本库
	String credits[];

	String buildOrders[][];
	String warOrders[][];
	String diplomacyOrders[][];
	String factions[][];

	String rulerNames[];
	String farmQuestion[];
	String hints[];
	String farmGain;
	String[] battleTexts;
	String[] menuTexts;
	String[] troopNames;
	String[] phaseNames;
	String[] refusals;
	String[] eventTexts;
	String[] strengthNames;
	String[] tradeQuestion;
	String tradeGain;
	String[] trainQuestion;
	String pickPrompt;
	String troopsGain;
	String[] fameQuestion;
	String fameGain;
	String[] hireQuestion;
	String[] outcomeTexts;
	String[] selectTabs;
	String[] viewTabs;
	String[] pickTabs;
	String[] battleMenu;
	String[] systemMenu;
	String pageHint;
	String dataPages[][];
	String helpPages[][];

	// 构造函数
	public ResourceData(GameCanvas myCanvas) {
		host = myCanvas;
		try {
			// The resource stream is read once, here, and closed after the last table.
			input = new DataInputStream(getClass().getResourceAsStream(resourcePath));

			credits = readStringArray();
			buildOrders = readStringMatrix();
			warOrders = readStringMatrix();
			diplomacyOrders = readStringMatrix();
			factions = readStringMatrix();
			rulerNames = readStringArray();
			farmQuestion = readStringArray();
			hints = readStringArray();
			battleTexts = readStringArray();
			menuTexts = readStringArray();
			troopNames = readStringArray();
			phaseNames = readStringArray();
			refusals = readStringArray();
			eventTexts = readStringArray();
			strengthNames = readStringArray();
			// Some fields are single strings read directly, with no split.
			farmGain = input.readUTF();
			tradeQuestion = readStringArray();
			tradeGain = input.readUTF();
			trainQuestion = readStringArray();
			pickPrompt = input.readUTF();
			troopsGain = input.readUTF();
			fameQuestion = readStringArray();
			fameGain = input.readUTF();
			hireQuestion = readStringArray();
			outcomeTexts = readStringArray();
			selectTabs = readStringArray();
			viewTabs = readStringArray();
			pickTabs = readStringArray();
			battleMenu = readStringArray();
			systemMenu = readStringArray();
			pageHint = input.readUTF();
			dataPages = readStringMatrix();
			helpPages = readStringMatrix();
			input.close();

		} catch (Exception e) {
			System.out.println("error" + e);
		}
	}

	/**
	 * For example, "a$b$c" gives {"a", "b", "c"}.
	 */
	public String[] readStringArray() throws IOException {
		String s = input.readUTF();
		return GameCanvas.splitString(s, "$");
	}

	/**
	 * For example, "a$b,c" gives {{"a", "b"}, {"c"}}.
	 */
	public String[][] readStringMatrix() throws IOException {
		String s = input.readUTF();
		String[] rows = GameCanvas.splitString(s, ",");
		String[][] matrix = new String[rows.length][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = GameCanvas.splitString(rows[i], "$");
		}
		return matrix;
	}
}
