/*
 * Constant tables of 49 d2 and 24 d3 factors for control-chart limits; ControlChart and
 * ZoneRulesChart read only index 0 of each, and the boxed entries are unboxed on each use.
 */
package app.spc;

public abstract class ControlChartFactors {

    /**
     * Index 0, 1.128, converts the average moving range into the sigma estimate used by every
     * limit.
     */
    public static final Double[] d2Factors = new Double[]{
            // 1 -> 5
            1.128, 1.693, 2.059, 2.326, 2.534, 
            // 6 -> 10
            2.704, 2.847, 2.970, 3.078, 3.173,
            // 11 -> 15
            3.258, 3.336, 3.407, 3.472, 3.532,
            // 16 -> 20
            3.588, 3.640, 3.689, 3.735, 3.778,
            // 21 -> 25
            3.819, 3.858, 3.895, 3.931, 3.964,
            // 26 -> 30
            3.997, 4.027, 4.057, 4.086, 4.113,
            // 31 -> 35
            4.139, 4.165, 4.189, 4.213, 4.236,
            // 36 -> 40
            4.259, 4.280, 4.301, 4.322, 4.341,
            // 41 -> 45
            4.361, 4.379, 4.398, 4.415, 4.433,
            // 46 -> 49
            4.450, 4.466, 4.482, 4.498};

    /**
     * Index 0, 0.8525, scales sigma into the spread and limits reported for the moving-range
     * chart.
     */
    public static final Double[] d3Factors = new Double[]{
            // 1 -> 5
            0.8525, 0.8884, 0.8798, 0.8641, 0.848,
            // 6 -> 10
            0.8332, 0.8198, 0.8078, 0.7971, 0.7873,
            // 11 -> 15
            0.7785, 0.7704, 0.763, 0.7562, 0.7499,
            // 16 -> 20
            0.7441, 0.7386, 0.7335, 0.7287, 0.7242,
            // 21 -> 24
            0.7199, 0.7159, 0.7121, 0.7084};
}
