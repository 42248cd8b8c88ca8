/*
 * Common contract for distributions that produce a value from numeric inputs.
 */
package sebn.distributions;

public interface Distribution {

	public double evaluate(double[] inputs);
	
}
