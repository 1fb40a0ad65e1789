/*
 * Divides naira amounts by a fixed rate and formats the result after a currency label.
 */
package app.numeric;

import java.util.Locale;

/** Converts naira amounts into one country's currency; rate is the naira price of one unit of it. */
public class CurrencyConverter {
    private final String currency;
    private final String country;
    private final double rate;

    public CurrencyConverter(String currency, String country, double rate) {
        this.currency = currency;
        this.country = country;
        this.rate = rate;
    }

    public double convert(double nairaAmount) {
        // For example, at a rate of 1500, 3000 naira gives 2.0. A rate of zero gives infinity, or
        // NaN for zero naira.
        return nairaAmount / rate;
    }

    /** The converted amount behind the currency label, to two decimals: "$1.00". */
    public String format(double nairaAmount) {
        // Locale.US fixes the comma grouping and dot decimal, so 1851750 naira at 1500 gives
        // "$1,234.50".
        return String.format(Locale.US, "%s%,.2f", currency, convert(nairaAmount));
    }
}
