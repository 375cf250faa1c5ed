/*
 * Compiles the text files of a data directory into the binary resources the game loads. run first
 * parses sprites.txt, texts.txt, tables.txt, game.txt and every map<N>.txt into the Vectors and
 * Hashtables below, where define and ref turn names into indices. It then serialises resUI.bin,
 * resDataSets.bin and resFiles.bin while recording each record's byte offset, and writes res.png
 * as a header holding those offsets with the sprite, text and script data. Last come the XORed
 * channel file and the transparent PNGs. readSprites must run before the tables, game and maps,
 * which refer to its modules, frames and sets by name.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the text files of the data directory (see src/data):
 * /res.png, /resUI.bin, /resDataSets.bin, /resFiles.bin, /channel and blank PNG images, in the
 * byte formats the game's readers expect (GameCanvas constructor, loadShapes, loadTextTable,
 * loadChannel; GameView.loadStage).
 * Run: java src/build/ResourceGen.java src/data target/generated-resources
 */
public class ResourceGen
{
	// script command fields per op: name:shift:bits[:offset]; kind, target and op are common
	static final String[][] FIELDS = {
		{"text:14:6", "style:10:4", "value:4:6", "noface:0:4"},
		{"map:14:6", "x:8:6", "y:2:6", "dir:0:2"},
		{"effect:14:6", "mode:12:2", "x:6:6", "y:0:6"},
		{"map:12:8", "idx:4:8", "val:0:4"},
		{"sub:17:3", "a1:12:5", "a2:6:6", "a3:0:6"},
		{"val:15:5", "id:8:7", "arg:3:5", "sub:0:3"},
		{"id:12:8", "qty:4:8:100", "type:0:4"},
		{"sel:14:2", "id:9:5", "mode:7:2", "arg:0:7"},
		{"map:10:10", "val:5:5", "slot:0:5"},
		{"var:17:3", "actor:12:5", "code:6:6", "arg:0:6"},
		{"sub:16:4", "a1:11:5", "a2:3:8", "a3:0:3"},
		{"text:15:5", "req:12:3", "reqid:5:7", "reqn:0:5"},
		{"sub:15:5", "a1:10:5", "a2:5:5", "a3:0:5"},
		{"var:18:2", "actor:12:6", "x:6:6", "y:0:6"},
		{"val:14:6", "id:9:5", "sub:7:2", "extra:0:7"},
	};
	// 16-px orthogonal grid; tile field at bit 0, overlay field at bit 8
	static final byte[] SCALE = {0, 0, 8, 0, 0, 0, 16, 0, 16, 0, 16, 16};

	File dataDir;
	File outDir;
	/**
	 * fileName and lineNo track the line being parsed: readLines sets the file and each reading
	 * loop advances lineNo, so fail can prefix every message with file and line.
	 */
	String fileName = "";
	int lineNo;

	Vector images = new Vector();      // int[]{width, height} of /N.png
	/**
	 * Name tables for sprites.txt map a name to int[]{index} into their parallel Vector, filled by
	 * define and read by ref: modules index moduleWords, boxes index boxWords, frames index
	 * frameData, and sets index both setInfo and setAnims.
	 */
	Hashtable modules = new Hashtable();
	Vector moduleWords = new Vector(); // int[2]
	Hashtable boxes = new Hashtable();
	Vector boxWords = new Vector();    // int[1], GameCanvas.boxWords; entry 0 = no box
	Hashtable frames = new Hashtable();
	Vector frameData = new Vector();   // int[]
	Hashtable sets = new Hashtable();
	Vector setInfo = new Vector();     // int[1] animInfo
	Vector setAnims = new Vector();    // short[][]
	Vector uiRecords = new Vector();   // short[][]{imageRefs, frames}, one per resUI section
	/**
	 * Fourteen text blocks from texts.txt; readTexts fails if any stays null, and res.png writes
	 * them all in order after a short count.
	 */
	String[] texts = new String[14];
	Vector tables = new Vector();      // Object[]{int[]{section}, String[] cols, Hashtable rows}
	String gameName = "";
	/**
	 * Command words from the cmd lines of game.txt, each packed by command into one int.
	 */
	Vector globalScript = new Vector();
	/**
	 * Channel key to text; repeated keys in game.txt accumulate as newline-joined lines.
	 */
	Hashtable channel = new Hashtable();
	Vector pngs = new Vector();        // Object[]{name, int[]{w, h}}

	/**
	 * Exit status 2 for wrong arguments and 1 when any exception escapes run; only the message is
	 * printed, and errors from fail already carry file and line.
	 */
	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.err.println("usage: java src/build/ResourceGen.java <dataDir> <outDir>");
			System.exit(2);
		}
		ResourceGen gen = new ResourceGen();
		gen.dataDir = new File(args[0]);
		gen.outDir = new File(args[1]);
		try
		{
			gen.run();
		}
		catch (Exception e)
		{
			System.err.println("ResourceGen: " + e.getMessage());
			System.exit(1);
		}
	}

	void run() throws IOException
	{
		// Box index 0 is reserved as "no box" before sprites are read, so the first defined box
		// gets index 1 and a frame's effect or hit reference is never 0.
		boxWords.addElement(new int[] {0});
		// Sprites come first because tables refer to sets with @name, commands and tiles refer to
		// modules, and maps list sets by name.
		readSprites();
		readTexts();
		readTables();
		readGame();
		Vector maps = new Vector();
		// Maps are numbered consecutively from map0.txt; the first missing number ends the list,
		// so any map after a gap is not read.
		for (int m = 0; new File(dataDir, "map" + m + ".txt").exists(); m++)
			maps.addElement(readMap("map" + m + ".txt"));
		outDir.mkdirs();

		// resUI.bin, resDataSets.bin and resFiles.bin first: res.png holds their offsets
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// uiRecords can hold null gaps left by ui lines that skipped indices; every index up to
		// the highest must be defined or the run fails.
		int[] uiOffsets = new int[uiRecords.size()];
		for (int i = 0; i < uiOffsets.length; i++)
		{
			short[][] rec = (short[][])uiRecords.elementAt(i);
			if (rec == null)
				throw new RuntimeException("sprites.txt: no ui record " + i);
			uiOffsets[i] = out.size();
			writeShorts(out, rec[0]);
			writeShorts(out, rec[1]);
		}
		save("resUI.bin", bytes);

		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		// Seven fixed section slots: a table's number picks its slot, sections never defined keep
		// offset 0, and a number outside 0..6 throws.
		int[] tableOffsets = new int[7];
		for (int i = 0; i < tables.size(); i++)
		{
			Object[] t = (Object[])tables.elementAt(i);
			tableOffsets[((int[])t[0])[0]] = out.size();
			writeTable(out, (String[])t[1], (Hashtable)t[2]);
		}
		save("resDataSets.bin", bytes);

		bytes = new ByteArrayOutputStream();
		// Map records are concatenated; each offset is the byte position where that map's record
		// starts in resFiles.bin.
		int[] mapOffsets = new int[maps.size()];
		for (int i = 0; i < mapOffsets.length; i++)
		{
			mapOffsets[i] = bytes.size();
			bytes.write((byte[])maps.elementAt(i));
		}
		save("resFiles.bin", bytes);

		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		// res.png is this header written with DataOutputStream, not an image: a leading int, then
		// short-counted arrays in the order the game reads them. The image offset array holds one
		// zero per image.
		out.writeInt(0x06000000);
		writeInts(out, new int[] {0});
		writeInts(out, tableOffsets);
		writeInts(out, new int[] {0});
		writeInts(out, new int[images.size()]);
		writeInts(out, uiOffsets);
		writeInts(out, mapOffsets);
		out.writeUTF(gameName);
		out.writeShort(texts.length);
		for (int i = 0; i < texts.length; i++)
			out.writeUTF(texts[i]);
		writeInts(out, toInts(globalScript));
		writeInts(out, toInts(boxWords));
		out.writeShort(0);
		// Module words go out as pairs of ints after a short count, which writeInts cannot express
		// because it writes single ints.
		out.writeShort(moduleWords.size());
		for (int i = 0; i < moduleWords.size(); i++)
		{
			out.writeInt(((int[])moduleWords.elementAt(i))[0]);
			out.writeInt(((int[])moduleWords.elementAt(i))[1]);
		}
		out.writeShort(frameData.size());
		for (int i = 0; i < frameData.size(); i++)
			writeInts(out, (int[])frameData.elementAt(i));
		// The set count is written as a single byte; each set then writes its info int, a byte
		// animation count, and each animation as a short-counted frame list.
		out.writeByte(setInfo.size());
		for (int i = 0; i < setInfo.size(); i++)
		{
			short[][] anims = (short[][])setAnims.elementAt(i);
			out.writeInt(((int[])setInfo.elementAt(i))[0]);
			out.writeByte(anims.length);
			for (int j = 0; j < anims.length; j++)
				writeShorts(out, anims[j]);
		}
		save("res.png", bytes);

		save("channel", channelBytes());
		// Sprite image N becomes N.png and joins the png lines of game.txt; an image number that
		// was never declared leaves a null size and stops the run.
		for (int i = 0; i < images.size(); i++)
			pngs.addElement(new Object[] {i + ".png", images.elementAt(i)});
		for (int i = 0; i < pngs.size(); i++)
		{
			Object[] p = (Object[])pngs.elementAt(i);
			int[] size = (int[])p[1];
			if (size == null)
				throw new RuntimeException("sprites.txt: no size for " + p[0]);
			// blank: fully transparent
			ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB), "png", new File(outDir, (String)p[0]));
		}
	}

	// ---- sprites.txt: images, modules, boxes, frames, animation sets, resUI records

	void readSprites() throws IOException
	{
		String[] lines = readLines("sprites.txt");
		for (lineNo = 1; lineNo <= lines.length; lineNo++)
		{
			String[] t = words(lines[lineNo - 1]);
			if (t == null)
				continue;
			// image N w h: the Vector grows with nulls, so images may be declared in any order.
			if (t[0].equals("image"))
			{
				int n = num(t[1]);
				while (images.size() <= n)
					images.addElement(null);
				images.setElementAt(new int[] {num(t[2]), num(t[3])}, n);
			}
			else if (t[0].equals("module"))
			{
				define(modules, t[1], moduleWords.size());
				// module name a b c d e becomes one pair of ints: a fills the top byte of the
				// first word, b and c are masked to 12 bits each so negative values keep their low
				// 12 bits, and the second word holds d in the high half and e in the low.
				moduleWords.addElement(new int[] {num(t[2]) << 24 | (num(t[3]) & 0xFFF) << 12 | (num(t[4]) & 0xFFF),
					num(t[5]) << 16 | num(t[6])});
			}
			else if (t[0].equals("box"))
			{
				define(boxes, t[1], boxWords.size());
				// box name a b c d: four signed values, each shifted by 128 into one byte (-8
				// becomes 120, 0 becomes 128), packed a to d from the top byte down.
				boxWords.addElement(new int[] {(num(t[2]) + 128) << 24 | (num(t[3]) + 128) << 16
					| (num(t[4]) + 128) << 8 | (num(t[5]) + 128)});
			}
			else if (t[0].equals("frame"))
			{
				define(frames, t[1], frameData.size());
				frameData.addElement(parseFrame(t));
			}
			else if (t[0].equals("set"))
			{
				define(sets, t[1], setInfo.size());
				// set name anims=N default=frames [ticks= kind= step= w= h=]: all N animations
				// start as the default frame list, and later anim lines replace ranges of them;
				// anims, default and kind are required.
				short[][] anims = new short[num(value(t, "anims", null))][];
				for (int i = 0; i < anims.length; i++)
					anims[i] = frameList(value(t, "default", null).split(","));
				setAnims.addElement(anims);
				// info packs ticks at bit 0, kind at bit 4, step at bit 10, w at bit 16 and h at
				// bit 24, ORed without masking, so each value has to stay below the next field's
				// shift.
				setInfo.addElement(new int[] {num(value(t, "ticks", "0")) | num(value(t, "kind", null)) << 4
					| num(value(t, "step", "0")) << 10 | num(value(t, "w", "0")) << 16 | num(value(t, "h", "0")) << 24});
			}
			else if (t[0].equals("anim"))
			{
				// anim set range frames...: the set must already be defined, and a range such as
				// 2-4 gives animations 2, 3 and 4 the same list; an index at or past the set's
				// anims count throws.
				short[][] anims = (short[][])setAnims.elementAt(ref(sets, t[1]));
				int[] range = range(t[2]);
				for (int i = range[0]; i <= range[1]; i++)
					anims[i] = frameList(tail(t, 3));
			}
			else if (t[0].equals("ui"))
			{
				int[] range = range(t[1]);
				// ui range refs frames...: refs is a comma list of numbers, or '-' for none, and
				// every index in the range gets the same pair of arrays.
				short[] refs = t[2].equals("-") ? new short[0] : shorts(t[2].split(","));
				for (int i = range[0]; i <= range[1]; i++)
				{
					while (uiRecords.size() <= i)
						uiRecords.addElement(null);
					uiRecords.setElementAt(new short[][] {refs, frameList(tail(t, 3))}, i);
				}
			}
			else
				fail("unknown line " + t[0]);
		}
	}

	// frame <name> <module>[*count]@dx,dy ... [dur=N] [effect=box] [hit=box]
	int[] parseFrame(String[] t)
	{
		Vector elements = new Vector();
		int info = 0;
		int dur = 1;
		// Words from index 2 on are either key=value options or module placements; each placement
		// becomes one int, and the options collect into a single info int appended last.
		for (int i = 2; i < t.length; i++)
		{
			// Bit 31 marks the info word; dur goes to bits 26-29, the effect box to bit 13 and the
			// hit box to bit 0.
			if (t[i].startsWith("dur="))
				info |= 0x80000000 | (dur = num(t[i].substring(4))) << 26;
			else if (t[i].startsWith("effect="))
				info |= 0x80000000 | ref(boxes, t[i].substring(7)) << 13;
			else if (t[i].startsWith("hit="))
				info |= 0x80000000 | ref(boxes, t[i].substring(4));
			else
			{
				int at = t[i].indexOf('@');
				int comma = t[i].indexOf(',');
				// A placement needs '@' followed later by a comma, as in arm@3,-2.
				if (at < 0 || comma < at)
					fail("bad frame element " + t[i]);
				int[] count = repeat(t[i].substring(0, at));
				int dx = num(t[i].substring(at + 1, comma));
				int dy = num(t[i].substring(comma + 1));
				// Each offset is stored plus 512 in 10 bits, so only -512..511 fit: arm*2@-4,10
				// adds two identical words, arm's index<<20 | 508<<10 | 522.
				if (dx < -512 || dx > 511 || dy < -512 || dy > 511)
					fail("offset out of range: " + t[i]);
				for (int k = 0; k < count[1]; k++)
					elements.addElement(new int[] {ref(modules, t[i].substring(0, count[0])) << 20 | (dx + 512) << 10 | (dy + 512)});
			}
		}
		if (dur < 1 || dur > 15)
			fail("dur must be 1..15");
		// An effect or hit box given without dur= would leave the duration field at 0, so it is
		// set to 1; dur= on its own already sets bit 31 and the duration.
		if ((info & 0x3FFFFFF) != 0 && (info >> 26 & 15) == 0)
			info |= 1 << 26;
		if (info != 0)
			elements.addElement(new int[] {info});
		if (elements.size() == 0)
			fail("a frame needs an element");
		return toInts(elements);
	}

	// frame names; name*N = N times
	short[] frameList(String[] names)
	{
		Vector list = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			// Each name may carry *N, so walk*3,stand expands to three copies of walk's index
			// followed by stand's; indices are truncated to shorts.
			int[] count = repeat(names[i]);
			for (int k = 0; k < count[1]; k++)
				list.addElement(new int[] {ref(frames, names[i].substring(0, count[0]))});
		}
		if (list.size() == 0)
			fail("an animation needs a frame");
		return shorts(toInts(list));
	}

	// "name*N" -> {length of name, N}
	int[] repeat(String s)
	{
		// walk*3 gives {4, 3} and plain walk gives {4, 1}; callers pass the part before '*' to
		// ref.
		int star = s.indexOf('*');
		return star < 0 ? new int[] {s.length(), 1} : new int[] {star, num(s.substring(star + 1))};
	}

	// ---- texts.txt: the 14 global text blocks

	void readTexts() throws IOException
	{
		String[] lines = readLines("texts.txt");
		Vector block = null;
		String pad = "";
		int padCount = 0;
		int index = -1;
		// The loop runs one step past the last line with a synthetic [end], so the final block is
		// stored by the same code that stores a block when the next header appears.
		for (lineNo = 1; lineNo <= lines.length + 1; lineNo++)
		{
			String line = lineNo <= lines.length ? lines[lineNo - 1] : "[end]";
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if (line.startsWith("["))
			{
				if (block != null)
				{
					// unset lines get the pad text; lines are joined with '\n'
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < Math.max(block.size(), padCount); i++)
					{
						String s = i < block.size() ? (String)block.elementAt(i) : null;
						sb.append(i > 0 ? "\n" : "").append(s != null ? s : pad);
					}
					texts[index] = sb.toString();
				}
				// [N] opens block N, and the synthetic [end] closes the last one.
				index = line.equals("[end]") ? -1 : num(line.substring(1, line.indexOf(']')));
				block = new Vector();
				pad = "";
				padCount = 0;
				continue;
			}
			if (block == null)
				fail("text before the first [N]");
			// Inside a block a line is "pad count text", "+ text" to append after the current last
			// line, or "N text" to set line N, so lines may come in any order.
			String key = words(line)[0];
			String text = rest(line, 1);
			if (key.equals("pad"))
			{
				padCount = num(words(text)[0]);
				pad = rest(text, 1);
				continue;
			}
			int n = key.equals("+") ? block.size() : num(key);
			while (block.size() <= n)
				block.addElement(null);
			block.setElementAt(text, n);
		}
		for (int i = 0; i < texts.length; i++)
			if (texts[i] == null)
				throw new RuntimeException("texts.txt: texts[" + i + "] missing");
	}

	// ---- tables.txt: the tables of resDataSets.bin

	void readTables() throws IOException
	{
		String[] lines = readLines("tables.txt");
		Object[] table = null;
		for (lineNo = 1; lineNo <= lines.length; lineNo++)
		{
			String[] t = words(lines[lineNo - 1]);
			if (t == null)
				continue;
			// table N opens a table stored in section N; cols and row lines apply to the most
			// recent table, so they must follow a table line.
			if (t[0].equals("table"))
				tables.addElement(table = new Object[] {new int[] {num(t[1])}, null, new Hashtable()});
			else if (t[0].equals("cols"))
				table[1] = tail(t, 1);
			else if (t[0].equals("row"))
			{
				// Rows are keyed by the decimal string of their number, so a repeated number
				// replaces the earlier row.
				String[] cols = (String[])table[1];
				if (t.length - 2 > cols.length)
					fail("more values than columns");
				// Missing trailing values default to "" in string columns (':s' suffix) and to 0
				// in number columns; '-' means an empty string and @name stores a set's index.
				String[] row = new String[cols.length];
				for (int c = 0; c < cols.length; c++)
				{
					String v = c + 2 < t.length ? t[c + 2] : null;
					if (cols[c].endsWith(":s"))
						row[c] = v == null || v.equals("-") ? "" : v;
					else
						row[c] = "" + (v == null ? 0 : v.startsWith("@") ? ref(sets, v.substring(1)) : num(v));
				}
				((Hashtable)table[2]).put("" + num(t[1]), row);
			}
			else
				fail("unknown line " + t[0]);
		}
	}

	// short H; short R; H x UTF name; H x int descriptor; short T; short I; R x {T x UTF; I x int}
	void writeTable(DataOutputStream out, String[] cols, Hashtable rows) throws IOException
	{
		// The row count is one past the highest row number, so rows 0, 1 and 5 give six rows, with
		// rows 2 to 4 written as empty strings and zeros.
		int rowCount = 0;
		for (Enumeration e = rows.keys(); e.hasMoreElements();)
			rowCount = Math.max(rowCount, Integer.parseInt((String)e.nextElement()) + 1);
		int strings = 0;
		int ints = 0;
		int[] desc = new int[cols.length];
		// A descriptor holds the column's position among columns of its own kind at bit 8; number
		// columns also get 1 in bit 0 and 32 in the top byte. Columns name:s, hp, atk give 0,
		// 0x20000001 and 0x20000101.
		for (int c = 0; c < cols.length; c++)
			desc[c] = cols[c].endsWith(":s") ? strings++ << 8 : 1 | ints++ << 8 | 32 << 24;
		out.writeShort(cols.length);
		out.writeShort(rowCount);
		// Names are written without the ':s' suffix.
		for (int c = 0; c < cols.length; c++)
			out.writeUTF(cols[c].endsWith(":s") ? cols[c].substring(0, cols[c].length() - 2) : cols[c]);
		for (int c = 0; c < cols.length; c++)
			out.writeInt(desc[c]);
		out.writeShort(strings);
		out.writeShort(ints);
		// Each row writes all its string cells first, then all its number cells, each group in
		// column order.
		for (int r = 0; r < rowCount; r++)
		{
			String[] row = (String[])rows.get("" + r);
			for (int c = 0; c < cols.length; c++)
				if (cols[c].endsWith(":s"))
					out.writeUTF(row == null ? "" : row[c]);
			for (int c = 0; c < cols.length; c++)
				if (!cols[c].endsWith(":s"))
					out.writeInt(row == null ? 0 : Integer.parseInt(row[c]));
		}
	}

	// ---- game.txt: name, global script, /channel, intro images

	void readGame() throws IOException
	{
		String[] lines = readLines("game.txt");
		for (lineNo = 1; lineNo <= lines.length; lineNo++)
		{
			String[] t = words(lines[lineNo - 1]);
			if (t == null)
				continue;
			// name, cmd, channel and png lines may come in any order; png name w h adds a blank
			// image besides the numbered sprite images.
			if (t[0].equals("name"))
				gameName = t[1];
			else if (t[0].equals("cmd"))
				globalScript.addElement(new int[] {command(t)});
			else if (t[0].equals("channel"))
			{
				// Repeated channel keys are joined with newlines, each keeping the raw text after
				// its first two words.
				String old = (String)channel.get(t[1]);
				channel.put(t[1], (old == null ? "" : old + "\n") + rest(lines[lineNo - 1], 2));
			}
			else if (t[0].equals("png"))
				pngs.addElement(new Object[] {t[1], new int[] {num(t[2]), num(t[3])}});
			else
				fail("unknown line " + t[0]);
		}
	}

	// /channel, XORed with "CHANNEL_KEY_HERE" (GameCanvas.loadChannel)
	ByteArrayOutputStream channelBytes() throws IOException
	{
		// The pair value's first two lines become two fields; appending two newlines and splitting
		// with limit -1 gives at least two elements, so an unset or one-line pair yields empty
		// strings.
		String[] pair = (chan("pair", "") + "\n\n").split("\n", -1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Field order and widths are what the channel reader consumes; unset keys fall back to the
		// defaults passed to chan.
		out.writeShort(num(chan("id", "0")));
		out.writeByte(0);                      // no extra channel names
		out.writeUTF(chan("name", ""));
		out.writeUTF(chan("url", ""));         // purchase URL
		out.writeUTF(chan("help", ""));        // the 关于我们 text
		out.writeUTF(chan("suffix", " "));     // version suffix
		out.writeByte(0);
		out.writeUTF(pair[0]);
		out.writeUTF(pair[1]);
		out.writeByte(0);                      // no startup screens
		out.writeByte(num(chan("delay", "0")));
		out.writeUTF(chan("gamename", ""));
		out.writeUTF(chan("version", ""));
		out.writeByte(num(chan("sponsorid", "0")));
		out.writeUTF(chan("sponsorurl", ""));
		out.writeByte(0);                      // fade limit, fade alpha
		out.writeByte(0);
		out.writeUTF(chan("sponsorname", ""));
		out.writeByte(0);
		// The plain bytes are copied out, then the same buffer is reset and refilled with each
		// byte XORed with key byte i modulo the key length, so the key repeats over the whole
		// record.
		byte[] data = bytes.toByteArray();
		byte[] key = "CHANNEL_KEY_HERE".getBytes();
		bytes.reset();
		for (int i = 0; i < data.length; i++)
			bytes.write(data[i] ^ key[i % key.length]);
		return bytes;
	}

	String chan(String key, String dflt)
	{
		String s = (String)channel.get(key);
		return s == null ? dflt : s;
	}

	// ---- map<N>.txt: one map record of resFiles.bin (GameView.loadStage)

	byte[] readMap(String name) throws IOException
	{
		String[] lines = readLines(name);
		String mapName = "";
		short[] tileFlags = new short[0];
		short[] paths0 = new short[0];
		short[] refs = new short[0];
		String[] paths1 = new String[0];
		Hashtable legend = new Hashtable();
		Vector grid = new Vector();      // int[] per row
		Vector scripts = new Vector();   // Object[]{Vector commands, Vector texts}
		// Each object line becomes five bytes: its first number, the position of its name in
		// paths1 (-1 for '-'), and three more numbers, each truncated to a byte.
		Vector objects = new Vector();   // byte[5]
		// Weather indices for rain and snow into paths1, -1 when the map has none.
		int[] weather = {-1, -1};
		Object[] script = null;
		for (lineNo = 1; lineNo <= lines.length; lineNo++)
		{
			String[] t = words(lines[lineNo - 1]);
			if (t == null)
				continue;
			// paths0 and images are stored as set indices and numbers at once, while paths1 keeps
			// its names because object, rain and snow lines refer to positions in it; setList
			// converts it when the record is written.
			if (t[0].equals("name"))
				mapName = t[1];
			else if (t[0].equals("tile"))
			{
				// tile N module value: ids start at 1 and fill flag pair N-1; the array grows to
				// 2N shorts, zero-filling the pairs of ids never declared.
				int id = num(t[1]);
				if (tileFlags.length < id * 2)
				{
					short[] more = new short[id * 2];
					System.arraycopy(tileFlags, 0, more, 0, tileFlags.length);
					tileFlags = more;
				}
				tileFlags[id * 2 - 2] = (short)ref(modules, t[2]);
				tileFlags[id * 2 - 1] = (short)num(t[3]);
			}
			else if (t[0].equals("paths0"))
				paths0 = setList(tail(t, 1));
			else if (t[0].equals("paths1"))
				paths1 = tail(t, 1);
			else if (t[0].equals("images"))
				refs = shorts(tail(t, 1));
			else if (t[0].equals("legend"))
				legend.put(t[1], new int[] {num(t[2])});
			else if (t[0].equals("grid"))
			{
				// grid reads the following lines until one that is exactly end, turning each
				// character into an int through the legend, so legend lines must come first and
				// every row must be as long as the first.
				for (lineNo++; !lines[lineNo - 1].trim().equals("end"); lineNo++)
				{
					String row = lines[lineNo - 1].trim();
					int[] cells = new int[row.length()];
					for (int c = 0; c < cells.length; c++)
					{
						int[] cell = (int[])legend.get(row.substring(c, c + 1));
						if (cell == null)
							fail("no legend for '" + row.charAt(c) + "'");
						cells[c] = cell[0];
					}
					if (grid.size() > 0 && cells.length != ((int[])grid.elementAt(0)).length)
						fail("grid rows differ in length");
					grid.addElement(cells);
				}
			}
			else if (t[0].equals("script"))
			{
				// script N must count up from 0; text and cmd lines attach to the latest script,
				// so they must follow one.
				if (num(t[1]) != scripts.size())
					fail("scripts must be numbered 0, 1, 2, ...");
				scripts.addElement(script = new Object[] {new Vector(), new Vector()});
			}
			else if (t[0].equals("text"))
			{
				// text <i> <line>: appends a line to text i of the script
				Vector scriptTexts = (Vector)script[1];
				int i = num(t[1]);
				while (scriptTexts.size() <= i)
					scriptTexts.addElement(null);
				String old = (String)scriptTexts.elementAt(i);
				scriptTexts.setElementAt((old == null ? "" : old + "\n") + rest(lines[lineNo - 1], 2), i);
			}
			else if (t[0].equals("cmd"))
				((Vector)script[0]).addElement(new int[] {command(t)});
			else if (t[0].equals("object"))
				objects.addElement(new byte[] {(byte)num(t[1]), (byte)indexOf(paths1, t[2]), (byte)num(t[3]),
					(byte)num(t[4]), (byte)num(t[5])});
			else if (t[0].equals("rain") || t[0].equals("snow"))
				weather[t[0].equals("rain") ? 0 : 1] = indexOf(paths1, t[1]);
			else
				fail("unknown line " + t[0]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The record follows the parse: name, the twelve SCALE bytes with no count, short-counted
		// arrays, grid dimensions and cells row by row, scripts with their texts, objects, then
		// the two weather bytes.
		out.writeUTF(mapName);
		out.write(SCALE);
		writeInts(out, new int[] {0xFF, 0xFF});
		writeShorts(out, tileFlags);
		writeShorts(out, paths0);
		writeShorts(out, setList(paths1));
		writeShorts(out, refs);
		out.writeShort(grid.size());
		out.writeShort(grid.size() == 0 ? 0 : ((int[])grid.elementAt(0)).length);
		for (int r = 0; r < grid.size(); r++)
		{
			int[] cells = (int[])grid.elementAt(r);
			for (int c = 0; c < cells.length; c++)
				out.writeInt(cells[c]);
		}
		out.writeShort(scripts.size());
		for (int i = 0; i < scripts.size(); i++)
		{
			Vector scriptTexts = (Vector)((Object[])scripts.elementAt(i))[1];
			writeInts(out, toInts((Vector)((Object[])scripts.elementAt(i))[0]));
			out.writeShort(scriptTexts.size());
			// Text slots skipped by the numbering are written as empty strings.
			for (int j = 0; j < scriptTexts.size(); j++)
				out.writeUTF(scriptTexts.elementAt(j) == null ? "" : (String)scriptTexts.elementAt(j));
		}
		out.writeShort(objects.size());
		for (int i = 0; i < objects.size(); i++)
			out.write((byte[])objects.elementAt(i));
		out.writeByte(weather[0]);
		out.writeByte(weather[1]);
		return bytes.toByteArray();
	}

	// cmd kind=K [target=T] op=O <field>=<value> ...  ->  kind<<28 | target<<24 | op<<20 | fields
	int command(String[] t)
	{
		// op and kind are required and target defaults to 0; every other word must name a field of
		// this op, and its value plus the optional offset must fit the field's bits before it is
		// ORed at its shift.
		int op = num(value(t, "op", null));
		int kind = num(value(t, "kind", null));
		int target = num(value(t, "target", "0"));
		if (kind < 0 || kind > 15 || target < 0 || target > 15 || op < 0 || op >= FIELDS.length)
			fail("a command needs kind=0..15, op=0..14, target=0..15");
		int word = kind << 28 | target << 24 | op << 20;
		for (int i = 1; i < t.length; i++)
		{
			int eq = t[i].indexOf('=');
			String key = eq < 0 ? t[i] : t[i].substring(0, eq);
			if (key.equals("kind") || key.equals("target") || key.equals("op"))
				continue;
			String[] field = null;
			// Matching on the name plus ':' selects whole names only, so id does not match idx.
			for (int f = 0; f < FIELDS[op].length; f++)
				if (FIELDS[op][f].startsWith(key + ":"))
					field = FIELDS[op][f].split(":");
			if (field == null || eq < 0)
				fail("op " + op + " has no field " + key);
			// Example: kind=1 op=6 id=5 qty=3 type=2 uses id:12:8, qty:4:8:100 and type:0:4; qty
			// is stored as 103, giving 0x10000000 | 0x600000 | 0x5000 | 0x670 | 2 = 0x10605672.
			// The offset lets qty range over -100..155.
			int v = num(t[i].substring(eq + 1)) + (field.length > 3 ? num(field[3]) : 0);
			if (v < 0 || v >= 1 << num(field[2]))
				fail(key + " does not fit in " + field[2] + " bits");
			word |= v << num(field[1]);
		}
		return word;
	}

	/**
	 * Each name must be a defined set; its index is truncated to a short.
	 */
	short[] setList(String[] names)
	{
		short[] s = new short[names.length];
		for (int i = 0; i < s.length; i++)
			s[i] = (short)ref(sets, names[i]);
		return s;
	}

	// index of a set in the map's paths1; "-" = -1 (none)
	int indexOf(String[] paths1, String name)
	{
		for (int i = 0; i < paths1.length; i++)
			if (paths1[i].equals(name))
				return i;
		if (!name.equals("-"))
			fail(name + " is not in paths1");
		return -1;
	}

	// ---- helpers

	String[] readLines(String name) throws IOException
	{
		fileName = name;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataDir, name)), "UTF-8"));
		Vector lines = new Vector();
		for (String line = in.readLine(); line != null; line = in.readLine())
			lines.addElement(line);
		in.close();
		String[] s = new String[lines.size()];
		lines.copyInto(s);
		return s;
	}

	// the words of a line, null for blank and comment lines; " # ..." ends a cmd or object line
	String[] words(String line)
	{
		String s = line.trim();
		if (s.length() == 0 || s.startsWith("#"))
			return null;
		// Inline " #" comments are cut only from cmd and object lines, so text and channel lines
		// may contain '#'.
		if ((s.startsWith("cmd ") || s.startsWith("object ")) && s.indexOf(" #") > 0)
			s = s.substring(0, s.indexOf(" #")).trim();
		return s.split("\\s+");
	}

	// the line after its first n words
	String rest(String line, int n)
	{
		String s = line.trim();
		// Skips one space-separated word per step, trimming after each so runs of spaces count as
		// one gap: skipping 2 words of "text 2  hi there" leaves "hi there".
		for (int i = 0; i < n; i++)
			s = s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ') + 1).trim();
		return s;
	}

	String[] tail(String[] t, int from)
	{
		String[] s = new String[Math.max(0, t.length - from)];
		System.arraycopy(t, from, s, 0, s.length);
		return s;
	}

	// the value of key=value among the words; dflt null = required
	String value(String[] t, String key, String dflt)
	{
		for (int i = 0; i < t.length; i++)
			if (t[i].startsWith(key + "="))
				return t[i].substring(key.length() + 1);
		if (dflt == null)
			fail("missing " + key + "=");
		return dflt;
	}

	int[] range(String s)
	{
		// The dash is searched from the second character so a leading minus stays a sign: -3 gives
		// {-3, -3} and 2-5 gives {2, 5}.
		int dash = s.indexOf('-', 1);
		return dash < 0 ? new int[] {num(s), num(s)} : new int[] {num(s.substring(0, dash)), num(s.substring(dash + 1))};
	}

	short[] shorts(String[] t)
	{
		short[] s = new short[t.length];
		for (int i = 0; i < s.length; i++)
			s[i] = (short)num(t[i]);
		return s;
	}

	/**
	 * The cast keeps the low 16 bits, so values above 32767 wrap to negatives.
	 */
	short[] shorts(int[] a)
	{
		short[] s = new short[a.length];
		for (int i = 0; i < s.length; i++)
			s[i] = (short)a[i];
		return s;
	}

	int[] toInts(Vector v)
	{
		// Each element must be an int[]; only its first entry is taken.
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = ((int[])v.elementAt(i))[0];
		return a;
	}

	void define(Hashtable names, String name, int index)
	{
		// A name may be defined once per table; its index is the parallel Vector's size at that
		// moment, i.e. the position the caller adds next.
		if (names.get(name) != null)
			fail(name + " defined twice");
		names.put(name, new int[] {index});
	}

	int ref(Hashtable names, String name)
	{
		int[] index = (int[])names.get(name);
		if (index == null)
			fail("unknown name " + name);
		return index[0];
	}

	int num(String s)
	{
		try
		{
			// Integer.decode also accepts 0x and # hexadecimal and reads a leading 0 as octal, so
			// 010 gives 8.
			return Integer.decode(s).intValue();
		}
		catch (NumberFormatException e)
		{
			// fail always throws, so this return is never reached.
			fail("not a number: " + s);
			return 0;
		}
	}

	void fail(String message)
	{
		throw new RuntimeException(fileName + ":" + lineNo + ": " + message);
	}

	// arrays with a short count first (GameCanvas.readArray)
	static void writeInts(DataOutputStream out, int[] a) throws IOException
	{
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++)
			out.writeInt(a[i]);
	}

	/**
	 * Same short-count layout as writeInts, with 16-bit elements.
	 */
	static void writeShorts(DataOutputStream out, short[] a) throws IOException
	{
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++)
			out.writeShort(a[i]);
	}

	void save(String name, ByteArrayOutputStream bytes) throws IOException
	{
		// Writes the whole buffer to outDir/name, replacing any existing file.
		FileOutputStream out = new FileOutputStream(new File(outDir, name));
		bytes.writeTo(out);
		out.close();
	}
}
