package utilities;

/**
 * The sixteen points of the compass, counterclockwise from east.
 */
public enum CompassPoints {
	E, ENE, NE, NNE, N, NNW, NW, WNW, W, WSW, SW, SSW, S, SSE, SE, ESE
}
