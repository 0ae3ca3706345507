package com.britetix.assist.ext.view;

public class EqCalculator {

    public EqCalculator() { }

    /**
     * Checks balance across different settings and returns balanced value for all or -1.
     * @param params List of dB values for each band when the slider position is at MIN, CENTER and MAX
     * @param progress dB values (index=band) at which to check for equality
     * @return The balanced fraction, [0,1] if all points are balanced and within range. -1f otherwise
     */
    public float getFractionIfEqualAcrossBands(float[][] params, float[] progress) {
        // progress must be non-empty, and params needs a row for every entry of progress.
        float reference = dbToFraction(params[0][0],params[0][1],params[0][2],progress[0]);
        boolean allWithinRange =  progress[0] >= Math.min(params[0][0],params[0][2])
                            && progress[0] <= Math.max(params[0][0],params[0][2]);
        for(int i=1;i<progress.length;i++) {
            // Bands count as equal when their fractions differ by at most 0.002.
            if(Math.abs(reference - dbToFraction(params[i][0],params[i][1],params[i][2],progress[i])) > 0.002f) return -1f;
            allWithinRange = allWithinRange
                    && progress[i] >= Math.min(params[i][0],params[i][2])
                    && progress[i] <= Math.max(params[i][0],params[i][2]);
        }
        return allWithinRange ? reference : -1f;
    }

    public float getCenterFraction() {
        return 0.5f;
    }



    /**
     * Inverse of dbToFraction, rounded to two decimals. With -6/0/6, fraction 0.25 gives -3.
     */
    public float fractionToDb(float db0, float db_center, float db1, float fraction) {
        float f = fraction - 0.5f;
        if(Math.abs(f) < 0.00000001f) return db_center;
        if(db0 > db1) return fractionToDb(db1,db_center,db0,1f-fraction);

        float db;
        if(fraction < 0.5f) {
            db = Math.max(db0,(db_center - Math.abs((f/0.5f) * Math.abs(db_center - db0))));
        } else {
            db = Math.min(db1,(db_center + Math.abs((f/0.5f) * Math.abs(db1 - db_center))));
        }
        return (float) Math.round(db*100.0)/100f;
    }

    /**
     * Piecewise-linear map: db0 gives 0, db_center gives 0.5 and db1 gives 1, clamped to [0,1].
     * With -6/0/6, db 3 gives 0.75 and db -9 gives 0.
     */
    public float dbToFraction(float db0, float db_center, float db1, float db) {
        float f = db_center - db;
        if(Math.abs(f) < 0.00000001f) return 0.5f;
        // Reversed ends are swapped and the result mirrored, so db0 still maps to 0.
        if(db0 > db1) return 1f-dbToFraction(db1,db_center,db0,db);

        if(db < db_center) {
            float dbRef = Math.abs(db_center - db0);
            return Math.max(0f, 0.5f - (Math.abs(f) / dbRef * 0.5f) );
        } else {
            float dbRef = Math.abs(db_center - db1);
            return Math.min(1f, (Math.abs(f) / dbRef * 0.5f) + 0.5f);
        }
    }


}
