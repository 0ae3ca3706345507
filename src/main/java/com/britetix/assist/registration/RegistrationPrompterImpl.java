/*
 * Shows nothing and only sets a flag recording that a prompt was requested.
 */
package com.britetix.assist.registration;

public class RegistrationPrompterImpl implements RegistrationPrompter {

    boolean didPromptForRegistration = false;

    @Override
    public void showProductRegistrationPrompt() {
        didPromptForRegistration = true;
    }
}
