/*
 * A one-method listener for a single solve result, usable as a lambda.
 */
package app.numeric;

import algebra.SolutionResult;

/** Receives the result of MathSolver.SolveTask on the UI thread; null when nothing was solved. */
public interface SolveCallback {
    void onResult(SolutionResult result);
}
