package app.analytics;

public class Analytics {
}
