/*
 * Splits a request at its colons into category and type, ready for the solvers' setMode.
 */
package algebra;

import java.util.ArrayList;
import java.util.List;

/**
 * A request such as "Statistics: Bar Chart": its category and type, with spaces turned to '_' so
 * that they read as the solvers' enum names once upper-cased, and the stages of the solving (none
 * are parsed from the text).
 */
public class RenderSpec {
	public String category;
	public String type;
	public List<String> steps = new ArrayList<>();

	/** Null when the text has no "Category: Type" form. */
	public static RenderSpec parse(String text) {
		// Parts past the second are ignored, and "Algebra:" gives one part after split drops the
		// trailing empty string.
		String[] parts = text.split(":");
		if (parts.length < 2) return null;
		RenderSpec spec = new RenderSpec();
		spec.category = parts[0].trim().replace(' ', '_');
		// "Statistics: Bar Chart" gives category "Statistics" and type "Bar_Chart".
		spec.type = parts[1].trim().replace(' ', '_');
		return spec;
	}
}
