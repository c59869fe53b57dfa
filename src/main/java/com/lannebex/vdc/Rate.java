package com.lannebex.vdc;

/**
 * This class implements average of rates.
 * Each added rate is included in calculation of total average.
 */
public class Rate {

    private static final long KILO_PREFIX = 1000;

    private float average;
    private int count;

    // This method returns average multiplied by 1000 to keep some precision.
    public long getAverageTimesThou() {
        // Example: an average of 2.5 gives 2500, while getAverage truncates it to 2.
        return (long) (average * KILO_PREFIX);
    }

    public long getAverage() {
        return (long) average;
    }

    public void addNewRate(final long rate) {
        count++;
        // Running mean in float arithmetic. Example: an average of 10 over 2 rates, plus a rate of
        // 40, gives (10 * 2 + 40) / 3 = 20.
        average = (average * (count - 1) + rate) / count;
    }

    public void clear() {
        average = 0;
        count = 0;
    }

    /**
     * True for a null or empty array. A null element inside the array throws NullPointerException.
     */
    public static boolean isEmpty(Rate... rates) {
        if (rates == null || rates.length == 0)
            return true;

        for (Rate rate : rates)
            if (rate.count != 0)
                return false;

        return true;
    }
}
