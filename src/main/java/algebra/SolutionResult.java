/*
 * Carries what a solver returns: the workings lines, the answer text, a success flag fixed when it
 * is built, and an optional container whose first child is a drawn chart. Callers poll isComplete,
 * which captures the chart into bitmap once it has a height and then reports ready.
 */
package algebra;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.numeric.BadgeRenderer;

/**
 * A solver's workings and answer. A chart or graph is drawn into container on the UI thread; once
 * it has been laid out, isComplete captures it into bitmap.
 */
public class SolutionResult {
	public List<String> workings;
	public String answer;
	public boolean centered = true;
	public String alignment = "center";
	public ViewGroup container;
	public Bitmap bitmap;
	private final boolean success;

	public SolutionResult(List<String> workings, String answer) {
		this(workings, answer, true);
	}

	public SolutionResult(List<String> workings, String answer, boolean success) {
		this.workings = workings;
		this.answer = answer;
		this.success = success;
	}

	public boolean isSuccessful() {
		return success;
	}

	public boolean isComplete() {
		View chart = container == null ? null : container.getChildAt(0);
		// A height of zero means the chart has not been laid out yet, so capturing waits for a
		// later call. Once bitmap is set, it is kept and the chart is never captured again.
		if (bitmap == null && chart != null && chart.getHeight() > 0) {
			bitmap = BadgeRenderer.captureView(chart);
		}
		// With no container there is nothing to capture, so a plain text result is complete at
		// once.
		return container == null || bitmap != null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
