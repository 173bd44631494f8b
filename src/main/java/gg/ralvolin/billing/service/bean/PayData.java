package gg.ralvolin.billing.service.bean;

/**
 * Carries two int flags, isPay and isPullPay, plus a Result object, each exposed through a getter
 * and setter.
 */
public class PayData {
    /**
     * Both flags are ints defaulting to 0, and the setters accept any value without range checks.
     */
    private int isPay;
    private int isPullPay;
    private Result result;

    public int getIsPullPay() {
        return isPullPay;
    }

    public void setIsPullPay(int isPullPay) {
        this.isPullPay = isPullPay;
    }

    public int getIsPay() {
        return isPay;
    }

    public void setIsPay(int isPay) {
        this.isPay = isPay;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
