/*
 * Accepts a file only when its name ends in ".csv"; accept never reads the stored trainer.
 */
package sebn;

import java.io.File;
import java.io.FileFilter;

class CsvFileFilter implements FileFilter
{

	final ModelTrainer trainer;
	
	CsvFileFilter(ModelTrainer trainer) {this.trainer = trainer;}
	@Override public boolean accept(File pathname)
	{
		return pathname.getName().endsWith(".csv");
	}
	
};
