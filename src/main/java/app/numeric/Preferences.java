package app.numeric;

public class Preferences {
}
