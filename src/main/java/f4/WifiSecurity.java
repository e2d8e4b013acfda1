package f4;

import e4.BitPatternTable;

public abstract class WifiSecurity {
    public static final float[][] weights = new float[2787][8];
    static {
        for (int row = 0; row < 2787; row++) {
            // Each entry holds the lengths of 8 runs of equal bits, read from the
            // low bit upwards, stored in reverse order and scaled by 1/17.
            int pattern = BitPatternTable.patterns[row];
            final int number = 8;
            int bit = pattern & 1;
            for (int pos = 0; pos < number; pos++) {
                float n = 0.0f;
                // A run ends only when the bit changes, so each pattern must still change bit
                // after its eighth run or this loop never ends.
                while (bit == (pattern & 1)) {
                    n += 1.0f;
                    pattern >>= 1;
                }
                // For example, low bits 0111 give a first run of 3, stored at index 7 as 3/17.
                weights[row][number - 1 - pos] = n / 17.0f;
                bit = pattern & 1;
            }
        }

    }
}
