package sebn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

import sebn.structure.StructurePrior;

/**
 * A class for encapsulating conditional probability distributions within a set
 * of attributes.
 * 
 * The class comprises a directed acyclic graph of {@link BayesianNode} objects
 * that represent the conditional probability of an attribute given the state of
 * its parent attributes as represented by their respective {@link BayesianNode}
 * objects. The {@link BayesianNode} type is therefore defined by the type of
 * attribution, (e.g., {@link GaussianNode}). A
 * {@link org.jgrapht.graph.DefaultEdge} of the directed acyclic graph links a
 * parent {@link sebn.BayesianNode} to its child.
 */
public abstract class BayesianNetwork implements Serializable {
  private static final long serialVersionUID = 1L;
  /** The directed acyclic graph. */
  protected UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> graph;
  /**
   * A hash map for indexing nodes according to the attribute they represent.
   */
  protected HashMap<String, BayesianNode> nodesByAttributes;
  /** The attribute names of the nodes in the graph. */
  protected ArrayList<String> attributes;
  /** The prior structure distribution to use during marginal likelihood. */
  protected StructurePrior prior;

  /**
   * Index the nodes of the graph by the name of the attribute they represent.
   */
  protected void initialize() {
    // Rebuilt from scratch on each call, so this must run after graph is assigned and again
    // whenever graph is replaced. Until then getNode has no map to read from.
    nodesByAttributes = new HashMap<String, BayesianNode>();
    attributes = new ArrayList<String>();
    // Nodes are equal by attribute name, so the vertex set holds each name once and the map and
    // list stay in step. List order follows the vertex set's iteration order.
    for (BayesianNode node : graph.vertexSet()) {
      nodesByAttributes.put(node.getAttributeName(), node);
      attributes.add(node.getAttributeName());
    }
  }

  /**
   * @return The structure score with respect to <code>database</code>.
   */
  public abstract double calculateScore(BayesDatabase database);

  /**
   * Estimate the parameters of the <code>BayesianNetwork</code>.
   * 
   * @param database
   *          The dataset to learn parameters with.
   */
  public abstract void estimateParameters(BayesDatabase database);

  /**
   * @return The directed acyclic graph that represents the Bayesian network
   *         domain theory.
   */
  public UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> getGraph() {
    return graph;
  }

  /**
   * @param attributeName
   *          - The name of the attribute.
   * @return A {@link BayesianNode} object for an <code>attributename</code>.
   *         Null if no such node exists.
   */
  public BayesianNode getNode(String attributeName) {
    return nodesByAttributes.get(attributeName);
  }

  public String toString() {
    String result = "";
    // Topological order lists every node after all of its parents.
    TopologicalOrderIterator<BayesianNode, DefaultEdge> iter = new TopologicalOrderIterator<BayesianNode, DefaultEdge>(
        graph);
    while (iter.hasNext()) {
      BayesianNode node = iter.next();
      ArrayList<String> parents = new ArrayList<String>();
      // Parent names come from the sources of incoming edges, in edge iteration order.
      for (DefaultEdge edge : graph.incomingEdgesOf(node)) {
        parents.add(graph.getEdgeSource(edge).getAttributeName());
      }
      for (BayesianNode reference : graph.vertexSet()) {
        if (node.equals(reference))
          node = reference;
        for (int i = 0; i < parents.size(); i++)
          if (parents.get(i).equals(reference))
            parents.set(i, reference.getAttributeName());
      }
      // Each entry reads as the parent name list, an arrow and the node, e.g. "[a, b] -> c". An
      // empty list marks a root.
      result += parents + " -> " + node;
      // The separator goes only between entries, so there is no trailing comma. An empty graph
      // gives an empty string.
      if (iter.hasNext())
        result += ",";
    }
    return result;
  }

  /**
   * @param input
   *          The dataset to predict from.
   * @param attribute
   *          The attribute to predict.
   * @return A prediction for <code>attribute</code>.
   */
  public abstract double getPrediction(BayesDatabase input, String attribute);

  /**
   * @return The state of the random variables of the dataset as a string
   *         representation of the dot file format.
   */
  public abstract String toDot(BayesDatabase database);
}
