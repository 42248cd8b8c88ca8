/*
 * Holds one timestep of a 2D or 3D gridded field: a corner offset, a size per dimension, and a
 * flat boolean membership array indexed with the last dimension varying fastest. Subclasses fill
 * membership and values through the abstract setters, while this class gives bounds-checked
 * lookups and expands cell spacing to one entry per cell. It also analyses the shape: it traces
 * the 2D boundary, turns boundary-to-centroid distances into a FloatArrayAttribute, measures
 * centroid distances between timesteps and finds 3D surface cells. Equality and hashing use only
 * the metadata set by pushInformationToTimesteps, never the grid contents.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import stdata.GraphValidationException;

import utilities.CompassPoints;
import utilities.GeneralUtilities;

/**
 * This represents one timestep of a Field. We store size information here because field attributes can vary over time, and their space depends on the
 * space of the object.
 * 
 * For a three dimensional field, the membership array looks like: First dimension's index, then second, then third 
 *
 */
public abstract class FieldTimestep implements Serializable {
	
	private static final long serialVersionUID = 2395145492666587243L;
	
	/**
	 * Offset of this field's local origin in the shared grid; getDistance and the 3D branch of
	 * findSurfaceVertices add it to local indices.
	 */
	int[] corner;
	/**
	 * Its length alone decides dimensionality (see is3D), and every index calculation reads it.
	 */
	int[] dimensionSize;
	/**
	 * Flat per-cell membership, indexed through convertIndex; no code shown here assigns it, so it
	 * stays null until a subclass setter runs, and methods that read it throw NullPointerException
	 * until then.
	 */
	boolean[] membership;
	/**
	 * Both caches are filled lazily on the first convertIndex call of matching arity, one int per
	 * cell, each entry equal to the value the formula returns.
	 */
	int[][] indexCache2D; //For faster access to 1-d arrays of X,Y data
	int[][][] indexCache3D; //For faster access to 1-d arrays of X,Y,Z data
	/**
	 * Per-cell spacing along each axis; after checkAndFormatDxDyDz each array has exactly as many
	 * entries as its dimension, and dz is null for 2D fields.
	 */
	float[] dx;
	float[] dy;
	float[] dz;
	/**
	 * Threshold that the KS statistic must fall strictly below in isShapeNear.
	 */
	public static final double shapePValue = .05;
	
	/**
	 * Never set in the code shown, so it stays null from the constructor and isShapeNear returns
	 * false.
	 */
	ShapeDistribution shapeDist;
	
	//Set by pushInformationToTimesteps; used by equals, hashCode and toString.
	String itemType;
	String itemId;
	String attributeName;
	int timestep;
	
	/**
	 * Copies corner and size so later changes to the caller's arrays cannot change this timestep's
	 * geometry; membership and spacing stay unset.
	 */
	public FieldTimestep(int[] corner, int[] size) {
		this.corner = Arrays.copyOf(corner, corner.length);
		this.dimensionSize = Arrays.copyOf(size, size.length);
		indexCache2D = null;
		indexCache3D = null;
		shapeDist = null;
	}
	
	/**
	 * Each spacing array must have length 1, meaning constant, or match its dimension; otherwise
	 * GraphValidationException. For 2D fields dz is never read, so it may even be null.
	 */
	public void checkAndFormatDxDyDz(float[] dx, float[] dy, float[] dz) throws GraphValidationException {
		//Check for valid lengths
		if(dx.length != 1 && dx.length != this.dimensionSize[0]) {
			throw new GraphValidationException("Error: dx needs to either be a constant or the same length as the x dimension of your data. It was " + dx.length + " and your x dimsenion is " + this.dimensionSize[0]);
		}
		if(dy.length != 1 && dy.length != this.dimensionSize[1]) {
			throw new GraphValidationException("Error: dy needs to either be a constant or the same length as the y dimension of your data. It was " + dy.length + " and your y dimsenion is " + this.dimensionSize[1]);
		}
		if(is3D() && (dz.length != 1 && dz.length != this.dimensionSize[2])) {
			throw new GraphValidationException("Error: dz needs to either be a constant or the same length as the z dimension of your data. It was " + dz.length + " and your z dimsenion is " + this.dimensionSize[2]);
		}
		
		//Format dxdydz properly
		if(dx.length == 1) {
			this.dx = new float[this.dimensionSize[0]];
			for(int i = 0; i < this.dimensionSize[0]; i++) {
				this.dx[i] = dx[0];
			}
		} else {
			this.dx = dx;
		}
		if(dy.length == 1) {
			this.dy = new float[this.dimensionSize[1]];
			for(int i = 0; i < this.dimensionSize[1]; i++) {
				this.dy[i] = dy[0];
			}
		} else {
			this.dy = dy;
		}
		if(is3D()) {
			if(dz.length == 1) {
				this.dz = new float[this.dimensionSize[2]];
				for(int i = 0; i < this.dimensionSize[2]; i++) {
					this.dz[i] = dz[0];
				}
			} else {
				this.dz = dz;
			}
		} else {
			this.dz = null;
		}
		
	}
	
	/**
	 * Returns the internal array, so changes made by callers alter this timestep.
	 */
	public int[] getCorner() {
		return corner;
	}
	
	public int[] getSize() {
		return dimensionSize;
	}
	
	public float[] getDx() {
		return dx;
	}
	
	public float[] getDy() {
		return dy;
	}
	
	public float[] getDz() {
		return dz;
	}
	
	/**
	 * Any size array longer than two counts as 3D.
	 */
	public boolean is3D() {
		if(dimensionSize.length > 2) {
			return true;
		}
		return false;
	}
	
	public boolean[] getMembershipArray() {
		return membership;
	}
	
	/**
	 * Counts true cells with a full scan, O(cells) on each call.
	 */
	public int getNumValidMembers() {
		int num = 0;
		for(int i = 0; i < membership.length; i++) {
			if(membership[i]) {
				num++;
			}
		}
		return num;
	}
	
	public abstract void setMembersAndValuesFromString(String membersAndValues);
	public abstract void setMembersFromString(String members);
	public abstract void setMembersFromArray(boolean[] members);
	public abstract void setValuesFromString(String values);
	public abstract void setValuesFromField(FieldTimestep field);
	public abstract FieldTimestep deepCopy();

	
	/**
	 * boundsCheck runs first, so asking a 3D field for 2D membership (or the reverse) throws
	 * IndexOutOfBoundsException rather than reading a wrong cell.
	 */
	public boolean getMembership(int x, int y) {
		boundsCheck(x, y);
		return membership[convertIndex(x,y)];
	}
	
	public boolean getMembership(int x, int y, int z) {
		boundsCheck(x, y, z);
		return membership[convertIndex(x,y,z)];
	}
	
	/*
	 * There's probably a neater way to cache these. Perhaps an enum with an int? This is fast enough for now.
	 */
	
	/**
	 * Convert from 2-dimensional indices to the linear index, for faster index access
	 * @param x
	 * @param y
	 * @return
	 */
	protected int convertIndex(int x, int y) {

		// Row-major with y fastest: for size {4,3}, cell (2,1) maps to 1 + 2*3 = 7. No bounds are
		// checked here, so callers must validate indices.
		if(indexCache2D == null) {
			indexCache2D = new int[dimensionSize[0]][dimensionSize[1]];
			for(int xCache = 0; xCache < dimensionSize[0]; xCache++) {
				for(int yCache = 0; yCache < dimensionSize[1]; yCache++) {
					indexCache2D[xCache][yCache] = yCache + (xCache * dimensionSize[1]);
				}
			}
		}
		return y + (x * dimensionSize[1]);
	}
	
	/**
	 * Convert from 3-dimensional indices to the linear index, for faster index access
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	protected int convertIndex(int x, int y, int z) {
		// Z varies fastest: for size {2,3,4}, cell (1,2,3) maps to 3 + 2*4 + 1*3*4 = 23, the last
		// of the 24 cells.
		if(indexCache3D == null) {
			indexCache3D = new int[dimensionSize[0]][dimensionSize[1]][dimensionSize[2]];
			for(int xCache = 0; xCache < dimensionSize[0]; xCache++) {
				for(int yCache = 0; yCache < dimensionSize[1]; yCache++) {
					for(int zCache = 0; zCache < dimensionSize[2]; zCache++) {
						indexCache3D[xCache][yCache][zCache] = zCache + (yCache * dimensionSize[2]) + (xCache * dimensionSize[1] * dimensionSize[2]);
					}
				}
			}
		}
		return z + (y * dimensionSize[2]) + (x * dimensionSize[1] * dimensionSize[2]);
	}
	
	/**
	 * A wrong number of dimensions is reported with the same exception type as an out-of-range
	 * index.
	 */
	protected void boundsCheck(int x, int y) throws IndexOutOfBoundsException {
		if(dimensionSize.length != 2) {
			throw new IndexOutOfBoundsException("Given 2 indices, expected " + dimensionSize.length);
		}
		if(x < 0 || y < 0 || x >= dimensionSize[0] || y >= dimensionSize[1]) {
			throw new IndexOutOfBoundsException("Index out of bounds! Bounds are " + (dimensionSize[0] - 1) + "," + (dimensionSize[1] - 1) + " but asked for " + x + "," + y);
		}
	}
	
	protected void boundsCheck(int x, int y, int z) throws IndexOutOfBoundsException {
		if(dimensionSize.length != 3) {
			throw new IndexOutOfBoundsException("Given 3 indices, expected " + dimensionSize.length);
		}
		if(x < 0 || y < 0 || z < 0 || x >= dimensionSize[0] || y >= dimensionSize[1] || z >= dimensionSize[2]) {
			throw new IndexOutOfBoundsException("Index out of bounds! Bounds are " + (dimensionSize[0] - 1) + "," + (dimensionSize[1] - 1) + "," + (dimensionSize[2] - 1) + " but asked for " + x + "," + y + "," + z);
		}
	}
	
	
	/**
	 * Produces one distance per traced boundary cell, in trace order, each measured from that cell
	 * to the mean position of all member cells. Both are in local cell units: spacing and corner
	 * are not applied. 3D fields are first flattened along z.
	 */
	public FloatArrayAttribute convertShapeToArray() {
				
		//Try to do Moore Neighbor tracing. If this were a voronoi tesselation, this
		//would become much easier :(
		ArrayList<Coordinate> edgeCoords;
		Coordinate centroidCoords;
		if(is3D()) {
			boolean[] compositeMembership = getCompositeMembership();
			edgeCoords = MooreNeighborTracing(compositeMembership);
			centroidCoords = get2DCentroidFromField(compositeMembership);
		} else {
			edgeCoords = MooreNeighborTracing(membership);
			centroidCoords = get2DCentroidFromField(membership);
		}
		FloatArrayAttribute timeSeries = new FloatArrayAttribute(edgeCoords.size());
		
		for(int i = 0; i < edgeCoords.size(); i++) {
			Coordinate edge = edgeCoords.get(i);
			float dist = (float) GeneralUtilities.euclideanDistance(edge.x, edge.y, centroidCoords.x, centroidCoords.y);
			timeSeries.setValue(dist, i);
		}
		timeSeries.initializeStatistics();
		
		return timeSeries;
		
	}
	
	/**
	 * Projects along z: cell (x,y) is a member when any z layer at that column is. The result uses
	 * the 2D layout, which convertIndex(x,y) computes from dimensionSize[0] and [1] only.
	 */
	private boolean[] getCompositeMembership() {
		boolean[] compositeMembership = new boolean[dimensionSize[0] * dimensionSize[1]];
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		int maxZ = dimensionSize[2];
		for(int x = 0; x < maxX; x++) {
			for(int y = 0; y < maxY; y++) {
				boolean foundTrue = false;
				for(int z = 0; z < maxZ; z++) {
					if(getMembership(x, y, z)) { //If there is any Z dimension, it counts in composite space.
						foundTrue = true;
						break;
					}
				}
				compositeMembership[convertIndex(x, y)] = foundTrue;
			}
		}
		return compositeMembership;
	}
	
	/**
	 * Given a binary field for a single timestep, calculate the centroid.
	 * @param shapeMembership
	 * @return
	 */
	Coordinate get3DCentroidFromField(boolean[] shapeMembership){
		
		// Unweighted mean of member cell indices in local coordinates; with no members, num is 0
		// and each mean is 0.0/0, which gives NaN.
		int sumX = 0, sumY = 0, sumZ = 0;
		int num = 0;
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		int maxZ = dimensionSize[2];
		for(int x = 0; x < maxX; x++) {
			for(int y = 0; y< maxY; y++) {
				for(int z = 0; z < maxZ; z++) {
					if(shapeMembership[convertIndex(x,y,z)]){
						sumX += x;
						sumY += y;
						sumZ += z;
						num++;
					}
				}
			}
		}
		double meanX = (double) sumX / num;
		double meanY = (double) sumY / num;
		double meanZ = (double) sumZ / num;
		return new Coordinate(meanX, meanY, meanZ);
	}
	
	/**
	 * Given a binary field for a single timestep, calculate the centroid.
	 * @param shapeMembership
	 * @return
	 */
	Coordinate get2DCentroidFromField(boolean[] shapeMembership){
		
		// Example: members (0,0), (2,0) and (1,3) give sums 3 and 3 over 3 cells, so the centroid
		// is (1,1). An empty shape gives NaN coordinates.
		int sumX = 0, sumY = 0;
		int num = 0;
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		for(int x = 0; x < maxX; x++) {
			for(int y = 0; y< maxY; y++) {
				if(shapeMembership[convertIndex(x,y)]){
					sumX += x;
					sumY += y;
					num++;
				}
			}
		}
		double meanX = (double) sumX / num;
		double meanY = (double) sumY / num;
		return new Coordinate(meanX, meanY);
	}
	
	/**
	 * Trace around the edge of a true value in the field.
	 * This could be improved by directly doing Jacobs implementation of Moore Neighbor tracing, but this is
	 * fine for now.
	 * 
	 * @param shapeMembership
	 * @return
	 */
	protected ArrayList<Coordinate> MooreNeighborTracing(boolean[] shapeMembership) {
		
		// Returns boundary cells in trace order, starting with the first member found scanning
		// rows from the top (highest y) and left to right. The backtrack cell is the last
		// non-member cell scanned before it.
		ArrayList<Coordinate> edgeArray = new ArrayList<Coordinate>();
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		
		//Find the first true position
		Coordinate startPixel = new Coordinate(-1,-1, CompassPoints.N);
		Coordinate previousPixel = new Coordinate(0,0, CompassPoints.N); //Coordinates of the pixel we were at to get to this one
		// Both loop guards stop scanning once startPixel is set; the break only leaves the inner
		// loop, and the outer guard then ends the outer one.
		for(int y = maxY - 1; y >= 0 && startPixel.y == -1; y--) {
			for(int x = 0; x < maxX && startPixel.x == -1;  x++) {
				if(!shapeMembership[convertIndex(x,y)]){
					previousPixel.x = x;
					previousPixel.y = y;
					if(x == 0) {
						previousPixel.direction = CompassPoints.N;
					} else {
						previousPixel.direction = CompassPoints.W;
					}
				} else {
					startPixel.x = x;
					startPixel.y = y;
					if(x == 0) {
						startPixel.direction = CompassPoints.N;
					} else {
						startPixel.direction = CompassPoints.W;
					}
					edgeArray.add(startPixel);
					break;
				}
			}
		}
		
		// Starting the current pixel at the backtrack cell, not the start, lets the while loop run
		// at least once.
		Coordinate currentPixel = previousPixel;
		ArrayList<Coordinate> mooreNeighbors = getMooreNeighbors(startPixel, previousPixel);
		// Caps the trace at the number of cells so the loop ends even if the walk never reaches
		// the start again.
		int maxSize = maxX * maxY;
		while(!currentPixel.equals(startPixel) && edgeArray.size() < maxSize) {
			boolean foundNeighbor = false;
			for(Coordinate neighbor : mooreNeighbors) {
				if(neighbor.x < 0 || neighbor.x >= maxX || neighbor.y < 0 || neighbor.y >= maxY) {
					//Don't process neighbors that are outside of the field.
					previousPixel = neighbor;
					continue;
				}
				if(shapeMembership[convertIndex((int) neighbor.x, (int) neighbor.y)]) {
					edgeArray.add(neighbor);
					foundNeighbor = true;
					currentPixel = neighbor;
					break;
				} else {
					previousPixel = neighbor;
				}
			}
			if(!foundNeighbor) {
				// Ends the trace early when a cell has no member among its eight neighbours, for
				// example a single isolated member cell.
				return edgeArray; //No member neighbor left, so tracing stops here.
			} else {
				mooreNeighbors = getMooreNeighbors(currentPixel, previousPixel);
			}
		}
		
		return edgeArray;
	}

	private ArrayList<Coordinate> getMooreNeighbors(Coordinate center, Coordinate start) {
		// Returns the eight neighbours of center in circular order, starting at the backtrack cell
		// "start" when it sits directly west, east or north, and continuing clockwise around
		// center. The x offset is tested first, so a diagonal backtrack uses an x branch; an
		// offset of 0 in both axes, or any larger one, falls into the last branch. Neighbours may
		// lie outside the grid, and the caller filters them.
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		ArrayList<Coordinate> allNeighbors = new ArrayList<Coordinate>();
		if(center.x - start.x == 1) {
			allNeighbors.add(new Coordinate(center.x - 1, center.y, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y - 1, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x + 1, center.y + 1, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y + 1, CompassPoints.W));
		} else if(center.x - start.x == -1) {
			allNeighbors.add(new Coordinate(center.x + 1, center.y, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y + 1, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x - 1, center.y - 1, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y - 1, CompassPoints.E));			
		} else if(center.y - start.y == 1) {
			allNeighbors.add(new Coordinate(center.x, center.y - 1, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x + 1, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x + 1, center.y + 1, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x - 1, center.y - 1, CompassPoints.N));	
		} else { //Any other offset, e.g. center.y - start.y == -1
			allNeighbors.add(new Coordinate(center.x, center.y + 1, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x - 1, center.y + 1, CompassPoints.W));
			allNeighbors.add(new Coordinate(center.x - 1, center.y, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x - 1, center.y - 1, CompassPoints.N));
			allNeighbors.add(new Coordinate(center.x, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y - 1, CompassPoints.E));
			allNeighbors.add(new Coordinate(center.x + 1, center.y, CompassPoints.S));
			allNeighbors.add(new Coordinate(center.x + 1, center.y + 1, CompassPoints.S));	
		}
		return allNeighbors;
	}
	
	public ShapeDistribution getShapeDistribution(){
		return shapeDist;
	}
	
	/**
	 * Whether the KS statistic between this timestep's shape and the reference shape is below shapePValue.
	 * @param referenceShape
	 * @return
	 */
	public boolean isShapeNear(ShapeDistribution referenceShape){
		// Without a stored distribution the shape is never considered near.
		if(shapeDist == null) {
			return false;
		}
		// Compared strictly: a statistic of exactly 0.05 gives false.
		double ksStatistic = shapeDist.getKSStatistic(referenceShape);
		//Now we check if the statistic is below shapePValue
		if(ksStatistic < shapePValue){
			return true;
		}
		return false;	
	}
	
	public float getDistance(FieldTimestep otherTimestep) {
		// Euclidean distance between the two member centroids after shifting each by its own
		// corner into shared grid coordinates. Example: this corner (10,0) with centroid (1,1)
		// gives (11,1); other corner (8,4) with centroid (0,0) gives (8,4); the result is
		// sqrt(9+9) ≈ 4.24. Distances are in cells, not scaled by dx/dy/dz.
		double dist = 0;
		Coordinate thisCentroid; 
		Coordinate otherCentroid;
		if(is3D()) {
			thisCentroid = get3DCentroidFromField(membership);
		} else {
			thisCentroid = get2DCentroidFromField(membership);
		}
		if(otherTimestep.is3D()) {
			otherCentroid = otherTimestep.get3DCentroidFromField(otherTimestep.getMembershipArray());
		} else {
			otherCentroid = otherTimestep.get2DCentroidFromField(otherTimestep.getMembershipArray());
		}
		
		//Adjust centroids by the corners
		double thisX = corner[0] + thisCentroid.x;
		double otherX = otherTimestep.corner[0] + otherCentroid.x;
		double thisY = corner[1] + thisCentroid.y;
		double otherY = otherTimestep.corner[1] + otherCentroid.y;
		dist = (thisX - otherX) * (thisX - otherX) + (thisY - otherY) * (thisY - otherY);
		// Z contributes only when both timesteps are 3D; comparing a 2D with a 3D timestep uses x
		// and y alone.
		if(is3D() && otherTimestep.is3D()) {
			double thisZ = corner[2] + thisCentroid.z;
			double otherZ = otherTimestep.corner[2] + otherCentroid.z;
			dist += (thisZ - otherZ) * (thisZ - otherZ);
		}
		return (float) Math.sqrt(dist);
	}
	
	ArrayList<Coordinate> findSurfaceVertices() {
		ArrayList<Coordinate> surface = new ArrayList<Coordinate>(); 
		// The 2D result is the boundary trace in local indices, while the 3D loop below adds the
		// corner to each cell.
		if(!is3D()) {
			return MooreNeighborTracing(membership);
		}
		for(int x = 0; x < dimensionSize[0]; x++) {
			for(int y = 0; y < dimensionSize[1]; y++) {
				for(int z = 0; z < dimensionSize[2]; z++) {
					if(getMembership(x,y,z) && isSurfaceVertex(x, y, z)) {
						surface.add(new Coordinate(x + corner[0], y + corner[1], z + corner[2]));
					}
				}
			}
		}
		return surface;
	}
	
	/**
	 * A member cell is on the surface if it lies on any outer face of the box or any of its six
	 * face neighbours is not a member. Diagonal neighbours are not checked.
	 */
	private boolean isSurfaceVertex(int center_x, int center_y, int center_z) {
		//If we're on the border of the field, we're always going to be on the surface.
		if(center_x == 0 || center_x == dimensionSize[0] - 1 || center_y == 0 || center_y == dimensionSize[1] - 1 || center_z == 0 || center_z == dimensionSize[2] - 1) {
			return true;
		}
		if(!this.getMembership(center_x, center_y, center_z + 1)) {
			return true;
		} else if(!this.getMembership(center_x, center_y, center_z - 1)) {
			return true;
		} else if(!this.getMembership(center_x + 1, center_y, center_z)) {
			return true;
		} else if(!this.getMembership(center_x - 1, center_y, center_z)) {
			return true;
		} else if(!this.getMembership(center_x, center_y + 1, center_z)) {
			return true;
		} else if(!this.getMembership(center_x, center_y - 1, center_z)) {
			return true;
		}
		return false;
	}

	/**
	 * These values are the whole identity used by equals, hashCode and toString; changing them
	 * after a timestep is placed in a hash-based collection would make it unreachable there.
	 */
	public void pushInformationToTimesteps(String itemType, String itemId, String attributeName, int timestep){
		this.itemType = itemType;
		this.itemId = itemId;
		this.attributeName = attributeName;
		this.timestep = timestep;
	}

	@Override
	public int hashCode() {
		// Ignores grid contents, so two timesteps of the same class with different data but the
		// same metadata hash and compare equal. Before pushInformationToTimesteps, all such
		// timesteps share nulls and 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result + ((itemType == null) ? 0 : itemType.hashCode());
		result = prime * result + timestep;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so timesteps of different subclasses are never equal even with
		// identical metadata.
		if (getClass() != obj.getClass())
			return false;
		FieldTimestep other = (FieldTimestep) obj;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (itemType == null) {
			if (other.itemType != null)
				return false;
		} else if (!itemType.equals(other.itemType))
			return false;
		if (timestep != other.timestep)
			return false;
		return true;
	}
	@Override
	public String toString(){
		return "FieldTimestep " + timestep + " on attribute " + attributeName + " on item " + itemType + " itemId " + itemId;
		
	}
	
}
