package app.numeric;

public class HtmlEscaper {
}
