/*
 * Loads word tables from resource files and supplies random indices through one shared Random.
 * readTable() reads a table of string rows, readRandomRow() picks one row, and
 * pickDistinctIndices() draws several distinct positions by swap-removal.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

public final class ResourceLoader {
	private static ResourceLoader instance;

	private static Random random = new Random();

	private ResourceLoader() {
	}

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * Joins each "a|b" entry as "a  b" into one flat array; an entry without '|' would make
	 * substring throw.
	 */
	public static String[] flatten(String[][] words) {
		int count = 0;
		for (int i = 0; i < words.length; ++i)
			count += words[i].length;

		String[] flat = new String[count];
		for (int i = 0, k = 0; i < words.length; ++i)
			for (int j = 0; j < words[i].length; ++j) {
				String text = words[i][j];
				int bar = text.indexOf('|');

				text = text.substring(0, bar) + "  " + text.substring(bar + 1);
				flat[k++] = text;
			}
		return flat;
	}

	public final String[][] readTable(String url) {
		String[][] words = null;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(url));
			// File layout is an int row count, then for each row an int entry count followed by
			// that many UTF strings.
			words = new String[in.readInt()][];
			for (int i = 0; i < words.length; ++i) {
				int count = in.readInt();
				String[] row = new String[count];
				words[i] = row;
				for (int j = 0; j < count; ++j) {
					row[j] = in.readUTF();
				}
			}
			in.close();

			return words;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return words;
	}

	public final String[] readRandomRow(String url) {
		String[][] words = readTable(url);
		return words[nextIndex(0, words.length)];
	}

	public static int nextIndex(int min, int max) {
		// The absolute remainder gives a value from 0 to max - 1; a max of 0 throws.
		return Math.abs(random.nextInt() % max);
	}

	public static int[] pickDistinctIndices(int min, int max, final int total) {
		if (max < total)
			return null;

		int[] indices = new int[max];
		for (int i = 0; i < indices.length; ++i) {
			indices[i] = i;
		}

		int[] distinctIndices = new int[total];

		int left = indices.length;

		// Each pick moves the last unused index into the taken slot, e.g. with five slots picking
		// 3 puts 4 there and shrinks the pool to four.
		for (int i = 0; i < total; ++i) {
			int k = ResourceLoader.nextIndex(0, left);
			distinctIndices[i] = indices[k];
			indices[k] = indices[--left];
		}
		return distinctIndices;
	}
}
