/*
 * Opens the visualizer's network window, collects the attribute names of the vertices in its graph
 * model, and compares them with the columns of the training file. The test is skipped when there
 * is no display.
 */
package sebn;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphModel;
import org.junit.Assume;
import org.junit.Test;

public class GraphVisualizerTest {

	/** The viewer trains on test/sebn/nonlinear_class.txt (10 columns, 10 attributes per network). */
	@Test
	public void viewerShowsTheFirstNetworksNodes() {
		Assume.assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
		// NetworkViewer is an inner class, so creating it needs a GraphVisualizer instance.
		GraphVisualizer.NetworkViewer viewer = new GraphVisualizer().new NetworkViewer();
		try {
			GraphModel model = ((JGraph) viewer.getContentPane().getComponent(0)).getModel();
			Set<String> shown = new HashSet<String>();
			for (int i = 0; i < model.getRootCount(); i++) {
				Object cell = model.getRootAt(i);
				// Edges are also root cells of the model, so they are skipped and only vertex
				// cells give node names.
				if (!model.isEdge(cell))
					shown.add(((BayesianNode) ((DefaultGraphCell) cell).getUserObject()).getAttributeName());
			}
			assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "z")), shown);
		} finally {
			// Disposing in finally closes the window even when the assertion fails.
			viewer.dispose();
		}
	}
}
