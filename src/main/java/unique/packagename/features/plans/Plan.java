/*
 * Holds one plan's values as a plain bean, with a getter and setter for each field and no checks
 * or derived values, so numbers start at 0, flags at false and strings at null until set.
 * PlansAdapter and PlanInfoFragmentActivity read it: the period cost and period number fill the
 * price text, and the expiry date and days left are shown only when the plan is active.
 */
package unique.packagename.features.plans;

import java.io.Serializable;

/**
 * A calling plan from the plans web service ("getPlans"): what it costs, for how long, and
 * whether the user has it (active) or may buy it (available). Serializable, so it can travel in
 * an Intent to PlanInfoFragmentActivity.
 */
public class Plan implements Serializable {

    /**
     * A fixed stream id lets a serialized Plan still be read after compatible changes to the
     * class, which matters because it crosses screens inside an Intent.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private boolean periodic;
    /**
     * Goes into the price text next to periodCost, for example cost 9.99 and number 30 fill the
     * two placeholders of plan_price.
     */
    private int periodNumber;
    private double periodCost;
    private double startupCost;
    /**
     * When both active and available are true, the detail screen offers cancel, not buy, because
     * it tests active first.
     */
    private boolean active;
    private boolean available;
    /**
     * Kept as the server's text and shown unparsed, so no date format is assumed here.
     */
    private String expiredDate;
    /**
     * Only read for active plans; for others it is never displayed.
     */
    private int daysLeft;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public double getPeriodCost() {
        return periodCost;
    }

    public void setPeriodCost(double periodCost) {
        this.periodCost = periodCost;
    }

    public double getStartupCost() {
        return startupCost;
    }

    public void setStartupCost(double startupCost) {
        this.startupCost = startupCost;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }
}
