package app.numeric;

public class HashUtil {
}
