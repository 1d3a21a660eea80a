// Stand-in of the host platform's amount-to-text conversion result.
package kd.bos.i18n.mservice.utils;

public class AmountConvertResult {
    private final boolean success;
    private final String result;

    public AmountConvertResult(boolean success, String result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
