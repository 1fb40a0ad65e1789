/*
 * Defines three event kinds; their ordinals follow the declaration order.
 */
package app.analytics;

/** The kinds of event handed to Analytics.log. */
public enum AnalyticsEvent {
    GAME, OTHER, NEW_SCORE
}
