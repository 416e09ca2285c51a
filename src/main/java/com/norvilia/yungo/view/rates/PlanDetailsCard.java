package com.norvilia.yungo.view.rates;

/**
 * One operator a plan covers: its name and the number prefix shown for it.
 */
public class PlanDetailsCard {

    private String operatorName;
    private String operatorCode;

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }
}
