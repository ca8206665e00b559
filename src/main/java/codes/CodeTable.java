/*
 * Holds one constant array of short values as an interface field, shared by every implementer and
 * importer; nothing here reads or interprets the entries.
 */
package codes;

public interface CodeTable {
	
	public static final short[] CODES = new short[] 
	{
		18, 68,
		42, 79,
		67, 35,
		34, 27,
		41, 63,
		19, 26, 20, 21, 22, 23, 24, 25, 89, 83, 91, 28, 29, 30, 45, 46, 47, 49, 50, 48, 51, 61, 60,
		57, 59, 56, 58, 32, 33, 40, 36, 37, 38, 39, 70, 66, 69, 73, 81, 71, 31, 84, 85, 86, 87, 92,
		93, 94, 95, 97, 98, 96, 99, 43, 101, 82, 90, 64, 72, 100, 55, 80, 88
	};
}
