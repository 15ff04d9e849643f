/*
 * Inherits the wizard commands unchanged and adds no members of its own.
 */
package com.alsator.p865.valueObjects;

public class ContainerWizardTerms extends ContainerWizardBase {

    // Constructor
    public ContainerWizardTerms() {
        super();
    }
}
