/*
 * Checks AppPreferences against the java.util.prefs store under the tests' own root. It covers
 * clamping of the thumbnail size, trimming and de-duplication of favourites, the crop-preset
 * encoding, and that credentials never appear as stored values in the Preferences node. The store
 * is shared between tests, so each test sets the state it reads before asserting.
 */
package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class AppPreferencesTest {

    @Test
    void rootIsTheTestsOwn() {
        // The prefs root must point under test-home so these writes never touch the user's real
        // preferences.
        assertTrue(System.getProperty("java.util.prefs.userRoot").contains("test-home"));
    }

    @Test
    void thumbnailSizeIsClamped() {
        // 300 clamps down to 230 and 10 clamps up to 80, the two ends of the range.
        AppPreferences.setThumbnailSize(300);
        assertEquals(230, AppPreferences.getThumbnailSize());
        AppPreferences.setThumbnailSize(10);
        assertEquals(80, AppPreferences.getThumbnailSize());
    }

    @Test
    void favouritesAreTrimmedAndDeduplicated() {
        // Spaces are trimmed and the duplicate /a and the empty entry dropped, giving /a,/b;
        // adding /c and removing /b leaves /a,/c.
        AppPreferences.setFavoritePaths(List.of(" /a ", "/b", "/a", ""));
        AppPreferences.addFavoritePath("/c");
        AppPreferences.removeFavoritePath("/b");
        assertEquals(List.of("/a", "/c"), AppPreferences.getFavoritePaths());
        // null clears the list, and the getter then returns an empty list, not null.
        AppPreferences.setFavoritePaths(null);
        assertTrue(AppPreferences.getFavoritePaths().isEmpty());
    }

    @Test
    void cropPresetsRoundTripAndSkipBadEntries() {
        // The | in a name comes back as /, while the entry with a space before 16 and the zero
        // ratio are dropped, leaving one.
        AppPreferences.setCropCustomPresets(List.of(
                new String[]{"Wide|ish", "21", "9"}, new String[]{"bad", " 16", "9"},
                new String[]{"zero", "0", "1"}));
        List<String[]> back = AppPreferences.getCropCustomPresets();
        assertEquals(1, back.size());
        assertArrayEquals(new String[]{"Wide/ish", "21", "9"}, back.get(0));
        AppPreferences.setCropCustomPresets(List.of());
        assertTrue(AppPreferences.getCropCustomPresets().isEmpty());
    }

    @Test
    void secretsNeverStayInThePreferences() throws Exception {
        Preferences node = Preferences.userNodeForPackage(AppPreferences.class);
        // A plain value already stored under sftp.password is still returned by the getter.
        node.put("sftp.password", "old-plain");              // as an earlier version left it
        assertEquals("old-plain", AppPreferences.getSFTPPassword());
        AppPreferences.setWebDAVPassword("dav-pw");
        AppPreferences.setSFTPKeyPassphrase("phrase");
        AppPreferences.setGooglePhotosTokens("access", "refresh", "me");
        assertEquals("refresh", AppPreferences.getGooglePhotosRefreshToken());
        assertEquals("dav-pw", AppPreferences.getWebDAVPassword());
        // After these calls, no key holds any of the secrets as its stored value, including the
        // plain one put in above.
        for (String k : node.keys()) {
            assertFalse(Set.of("old-plain", "dav-pw", "phrase", "access", "refresh").contains(node.get(k, "")), k);
        }
        AppPreferences.clearSFTPCredentials();
        AppPreferences.clearWebDAVCredentials();
        AppPreferences.clearGooglePhotosTokens();
        // After clearing, the getters return empty strings rather than null.
        assertEquals("", AppPreferences.getSFTPPassword());
        assertEquals("", AppPreferences.getGooglePhotosAccessToken());
    }
}
