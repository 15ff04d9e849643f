/*
 * Adds no members to ContainerWizardBase; only its class sets it apart.
 */
package com.alsator.p865.valueObjects;

public class ContainerWizardPrivacy extends ContainerWizardBase {

    // Constructor
    public ContainerWizardPrivacy() {
        super();
    }
}
