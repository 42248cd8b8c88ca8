/*
 * Accepts file names ending in "_viscores.obj", whatever the directory.
 */
package srrf;

import java.io.File;
import java.io.FilenameFilter;

public class VIScoreFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if(name.endsWith("_viscores.obj")) {
			return true;
		}
		return false;
	}
}
