/*
 * Saves a new project through ProjectFileManager into a temporary folder and opens it again,
 * checking that tag initial values come back and that a project with user accounts grants change
 * rights only to the user admin after login. Setup makes the new project current in AdcSystem and
 * the tear-down clears it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.security.AdcUserAccount;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * What a project file keeps of a project, and what opening a protected one grants its user.
 */
class SavedProjectTest {

    @TempDir
    Path dir;

    private AdcProject project;

    @BeforeEach
    void newProject() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve("plant.adpro").toString());
    }

    @AfterEach
    void noProject() {
        AdcSystem.setProject(null);
    }

    private AdcTag tag(AdcProject p, String name) {
        return p.getTags().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    @Test
    void initialValuesOfScalarsArraysAndStringsSurviveSaveAndOpen() {
        AdcTag level = new AdcTag("Level", 43), ratio = new AdcTag("Ratio", 63);
        AdcTag levels = new AdcTag("Levels", 2043, null, 0, false, 0, 3, 2), name = new AdcTag("Name", 113, null, 8, false, 0);
        for (AdcTag t : List.of(level, ratio, levels, name)) assertTrue(project.getTagnameDictionary().addTag(t));
        level.getInitValue().setValue("25");
        ratio.getInitValue().setValue("1.5");
        // Each element gets 10 times its first index plus its second, so the element at [1][2]
        // holds 12.
        levels.getInitValue().apply((v, i) -> v.setValue(String.valueOf(10 * i[0] + i[1])));
        name.getInitValue().setValue("pump");
        // The whole array's text is kept before saving, so the reopened array is compared in one
        // step and in the same form.
        String before = levels.getInitValue().toString();
        assertEquals(0, new ProjectFileManager().saveProject(project));

        AdcProject opened = new ProjectFileManager().openProjectFromPath(project.getPathName(), false, true);
        assertEquals("25", tag(opened, "Level").getInitValue().toString());
        // Compared as a parsed float, so only the value 1.5 must survive, not its exact text.
        assertEquals(1.5f, Float.parseFloat(tag(opened, "Ratio").getInitValue().toString()));
        assertEquals(before, tag(opened, "Levels").getInitValue().toString());
        assertEquals("pump", tag(opened, "Name").getInitValue().toString());
    }

    @Test
    void aUserWithoutFullRightsMayNotChangeTheOpenedProject() throws Exception {
        for (AdcUserAccount user : List.of(new AdcUserAccount("admin", 0, false), new AdcUserAccount("viewer", 1, false))) {
            project.getUserAccountList().addUserAccount(user);
            project.getUserAccountList().setPassword(user, "pw".toCharArray());
        }
        assertEquals(0, new ProjectFileManager().saveProject(project));
        // Both users open the file saved once above, viewer first and admin second.
        for (String user : List.of("viewer", "admin")) {
            // Clearing the current project first means the check below can only see the project
            // just opened.
            AdcSystem.setProject(null);
            // Handles only the dialog titled Login, filling the fields found by the names user and
            // password and pressing ok; it returns false for any other dialog.
            try (DialogAnswers login = new DialogAnswers(d -> {
                if (!"Login".equals(d.getTitle())) return false;
                ((JTextField) DialogAnswers.find(d, "user")).setText(user);
                ((JTextField) DialogAnswers.find(d, "password")).setText("pw");
                ((JButton) DialogAnswers.find(d, "ok")).doClick();
                return true;
            })) {
                // The open runs inside the block, so the login dialog it raises is answered.
                AdcSystem.setProject(new ProjectFileManager().openProjectFromPath(project.getPathName(), false, true));
            }
            // Only admin may change the project; the user name is the failure message.
            assertEquals(user.equals("admin"), PacUtils.allowsProjectChange(), user);
        }
    }
}
