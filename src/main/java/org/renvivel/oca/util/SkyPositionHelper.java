package org.renvivel.oca.util;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.renvivel.oca.fits.OCAFile;

/**
 *
 * Helper class which facilitates calculations with sky positions
 *
 */
public class SkyPositionHelper {

    private SkyPositionHelper() {
    }

    /**
     * Retrieves double value from the hash map representing OCA header
     *
     * @param fileCards headers of OCA file
     * @param keyword   the keyword
     * @return double value for the given keyword
     */
    private static double getValueAsDouble(Hashtable<?, ?> fileCards, String keyword) {
        // A card value is expected to be either a BigDecimal or a String; a missing keyword or any
        // other type makes the cast or parse fail with an exception.
        Object value = fileCards.get(keyword);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        } else {
            return Double.parseDouble((String) value);
        }
    }

    /**
     * Calculates angular distance between 2 images (in degrees)
     *
     * @param file1 the first image
     * @param file2 the second image
     * @return angular distance between 2 images
     */
    public static double angularDistance(OCAFile file1, OCAFile file2) {
        return angularDistance(file1.getCards(), file2.getCards());
    }

    /**
     * Calculates angular distance between 2 images (in degrees)
     *
     * @param file1 the first image
     * @param file2 the second image
     * @return angular distance between 2 images
     */
    public static double angularDistance(Hashtable<?, ?> file1, Hashtable<?, ?> file2) {
        double ra1 = getValueAsDouble(file1, "RA");
        double dec1 = getValueAsDouble(file1, "DEC");
        double ra2 = getValueAsDouble(file2, "RA");
        double dec2 = getValueAsDouble(file2, "DEC");

        return angularDistance(ra1, dec1, ra2, dec2);
    }

    /**
     * Calculates angular distance between 2 images (in degrees)
     *
     * @param ra1  right ascension of the first image
     * @param dec1 declination of the first image
     * @param ra2  right ascension of the second image
     * @param dec2 declination of the second image
     * @return angular distance between 2 images
     */
    public static double angularDistance(double ra1, double dec1, double ra2, double dec2) {
        // Inputs are in degrees; the spherical law of cosines needs radians, and the result is
        // converted back to degrees.
        double ra1Rad = Math.toRadians(ra1);
        double dec1Rad = Math.toRadians(dec1);
        double ra2Rad = Math.toRadians(ra2);
        double dec2Rad = Math.toRadians(dec2);

        // cos(d) = sin(dec1)sin(dec2) + cos(dec1)cos(dec2)cos(dRA); e.g. two points on the equator
        // 90 degrees apart in RA give cos(d) = 0, d = 90.
        double cosRadius = Math.sin(dec1Rad) * Math.sin(dec2Rad) +
                Math.cos(dec1Rad) * Math.cos(dec2Rad) * Math.cos(ra1Rad - ra2Rad);
        // rounding can push the cosine slightly outside [-1, 1]
        cosRadius = Math.max(-1.0, Math.min(1.0, cosRadius));

        // Without the clamp above, acos of a value just over 1 would return NaN for nearly
        // identical positions.
        return Math.toDegrees(Math.acos(cosRadius));
    }
}
