/*
 * Loads all the text the game shows from two bundled resources when constructed, and keeps it in
 * fields that screens read through the canvas. The constructor reads one UTF string after another
 * from the text resource. Each string becomes a single value, a list split on '$', or a table
 * split into rows on ',' and into cells on '$'. The reads follow a fixed order that must match the
 * order in which the resource was written. The verify resource then supplies one more list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class GameData {
	GameCanvas gc;
	DataInputStream dis;
	static final String TEXT_PATH = "/1.txt";
	static final String VERIFY_PATH = "/verify.bin";
	
	static final byte TYPE_SMALL = 20;
	static final byte TYPE_MEDIUM = 22;
	static final byte TYPE_LARGE = 24;
	static final byte[] TYPE_CODES = { 21, 69, 55, 78, 60, 57, 62 };
	
	String[] credits;
	String[][] levelNames;
	String[][] tileNames;
	String[][] spriteNames;
	String[][] itemNames;
	String[] labels;
	String[] menuLabels;
	String[] buttonLabels;
	String[] hintLines;
	String[] messages;
	String[] soundNames;
	String[] variantNames;
	String[] itemLabels;
	String[] dialogLines;
	String[] questNames;
	String title;
	String[] enemyNames;
	String version;
	String[] nameList;
	String author;
	String subtitle;
	String[] statLabels;
	String footer;
	String[] extraNames;
	String[] bonusNames;
	String[] longNames;
	String[] glossary;
	String[] flagNames;
	String[] prefixes;
	String[] suffixes;
	String locale;
	String[][] tableRows;
	String[][] matrixRows;
	
	String[] verifyTokens;

	/**
	 * Any exception stops loading at that point and is only printed, so the field being read and
	 * every field after it stay null.
	 */
	public GameData(GameCanvas gameView) {
		gc = gameView;
		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream(TEXT_PATH));
			credits = readStringArray();
			levelNames = readStringMatrix();
			tileNames = readStringMatrix();
			spriteNames = readStringMatrix();
			itemNames = readStringMatrix();
			labels = readStringArray();
			menuLabels = readStringArray();
			buttonLabels = readStringArray();
			hintLines = readStringArray();
			messages = readStringArray();
			soundNames = readStringArray();
			variantNames = readStringArray();
			itemLabels = readStringArray();
			dialogLines = readStringArray();
			questNames = readStringArray();
			// Single strings are read directly with readUTF, which takes a two-byte length and
			// then that many bytes of modified UTF-8.
			title = dis.readUTF();
			enemyNames = readStringArray();
			version = dis.readUTF();
			nameList = readStringArray();
			author = dis.readUTF();
			subtitle = dis.readUTF();
			statLabels = readStringArray();
			footer = dis.readUTF();
			extraNames = readStringArray();
			bonusNames = readStringArray();
			longNames = readStringArray();
			glossary = readStringArray();
			flagNames = readStringArray();
			prefixes = readStringArray();
			suffixes = readStringArray();
			locale = dis.readUTF();
			// Adding, removing or reordering any read here shifts every later field onto the wrong
			// string.
			tableRows = readStringMatrix();
			matrixRows = readStringMatrix();

			// dis now reads the second resource; the first stream is closed.
			dis.close();
			dis = new DataInputStream(getClass().getResourceAsStream(VERIFY_PATH));
			verifyTokens = readStringArray();
			dis.close();
		}
		catch(Exception e)
		{
			System.out.println("error"+e);
		}
	}
	
	/**
	 * Each list costs exactly one readUTF at the current stream position.
	 */
	public String[] readStringArray() throws IOException {
		return GameCanvas.splitString(dis.readUTF(), "$");
	}

	public String[][] readStringMatrix() throws IOException {

		// Rows are split first, and each row then becomes its own array, so the table is jagged
		// and rows may differ in length.
		String[] rawRows = GameCanvas.splitString(dis.readUTF(), ",");
		String[][] matrix = new String[rawRows.length][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = GameCanvas.splitString(rawRows[i], "$");
		}
		return matrix;
	}
}
