/*
 * Reads one stage's tile grid from a resource named by the stage number plus ".sta". Call getTiles
 * first, since it sets the sizes that the getters return, and call process afterwards to close the
 * stream.
 */
import java.io.DataInputStream;

public class MapBuilder {
	private int stageId;
	private DataInputStream stream;
	private int width = 0;
	private int height = 0;

	public MapBuilder(int stageId) {
		this.stageId = stageId;
		stream = new DataInputStream(getClass().getResourceAsStream(this.stageId + ".sta"));
	}

	public SizeTable[][] getTiles() {
		SizeTable[][] grid = null;
		try {
			// readByte is signed, so a size above 127 reads as negative; the grid allocation then
			// throws and getTiles returns null.
			width = stream.readByte();
			height = stream.readByte();
			stream.readByte(); // unused header byte
			stream.readByte(); // unused header byte
			grid = new SizeTable[height][width];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					grid[y][x] = new SizeTable(stream.readByte());
					grid[y][x].x = (byte) x;
					grid[y][x].y = (byte) y;
				}
			}
		} catch (Exception ex) {
			System.out.println("[Map.java]error:" + ex);
		}
		return grid;
	}

	public int getColumns() {
		return width;
	}

	public int getRows() {
		return height;
	}

	public void process() {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
		}
	}
}
