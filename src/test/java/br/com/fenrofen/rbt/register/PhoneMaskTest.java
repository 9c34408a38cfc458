/*
 * Checks the per-country phone handlers. For each country code saved as a preference, the
 * factory's handler masks, validates and compares the numbers in the COUNTRIES table. A separate
 * test checks that a Brazilian number written in two groups is read as its digits alone.
 */
package br.com.fenrofen.rbt.register;

import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.phone.BrazilPhoneMaskHandler;
import br.com.fenrofen.rbt.phone.PeruPhoneMaskHandler;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneMaskTest {

    /**
     * Country; a number; as its mask shows it; a longer form of the same line; a number it refuses;
     * another line, the number with its first digit changed.
     */
    private static final String[][] COUNTRIES = {
            {"ar", "1123456789", "11-2345-6789", "5491123456789", "12345", "2123456789"},
            {"br", "11987654321", "(11) 98765-4321", "5511987654321", "1198765432", "21987654321"},
            {"co", "3001234567", "300123-4567", "573001234567", "2001234567", "2001234567"},
            {"gt", "12345678", "1234-5678", "50212345678", "50312345678", "22345678"},
            {"ec", "991234567", "99123-4567", "593991234567", "59399123456", "891234567"},
            {"mx", "5512345678", "(55) 1234-5678", "525512345678", "123456", "6512345678"},
            {"pe", "987654321", "98765-4321", "51987654321", "52987654321", "887654321"},
    };

    /** Also F3: each handler is fresh when it masks the number. */
    @Test
    public void eachCountryMasksValidatesAndComparesNumbers() {
        // Before any country is saved, the default is pe and the factory gives the Peru handler.
        assertTrue(RbtPhoneFactory.getMaskHandlerInstance() instanceof PeruPhoneMaskHandler);
        assertEquals("pe", RbtPreferences.getPreference(AppHost.app(), RbtPreferences.KEY_COUNTRY_CODE));
        for (String[] c : COUNTRIES) {
            RbtPreferences.savePreference(AppHost.app(), RbtPreferences.KEY_COUNTRY_CODE, c[0]);
            // The handler is created after the save, so it follows the country just stored;
            // putMask reads the stored country as well.
            PhoneMaskHandler handler = RbtPhoneFactory.getCreateHandlerInstance(AppHost.app());
            assertEquals(c[0], c[2], RbtPhoneFactory.putMask(c[1]));
            assertTrue(c[0], handler.createPhoneNumber(new PhoneMaskHandler.PhoneNumber(), c[2]).isValid());
            assertTrue(c[0], handler.createPhoneNumber(new PhoneMaskHandler.PhoneNumber(), c[3]).isValid());
            // The longer form with the country prefix must match the bare number, while the number
            // with a changed first digit must not.
            assertTrue(c[0], handler.areEquivalent(c[3], c[1]));
            assertFalse(c[0], handler.areEquivalent(c[3], c[5]));
            // The refused number fails validation; for co the refused number and the other line
            // are the same value.
            assertFalse(c[0], handler.createPhoneNumber(new PhoneMaskHandler.PhoneNumber(), c[4]).isValid());
        }
    }

    /** A Brazilian mobile number written in two groups, as a phone book may hold it. */
    @Test
    public void brazilReadsANumberInGroups() {
        PhoneMaskHandler.PhoneNumber number = new PhoneMaskHandler.PhoneNumber();
        assertTrue(new BrazilPhoneMaskHandler().createPhoneNumber(number, "98765 6321").isValid());
        // The space is dropped, so "98765 6321" is read as 987656321.
        assertEquals("987656321", number.getNumber());
    }
}
