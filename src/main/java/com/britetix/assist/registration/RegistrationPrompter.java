/*
 * Shows the user a prompt to register their product.
 */
package com.britetix.assist.registration;

public interface RegistrationPrompter {
    void showProductRegistrationPrompt();
}
