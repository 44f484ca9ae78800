package app.spc;

/**
 * This is the outcome of the chart's special-cause tests for one sample.
 */
public enum ValidationResult {
    SpecialCausesTestsAllPassed,
    SpecialCausesTestsITest1Failed,
    SpecialCausesTestsITest2Failed,
    SpecialCausesTestsITest3Failed
}
