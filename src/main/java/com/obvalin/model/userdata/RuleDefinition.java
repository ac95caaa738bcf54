package com.obvalin.model.userdata;

/**
 * A fleet rule that applies to one kind of action.
 */
public class RuleDefinition {
    private int actionType;

    public int getActionType() {
        return actionType;
    }
}
