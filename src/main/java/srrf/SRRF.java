/*
 * Builds a random forest of SRPT trees, each grown on its own bootstrap sample of the training
 * graphs. It scores test data either by majority vote of leaf classes or by averaged leaf class
 * probabilities, and ranks attributes by permutation importance measured on each tree's out-of-bag
 * graphs. Growing fills inBagData, which setupOutOfBagData later turns into per-tree out-of-bag
 * sets, so a grow method or loadForestFromSerializedFile has to run before any importance call.
 * The multi-threaded variants split indices into contiguous ranges and poll numThreadsComplete,
 * which each worker bumps through finishThread.
 */
package srrf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import srpt.SRPT;
import srpt.SRPTTreeNode;
import srpt.distinction.DistinctionType;

import stdata.Data;
import stdata.DuplicateItemException;
import stdata.STGraphInterface;
import stdata.schema.SchemaAttribute;
import stdata.schema.SchemaGraph;
import stdata.schema.SchemaItem;

import utilities.ContingencyTable;
import utilities.GeneralUtilities;
import utilities.IncorrectLabelCountException;

public class SRRF {
	/**
	 * Tree t is grown on inBagData[t] and evaluated on outOfBagData[t]; all three arrays share the
	 * same index.
	 */
	SRPT[] srpts;
	Data[] inBagData;
	Data[] outOfBagData;
	/**
	 * One generator drives bootstrapping and attribute permutation, and the constructor also
	 * passes it to every tree.
	 */
	Random random;
	int numTrees;
	/**
	 * Volatile so the polling loops see increments made by worker threads; writes go through the
	 * synchronized finishThread.
	 */
	volatile int numThreadsComplete;
	/**
	 * Worker threads read and update entries of this array by index.
	 */
	VariableImportanceScore[] variableImportanceScores;

	public SRRF(int numTrees) {
		this.numTrees = numTrees;
		srpts = new SRPT[numTrees];
		random = new Random();
		numThreadsComplete = 0;
		inBagData = new Data[numTrees];
		outOfBagData = new Data[numTrees];
		variableImportanceScores = null;
		for (int t = 0; t < numTrees; t++) {
			srpts[t] = new SRPT(random);
		}
	}

	/**
	 * Leaves srpts and the data arrays null and numTrees zero until loadForestFromSerializedFile
	 * assigns them.
	 */
	public SRRF() {
		random = new Random();
		numThreadsComplete = 0;
		variableImportanceScores = null;
	}

	/**
	 * Synchronized so that increments from workers finishing at the same moment are not lost.
	 */
	public synchronized void finishThread() {
		numThreadsComplete++;
	}

	/**
	 * This setter and the ones below pass the same value to every tree in turn.
	 */
	public void setNumSamples(int numSamples) {
		for (int t = 0; t < numTrees; t++) {
			srpts[t].setNumSamples(numSamples);
		}
	}

	public void setAllowedDistinctions(String set) {
		for (int t = 0; t < numTrees; t++) {
			srpts[t].setAllowedDistinctions(set);
		}
	}

	public void setpValue(double pValue) {
		for (int t = 0; t < numTrees; t++) {
			srpts[t].setpValue(pValue);
		}
	}

	public void bonferroniAdjustP() {
		for (int t = 0; t < numTrees; t++) {
			srpts[t].bonferroniAdjustP();
		}
	}

	public void setMaxDepth(int maxDepth) {
		for (int t = 0; t < numTrees; t++) {
			srpts[t].setMaxDepth(maxDepth);
		}
	}

	/**
	 * Each bootstrap is drawn from the shared Random in tree order and recorded as that tree's
	 * in-bag data before the tree grows.
	 */
	public void growSingleThreaded(Data trainingData) {
		for (int t = 0; t < numTrees; t++) {
			Data bootstrappedData = trainingData.createBootstrappedData(random);
			inBagData[t] = bootstrappedData;
			System.out.println("Training tree " + t);
			srpts[t].grow(bootstrappedData);
		}
	}

	/**
	 * Trees are split into contiguous inclusive ranges: with 10 trees and 3 threads, numPerThread
	 * is 3, giving 0..2, 3..5 and 6..9, because the last thread takes the remainder.
	 */
	public void growMultiThreaded(Data trainingData, int numThreads) {
		Thread[] threads = new Thread[numThreads];
		int startIndex = 0;
		int endIndex = -1;
		int numPerThread = numTrees / numThreads;
		for (int t = 0; t < numThreads; t++) {
			if (t == numThreads - 1) {
				endIndex = numTrees - 1;
			} else {
				endIndex += numPerThread;
			}
			System.out.println("start for thread " + t + " is " + startIndex);
			System.out.println("end for thread " + t + " is " + endIndex);
			int numTreesInThread = endIndex - startIndex + 1;
			// All bootstrap samples are drawn here on the calling thread before any worker starts,
			// so the draws happen in one fixed sequence.
			Data[] bootstrappedData = new Data[numTreesInThread];
			for(int d = 0; d < numTreesInThread; d++) {
				bootstrappedData[d] = trainingData.createBootstrappedData(random);
			}
			threads[t] = new Thread(new SRRFThread(startIndex, endIndex, bootstrappedData));
			startIndex = endIndex + 1;
		}
		System.out.println("starting tree growth threads");
		// Reset before the threads start, so a count left from an earlier run cannot end the wait
		// early.
		numThreadsComplete = 0;
		for (int t = 0; t < numThreads; t++) {
			threads[t].start();
		}
		try {
			// Polls every 100 ms until each worker has called finishThread.
			while (numThreadsComplete != numThreads) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			System.out.println("Main got an interrupt - killing the sub-threads");
			for (int t = 0; t < numThreads; t++) {
				threads[t].interrupt();
			}
		}
	}

	/**
	 * Grows trees startIndex..endIndex inclusive; the sample array is offset by startIndex, so
	 * with start 3, tree 5 uses trainingData[2].
	 */
	private class SRRFThread extends Thread {
		int startIndex;
		int endIndex;
		Data[] trainingData;

		public SRRFThread(int startIndex, int endIndex, Data[] trainingData) {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.trainingData = trainingData;
		}

		@Override
		public void run() {
			for (int i = startIndex; i <= endIndex; i++) {
				System.out.println("Training on tree " + i);
				srpts[i].grow(trainingData[i-startIndex]);
				inBagData[i] = trainingData[i-startIndex];
			}
			finishThread();
		}

	}

	/**
	 * Replaces only the tree; the matching inBagData and outOfBagData entries are left as they
	 * are.
	 */
	public void setSRPT(SRPT srpt, int index) {
		srpts[index] = srpt;
	}

	public void prettyPrint() {
		for (int t = 0; t < numTrees; t++) {
			System.out.println("Tree " + t + " is ");
			srpts[t].prettyPrint();
		}
	}

	/**
	 * Each metric getter rebuilds the table through fillInTable, so every call runs all trees over
	 * the test data again and prints the table.
	 */
	public double getAccuracy(Data testData) {
		ContingencyTable predictedTable = fillInTable(testData);
		return predictedTable.getAccuracy();
	}

	public double getTSS(Data testData) {
		ContingencyTable predictedTable = fillInTable(testData);
		return predictedTable.getTSS();
	}

	public double getHSS(Data testData) {
		ContingencyTable predictedTable = fillInTable(testData);
		return predictedTable.getHSS();
	}

	public double getVotesForCorrectClass(Data testData) {
		ContingencyTable predictedTable = fillInTable(testData);
		return predictedTable.getVotesForCorrectClass();
	}
	
	/**
	 * The second schema label counts as positive, and probs[1] is the forest's averaged
	 * probability for it; true labels are matched ignoring case.
	 */
	public double getAUC(Data testData) throws IncorrectLabelCountException {
		int numExamples = testData.getGraphs().size();
		int numLabels = testData.getSchema().getNumClassLabels();
		if(numLabels != 2) {
			throw new IncorrectLabelCountException("Error: there must be only two class labels to use AUC. Received: " + numLabels);
		}
		String negLabel = testData.getSchema().getClassLabels().get(0);
		String posLabel = testData.getSchema().getClassLabels().get(1);
		ArrayList<Double> predictions = new ArrayList<Double>(numExamples);
		ArrayList<Boolean> labels = new ArrayList<Boolean>(numExamples);
		for(STGraphInterface graph : testData.getGraphs()) {
			double[] probs = getForestVote(graph);
			predictions.add(probs[1]);
			if(graph.getLabel().equalsIgnoreCase(negLabel)) {
				labels.add(false);
			} else if(graph.getLabel().equalsIgnoreCase(posLabel)) {
				labels.add(true);
			} else {
				assert(false);
			}
		}
		return GeneralUtilities.getAUC(predictions, labels);
	}

	/**
	 * Each graph gets one vote per tree from its leaf's majority class. The winning class index is
	 * passed to the table first and the true label's index second.
	 */
	private ContingencyTable fillInTable(Data testData) {
		int[] votes = new int[testData.getSchema().getNumClassLabels()];
		ArrayList<String> classLabels = testData.getSchema().getClassLabels();
		ContingencyTable predictedTable = new ContingencyTable(classLabels.size(), classLabels.size());
		for (STGraphInterface graph : testData.getGraphs()) {
			String label = graph.getLabel();

			// get each tree to make a vote
			for (int i = 0; i < votes.length; i++) {
				votes[i] = 0;
			}
			for (int t = 0; t < srpts.length; t++) {
				SRPTTreeNode leafNode = srpts[t].getLeafNode(graph);
				String predictedLabel = leafNode.getMajorityClass();
				votes[testData.getSchema().getClassLabelIndex(predictedLabel)]++;
			}

			// find which vote wins
			int maxVote = -1;
			// Only a strictly larger count replaces the leader, so ties go to the lowest class
			// index: votes [3,3,1] pick index 0.
			int maxVoteIndex = 0;
			for (int i = 0; i < votes.length; i++) {
				if (votes[i] > maxVote) {
					maxVote = votes[i];
					maxVoteIndex = i;
				}
			}

			// increment the contingency table
			predictedTable.incrementTableValue(maxVoteIndex, testData.getSchema().getClassLabelIndex(label));

		}
		System.out.println(predictedTable);
		return predictedTable;
	}

	/**
	 * Averages the per-class leaf probabilities over all trees: leaves giving [0.2,0.8] and
	 * [0.6,0.4] yield [0.4,0.6].
	 */
	private double[] getForestVote(STGraphInterface example) {
		double[] votes = new double[example.getSchema().getNumClassLabels()];
		for (int t = 0; t < srpts.length; t++) {
			SRPTTreeNode leafNode = srpts[t].getLeafNode(example);
			double[] probs = leafNode.getProbabilities().getClassProbabilities();
			for(int i = 0; i < votes.length; i++) {
				votes[i] += probs[i];
			}
		}
		for(int i = 0; i < example.getSchema().getNumClassLabels(); i++) {
			votes[i] = votes[i] / srpts.length;
		}
		return votes;
	}
	
	/**
	 * Builds one zero score for each item and attribute in the schema, splits the scores into
	 * contiguous ranges the same way growMultiThreaded splits trees, scores each range on its own
	 * thread, then sorts.
	 */
	public VariableImportanceScore[] calculateSortedVariableImportanceMultiThreaded(Data trainingData, int numThreads) {
		Thread[] threads = new Thread[numThreads];
		int startIndex = 0;
		int endIndex = -1;
		ArrayList<VariableImportanceScore> scores = new ArrayList<VariableImportanceScore>();
		SchemaGraph schema = trainingData.getSchema();
		// make the scores for all the item+attribute combinations
		for (SchemaItem item : schema.getAllItems()) {
			for (SchemaAttribute attribute : item.getAttributes()) {
				scores.add(new VariableImportanceScore(item, attribute, 0.0, 0.0));
			}
		}
		// The array exists before any worker starts, and each worker writes only the entries in
		// its own range.
		this.variableImportanceScores = scores.toArray(new VariableImportanceScore[scores.size()]);
		int numPerThread = variableImportanceScores.length / numThreads;
		// Out-of-bag sets are built here before the workers run; they are only built where still
		// null, so a later call reuses them even with different training data.
		for (int t = 0; t < srpts.length; t++) {
			if (outOfBagData[t] == null) {
				setupOutOfBagData(t, trainingData);
			}
		}
		
		for (int t = 0; t < numThreads; t++) {
			if (t == numThreads - 1) {
				endIndex = variableImportanceScores.length - 1;
			} else {
				endIndex += numPerThread;
			}
			System.out.println("start for VI thread " + t + " is " + startIndex);
			System.out.println("end for VI thread " + t + " is " + endIndex);
			threads[t] = new Thread(new SRRFVIThread(startIndex, endIndex, trainingData));
			startIndex = endIndex + 1;
		}
		System.out.println("Starting VI threads");
		numThreadsComplete = 0;
		for (int t = 0; t < numThreads; t++) {
			threads[t].start();
		}
		
		try {
			while (numThreadsComplete != numThreads) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			System.out.println("Main got an interrupt - killing the sub-threads");
			for (int t = 0; t < numThreads; t++) {
				threads[t].interrupt();
			}
		}
		
		// compareTo orders by descending score, so the most important variable comes first.
		Arrays.sort(variableImportanceScores);
		return variableImportanceScores;
	}
	
	private class SRRFVIThread extends Thread {
		int startIndex;
		int endIndex;
		Data trainingData;

		public SRRFVIThread(int startIndex, int endIndex, Data trainingData) {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.trainingData = trainingData;
		}

		@Override
		public void run() {
			for (int i = startIndex; i <= endIndex; i++) {
				System.out.println("Calling variable importance on " + variableImportanceScores[i]);
				System.out.flush();
				calculateVariableImportanceOnVariable(trainingData, variableImportanceScores[i]);
			}
			finishThread();
		}
	}

	/**
	 * Same scoring as the multi-threaded version, run on each variable in sequence on the calling
	 * thread.
	 */
	public VariableImportanceScore[] calculateSortedVariableImportanceSingleThreaded(Data trainingData) {
		ArrayList<VariableImportanceScore> scores = new ArrayList<VariableImportanceScore>();
		SchemaGraph schema = trainingData.getSchema();
		// make the scores for all the item+attribute combinations
		for (SchemaItem item : schema.getAllItems()) {
			for (SchemaAttribute attribute : item.getAttributes()) {
				scores.add(new VariableImportanceScore(item, attribute, 0.0, 0.0));
			}
		}
		for (int t = 0; t < srpts.length; t++) {
			if (outOfBagData[t] == null) {
				setupOutOfBagData(t, trainingData);
			}
		}
		for (VariableImportanceScore score : scores) {
			calculateVariableImportanceOnVariable(trainingData, score);
		}
		Collections.sort(scores);
		this.variableImportanceScores = scores.toArray(new VariableImportanceScore[scores.size()]);
		return variableImportanceScores;
	}

	/**
	 * For each tree, the out-of-bag data is scored before and after permuting one attribute, and
	 * the losses are averaged: per-tree drops of 0.1 and 0.3 give 0.2.
	 */
	public VariableImportanceScore calculateVariableImportanceOnVariable(Data allData, VariableImportanceScore score) {
		System.out.println("Starting VI on attribute " + score.attribute.getName());
		Data dataToPermute;
		double rawVIScore = 0.0;
		for (int t = 0; t < srpts.length; t++) {
			try {
				// Works on a copy, so outOfBagData[t] stays unpermuted for the next tree and the
				// next variable.
				dataToPermute = outOfBagData[t].makeCopyForPermuting(score.attribute, score.item.isObject(),
						score.item.getType());
				double originalVotes = srpts[t].getVotesForCorrectClass(dataToPermute);
				dataToPermute.permuteAttribute(score.attribute, score.item.isObject(), score.item.getType(), random);
				double permutedVotes = srpts[t].getVotesForCorrectClass(dataToPermute);
				rawVIScore += (originalVotes - permutedVotes);
			} catch (DuplicateItemException e) {
				System.err.println("Error in making a deep copy of the data so we have stop variable importance");
				e.printStackTrace();
				return null;
			}
		}
		System.out.println("raw VI on attribute " + score.attribute.getName() + " is " + rawVIScore);
		rawVIScore = rawVIScore / (double) srpts.length;
		score.setScore(rawVIScore);
		return score;
	}

	/**
	 * Keeps every graph of allData that is not in tree t's bootstrap; membership uses contains, so
	 * it depends on the graphs' equals. Repeated bootstrap entries do not matter.
	 */
	private void setupOutOfBagData(int t, Data allData) {
		outOfBagData[t] = new Data();
		outOfBagData[t].setSchema(allData.getSchema());
		ArrayList<STGraphInterface> inBagGraphs = inBagData[t].getGraphs();
		for (STGraphInterface graph : allData.getGraphs()) {
			if (!inBagGraphs.contains(graph)) {
				outOfBagData[t].addGraphNoChecks(graph);
			}
		}
	}

	/**
	 * Writes only the tree array, not the bootstrap or out-of-bag data; a name ending in "gz"
	 * selects gzip.
	 */
	public void saveForestToSerializedFile(String fileName) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(fileName);
		ObjectOutputStream objectOutputStream;
		if (fileName.endsWith("gz")) {
			objectOutputStream = new ObjectOutputStream(new GZIPOutputStream(fileOutputStream, 65536));
		} else {
			objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(fileOutputStream, 65536));
		}
		objectOutputStream.writeObject(srpts);
		objectOutputStream.close();
	}

	public void loadForestFromSerializedFile(String fileName)
			throws IOException, ClassNotFoundException, DuplicateItemException {
		FileInputStream fileInputStream = new FileInputStream(fileName);
		ObjectInputStream objectInputStream;
		if (fileName.endsWith("gz")) {
			objectInputStream = new ObjectInputStream(new GZIPInputStream(fileInputStream, 1024 * 1024));
		} else {
			objectInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, 1024 * 1024));
		}
		srpts = (SRPT[]) objectInputStream.readObject();
		objectInputStream.close();
		// The forest size now follows the file and replaces any value given to the constructor.
		numTrees = srpts.length;
		// The file holds no bootstrap samples, so every given graph counts as out of bag.
		inBagData = new Data[numTrees];
		// Left null so the next importance call rebuilds the out-of-bag sets from whatever data it
		// is given.
		outOfBagData = new Data[numTrees];
		for (int t = 0; t < numTrees; t++) {
			inBagData[t] = new Data();
		}
	}

	/**
	 * Header row is "graph id", then each class label, then "label". Each row gives the id, the
	 * averaged probability per class in schema order, and the true label.
	 */
	public String getCSVEvaluation(Data testData) {
		String csv = "graph id, ";
		for (String label : testData.getSchema().getClassLabels()) {
			csv += label;
			csv += ",";
		}
		csv += "label\n";
		for (STGraphInterface graph : testData.getGraphs()) {
			String id = graph.getID();
			String label = graph.getLabel();
			double[] votes = getForestVote(graph);
			String newLine = id + ", ";
			for (int v = 0; v < votes.length; v++) {
				newLine +=  votes[v];
				newLine += ", ";
			}
			newLine += label;
			csv += newLine;
			csv += "\n";
		}
		return csv;
	}
	
	/**
	 * Sums each tree's distinction counts by type.
	 */
	public Map<DistinctionType, Integer> calculateDistinctionCounts() {
		// Every type is seeded with zero, so the get during summing never returns null and types
		// that no tree uses still appear.
		Map<DistinctionType, Integer> countsByDistinction = new EnumMap<DistinctionType, Integer>(DistinctionType.class);
		for (DistinctionType type : DistinctionType.values()) {
			countsByDistinction.put(type, 0);
		}
		for (SRPT srpt : srpts) {
			Map<DistinctionType, Integer> countsForTree = srpt.calculateDistinctionCounts();
			for(DistinctionType type : countsForTree.keySet()) {
				countsByDistinction.put(type, countsByDistinction.get(type) + countsForTree.get(type));
			}
		}
		return countsByDistinction;
	}

}
