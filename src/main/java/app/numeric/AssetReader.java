package app.numeric;

public class AssetReader {
}
