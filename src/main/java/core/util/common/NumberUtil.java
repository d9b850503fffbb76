package core.util.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {
    /**
     * Rounds half up to scale decimal places.
     */
    public static float round(int scale, float value) {
        return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
