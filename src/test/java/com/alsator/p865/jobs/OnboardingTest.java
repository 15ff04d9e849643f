/*
 * Logs in through the shared test base's loginToHome helper, then checks that the model's current
 * user ends in ContainerLogin's completed state.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerLogin;

import org.junit.Test;

public class OnboardingTest extends AppTestBase {
    @Test
    public void logsInAndCompletesTheOnboarding() {
        loginToHome("anna", "anna-pass");
        assertEquals(ContainerLogin.StateCompleted, Model.getInstance().getUser().getState());
    }
}
