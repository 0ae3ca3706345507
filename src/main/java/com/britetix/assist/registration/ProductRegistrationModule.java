/*
 * Reacts to service events and, when a primary connection reports "connected", may show the
 * product registration notification. The usage payload must be a SimpleImmutableEntry of two
 * strings. Its key serves both as the repository serial and as the notification's address, and its
 * value serves as the notification's pid. The stored product decides whether to prompt based on
 * the current time, and it is saved only when a prompt was actually shown.
 */
package com.britetix.assist.registration;

import android.content.Context;

import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.service.modules.ServiceModule;

import java.io.Serializable;
import java.util.AbstractMap;

public class ProductRegistrationModule implements ServiceModule {

    private static final String TAG = "ProductRegistrationModule";
    private final BritetixServiceConnector serviceConnector;

    public ProductRegistrationModule(BritetixServiceConnector service) {
        serviceConnector = service;
    }

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {

        if (eventType == TYPE_CONNECTION_PRIMARY) {
            if ("connected".equals(data)) {
                promptUserForProductRegistration(usage);
            }
        }
    }

    private void promptUserForProductRegistration(Serializable serializable) {
        // Any other payload, including null, is ignored.
        if(serializable instanceof AbstractMap.SimpleImmutableEntry) {
            AbstractMap.SimpleImmutableEntry entry = (AbstractMap.SimpleImmutableEntry) serializable;
            String productId = (String) entry.getKey();
            String productName = (String) entry.getValue();
            RegistrationPrompter prompt = new ProductRegistrationNotification(serviceConnector, productId, productName);
            Product currentProduct = new PreferenceProductRepository().getProduct(productId);
            boolean promptSuccess = currentProduct.promptForRegistrationIfRelevant(new Clock().now(), prompt);
            if(promptSuccess) {
                new PreferenceProductRepository().saveProduct(productId, currentProduct);
            }
        }
    }
}
