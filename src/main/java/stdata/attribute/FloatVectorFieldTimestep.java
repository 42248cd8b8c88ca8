/*
 * Holds a 2D or 3D grid of fixed-length float vectors, with each cell's components stored next to
 * each other, plus a per-cell membership mask, and derives per-level statistics from centered
 * differences of the vector components. Data enters either by parsing text (values, a semicolon,
 * then 0/1 members) or by copying a window out of another timestep of this exact class. The parse
 * and set methods allocate the value array, and build or rebuild the ShapeDistribution, as values
 * and members become present. Each of calculateDivergence, calculateDeformation and
 * calculateHorizontalVorticity fills one group of per-z-level arrays, and the matching getters and
 * threshold tests read only that group, so the calculate method must run before its group is
 * queried. deepCopy duplicates the grid, the spacings and any groups already computed.
 */
package stdata.attribute;

import java.io.Serializable;
import java.util.Random;

import stdata.GraphValidationException;

import utilities.CompassPoints;
import utilities.GeneralUtilities;

public class FloatVectorFieldTimestep extends FieldTimestep implements Serializable {

	private static final long serialVersionUID = -3161759639203898178L;

	/**
	 * Flat store of all components: component i of the cell at convertIndex c sits at c *
	 * vectorSize + i, so with vectorSize 2 the second component of cell 3 is at index 7.
	 */
	float[] values;

	/**
	 * Components per cell; divergence and deformation read components 0 and 1, and horizontal
	 * vorticity also reads component 2.
	 */
	int vectorSize;

	/**
	 * Each statistics array is indexed by z level and has length 1 on a 2D grid; convergence is
	 * the negated divergence, so maxConvergence equals -minDivergence and minConvergence equals
	 * -maxDivergence.
	 */
	float[] maxDivergence;
	float[] minDivergence;
	float[] maxConvergence;
	float[] minConvergence;
	/**
	 * A level is true only if at least one cell there had every neighbour the stencil needs; the
	 * threshold tests answer false for levels left false.
	 */
	boolean[] divergenceValid;

	/**
	 * Stretching is du/dx - dv/dy and shearing is dv/dx + du/dy, per valid cell, reduced to a max
	 * and min per level.
	 */
	float[] maxStretchingDeformation;
	float[] minStretchingDeformation;
	float[] maxShearingDeformation;
	float[] minShearingDeformation;
	boolean[] deformationValid;

	/**
	 * Magnitudes of the horizontal vorticity vector (its x and y parts) over a level's valid
	 * cells.
	 */
	float[] maxHorizontalVorticity;
	float[] minHorizontalVorticity;
	/**
	 * Radians from atan2(mean x part, mean y part), so in the range -π to π.
	 */
	float[] averageHorizontalVorticityDirection;
	boolean[] horizontalVorticityValid;

	/**
	 * vectorSize is the number of components per cell, not the number of grid axes. All derived
	 * statistics stay null until the matching calculate method runs, and their getters and
	 * comparisons need them.
	 */
	public FloatVectorFieldTimestep(int[] corner, int[] size,
			int vectorSize, float[] dx, float[] dy, float[] dz) throws GraphValidationException {
		super(corner, size);
		// Every derived group starts absent; deepCopy tests the first array of each group to
		// decide whether that group is copied.
		this.maxDivergence = null;
		this.minDivergence = null;
		this.maxConvergence = null;
		this.minConvergence = null;
		this.divergenceValid = null;

		this.maxStretchingDeformation = null;
		this.minStretchingDeformation = null;
		this.maxShearingDeformation = null;
		this.minShearingDeformation = null;
		this.deformationValid = null;

		this.maxHorizontalVorticity = null;
		this.minHorizontalVorticity = null;
		this.averageHorizontalVorticityDirection = null;
		this.horizontalVorticityValid = null;

		this.vectorSize = vectorSize;

		checkAndFormatDxDyDz(dx, dy, dz);
	}

	/**
	 * Values must come first and members after a single semicolon; without a semicolon the index-1
	 * access throws. Because spaces become commas, a space after the semicolon leaves a leading
	 * comma on the members part, which splits into an empty first token and is rejected by
	 * setMembersFromString.
	 */
	@Override
	public void setMembersAndValuesFromString(String strValues) {
		// trim whitespace, strip whitespace before and after commas,
		// convert whitespace to commas
		strValues = strValues.trim();
		strValues = strValues.replaceAll("\\s*,\\s*", ",");
		// Example: "1 2, 3" becomes "1 2,3" after the comma step and "1,2,3" after this one.
		strValues = strValues.replaceAll(" +", ",");


		// split by semicolon
		String[] semicolonSplit = strValues.split(";");

		// get values from semicolonSplit[0]
		setValuesFromString(semicolonSplit[0]);

		// get members from semicolonSplit[1]
		setMembersFromString(semicolonSplit[1]);

		// The two parsers only rebuild an existing ShapeDistribution, so on first load it is
		// created here once both values and members are set.
		if (is3D() && shapeDist == null) {
			shapeDist = new ShapeDistribution(this);
		}
	}

	/**
	 * Fills this timestep as a window of the given one: local cell (i, j[, k]) takes the source
	 * cell shifted by this corner, so with corner (10, 20) local (0, 0) reads source (10, 20). The
	 * value array must already exist, for example from a members setter, because setValue writes
	 * into it.
	 */
	@Override
	public void setValuesFromField(FieldTimestep timestep) {
		// Compares exact classes, so a subclass instance is rejected as well.
		if (timestep.getClass() != FloatVectorFieldTimestep.class) {
			throw new ClassCastException("Incorrect class given " +
					"to setValuesFromField! Given " + timestep.getClass());
		}
		FloatVectorFieldTimestep floatTimestep = (FloatVectorFieldTimestep) timestep;
		if (is3D()) {
			for (int i = 0; i < dimensionSize[0]; i++) {
				for (int j = 0; j < dimensionSize[1]; j++) {
					for (int k = 0; k < dimensionSize[2]; k++) {
						setValue(i, j, k, floatTimestep.getValue(i + corner[0],
								j + corner[1], k + corner[2]));
					}
				}
			}
		} else {
			for (int i = 0; i < dimensionSize[0]; i++) {
				for (int j = 0; j < dimensionSize[1]; j++) {
					setValue(i, j, floatTimestep.getValue(i + corner[0],
							j + corner[1]));
				}
			}
		}
		// Builds the ShapeDistribution only when membership is known and none exists yet.
		if (is3D() && membership != null && shapeDist == null) {
			shapeDist = new ShapeDistribution(this);
		}
	}

	/**
	 * Gathers the cell's vectorSize consecutive entries into a new array, so changing the result
	 * does not change the stored values.
	 */
	public float[] getValue(int x, int y) {
		boundsCheck(x, y);
		float[] result = new float[this.vectorSize];
		for (int i = 0; i < this.vectorSize; i++) {
			int index = convertIndex(x, y) * this.vectorSize + i;
			result[i] = this.values[index];
		}
		return result;
	}

	public float[] getValue(int x, int y, int z) {
		boundsCheck(x, y, z);
		float[] result = new float[this.vectorSize];
		for (int i = 0; i < this.vectorSize; i++) {
			int index = convertIndex(x, y, z) * this.vectorSize + i;
			result[i] = this.values[index];
		}
		return result;
	}

	/**
	 * Copies the first vectorSize entries of value; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void setValue(int x, int y, float[] value) {
		boundsCheck(x, y);
		for (int i = 0; i < this.vectorSize; i++) {
			int index = convertIndex(x, y) * this.vectorSize + i;
			this.values[index] = value[i];
		}
	}

	protected void setValue(int x, int y, int z, float[] value) {
		boundsCheck(x, y, z);
		for (int i = 0; i < this.vectorSize; i++) {
			int index = convertIndex(x, y, z) * this.vectorSize + i;
			this.values[index] = value[i];
		}
	}

	/**
	 * Parses a comma or space separated list of "0" and "1" tokens, one per cell in convertIndex
	 * order, into the membership mask.
	 */
	@Override
	public void setMembersFromString(String strMembers) {
		strMembers = strMembers.trim();
		strMembers = strMembers.replaceAll("\\s*,\\s*", ",");
		strMembers = strMembers.replaceAll(" +", ",");

		// split by comma
		String[] memberTokens = strMembers.split(",");

		// Expected cell count is the product of all axis sizes, e.g. 4 x 5 x 3 gives 60.
		int totalSize = 1;
		for (Integer s : dimensionSize) {
			totalSize *= s;
		}

		membership = new boolean[memberTokens.length];
		if (memberTokens.length != totalSize) {
			throw new RuntimeException("Length supplied to timestep isn't " +
					"correct! members: " + memberTokens.length + ". " +
					"Expected size is " + totalSize);
		}

		for (int i = 0; i < memberTokens.length; i++) {
			String token = memberTokens[i];
			// Matching is exact, so tokens such as "true" or "01" raise an exception.
			if (token.equals("0")) {
				membership[i] = false;
			} else if (token.equals("1")) {
				membership[i] = true;
			} else {
				throw new RuntimeException("Unexpected token when parsing timeseries! " +
						"Got " + token + ", expected 0 or 1.");
			}
		}

		// Rebuilds an existing ShapeDistribution so it reflects the new mask; creating one for the
		// first time is left to the combined parser or setValuesFromField.
		if (is3D() && shapeDist != null && values != null) {
			shapeDist = new ShapeDistribution(this);
		}

		// Allocates zero-filled storage sized cells x vectorSize so setValue can write into it;
		// values parsed earlier are kept.
		if (values == null) {
			values = new float[membership.length * vectorSize];
		}
	}

	/**
	 * Same size rule as the string form; the given array itself becomes the mask, so later changes
	 * by the caller show through here.
	 */
	@Override
	public void setMembersFromArray(boolean[] arrMembers) {
		int totalSize = 1;
		for (Integer s : dimensionSize) {
			totalSize *= s;
		}

		if (arrMembers.length != totalSize) {
			throw new RuntimeException("Length supplied to timestep isn't " +
					"correct! members: " + arrMembers.length + ". " +
					"Expected size is " + totalSize);
		}

		membership = arrMembers;

		if (is3D() && shapeDist != null && values != null) {
			shapeDist = new ShapeDistribution(this);
		}

		if (values == null) {
			values = new float[membership.length * vectorSize];
		}
	}

	/**
	 * Expects exactly cells x vectorSize tokens, with each cell's components consecutive; a 2 x 3
	 * grid with vectorSize 2 needs 12 tokens.
	 */
	@Override
	public void setValuesFromString(String strValues) {
		strValues = strValues.trim();
		strValues = strValues.replaceAll("\\s*,\\s*", ",");
		strValues = strValues.replaceAll(" +", ",");

		// split by comma
		String[] valueTokens = strValues.split(",");

		int totalSize = 1;
		for (Integer s : dimensionSize) {
			totalSize *= s;
		}

		values = new float[valueTokens.length];
		if (valueTokens.length == totalSize * vectorSize) {

			for (int i = 0; i < valueTokens.length; i++) {
				String token = valueTokens[i];
				// Float.parseFloat accepts only the exact spelling "NaN", so any other casing is
				// rewritten first.
				if (token.equalsIgnoreCase("nan")) {
					token = "NaN";
				}
				values[i] = Float.parseFloat(token);
			}

			if (is3D() && shapeDist != null && membership != null) {
				shapeDist = new ShapeDistribution(this);
			}
		} else {
			throw new RuntimeException("Length supplied to timestep isn't correct! values: " + valueTokens.length + ". Expected size is " + (totalSize * vectorSize));
		}
	}

	/**
	 * Computes horizontal divergence du/dx + dv/dy per z level from centered differences of
	 * components 0 and 1, then reduces each level to its extremes.
	 */
	public void calculateDivergence() {
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		int maxZ = 1;
		if (is3D()) {
			maxZ = dimensionSize[2];
		}

		this.maxDivergence = new float[maxZ];
		this.minDivergence = new float[maxZ];
		this.maxConvergence = new float[maxZ];
		this.minConvergence = new float[maxZ];
		this.divergenceValid = new boolean[maxZ];

		// These scratch arrays are shared across levels; an entry is only read where the same
		// level set its membership flag.
		float[] divergenceX = new float[maxX * maxY];
		float[] divergenceY = new float[maxX * maxY];

		if (!is3D()) {
			float[] divergence = new float[maxX * maxY];
			boolean[] divergenceMembership = new boolean[maxX * maxY];
			// Only interior cells are visited, since the stencil needs a neighbour on each side;
			// an axis shorter than 3 visits no cell and leaves the level invalid.
			for (int x = 1; x < (maxX - 1); x++) {
				for (int y = 1; y < (maxY - 1); y++) {
					int x1 = x - 1;
					int x2 = x + 1;
					int y1 = y - 1;
					int y2 = y + 1;
					if (this.getMembership(x, y) &&
							this.getMembership(x1, y) && this.getMembership(x2, y) &&
							this.getMembership(x, y1) && this.getMembership(x, y2)) {
						int center = convertIndex(x, y);
						// Example: u is 2 at x-1 and 6 at x+1 with dx[x] = 1, giving (6 - 2) / 2 =
						// 2.
						divergenceX[center] = (this.getValue(x2, y)[0] - this.getValue(x1, y)[0]) / (2 * dx[x]);
						divergenceY[center] = (this.getValue(x, y2)[1] - this.getValue(x, y1)[1]) / (2 * dy[y]);
						divergenceMembership[center] = true;
						this.divergenceValid[0] = true;
						divergence[center] = divergenceX[center] + divergenceY[center];
					}
				}
			}
			this.calculateMaxMinDivergence(divergence, divergenceMembership, 0);
		} else {
			for (int z = 0; z < maxZ; z++) {
				float[] divergence = new float[maxX * maxY];
				boolean[] divergenceMembership = new boolean[maxX * maxY];
				for (int x = 1; x < (maxX - 1); x++) {
					for (int y = 1; y < (maxY - 1); y++) {
						int x1 = x - 1;
						int x2 = x + 1;
						int y1 = y - 1;
						int y2 = y + 1;
						if (this.getMembership(x, y, z) &&
								this.getMembership(x1, y, z) && this.getMembership(x2, y, z) &&
								this.getMembership(x, y1, z) && this.getMembership(x, y2, z)) {
							// The per-level arrays cover one x-y plane, so the 2D index is used
							// for the center.
							int center = convertIndex(x, y);
							divergenceX[center] = (this.getValue(x2, y, z)[0] - this.getValue(x1, y, z)[0]) / (2 * dx[x]);
							divergenceY[center] = (this.getValue(x, y2, z)[1] - this.getValue(x, y1, z)[1]) / (2 * dy[y]);
							divergenceMembership[center] = true;
							this.divergenceValid[z] = true;
							divergence[center] = divergenceX[center] + divergenceY[center];
						}
					}
				}
				this.calculateMaxMinDivergence(divergence, divergenceMembership, z);
			}
		}
	}

	/**
	 * Starts at opposite infinities so the first valid cell sets every bound; a level with no
	 * valid cell keeps max -∞ and min +∞. Example: divergences {-1, 3} give max 3, min -1,
	 * maxConvergence 1, minConvergence -3.
	 */
	private void calculateMaxMinDivergence(float[] divergence,
			boolean[] divergenceMembership, int z) {
		this.maxDivergence[z] = Float.NEGATIVE_INFINITY;
		this.minDivergence[z] = Float.POSITIVE_INFINITY;
		this.maxConvergence[z] = Float.NEGATIVE_INFINITY;
		this.minConvergence[z] = Float.POSITIVE_INFINITY;
		for (int i = 0; i < divergence.length; i++) {
			if (divergenceMembership[i]) {
				if (divergence[i] > this.maxDivergence[z]) {
					this.maxDivergence[z] = divergence[i];
				}
				if (divergence[i] < this.minDivergence[z]) {
					this.minDivergence[z] = divergence[i];
				}
				if (-divergence[i] > this.maxConvergence[z]) {
					this.maxConvergence[z] = -divergence[i];
				}
				if (-divergence[i] < this.minConvergence[z]) {
					this.minConvergence[z] = -divergence[i];
				}
			}
		}
	}

	/**
	 * Reads the stored array directly, so calculateDivergence must have run and zLevel must be
	 * within its length.
	 */
	public ScalarAttribute getMinimumDivergence(int zLevel) {
		return new FloatAttribute(this.minDivergence[zLevel]);
	}

	public ScalarAttribute getMaximumDivergence(int zLevel) {
		return new FloatAttribute(this.maxDivergence[zLevel]);
	}

	/**
	 * Picks a level uniformly from 0 to depth-1 on a 3D grid, and always 0 on a 2D grid.
	 */
	public int getRandomZLevel(Random random) {
		if (this.dimensionSize.length == 3) {
			return random.nextInt(this.dimensionSize[2]);
		}
		return 0;
	}

	/**
	 * True exactly when the level's maximum divergence reaches the value, that is, when at least
	 * one valid cell does. Example: max 0.5 and value 0.3 give true, value 0.6 gives false.
	 * splitValue must be a FloatAttribute or the cast throws.
	 */
	public boolean isDivergenceGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxDivergence.length) {
			return false;
		}
		if (!this.divergenceValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxDivergence[zLevel] < fAttr.value) {
			return false;
		} else if (this.minDivergence[zLevel] >= fAttr.value) {
			return true;
		} else if (this.maxDivergence[zLevel] >= fAttr.value) {
			return true;
		}
		return false;
	}

	/**
	 * True exactly when the level's minimum convergence is at most the value. Example:
	 * convergences spanning -0.5 to 0.2 give false for -0.6 and true for 0.
	 */
	public boolean isConvergenceLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxConvergence.length) {
			return false;
		}
		if (!this.divergenceValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxConvergence[zLevel] <= fAttr.value) {
			return true;
		} else if (this.minConvergence[zLevel] <= fAttr.value) {
			return true;
		} else if (fAttr.value <= this.minConvergence[zLevel]) {
			return false;
		}
		return false;
	}

	/**
	 * Same interior stencil and per-level layout as calculateDivergence, but keeps all four first
	 * derivatives of u and v to form stretching and shearing.
	 */
	public void calculateDeformation() {
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		int maxZ = 1;
		if (is3D()) {
			maxZ = dimensionSize[2];
		}

		this.maxShearingDeformation = new float[maxZ];
		this.minShearingDeformation = new float[maxZ];
		this.maxStretchingDeformation = new float[maxZ];
		this.minStretchingDeformation = new float[maxZ];
		this.deformationValid = new boolean[maxZ];

		float[] dudx = new float[maxX * maxY];
		float[] dvdx = new float[maxX * maxY];
		float[] dudy = new float[maxX * maxY];
		float[] dvdy = new float[maxX * maxY];

		if (!is3D()) {
			float[] stretching = new float[maxX * maxY];
			float[] shearing = new float[maxX * maxY];
			boolean[] deformationMembership = new boolean[maxX * maxY];
			for (int x = 1; x < (maxX - 1); x++) {
				for (int y = 1; y < (maxY - 1); y++) {
					int x1 = x - 1;
					int x2 = x + 1;
					int y1 = y - 1;
					int y2 = y + 1;
					if (this.getMembership(x, y) &&
							this.getMembership(x1, y) && this.getMembership(x2, y) &&
							this.getMembership(x, y1) && this.getMembership(x, y2)) {
						int center = convertIndex(x, y);
						dudx[center] = (this.getValue(x2, y)[0] - this.getValue(x1, y)[0]) / (2 * dx[x]);
						dvdx[center] = (this.getValue(x2, y)[1] - this.getValue(x1, y)[1]) / (2 * dx[x]);
						dudy[center] = (this.getValue(x, y2)[0] - this.getValue(x, y1)[0]) / (2 * dy[y]);
						dvdy[center] = (this.getValue(x, y2)[1] - this.getValue(x, y1)[1]) / (2 * dy[y]);
						deformationMembership[center] = true;
						this.deformationValid[0] = true;
						// Example: if u grows by 1 per unit x and v is constant, then du/dx = 1
						// and dv/dy = 0, so stretching is 1.
						stretching[center] = dudx[center] - dvdy[center];
						shearing[center] = dvdx[center] + dudy[center];
					}
				}
			}
			this.calculateMaxMinDeformations(stretching, shearing, deformationMembership, 0);
		} else {
			for (int z = 0; z < maxZ; z++) {
				float[] stretching = new float[maxX * maxY];
				float[] shearing = new float[maxX * maxY];
				boolean[] deformationMembership = new boolean[maxX * maxY];
				for (int x = 1; x < (maxX - 1); x++) {
					for (int y = 1; y < (maxY - 1); y++) {
						int x1 = x - 1;
						int x2 = x + 1;
						int y1 = y - 1;
						int y2 = y + 1;
						if (this.getMembership(x, y, z) &&
								this.getMembership(x1, y, z) && this.getMembership(x2, y, z) &&
								this.getMembership(x, y1, z) && this.getMembership(x, y2, z)) {
							int center = convertIndex(x, y);
							dudx[center] = (this.getValue(x2, y, z)[0] - this.getValue(x1, y, z)[0]) / (2 * dx[x]);
							dvdx[center] = (this.getValue(x2, y, z)[1] - this.getValue(x1, y, z)[1]) / (2 * dx[x]);
							dudy[center] = (this.getValue(x, y2, z)[0] - this.getValue(x, y1, z)[0]) / (2 * dy[y]);
							dvdy[center] = (this.getValue(x, y2, z)[1] - this.getValue(x, y1, z)[1]) / (2 * dy[y]);
							deformationMembership[center] = true;
							this.deformationValid[z] = true;
							stretching[center] = dudx[center] - dvdy[center];
							shearing[center] = dvdx[center] + dudy[center];
						}
					}
				}
				this.calculateMaxMinDeformations(stretching, shearing, deformationMembership, z);
			}
		}
	}

	/**
	 * Same infinity start as the divergence reduction, so a level without valid cells keeps max -∞
	 * and min +∞.
	 */
	private void calculateMaxMinDeformations(float[] stretching,
			float[] shearing, boolean[] deformationMembership, int z) {
		this.maxShearingDeformation[z] = Float.NEGATIVE_INFINITY;
		this.minShearingDeformation[z] = Float.POSITIVE_INFINITY;
		this.maxStretchingDeformation[z] = Float.NEGATIVE_INFINITY;
		this.minStretchingDeformation[z] = Float.POSITIVE_INFINITY;
		for (int i = 0; i < stretching.length; i++) {
			if (deformationMembership[i]) {
				if (shearing[i] > this.maxShearingDeformation[z]) {
					this.maxShearingDeformation[z] = shearing[i];
				}
				if (shearing[i] < this.minShearingDeformation[z]) {
					this.minShearingDeformation[z] = shearing[i];
				}
				if (stretching[i] > this.maxStretchingDeformation[z]) {
					this.maxStretchingDeformation[z] = stretching[i];
				}
				if (stretching[i] < this.minStretchingDeformation[z]) {
					this.minStretchingDeformation[z] = stretching[i];
				}
			}
		}
	}

	/**
	 * Each deformation getter needs calculateDeformation to have run and a zLevel within range.
	 */
	public ScalarAttribute getMaximumShearingDeformation(int zLevel) {
		return new FloatAttribute(this.maxShearingDeformation[zLevel]);
	}

	public ScalarAttribute getMinimumShearingDeformation(int zLevel) {
		return new FloatAttribute(this.minShearingDeformation[zLevel]);
	}

	public ScalarAttribute getMaximumStretchingDeformation(int zLevel) {
		return new FloatAttribute(this.maxStretchingDeformation[zLevel]);
	}

	public ScalarAttribute getMinimumStretchingDeformation(int zLevel) {
		return new FloatAttribute(this.minStretchingDeformation[zLevel]);
	}

	/**
	 * True exactly when the level's maximum shearing reaches the value.
	 */
	public boolean isShearingGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxShearingDeformation.length) {
			return false;
		}
		if (!this.deformationValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxShearingDeformation[zLevel] < fAttr.value) {
			return false;
		} else if (this.minShearingDeformation[zLevel] >= fAttr.value) {
			return true;
		} else if (this.maxShearingDeformation[zLevel] >= fAttr.value) {
			return true;
		}
		return false;
	}

	/**
	 * True exactly when the level's minimum shearing is at most the value.
	 */
	public boolean isShearingLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxShearingDeformation.length) {
			return false;
		}
		if (!this.deformationValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxShearingDeformation[zLevel] <= fAttr.value) {
			return true;
		} else if (this.minShearingDeformation[zLevel] <= fAttr.value) {
			return true;
		} else if (fAttr.value <= this.minShearingDeformation[zLevel]) {
			return false;
		}
		return false;
	}

	/**
	 * The length check reads the shearing array, which calculateDeformation allocates with the
	 * same length as the stretching arrays; true exactly when maximum stretching reaches the
	 * value.
	 */
	public boolean isStretchingGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxShearingDeformation.length) {
			return false;
		}
		if (!this.deformationValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxStretchingDeformation[zLevel] < fAttr.value) {
			return false;
		} else if (this.minStretchingDeformation[zLevel] >= fAttr.value) {
			return true;
		} else if (this.maxStretchingDeformation[zLevel] >= fAttr.value) {
			return true;
		}
		return false;
	}

	/**
	 * True exactly when the level's minimum stretching is at most the value.
	 */
	public boolean isStretchingLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxShearingDeformation.length) {
			return false;
		}
		if (!this.deformationValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxStretchingDeformation[zLevel] <= fAttr.value) {
			return true;
		} else if (this.minStretchingDeformation[zLevel] <= fAttr.value) {
			return true;
		} else if (fAttr.value <= this.minStretchingDeformation[zLevel]) {
			return false;
		}
		return false;
	}

	/**
	 * Returns the array itself, so writing into the result changes the spacings used by later
	 * calculations.
	 */
	@Override
	public float[] getDx() {
		return dx;
	}

	@Override
	public float[] getDy() {
		return dy;
	}

	@Override
	public float[] getDz() {
		return dz;
	}

	/**
	 * Computes the horizontal vorticity vector (dw/dy - dv/dz, du/dz - dw/dx) from centered
	 * differences in x, y and z, then reduces each level to its magnitude extremes and mean
	 * direction.
	 */
	public void calculateHorizontalVorticity() {
		// needs a 3-component vector on a 3D grid
		if (this.vectorSize != 3 || !is3D()) {
			// The check runs before anything is allocated, so the vorticity group is left
			// unchanged and its getters and tests still need a run on a suitable grid.
			return;
		}
		int maxX = dimensionSize[0];
		int maxY = dimensionSize[1];
		int maxZ = dimensionSize[2];

		this.maxHorizontalVorticity = new float[maxZ];
		this.minHorizontalVorticity = new float[maxZ];
		this.horizontalVorticityValid = new boolean[maxZ];
		this.averageHorizontalVorticityDirection = new float[maxZ];

		// The bottom and top levels lack a vertical neighbour, so they stay invalid with all-zero
		// statistics; a depth below 3 computes no level.
		for (int z = 1; z < (maxZ - 1); z++) {
			boolean[] vorticityMembership = new boolean[maxX * maxY];
			float[] vorticityX = new float[maxX * maxY];
			float[] vorticityY = new float[maxX * maxY];
			float[] dwdy = new float[maxX * maxY];
			float[] dvdz = new float[maxX * maxY];
			float[] dudz = new float[maxX * maxY];
			float[] dwdx = new float[maxX * maxY];
			for (int x = 1; x < (maxX - 1); x++) {
				for (int y = 1; y < (maxY - 1); y++) {
					int x1 = x - 1;
					int x2 = x + 1;
					int y1 = y - 1;
					int y2 = y + 1;
					int z1 = z - 1;
					int z2 = z + 1;
					// Requires the center and all six axis neighbours, the two vertical ones
					// included.
					if (this.getMembership(x, y, z) &&
							this.getMembership(x1, y, z) && this.getMembership(x2, y, z) &&
							this.getMembership(x, y1, z) && this.getMembership(x, y2, z) &&
							this.getMembership(x, y, z1) && this.getMembership(x, y, z2)) {
						int center = convertIndex(x, y);
						vorticityMembership[center] = true;
						this.horizontalVorticityValid[z] = true;
						dwdy[center] = (this.getValue(x, y2, z)[2] - this.getValue(x, y1, z)[2]) / (2 * dy[y]);
						dvdz[center] = (this.getValue(x, y, z2)[1] - this.getValue(x, y, z1)[1]) / (2 * dz[z]);
						dudz[center] = (this.getValue(x, y, z2)[0] - this.getValue(x, y, z1)[0]) / (2 * dz[z]);
						dwdx[center] = (this.getValue(x2, y, z)[2] - this.getValue(x1, y, z)[2]) / (2 * dx[x]);
						// Example: with dw/dy = 0.4, dv/dz = 0.1, du/dz = 0.3 and dw/dx = 0.3, the
						// vector is (0.3, 0), with magnitude 0.3.
						vorticityX[center] = dwdy[center] - dvdz[center];
						vorticityY[center] = dudz[center] - dwdx[center];
					}
				}
			}
			this.calculateMaxMinAverageMagnitudeVorticity(vorticityX, vorticityY, vorticityMembership, z);
		}
	}

	/**
	 * Accumulates the mean vorticity vector and the min and max magnitude over a level's valid
	 * cells. With no valid cell, n stays 0, the mean becomes 0/0 = NaN, and the stored direction
	 * is NaN.
	 */
	private void calculateMaxMinAverageMagnitudeVorticity(
			float[] vorticityX, float[] vorticityY,
			boolean[] vorticityMembership, int z) {
		this.maxHorizontalVorticity[z] = Float.NEGATIVE_INFINITY;
		this.minHorizontalVorticity[z] = Float.POSITIVE_INFINITY;
		float[] averageVort = new float[2];
		float n = 0.0f;
		for (int i = 0; i < vorticityX.length; i++) {
			if (vorticityMembership[i]) {
				averageVort[0] += vorticityX[i];
				averageVort[1] += vorticityY[i];
				n += 1.0f;
				float magnitude = (float) Math.sqrt((vorticityX[i] * vorticityX[i]) + (vorticityY[i] * vorticityY[i]));
				if (magnitude > this.maxHorizontalVorticity[z]) {
					this.maxHorizontalVorticity[z] = magnitude;
				}
				if (magnitude < this.minHorizontalVorticity[z]) {
					this.minHorizontalVorticity[z] = magnitude;
				}
			}
		}
		averageVort[0] /= n;
		averageVort[1] /= n;

		// The x part is passed as atan2's first argument, so a mean along +y gives 0 and a mean
		// along +x gives π/2.
		averageHorizontalVorticityDirection[z] = (float) Math.atan2(averageVort[0], averageVort[1]);
	}

	/**
	 * Vorticity getters need calculateHorizontalVorticity to have allocated the arrays, and a
	 * zLevel within range.
	 */
	public ScalarAttribute getMaximumHorizontalVorticityMagnitude(int zLevel) {
		return new FloatAttribute(this.maxHorizontalVorticity[zLevel]);
	}

	public ScalarAttribute getMinimumHorizontalVorticityMagnitude(int zLevel) {
		return new FloatAttribute(this.minHorizontalVorticity[zLevel]);
	}

	public ScalarAttribute getAverageVorticityDirection(int zLevel) {
		return new FloatAttribute(this.averageHorizontalVorticityDirection[zLevel]);
	}

	/**
	 * True exactly when the level's maximum magnitude reaches the value.
	 */
	public boolean isHorizontalVorticityGreaterThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxHorizontalVorticity.length) {
			return false;
		}
		if (!this.horizontalVorticityValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxHorizontalVorticity[zLevel] < fAttr.value) {
			return false;
		} else if (this.minHorizontalVorticity[zLevel] >= fAttr.value) {
			return true;
		} else if (this.maxHorizontalVorticity[zLevel] >= fAttr.value) {
			return true;
		}
		return false;
	}

	/**
	 * True exactly when the level's minimum magnitude is at most the value.
	 */
	public boolean isHorizontalVorticityLessThanOrEqualTo(ScalarAttribute splitValue, int zLevel) {
		if (zLevel >= this.maxHorizontalVorticity.length) {
			return false;
		}
		if (!this.horizontalVorticityValid[zLevel]) {
			return false;
		}
		FloatAttribute fAttr = (FloatAttribute) splitValue;
		if (this.maxHorizontalVorticity[zLevel] <= fAttr.value) {
			return true;
		} else if (this.minHorizontalVorticity[zLevel] <= fAttr.value) {
			return true;
		} else if (fAttr.value <= this.minHorizontalVorticity[zLevel]) {
			return false;
		}
		return false;
	}

	/**
	 * Tests whether the mean direction lies within π/8 (about 0.393 rad) of the compass point's
	 * angle, counting angles on both sides of the ±π seam as close.
	 */
	public boolean isAverageHorizontalVorticityAngleCloseTo(CompassPoints splitAngle, int zLevel) {
		if (zLevel >= this.horizontalVorticityValid.length) {
			return false;
		}
		if (!this.horizontalVorticityValid[zLevel]) {
			return false;
		}

		float angle = GeneralUtilities.convertCompassPointToRadians(splitAngle);
		float difference = Math.abs(angle - averageHorizontalVorticityDirection[zLevel]);
		float error = (float) (Math.PI / 8);
		if (difference < error) {
			return true;
		} else if (2 * Math.PI - difference < error) {
			// The angles lie on either side of the +π/-π seam.
			return true;
		}
		return false;
	}

	/**
	 * Builds a new instance with copied geometry, then copies values, members and every derived
	 * group already computed; values and membership must both be set.
	 */
	@Override
	public FloatVectorFieldTimestep deepCopy() {
		FloatVectorFieldTimestep newTime = null;
		try {
			// On a 2D grid dz is passed through uncloned, since it may be absent.
			if (is3D()) {
				newTime = new FloatVectorFieldTimestep(corner.clone(),
						dimensionSize.clone(), vectorSize,
						dx.clone(), dy.clone(),
						dz.clone());
			} else {
				newTime = new FloatVectorFieldTimestep(corner.clone(),
						dimensionSize.clone(), vectorSize,
						dx.clone(), dy.clone(), dz);
			}
		} catch (GraphValidationException e) {
			e.printStackTrace();
			System.err.println("GraphValidationException thrown in FloatVectorFieldTimestep deepClone() - should never happen");
		}
		newTime.values = new float[values.length];
		newTime.membership = new boolean[membership.length];
		for (int i = 0; i < values.length; i++) {
			newTime.values[i] = values[i];
		}
		for (int i = 0; i < membership.length; i++) {
			newTime.membership[i] = membership[i];
		}

		// Spacings are cloned again after construction, so the copy never shares these arrays with
		// this instance.
		if (this.dx != null) {
			newTime.dx = this.dx.clone();
		}
		if (this.dy != null) {
			newTime.dy = this.dy.clone();
		}
		if (this.dz != null) {
			newTime.dz = this.dz.clone();
		}

		// Each group is allocated as a whole by its calculate method, so testing one array decides
		// whether to copy all of them.
		if (this.maxDivergence != null) {
			newTime.maxDivergence = this.maxDivergence.clone();
			newTime.minDivergence = this.minDivergence.clone();
			newTime.maxConvergence = this.maxConvergence.clone();
			newTime.minConvergence = this.minConvergence.clone();
			newTime.divergenceValid = this.divergenceValid.clone();
		}

		if (this.maxStretchingDeformation != null) {
			newTime.maxStretchingDeformation = this.maxStretchingDeformation.clone();
			newTime.minStretchingDeformation = this.minStretchingDeformation.clone();
			newTime.maxShearingDeformation = this.maxShearingDeformation.clone();
			newTime.minShearingDeformation = this.minShearingDeformation.clone();

			newTime.deformationValid = this.deformationValid.clone();
		}

		if (this.maxHorizontalVorticity != null) {
			newTime.maxHorizontalVorticity = this.maxHorizontalVorticity.clone();
			newTime.minHorizontalVorticity = this.minHorizontalVorticity.clone();
			newTime.averageHorizontalVorticityDirection = this.averageHorizontalVorticityDirection.clone();

			newTime.horizontalVorticityValid = this.horizontalVorticityValid.clone();
		}
		return newTime;
	}
}
