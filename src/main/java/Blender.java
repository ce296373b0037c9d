/**
 * Mixes a new colour with the one under it. setMode takes the percentages of each, and
 * setMode(100, 0) is a plain overwrite that leaves active false.
 */
public final class Blender
{
	public static boolean active = false;
	private static int first = 100;
	private static int second = 0;

	public static void setMode(int newPercent, int underPercent) {
		first = newPercent;
		second = underPercent;
		active = !(newPercent == 100 && underPercent == 0);
	}

	/**
	 * Each 8-bit channel becomes (new * first + under * second) / 100, at most 255. For example,
	 * with setMode(50, 50), 0xff0000 over 0x0000ff gives 0x7f007f.
	 */
	public static int blend(int color, int under) {
		int out = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int c = (((color >> shift) & 0xff) * first + ((under >> shift) & 0xff) * second) / 100;
			out |= (c > 255 ? 255 : c) << shift;
		}
		return out;
	}
}
