/*
 * A plain JUnit test: resolveLocale maps a Kazakh device locale to Russian.
 */
package app.ops;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class LocaleMapperTest {

    @Test
    public void kazakhDevicesAreShownInRussian() {
        assertEquals(new Locale("ru"), LocaleMapper.resolveLocale(new Locale("kk", "KZ")));
    }
}
