package sebn;

import Jama.Matrix;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

import sebn.structure.StructurePrior;

/**
 * Creates GaussianNetwork instances. 
 */
public class GaussianNetworkFactory extends NetworkFactory {
	
	Matrix priorPrecision;
	Matrix priorMean;
	int alpha;
	int nu;
	StructurePrior prior;
	
	/**
	 * Constructs a GaussianNetworkFactory out of all the information
	 * needed to estimate parameters for the networks and score them.
	 * 
	 * @param priorPrecision the prior precision over the nodes
	 * @param priorMean the prior mean of the nodes
	 * @param alpha  how many degrees of freedom the variance prior has
	 */
	public GaussianNetworkFactory(StructurePrior structurePrior, Matrix priorPrecision, Matrix priorMean, int alpha, int nu){
		this.priorPrecision = priorPrecision;
		this.priorMean = priorMean;
		this.alpha = alpha;
		this.nu = nu;
		this.prior = structurePrior;
	}
	
	/**
	 * Constructs a GaussianNetworkFactory, setting the prior precision and mean based
	 * on the data
	 */
	public GaussianNetworkFactory(StructurePrior structurePrior, BayesDatabase data){
		this.prior = structurePrior;
		this.nu = 1;
		this.alpha = data.getNumberOfSamples() + 2;
		
		int attrCount = data.getNumberOfAttributes();
		Matrix priorCov = Matrix.identity(attrCount, attrCount);
					
		this.priorMean = new Matrix(1, attrCount, 0.0);
		
		//scaled identity matrix
		this.priorPrecision = priorCov.times(nu * (alpha - attrCount - 1.0) / (nu + 1.0));
	}
	
	/**
	 * Creates a network over the given graph using the prior information used to create this factory
	 * 
	 * @return the network
	 */
	@Override
	public BayesianNetwork createNetwork(UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph) {
		//check that all nodes of this network are GaussianNodes, and copy them into a Gaussian graph
		DefaultDirectedGraph<GaussianNode,DefaultEdge> temp = new DefaultDirectedGraph<GaussianNode,DefaultEdge>(DefaultEdge.class);
		for (BayesianNode node: graph.vertexSet()){
			if (!(node instanceof GaussianNode)){
				throw new IllegalArgumentException("Trying to build a GaussianNetwork out of non-Gaussian nodes!");
			}
			temp.addVertex((GaussianNode) node);
		}
		for (DefaultEdge edge : graph.edgeSet()){
			temp.addEdge((GaussianNode) graph.getEdgeSource(edge), (GaussianNode) graph.getEdgeTarget(edge));
		}
		return new GaussianNetwork(new UnmodifiableDirectedGraph<GaussianNode,DefaultEdge>(temp),prior,priorPrecision,priorMean,alpha,nu);
	}
}
