package app.numeric;

public class Numbers {
}
