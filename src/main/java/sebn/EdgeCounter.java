/*
 * Reads serialized ensembles from disk and writes their edge structure as CSV. For each ensemble
 * file and each member network, it writes one line per ordered pair of distinct nodes: both
 * attribute names and then 1 if an edge joins them in either direction, or 0 otherwise. Each
 * unordered pair therefore appears twice per network, and lines from all files and networks go to
 * a single output file.
 */
package sebn;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

public class EdgeCounter {

	public static void main(String[] args) throws ClassNotFoundException,
			IOException {
		writeEdges("/idea/sebn/ssef_regression/NoLSR",
				"/home/analyst/ssef/thesis_edges.csv");
	}

	public static void writeEdges(String directory, String out)
			throws IOException, ClassNotFoundException {
		File folder = new File(directory);
		File[] files = null;
		// A directory is filtered to ".dat" files whose names contain the given substring; any
		// other path is treated as the single file to read.
		if (folder.isDirectory())
			files = folder.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return (pathname.getName().endsWith(".dat") && pathname
							.getName().indexOf("10_200_2000") != -1);
				}
			});
		else {
			files = new File[1];
			files[0] = folder;
		}
		// buffered output file
		BufferedWriter outfile = new BufferedWriter(new FileWriter(out));
		// loop through files
		for (File f : files) {
			System.out.println(f.getName());
			// open network
			EnsembledNetwork loaded = null;
			FileInputStream fis = null;
			ObjectInputStream in = null;
			fis = new FileInputStream(f);
			try {
				in = new ObjectInputStream(fis);
				loaded = (EnsembledNetwork) in.readObject();
			} finally {
				fis.close();
			}

			// Every member network of the ensemble contributes its own block of pair lines.
			for (int i = 0; i < loaded.getNumberOfModels(); i++) {
				// get graph
				UnmodifiableDirectedGraph<BayesianNode, DefaultEdge> g = loaded
						.getNetwork(i).getGraph();
				// a node is either connected to other node or not
				for (BayesianNode node : g.vertexSet()) {
					for (BayesianNode other : g.vertexSet()) {
						// make sure different node
						if (!node.equals(other)) {
							String outstr = node.getAttributeName() + ","
									+ other.getAttributeName() + ",";
							// Edge direction is ignored, so the pairs (a,b) and (b,a) always get
							// the same value.
							if (!(g.containsEdge(node, other) || g.containsEdge(other,
									node)))
								outstr += "0";
							else
								outstr += "1";
							outstr += "\n";
							outfile.write(outstr);
						}
					}
				}
			}
		}
		// close file
		outfile.close();
	}
}
