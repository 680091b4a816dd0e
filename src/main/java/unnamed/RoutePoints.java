/*
 * Holds the 22 fixed x, y map coordinates of a route, shared as an interface constant.
 */
package unnamed;

public interface RoutePoints {
	// Map coordinates of the route points
	public int routePoints[][] = {
			{42, 253},
			{29, 192},
			{50, 214},
			{82, 222},
			{70, 193},
			{54, 171},
			{22, 155},
			{29, 123},
			{56, 114},
			{70, 142},
			{93, 166},
			{110, 187},
			{130, 182},
			{162, 181},
			{170, 193},
			{196, 204},
			{191, 170},
			{180, 141},
			{150, 121},
			{116, 107},
			{190, 85},
			{170, 55},
	};
}
