/*
 * Opens a Swing window that loads a fixed CSV file, trains an EM ensemble of 10 networks over 10
 * attributes each predicting "z", and draws the first network's graph through a JGraphT-to-JGraph
 * model adapter.
 */
package sebn;

import java.io.IOException;

import javax.swing.JFrame;

import org.jgraph.JGraph;
import org.jgrapht.ext.JGraphModelAdapter;

import sebn.statistics.GaussianTools;
import sebn.statistics.StatisticalTools;
import sebn.structure.StructurePrior;
import sebn.structure.UniformPrior;

public class GraphVisualizer {

	public class NetworkViewer extends JFrame
	{
		private static final long serialVersionUID = -2707712944901661771L;


		public NetworkViewer()
		{
			BayesDatabase data=null;
			try {
				// A missing or unreadable file prints the stack trace and exits with status 1
				// before any training.
				data = BayesDatabase.fromCSV("test/sebn/nonlinear_class.txt", ',', null);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
			int numModels = 10;
			int numAttributes = 10;
			String className = "z";
			double delta = 0.001;
			double minimumWeight = 1e-9;
			StructurePrior prior = new UniformPrior();
			StatisticalTools tester = new GaussianTools();
			EnsembledNetwork emEnsemble = EnsembledNetwork.createWithExpectationMaximization(data, prior, tester, numModels, numAttributes, className, delta, minimumWeight, "FAS");

			JGraphModelAdapter jgraphAdapter = new JGraphModelAdapter<>(emEnsemble.getNetwork(0).getGraph());
			
			JGraph jgraph = new JGraph(jgraphAdapter);
			getContentPane().add(jgraph);
		}
	}

	public static void main(String[] args) {
		GraphVisualizer visualizer = new GraphVisualizer();
		// NetworkViewer is a non-static inner class, so it needs an enclosing GraphVisualizer
		// instance to be constructed.
		NetworkViewer frame = visualizer.new NetworkViewer();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400, 320);
		frame.setVisible(true);
	}

}
