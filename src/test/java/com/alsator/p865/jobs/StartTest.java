package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerLogin;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshInstallShowsTheLoginScreen() {
        startApp();
        ContainerLogin login = waitForTop(ContainerLogin.class);
        assertEquals(ContainerLogin.StateLogin, login.getState());
        assertTrue(Model.getInstance().getOpenedContainers().firstElement() == Model.getInstance().getContainerContent());
        assertTrue(button(R.string.LoginLogin).isShown());
    }
}
