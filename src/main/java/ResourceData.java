import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads every text table from one resource in a single pass when constructed.
 */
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
	String firstList[];

	String keyTable[][];
	String valueTable[][];
	String entryTable[][];
	String factions[][];

	String labels[];
	String menuItems[];
	String hints[];
	String rootName;
	String[] titles;
	String[] messages;
	String[] questions;
	String[] tags;
	String[] stepNames;
	String[] eventTexts;
	String[] options;
	String[] prompts;
	String headline;
	String[] lists;
	String appName;
	String userName;
	String[] notes;
	String subtitle;
	String[] phrases;
	String[] outcomeTexts;
	String[] selectTabs;
	String[] viewTabs;
	String[] pickTabs;
	String[] nLabels;
	String[] systemMenu;
	String description;
	String dataPages[][];
	String helpPages[][];

	// 构造函数
	public ResourceData(GameCanvas myCanvas) {
		host = myCanvas;
		// Reads must follow the exact order the resource was written in, because moving one read
		// shifts every later field. If a read fails, that field and all later ones stay null.
		try {
			input = new DataInputStream(getClass().getResourceAsStream(resourcePath));

			firstList = readStringArray();
			keyTable = readStringMatrix();
			valueTable = readStringMatrix();
			entryTable = readStringMatrix();
			factions = readStringMatrix();
			labels = readStringArray();
			menuItems = readStringArray();
			hints = readStringArray();
			titles = readStringArray();
			messages = readStringArray();
			questions = readStringArray();
			tags = readStringArray();
			stepNames = readStringArray();
			eventTexts = readStringArray();
			options = readStringArray();
			rootName = input.readUTF();
			prompts = readStringArray();
			headline = input.readUTF();
			lists = readStringArray();
			appName = input.readUTF();
			userName = input.readUTF();
			notes = readStringArray();
			subtitle = input.readUTF();
			phrases = readStringArray();
			outcomeTexts = readStringArray();
			selectTabs = readStringArray();
			viewTabs = readStringArray();
			pickTabs = readStringArray();
			nLabels = readStringArray();
			systemMenu = readStringArray();
			description = input.readUTF();
			dataPages = readStringMatrix();
			helpPages = readStringMatrix();
			input.close();

		} catch (Exception e) {
			System.out.println("error" + e);
		}
	}

	/**
	 * One UTF string split on "$". With no "$" the whole string is the only element.
	 */
	public String[] readStringArray() throws IOException {
		String s = input.readUTF();
		return GameCanvas.splitString(s, "$");
	}

	/**
	 * Rows are split on "," and cells on "$". For example "a$b,c" gives {{"a","b"},{"c"}}.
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
