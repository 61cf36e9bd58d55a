/*
 * compareVersion answers 1, -1 or 0, reading each segment as a number from its leading digits and
 * counting missing segments as zero, so "1.10" beats "1.9" and "1.2" equals "1.2.0".
 */
package com.elvevan.router.util;

import com.elvevan.router.BuildConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ApkUtilsTest {

    @Test
    public void compareVersionCountsEachSegmentByItsLeadingDigits() {
        assertEquals(1, ApkUtils.compareVersion("1.1.1", BuildConfig.VERSION_NAME));
        assertEquals(-1, ApkUtils.compareVersion(BuildConfig.VERSION_NAME, "1.2"));
        assertEquals(0, ApkUtils.compareVersion("1.1.0", BuildConfig.VERSION_NAME));
        assertEquals(1, ApkUtils.compareVersion("1.10", "1.9"));
        assertEquals(1, ApkUtils.compareVersion("1.2.1", "1.2"));
        assertEquals(0, ApkUtils.compareVersion("1.2", "1.2.0"));
    }
}
