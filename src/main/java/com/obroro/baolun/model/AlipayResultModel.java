/*
 * Copies the three known keys out of a payment result map into fields; any other keys are ignored.
 */
package com.obroro.baolun.model;

import java.util.Map;

/** The result map of PayTask.payV2: resultStatus ("9000" = paid), result, memo. */
public class AlipayResultModel {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResultModel(Map<String, String> rawResult) {
        // A null map leaves all three fields null instead of throwing, and toString then prints
        // "null" inside the braces.
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() { return resultStatus; }
    public String getResult() { return result; }
    public String getMemo() { return memo; }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
