/*
 * Spells integers in English: hyphenated tens, "and" before a final part under a hundred, and
 * scale words up to million.
 */
package app.numeric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumbersTest {

    @Test
    public void toWordsNamesTensHundredsAndScales() {
        assertEquals("nineteen", Numbers.toWords(19));
        assertEquals("forty-two", Numbers.toWords(42));
        assertEquals("three hundred", Numbers.toWords(300));
        assertEquals("one thousand and five", Numbers.toWords(1005));
        assertEquals("twelve thousand three hundred and forty", Numbers.toWords(12340));
        assertEquals("two million", Numbers.toWords(2000000));
    }
}
