/*
 * Mutable check outcome that passes with a null message until a caller sets ispass to false and
 * gives a message.
 */
package kd.fi.ar.vo;

/**
 * 检查结果：默认通过，不通过时带有提示信息。
 */
public class CheckResult {

    private boolean ispass = true;

    private String message;

    public boolean isIspass() {
        return ispass;
    }

    public void setIspass(boolean ispass) {
        this.ispass = ispass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
