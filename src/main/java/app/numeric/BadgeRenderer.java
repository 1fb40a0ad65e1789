package app.numeric;

public class BadgeRenderer {
}
