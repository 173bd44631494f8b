// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.core.api;

/**
 * The Adyen region (or test environment) that payments are sent to.
 */
public enum Environment {
    EUROPE, UNITED_STATES, AUSTRALIA, TEST
}
