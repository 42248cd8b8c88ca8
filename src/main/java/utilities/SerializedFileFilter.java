package utilities;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter to read only files in a directory whose names end in obj
 *
 */
public class SerializedFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		// Any name ending in obj matches, with or without a dot, case-sensitive.
		if (name.endsWith("obj")) {
			return true;
		} else {
		    return false;
		}
	}
}
