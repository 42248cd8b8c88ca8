package sebn;

import sebn.statistics.StatisticalTools;
import sebn.structure.StructurePrior;

/**
 * A PredictorFactory used to create EnsembledNetworks trained on the same database
 */
public class EnsembledNetworkFactory implements PredictorFactory {
	
	StatisticalTools tester;
	StructurePrior prior;
	int modelCount;
	int attributeCount;
	double subsampleRate;
	double lsrSubsampleRate;
	String searchType;

	/**
	 * @param tester for independence tests
	 * @param prior network structure prior
	 * @param modelCount how many models to train in an ensemble
	 * @param attributeCount number of attributes in each training data subset
	 * @param subsampleRate rate of selection in selecting training data subsets
	 * @param lsrSubsampleRate rate of selection in selecting structure subsets
	 * @param searchType type of posterior maximization search algorithm to use
	 */
	public EnsembledNetworkFactory(StatisticalTools tester, StructurePrior prior, int modelCount, int attributeCount,
			double subsampleRate, double lsrSubsampleRate, String searchType){
		this.tester = tester;
		this.prior = prior;
		this.modelCount = modelCount;
		this.attributeCount = attributeCount;
		this.subsampleRate = subsampleRate;
		this.lsrSubsampleRate = lsrSubsampleRate;
		this.searchType = searchType;
	}
	
	@Override
	public  Predictor createPredictor(BayesDatabase data, String className) {
		return new EnsembledNetwork(data,prior,tester,
				modelCount,attributeCount,className,subsampleRate,searchType);
	}
}
