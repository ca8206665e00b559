/*
 * Two parallel tables, indexed by resource id from 0 to 101, give each resource's asset file name
 * and its size in bytes. The entries at the same index in both arrays describe the same resource.
 */
package codes;

/**
 * Both arrays hold 102 entries, so an id in range for one is in range for the other. A null path,
 * at ids 12 and 65, names no file, and the size table holds 0 there. Many ids that do name a file
 * also hold 0, so a size of 0 alone does not mean the path is null.
 */
public interface Housing {
	
	/**
	 * Asset file name of each resource id.
	 */
	public static final String[] RESOURCE_PATHS = new String[]
	{
		"loading0.png", "loading1.png", "loading2.png", "loading3.png", "loading4.png", "loading5.png",
		"loading6.png", "loading7.png", "title.png", "logo.png", "cursor.png", "splash.png",
		null, "tiles13.png", "tiles14.png", "tiles15.png", "anims.bin", "palette.bin",
		"img18.png", "img19.png", "img20.png", "img21.png", "img22.png", "img23.png",
		"img24.png", "img25.png", "img26.png", "img27.png", "img28.png", "img29.png",
		"img30.png", "img31.png", "img32.png", "img33.png", "img34.png", "img35.png",
		"img36.png", "img37.png", "img38.png", "img39.png", "img40.png", "img41.png",
		"img42.png", "img43.png", "frames.bin", "img45.png", "img46.png", "img47.png",
		"img48.png", "img49.png", "img50.png", "img51.png", "map52.bin", "map53.bin",
		"map54.bin", "img55.png", "img56.png", "img57.png", "img58.png", "img59.png",
		"img60.png", "img61.png", "simroutes.bin", "img63.png", "img64.png", null,
		"img66.png", "img67.png", "img68.png", "img69.png", "img70.png", "img71.png",
		"img72.png", "img73.png", "patches.bin", "agent.bin", "tilesets.bin", "gamedata.bin",
		"objects.bin", "img79.png", "img80.png", "img81.png", "img82.png", "img83.png",
		"img84.png", "img85.png", "img86.png", "img87.png", "img88.png", "img89.png",
		"img90.png", "img91.png", "img92.png", "img93.png", "img94.png", "img95.png",
		"img96.png", "img97.png", "img98.png", "img99.png", "img100.png", "img101.png"
	};
	
	/**
	 * Byte size of each resource file, indexed by resource id.
	 */
	public static final int[] RESOURCE_SIZES = new int[]
	{
		185, 183, 187, 187, 185, 183, 187, 187, 1446, 1067,
		132, 1291, 0, 735, 735, 735, 14234, 192, 3787, 6276,
		868, 868, 0, 0, 868, 868, 0, 0, 0, 868,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 936, 0, 13257, 0, 0, 0, 849, 0,
		0, 849, 4127, 4211, 4121, 0, 0, 0, 0, 0,
		0, 0, 32, 0, 0, 0, 0, 1030, 1819, 0,
		0, 0, 0, 0, 402, 5946, 1269, 611, 5703, 1030,
		849, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0
	};
}
