/*
 * Two shared tables of x, y coordinate pairs, read as constants.
 */
package unnamed;

public interface Positions {

	public static int [][] buttonPositions = new int [][]{
		{98,174},
		{98,177},
		
		};
		public static int [][] labelPositions = new int [][]{
		{15,26},
		{109,62},
		
	};
}
