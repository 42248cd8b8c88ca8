package sebn;

import Jama.Matrix;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import sebn.distributions.LinearGaussianDistribution;
import sebn.distributions.MultivariateGaussianDistribution;
import sebn.structure.StructurePrior;

import utilities.Statistics;

/**
 * A Bayesian Network made up of Gaussian nodes--that is, all nodes are univariate
 * Gaussian distributions with means that are a linear function of their parents' joint distribution.
 */
public class GaussianNetwork extends BayesianNetwork implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private MultivariateGaussianDistribution jointDistribution;
	
	Matrix priorPrecision; 
	Matrix priorMean;
	int alpha;
	int nu;
	String builtWith;
	
	/**
	 *  Creates a GaussianNetwork out of a graph and all the information
	 * needed to estimate parameters for the network and score it.
	 * 
	 *  @param graph the structure of this network
	 *  @param prior the structure prior of this network
	 *  @param priorPrecision the prior precision over the nodes
	 *  @param priorMean the prior mean of the nodes
	 *  @param alpha  how many degrees of freedom the variance prior has
	 *  @param nu the prior sample size for the mean
	 */
	public GaussianNetwork(UnmodifiableDirectedGraph<GaussianNode,DefaultEdge> graph, StructurePrior prior, 
			Matrix priorPrecision, Matrix priorMean, int alpha, int nu){
		if (priorMean.getRowDimension() != 1){
			throw new IllegalArgumentException("priorMean must be a row vector!");
		}
		
		if (priorPrecision.getRowDimension() != priorPrecision.getColumnDimension()){
			throw new IllegalArgumentException("priorCovariance must be square!");
		}
		
		DefaultDirectedGraph<BayesianNode,DefaultEdge> temp = new DefaultDirectedGraph<BayesianNode,DefaultEdge>(DefaultEdge.class);
		for (GaussianNode node : graph.vertexSet()){
			temp.addVertex(node);
		}
		for (DefaultEdge edge : graph.edgeSet()){
			temp.addEdge(graph.getEdgeSource(edge), graph.getEdgeTarget(edge));
		}
		builtWith = graph.vertexSet().toString(); 
		this.graph = new UnmodifiableDirectedGraph<BayesianNode,DefaultEdge>(temp);
		
		this.priorPrecision = priorPrecision;
		this.priorMean = priorMean;
		this.alpha = alpha;
		this.nu = nu;
		this.prior = prior;
		initialize();
	}

	/**
	 *  Constructs the joint distribution given by the graph structure and the parameters
	 * of the nodes. This is done by building the covariance from the matrix of node weights
	 * and variances, then pseudo-inverting it to get the precision.
	 * 
	 * @param data, to determine proper ordering for the nodes
	 * @return the joint distribution over all nodes
	 */
	public MultivariateGaussianDistribution getJointProbability(BayesDatabase data){
		if (jointDistribution != null){
			return jointDistribution;
		}
		
		//Construct mean vector and precision matrix of joint distribution.
		//"top sort" nodes so that we can assume relationships between those
		//above the current one have been processed
		Matrix means = new Matrix(attributes.size(),1);
		TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode , DefaultEdge>(graph);
		GaussianNode gaussianNode;
		LinearGaussianDistribution current;
		ArrayList<BayesianNode> orderedAttr = new ArrayList<>();
		while (iter.hasNext()) {
			GaussianNode node = (GaussianNode) iter.next();
			for (BayesianNode reference : graph.vertexSet()){
				if (node.equals(reference)){
					node = (GaussianNode) reference;
				}
			}
			orderedAttr.add(node);
		}
		
		//get the mean vector
		gaussianNode = (GaussianNode) this.nodesByAttributes.get(orderedAttr.get(0).getAttributeName());
		current = gaussianNode.getDistribution();
		means.set(0, 0, current.getMean());
		//construct the diagonal matrix of covariances
		Matrix S = new Matrix(orderedAttr.size(),orderedAttr.size());
		for (int i = 0; i < orderedAttr.size(); i++){
			S.set(i, i, ((GaussianNode) orderedAttr.get(i)).getDistribution().getVariance());
		}
		//construct the matrix of negative partial correlations
		Matrix W = Matrix.identity(orderedAttr.size(),orderedAttr.size());
		for (int i = 1; i < orderedAttr.size(); i++){
			gaussianNode = (GaussianNode) this.nodesByAttributes.get(orderedAttr.get(i).getAttributeName());
			//get distribution from node
			current = gaussianNode.getDistribution();
			//get parents ordered the way the node thinks they are
			ArrayList<BayesianNode> parents = new ArrayList<BayesianNode>();
			for (DefaultEdge edge : this.graph.incomingEdgesOf(this.nodesByAttributes.get(orderedAttr.get(i).getAttributeName()))){
				parents.add((GaussianNode) this.graph.getEdgeSource(edge));
			}
			//get the joint weights
			parents = data.orderNodes(parents);
			means.set(i,0, current.getMean());
			double[] weights = current.getWeights();
			//expand the weight vector to include both node and parents
			double[] jointweights = new double[i+1];
			for (int j = 0; j < i; j++){
				//weights follow the database order of the parents, not the topological order
				int parentIndex = parents.indexOf(orderedAttr.get(j));
				if (parentIndex >= 0){
					jointweights[j] = weights[parentIndex];
				} else{
					jointweights[j] = 0;
				}
				//add the weights to the current column
				W.set(i, j, -1*jointweights[j]);
			}
		}
		
		int[] indices = data.getAttributeIndices(orderedAttr);
	
		//create index vector for swapping
		int[] permutation = new int[indices.length];
		for (int i = 0; i < indices.length; i++){
			for (int j = 0; j < indices.length; j++){
				if (indices[j] == i){
					permutation[i] = j;
					break;
				}
			}
		}
		
		//order the nodes back the way we found them
		means = MultivariateGaussianDistribution.getPermutedMatrix(permutation, means);
		
		//calculate the actual covariance/precision
		Matrix U = W.inverse();
		Matrix covariance =  (U.times(S).times(U.transpose()));
		Matrix precision = MatrixTools.pinv(covariance);
		
		covariance = MultivariateGaussianDistribution.getPermutedMatrix(permutation, covariance);
		precision = MultivariateGaussianDistribution.getPermutedMatrix(permutation, precision);
		
		jointDistribution = new MultivariateGaussianDistribution(means,covariance,precision);
		return jointDistribution;		
	}
	
	/**
	 * Updates a precision matrix that already exists to include a new row and column,
	 * at index row, for the current node's variance and the coefficients of its parents.
	 * 
	 * @param precision the matrix to be updated
	 * @param coeff_vector the vector of coefficients for the parent's joint distribution
	 * @param variance the variance of the node at row
	 * @param row the index of the new row/column
	 */
	private void updatePrecisionMatrix(Matrix precision, Matrix coeff_vector, double variance, int row) {
		Matrix coeff_matrix = coeff_vector.times(coeff_vector.transpose());
		coeff_matrix.times(1/variance);
		
		//update the parental submatrix to reflect new correlations
		for (int i = 0; i < row; i++){
			for (int j = 0; j < row; j++){
				precision.set(i, j, precision.get(i, j) + coeff_matrix.get(i,j));
			}
		}
		
		//update the parental row of the new variable
		for (int i = 0; i < row; i++){
			precision.set(row, i, -1*coeff_vector.get(i, 0));
			//update the row reflected in this column
			precision.set(i, row, -1*coeff_vector.get(i, 0));
		}
		
		//set the new variance 
		precision.set(row, row, 1/variance);
	}

	/**
	 * Scores this network on a given set of data.
	 * 
	 * @param data
	 * @return Bayesian score
	 */
	@Override
	public double calculateScore(BayesDatabase data) { 
		double score = 0;
		TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode , DefaultEdge>(graph);
		//use T_m to calculate local scores
		Matrix posteriorPrecision = getPosteriorPrecision(data);
		
		while (iter.hasNext()) {
			//calculate the log-likelihood when a node has all its parents and when it has only itself
			GaussianNode node =  (GaussianNode) iter.next();
			ArrayList<GaussianNode> parents = new ArrayList<GaussianNode>();
			for (DefaultEdge edge : this.graph.incomingEdgesOf(node)){
				parents.add((GaussianNode) this.graph.getEdgeSource(edge));
			}
			if (parents.size() > 0){
				score -= getLogLikelihoodGivenSubgraph(data, parents, posteriorPrecision);
			}
			parents.add(node);
			score += getLogLikelihoodGivenSubgraph(data, parents, posteriorPrecision);
		}
		score += prior.getLogPriorProbability(graph);
		
		return score;
		
	}

	Matrix getPosteriorPrecision(BayesDatabase data) {
		//Find the value "T_m" used in computing the local scores.
		int m = data.getNumberOfSamples();
		Matrix databaseMean = data.getMeanVector();
		Matrix databaseCov = data.getSumSquaredError();
		Matrix T_m = new Matrix(priorPrecision.getArrayCopy());
		
		T_m = T_m.plus(databaseCov);
		
		//this is Matrix (databseMean - priorMean) * transpose(databaseMean - priorMean)
		Matrix priorCov = priorMean.minus(databaseMean);
		priorCov = priorCov.transpose().times(priorCov);
		
		priorCov = priorCov.times(nu*m/(nu+m+1.0));
		
		T_m = T_m.plus(priorCov);
		return T_m;
	}

	/**
	 * Gets the likelihood of a subgraph (one node and all of its currently specified parents)
	 * under this model.
	 * 
	 * @param data
	 * @param nodes
	 * @param posteriorPrecision
	 * @return Log-likelihood
	 */
	double getLogLikelihoodGivenSubgraph(BayesDatabase data,
			ArrayList<GaussianNode> nodes, Matrix posteriorPrecision) {
		int m = data.getNumberOfSamples();
		
		int[] indices = data.getAttributeIndices(nodes);
		
		data = data.getSubsetDatabase(nodes);
		Matrix subPriorPrecision = priorPrecision.getMatrix(indices, indices);
		
		int n = data.getNumberOfAttributes();
		
		//get the columns of T_m corresponding to the nodes of interest
		posteriorPrecision = posteriorPrecision.getMatrix(indices, indices);
		
		double result = -1*n*m/2.0 * Math.log(2*Math.PI);
		result += n/2.0 * Math.log(nu/(1.0+nu+m));
		result += logC(n, alpha) - logC (n, alpha + m);
		result += alpha/2.0*Math.log(subPriorPrecision.det());
		result += -1*(alpha + m)/2.0 * Math.log(posteriorPrecision.det());
		
		return result;
	}
	/**
	 * Used to calculate the c_{n,alpha} term in Geiger/Heckerman's equations.
	 */
	static double c(int n, double alpha){
		double result = Math.pow(2,alpha*n/2.0);
		result *= Math.pow(Math.PI, n*(n-1) / 4.0);
		for (int i = 1; i <= n; i++){
			result *= Statistics.gamma((alpha + 1 - i)/2.0);
		}
		result = 1/result;
		return result;
	}
	
	/**
	 * Used to calculate the log of the c_{n,alpha} term in Geiger/Heckerman's equations.
	 */
	static double logC(int n, double alpha){
		double result = alpha*n/2.0 * Math.log(2.0);
		result += n*(n-1)/4.0 * Math.log(Math.PI);
		for (int i = 1; i <= n; i++){
			result += Statistics.gammaLn((alpha + 1 - i)/2.0);
		}
		result *= -1.0;
		return result;
	}

	/**
	 * Fits the parameters of the network to the provided data.
	 * 
	 * @param data
	 */
	@Override
	public void estimateParameters(BayesDatabase data) {
		TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode , DefaultEdge>(graph);
		
		jointDistribution = null;
		while (iter.hasNext()) {
			BayesianNode node =  iter.next();
			
			//Get all the node's parents and make sure they're corresponding nodes in the graph, 
			//not equivalent ones in a candidate graph
			ArrayList<BayesianNode> parents = new ArrayList<BayesianNode>();
			for (DefaultEdge edge : this.graph.incomingEdgesOf(node)){
				parents.add(this.graph.getEdgeSource(edge));
			}
			
			for (BayesianNode reference : graph.vertexSet()){
				if (node.equals(reference)){
					node = (GaussianNode)reference;
				}
				for (int i = 0; i < parents.size(); i++){
					if (parents.get(i).equals(reference)){
						parents.set(i,reference);
					}
				}
			}
			
			//order the parents in the same order the database is using
			parents = data.orderNodes(parents);

			//use ordered parents to estimates the node's parameters
			node.estimateParameters(data,parents);
		}
	}

	/**
	 * Estimates the parameters of a GaussianNetwork, weighting each instance
	 * 
	 * @param data
	 * @param weights each element corresponds to the weight the instance in the corresponding
	 * element of data should receive
	 * @return the largest change in any node's mean
	 */
	public double estimateWeightedParameters(BayesDatabase data, ArrayList<Double> weights) {
		TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode , DefaultEdge>(graph);
		
		jointDistribution = null;
		
		GaussianNode node;
		double delta = 0.0;
		double current = 0.0;
		
		while (iter.hasNext()) {
			node = (GaussianNode) iter.next();
			ArrayList<BayesianNode> parents = new ArrayList<BayesianNode>();
			for (DefaultEdge edge : this.graph.incomingEdgesOf(node)){
				parents.add(this.graph.getEdgeSource(edge));
			}

			//order the parents in the same order the database is using
			parents = data.orderNodes(parents);
			
			for (BayesianNode reference : graph.vertexSet()){
				if (node.equals(reference)){
					node = (GaussianNode)reference;
				}
				for (int i = 0; i < parents.size(); i++){
					if (parents.get(i).equals(reference)){
						parents.set(i,reference);
					}
				}
			}

			//use the reference nodes to estimates the node's parameters
			if (node.getDistribution() != null){
				current = node.getDistribution().getMean();
			} else {
				current = 0.0;
			}
			node.estimateParametersWeighted(data,parents,weights);
			
			if (Math.abs(current - node.getDistribution().getMean()) > delta){
				delta = Math.abs(current - node.getDistribution().getMean());
			}
		}
		return delta;
	}

	/**
	 * Predicts the value of the variable identified by className for the case given by data.
	 * 
	 * @param data must have as many attributes as the network, including the column of
	 * the class to be predicted, whose value is ignored. It must have one 
	 * sample. Its
	 * columns must be in the same order as the nodes in data used to create this node.
	 * 
	 * @param className the name of the value to be predicted
	 */
	@Override
	public double getPrediction(BayesDatabase data, String className) {
		//determine what the examples' corresponding indices in the network are
		
		if (data.getNumberOfAttributes() != priorPrecision.getColumnDimension()){
			throw new IllegalArgumentException(
					"Trying to predict more than one or no values (ignoring class label)! Expected: "
					+ priorPrecision.getColumnDimension() + " given: " + data.getNumberOfAttributes());
			
		}
		
		if (data.getNumberOfSamples() != 1){
			throw new IllegalArgumentException("getPrediction can only predict one example, but was given "
												+ data.getNumberOfSamples());
		}
		
		HashMap<Integer,Double> evset = new HashMap<Integer,Double>();
		// Create vector mapping examples' values to network indices		
		
		int classIndex = data.getAttributeIndex(className);
		
		for (int j = 0; j < data.getNumberOfAttributes(); j++){
			if (j != classIndex){
				evset.put(j,data.getMatrix().get(0,j));
			}
		}
		
		MultivariateGaussianDistribution dist = getJointProbability(data);
		
		dist = dist.condition(evset);
		
		return dist.getMeans().get(0, 0);
	}

	@Override
	public String toDot(BayesDatabase data) {
		DecimalFormat df = new DecimalFormat("0.###E0");
		String outstr = "digraph graphname {\n";
		
		for (BayesianNode node : graph.vertexSet()){
			outstr += node.toDot() + "\n";
		}
		
		for (DefaultEdge edge : graph.edgeSet()){
			GaussianNode source = (GaussianNode) graph.getEdgeSource(edge);
			GaussianNode target = (GaussianNode) graph.getEdgeTarget(edge);
			ArrayList<BayesianNode> parents = new ArrayList<BayesianNode>();
			for (DefaultEdge e : graph.incomingEdgesOf(target)){
				parents.add((GaussianNode) graph.getEdgeSource(e));
			}
			parents = data.orderNodes(parents);
			
			//edge format: Source -> Target [label="weight"]
			outstr += source.getAttributeName() + " -> " + target.getAttributeName() + " [label=\"" 
						+ df.format(target.getDistribution().getWeights()[parents.indexOf(source)]) + "\"]\n";
		}
		outstr += "}";
		return outstr;
	}

}
