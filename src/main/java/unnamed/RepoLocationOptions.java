/*
 * The ways a version controlled project saved outside its repository can be handled: create a
 * repository at the new location, choose a different location, or turn version control off for
 * the project. The codes are what the settings and RepoLocationDialog's results hold.
 */
package unnamed;

public class RepoLocationOptions {

    public enum Choice {
        CREATE_REPO(0, "Create a repository at the selected location"),
        CHOOSE_DIFF_LOC(1, "Choose a different location"),
        DISABLE_VC(2, "Turn off version control for this project");

        private final int code;
        private final String label;

        Choice(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
