/*
 * Starts the app and checks that the top container is a ContainerLogin in its login state, with
 * the login button shown. It also checks that the bottom of the opened-containers stack is the
 * model's content container. It then saves two user rows that share one identifier and checks that
 * only one row remains. Last, it checks that a named index exists in the database.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerLogin;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshInstallShowsTheLoginScreen() {
        startApp();
        ContainerLogin login = waitForTop(ContainerLogin.class);
        assertEquals(ContainerLogin.StateLogin, login.getState());
        // The check uses identity, so the bottom of the opened-containers stack must be the very
        // object the model holds as its content container, not an equal copy.
        assertTrue(Model.getInstance().getOpenedContainers().firstElement() == Model.getInstance().getContainerContent());
        assertTrue(button(R.string.LoginLogin).isShown());

        // The database's indexes are built: a second user with the same identifier is rejected.
        for (int id = 901; id <= 902; id++) {
            ContentValues user = new ContentValues();
            user.put("id", id);
            user.put("identifier", "same");
            user.put("roleId", 0);
            user.put("isActive", false);
            user.put("isAuthenticated", false);
            user.put("state", 0);
            user.put("isVisible", false);
            // Both rows go through the same save call, and the count of 1 below shows that the
            // second row with identifier 'same' does not end up as a row of its own.
            Database.getInstance().save("Users", user);
        }
        assertEquals(1, Database.getInstance().rowCount("Users", "identifier='same'"));
        // sqlite_master is SQLite's schema table, so one row with this name shows that the index
        // was created.
        assertEquals(1, Database.getInstance().rowCount("sqlite_master", "name='niMessagesIdentifier'"));
    }
}
