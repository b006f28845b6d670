package com.obvetro.loc.util;

import static org.junit.Assert.assertEquals;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Phone numbers as the contact search, the add-friend form and the SOS dial use them; the host of a URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class StringUtilsTest {

    @Test
    public void contactNumbersNormaliseToTheirDigits() {
        // the search stores every contact number so; doing it twice changes nothing
        assertEquals("13812345678", StringUtils.normalizePhone("+86 138-1234-5678"));
        assertEquals("13812345678", StringUtils.normalizePhone("0086 (138) 1234 5678"));
        assertEquals("13812345678", StringUtils.normalizePhone(StringUtils.normalizePhone("138 1234 5678")));
        assertEquals("", StringUtils.normalizePhone(null));

        // the number to dial keeps a leading '+', and only that one
        assertEquals("+861381234", StringUtils.extractPhoneDigits("+86 (138) 1234"));
        assertEquals("12", StringUtils.extractPhoneDigits("tel 1+2"));

        // typed numbers: 3-4-4 in China, groups of three elsewhere
        assertEquals("138-1234-5678", StringUtils.formatPhone("13812345678", "+86"));
        assertEquals("138-1", StringUtils.formatPhone("1381", "86"));
        assertEquals("123-456-7", StringUtils.formatPhone("1234567", "1"));
    }

    @Test
    public void typedDigitsAreMarkedInTheNumberAcrossItsSeparators() {
        int color = UiUtils.getColorRes(R.color.theme);
        String open = "<font color=" + color + ">";
        // "8123" spans the first dash: the dash stays unmarked
        assertEquals("13" + open + "8</font>-" + open + "1</font>" + open + "2</font>" + open + "3</font>4-5678",
                StringUtils.highlightMatch("138-1234-5678", "8-123"));
        assertEquals("138-1234-5678", StringUtils.highlightMatch("138-1234-5678", "999"));
        assertEquals("138-1234-5678", StringUtils.highlightMatch("138-1234-5678", "-"));
    }

    @Test
    public void theHostIsTakenFromAUrlWithOrWithoutAPathAndNothingFromOtherText() {
        assertEquals("www.example.com", StringUtils.extractHost("https://www.example.com:8080/a/b"));
        assertEquals("www.example.com", StringUtils.extractHost("http://www.example.com"));
        assertEquals("", StringUtils.extractHost("no host here"));
    }
}
