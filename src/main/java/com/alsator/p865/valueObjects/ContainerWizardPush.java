/*
 * Only its class distinguishes this page from ContainerWizardBase; it adds nothing.
 */
package com.alsator.p865.valueObjects;

public class ContainerWizardPush extends ContainerWizardBase {

    // Constructor
    public ContainerWizardPush() {
        super();
    }
}
