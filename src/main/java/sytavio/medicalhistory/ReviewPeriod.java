/*
 * Decides whether a condition's review is due, using a default period in days or an override
 * period, counted from the last evaluation date. reviewAlways makes a review due unless one was
 * already done today. A default of 0 with no override means never. setLastEvaluationDate sets both
 * the date and the reviewed-today flag, and until it is called the last date stays 0.
 */
package sytavio.medicalhistory;

import ralradex.tools.RxTimeTools;

/**
 * class presents disorders review period information:
 * default period and optional override period
 */

public class ReviewPeriod {

    private boolean          m_overridden          = false;

    private int              m_defaultPeriod       = 0;

    private int              m_overridePeriod      = 0;

    private boolean          m_reviewAlways        = false;

    private int              m_conditionCode       = 0;

    /**
     * Set to true only by setLastEvaluationDate, and nothing in this class sets it back to false.
     */
    private boolean          m_reviewedToday       = false;

    private int              m_condLastEditDate    = 0;

    public ReviewPeriod(int conditionCode, int defaultPeriodInDays) {
        m_defaultPeriod = defaultPeriodInDays;
        m_conditionCode = conditionCode;
        m_overridden = false;
    }

    public int getConditionCode() {
        return m_conditionCode;
    }

    public void setIsOverridden(boolean overridden) {
        m_overridden = overridden;
    }

    public boolean getIsOverridden() {
        return m_overridden;
    }

    public void setReviewAlways(boolean always) {
        m_reviewAlways = always;
    }

    public boolean getReviewAlways() {
        return m_reviewAlways;
    }

    /**
     * True only when review is not forced, not overridden, and the default is 0. An override
     * period of 0 does not count as never: daysToNextEvaluation then returns 0, so a review is
     * due.
     */
    public boolean getReviewNever() {
        if (getReviewAlways()) {
            return false;
        }
        else if (getIsOverridden() == false && getDefaultPeriodInDays() == 0) {
            return true;
        }

        return false;
    }

    /**
     * The checks run in a fixed order: reviewed today, then always, then never, then days left.
     * Reviewed today therefore beats review always.
     */
    public boolean isReviewRequiredNow() {
        if (m_reviewedToday == true) {
            return false;
        }
        else if (getReviewAlways()) {
            if (m_reviewedToday == false) {
                return true;
            }
            else {
                return false;
            }
        }
        else if (getReviewNever() == true) {
            return false;
        }
        else {
            int daysLeft = daysToNextEvaluation();
            if (daysLeft <= 0) {
                return true;
            }
        }
        return false;
    }

    public int getOverridePeriodInDays() {
        return m_overridePeriod;
    }

    public void setOverridePeriod(int days) {
        m_overridePeriod = days;
    }

    public int getDefaultPeriodInDays() {
        return m_defaultPeriod;
    }

    public void setLastEvaluationDate(int date) {
        m_condLastEditDate = date;

        int dateDiff = RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), m_condLastEditDate);

        if (dateDiff == 0) {
            m_reviewedToday = true;
        }
    }

    public int daysToNextEvaluation() {

        int dateDiff = RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), m_condLastEditDate);

        // daysToNextEvaluation treats the difference as days elapsed, and a negative difference
        // counts as 0, which gives the full period.
        if (dateDiff < 0) {
            dateDiff = 0;
        }

        int period = m_defaultPeriod;
        if (getIsOverridden() == true) {
            period = m_overridePeriod;
        }

        // Example: a period of 30 with 10 days elapsed leaves 20. With 45 elapsed the result is
        // -15, which is clamped to 0, and isReviewRequiredNow then returns true.
        int daysLeft = period - dateDiff;

        if (daysLeft < 0) {
            daysLeft = 0;
        }

        return daysLeft;
    }

}
