/*
 * Tells an InputDialog how to handle its text: multi-line or not, the message for rejected input,
 * a length cap and a rule to speak.
 */
package com.elvator.support.app;

/**
 * Rules for the text of an InputDialog.
 */
public interface Validator {
    boolean isMultiLine();

    /**
     * @return the message to speak when s is not accepted, or null when it is
     */
    String isValid(String s);

    /**
     * @return the most characters the field takes, or -1 for no cut-off
     */
    int getMaxLength();

    /**
     * @return the rule, spoken when the dialog opens (null for none)
     */
    String getLimitString();
}
