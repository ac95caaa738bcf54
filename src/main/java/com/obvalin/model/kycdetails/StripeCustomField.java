package com.obvalin.model.kycdetails;

/**
 * One field of the bank onboarding form; the view that shows it is its listener.
 */
public class StripeCustomField {
    private StripeCustomFieldListener listener;

    public StripeCustomFieldListener getListener() {
        return listener;
    }

    public void setListener(StripeCustomFieldListener listener) {
        this.listener = listener;
    }

    public interface StripeCustomFieldListener {
        Object getView();
    }
}
