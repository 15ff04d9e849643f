package com.alsator.p865.valueObjects;

/**
 * Project choice in the onboarding. Its children are the user's projects.
 */
public class ContainerWizardProjects extends ContainerFolder {

    // Constructor
    public ContainerWizardProjects() {
        super();
    }
}
